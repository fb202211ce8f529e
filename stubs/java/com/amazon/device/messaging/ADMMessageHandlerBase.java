// Stand-in for the ADM client library's legacy handler base: a Context wrapped around the receiver's.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends ContextWrapper {
    public ADMMessageHandlerBase(String className) {
        super(null);
    }

    void attach(Context context) {
        attachBaseContext(context);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);
}
