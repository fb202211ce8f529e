package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import games.my.mrgs.R;

import java.util.Locale;

/**
 * The error dialog's texts in the config's language (a language tag), or the device's when null.
 */
public final class LocalizationUtils {

    public static String getErrorDialogTitle(Context context, String localization) {
        return localized(context, localization).getString(R.string.mrgs_support_error_dialog_title);
    }

    public static String getErrorDialogMessage(Context context, String localization) {
        return localized(context, localization).getString(R.string.mrgs_support_error_dialog_message);
    }

    public static String getErrorDialogButton(Context context, String localization) {
        return localized(context, localization).getString(R.string.mrgs_support_error_dialog_button);
    }

    private static Context localized(Context context, String localization) {
        if (localization == null) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(localization));
        return context.createConfigurationContext(configuration);
    }
}
