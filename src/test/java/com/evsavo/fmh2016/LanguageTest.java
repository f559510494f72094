/*
 * Checks that Language follows both the device locale and the names passed to set_language: under
 * the "fr" qualifier the first dialog fmh2016 raises comes out in French, and direct set_language
 * calls switch the translations by language name.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest
{
    @Before
    public void setUp()
    {
        Host.freshProcess();
    }

    @Test
    @Config(qualifiers = "fr")
    public void dialogsSpeakTheDeviceLanguage() throws Exception
    {
        standin.Device.prepare();
        Robolectric.buildActivity(fmh2016.class).setup();
        // Gives 100 ms of device time before the latest dialog is read.
        Host.settle(100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmer le téléchargement des données", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(Language.LANGUAGE.FRENCH, Language.get_instance().get_language());
        // The positive button's text is translation 34 looked up after the language was set, so it
        // too is French.
        assertEquals(Host.text(34), String.valueOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    }

    @Test
    public void systemLanguageNamesPickTheirTranslations()
    {
        Language language = Language.get_instance();
        language.set_language("italiano");
        assertEquals("Conferma download dei dati", language.get_translation(2));
        language.set_language("Español");
        assertEquals("Confirmar descarga de datos", language.get_translation(2));
        // A null name leaves the language chosen before, which is Spanish here.
        language.set_language(null);
        assertEquals(Language.LANGUAGE.SPANISH, language.get_language());
        // A name with no matching language gives the English text.
        language.set_language("Deutsch");
        assertEquals("Confirm Data Download", language.get_translation(2));
        assertEquals(language.get_translation(0), language.get_translation(42));
    }
}
