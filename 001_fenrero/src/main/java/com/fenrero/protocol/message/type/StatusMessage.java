/*
 * Status message carrying a two-byte protocol version, an id, a done count and a map of user
 * information. The constructor requires all three references to be non-null. It throws
 * IllegalStateException, from checkState, when the version array is not exactly two bytes long.
 * The array and the map are stored and returned as the same references the caller passed in.
 */
package com.fenrero.protocol.message.type;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.util.Map;

public final class StatusMessage implements Message2 {
    /** Protocol Version */
    private final byte[] protocolVersion;
    private final String id;
    private final long done;
    private final Map<String, String> userInfos;

    public StatusMessage(final byte[] aProtocolVersion, final String aId, final long aDone,
            final Map<String, String> aUserInfos) {
        super();
        checkNotNull(aProtocolVersion);
        checkNotNull(aId);
        checkNotNull(aUserInfos);
        // This runs after the null checks, so a null array fails with NullPointerException before
        // its length is read.
        checkState(aProtocolVersion.length == 2, "Protocol version must be a 2 bytes length.");

        protocolVersion = aProtocolVersion;
        id = aId;
        done = aDone;
        userInfos = aUserInfos;
    }

    public final byte[] getProtocolVersion() {
        return protocolVersion;
    }

    public final String getId() {
        return id;
    }

    public final long getDone() {
        return done;
    }

    public final Map<String, String> getUserInfos() {
        return userInfos;
    }

    @Override
    public final String toString() {
        // The protocol version is not printed.
        return "MttStatusMsg [done=" + done + ", id=" + id + ", userInfos=" + userInfos + "]";
    }

    @Override
    public final String getType() {
        return "STATUS";
    }
}
