/*
 * Heartbeat message carrying a single done count. The no-argument constructor leaves done at 0.
 */
package com.fenrero.protocol.message.type;

public final class HeartbeatMessage implements Message2 {
    private long done;

    public HeartbeatMessage() {
    }

    public HeartbeatMessage(long aDone) {
        done = aDone;
    }

    public final long getDone() {
        return done;
    }

    @Override
    public final String toString() {
        return "MttHeartbeatMsg [done=" + done + "]";
    }

    @Override
    public final String getType() {
        return "HEARTBEAT";
    }
}
