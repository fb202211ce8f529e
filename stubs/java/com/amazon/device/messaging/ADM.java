// Stand-in for the ADM client library (the ADM service is not to be had here): the registration id
// is kept in this app's preferences; startRegister makes one and broadcasts it to this package.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("adm_stand_in", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return preferences().getString(ADMMessageReceiver.EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        // The id is a random UUID made on the device, whereas the ADM library receives its id from
        // the ADM service.
        String id = "amzn1.adm-registration." + UUID.randomUUID();
        preferences().edit().putString(ADMMessageReceiver.EXTRA_REGISTRATION_ID, id).commit();
        context.sendBroadcast(new Intent(ADMMessageReceiver.ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID, id));
    }
}
