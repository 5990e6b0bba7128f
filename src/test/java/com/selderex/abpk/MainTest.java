/*
 * Robolectric tests drive the Main screen through the shared AbpkTest helpers: fill in a patient,
 * press buttons, then read back labels, toasts and the next activity started. The CrCl label
 * recalculates as soon as a field or option changes, without needing btnCalc, which only adds the
 * summary toast. Preferences written before launchMain() change the calculation method, CrCl caps
 * and default units. One test checks that every resource in the app package resolves to the same
 * number that R holds.
 */
package com.selderex.abpk;

import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import selderex.abpk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest extends AbpkTest {

    @Test
    public void everyDefinedResourceKeepsItsNumberInR() throws Exception {
        // Launching Main first gives a Resources object loaded the same way the app loads them.
        android.content.res.Resources res = launchMain().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // getIdentifier returns 0 for any R field with no matching resource, so those
                // fields are skipped rather than failed.
                int found = res.getIdentifier(f.getName(), type.getSimpleName(), "selderex.abpk");
                if (found == 0) continue;
                defined++;
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), found);
                assertEquals("selderex.abpk:" + type.getSimpleName() + "/" + f.getName(), res.getResourceName(found));
            }
        }
        // Without this floor the loop could pass without checking anything if the lookups all
        // returned 0.
        assertTrue(defined > 150);
    }

    @Test
    public void launchShowsMainAndSplashWhoseOkClosesIt() {
        Main main = launchMain();
        assertEquals("0", text(main, R.id.lblCrCl));
        // The splash is started by Main on launch, so it is picked up as the next activity rather
        // than launched directly.
        Splash splash = next(main, Splash.class);
        click(splash, R.id.btnSplashOk);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void typedPatientGivesCrClAndCalcToast() {
        Main main = launchMain();
        patient(main, "60", "170", "70", "1.0");
        // Default method 1 (C&G LBW): LBW 45.5 + 2.3 x 6.93 + 4.5 = 65.9 kg, 80 x 65.9 / 72 = 73
        assertEquals("73", text(main, R.id.lblCrCl));
        click(main, R.id.btnCalc);
        String t = toast();
        // BSA is sqrt(170 x 70 / 3600) = 1.82 and BMI is 70 / 1.7 squared = 24.2.
        assertTrue(t, t.contains("CrCl Method= C&G LBW") && t.contains("CrCl= 73 ml/min")
            && t.contains("BSA= 1.82 m2") && t.contains("BMI= 24.2") && t.contains("LBW= 65.9 kg"));
        // Switching sex alone recomputes: female LBW is 45.5 + 2.3 x 6.93 = 61.4 kg, and 80 x 61.4
        // / 72 x 0.85 = 58.
        click(main, R.id.optFemale);
        assertEquals("58", text(main, R.id.lblCrCl));
    }

    @Test
    public void badPatientDataEachGiveTheirToast() {
        Main main = launchMain();
        patient(main, "60", "170", "70", "");
        click(main, R.id.btnCalc);
        assertEquals("All patient data must be entered", toast());
        // Filling the empty SrCr with 9 clears the missing-data case but trips the range check.
        type(main, R.id.srcr, "9");
        click(main, R.id.btnCalc);
        assertEquals("Patient data is out of acceptable range", toast());
        // A weight of 100 at age 5 is refused on the age check even though each value is in range.
        patient(main, "5", "110", "100", "0.5");
        click(main, R.id.btnCalc);
        assertEquals("Patient height or weight is\ninappropriate for age.", toast());
    }

    @Test
    public void clearEmptiesFieldsAndResetsUnitsToSettings() {
        // With both unit settings on, Clear is expected to reset to IU, inches and pounds rather
        // than to metric.
        setPref("checkboxSrCr", true);
        setPref("checkboxHtWt", true);
        Main main = launchMain();
        patient(main, "60", "170", "70", "1.0");
        click(main, R.id.btnClear);
        assertEquals("", text(main, R.id.age));
        assertEquals("", text(main, R.id.srcr));
        assertEquals("0", text(main, R.id.lblCrCl));
        assertTrue(((RadioButton) main.findViewById(R.id.optIU)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.optin)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.optlb)).isChecked());
    }

    @Test
    public void patientAndModelComeBackAfterPause() {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main main = c.get();
        patient(main, "18", "70", "154", "88");
        select(main, R.id.ageunit, 1);
        click(main, R.id.optin);
        click(main, R.id.optlb);
        click(main, R.id.optIU);
        click(main, R.id.optFemale);
        select(main, R.id.cboModel, 3);
        // The first activity is fully torn down and a new one launched, so the restored values can
        // only come from what was saved when it paused.
        c.pause().stop().destroy();

        Main again = launchMain();
        assertEquals("18", text(again, R.id.age));
        assertEquals(1, ((Spinner) again.findViewById(R.id.ageunit)).getSelectedItemPosition());
        assertEquals("154", text(again, R.id.weight));
        assertTrue(((RadioButton) again.findViewById(R.id.optin)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.optlb)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.optIU)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.optFemale)).isChecked());
        assertEquals(3, ((Spinner) again.findViewById(R.id.cboModel)).getSelectedItemPosition());
    }

    @Test
    public void modelSpinnerListsSeededModelsByNameAndPassesTheChosenOne() {
        Main main = launchMain();
        Spinner models = (Spinner) main.findViewById(R.id.cboModel);
        // Each item is a database Cursor row, and the names come from its Drug column in
        // alphabetical order.
        assertEquals(8, models.getCount());
        String[] names = { "Amikacin", "Aztreonam", "Ceftazidime", "Gentamicin", "Netilmicin",
            "Tobramycin", "Vancomycin normal", "Vancomycin outlier" };
        for (int i = 0; i < names.length; i++) {
            android.database.Cursor row = (android.database.Cursor) models.getItemAtPosition(i);
            assertEquals(names[i], row.getString(row.getColumnIndex("Drug")));
        }
        // Position 6 is Vancomycin normal, which the ViewModel screen must name in its title.
        select(main, R.id.cboModel, 6);
        patient(main, "60", "170", "70", "1.0");
        click(main, R.id.btnView);
        assertEquals("Vancomycin normal model parameters", text(next(main, ViewModel.class), R.id.lblTitle));
    }

    @Test
    public void crclIsCappedByAgeGroup() {
        setPref("listCrCl", "3");
        Main main = launchMain();
        // Method 3 gives more than 120 for age 20, so the adult cap applies; at age 70 the lower
        // cap of 100 applies.
        patient(main, "20", "170", "70", "0.5");
        assertEquals("120", text(main, R.id.lblCrCl));
        type(main, R.id.age, "70");
        assertEquals("100", text(main, R.id.lblCrCl));
        // Children use Schwartz whatever the setting: 0.55 x 110 / 0.3 = 202, capped at 140
        patient(main, "5", "110", "18", "0.3");
        assertEquals("140", text(main, R.id.lblCrCl));
        type(main, R.id.srcr, "0.5");
        // 0.55 x 110 / 0.5 = 121, which is below the cap and is shown as is.
        assertEquals("121", text(main, R.id.lblCrCl));
    }
}
