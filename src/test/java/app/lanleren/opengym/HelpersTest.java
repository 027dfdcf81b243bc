/*
 * Tests HealthRead, which turns Health Connect heart-rate and weight records into samples and
 * weights and maps short names to permission strings. It also tests RestCountdownPlan, the
 * arithmetic behind the rest countdown's ticks, CPU hold and chronometer. All inputs are records
 * and numbers built in memory.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Mass;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Values alternate time in ms and bpm, so pulse(500, 90) is one 90 bpm sample at 500 ms, in a
     * record spanning 0 to 1,000,000 ms.
     */
    private static HeartRateRecord pulse(long... timeAndBpm) {
        List<HeartRateRecord.Sample> samples = new ArrayList<>();
        for (int i = 0; i < timeAndBpm.length; i += 2) {
            samples.add(new HeartRateRecord.Sample(Instant.ofEpochMilli(timeAndBpm[i]), timeAndBpm[i + 1]));
        }
        return new HeartRateRecord(Instant.ofEpochMilli(0), null, Instant.ofEpochMilli(1_000_000), null,
            samples, Metadata.manualEntry());
    }

    @Test
    public void heartRateKeepsTheInclusiveWindowAndBoundsSortedAndCapped() {
        // Times 99 and 501 fall outside the 100–500 window, and 24 and 251 bpm are dropped while
        // 25 and 250 stay, so both bounds are inclusive. The output is sorted by time across the
        // records, not kept in record order.
        List<long[]> out = HealthRead.samples(Arrays.asList(
            pulse(500, 90, 100, 25, 99, 80), pulse(300, 250, 400, 24, 200, 251, 501, 90)), 100, 500);
        List<String> kept = new ArrayList<>();
        for (long[] s : out) kept.add(s[0] + ":" + s[1]);
        assertEquals(Arrays.asList("100:25", "300:250", "500:90"), kept);

        // All MAX_SAMPLES + 1 samples lie inside the window, so only the cap can shorten the list.
        long[] many = new long[2 * (HealthRead.MAX_SAMPLES + 1)];
        for (int i = 0; i < many.length; i += 2) { many[i] = i; many[i + 1] = 60; }
        assertEquals(HealthRead.MAX_SAMPLES, HealthRead.samples(Arrays.asList(pulse(many)), 0, 1_000_000).size());
    }

    @Test
    public void weightsDropZeroAndNaNAndKeepTheirIds() {
        // Zero and NaN masses are dropped, and the kept weight carries its client record id.
        List<HealthRead.Weight> out = HealthRead.weights(Arrays.asList(
            new WeightRecord(Instant.ofEpochMilli(1), null, Mass.kilograms(0), Metadata.manualEntry()),
            new WeightRecord(Instant.ofEpochMilli(2), null, Mass.kilograms(Double.NaN), Metadata.manualEntry()),
            new WeightRecord(Instant.ofEpochMilli(3), null, Mass.kilograms(81.5), Metadata.manualEntry("scale-7"))));
        assertEquals(1, out.size());
        assertEquals(81.5, out.get(0).kg, 0);
        assertEquals("scale-7", out.get(0).clientId);
    }

    @Test
    public void permissionNamesMapOrGiveNull() {
        assertEquals("android.permission.health.READ_HEART_RATE", HealthRead.readPermission("heartRate"));
        assertEquals("android.permission.health.READ_HEALTH_DATA_HISTORY", HealthRead.readPermission("history"));
        assertEquals("android.permission.health.WRITE_EXERCISE", HealthRead.writePermission("exercise"));
        // Read and write names are mapped separately, so a name known only on one side gives null
        // on the other.
        assertNull(HealthRead.readPermission("exercise"));
        assertNull(HealthRead.writePermission("heartRate"));
    }

    @Test
    public void countdownTicksAtWholeSecondsAndClamps() {
        // With true, the result is the delay to the next whole second of the remaining time: 2500
        // gives 500, and exactly 2000 gives a full 1000. With false, it is the remaining time
        // itself, and a negative time clamps to 0.
        assertEquals(500, RestCountdownPlan.nextTickMs(2500, true));
        assertEquals(1000, RestCountdownPlan.nextTickMs(2000, true));
        assertEquals(1, RestCountdownPlan.nextTickMs(1, true));
        assertEquals(2500, RestCountdownPlan.nextTickMs(2500, false));
        assertEquals(0, RestCountdownPlan.nextTickMs(-5, true));
        assertEquals(0, RestCountdownPlan.cpuHoldMs(true, 5000));
        // When false, the hold is the remaining time plus 10 s, with a negative remaining time
        // counted as 0.
        assertEquals(15_000, RestCountdownPlan.cpuHoldMs(false, 5000));
        assertEquals(10_000, RestCountdownPlan.cpuHoldMs(false, -100));
        // With 2500 ms left at time 1000, the chronometer shows 3, which is clockSeconds rounded
        // up; half a second later it shows 2.
        long base = RestCountdownPlan.chronometerBase(1000, 2500);
        assertEquals(3, RestCountdownPlan.chronometerShows(base, 1000));
        assertEquals(RestCountdownPlan.clockSeconds(2500), RestCountdownPlan.chronometerShows(base, 1000));
        assertEquals(2, RestCountdownPlan.chronometerShows(base, 1500));
        assertEquals(1, RestCountdownPlan.clockSeconds(1));
        assertEquals(1, RestCountdownPlan.clockSeconds(1000));
        assertEquals(2, RestCountdownPlan.clockSeconds(1001));
        assertEquals(0, RestCountdownPlan.clockSeconds(-5));
        // A negative remaining time pins the base at exactly 1999 for time 1000.
        assertEquals(1000, RestCountdownPlan.chronometerBase(1000, -50) - 999);
    }
}
