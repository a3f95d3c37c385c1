/*
 * Checks under Robolectric that NoticeHelper.showOnceToast shows no toast on its first two calls
 * and shows one from the third call on. It also checks that the toast text follows the default
 * locale at the time of each call.
 */
package com.app.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeHelperTest {

    /**
     * The default locale is captured before a test changes it, so restoreLocale can put it back
     * and later tests don't run in the last locale set here.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void toastIsShownFromTheThirdCallInTheDeviceLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.ENGLISH);
        NoticeHelper.showOnceToast(context);
        NoticeHelper.showOnceToast(context);
        assertEquals(0, ShadowToast.shownToastCount());

        NoticeHelper.showOnceToast(context);
        assertEquals(1, ShadowToast.shownToastCount());
        String english = ShadowToast.getTextOfLatestToast();
        Locale.setDefault(new Locale("ru"));
        NoticeHelper.showOnceToast(context);
        assertEquals(2, ShadowToast.shownToastCount());
        // The text differs after switching to Russian, so the helper picks its wording when each
        // toast is shown, not once at the first call.
        assertNotEquals(english, ShadowToast.getTextOfLatestToast());
    }
}
