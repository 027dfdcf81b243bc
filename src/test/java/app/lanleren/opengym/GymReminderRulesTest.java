/*
 * Tests the gym reminder's pure rules without Android. These are the time window that may wrap
 * past midnight, the order in which skip reasons are checked, being inside, near or away from the
 * configured gyms, and the daily scan quota. Each assertion pins one boundary, so the values below
 * show where each rule switches.
 */
package app.lanleren.opengym;

import static app.lanleren.opengym.GymReminderRules.approachOf;
import static app.lanleren.opengym.GymReminderRules.awayFromAll;
import static app.lanleren.opengym.GymReminderRules.inWindow;
import static app.lanleren.opengym.GymReminderRules.insideOf;
import static app.lanleren.opengym.GymReminderRules.mayScan;
import static app.lanleren.opengym.GymReminderRules.skipReason;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class GymReminderRulesTest {
    private static final String TODAY = "2026-12-16";

    @Test
    public void windowWrapsPastMidnightWithItsEndExcluded() {
        // 22:00 to 06:00 covers minutes 1320 to 1439 and 0 to 359; 359 is 05:59, which is inside,
        // and 360 is 06:00, the excluded end.
        assertTrue(inWindow("22:00", "06:00", 23 * 60));
        assertTrue(inWindow("22:00", "06:00", 359));
        assertFalse(inWindow("22:00", "06:00", 360));
        assertFalse(inWindow("22:00", "06:00", 12 * 60));
        assertFalse(inWindow("06:00", "22:00", 22 * 60));
        // Off the grid, or both ends alike, is no window at all.
        assertTrue(inWindow("9:00", "10:00", 0));
        assertTrue(inWindow("24:00", "10:00", 0));
        assertTrue(inWindow("10:00", "10:00", 0));
    }

    @Test
    public void skipReasonsComeInTheirOrder() {
        // now is noon on the test day.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 16, 12, 0);
        long now = c.getTimeInMillis(), hour = 3_600_000L;
        // The expected order is off, fired, trained, quiet, active, window. Each case passes the
        // checks before its own and fails exactly one; a count of 0 at the second argument also
        // reads as off.
        assertEquals("off", skipReason(false, 2, null, null, TODAY, TODAY, now, TODAY, c));
        assertEquals("off", skipReason(true, 0, null, null, TODAY, TODAY, now, TODAY, c));
        assertEquals("fired", skipReason(true, 2, "06:00", "07:00", TODAY, TODAY, now, TODAY, c));
        assertEquals("trained", skipReason(true, 2, "06:00", "07:00", TODAY, TODAY, now, "", c));
        assertEquals("quiet", skipReason(true, 2, "06:00", "07:00", "", TODAY, now, "", c));
        // The timestamp counts as active from 12 hours before now onward: 11 h ago and 1 h ahead
        // are active, while 13 h ago is not.
        assertEquals("active", skipReason(true, 2, "06:00", "07:00", "", "", now - 11 * hour, "", c));
        assertEquals("active", skipReason(true, 2, "06:00", "07:00", "", "", now + hour, "", c));
        // Noon lies outside 06:00 to 07:00, so the window rule is the one that skips.
        assertEquals("window", skipReason(true, 2, "06:00", "07:00", "", "", now - 13 * hour, "", c));
        // Yesterday's dates, a zero timestamp and a window that holds noon pass every rule, so no
        // reason comes back.
        assertNull(skipReason(true, 2, "11:00", "13:00", "2026-12-15", "", 0, "2026-12-15", c));
    }

    @Test
    public void insideAwayAndApproachMeasureAgainstEachGym() {
        double[] radii = {100, 100, 30};
        // The nearest gym that holds the fix wins; on a tie the earlier.
        assertEquals(1, insideOf(new double[] {90, 40, 500}, radii, 20));
        assertEquals(0, insideOf(new double[] {40, 40, 500}, radii, 20));
        // Accuracy may be up to max(100, twice the radius).
        assertEquals(-1, insideOf(new double[] {90, 40, 500}, radii, 201));
        // Gym 2 with radius 30 allows accuracy up to max(100, 60) = 100, so 100 passes and 101
        // does not.
        assertEquals(2, insideOf(new double[] {500, 500, 10}, radii, 100));
        assertEquals(-1, insideOf(new double[] {500, 500, 10}, radii, 101));

        assertEquals(800, approachOf(100), 0);
        assertEquals(1000, approachOf(200), 0);
        // awayFromAll needs every gym past its boundary; for radius 100 a distance of 1050 still
        // counts as near, and 1051 does not.
        assertFalse(awayFromAll(new double[] {1050, 5000}, new double[] {100, 100}));
        assertTrue(awayFromAll(new double[] {1051, 5000}, new double[] {100, 100}));
    }

    @Test
    public void mayScanCountsOnlyToday() {
        // Two scans today still allow another, and three do not; a count from another day, or with
        // no day at all, is ignored whatever its size.
        assertTrue(mayScan(TODAY, 2, TODAY));
        assertFalse(mayScan(TODAY, 3, TODAY));
        assertTrue(mayScan("2026-12-15", 9, TODAY));
        assertTrue(mayScan(null, 9, TODAY));
    }
}
