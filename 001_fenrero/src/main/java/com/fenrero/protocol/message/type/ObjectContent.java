/*
 * Immutable-reference holder pairing a type string, a millisecond date and a byte payload, all
 * required to be non-null.
 */
package com.fenrero.protocol.message.type;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

/**
 * ObjectContent. Wraps typed object data together with its creation date.
 * 
 */
public final class ObjectContent implements Serializable {

    /**
     * Type
     */
    private final String objectType;
    /**
     * Creation Date
     */
    private final long date;
    /**
     * Object Content
     */
    private final byte[] content;

    public ObjectContent(final String aType, final byte[] aContent) {
        // When no date is given, the current wall-clock millis is used.
        this(aType, System.currentTimeMillis(), aContent);
    }

    public ObjectContent(final String aType, final long aDate,
            final byte[] aContent) {
        checkNotNull(aType, "aType cannot be null");
        checkNotNull(aDate, "aDate cannot be null");
        checkNotNull(aContent, "aRoot cannot be null");

        objectType = aType;
        date = aDate;
        // The array is stored as given and getContent returns the same reference, so changes by
        // the caller show up here.
        content = aContent;
    }

    public final String getObjectType() {
        return objectType;
    }

    public final long getDate() {
        return date;
    }

    public final byte[] getContent() {
        return content;
    }

    @Override
    public final String toString() {
        // Prints only the payload length, never the bytes.
        return "MttObject [objectType=" + objectType + ", date=" + date + ", content=" + content.length + " bytes]";
    }

}
