/*
 * Gives app-wide helpers through one enum instance: the private preferences file holding values
 * such as bookTotal and isUpgraded, a pass-through for stored text, and display formatting for
 * stored timestamps.
 */
package app.scripture.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public enum AppSettings {
    INSTANCE;

    public SharedPreferences getPreferences(Context context) {
        // Uses the package name plus _preferences, the same file Android's default preferences
        // use.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // The app's de-obfuscation is not part of this project: the text is handed back as stored.
    public String decodeText(String text, String key) {
        return text;
    }

    // Shows a date stored by saveNote ("yyyy-MM-dd HH:mm:ss") in the default locale's format.
    public String formatDate(String date) {
        try {
            // Prints a medium date with a short time. Text that does not parse comes back
            // unchanged.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
