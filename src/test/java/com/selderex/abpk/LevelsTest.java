/*
 * Drives retrospective dosing: the serum level entry screen opened from the model view, its method
 * choices and input checks, and the Vd and Kel each method derives. The fitted values are read
 * back from the report of the DoseSelect screen that a calculation opens. Bayesian fitting
 * requires registration, so registered sets IsRegistered in the JSON that ViewModel passes and
 * builds Levels directly from the edited intent. gentamicinPriors types the population priors that
 * the Bayesian fits start from.
 */
package com.selderex.abpk;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import selderex.abpk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LevelsTest extends AbpkTest {

    static Levels retrospective(ViewModel vm) {
        click(vm, R.id.btnRetro);
        // Retrospective must start Levels, or next fails the test.
        return next(vm, Levels.class);
    }

    /** Levels for the adult gentamicin patient (Vd 18.25 L, Kel 0.1852, 1 h infusion). */
    static Levels levels() {
        return retrospective(DosingTest.view(DosingTest.adult(DosingTest.GENTAMICIN)));
    }

    /** Levels started behind the licence check: the passed data of the real intent, marked registered. */
    static Levels registered(ViewModel vm) throws Exception {
        click(vm, R.id.btnRetro);
        Intent i = shadowOf(vm).getNextStartedActivity();
        // The ViewModel.term extra holds the data as JSON; only IsRegistered is changed before the
        // extra is put back.
        JSONObject data = new JSONObject(i.getStringExtra("ViewModel.term"));
        data.put("IsRegistered", true);
        i.putExtra("ViewModel.term", data.toString());
        // Built directly from the edited intent, since that intent was already taken off the
        // started queue.
        Levels levels = Robolectric.buildActivity(Levels.class, i).setup().get();
        idle();
        return levels;
    }

    /**
     * The order is dose, interval, number of doses, then three level/time pairs. The first pair
     * fills the trough slot, the second the peak slot and the third the third-level slot.
     */
    static void entries(Levels l, String dose, String interval, String doses, String first, String firstTime,
                        String second, String secondTime, String third, String thirdTime) {
        type(l, R.id.currdose, dose);
        type(l, R.id.currinterval, interval);
        type(l, R.id.nbrdoses, doses);
        type(l, R.id.currTrough, first);
        type(l, R.id.currTroughTime, firstTime);
        type(l, R.id.currPeak, second);
        type(l, R.id.currPeakTime, secondTime);
        type(l, R.id.curr3rd, third);
        type(l, R.id.curr3rdTime, thirdTime);
    }

    /** Enters one level by the single-level method (5 doses given) and calculates. */
    static void oneLevel(Levels l, String dose, String interval, String level, String hours) {
        select(l, R.id.levelsmethod, 1);
        // Method 1 takes its one level in the peak slot, with the other level slots blank.
        entries(l, dose, interval, "5", "", "", level, hours, "", "");
        click(l, R.id.btnCalcLevels);
    }

    /** Calculates and returns the model info of the retrospective DoseSelect it opens. */
    static String calculate(Levels l) {
        click(l, R.id.btnCalcLevels);
        // The calculation must open DoseSelect, whose model report gives the derived Vd and Kel.
        DoseSelect dose = next(l, DoseSelect.class);
        click(dose, R.id.btnViewModel);
        return toast();
    }

    @Test
    public void levelsScreenOffersItsMethodsAndEachShowsItsFields() {
        Levels l = levels();
        assertEquals("Gentamicin serum level entry", text(l, R.id.lblLevelsTitle));
        Spinner methods = (Spinner) l.findViewById(R.id.levelsmethod);
        // An adult gets six methods, the last being extended interval; the child below gets five.
        assertEquals(6, methods.getCount());
        assertEquals("Extended interval", methods.getItemAtPosition(5));
        assertEquals("Trough ", text(l, R.id.lblTR));
        assertEquals(View.INVISIBLE, l.findViewById(R.id.curr3rd).getVisibility());
        // Method 2 relabels the trough slot "1st level " and shows the third level.
        select(l, R.id.levelsmethod, 2);
        assertEquals("1st level ", text(l, R.id.lblTR));
        assertEquals(View.VISIBLE, l.findViewById(R.id.curr3rd).getVisibility());
        // Extended interval labels the interval in hours and hides both the trough slot and the
        // Bayesian checkbox.
        select(l, R.id.levelsmethod, 5);
        assertEquals("hours", text(l, R.id.lblinterval));
        assertEquals(View.INVISIBLE, l.findViewById(R.id.currTrough).getVisibility());
        assertEquals(View.INVISIBLE, l.findViewById(R.id.chkBayesian).getVisibility());

        Main child = launchMain();
        select(child, R.id.cboModel, DosingTest.GENTAMICIN);
        patient(child, "5", "110", "18", "0.5");
        assertEquals(5, ((Spinner) retrospective(DosingTest.view(child)).findViewById(R.id.levelsmethod)).getCount());
    }

    @Test
    public void entriesAreCheckedClearedAndReturnCloses() {
        Levels l = levels();
        // The checks fire one at a time; each stops the calculation with a toast.
        click(l, R.id.btnCalcLevels);
        assertEquals("Dose is missing", toast());
        entries(l, "120", "8", "5", "7.5", "30", "1.2", "30", "", "");
        click(l, R.id.btnCalcLevels);
        // The peak slot holds 1.2 and the trough slot 7.5, so they are refused.
        assertEquals("Peak must be greater than trough", toast());
        entries(l, "120", "8", "", "1.2", "30", "7.5", "30", "", "");
        click(l, R.id.btnCalcLevels);
        assertEquals("Number of doses is missing", toast());
        type(l, R.id.nbrdoses, "1");
        click(l, R.id.btnCalcLevels);
        // With one dose given, the regimen is flagged as possibly not at steady state.
        assertEquals("Regimen may not be at steady-state.\nTime to SS= 15.0 hrs", toast());
        select(l, R.id.levelsmethod, 2);
        entries(l, "120", "8", "5", "8", "30", "4", "3", "4.5", "6");
        click(l, R.id.btnCalcLevels);
        // A third level of 4.5, above the second level of 4, is refused.
        assertEquals("3rd level must be less than 2nd level", toast());
        select(l, R.id.levelsmethod, 5);
        type(l, R.id.currPeakTime, "8");
        click(l, R.id.btnCalcLevels);
        assertEquals("Interval must be 24 to 48 hours", toast());
        type(l, R.id.currinterval, "24");
        click(l, R.id.btnCalcLevels);
        // The extended interval dose must lie within 25% of 338 mg, which is 5 mg/kg x 67.6 kg, or
        // 253.5 to 422.5 mg. The 120 mg still typed in the dose field is outside that range.
        assertEquals("Dose must be +/- 25% of 338mg", toast());
        click(l, R.id.btnClearAll);
        // Clear All empties every entry, from the dose through to the third level's time.
        assertEquals("", text(l, R.id.currdose));
        assertEquals("", text(l, R.id.curr3rdTime));
        click(l, R.id.btnPrev);
        assertTrue(l.isFinishing());
    }

    @Test
    public void eachMethodGivesThePatientsVdAndKelToRetrospectiveDosing() {
        Levels l = levels();
        entries(l, "120", "8", "5", "1.2", "30", "7.5", "30", "", "");
        String info = calculate(l);
        // Kel = ln(7.5 / 1.2) / (8 - 1 - 0.5 - 0.5), Cpmax and Cpmin extrapolated to the infusion
        assertTrue(info, info.startsWith("Derived from serum level analysis\n\nExtrapolated Cpmax= 8.7 mcg/ml"
            + "\nExtrapolated Cpmin= 1.0 mcg/ml"));
        // 12.96 L of 67.6 kg is 0.19 L/kg, shown as 0.2; the Kel is ln 6.25 / 6 = 0.3054.
        assertTrue(info, info.contains("Vd= 13.0 (0.2 L/kg)\nKel= 0.3054 1/hr"));

        select(l, R.id.levelsmethod, 2);
        entries(l, "120", "8", "5", "8", "30", "2", "6", "", "");
        // The method stays on 2 for the second calculation, which adds a third level at 6 h.
        assertTrue(calculate(l).contains("Vd= 13.5 (0.2 L/kg)\nKel= 0.2521 1/hr"));
        type(l, R.id.currPeak, "4");
        type(l, R.id.currPeakTime, "3");
        type(l, R.id.curr3rd, "2.1");
        type(l, R.id.curr3rdTime, "6");
        assertTrue(calculate(l).contains("Vd= 13.8 (0.2 L/kg)\nKel= 0.2422 1/hr"));
        select(l, R.id.levelsmethod, 3);
        // Methods 3 and 4 leave the interval and dose count blank and still calculate from the
        // dose and the three timed levels.
        entries(l, "120", "", "", "8", "30", "4", "3", "2.1", "6");
        assertTrue(calculate(l).contains("Vd= 11.8 (0.2 L/kg)\nKel= 0.2422 1/hr"));
        select(l, R.id.levelsmethod, 4);
        entries(l, "120", "", "", "0.5", "30", "7", "30", "3", "4");
        assertTrue(calculate(l).contains("Vd= 14.1 (0.2 L/kg)\nKel= 0.2421 1/hr"));
    }

    @Test
    public void retrospectiveDoseComesFromThePatientModel() {
        Levels l = levels();
        entries(l, "120", "8", "5", "1.2", "30", "7.5", "30", "", "");
        click(l, R.id.btnCalcLevels);
        DoseSelect dose = next(l, DoseSelect.class);
        // Target 6 / 1 with Kel 0.3054 and Vd 12.96: interval 1 + ln 6 / Kel = 7 h
        assertEquals("80 mg Q 7 hours", text(dose, R.id.lblIdealLoad));
        assertEquals(View.INVISIBLE, dose.findViewById(R.id.load).getVisibility());
        assertEquals(View.INVISIBLE, dose.findViewById(R.id.optEI).getVisibility());
    }

    @Test
    public void extendedIntervalLevelOpensTheNomogram() {
        Levels l = levels();
        select(l, R.id.levelsmethod, 5);
        type(l, R.id.currdose, "338");
        type(l, R.id.currinterval, "24");
        type(l, R.id.currPeak, "8");
        type(l, R.id.currPeakTime, "8");
        click(l, R.id.btnCalcLevels);
        // A level of 8 at 8 h would need an interval past 48 h, so extended interval dosing is
        // refused.
        assertTrue(toast().startsWith("EI Dosing Invalid\nInterval exceeds 48 hours."));
        // 9 h after the infusion start the 5 mg/kg lines are at 7.44, 5.69 and 3.34 mcg/ml
        String[][] levels = { { "6", "48" }, { "4", "36" }, { "2", "24" } };
        // 6 lies between the 5.69 and 7.44 lines and gives 48 h; 4 lies between 3.34 and 5.69 and
        // gives 36 h; 2 lies below 3.34 and gives 24 h.
        for (String[] level : levels) {
            type(l, R.id.currPeak, level[0]);
            click(l, R.id.btnCalcLevels);
            DoseSelect dose = next(l, DoseSelect.class);
            assertEquals("338 mg Q " + level[1] + " hours", text(dose, R.id.lblIdealDose));
            // DoseSelect then starts ViewGraph, which next checks.
            next(dose, ViewGraph.class);
        }
    }

    @Test
    public void bayesianNeedsARegisteredCopy() {
        Levels l = levels();
        entries(l, "120", "8", "5", "1.2", "30", "7.5", "30", "", "");
        click(l, R.id.chkBayesian);
        click(l, R.id.btnCalcLevels);
        assertEquals("Bayesian is not available in unregistered mode.", toast());
        select(l, R.id.levelsmethod, 1);
        click(l, R.id.btnCalcLevels);
        // Unregistered use refuses Bayesian fitting for both the peak and trough method and the
        // single-level method.
        assertEquals("Bayesian is not available in unregistered mode.", toast());
    }

    /** Priors Vd 17.5 L (0.25 L/kg x 70 kg) and Kel 0.2 (0.127 + 73 x 0.001), 30 min infusion. */
    static ViewModel gentamicinPriors(int model) {
        ViewModel vm = DosingTest.view(DosingTest.adult(model));
        type(vm, R.id.vd, "0.25");
        type(vm, R.id.dw, "70");
        type(vm, R.id.krenal, "0.001");
        type(vm, R.id.knonrenal, "0.127");
        type(vm, R.id.infusiontime, "30");
        return vm;
    }

    @Test
    public void bayesianPeakTroughFitReachesTheLeastSquares() throws Exception {
        // Bayesian fitting runs from the priors on a copy marked registered.
        Levels l = registered(gentamicinPriors(DosingTest.GENTAMICIN));
        entries(l, "120", "8", "5", "1.2", "30", "7.5", "30", "", "");
        click(l, R.id.chkBayesian);
        click(l, R.id.btnCalcLevels);
        String status = toast();
        assertTrue(status, status.startsWith("Bayesian results"));
        assertTrue(status, status.contains("Final SS  =0.59"));
        assertTrue(status, status.contains("Final VD  = 17.9 L"));
        assertTrue(status, status.contains("Final Kel = 0.247 1/hrs"));
        DoseSelect dose = next(l, DoseSelect.class);
        click(dose, R.id.btnViewModel);
        // The fitted 17.9 L and 0.247 reach DoseSelect's report; 17.9 / 67.6 = 0.26 L/kg, shown as
        // 0.3.
        assertTrue(toast().contains("Vd= 17.9 (0.3 L/kg)\nKel= 0.247"));
    }

    @Test
    public void bayesianSingleLevelFitsAndUnknownModelsAreRefused() throws Exception {
        Levels l = registered(gentamicinPriors(DosingTest.GENTAMICIN));
        oneLevel(l, "120", "8", "3", "4");
        assertTrue(toast(), toast().startsWith("Bayesian results"));
        // The single-level report echoes the measured level.
        assertTrue(toast(), toast().contains("Measured level= 3.0"));
        next(l, DoseSelect.class);
        // A high level weighs little against the Vd prior, so the pivots stay on the diagonal
        Levels high = registered(gentamicinPriors(DosingTest.GENTAMICIN));
        oneLevel(high, "400", "24", "20", "1");
        // A level of 20 one hour into a 400 mg, 24 h dose leaves the fit at the priors of 17.5 L
        // and 0.200, with small spreads.
        assertTrue(toast(), toast().contains("Final VD  = 17.5 L  +/- 0.15"));
        assertTrue(toast(), toast().contains("Final Kel = 0.200 1/hrs  +/- 0.002"));

        Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.mnuModelCopy);
        // A copy of the editor's first model is saved as "Test copy" and then chosen as model
        // position 5.
        type(editor, R.id.txtName, "Test copy");
        click(editor, R.id.saveicon);
        Levels copy = registered(gentamicinPriors(5));
        assertEquals("Test copy serum level entry", text(copy, R.id.lblLevelsTitle));
        oneLevel(copy, "120", "8", "3", "4");
        // The refusal is searched among all toasts shown, since it need not be the latest one.
        assertTrue(toasts().contains("Bayesian methodology not applicable to this model."));
    }
}
