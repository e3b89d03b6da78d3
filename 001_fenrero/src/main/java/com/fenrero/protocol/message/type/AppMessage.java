/*
 * Holds an application message and its ObjectContent payload, along with delivery metadata:
 * identifier, sync value, creation time, time-to-live and a guaranteed-delivery flag. Every field
 * is final. withIdentifier returns a copy with a new identifier instead of changing this instance.
 * The short constructor is for new outgoing messages. The full constructor rebuilds a message
 * whose metadata is already known.
 */
package com.fenrero.protocol.message.type;

import static com.google.common.base.Preconditions.checkNotNull;

public final class AppMessage implements Message2 {
    /** Identifier */
    private final long identifier;
    /** Time synchronization value */
    private final long sync;
    /** Timestamp of message creation. */
    private final long createdAt;
    /** Time-to-live */
    private final long ttl;
    /**
     * Set only from the constructor argument. The class reads no meaning into it.
     */
    private final boolean guaranteedDelivery;
    /** Object payload */
    private final ObjectContent content;

    public AppMessage(final ObjectContent aContent, final long aTtl, final boolean aGuaranteedDelivery) {
        checkNotNull(aContent, "aContent cannot be null");
        // A new message has no identifier or sync yet, so both start at -1. createdAt takes the
        // current wall-clock millis.
        identifier = -1;
        sync = -1;
        createdAt = System.currentTimeMillis();
        this.ttl = aTtl;
        this.guaranteedDelivery = aGuaranteedDelivery;
        this.content = aContent;
    }

    public AppMessage(final long aIdentifier, final long aSync, final ObjectContent aContent, final long aCreatedAt,
            final long aTtl, final boolean aGuaranteedDelivery) {
        // The payload must not be null. The numeric values are stored as given, with no range
        // checks.
        checkNotNull(aContent, "aContent cannot be null");
        identifier = aIdentifier;
        sync = aSync;
        createdAt = aCreatedAt;
        this.ttl = aTtl;
        this.guaranteedDelivery = aGuaranteedDelivery;
        this.content = aContent;
    }

    public final long getIdentifier() {
        return identifier;
    }

    public final long getSync() {
        return sync;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final long getTtl() {
        return ttl;
    }

    public final ObjectContent getContent() {
        return content;
    }

    public final boolean isGuaranteedDelivery() {
        return guaranteedDelivery;
    }

    public final AppMessage withIdentifier(final long aIndentifier) {
        // Keeps the original createdAt, so a copy made later still reports when the first instance
        // was created.
        return new AppMessage(aIndentifier, sync, content, createdAt, ttl, guaranteedDelivery);
    }

    @Override
    public final String toString() {
        return "MttAppMsg [identifier=" + identifier + ", sync=" + sync + ", createdAt=" + createdAt + ", ttl=" + ttl
                + ", guaranteedDelivery=" + guaranteedDelivery + ", content=(" + content + ")]";
    }

    @Override
    public final String getType() {
        // The fixed tag "MESSAGE" tells this type apart from the other Message2 kinds.
        return "MESSAGE";
    }

}
