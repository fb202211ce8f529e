/*
 * Job-based counterpart of the legacy handler that forwards the same ADM events to ADMPlugin. Here
 * the base class supplies the Context as a parameter, and that Context is passed to
 * postNotification. MessageAlertReceiver registers this class under ADMPlugin.JOB_ID only when the
 * job base class can be loaded.
 */
package com.dalravia.utils.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;

/**
 * For the new Job-based ADM implementation.
 */

public class ADMMessageHandlerNextGen extends ADMMessageHandlerJobBase {
    private static final String TAG = "ADMMessageHandlerNextGen";

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "ADMMessageHandlerNextGen:onMessage");
        final Bundle extras = intent.getExtras();

        // The Context from the job framework is the one used to read preferences and post the
        // notification.
        ADMPlugin.postNotification(context,extras);
    }

    @Override
    protected void onRegistered(final Context context, final String newRegistrationId) {
        Log.i(TAG, "ADMMessageHandlerNextGen:onRegistered " + newRegistrationId);
        // Same success path as the legacy handler, so Unity sees "OK:<id>" whichever handler ran.
        ADMPlugin.onRegisterSuccess(newRegistrationId);
    }

    @Override
    protected void onUnregistered(Context context, String deregisteredRegistrationId) {
        // Only logs; Unity gets no callback on unregistration.
        Log.i(TAG, "ADMMessageHandlerNextGen:onUnregistered " + deregisteredRegistrationId);
    }

    @Override
    protected void onRegistrationError(Context context, String error) {
        Log.e(TAG, "ADMMessageHandlerNextGen:onRegistrationError " + error);
        // Unity receives "ERR:<error>" through the same callback as a failed register call.
        ADMPlugin.onRegisterFailed(error);
    }
}
