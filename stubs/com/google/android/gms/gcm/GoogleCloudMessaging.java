// Stand-in for Google Cloud Messaging (push registration); the host has no Play services app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** A registration id derived from the first sender id and the app's package name. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) throw new IOException("INVALID_SENDER");
        return "reg-" + senderIds[0] + "-" + Integer.toHexString(context.getPackageName().hashCode());
    }

    public void unregister() throws IOException {
    }

    /** The message_type extra of a GCM intent, or MESSAGE_TYPE_MESSAGE for a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
