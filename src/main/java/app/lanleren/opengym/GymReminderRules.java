package app.lanleren.opengym;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The gym reminder's decisions, as pure functions over plain values.
 */
final class GymReminderRules {
    /**
     * 24-hour HH:MM with two digits each, from 00:00 to 23:59. "9:00" and "24:00" are rejected.
     */
    private static final Pattern TIME = Pattern.compile("^([01]\\d|2[0-3]):([0-5]\\d)$");

    private GymReminderRules() {}

    /** Minutes past midnight for an HH:MM on the grid, or -1 when it is not. */
    static int minuteOf(String hhmm) {
        if (hhmm == null) return -1;
        Matcher m = TIME.matcher(hhmm);
        if (!m.matches()) return -1;
        // For example, "07:30" gives 7 * 60 + 30 = 450.
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    /** Whether minute `now` sits inside from..to. Either end off the grid,
     *  or the two identical, means no window at all. */
    static boolean inWindow(String from, String to, int now) {
        int f = minuteOf(from);
        int t = minuteOf(to);
        // Returns true, meaning no time restriction at all.
        if (f < 0 || t < 0 || f == t) return true;
        // The end is exclusive, and a window with from after to wraps past midnight. For
        // 22:00–06:00 (1320..360), 23:00 (1380) and 05:59 (359) are inside, and 06:00 is outside.
        return f < t ? now >= f && now < t : now >= f || now < t;
    }

    /** The local calendar day as yyyy-MM-dd. */
    static String isoOf(Calendar c) {
        // Calendar.MONTH is zero-based, hence the + 1.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Whether an alert may fire right now: null when it may, otherwise the
     * reason for the diagnostics.
     *
     * `activeSince` is the epoch millis of the last activity, 0 when there
     * is none: it silences alerts for twelve hours.
     */
    static String skipReason(boolean on, int gymCount, String from, String to,
                             String trainedOn, String quietOn, long activeSince,
                             String lastFire, Calendar c) {
        // The checks run in this order, so the first reason that matches is the one reported.
        if (!on || gymCount <= 0) return "off";
        String today = isoOf(c);
        if (today.equals(lastFire)) return "fired";
        if (today.equals(trainedOn)) return "trained";
        if (today.equals(quietOn)) return "quiet";
        long now = c.getTimeInMillis();
        // An activeSince later than now also gives a negative gap, and that counts as "active".
        if (activeSince > 0 && now - activeSince < ACTIVE_FRESH_MS) return "active";
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        if (!inWindow(from, to, minute)) return "window";
        return null;
    }

    /** Smallest approach range around a gym. */
    static final double APPROACH_MIN_M = 800;
    /** Extra distance beyond the approach range before a fix counts as
     *  away. */
    static final double AWAY_MARGIN_M = 250;
    /** How long an activity silences alerts. */
    static final long ACTIVE_FRESH_MS = 12 * 60 * 60 * 1000L;
    /** Scans per day at most, and how long one scan may run. */
    static final int SCANS_PER_DAY = 3;
    static final long SCAN_MAX_MS = 15 * 60 * 1000L;
    /** How often a running scan asks for a fix. */
    static final long SCAN_INTERVAL_MS = 15_000L;

    /** Index of the nearest gym whose radius holds the fix, or -1. A fix
     *  less accurate than max(100 m, twice the radius) does not count for
     *  that gym. */
    static int insideOf(double[] distances, double[] radii, double accuracy) {
        int best = -1;
        for (int i = 0; i < distances.length; i++) {
            // The radii array must be at least as long as distances.
            if (distances[i] > radii[i]) continue;
            // For example, radius 100 accepts accuracy up to 200 m, while radius 30 still accepts
            // up to 100 m.
            if (accuracy > Math.max(100, radii[i] * 2)) continue;
            // On equal distances the earlier gym wins.
            if (best < 0 || distances[i] < distances[best]) best = i;
        }
        return best;
    }

    /** Whether the fix lies beyond every gym's approach range plus the
     *  away margin. */
    static boolean awayFromAll(double[] distances, double[] radii) {
        for (int i = 0; i < distances.length; i++)
            if (distances[i] <= approachOf(radii[i]) + AWAY_MARGIN_M) return false;
        return true;
    }

    /** Approach range for a gym of the given radius. */
    static double approachOf(double radius) {
        // Radius 160 is where 5 * radius meets the 800 m floor.
        return Math.max(APPROACH_MIN_M, 5 * radius);
    }

    /** Whether another scan may start today; a count stored for another
     *  day does not limit today. */
    static boolean mayScan(String scanDay, int scansToday, String today) {
        // A null scanDay never equals today, so it always allows a scan. today must not be null.
        return !today.equals(scanDay) || scansToday < SCANS_PER_DAY;
    }
}
