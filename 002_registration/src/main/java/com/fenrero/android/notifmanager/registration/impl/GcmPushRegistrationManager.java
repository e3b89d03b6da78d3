package com.fenrero.android.notifmanager.registration.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Preconditions;
import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.MessageImpl;
import com.fenrero.android.notifmanager.gcm.DefaultGcmClient;
import com.fenrero.android.notifmanager.gcm.GcmClient;
import com.fenrero.android.notifmanager.gcm.internal.GcmInitializer;
import com.fenrero.android.notifmanager.registration.PushRegistrationManager;
import com.fenrero.android.notifmanager.registration.broadcast.PushRegistrationIntent;

import org.apache.commons.lang.StringUtils;

/**
 * GcmPushRegistrationManager is the implementation of a PushRegistrationManager
 * to manage GCM registration and connect it to a ClientChannel.
 */
public final class GcmPushRegistrationManager implements PushRegistrationManager {

    /**
     * This is the GCM senderId used for registration.
     */
    private final String senderId;

    /**
     * This is the ClientChannel used to listen to connected state
     * and send message as soon as the client is connected to a server.
     */
    private final ClientChannel channel;

    /**
     * This is the application context associated to this manager.
     */
    private final Context context;

    /**
     * The registrationId of the device after registering to GCM.
     * It might not be set before the registration process ends.
     */
    private String registrationId;

    /**
     * The BroadcastReceiver used to listen to connection state of the ClientChannel.
     * It is only unregistered locally when close is being called.
     */
    private final BroadcastReceiver registrationReceiver;

    /**
     * The BroadcastReceiver of the registration results, registered by startPushRegistrationProcess.
     * It is unregistered when close is being called.
     */
    private final BroadcastReceiver pushRegistrationReceiver;

    /**
     * The GCMClient is the object used to create a GCM registration or unregistration
     * request.
     */
    private final GcmClient gcm;

    /**
     * Creates a GcmPushRegistrationManager with the default GcmClient.
     * @param anApplicationContext
     *          The context of the application.
     * @param aClientChannel
     *          The ClientChannel where the registrationId must be sent. It may
     *          be either connected or not at the time of building the manager. When
     *          the channel gets connected the manager will send a registration message.
     * @param aSenderId
     *          The sender id associated to the application.
     */
    public GcmPushRegistrationManager(final Context anApplicationContext,
                                      final ClientChannel aClientChannel,
                                      final String aSenderId) {
        // Production path: the GcmClient is always a DefaultGcmClient, since the other constructor
        // is private.
        this(anApplicationContext, aClientChannel, aSenderId, new DefaultGcmClient());
    }

    /**
     * Creates a GcmPushRegistrationManager with a GcmClient provided.
     * @param anApplicationContext
     *          The application context of the application.
     * @param aClientChannel
     *          The ClientChannel where the registrationId must be sent. It may
     *          be either connected or not at the time of building the manager. When
     *          the channel gets connected the manager will send a registration message.
     * @param aSenderId
     *          The sender id associated to the application.
     * @param aGcm
     *          The GCM client used to subscribe, unsubscribe to GCM.
     */
    private GcmPushRegistrationManager(final Context anApplicationContext,
                                       final ClientChannel aClientChannel,
                                       final String aSenderId,
                                       final GcmClient aGcm) {
        super();
        Preconditions.checkNotNull(anApplicationContext, "anApplicationContext cannot be null");
        Preconditions.checkNotNull(aClientChannel, "aClientChannel cannot be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(aSenderId), "aSenderId cannot be blank");
        Preconditions.checkNotNull(aGcm, "aGcm cannot be null");
        this.context = anApplicationContext;
        this.channel = aClientChannel;
        this.senderId = aSenderId;
        this.gcm = aGcm;

        // Sends the registration id whenever the channel gets connected.
        this.registrationReceiver = new BroadcastReceiver() {

            // Every local broadcast with the channel state-changed action arrives here; a
            // different Intent type under that action throws.
            @Override
            public void onReceive(final Context aContext, final Intent aIntent) {
                Preconditions.checkArgument(aIntent instanceof ClientChannelIntent,
                    "aIntent must be an instance of ClientChannelIntent");

                // Cast the received intent.
                final ClientChannelIntent intent = (ClientChannelIntent) aIntent;

                // Is it the intent received from the channel?
                if (intent.getClientChannel() == GcmPushRegistrationManager.this.channel
                        && intent.getClientChannelState() == ClientChannelIntent.ClientChannelState.CONNECTED) {
                    // The client state changed to connected. Send the registration Id.
                    sendRegistrationMessage();
                }

            }

        };

        this.pushRegistrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context aContext, final Intent aIntent) {
                Preconditions.checkArgument(aIntent instanceof PushRegistrationIntent,
                    "Unexpected intent type %s",
                    aIntent);
                onRegistrationIntent((PushRegistrationIntent) aIntent);
            }

        };

