/*
 * Handles each fired prayer alarm by rebuilding the whole alarm schedule, then starting the
 * playback service for the prayer index carried by the alarm. If the service refuses to start, a
 * plain notification is posted instead.
 */
package com.zensavik.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** يستقبل المنبّه: يعيد جدولة التنبيهات ثم يشغّل خدمة الأذان. */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int idx = intent.getIntExtra("idx", 0);
        // أعد الجدولة أولاً
        AdhanScheduler.scheduleAll(context);
        // Rescheduling runs before this check, so the alarm chain keeps moving forward even while
        // the channel is muted.
        if (AdhanScheduler.muted(context)) return;
        Intent s = new Intent(context, AdhanService.class);
        s.putExtra("idx", idx);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(s);
            } else {
                context.startService(s);
            }
        } catch (Exception e) {
            // فشل بدء الخدمة — نعرض إشعاراً بديلاً
            AdhanService.postFallbackNotification(context, idx);
        }
    }
}
