package com.example.multilanguagedemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's language: the user's saved choice ({language, country}), or the system's while the
 * saved choice is empty. The choice is kept in the "language" preferences.
 */
public class LanguageUtil {
    private static final String PREFS = "language";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    private static Locale systemLocale;
    private static Context appContext;
    private static final List<LanguageInterface> listeners = new ArrayList<>();

    /** Remembers the system's locale the first time it is asked, before the app changes it. */
    public static Locale getSystemDefaultLanguage(Context context) {
        appContext = context.getApplicationContext();
        if (systemLocale == null) {
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        return systemLocale;
    }

    /** Applies the saved choice, or the system's language when following it, to the context. */
    public static void setLanguage(Context context) {
        Locale locale = getSystemDefaultLanguage(context);
        String[] saved = getLanguage();
        if (!saved[0].isEmpty()) {
            locale = new Locale(saved[0], saved[1]);
        }
        apply(context, locale);
        if (context != appContext) {
            apply(appContext, locale);
        }
    }

    public static void changeLanguage(Context context, String language, String country) {
        save(context, language, country);
    }

    public static void followSystemLanguage(Context context) {
        save(context, "", "");
    }

    /** {language, country} of the saved choice; {"", ""} while following the system. */
    public static String[] getLanguage() {
        if (appContext == null) {
            return new String[]{"", ""};
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new String[]{prefs.getString(KEY_LANGUAGE, ""), prefs.getString(KEY_COUNTRY, "")};
    }

    public static void addLanguageInterfaceListen(LanguageInterface listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeLanguageInterfaceListen(LanguageInterface listener) {
        listeners.remove(listener);
    }

    private static void save(Context context, String language, String country) {
        appContext = context.getApplicationContext();
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, language).putString(KEY_COUNTRY, country).commit();
        setLanguage(context);
        for (LanguageInterface listener : new ArrayList<>(listeners)) {
            listener.languageChanged();
        }
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
