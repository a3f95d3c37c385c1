package com.priterex.android.essentialkit.a;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers: the charset of stored text, and the test for a missing error.
 */
public class f {

    public static final Charset a = StandardCharsets.UTF_8;

    /**
     * @return true when the text is null or empty.
     */
    public static boolean a(String text) {
        return text == null || text.isEmpty();
    }
}
