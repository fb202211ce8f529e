// Stand-in for the host SDK core's device info: an open UDID made once and kept in preferences.
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;

public final class MRGSDevice {
    private static final MRGSDevice INSTANCE = new MRGSDevice();

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    public void getOpenUDID(Consumer<String> callback) {
        SharedPreferences preferences = MRGSApplication.getInstance().getContext()
                .getSharedPreferences("mrgs_device", Context.MODE_PRIVATE);
        String udid = preferences.getString("open_udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("open_udid", udid).apply();
        }
        callback.accept(udid);
    }
}
