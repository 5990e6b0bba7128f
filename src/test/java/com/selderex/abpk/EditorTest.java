/*
 * Drives the model editor opened from Main's menu: stepping through records, the edit lock, field
 * checks in order, copying, reloading and deleting. It also checks how saved models show up in
 * Main's spinner and on the dosing screens. The helpers launch a new Main on every call, so
 * models() reads the count as a freshly started Main shows it. answer presses a button on the most
 * recent alert dialog.
 */
package com.selderex.abpk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import selderex.abpk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AbpkTest {

    static Editor editor() {
        Main main = launchMain();
        // The editor opens from Main's options menu, showing the first model.
        shadowOf(main).clickMenuItem(R.id.mnuModels);
        return next(main, Editor.class);
    }

    static int models() {
        return ((android.widget.Spinner) launchMain().findViewById(R.id.cboModel)).getCount();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void browseEditAndAddModels() {
        Editor e = editor();
        assertEquals("Amikacin", text(e, R.id.txtName));
        // In browsing mode the name cannot take focus and the labels are grey (0xFF808080).
        assertFalse(e.findViewById(R.id.txtName).isFocusable());
        assertEquals(0xFF808080, ((TextView) e.findViewById(R.id.lblName)).getCurrentTextColor());
        click(e, R.id.previcon);
        assertEquals("First record displayed", toast());
        // Seven steps forward from Amikacin reach the eighth and last model.
        for (int i = 0; i < 7; i++) click(e, R.id.nexticon);
        assertEquals("Vancomycin outlier", text(e, R.id.txtName));
        click(e, R.id.nexticon);
        assertEquals("Last record displayed", toast());
        click(e, R.id.previcon);
        assertEquals("Vancomycin normal", text(e, R.id.txtName));

        click(e, R.id.editicon);
        // Edit mode turns the labels white and locks navigation until the record is saved or the
        // edit is cancelled.
        assertEquals(0xFFFFFFFF, ((TextView) e.findViewById(R.id.lblName)).getCurrentTextColor());
        click(e, R.id.nexticon);
        assertEquals("Current model is edit locked. Please save or cancel editing.", toast());
        type(e, R.id.txtTargetPk, "35");
        click(e, R.id.saveicon);
        assertEquals("Current record updated", toast());
        assertEquals("Vancomycin normal", text(e, R.id.txtName));
        click(e, R.id.previcon);
        assertEquals("Tobramycin", text(e, R.id.txtName));

        Main main = DosingTest.adult(DosingTest.VANCOMYCIN);
        // Position 6 is Vancomycin normal, so a new adult patient on it sees the saved target peak
        // of 35 on the model view.
        assertEquals("35.0", text(DosingTest.view(main), R.id.tpeak));

        click(e, R.id.newicon);
        // New clears every field, Vd included.
        assertEquals("", text(e, R.id.txtEditorVd));
        String[][] fields = { { "txtName", "Kanamycin" }, { "txtEditorVd", "0.25" }, { "txtVdCF", "0.4" },
            { "txtNonrenal", "0.01" }, { "txtRenal", "0.0024" }, { "txtInfusion", "30.5" }, { "txtTargetPk", "25" },
            { "txtPkpredict", "0" }, { "txtTargetTr", "5" }, { "txtEIdose", "15" }, { "txtPedDose", "7.5" },
            { "txtNeoDose", "7.5" }, { "txtPedInterval", "12" }, { "txtNeoInterval", "24" } };
        // Field ids are looked up by their resource names in the selderex.abpk package.
        for (String[] f : fields) type(e, e.getResources().getIdentifier(f[0], "id", "selderex.abpk"), f[1]);
        click(e, R.id.saveicon);
        assertEquals("New record added", toast());
        // The 30.5 min infusion reads back as 31.
        assertEquals("31", text(e, R.id.txtInfusion));
        // The 8 stock models plus Kanamycin make 9.
        assertEquals(9, models());
        click(e, R.id.nexticon);
        assertEquals("Netilmicin", text(e, R.id.txtName));
    }

    @Test
    public void fieldsAreCheckedInOrder() {
        Editor e = editor();
        click(e, R.id.editicon);
        // Rows follow the order in which the checks fire. Each row restores valid text so the next
        // row fails only on its own field. The last row sets the trough to 30, against the target
        // peak of 25 restored earlier.
        checks(e, R.id.saveicon, new Object[][] {
            { R.id.txtName, "", "Name cannot be left blank", "Amikacin" },
            { R.id.txtRenal, "", "Renal constant cannot be left blank", "0" },
            { R.id.txtRenal, "0", "Invalid Renal constant", "0.0024" },
            { R.id.txtEditorVd, "-1", "Invalid Vd", "0.27" },
            { R.id.txtTargetPk, "", "Target Peak cannot be left blank", "25" },
            { R.id.txtTargetTr, "0", "Invalid Target Trough", "4" },
            { R.id.txtInfusion, "", "Infusion time cannot be left blank", "60" },
            { R.id.txtNonrenal, "", "Nonrenal constant cannot be left blank", "0.01" },
            { R.id.txtPkpredict, "", "Peak predict time cannot be left blank", "0" },
            { R.id.txtNeoInterval, "", "Neonatal interval cannot be left blank", "12" },
            { R.id.txtTargetTr, "30", "Target trough must be less than target peak", "4" } });
        click(e, R.id.saveicon);
        // With every field back to a valid value, the model saves.
        assertEquals("Current record updated", toast());
    }

    @Test
    public void reloadCancelsAndNoModelMayTakeAnothersName() {
        Editor e = editor();
        click(e, R.id.editicon);
        type(e, R.id.txtEditorVd, "0.5");
        // Reload throws away the typed 0.5 and leaves edit mode, as the name field no longer
        // taking focus shows.
        click(e, R.id.reloadcon);
        assertEquals("0.27", text(e, R.id.txtEditorVd));
        assertFalse(e.findViewById(R.id.txtName).isFocusable());
        // Editing may keep the model's own name
        click(e, R.id.editicon);
        click(e, R.id.saveicon);
        // Saving unedited keeps the model's own name, so the uniqueness check skips the record
        // itself.
        assertEquals("Current record updated", toast());

        // Copy blanks the name but keeps the other values of the shown model.
        shadowOf(e).clickMenuItem(R.id.mnuModelCopy);
        assertEquals("", text(e, R.id.txtName));
        assertEquals("0.27", text(e, R.id.txtEditorVd));
        type(e, R.id.txtName, "Amikacin");
        click(e, R.id.saveicon);
        // The name check covers every stored model, including the one copied from.
        assertEquals("Model name already exists", toast());
        type(e, R.id.txtName, "Amikacin copy");
        click(e, R.id.saveicon);
        assertEquals("New record added", toast());
        assertEquals(9, models());
        // Editing the copy saves the copy, not the model shown before it
        click(e, R.id.editicon);
        type(e, R.id.txtEditorVd, "0.5");
        click(e, R.id.saveicon);
        assertEquals("Current record updated", toast());
        click(e, R.id.previcon);
        assertEquals("Amikacin", text(e, R.id.txtName));
        // Amikacin still has Vd 0.27, so the 0.5 went to the copy.
        assertEquals("0.27", text(e, R.id.txtEditorVd));
        click(e, R.id.editicon);
        type(e, R.id.txtName, "Aztreonam");
        click(e, R.id.saveicon);
        // In edit mode, renaming to another model's name is refused too.
        assertEquals("Model name already exists", toast());
    }

    @Test
    @Config(qualifiers = "de")
    public void aDecimalCommaLocaleSavesAnUnchangedModel() {
        Editor e = editor();
        assertEquals("0.27", text(e, R.id.txtEditorVd));
        click(e, R.id.editicon);
        click(e, R.id.saveicon);
        // The stored 0.27 appears with a dot under the German locale, and saving it unchanged
        // passes the number checks.
        assertEquals("Current record updated", toast());
    }

    @Test
    public void deleteAsksAndRemovesTheShownModel() {
        Editor e = editor();
        click(e, R.id.nexticon);
        shadowOf(e).clickMenuItem(R.id.mnuModelDelete);
        // Answering No cancels the delete, and all 8 models remain.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(8, models());
        shadowOf(e).clickMenuItem(R.id.mnuModelDelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Current model deleted", toast());
        // After the delete the editor shows the first model, and the deleted second model is gone
        // from the sequence.
        assertEquals("Amikacin", text(e, R.id.txtName));
        click(e, R.id.nexticon);
        assertEquals("Ceftazidime", text(e, R.id.txtName));

        // The model chosen on Main still comes back once ids no longer follow the list
        org.robolectric.android.controller.ActivityController<Main> c =
            org.robolectric.Robolectric.buildActivity(Main.class).setup();
        // Seven models remain after the delete.
        assertEquals(7, ((android.widget.Spinner) c.get().findViewById(R.id.cboModel)).getCount());
        select(c.get(), R.id.cboModel, 2);
        // Row 2 must survive a pause and resume cycle, now that a gap follows the deleted model.
        c.pause().resume();
        idle();
        assertEquals(2, ((android.widget.Spinner) c.get().findViewById(R.id.cboModel)).getSelectedItemPosition());

        shadowOf(e).clickMenuItem(R.id.mnuModelHelp);
        // The editor's help goes to its own page.
        assertEquals("model_editor.html", shadowOf(e).getNextStartedActivity().getStringExtra("Help.term"));
    }
}
