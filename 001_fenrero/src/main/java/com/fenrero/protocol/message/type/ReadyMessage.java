/*
 * Holds the values of a ready message: session id, ack, limit, reset flag, reset ack, reset done
 * and notify text. The constructor does no checks, so either string can be null, and toString then
 * prints "null". Every field is final and read through getters. getType returns the fixed tag
 * "READY".
 */
package com.fenrero.protocol.message.type;

public final class ReadyMessage implements Message2 {
    /** Session id */
    private final String sessionId;
    /** ack */
    private final long ack;
    private final int limit;
    private final boolean reset;
    /** Reset acknowledgement */
    private final long resetAck;
    private final long resetDone;
    private final String notify;

    /**
     * Parameters come in a different order from the fields: sessionId is last here, while toString
     * lists it first.
     */
    public ReadyMessage(final long aAck, final int aLimit, final boolean aReset, final long aResetAck,
            final long aResetDone, final String aNotify, final String aSessionId) {
        super();
        this.ack = aAck;
        this.limit = aLimit;
        this.notify = aNotify;
        this.reset = aReset;
        this.resetAck = aResetAck;
        this.resetDone = aResetDone;
        this.sessionId = aSessionId;
    }

    /**
     * Session id
     */
    public final String getSessionId() {
        return sessionId;
    }

    public final long getAck() {
        return ack;
    }

    public final int getLimit() {
        return limit;
    }

    public final String getNotify() {
        return notify;
    }

    public final boolean isReset() {
        return reset;
    }

    /**
     * Reset acknowledgement
     */
    public final long getResetAck() {
        return resetAck;
    }

    public final long getResetDone() {
        return resetDone;
    }

    @Override
    public final String toString() {
        return "MttReadyMsg [sessionId=" + sessionId + ", ack=" + ack + ", limit=" + limit + ", reset=" + reset
                + ", resetAck=" + resetAck + ", resetDone=" + resetDone + ", notify=" + notify + "]";
    }

    @Override
    public final String getType() {
        return "READY";
    }
}
