/*
 * Formats dates and times with the platform's DateFormat in the app's current locale, falling back
 * to US English when that locale's language is not one of a fixed six. The one-argument forms use
 * the FULL date style and the SHORT time style. On any formatting failure the error is logged and
 * an empty string is returned.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateTimeFormatter {

    private static final String TAG = DateTimeFormatter.class.getName();

    public static String formatDate(Date date) {
        return formatDate(date, DateFormat.FULL);
    }

    public static String formatDate(Date date, int style) {
        String dateStr = "";

        try {
            dateStr += DateFormat.getDateInstance(style, getLocale()).format(
                    date);
        } catch (Exception ex) {
            Log2.error(TAG + ": Exception in getFormattedDate() " + ex.getMessage());;
        }

        return dateStr;
    }

    /**
     * Only the language is matched, ignoring case, so fr_CA is returned as it is while ja_JP
     * becomes en_US.
     */
    private static Locale getLocale() {
        String[] gotomeetingSupportedLocale = { "en", "es", "fr", "it", "de",
                "zh" };
        Locale currentLocale = LocaleManager.getLocale();

        String language = currentLocale.getLanguage();

        for (int i = 0; i < gotomeetingSupportedLocale.length; i++) {
            if (language.equalsIgnoreCase(gotomeetingSupportedLocale[i])) {
                return currentLocale;
            }
        }

        currentLocale = new Locale("en", "US");
        return currentLocale;
    }

    public static String formatTime(Date date) {
        return formatTime(date, DateFormat.SHORT);
    }

    public static String formatTime(Date date, int style) {
        String timeStr = "";

        try {
            timeStr += DateFormat.getTimeInstance(style, getLocale()).format(
                    date);
        } catch (Exception ex) {
            Log2.error(TAG + ": Exception in getFormattedTime() " + ex.getMessage());
        }

        return timeStr;
    }

}
