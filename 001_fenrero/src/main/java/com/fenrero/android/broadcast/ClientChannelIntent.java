package com.fenrero.android.broadcast;

import android.content.Intent;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.fenrero.android.network.clientchannel.ClientChannel;

import java.util.Collections;
import java.util.Map;

/**
 * Broadcast intent reporting a client channel state change, with optional extra details.
 */
public class ClientChannelIntent extends Intent {

    public enum ClientChannelState {
        /**
         * The client channel is connected
         */
        CONNECTED,
        /**
         * The client channel is disconnected
         */
        DISCONNECTED,
        /**
         * The client channel has been rejected by the server
         */
        REJECTED,
        /**
         * A session has been opened
         */
        SESSION_OPENED,
        /** The client channel has been closed */
        CLOSED
    }

    /** Key in the infos map for the reject code. */
    public static final String INFO_REJECT_CODE = "RejectCode";

    /** Key in the infos map for the reject message. */
    public static final String INFO_REJECT_MESSAGE = "RejectMessage";

    /**
     * Fixed action shared by every instance, so receivers filter on this one string.
     */
    public static final String ACTION_CLIENT_CHANNEL_STATE_CHANGED =
            "com.fenrero.android.network.clientchannel.ActionStateChanged";

    private final ClientChannel clientChannel;
    private final ClientChannelState clientChannelState;
    private final Map<String, Object> infos;

    public ClientChannelIntent(ClientChannel aClientChannel, ClientChannelState aClientChannelState) {
        this(aClientChannel, aClientChannelState, Collections.<String, Object>emptyMap());
    }

    /**
     * All arguments are required; the infos map is copied, so later changes by the caller are not
     * seen. ImmutableMap rejects null keys or values.
     */
    public ClientChannelIntent(ClientChannel aClientChannel, ClientChannelState aClientChannelState, Map<String, Object> aInfos) {
        super(ACTION_CLIENT_CHANNEL_STATE_CHANGED);

        Preconditions.checkNotNull(aClientChannel, "aClientChannel cannot be null");
        Preconditions.checkNotNull(aClientChannelState, "aClientChannelState cannot be null");
        Preconditions.checkNotNull(aInfos, "aInfos cannot be null");

        clientChannel = aClientChannel;
        clientChannelState = aClientChannelState;
        infos = ImmutableMap.copyOf(aInfos);
    }

    public ClientChannel getClientChannel() {
        return clientChannel;
    }


    public ClientChannelState getClientChannelState() {
        return clientChannelState;
    }

    public Map<String, Object> getInfos() {
        return infos;
    }
}
