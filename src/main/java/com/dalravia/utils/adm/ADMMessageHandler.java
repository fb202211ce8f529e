/*
 * Legacy ADM callback handler that hands each ADM event to ADMPlugin. A received message's extras
 * go to ADMPlugin.postNotification. A successful registration or a registration error goes to
 * ADMPlugin's Unity callbacks. Unregistration is only logged.
 */
package com.dalravia.utils.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * For Legacy ADM implementation
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static final String TAG = "ADMMessageHandler";

    public ADMMessageHandler() {
        // Passes this class's fully qualified name to the base-class constructor.
        super(ADMMessageHandler.class.getName());
    }

    public ADMMessageHandler(String className) {
        super(className);
    }

    @Override
    protected void onMessage(Intent i) {
        Log.i(TAG, "ADMMessageHandler:onMessage");
        final Bundle extras = i.getExtras();

        // The handler itself is the Context, so notification building uses this component's
        // context.
        ADMPlugin.postNotification(this, extras);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.i(TAG, "ADMMessageHandler:onRegistered " + newRegistrationId);
        ADMPlugin.onRegisterSuccess(newRegistrationId);
    }

    protected void onUnregistered(final String deregisteredRegistrationId) {
        // Only logs; Unity gets no callback when the device unregisters.
        Log.i(TAG, "ADMMessageHandler:onUnregistered " + deregisteredRegistrationId);
    }

    protected void onRegistrationError(final String error) {
        Log.e(TAG, "ADMMessageHandler:onRegistrationError " + error);
        // Unity receives the error text prefixed with "ERR:".
        ADMPlugin.onRegisterFailed(error);
    }
}
