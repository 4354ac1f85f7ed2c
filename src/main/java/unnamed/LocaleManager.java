/*
 * Holds the app's chosen locale in static state and pushes it into the default locale and the
 * app's resource configuration. setLocale must run before getLocale, getCountryName or
 * onConfigurationChanged is used, since they read currentLocale directly. When a configuration
 * change brings a different language or country, the chosen locale is applied over it again.
 * reapplyLocale instead applies the last configuration locale seen.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * This class handles locale by overriding the same on configuration change.
 * This adds ease of handling locale across application.
 * 
 */
public abstract class LocaleManager {

    /**
     * currentLocale is the app's choice; configLocale is the locale from the latest configuration
     * change and stays null until one arrives.
     */
    private static Locale currentLocale;
    private static Locale configLocale;

    public static String getCountryName(String countryCode) {

        Locale currentLocale = getLocale();
        String language = currentLocale.getLanguage();
        return new Locale(language, countryCode).getDisplayCountry();
    }

    public static Locale getLocale() {
        return currentLocale;
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        configLocale = newConfig.locale;
        if (!currentLocale.getLanguage().equalsIgnoreCase(configLocale.getLanguage())
                || !currentLocale.getCountry().equalsIgnoreCase(configLocale.getCountry())) {
            currentLocale = new Locale(currentLocale.getLanguage(), currentLocale.getCountry());
            Locale.setDefault(currentLocale);
            applyLocale(currentLocale);
        }

    }

    public static void setLocale(Locale locale) {
        currentLocale = locale;
    }

    public static void reapplyLocale() {
        if (configLocale != null) {
            applyLocale(configLocale);
        }
    }

    private static void applyLocale(Locale locale) {
        Resources res = AppEnvironment.getInstance().getContext().getResources();
        Configuration config = res.getConfiguration();
        Locale l = new Locale(locale.getLanguage(), locale.getCountry());
        Locale.setDefault(l);
        config.locale = l;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

}
