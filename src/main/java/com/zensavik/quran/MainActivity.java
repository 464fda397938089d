/*
 * The app's start: shows the next prayer and the adhan settings, built in code since the app has
 * no layouts. Every change is stored through AdhanScheduler, which then rebuilds the alarm chain,
 * and the next-prayer line is refreshed. The city button opens the city window.
 */
package com.zensavik.quran;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

/** الشاشة الرئيسية: الصلاة القادمة وإعدادات الأذان والمدينة. */
public class MainActivity extends Activity {

    /**
     * Label for the next-prayer summary, filled only by refresh(); it is package-private so the
     * tests can read its text directly.
     */
    TextView next;
    Button cityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        next = new TextView(this);
        root.addView(next);

        Switch enabled = new Switch(this);
        enabled.setText("تنبيهات الأذان");
        // The stored state is set before the listener is attached, so this call fires no callback.
        // That matters because a callback would run changed(), and refresh() would then hit
        // cityButton, which is still null until it is created further down.
        enabled.setChecked(AdhanScheduler.enabled(this));
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                AdhanScheduler.setEnabled(MainActivity.this, on);
                changed();
            }
        });
        root.addView(enabled);

        for (int i = 0; i < AdhanScheduler.NAMES.length; i++) {
            // The loop index is copied into a final local so the listener class can capture it.
            // The prayer index matches the position in AdhanScheduler.NAMES and is passed
            // unchanged to setPrayer.
            final int prayer = i;
            CheckBox box = new CheckBox(this);
            box.setText(AdhanScheduler.NAMES[i]);
            box.setChecked(AdhanScheduler.prayerOn(this, i));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                    AdhanScheduler.setPrayer(MainActivity.this, prayer, on);
                    changed();
                }
            });
            root.addView(box);
        }

        RadioGroup sounds = new RadioGroup(this);
        String sound = AdhanScheduler.sound(this);
        for (int i = 0; i < AdhanScheduler.SOUND_IDS.length; i++) {
            RadioButton r = new RadioButton(this);
            // Each button's id is its position plus one, and the listener below undoes this with
            // id - 1. For example, the second sound (i = 1) gets id 2 and maps back to
            // SOUND_IDS[1].
            r.setId(i + 1);
            r.setText(AdhanScheduler.SOUND_LABELS[i]);
            sounds.addView(r);
            // This runs before the group listener is set, so restoring the stored choice does not
            // call setSound or reschedule. If the stored id matches no entry, no button starts
            // checked.
            if (AdhanScheduler.SOUND_IDS[i].equals(sound)) sounds.check(i + 1);
        }
        sounds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                AdhanScheduler.setSound(MainActivity.this, AdhanScheduler.SOUND_IDS[id - 1]);
                changed();
            }
        });
        root.addView(sounds);

        // The button's text is left empty here and set to the stored city name by refresh()
        // through the changed() call at the end of onCreate.
        cityButton = new Button(this);
        cityButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showCities(); }
        });
        root.addView(cityButton);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // One pass builds the alarm chain from the stored settings and fills both labels; this is
        // the first point where next and cityButton both exist.
        changed();
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /**
     * Every control calls this right after storing its setting, so the alarms and the visible text
     * always follow the latest stored values.
     */
    void changed() {
        AdhanScheduler.scheduleAll(this);
        refresh();
    }

    void refresh() {
        next.setText(AdhanScheduler.nextSummary(this));
        cityButton.setText(AdhanScheduler.city(this));
    }

    /** نافذة المدينة: أوقات اليوم وقائمة المدن. */
    void showCities() {
        // Each entry is a string array of name, latitude and longitude; for example, entry 0 holds
        // "31.2001" at index 1.
        final List<String[]> cities = AdhanScheduler.cities(this);
        String[] names = new String[cities.size()];
        // Item labels keep the list's order, so the clicked position 'which' indexes straight back
        // into cities.
        for (int i = 0; i < names.length; i++) names[i] = cities.get(i)[0];
        new AlertDialog.Builder(this, R.style.DarkDialog)
            .setTitle(AdhanScheduler.summary(this))
            .setItems(names, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    String[] city = cities.get(which);
                    // The coordinates are parsed from the stored strings; Double.parseDouble
                    // throws NumberFormatException if an entry holds text that is not a number.
                    AdhanScheduler.setCity(MainActivity.this, city[0],
                        Double.parseDouble(city[1]), Double.parseDouble(city[2]));
                    // Rescheduling uses the new location, and refresh() relabels the city button
                    // with the chosen name.
                    changed();
                }
            })
            .show();
    }
}
