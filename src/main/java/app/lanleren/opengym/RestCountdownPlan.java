package app.lanleren.opengym;

/** The countdown bar's scheduling, as numbers. */
final class RestCountdownPlan {

    private RestCountdownPlan() {}

    /** Extra CPU hold past the end of the countdown. */
    static final long END_GRACE_MS = 10_000L;

    /** Ms to hold a partial wakelock so a countdown with {@code msLeft}
     *  remaining can finish. None when an exact alarm handles the end. */
    static long cpuHoldMs(boolean exactAlarmReachable, long msLeft) {
        // A negative msLeft clamps to 0, which still leaves the 10 s grace.
        return exactAlarmReachable ? 0L : Math.max(0L, msLeft) + END_GRACE_MS;
    }

    /** Delay until the next tick: 0 once nothing is left, the whole remainder
     *  when not interactive, otherwise the time to the next whole-second
     *  boundary. */
    static long nextTickMs(long msLeft, boolean interactive) {
        return msLeft <= 0 ? 0L
                : !interactive ? msLeft
                : (msLeft - 1) % 1000 + 1;
    }

    /** Chronometer base, biased 999 ms high so the truncated display shows
     *  the remaining seconds rounded up. */
    static long chronometerBase(long nowElapsed, long msLeft) {
        // Worked numbers: 2500 ms left gives base = now + 3499, which shows 3 seconds, matching
        // clockSeconds(2500).
        return nowElapsed + Math.max(0L, msLeft) + 999;
    }

    /** Whole seconds a chronometer with this base shows at {@code nowElapsed}. */
    static long chronometerShows(long base, long nowElapsed) {
        return (base - nowElapsed) / 1000L;
    }

    /** Remaining whole seconds, rounded up. */
    static long clockSeconds(long msLeft) {
        // Worked numbers: 1 ms left gives 1 s, 1000 ms gives 1 s, and 1001 ms gives 2 s.
        return (Math.max(0L, msLeft) + 999L) / 1000L;
    }
}
