/*
 * Keeps the prayer-alert settings in one private SharedPreferences file and turns them into exact
 * wake-up alarms. Settings flow as follows: the city's coordinates and the enabled flags feed
 * PrayerTimes for each of the coming days. Each resulting time becomes a broadcast PendingIntent
 * for AdhanReceiver, which calls scheduleAll again on every fire. The same per-day computation
 * drives the text summaries, and the helpers here also create the notification channel and load
 * the bundled city list.
 */
package com.zensavik.quran;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** يجدول كل تنبيهات الأذان للأيام القادمة عبر AlarmManager. */
public class AdhanScheduler {

    /**
     * The preference keys below all live in this one file, and every getter and setter goes
     * through prefs().
     */
    static final String PREFS = "adhan_prefs";
    static final String K_ENABLED = "enabled";
    static final String K_SOUND = "sound";
    static final String K_CITY = "city";
    static final String K_LAT = "lat";
    static final String K_LON = "lon";
    /**
     * Five comma-separated flags indexed like NAMES, read by prayerOn and rewritten by setPrayer.
     */
    static final String K_PRAYERS = "prayers"; // "1,1,1,1,1" = فجر,ظهر,عصر,مغرب,عشاء
    static final String CHANNEL = "adhan_alarm";
    static final int NOTIF_ID = 4101;
    /**
     * Alarms are set for day offsets 0 through DAYS-1, counted from today.
     */
    static final int DAYS = 7; // جدولة كم يوماً قادماً
    // 'adhan' = أذان كامل؛ الباقي نغمات قصيرة مع إيقاف تلقائي
    static final String[] SOUND_IDS = new String[]{"adhan", "tone1", "tone2", "tone3", "tone4"};
    static final String[] SOUND_LABELS = new String[]{"الأذان", "هادية", "رست", "بياتي", "حجاز"};
    static final String DEFAULT_SOUND = "adhan";
    static String soundsSpec() { return ""; }

