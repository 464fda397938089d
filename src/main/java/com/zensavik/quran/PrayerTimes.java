/*
 * Computes six daily prayer times for one date and place from a low-precision model of the sun's
 * position. compute turns the calendar date into a Julian date shifted by longitude. sunAngleTime,
 * midDay and asrTime each call sunPosition for the declination and equation of time, then measure
 * hour angles either side of solar noon. Degree-based trig wrappers and range reducers support
 * these steps, and the six results, in fractional hours, are held in final fields.
 */
package com.zensavik.quran;

public class PrayerTimes {
    /**
     * Private, so instances come only from compute.
     */
    private PrayerTimes(double fajr, double sunrise, double dhuhr, double asr, double maghrib, double isha) {
        this.fajr = fajr;
        this.sunrise = sunrise;
        this.dhuhr = dhuhr;
        this.asr = asr;
        this.maghrib = maghrib;
        this.isha = isha;
    }

    public final double fajr;
    public final double sunrise;
    public final double dhuhr;
    public final double asr;
    public final double maghrib;
    public final double isha;

    // ---------------------- Trigonometric Functions -----------------------

    static double dsin(double d) {
        return Math.sin(Math.toRadians(d));
    }

    static double dcos(double d) {
        return Math.cos(Math.toRadians(d));
    }

    static double dtan(double d) {
        return Math.tan(Math.toRadians(d));
    }

    static double dasin(double x) {
        return Math.toDegrees(Math.asin(x));
    }

    static double dacos(double x) {
        return Math.toDegrees(Math.acos(x));
    }

    static double datan2(double y, double x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * atan2(1, x) gives the arc-cotangent in (0, 180) degrees for every x, including x = 0, where
     * 1/x would fail.
     */
    static double dacot(double x) {
        return Math.toDegrees(Math.atan2(1, x));
    }

// ---------------------- Range Reduction -----------------------

    /**
     * range reduce angle in degrees.
     */
    static double fixAngle(double a) {

        // Floor division also handles negatives: for -30, floor(-30/360) is -1, so a becomes -30 +
        // 360 = 330.
        a = a - 360 * (Math.floor(a / 360.0));

        a = a < 0 ? a + 360 : a;

        return a;
    }

    /**
     * range reduce hours to [0, 24)
     */
    static double fixHour(double a) {
        a = a - 24.0 * Math.floor(a / 24.0);
        a = a < 0 ? a + 24 : a;
        return a;
    }

// ---------------------- Julian Date -----------------------

    /**
     * Julian date
     * @param year
     * @param month
     * @param day
     * @return the Julian date of the given day
     */
    static double julian(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year, so any leap day
        // falls at the end of the counted year.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        // For 2000-01-01, year is 1999 and month is 13, so a = 19 and b = -13; the sum is 2452653
        // + 428 + 1 - 13 - 1524.5 = 2451544.5.
        double b = 2 - a + Math.floor(a / 4.0);

        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

// ---------------------- Calculation Functions -----------------------

    /**
     * As default, the input and output in degrees.
     *
     * @param jd Julian Date.
     * @return a double array which contains the sun's declination and the equation of time.
     */
    static double[] sunPosition(double jd) {
        // D counts days from 2451545; g and q are the mean anomaly and mean longitude, and L is
        // the ecliptic longitude.
        double D = jd - 2451545;
        double g = fixAngle(357.529 + 0.98560028 * D);
        double q = fixAngle(280.459 + 0.98564736 * D);
        double L = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));

        double e = 23.439 - 0.00000036 * D;

        double d = dasin(dsin(e) * dsin(L));
        // Right ascension in degrees divided by 15 gives hours, since the sky turns 15 degrees per
        // hour.
        double ra = datan2(dcos(e) * dsin(L), dcos(L)) / 15.0;
        ra = fixHour(ra);

        double eqt = q / 15.0 - ra;
        double result[] = new double[2];
        result[0] = d;
        result[1] = eqt;
        return result;
    }


    /**
     * calculate the standard Zhuhr time, in hours.
     *
     * @param jd Julian Date
     * @param timezone fraction of a day added to jd for the sun position
     * @return the midday time
     */
    static double midDay(double jd, double timezone) {
        double eqt = sunPosition(jd + timezone)[1];
        // fixHour keeps noon in [0, 24) even when eqt is large.
        double noon = fixHour(12 - eqt);
        return noon;
    }

    /**
     * time at which the sun reaches the given angle below the horizon.
     *
     * @param jd Julian Date
     * @param angle sun angle in degrees
     * @param timezone fraction of a day added to jd for the sun position
     * @param isccw    is the anti clock-wise, i.e. the time before midday
     * @param latitude
     * @return the time in hours, or NaN if the sun never reaches the angle
     */
    static double sunAngleTime(double jd, double angle, double timezone, boolean isccw, double latitude) {
        double d = sunPosition(jd + timezone)[0];
        double noon = midDay(jd, timezone);
        // Hour angle from the altitude equation, divided by 15 to get hours; if the acos argument
        // leaves [-1, 1], as at high latitudes, the result is NaN.
        double t = 1 / 15.0 * dacos((-dsin(angle) - dsin(d) * dsin(latitude)) /
                (dcos(d) * dcos(latitude)));
        // The morning side subtracts the hour angle from noon, and the evening side adds it.
        return isccw ? noon - t : noon + t;
    }

    /**
     * compute the time of Asr
     *
     * @param jd       Julian Date
     * @param shadowLength Shadow length relative to the object's length.
     * @param timezone fraction of a day added to jd for the sun position
     * @param latitude
     * @return the time of Asr in hours
     */
    static double asrTime(double jd, double shadowLength, double timezone, double latitude) {
        double d = sunPosition(jd + timezone)[0];
        // t is the sun's altitude when a shadow reaches shadowLength times the object plus its
        // noon shadow.
        double t = dacot(shadowLength + dtan(Math.abs(latitude - d)));
        // The angle is negated because sunAngleTime expects an angle below the horizon; Asr is an
        // afternoon time.
        return sunAngleTime(jd, -t, timezone, false, latitude);
    }


// ---------------------- Compute Prayer Times -----------------------

    /**
     * this function return the prayers' times
     * @param year
     * @param month
     * @param day
     * @param latitude
     * @param longitude
     * @param timeZone: +x
     * @return the prayer times, in hours
     */
    public static PrayerTimes compute(int year, int month, int day, double latitude, double longitude, double timeZone) {
        // Longitude 45 subtracts 0.125 day, moving the date to local solar time.
        double j = julian(year, month, day) - longitude / 360.0;

        // Fajr and Isha use 19.5 and 17.5 degrees below the horizon, while sunrise and Maghrib use
        // 0.833 degrees.
        double fajr = sunAngleTime(j, 19.5, 1/24.0, true, latitude);
        double sunrise = sunAngleTime(j, 0.833, 1/24.0, true, latitude);
        double dhuhr = midDay(j, 0);
        double asr = asrTime(j, 1, 1/24.0, latitude);
        double maghrib = sunAngleTime(j, 0.833, 1/24.0, false, latitude);
        double isha = sunAngleTime(j, 17.5, 1/24.0, false, latitude);

        // With longitude 45 and timeZone 3, the offset is 3 - 3 = 0.
        double offset = timeZone - longitude / 15.0;

        return new PrayerTimes(
                fajr + offset, sunrise + offset,
                dhuhr + offset, asr + offset,
                maghrib + offset, isha + offset);
    }
}
