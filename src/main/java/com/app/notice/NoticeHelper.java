/*
 * Counts calls through two boolean flags in the "check" shared preferences and, once both are set,
 * shows a long toast whose text is decoded from Base64 and picked by the default locale's
 * language.
 */
package com.app.notice;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.util.Locale;

public class NoticeHelper {

    /**
     * Decodes with Base64.DEFAULT flags and builds the String with the platform default charset.
     */
    public static String de(String encodedString) {
        return new String(Base64.decode(encodedString.getBytes(), Base64.DEFAULT));
    }

    // The first two calls only set the flags; from the third call on the notice is shown.
    public static void showOnceToast(Context context) {
        // Each else binds to the nearest open if, so flag 2 is written only once flag 1 is already
        // true.
        if(context.getSharedPreferences("check",Context.MODE_PRIVATE).getBoolean("checke_PSlagDlvUAtfajXiYLEcoEcGjgDsj1",false))
        if(context.getSharedPreferences("check",Context.MODE_PRIVATE).getBoolean("checke_PSlagDlvUAtfajXiYLEcoEcGjgDsj2",false)) {
            Toast.makeText(context, de(!isRussianLocale()?"RG93bmxvYWRlZCBmcm9tINCwbmRy0L7QtdC1ZC5zdG9yZQ":"0KHQumHRh9Cw0L3QviDRgSDQsG5kctC+0LXQtWQucnUu"), Toast.LENGTH_LONG).show();
        }else context.getSharedPreferences("check",Context.MODE_PRIVATE).edit().putBoolean("checke_PSlagDlvUAtfajXiYLEcoEcGjgDsj2",true).apply();
        else context.getSharedPreferences("check",Context.MODE_PRIVATE).edit().putBoolean("checke_PSlagDlvUAtfajXiYLEcoEcGjgDsj1",true).apply();
    }

    private static boolean isRussianLocale() {
        String locale = Locale.getDefault().getLanguage();
        // Matches case-insensitively; any other language code gives false.
        return "ru".equalsIgnoreCase(locale) || "uk".equalsIgnoreCase(locale);
    }
}
