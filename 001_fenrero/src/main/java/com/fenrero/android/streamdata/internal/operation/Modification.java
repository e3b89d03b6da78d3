package com.fenrero.android.streamdata.internal.operation;

import java.util.Map;

/**
 * One change identified by an int type, an identifier and named property values.
 */
public interface Modification {
    /**
     * The ModificationType.
     */
    public static enum ModificationType {
        /**
         * The ordinals of these constants are stored as the int type, so reordering or inserting
         * constants changes what stored values mean.
         */
        UNKNOWN,
        INSERT,
        UPDATE,
        DELETE,
        CREATE_TABLE;
    }

    /**
     * Get the type.
     *
     * @return the type
     */
    int getType();

    /**
     * Get the identifier.
     *
     * @return the identifier
     */
    int getIdentifier();

    /**
     * Get the properties.
     *
     * @return a map of the properties
     */
    Map<String, Object> getProperties();
}
