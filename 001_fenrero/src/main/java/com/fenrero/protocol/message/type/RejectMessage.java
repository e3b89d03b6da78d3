/*
 * Rejection message that pairs human-readable info with an integer error code. The code is meant
 * to be the ordinal of an ErrorCode constant. Shared constants cover the common rejections. equals
 * and hashCode compare by value, so a reject built elsewhere with the same info and code equals
 * the matching constant.
 */
package com.fenrero.protocol.message.type;

import static com.google.common.base.Preconditions.checkNotNull;

public final class RejectMessage implements Message2 {

    /**
     * Codes are ordinals, so order matters: UNKNOWN is 0, AUTHENTICATION_FAILED 1 and TRY_LATER 2.
     * Inserting or reordering a constant shifts every later code.
     */
    public static enum ErrorCode {
        UNKNOWN, AUTHENTICATION_FAILED, TRY_LATER, //
        QUEUE_ERROR, INTERNAL_ERROR, UNAUTHORIZED_ACCESS, //
        AUTHENTICATION_TIMEDOUT, BAD_PROTOCOL_VERSION, //
        CONNECTION_TIMEDOUT, SERVER_DISCONNETED, //
        CLIENT_TOO_OLD, NO_APP_NAME_PROVIDED, NO_APP_VERSION_PROVIDED, //
        NO_DEVICE_TYPE_PROVIDED, NO_MAPPING_RULE, APP_NOT_FOUND, //
        SESSION_QUOTA_EXCEEDED,;
    }

    /**
     * Message constants
     */
    public static final RejectMessage WRONG_INSTALLATION_CODE = new RejectMessage("Wrong installation code",
            ErrorCode.AUTHENTICATION_FAILED.ordinal());
    /**
     * Not every ErrorCode has a shared constant here. CLIENT_TOO_OLD and APP_NOT_FOUND, for
     * example, have none.
     */
    public static final RejectMessage TRY_LATER = new RejectMessage("Please try again in a moment",
            ErrorCode.TRY_LATER.ordinal());
    public static final RejectMessage QUEUE_ERROR = new RejectMessage("Queue synchronisation/persistence error",
            ErrorCode.QUEUE_ERROR.ordinal());
    public static final RejectMessage INTERNAL_ERROR = new RejectMessage("Internal error", ErrorCode.INTERNAL_ERROR
            .ordinal());
    public static final RejectMessage UNAUTHORIZED_ACCESS = new RejectMessage("Unauthorized. You must authenticate first",
            ErrorCode.UNAUTHORIZED_ACCESS.ordinal());
    public static final RejectMessage AUTHENTICATION_TIMED_OUT = new RejectMessage("Authentication timed-out.",
            ErrorCode.AUTHENTICATION_TIMEDOUT.ordinal());
    public static final RejectMessage BAD_PROTOCOL_VERSION = new RejectMessage("Unsupported protocol version.",
            ErrorCode.BAD_PROTOCOL_VERSION.ordinal());

    public static final RejectMessage CONNECTION_TIMED_OUT = new RejectMessage("Connection timed-out.",
            ErrorCode.CONNECTION_TIMEDOUT.ordinal());
    public static final RejectMessage SERVER_DISCONNECTED = new RejectMessage("Connection closed by server.",
            ErrorCode.SERVER_DISCONNETED.ordinal());
    public static final RejectMessage SESSION_QUOTA_EXCEEDED = new RejectMessage(
            "Session quota exceeded. This is a limited version of the server. Upgrade your server to remove this limitation.",
            ErrorCode.SESSION_QUOTA_EXCEEDED.ordinal());

    /*
     * A human-readable explanation of why the connection has been rejected.
     */
    private final String info;
    /*
     * A code indicating the cause of the rejection: the ordinal of an ErrorCode.
     */
    private final int errorCode;

    public RejectMessage() {
        // Uses code 0, the ordinal of UNKNOWN.
        this("Unknown error", 0);
    }

    public RejectMessage(final String aInfo, final int aErrorCode) {
        // Only info is checked. errorCode takes any int, including values with no matching
        // ErrorCode.
        checkNotNull(aInfo);
        errorCode = aErrorCode;
        info = aInfo;
    }

    /**
     * A human-readable explanation of why the connection has been rejected.
     */
    public final String getInfo() {
        return info;
    }

    /**
     * A code indicating the cause of the rejection: the ordinal of an ErrorCode.
     */
    public final int getErrorCode() {
        return errorCode;
    }

    @Override
    public final String toString() {
        return "MttRejectMsg [errorCode=" + errorCode + ", info=" + info + "]";
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the fields with multiplier 31. For errorCode 2 the result is 31 × (31 + 2) +
        // info.hashCode(), which is 1023 + info.hashCode().
        result = prime * result + errorCode;
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so the instanceof test admits only RejectMessage itself and equality
        // stays symmetric.
        if (!(obj instanceof RejectMessage)) {
            return false;
        }
        RejectMessage other = (RejectMessage) obj;
        // Two rejects are equal only when both the code and the info text match exactly.
        if (errorCode != other.errorCode) {
            return false;
        }
        if (info == null) {
            if (other.info != null) {
                return false;
            }
        } else if (!info.equals(other.info)) {
            return false;
        }
        return true;
    }

    @Override
    public final String getType() {
        return "REJECT";
    }

}
