/*
 * Tests that open the settings screen from Main's menu, change preferences on it and check how
 * Main and the stored values react. Checks also cover input validation, the registration number
 * and the help pages. Each change to the CrCl method is followed by a fresh launchMain() so the
 * new Main reads it. Changes to the minimum SrCr and IDMS settings instead take effect on the
 * running Main as soon as SrCr is retyped. The About and Help screens are reached through their
 * menu items and checked for content.
 */
package com.selderex.abpk;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import selderex.abpk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AbpkTest {

    /**
     * Clicks the Settings menu item and returns the EditPreferences activity that this click
     * starts.
     */
    static EditPreferences settings(Main main) {
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        return next(main, EditPreferences.class);
    }

    static String pref(String key) {
        // Reads from the app's default SharedPreferences, giving null if the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    @Test
    public void crclSettingsChangeMainsCrCl() {
        Main main = launchMain();
        EditPreferences s = settings(main);
        ListPreference method = (ListPreference) s.findPreference("listCrCl");
        assertEquals("C&G LBW", method.getEntry());
        method.setValue("4");
        main = launchMain();
        patient(main, "60", "170", "70", "1.0");
        click(main, R.id.btnCalc);
        // Jelliffe 1973 here gives (98 - 0.8 x (60 - 20)) / 1.0 = 66.
        assertTrue(toast().startsWith("Calculated data\n\n  CrCl Method= Jelliffe 1973\n  CrCl= 66 ml/min"));

        s = settings(main);
        ((ListPreference) s.findPreference("listCrCl")).setValue("1");
        main = launchMain();
        patient(main, "60", "170", "70", "0.7");
        // C&G LBW with SrCr 0.7: 80 x 65.9 / (72 x 0.7) = 105; raising SrCr to the minimum 0.8
        // gives 80 x 65.9 / 57.6 = 92.
        assertEquals("105", text(main, R.id.lblCrCl));
        ((CheckBoxPreference) s.findPreference("checkboxMinSrCr")).setChecked(true);
        assertEquals("0.8", s.findPreference("editTextMinSrCr").getSummary());
        type(main, R.id.srcr, "0.70");
        assertEquals("92", text(main, R.id.lblCrCl));
        // IDMS first: 0.067 + 0.7 x 1.065 = 0.8125, above the minimum
        ((CheckBoxPreference) s.findPreference("checkboxApplyIDMS")).setChecked(true);
        type(main, R.id.srcr, "0.7");
        // 80 x 65.9 / (72 x 0.8125) = 90.
        assertEquals("90", text(main, R.id.lblCrCl));
    }

    @Test
    public void outOfRangeSettingsAreRefusedAndReset() {
        EditPreferences s = settings(launchMain());
        // Each row holds the key, a refused value, the expected toast and the default value that
        // must remain stored.
        String[][] cases = {
            { "editTextMinSrCr", "1.6", "Minimum SrCr must be between 0.5 and 1.5.", "0.8" },
            { "editTextMinSrCr", "x", "Minimum SrCr value is not valid.", "0.8" },
            { "editTextIDMSslope", "0.9", "IDMS slope must be between 1 and 1.5.", "1.065" },
            { "editTextIDMSy", "0.3", "IDMS y intercept must be between 0 and 0.2.", "0.067" } };
        for (String[] c : cases) {
            ((EditTextPreference) s.findPreference(c[0])).setText(c[1]);
            // Lets queued main-looper work run so the toast and the reset are in place before they
            // are read.
            idle();
            assertEquals(c[2], toast());
            assertEquals(c[3], pref(c[0]));
        }
        ((EditTextPreference) s.findPreference("editTextIDMSslope")).setText("1.2");
        // A value inside the range is kept and shown as the summary.
        assertEquals("1.2", s.findPreference("editTextIDMSslope").getSummary());
    }

    @Test
    public void invalidRegistrationLeavesTheCopyUnregistered() {
        Main main = launchMain();
        EditPreferences s = settings(main);
        ((EditTextPreference) s.findPreference("editTextSN")).setText("1012093460");
        assertEquals("The registration number you entered is invalid.", ShadowToast.getTextOfLatestToast());
        main = launchMain();
        shadowOf(main).clickMenuItem(R.id.mnuAbout);
        About about = next(main, About.class);
        assertEquals("Unregistered copy", text(about, R.id.lblAboutRegTo));
        click(about, R.id.btnAboutOk);
        assertTrue(about.isFinishing());
    }

    @Test
    public void helpLoadsTheBundledPages() throws Exception {
        Main main = launchMain();
        shadowOf(main).clickMenuItem(R.id.mnuHelp);
        Help help = next(main, Help.class);
        WebView web = (WebView) help.findViewById(R.id.webkit);
        assertEquals("file:///android_asset/abpk_help.html", shadowOf(web).getLastLoadedUrl());
        for (String page : new String[] { "abpk_help.html", "model_editor.html" }) {
            InputStream in = help.getAssets().open(page);
            // The \A delimiter makes the first token the whole stream, so next() returns the full
            // file.
            String html = new Scanner(in).useDelimiter("\\A").next();
            assertTrue(page, html.contains("<html>"));
            // Only the main help page must hold the dose anchor.
            if (page.startsWith("abpk")) assertTrue(html.contains("name=\"dose\""));
        }
    }
}
