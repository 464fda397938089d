package com.zensavik.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Prayer times against an independent noon from the longitude and the equation of time. */
public class PrayerTimesTest {
    @Test
    public void timesAreOrderedAndNoonMatchesTheSun() {
        // 2024-03-20 at Alexandria, UTC+2; equation of time that day is about -7.5 minutes.
        PrayerTimes t = PrayerTimes.compute(2024, 3, 20, 31.2001, 29.9187, 2.0);
        double[] h = {t.fajr, t.sunrise, t.dhuhr, t.asr, t.maghrib, t.isha};
        for (int i = 1; i < h.length; i++) assertTrue(h[i - 1] < h[i]);
        double noon = 12 + 2.0 - 29.9187 / 15 + 7.5 / 60;
        assertEquals(noon, t.dhuhr, 3 / 60.0);
        // At the equinox day and night are near equal: sunrise and sunset lie about 6 h from noon.
        assertEquals(noon - 6, t.sunrise, 10 / 60.0);
        assertEquals(noon + 6, t.maghrib, 10 / 60.0);
    }
}
