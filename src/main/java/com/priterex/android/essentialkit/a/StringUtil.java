package com.priterex.android.essentialkit.a;

/**
 * Text helpers: the test for a missing error.
 */
public class StringUtil {

    /**
     * @return true when the text is null or empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
