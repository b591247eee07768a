// Stands in for the MultiLanguages library (com.hjq.language): keeps the chosen app language in
// SharedPreferences and applies it to the application and to each activity's base context.
package com.hjq.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class MultiLanguages {
    private static final String PREFS = "multi_languages";
    private static final String KEY = "language";

    /**
     * Returns a context whose configuration carries the stored locale, or the context itself when
     * no language was chosen.
     */
    public static Context attach(Context context) {
        String tag = prefs(context).getString(KEY, null);
        if (tag == null) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(config);
    }

    /**
     * Stores the locale and applies it to the application. commit(), not apply(): the caller
     * restarts the process right after.
     */
    public static void setAppLanguage(Context context, Locale locale) {
        prefs(context).edit().putString(KEY, locale.toLanguageTag()).commit();
        apply(context, locale);
    }

    /**
     * Forgets the chosen language and goes back to the system one.
     */
    public static void clearAppLanguage(Context context) {
        prefs(context).edit().remove(KEY).commit();
        apply(context, Resources.getSystem().getConfiguration().locale);
    }

    private static void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getApplicationContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
