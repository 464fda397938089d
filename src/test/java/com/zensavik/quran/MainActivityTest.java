/*
 * Robolectric tests that launch the real MainActivity and find its controls by walking the
 * window's view tree. Switch, CheckBox and RadioButton all extend TextView, so one recursive
 * collector finds every control. Clicking a control goes through the activity's listeners, and the
 * tests then check the stored settings, the alarm count from AdhanAlarmTest.alarms and the
 * next-prayer label. A second launch checks that the screen restores what was stored, and a third
 * test drives the city dialog.
 */
package com.zensavik.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen, the adhan settings and the city window, from the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Depth-first and pre-order: each TextView is appended before any children are visited, and
     * the same list is returned so calls can be chained.
     */
    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static List<TextView> screen(MainActivity a) {
        // Starts from the decor view so that the whole window is covered, not just the content
        // scroll view.
        return texts(a.getWindow().getDecorView(), new ArrayList<TextView>());
    }

    /** The start: opens the launcher activity and prints what its screen shows. */
    @Test
    public void start() {
        // setupActivity runs the creation and resume steps, so onCreate has already called
        // changed() and filled both labels.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        for (TextView t : screen(a)) {
            // Checkable views are marked [x] or [ ] so the printed screen shows the state of each
            // control.
            String mark = t instanceof Checkable
                ? (((Checkable) t).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(mark + t.getText());
        }
        String next = AdhanScheduler.nextSummary(a);
        assertFalse(next.isEmpty());
        assertEquals(next, a.next.getText().toString());
    }

    @Test
    public void controlsStoreSettingsAndReschedule() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        List<TextView> views = screen(a);
        // Fresh settings start with the adhan disabled, so no alarms are scheduled yet.
        assertEquals(0, AdhanAlarmTest.alarms(a).size());
        // Clicking the switch turns it on, which stores the setting and calls changed() through
        // its listener.
        for (TextView t : views) if (t instanceof Switch) t.performClick();
        assertTrue(AdhanScheduler.enabled(a));
        int all = AdhanAlarmTest.alarms(a).size();
        // With all prayers enabled, the week's alarms number more than 25.
        assertTrue(all > 25);

        String first = a.next.getText().toString();
        for (TextView t : views) {
            // The summary begins with the next prayer's name followed by a space, so this clicks
            // only that prayer's box. Unchecking it must change the summary and remove that
            // prayer's alarms.
            if (t instanceof CheckBox && first.startsWith(t.getText() + " ")) t.performClick();
        }
        assertNotEquals(first, a.next.getText().toString());
        assertTrue(AdhanAlarmTest.alarms(a).size() < all);

        // The radio button is found by its label, and the assertion below ties that label to the
        // stored id "tone2".
        for (TextView t : views) if (t instanceof RadioButton && "رست".equals(t.getText().toString())) t.performClick();
        assertEquals("tone2", AdhanScheduler.sound(a));

        // Reopened, the screen shows what is stored.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        int checked = 0;
        for (TextView t : screen(again)) {
            if (t instanceof Checkable && ((Checkable) t).isChecked()) checked++;
        }
        // One switch, four prayer boxes still on and one sound button add up to six checked
        // controls.
        assertEquals(1 + 4 + 1, checked);
    }

    @Test
    public void cityWindowPicksACity() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // With no city stored, the button shows the first city in the shipped list.
        assertEquals("الإسكندرية", a.cityButton.getText().toString());
        String before = AdhanScheduler.summary(a);
        a.cityButton.performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog sd = shadowOf(d);
        assertEquals(before, sd.getTitle().toString());
        // The item index is found by its label; -1 means the label was not found.
        int mecca = -1;
        for (int i = 0; i < sd.getItems().length; i++) if ("مكة المكرمة".equals(sd.getItems()[i].toString())) mecca = i;
        sd.clickOnItem(mecca);
        assertEquals("مكة المكرمة", a.cityButton.getText().toString());
        // The coordinates were parsed from the list's strings, so they must match the listed
        // values almost exactly.
        assertEquals(21.4225, AdhanScheduler.lat(a), 1e-9);
        assertEquals(39.8262, AdhanScheduler.lon(a), 1e-9);
        // The summary is computed from the coordinates, so moving to a new city must change it.
        assertNotEquals(before, AdhanScheduler.summary(a));
    }
}
