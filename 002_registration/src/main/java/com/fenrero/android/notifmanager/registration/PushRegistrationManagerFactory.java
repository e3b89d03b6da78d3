package com.fenrero.android.notifmanager.registration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.common.base.Preconditions;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.notifmanager.util.PushPreferences;
import com.fenrero.android.notifmanager.util.PushPropertiesReader;
import com.fenrero.android.notifmanager.registration.impl.GcmPushRegistrationManager;

import org.apache.commons.lang.StringUtils;

/**
 * PushRegistrationFactory is the factory which creates a PushRegistrationManager.
 */
public class PushRegistrationManagerFactory {

    /**
     * Builds the registration manager using a client channel.
     * 
     * @param anApplicationContext
     *          The application context.
     * @param aClientChannel
     *          The channel on which the registrationId will be sent to the server. The registration message is sent
     *          once the registration succeeds, and again whenever the channel gets connected.
     * @param aPushNotificationPropertiesFileName
     *          The name of the file to find the push notification settings with a senderId entry.
     * @return the manager
     */
    public static PushRegistrationManager
            build(
                    Context anApplicationContext,
                    ClientChannel aClientChannel,
                    String aPushNotificationPropertiesFileName) {
        // Checks parameters are correct.
        Preconditions.checkNotNull(anApplicationContext, "anApplicationContext cannot be null");
        // The channel is required because the registration id is only ever delivered to the server
        // through it.
        Preconditions.checkNotNull(aClientChannel, "aClientChannel cannot be null");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(aPushNotificationPropertiesFileName),
                "aPushNotificationPropertiesFiles cannot be blank");

        // Get sender id from the settings file.
        String senderId =
                PushPropertiesReader.readProperty(anApplicationContext.getResources(),
                        aPushNotificationPropertiesFileName,
                        "gcm.senderId");

        // A missing or blank gcm.senderId entry fails here, before anything is written to the
        // preferences.
        Preconditions.checkArgument(
                StringUtils.isNotBlank(senderId),
                "%s file must contain %s key with associated value",
                aPushNotificationPropertiesFileName,
                "gcm.senderId");

        // Stored under the same key that BasePushReceiver.getSenderIds reads, so the receiver
        // service uses this sender id.
        PushPreferences.put(anApplicationContext, "com.fenrero.android.notifmanager.SENDER_ID", senderId);
        // Throws when no Manifest service extends BasePushReceiver, so build() fails early instead
        // of leaving pushes without a receiver.
        saveReceiverClassAsSharedPreference(anApplicationContext);

        return new GcmPushRegistrationManager(anApplicationContext, aClientChannel, senderId);
    }

    /**
     * Records the receiver service class name in the preferences; throws NullPointerException when
     * the Manifest declares no matching service.
     */
    public static void saveReceiverClassAsSharedPreference(Context context) {
        String receiverClass = findReceiverClassName(context);
        Preconditions.checkNotNull(
                receiverClass,
                "Application Manifest file must declare a Service extending BasePushReceiver to receive push notifications");
        PushPreferences.put(context, "com.fenrero.android.notifmanager.RECEIVER_CLASS", receiverClass);
    }

    /**
     * Returns the name of the first Manifest service extending BasePushReceiver, or null if there is none.
     */
    private static String findReceiverClassName(Context context) {
        PackageManager manager = context.getPackageManager();

        PackageInfo packageInfo;

        try {
            // GET_SERVICES is needed, otherwise packageInfo.services is left unfilled and no
            // receiver could be found.
            packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Unable to find service declaration in Manifest", e);
        }

        // services is null when the Manifest declares no service at all; that case ends in null.
        if (packageInfo.services != null) {
            for (ServiceInfo service : packageInfo.services) {
                String className = service.name;

                // A Manifest name such as ".ExamplePushReceiver" is relative to the package, so it
                // becomes "com.package.ExamplePushReceiver".
                if (className.startsWith(".")) {
                    className = service.packageName + className;
                }

                try {
                    // Class.forName also runs the class's static initializers. Any declared
                    // service class that cannot be loaded aborts the whole search, even if a later
                    // one would match.
                    Class<?> serviceClass = Class.forName(className);
                    if (BasePushReceiver.class.isAssignableFrom(serviceClass)) {
                        // The first matching service in declaration order wins; later subclasses
                        // are ignored.
                        return className;
                    }
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(
                        String.format("Unable to instantiate class %s for service defined in Manifest", className),
                        e);
                }
            }
        }

        return null;
    }

}
