/*
 * Exercises the dosing path from Main through the CrCl screen and the model parameter view into
 * prospective dose selection, then on to the graph, PK/PD and e-mail screens, comparing displayed
 * figures with hand-worked numbers. The static helpers adult, view and prospective chain the
 * steps. Each click starts an activity, and next checks that activity's class and builds it.
 * EditorTest and LevelsTest reuse these helpers to reach the same screens.
 */
package com.selderex.abpk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import selderex.abpk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DosingTest extends AbpkTest {

    /** 60 years, 170 cm, 70 kg, SrCr 1.0, male: CrCl 73, dosing weight 67.6 kg. */
    static Main adult(int model) {
        // Each call launches a fresh Main and picks the model row before the patient is typed.
        Main main = launchMain();
        select(main, R.id.cboModel, model);
        patient(main, "60", "170", "70", "1.0");
        return main;
    }

    static ViewModel view(Main main) {
        // The click must start ViewModel, or next fails the test.
        click(main, R.id.btnView);
        return next(main, ViewModel.class);
    }

    static DoseSelect prospective(ViewModel vm) {
        click(vm, R.id.btnPro);
        return next(vm, DoseSelect.class);
    }

    /**
     * Row positions in Main's cboModel spinner, passed to select; they are not model ids.
     */
    static final int AZTREONAM = 1, GENTAMICIN = 3, VANCOMYCIN = 6;

    @Test
    public void crclScreenRecomputesByEachMethod() {
        Main main = adult(GENTAMICIN);
        click(main, R.id.btnCrCl);
        Crcl crcl = next(main, Crcl.class);
        // The CrCl screen opens on method 1.
        assertEquals(1, ((Spinner) crcl.findViewById(R.id.crclmethod)).getSelectedItemPosition());
        // One expected result for each method position from 0 to 7. Each select recomputes the
        // entry for the same adult patient.
        String[] expected = { "73", "73", "78", "80", "66", "75", "85", "83" };
        for (int m = 0; m < expected.length; m++) {
            select(crcl, R.id.crclmethod, m);
            assertEquals("method " + m, expected[m], text(crcl, R.id.CrClentry));
        }
        CheckBox african = (CheckBox) crcl.findViewById(R.id.chkAfrican);
        // Method 6 shows the African-descent checkbox and relabels the result "GFR".
        select(crcl, R.id.crclmethod, 6);
        assertEquals(View.VISIBLE, african.getVisibility());
        assertEquals("GFR", text(crcl, R.id.lblMethod1));
        click(crcl, R.id.chkAfrican);
        // Checking African raises method 6's 85 to 103; turning on IDMS after that lowers it to
        // 97.
        assertEquals("103", text(crcl, R.id.CrClentry));
        click(crcl, R.id.chkIDMS);
        assertEquals("97", text(crcl, R.id.CrClentry));
        select(crcl, R.id.crclmethod, 0);
        // Leaving method 6 hides the checkbox as INVISIBLE, so its layout space is kept.
        assertEquals(View.INVISIBLE, african.getVisibility());
    }

    @Test
    public void crclCopyCarriesTheCrClAndCancelCloses() {
        Main main = adult(GENTAMICIN);
        click(main, R.id.btnCrCl);
        Crcl crcl = next(main, Crcl.class);
        type(crcl, R.id.CrClentry, "");
        // An empty CrCl is not copied back; only a toast results.
        click(crcl, R.id.btnCrClCopy);
        assertEquals("Unable to update CrCl", toast());
        type(crcl, R.id.CrClentry, "50");
        click(crcl, R.id.btnCrClCopy);
        // A valid copy starts ViewModel carrying the typed 50, and DoseSelect's population model
        // report then shows 50 instead of the computed 73.
        DoseSelect dose = prospective(next(crcl, ViewModel.class));
        click(dose, R.id.btnViewModel);
        assertTrue(toast().startsWith("Population model\n\nCrCl= 50 ml/min"));
        click(crcl, R.id.btnCrClCancel);
        // crcl is still a live activity object, so Cancel can be pressed after the later screens
        // were built from it.
        assertTrue(crcl.isFinishing());
    }

    @Test
    public void childrenDoNotOpenTheCrClScreen() {
        Main main = launchMain();
        patient(main, "5", "110", "18", "0.5");
        click(main, R.id.btnCrCl);
        // For a 5-year-old the click starts only the Splash nag and nothing after it, so no Crcl
        // screen opens.
        assertEquals(Splash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void modelViewShowsParametersAndChecksEachField() {
        ViewModel vm = view(adult(GENTAMICIN));
        assertEquals("Gentamicin model parameters", text(vm, R.id.lblTitle));
        assertEquals("0.27", text(vm, R.id.vd));
        assertEquals("67.6", text(vm, R.id.dw));
        assertEquals("0.00240", text(vm, R.id.krenal));
        assertEquals("Kel renal", text(vm, R.id.lblKrenal));
        assertTrue(vm.findViewById(R.id.btnRetro).isEnabled());
        // Each row breaks one field, presses Prospective, expects that field's message and then
        // restores valid text, so each row tests a single fault. The last row's trough of 7 is
        // checked against the target peak.
        checks(vm, R.id.btnPro, new Object[][] {
            { R.id.knonrenal, "", "Nonrenal constant cannot be left blank", "0.01" },
            { R.id.vd, "", "Vd cannot be left blank", "0.27" },
            { R.id.vd, "0", "Invalid Vd", "0.27" },
            { R.id.infusiontime, "0", "Invalid infusion time", "60" },
            { R.id.ttrough, "7", "Target trough must be less than or equal to target peak", "1" } });
        click(vm, R.id.btnPrev);
        assertTrue(vm.isFinishing());

        ViewModel aztreonam = view(adult(AZTREONAM));
        // Aztreonam disables the Retrospective button, so serum level entry is offered only for
        // some models.
        assertFalse(aztreonam.findViewById(R.id.btnRetro).isEnabled());
    }

    @Test
    public void prospectiveDoseSelectionGivesIdealDoseAndProjectedLevels() {
        ViewModel vm = view(adult(GENTAMICIN));
        DoseSelect dose = prospective(vm);
        // Opening DoseSelect starts the Splash nag, which is taken off the queue here.
        assertEquals(Splash.class.getName(), shadowOf(dose).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Gentamicin dose selection", text(dose, R.id.lblTitle));
        // Vd 0.27 x 67.6 = 18.25 L, Kel 0.01 + 73 x 0.0024 = 0.1852: interval 1 + ln 6 / Kel = 11 h
        assertEquals("104 mg Q 11 hours", text(dose, R.id.lblIdealDose));
        assertEquals("Loading dose not necessary", text(dose, R.id.lblIdealLoad));
        click(dose, R.id.btnMgKg);
        assertEquals("Please enter recommended dose.", toast());
        // A lone "." parses as no dose, so the same prompt appears.
        type(dose, R.id.dose, ".");
        type(dose, R.id.interval, "8");
        click(dose, R.id.btnMgKg);
        assertEquals("Please enter recommended dose.", toast());
        type(dose, R.id.dose, "100");
        type(dose, R.id.interval, "8");
        // Typing the dose and interval updates the projected peak and trough without any button
        // press.
        assertEquals("6.5", text(dose, R.id.lblPeakLevel));
        assertEquals("1.8", text(dose, R.id.lblTroughLevel));
        click(dose, R.id.btnMgKg);
        // 100 mg every 8 h: 100 / 67.6 = 1.48, shown as 1.5 mg/kg/dose, and times 3 gives 4.4
        // mg/kg/day. By total weight, 100 / 70 gives 1.4 and 4.3.
        assertEquals("Dosing weight:\n   1.5 mg/kg/dose\n   4.4 mg/kg/day\n\nTotal weight:"
            + "\n   1.4 mg/kg/dose\n   4.3 mg/kg/day", toast());
        click(dose, R.id.btnViewModel);
        // Vd 0.27 x 67.6 = 18.25 is shown as 18.3, and 0.27 L/kg rounds to 0.3 at one decimal.
        assertTrue(toast(), toast().contains("Vd= 18.3 (0.3 L/kg)\nKel= 0.1852 1/hr"));

        assertEquals(View.VISIBLE, dose.findViewById(R.id.optEI).getVisibility());
        click(dose, R.id.optEI);
        // Extended interval switches to a 24 h regimen; 338 mg is 5 mg/kg of the 67.6 kg dosing
        // weight.
        assertEquals("338 mg Q 24 hours", text(dose, R.id.lblIdealDose));
        click(dose, R.id.optTrad);
        // Back on traditional dosing, the load field is focusable in touch mode.
        assertTrue(dose.findViewById(R.id.load).isFocusableInTouchMode());

        // Clear Dose empties the entries along with the projected levels computed from them.
        shadowOf(dose).clickMenuItem(R.id.mnuClearDose);
        assertEquals("", text(dose, R.id.dose));
        assertEquals("", text(dose, R.id.lblPeakLevel));
        shadowOf(dose).clickMenuItem(R.id.mnuDoseHelp);
        // Dose help opens at the dose anchor of the help page, passed in the Help.term extra.
        assertEquals("abpk_help.html#dose", shadowOf(dose).getNextStartedActivity().getStringExtra("Help.term"));
    }

    @Test
    public void loadIsOfferedWhenItExceedsTheDoseByAFifth() {
        DoseSelect dose = prospective(view(adult(VANCOMYCIN)));
        // Clearance model, dosing weight 70 kg (CF 1): Kel = 0.065 x 73 / (0.7 x 70) = 0.0968
        assertEquals("1699 mg load then ", text(dose, R.id.lblIdealLoad));
        assertEquals("988 mg Q 9 hours", text(dose, R.id.lblIdealDose));
    }

    @Test
    public void childGetsPediatricDoseAndNoExtendedInterval() {
        Main main = launchMain();
        select(main, R.id.cboModel, GENTAMICIN);
        patient(main, "5", "110", "18", "0.5");
        DoseSelect dose = prospective(view(main));
        // 45 mg is 2.5 mg/kg of the 18 kg typed, given every 8 h.
        assertEquals("45 mg Q 8 hours", text(dose, R.id.lblIdealDose));
        assertEquals("Loading dose not calculated", text(dose, R.id.lblIdealLoad));
        // The extended interval option is hidden for a child.
        assertEquals(View.INVISIBLE, dose.findViewById(R.id.optEI).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphDrawsTheCurveAndTheTargetTrough() throws Exception {
        DoseSelect dose = prospective(view(adult(GENTAMICIN)));
        type(dose, R.id.load, "150");
        type(dose, R.id.dose, "100");
        type(dose, R.id.interval, "8");
        click(dose, R.id.btnGraph);
        ViewGraph graph = next(dose, ViewGraph.class);
        // Hourly points: the 150 mg load peaks at 7.50 and, 8 h on, adds 7.50 x exp(-8 x 0.1852)
        // = 1.70 to the 5.00 peak of the second dose
        org.json.JSONArray levels = new org.json.JSONObject(graph.getIntent().getStringExtra("DoseSelect.term"))
            .getJSONArray("SerumLevelData");
        // Point n is hour n after the start, so points 1 and 9 are the ends of the first and
        // second 1 h infusions.
        assertEquals(7.50, levels.getDouble(1), 0.01);
        assertEquals(6.70, levels.getDouble(9), 0.01);
        View gv = ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(gv instanceof GraphView);
        // The graph is laid out by hand and drawn into a 480 x 320 bitmap; the NATIVE graphics
        // mode lets the Canvas produce real pixels to inspect.
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        gv.layout(0, 0, 480, 320);
        gv.draw(new Canvas(bitmap));
        assertTrue("curve drawn", has(bitmap, Color.parseColor("#DD7E2C")));
        assertTrue("target trough drawn", has(bitmap, Color.parseColor("#009E00")));
    }

    /** Whether a line of this colour was drawn (lines are blended, so alpha and a little RGB vary). */
    static boolean has(Bitmap b, int color) {
        int lines = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                // A pixel matches when its alpha is above 0x40 and each RGB channel is within 3 of
                // the target colour.
                if (Color.alpha(p) > 0x40 && Math.abs(Color.red(p) - Color.red(color)) < 4
                    && Math.abs(Color.green(p) - Color.green(color)) < 4 && Math.abs(Color.blue(p) - Color.blue(color)) < 4)
                    lines++;
            }
        // More than 100 matching pixels are needed, so a few stray blended pixels of a similar
        // shade do not pass.
        return lines > 100;
    }

    @Test
    public void graphRefusesAnIntervalNotDivisibleByTheInfusion() {
        ViewModel vm = view(adult(GENTAMICIN));
        // A decimal time is taken in whole minutes
        type(vm, R.id.infusiontime, "20.4");
        DoseSelect dose = prospective(vm);
        type(dose, R.id.dose, "100");
        type(dose, R.id.interval, "8");
        click(dose, R.id.btnGraph);
        // The message is searched in all toasts shown, since it need not be the latest one.
        assertTrue(toasts().contains("Infusion length cannot be evenly divided by interval"));
    }

    @Test
    public void pkpdGivesAucAndMicFigures() {
        DoseSelect dose = prospective(view(adult(GENTAMICIN)));
        type(dose, R.id.dose, "100");
        type(dose, R.id.interval, "8");
        click(dose, R.id.btnPKPD);
        Pkpd pkpd = next(dose, Pkpd.class);
        assertEquals("Gentamicin PKPD parameters", text(pkpd, R.id.lblPkPdTitle));
        // Pkpd receives the same projected peak and trough that DoseSelect showed.
        assertEquals("6.5", text(pkpd, R.id.lblCPmax));
        assertEquals("1.8", text(pkpd, R.id.lblCPmin));
        // 300 mg a day / (0.1852 x 18.25)
        assertEquals("89", text(pkpd, R.id.lblAUC));
        type(pkpd, R.id.MIC, "2");
        // The daily AUC of 88.8 over an MIC of 2 gives 44.4, shown as 44; 6.47 / 2 = 3.2 is the
        // peak over the MIC.
        assertEquals("44", text(pkpd, R.id.lbl24hrAUC));
        assertEquals("3.2", text(pkpd, R.id.lblPkMIC));
        // 1 h infusion + ln(6.47 / 2) / 0.1852 = 7.3 h of 8
        assertEquals("92%", text(pkpd, R.id.lblTimeMIC));
        type(pkpd, R.id.MIC, "1");
        // An MIC of 1 is below the 1.8 trough, so the level stays above it for the whole interval.
        assertEquals("100%", text(pkpd, R.id.lblTimeMIC));
        // The peak of 6.47 never reaches an MIC of 6.6
        type(pkpd, R.id.MIC, "6.6");
        assertEquals("0%", text(pkpd, R.id.lblTimeMIC));
        type(pkpd, R.id.MIC, "0");
        // With an MIC of 0, recalculating leaves the peak/MIC ratio blank.
        click(pkpd, R.id.btnCalcPkPd);
        assertEquals("", text(pkpd, R.id.lblPkMIC));
        click(pkpd, R.id.btnPkPdReturn);
        assertTrue(pkpd.isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void aDecimalCommaLocaleDosesThroughToPkpd() {
        ViewModel vm = view(adult(GENTAMICIN));
        // Under the German locale the model view still shows 0.27 with a dot, while the projected
        // levels use a decimal comma.
        assertEquals("0.27", text(vm, R.id.vd));
        DoseSelect dose = prospective(vm);
        type(dose, R.id.dose, "100");
        type(dose, R.id.interval, "8");
        assertEquals("1,8", text(dose, R.id.lblTroughLevel));
        click(dose, R.id.btnPKPD);
        // The comma-formatted trough reaches Pkpd unchanged.
        assertEquals("1,8", text(next(dose, Pkpd.class), R.id.lblCPmin));
    }

    @Test
    public void emailSendsTheConsult() {
        DoseSelect dose = prospective(view(adult(GENTAMICIN)));
        // Takes the Splash nag off the queue, so the next intent read is the e-mail.
        shadowOf(dose).getNextStartedActivity();
        type(dose, R.id.dose, "100");
        type(dose, R.id.interval, "8");
        click(dose, R.id.btnEmail);
        Intent mail = shadowOf(dose).getNextStartedActivity();
        // The consult goes out as an ACTION_SEND intent, with the recommendation as its text
        // extra.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("PK consult", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Gentamicin dosing recommendation\n\nPatient data:\n  Age: 60 yrs"
            + "\n  Dosing wt: 67.6 kg\n  CrCl: 73 ml/min"));
        assertTrue(body, body.contains("Recommended dose:\n  100 mg Q 8 hrs\n  Infused over 60 min"));
        assertTrue(body, body.endsWith("Peak = 6.5mcg/ml\n  Trough = 1.8mcg/ml"));
    }
}
