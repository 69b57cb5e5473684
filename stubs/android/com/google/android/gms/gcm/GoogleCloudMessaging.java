// Stand-in for Google Play services GCM (com.google.android.gms:play-services-gcm): registration
// with Google's push servers, which cannot be reached here, and reading a received push intent.
// A push is an intent with action com.google.android.c2dm.intent.RECEIVE and GCM's extras
// (the payload, plus "message_type" for anything but a plain message), sent to the app's
// GcmBroadcastReceiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Gives a new registration id, made here ("gcm-" and a random UUID), in place of the one
     * Google's servers would hand out for these sender ids.
     */
    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID();
    }

    /**
     * As in the real library: null for an intent that is not a GCM push; a push without a
     * "message_type" extra is a plain message.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