        // Register the receiver locally. This means that close must be called so it
        // gets unregister this object.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(registrationReceiver,
                new IntentFilter("com.fenrero.android.network.clientchannel.ActionStateChanged"));
    }

    /*
     * @see com.fenrero.android.notifmanager.registration.PushRegistrationManager#startPushRegistrationProcess()
     */
    @Override
    public final void startPushRegistrationProcess() {
        // Make sure that the device is running a valid API Level to support GCM.
        final int sdkInt = Build.VERSION.SDK_INT;
        // GCM needs API level 8 or higher; older devices get an exception instead of a silent
        // failure.
        if (sdkInt < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + sdkInt + ")");
        }

        // Make sure the device has the Google Services Framework package.
        final PackageManager packageManager = context.getPackageManager();
        try {
            // GCM needs the Google Services Framework package; its absence surfaces as
            // UnsupportedOperationException.
            packageManager.getPackageInfo("com.google.android.gsf", 0);
        }
        catch (final android.content.pm.PackageManager.NameNotFoundException aException) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }

        // Initialize GCM.
        GcmInitializer.initialize(context);

        // Registered before the register call below, so a synchronous or immediate result
        // broadcast is not missed. A later call replaces the registration, so it stays one; close()
        // removes it.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(pushRegistrationReceiver);
        LocalBroadcastManager.getInstance(this.context)
            .registerReceiver(pushRegistrationReceiver,
                new IntentFilter(PushRegistrationIntent.ACTION_PUSH_REGISTRATION));

        // When GCM already holds an id, no network registration is made; the id is re-broadcast so
        // the same success path stores and sends it.
        if (gcm.isRegistered(this.context)) {
            final String registrationId = gcm.getRegistrationId(this.context);
            Logger.d("PushRegistrationMgr", "Already Registered with RegId = %s", registrationId);
            // Already registered: broadcast the known registration id ourselves.
            Preconditions.checkArgument(StringUtils.isNotBlank(registrationId), "aRegistrationId can not be blank!");
            // LocalBroadcastManager delivers this asynchronously on the main thread, so
            // registrationId is set later, not before this method returns.
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new PushRegistrationIntent(registrationId));
        }
        else {
            Logger.d("PushRegistrationMgr", "Starting GCM registration with senderId=%s", senderId);
            // The result arrives later through BasePushReceiver as a PushRegistrationIntent
            // broadcast, either success or error.
            gcm.register(context, senderId);
        }
    }

    /**
     * Error intents are ignored here; only a SUCCESS replaces the stored id and pushes it to the
     * server.
     */
    protected final void onRegistrationIntent(final PushRegistrationIntent intent) {
        if (intent.getPushRegistrationState() == PushRegistrationIntent.PushRegistrationState.SUCCESS) {
            registrationId = intent.getRegistrationId();
            Logger.d("PushRegistrationMgr", "Push registration succeeded. RegistrationId is %s", registrationId);
            sendRegistrationMessage();
        }
    }

    /**
     * Called both after registration and on each channel connect, so the server may receive the
     * same id several times. Nothing is sent while no id is known.
     */
    private void sendRegistrationMessage() {
        if (StringUtils.isNotBlank(registrationId)) {
            final MessageImpl message =
                    new MessageImpl("Push", this.registrationId);
            channel.sendMessage(message);
        }
    }

    @Override
    public final void startPushUnregistrationProcess() {
        Logger.d("PushRegistrationMgr", "Starting GCM unregistration");
        // The outcome is broadcast as a PushUnregistrationIntent; the cached registrationId is not
        // cleared here.
        gcm.unregister(context);
    }

    /*
     * @see com.fenrero.android.notifmanager.registration.PushRegistrationManager#getSenderId()
     */
    @Override
    public final String getSenderId() {
        return senderId;
    }

    @Override
    public final void close() {
        LocalBroadcastManager.getInstance(this.context)
            .unregisterReceiver(registrationReceiver);
        LocalBroadcastManager.getInstance(this.context)
            .unregisterReceiver(pushRegistrationReceiver);
        gcm.close(context);
    }
}
