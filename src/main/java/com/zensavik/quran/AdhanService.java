/*
 * Plays the prayer sound as a foreground service that shows a notification with a stop action.
 * Each start tears down any earlier player and wake lock before playing the chosen sound. The full
 * call plays once and stops the service on completion, while short tones loop until a 20-second
 * timer stops it. A "stop" action, a swiped notification, a playback error or either stop path all
 * end in stopSelf, and onDestroy then releases the player and lock.
 */
package com.zensavik.quran;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** خدمة أمامية تُشغّل الأذان وتعرض إشعاراً بزر إيقاف. */
public class AdhanService extends Service {

    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    /**
     * Tones loop, so this delay is the only thing that ends their playback apart from the user.
     */
    private static final int TONE_LOOP_MS = 20000; // إيقاف تلقائي للنغمات بعد 20 ث

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before startForeground posts a notification on it on API 26 and
        // later.
        AdhanScheduler.ensureChannel(this);
        // This action comes from the notification's button and delete intent, and it ends playback
        // without posting anything.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopPlayback();
            stopSelf();
            return START_NOT_STICKY;
        }
        int idx = intent != null ? intent.getIntExtra("idx", 0) : 0;
        String prayer = nameOf(idx);
        Notification n = buildNotification(prayer, idx);
        // Runs before play(), so a start made with startForegroundService is promoted to the
        // foreground even if playback then fails.
        startForeground(AdhanScheduler.NOTIF_ID, n);
        play();
        return START_NOT_STICKY;
    }

    static String nameOf(int idx) {
        return (idx >= 0 && idx < AdhanScheduler.NAMES.length)
            ? AdhanScheduler.NAMES[idx] : "الصلاة";
    }

    private Notification buildNotification(String prayer, int idx) {
        // فتح التطبيق عند الضغط
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // زر إيقاف
        Intent stop = new Intent(this, AdhanService.class).setAction("stop");
        // Request codes 0 and 1 keep the open and stop PendingIntents separate.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, AdhanScheduler.CHANNEL)
            : new Notification.Builder(this);
        // The stop intent is also the delete intent, so swiping the notification away silences the
        // sound.
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("حان الآن وقت صلاة " + prayer)
         .setContentText("اضغط لإيقاف الأذان")
         .setContentIntent(openPi)
         .addAction(new Notification.Action.Builder(Icon.createWithResource(this,
             R.mipmap.ic_launcher), "إيقاف الأذان", stopPi).build())
         .setCategory(Notification.CATEGORY_ALARM)
         .setAutoCancel(true)
         .setOngoing(true)
         .setDeleteIntent(stopPi)
         .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // اهتزاز/أولوية فقط؛ الصوت يُشغَّل بـ MediaPlayer
            b.setPriority(Notification.PRIORITY_MAX);
            b.setSound(null);
            b.setDefaults(0);
            b.setVibrate(new long[]{0, 500, 300, 500});
        }
        return b.build();
    }

    /** يحوّل معرّف النغمة إلى موردها الخام. */
    private int resFor(String sound) {
        if ("tone1".equals(sound)) return R.raw.tone1;
        if ("tone2".equals(sound)) return R.raw.tone2;
        if ("tone3".equals(sound)) return R.raw.tone3;
        if ("tone4".equals(sound)) return R.raw.tone4;
        // Zero marks "adhan" or any unlisted id, which makes play() use the adhan.mp3 asset
        // instead of a raw resource.
        return 0;
    }

    private void play() {
        try {
            // Releases any player and wake lock from an earlier start, so a second alarm replaces
            // the first instead of leaking it.
            stopPlayback(); // استبق مشغّلاً يعمل
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // سقف wakelock عشر دقائق
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mushaf:adhan");
                // The timeout frees the lock by itself even if no stop path ever runs.
                wakeLock.acquire(10 * 60 * 1000L);
            }
            String sound = AdhanScheduler.sound(this);
            int res = resFor(sound);
            // A tone exists only when resFor found a raw resource. The full adhan plays once and
            // ends the service through the completion listener.
            boolean byTone = res != 0; // النغمة تُكرَّر؛ الأذان يُشغَّل مرة
            AssetFileDescriptor afd = byTone
                ? getResources().openRawResourceFd(res)
                : getAssets().openFd("adhan.mp3");

            try {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close(); // the player holds its own copy of the descriptor
            }
            player.setLooping(byTone); // النغمات تُكرَّر ثم تتوقف تلقائياً
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { stopSelf(); }
            });
            player.prepare();
            player.start();
            // إيقاف النغمة آلياً بعد المدة المحددة
            if (byTone) {
                // The delayed stopSelf leads to onDestroy, which stops the looping tone.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { stopSelf(); }
                }, TONE_LOOP_MS);
            }
        } catch (Exception e) {
            // Any setup or playback failure ends the service instead of leaving a silent
            // foreground notification.
            stopSelf();
        }
    }

    private void stopPlayback() {
        try {
            if (player != null) { player.stop(); player.release(); }
        } catch (Exception ignored) {}
        // Clearing both fields makes a second call, such as the one from onDestroy after play(), a
        // no-op.
        player = null;
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /** بديل عند فشل startForegroundService: إشعار صامت بدون صوت. */
    static void postFallbackNotification(Context c, int idx) {
        // Uses the same notification id as the service, so this notification takes the service
        // notification's slot. Any failure is dropped, leaving no alert at all.
        try {
            AdhanScheduler.ensureChannel(c);
            NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, AdhanScheduler.CHANNEL)
                : new Notification.Builder(c);
            b.setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle("حان الآن وقت صلاة " + nameOf(idx))
             .setAutoCancel(true)
             .setPriority(Notification.PRIORITY_MAX);
            nm.notify(AdhanScheduler.NOTIF_ID, b.build());
        } catch (Exception ignored) {}
    }
}
