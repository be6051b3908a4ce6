/*
 * Checks which language Strings picks from the device locale and a saved choice, and what it
 * returns for missing keys. language() sets the default locale before building Strings, and
 * restore() puts the device locale back after each test so later tests are unaffected.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which language Strings settles on, and what a missing text shows. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale device = Locale.getDefault();

    @After public void restore() { Locale.setDefault(device); }

    private static String language(String device, String saved) throws Exception {
        Locale.setDefault(Locale.forLanguageTag(device));
        return new Strings(RuntimeEnvironment.getApplication(), saved).language;
    }

    @Test public void fallsBackToPrimaryLanguageThenUsOrBritishEnglish() throws Exception {
        // pt-BR falls back to its primary language pt, and en-US is kept. An unknown saved "xx" is
        // ignored, German and Australian English both end at en-GB, and a saved "pt" wins over a
        // device in en-US.
        assertEquals("pt", language("pt-BR", null));
        assertEquals("en-US", language("en-US", null));
        assertEquals("en-US", language("en-US", "xx"));
        assertEquals("en-GB", language("de-DE", null));
        assertEquals("en-GB", language("en-AU", null));
        assertEquals("pt", language("en-US", "pt"));
        Strings strings = new Strings(RuntimeEnvironment.getApplication(), "pt");
        assertEquals("Catálogo", strings.t("catalog"));
        // A missing text key shows the key itself, while a missing guide entry is empty.
        assertEquals("noSuchKey", strings.t("noSuchKey"));
        assertEquals("Finais", strings.guide("endings"));
        assertEquals("", strings.guide("noSuchKey"));
    }
}
