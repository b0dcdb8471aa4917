/*
 * Checks that LocalizedText picks simplified Chinese, traditional Chinese or English from the
 * default locale. The locale is set and initLocale called before each lookup, and both are
 * restored after each test.
 */
package com.torsavo.pass.common;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class LocalizedTextTest {
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
        LocalizedText.initLocale();
    }

    private String okIn(Locale locale) {
        Locale.setDefault(locale);
        LocalizedText.initLocale();
        return LocalizedText.getText(LocalizedText.TextKey.MY_LOCATION_OK);
    }

    @Test
    public void textsFollowTheDefaultLocale() {
        assertEquals("确定", okIn(Locale.SIMPLIFIED_CHINESE));
        assertEquals("确定", okIn(Locale.forLanguageTag("zh-Hans-SG")));
        assertEquals("確定", okIn(Locale.TRADITIONAL_CHINESE));
        assertEquals("確定", okIn(new Locale("zh", "HK")));
        assertEquals("確定", okIn(Locale.forLanguageTag("zh-Hant-MO")));
        assertEquals("OK", okIn(Locale.US));
        // Chinese with Singapore but no script falls back to English, while zh-Hans-SG gets
        // simplified text.
        assertEquals("OK", okIn(new Locale("zh", "SG")));
    }
}
