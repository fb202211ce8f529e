// Stand-in for the ADM client library's receiver: makes the app's handler (the job class first)
// and calls it by the intent's action and extras.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final Class<? extends ADMMessageHandlerBase> handlerClass;
    private Class<? extends ADMMessageHandlerJobBase> jobClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    /**
     * jobId is ignored here, whereas the ADM library uses it to schedule the job that runs the
     * handler.
     */
    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobClass, int jobId) {
        this.jobClass = jobClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Each broadcast makes a new handler and calls it at once on the receiver's thread,
            // whereas the ADM library hands the intent to a service or scheduled job.
            ADMMessageHandlerJobBase handler = jobClass != null
                    ? jobClass.getDeclaredConstructor().newInstance() : legacyHandler(context);
            if (ACTION_RECEIVE.equals(intent.getAction())) {
                handler.onMessage(context, intent);
            } else if (intent.hasExtra(EXTRA_ERROR)) {
                handler.onRegistrationError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                handler.onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                handler.onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ADM handler cannot be made", e);
        }
    }

    /** The legacy handler, attached to the receiver's context, behind the job handler's calls. */
    private ADMMessageHandlerJobBase legacyHandler(Context context) throws ReflectiveOperationException {
        ADMMessageHandlerBase legacy = handlerClass.getDeclaredConstructor().newInstance();
        legacy.attach(context);
        return new ADMMessageHandlerJobBase() {
            protected void onMessage(Context c, Intent intent) { legacy.onMessage(intent); }
            protected void onRegistered(Context c, String id) { legacy.onRegistered(id); }
            protected void onUnregistered(Context c, String id) { legacy.onUnregistered(id); }
            protected void onRegistrationError(Context c, String error) { legacy.onRegistrationError(error); }
        };
    }
}