    // ترتيب ثابت: فجر، ظهر، عصر، مغرب، عشاء (يطابق PrayerTimes)
    static final String[] NAMES = new String[]{"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) { return prefs(c).getBoolean(K_ENABLED, false); }
    /**
     * An unknown stored id falls back to DEFAULT_SOUND, so callers only ever see a member of
     * SOUND_IDS.
     */
    static String sound(Context c) {
        String s = prefs(c).getString(K_SOUND, DEFAULT_SOUND);
        for (String id : SOUND_IDS) if (id.equals(s)) return s;
        return DEFAULT_SOUND;
    }
    /**
     * Ids not in SOUND_IDS are silently ignored, leaving the stored value unchanged.
     */
    static void setSound(Context c, String soundId) {
        for (String id : SOUND_IDS) if (id.equals(soundId)) {
            prefs(c).edit().putString(K_SOUND, soundId).apply(); return;
        }
    }

    /** هل أُجبر الإشعار على الصمت (قناة بأهمية NONE)؟ */
    static boolean muted(Context c) {
        // Channels exist only from API 26, so older devices are never reported as muted, and any
        // lookup failure also counts as not muted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            return ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE;
        } catch (Throwable t) { return false; }
    }
    static String city(Context c) { return prefs(c).getString(K_CITY, "الإسكندرية"); }
    /**
     * SharedPreferences has no double type, so coordinates are stored as raw long bits, which
     * keeps full double precision.
     */
    static double lat(Context c) { return Double.longBitsToDouble(prefs(c).getLong(K_LAT, Double.doubleToLongBits(31.2001))); }
    static double lon(Context c) { return Double.longBitsToDouble(prefs(c).getLong(K_LON, Double.doubleToLongBits(29.9187))); }
    /**
     * An index past the stored list counts as off. For example, with "1,0,1,1,1", prayerOn(c, 1)
     * is false.
     */
    static boolean prayerOn(Context c, int prayer) {
        String s = prefs(c).getString(K_PRAYERS, "1,1,1,1,1");
        String[] p = s.split(",");
        return prayer < p.length && "1".equals(p[prayer].trim());
    }
    /**
     * Always rewrites all five flags, and missing entries default to on here. For example, with
     * stored "1,1", setPrayer(c, 4, false) writes "1,1,1,1,0".
     */
    static void setPrayer(Context c, int prayer, boolean on) {
        String s = prefs(c).getString(K_PRAYERS, "1,1,1,1,1");
        String[] p = s.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            boolean v = i < p.length ? "1".equals(p[i].trim()) : true;
            if (i == prayer) v = on;
            if (i > 0) sb.append(',');
            sb.append(v ? '1' : '0');
        }
        prefs(c).edit().putString(K_PRAYERS, sb.toString()).apply();
    }
    static void setCity(Context c, String name, double lat, double lon) {
        prefs(c).edit()
            .putString(K_CITY, name)
            .putLong(K_LAT, Double.doubleToLongBits(lat))
            .putLong(K_LON, Double.doubleToLongBits(lon))
            .apply();
    }
    static void setEnabled(Context c, boolean on) { prefs(c).edit().putBoolean(K_ENABLED, on).apply(); }

    /**
     * The offset is taken at the calendar's own instant, so daylight saving is included. For
     * example, 10800000 ms becomes 3.0.
     */
    static double tzHours(Calendar cal) {
        return cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 3600000.0;
    }

    /** PendingIntent لتنبيه صلاة prayerIdx في اليوم dayOffset (0=اليوم). */
    static PendingIntent pi(Context c, int dayOffset, int prayerIdx) {
        Intent i = new Intent(c, AdhanReceiver.class);
        i.putExtra("idx", prayerIdx);
        i.putExtra("day", dayOffset);
        // This request code keeps each (day, prayer) pair distinct because prayerIdx stays below
        // 10. For example, day 3 and prayer 2 give 32, and FLAG_UPDATE_CURRENT reuses that slot
        // when the pair is scheduled again.
        int code = dayOffset * 10 + prayerIdx;
        return PendingIntent.getBroadcast(c, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancels offsets 0 through DAYS, one more day than scheduleAll fills, rebuilding each
        // PendingIntent by its request code.
        for (int d = 0; d < DAYS + 1; d++) {
            for (int p = 0; p < 5; p++) {
                am.cancel(pi(c, d, p));
            }
        }
    }

    /** يجدول كل أوقات الصلاة للأيام القادمة عبر حلقة منبِّهات. */
    static void scheduleAll(Context c) {
        // Every pending alarm is cleared first, so turning the feature off leaves none behind, and
        // a repeated call never stacks duplicates.
        cancelAll(c);
        if (!enabled(c)) return;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        double lat = lat(c), lon = lon(c);
        long now = System.currentTimeMillis();
        Calendar base = Calendar.getInstance();
        for (int d = 0; d < DAYS; d++) {
            // Each day clones the same base so the offsets are counted from today, not from the
            // previous loop step.
            Calendar day = (Calendar) base.clone();
            day.add(Calendar.DAY_OF_YEAR, d);
            PrayerTimes t = PrayerTimes.compute(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH),
                lat, lon, tzHours(day));
            double[] h = new double[]{t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha};
            Calendar midnight = (Calendar) day.clone();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            for (int p = 0; p < 5; p++) {
                if (!prayerOn(c, p)) continue; // صلاة معطّلة من تنبيهات الأذان
                if (Double.isNaN(h[p])) continue;
                // Prayer times are fractional hours after local midnight. For example, 4.5 adds
                // 16200000 ms, firing at 04:30.
                long when = midnight.getTimeInMillis() + Math.round(h[p] * 3600000.0);
                // The 3-second margin skips times that are already past or about to pass, so a
                // rescheduling call made from a firing alarm does not immediately re-fire the same
                // prayer.
                if (when <= now + 3000) continue; // ماضي أو داهم جداً
                try {
                    // If exact alarms are not permitted, a SecurityException drops this prayer to
                    // an inexact alarm. Any failure there is swallowed, and that prayer simply
                    // gets no alarm.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c, d, p));
                } catch (SecurityException e) {
                    // إذن الـ exact مرفوض — بديل تقريبي
                    try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c, d, p)); }
                    catch (Throwable ignored) {}
                }
            }
        }
    }

    /** ينشئ قناة إشعار الأذان (Android 8+) إن لم تكن موجودة. */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "الأذان", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("تنبيه وقت الصلاة");
        // On API 26 and later the channel's settings govern the notification, so the channel is
        // given no sound and audio comes only from the service's MediaPlayer.
        ch.setSound(null, null); // الصوت يُشغَّل بـ MediaPlayer، ليس عبر القناة
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 500, 300, 500});
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** قائمة المدن المُضمّنة [الاسم,خط,طول] من assets/cities.json. */
    static List<String[]> cities(Context c) {
        // Returns rows of {name, lat, lon} as strings. On any read or parse error the single
        // built-in city is appended, after any rows already parsed.
        List<String[]> out = new ArrayList<>();
        try {
            InputStream in = c.getAssets().open("cities.json");
            // The "\A" delimiter makes next() return the whole stream as one token, and an empty
            // file becomes "[]".
            Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String json = sc.hasNext() ? sc.next() : "[]";
            sc.close();
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new String[]{o.getString("name"),
                    String.valueOf(o.getDouble("lat")), String.valueOf(o.getDouble("lon"))});
            }
        } catch (Exception e) {
            out.add(new String[]{"الإسكندرية", "31.2001", "29.9187"});
        }
        return out;
    }

    /** ملخص أوقات اليوم لعرضها في نافذة المدينة. */
    static String summary(Context c) {
        double lat = lat(c), lon = lon(c);
        Calendar now = Calendar.getInstance();
        PrayerTimes t = PrayerTimes.compute(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH), lat, lon, tzHours(now));
        double[] h = new double[]{t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha};
        StringBuilder sb = new StringBuilder();
        // A NaN time prints as "--:--" through hhmm, so every prayer always appears in the line.
        for (int i = 0; i < 5; i++) {
            if (i > 0) sb.append(" | ");
            sb.append(NAMES[i]).append(' ').append(hhmm(h[i]));
        }
        return sb.toString();
    }

    /** أقرب صلاة قادمة لعرضها في الشاشة الرئيسية (NAMES + الوقت). */
    static String nextSummary(Context c) {
        double lat = lat(c), lon = lon(c);
        Calendar now = Calendar.getInstance();
        long nowMs = now.getTimeInMillis();
        // Scans today, tomorrow and the day after, and returns the first enabled prayer later than
        // now, labelled by the day it falls on.
        for (int d = 0; d < 3; d++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_YEAR, d);
            PrayerTimes t = PrayerTimes.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH), lat, lon, tzHours(day));
            double[] h = new double[]{t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha};
            Calendar midnight = (Calendar) day.clone();
            midnight.set(Calendar.HOUR_OF_DAY, 0); midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0);
            for (int p = 0; p < 5; p++) {
                if (!prayerOn(c, p) || Double.isNaN(h[p])) continue;
                long when = midnight.getTimeInMillis() + Math.round(h[p] * 3600000.0);
                if (when > nowMs) {
                    String label = d == 0 ? "اليوم" : (d == 1 ? "غداً" : "بعد يومين");
                    return NAMES[p] + " " + hhmm(h[p]) + " " + label;
                }
            }
        }
        // This is reached only when no enabled prayer with a valid time falls within the three
        // days, for example when all five are switched off.
        return "";
    }

    static String hhmm(double h) {
        if (Double.isNaN(h)) return "--:--";
        // Rounds to whole minutes and then wraps into 0..1439. For example, 24.25 hours gives 1455
        // minutes, which wraps to "00:15", and -0.5 gives -30, which wraps to "23:30".
        int mins = (int) Math.round(h * 60);
        mins = ((mins % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", mins / 60, mins % 60);
    }
}
