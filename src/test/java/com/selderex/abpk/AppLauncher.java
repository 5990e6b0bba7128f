/*
 * Runs one Robolectric test that builds Main through setup and makes it visible, then prints its
 * title, a dump of its visible views and the class of the first activity it started. The main
 * method runs that test through JUnitCore and turns the outcome into the exit code: 0 when it
 * passed, 1 otherwise.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches Main as the launcher intent does under Robolectric, the app's host here, and
 * prints its visible screen and the activity it started. Run by `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        // JUnitCore runs the test under the Robolectric runner, so the Android environment exists
        // only inside launch and not in main itself.
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Activity main = Robolectric.buildActivity(Main.class).setup().visible().get();
        System.out.println("== " + main.getTitle() + " (" + main.getClass().getSimpleName() + ")");
        print(main.getWindow().getDecorView());
        Intent started = shadowOf(main).getNextStartedActivity();
        // getNextStartedActivity takes the first intent Main started during setup; null means it
        // started none.
        System.out.println("== started: " + (started == null ? "none" : started.getComponent().getClassName()));
    }

    private static void print(View v) {
        // A view that is not VISIBLE stops the walk there, so none of its descendants print
        // either.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only views with an assigned id print a line, named by the id's resource entry name;
        // views without an id are still walked for their children.
        if (v.getId() > 0 && (v instanceof TextView || v instanceof Spinner)) {
            String name = v.getResources().getResourceEntryName(v.getId());
            if (v instanceof Spinner) {
                Spinner s = (Spinner) v;
                TextView shown = (TextView) s.getSelectedView();
                System.out.println(name + ": [" + (shown == null ? "" : shown.getText()) + "] of " + s.getCount());
            } else {
                TextView t = (TextView) v;
                // An empty field prints its hint in parentheses instead, a checked compound button
                // gains " [x]" and a disabled view " (disabled)".
                CharSequence text = t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")";
                boolean checked = v instanceof CompoundButton && ((CompoundButton) v).isChecked();
                System.out.println(name + ": " + text + (checked ? " [x]" : "") + (v.isEnabled() ? "" : " (disabled)"));
            }
        }
        // A Spinner is also a ViewGroup, but its rows are skipped because the selected row was
        // already printed above.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
