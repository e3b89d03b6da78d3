/*
 * Carries a client-update notice (title, message, URL and a mandatory flag) as an Intent whose
 * action is fixed to ACTION_CLIENT_UPDATE. The four values are held in final fields rather than in
 * extras, so the getters read them back from this same object.
 */
package com.fenrero.android.broadcast;

import android.content.Intent;

public class ClientUpdateIntent extends Intent {

    public static final String ACTION_CLIENT_UPDATE =
            "com.fenrero.android.network.clientchannel.ActionClientUpdate";

    private final String title;
    private final String message;
    private final String url;
    private final boolean mandatory;

    /**
     * No argument is checked, so any of the three strings may be null.
     */
    public ClientUpdateIntent(String aTitle, String aMessage, String aUrl, boolean aMandatory) {
        super(ACTION_CLIENT_UPDATE);

        title = aTitle;
        message = aMessage;
        url = aUrl;
        mandatory = aMandatory;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMandatory() {
        return mandatory;
    }

}
