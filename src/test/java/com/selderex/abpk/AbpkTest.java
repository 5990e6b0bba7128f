package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import selderex.abpk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens as a user does: typing, clicking and following the started intents. */
@RunWith(RobolectricTestRunner.class)
public abstract class AbpkTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each step {field id, bad text, message, good text}: types the bad text, presses the button,
     * expects the message, then puts the good text back.
     */
    static void checks(Activity a, int button, Object[][] steps) {
        for (Object[] step : steps) {
            type(a, (Integer) step[0], (String) step[1]);
            click(a, button);
            assertEquals(step[2], toast());
            type(a, (Integer) step[0], (String) step[3]);
        }
    }

    /** Text of the last custom toast (custom_toast layout) shown. */
    static String toast() {
        assertNotNull("no toast shown", ShadowToast.getLatestToast());
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** Texts of the custom toasts shown in this test, oldest first. */
    static java.util.List<String> toasts() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(((TextView) t.getView().findViewById(R.id.toastText)).getText().toString());
        return texts;
    }

    static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    static Main launchMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /** Starts the next activity that {@code from} started (past any Splash nag), checking its class, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(Splash.class.getName())
                && cls != Splash.class) {
            i = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        T t = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return t;
    }

    /** Types a patient on Main: age in years, cm, kg, SrCr mg/dL. */
    static void patient(Main main, String age, String height, String weight, String srcr) {
        type(main, R.id.age, age);
        type(main, R.id.height, height);
        type(main, R.id.weight, weight);
        type(main, R.id.srcr, srcr);
    }
}
