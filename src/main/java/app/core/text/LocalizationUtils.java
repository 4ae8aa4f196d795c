package app.core.text;

import android.content.Context;

public class LocalizationUtils {
    private static final String STRING_PREFIX = "@string/";

    /**
     * A text of the form "@string/name" is the app's string resource of that name, in the app's
     * language; any other text is returned as it is.
     */
    public static String localize(Context context, String text) {
        if (text != null && text.startsWith(STRING_PREFIX)) {
            int id = context.getResources().getIdentifier(text.substring(STRING_PREFIX.length()), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return text;
    }
}
