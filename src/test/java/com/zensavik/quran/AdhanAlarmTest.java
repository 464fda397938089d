/*
 * Robolectric tests that drive AdhanScheduler, AdhanReceiver and AdhanService against shadowed
 * alarm, notification and media-player services. Enabling the adhan makes scheduleAll lay out
 * exact alarms for the enabled prayers over the coming week. A fired alarm goes to AdhanReceiver,
 * which rebuilds the chain and starts AdhanService with the prayer index, unless the app's
 * notification channel is muted. The service then plays the chosen sound in the foreground and
 * stops itself when playback or its time limit ends. The alarms helper here is shared with
 * MainActivityTest.
 */
package com.zensavik.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm chain, the fired alarm and the playback, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class AdhanAlarmTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the alarms currently held by the shadow AlarmManager, so a cancelled or replaced alarm
     * no longer appears in the list.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void scheduleAllSetsExactAlarmsForSevenDays() {
        AdhanScheduler.scheduleAll(app);
        assertTrue(alarms(app).isEmpty()); // disabled by default
        AdhanScheduler.setEnabled(app, true);
        // Prayer index 2 is switched off, so the loop below checks that no alarm carries idx 2.
        AdhanScheduler.setPrayer(app, 2, false);
        AdhanScheduler.scheduleAll(app);
        long now = System.currentTimeMillis();
        // With one prayer off, four prayers are scheduled per day. The count must fall between 24
        // (six days' worth) and 28 (seven days' worth), which allows for some of the week's times
        // falling outside the window checked below.
        assertTrue(alarms(app).size() >= 6 * 4 && alarms(app).size() <= 7 * 4);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(app)) {
            // A window length of WINDOW_EXACT shows that each alarm was set as an exact alarm
            // rather than an inexact one.
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
            // Every trigger must be in the future and within 7 × 86,400,000 ms, which is seven
            // days from now.
            assertTrue(a.triggerAtTime > now && a.triggerAtTime < now + 7 * 86400000L);
            // The prayer index travels as the int extra "idx" on each alarm's PendingIntent; -1
            // would mean the extra is absent.
            assertTrue(shadowOf(a.operation).getSavedIntent().getIntExtra("idx", -1) != 2);
        }
        // Turning the adhan off and rescheduling must cancel every alarm, not just stop adding new
        // ones.
        AdhanScheduler.setEnabled(app, false);
        AdhanScheduler.scheduleAll(app);
        assertTrue(alarms(app).isEmpty());
    }

    @Test
    public void citiesComeFromTheShippedList() {
        List<String[]> cities = AdhanScheduler.cities(app);
        // The city list holds eight entries, and coordinates are kept as strings, as shown by the
        // first entry's latitude.
        assertEquals(8, cities.size());
        assertEquals("الإسكندرية", cities.get(0)[0]);
        assertEquals("31.2001", cities.get(0)[1]);
    }

    @Test
    public void firedAlarmReschedulesAndStartsTheService() {
        AdhanScheduler.setEnabled(app, true);
        // This simulates the delivery of a fired alarm for prayer 3 by calling the receiver
        // directly.
        new AdhanReceiver().onReceive(app, new Intent(app, AdhanReceiver.class).putExtra("idx", 3));
        // No scheduleAll call was made in this test, so any alarm present here was set by the
        // receiver itself.
        assertFalse(alarms(app).isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("idx", -1));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel(AdhanScheduler.CHANNEL, "x", NotificationManager.IMPORTANCE_NONE));
        // The earlier start has already been taken from the queue, so a null result means the
        // muted IMPORTANCE_NONE channel stopped the receiver from starting a new service.
        new AdhanReceiver().onReceive(app, new Intent().putExtra("idx", 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Set by the create listener in play(), so tests can inspect the MediaPlayer that the service
     * builds.
     */
    MediaPlayer player;

    /**
     * Stores the sound, then starts AdhanService for prayer 1 with flags 0 and startId 1. The
     * service is returned so that tests can advance time or send further commands to it.
     */
    ServiceController<AdhanService> play(String sound) {
        AdhanScheduler.setSound(app, sound);
        // Every data source reports a duration of 5000 ms and no preparation delay, so a sound
        // played once finishes five seconds after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource d) { return new ShadowMediaPlayer.MediaInfo(5000, 0); }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override public void onCreate(MediaPlayer p, ShadowMediaPlayer s) { player = p; }
        });
        ServiceController<AdhanService> c =
            Robolectric.buildService(AdhanService.class, new Intent().putExtra("idx", 1)).create().startCommand(0, 1);
        assertTrue(ShadowCloseGuard.getErrors().isEmpty()); // the sound's descriptor is closed
        return c;
    }

    @Test
    public void adhanPlaysOnceInTheForeground() {
        ServiceController<AdhanService> c = play("adhan");
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("حان الآن وقت صلاة الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stop", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("ic_launcher", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
        // Advancing the clock by six seconds passes the 5000 ms duration, so completion fires and
        // the service stops itself.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void toneLoopsUntilTwentySecondsOrStop() {
        ServiceController<AdhanService> c = play("tone2");
        // After ten seconds a looping tone is still playing and the service is still running.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(player.isLooping());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        // A further eleven seconds brings the total to 21 s, past the twenty-second limit, so the
        // service must have stopped.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        ServiceController<AdhanService> s = play("tone4");
        // A second command with the "stop" action and startId 2 ends a looping tone at once.
        s.withIntent(new Intent().setAction("stop")).startCommand(0, 2);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void appResourcesResolve() {
        assertEquals("الأذان", app.getString(R.string.app_name));
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        assertEquals("DarkDialog", app.getResources().getResourceEntryName(R.style.DarkDialog));
        // A non-zero length shows that the raw sound was packaged into the app's resources.
        assertTrue(app.getResources().openRawResourceFd(R.raw.tone1).getLength() > 0);
    }
}
