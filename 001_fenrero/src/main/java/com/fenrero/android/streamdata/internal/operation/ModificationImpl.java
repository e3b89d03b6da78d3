package com.fenrero.android.streamdata.internal.operation;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * A modification with a type (the ordinal of a {@link ModificationType}),
 * an identifier and a map of properties.
 */
public final class ModificationImpl implements Modification {

    private int type;
    private int identifier;
    private final Map<String, Object> properties;

    public ModificationImpl() {
        properties = new HashMap<String, Object>();
        // The type holds an ordinal; UNKNOWN gives 0. Values out of range are not checked
        // anywhere.
        type = ModificationType.UNKNOWN.ordinal();
        // -1 marks an identifier that has not been set.
        identifier = -1;
    }

    public ModificationImpl(int aType,
                            int anIdentifier,
                            Map<String, Object> someProperties) {
        type = aType;
        identifier = anIdentifier;
        properties = new HashMap<String, Object>();

        // A null map throws NullPointerException here, unlike setProperties, which checks for null
        // with a message.
        properties.putAll(someProperties);
    }

    @Override
    public final int getType() {
        return type;
    }

    /**
     * Set the type.
     *
     * @param aType the type
     */
    public final void setType(int aType) {
        type = aType;
    }

    @Override
    public final int getIdentifier() {
        return identifier;
    }

    /**
     * Set the identifier.
     *
     * @param anIdentifier the identifier
     */
    public final void setIdentifier(int anIdentifier) {
        identifier = anIdentifier;
    }

    @Override
    public final Map<String, Object> getProperties() {
        // The live map is returned, not a copy.
        return properties;
    }

    /**
     * Set the properties.
     *
     * @param someProperties a non-null map of properties
     */
    public final void setProperties(Map<String, Object> someProperties) {
        Preconditions.checkNotNull(someProperties,
                "properties must not be null");

        // Passing this object's own map would clear it before copying, leaving it empty.
        properties.clear();
        properties.putAll(someProperties);
    }

    @Override
    public final String toString() {
        return "ModificationImpl ["
                + "type=" + type
                + ", identifier=" + identifier
                + ", properties=" + properties
                + "]";
    }
}
