package app.lanleren.opengym;

import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Health Connect records into plain values.
 */
final class HealthRead {
    private HealthRead() {}

    /** Plausible pulse bounds, both inclusive. */
    static final long BPM_MIN = 25;
    static final long BPM_MAX = 250;

    /** Most samples returned in one read. */
    static final int MAX_SAMPLES = 50_000;

    /** Heart rate samples inside from..to and the pulse bounds, as
     *  {time, bpm} pairs, oldest first. */
    static List<long[]> samples(List<HeartRateRecord> records, long from, long to) {
        List<long[]> out = new ArrayList<>();
        for (HeartRateRecord r : records) {
            for (HeartRateRecord.Sample s : r.getSamples()) {
                long t = s.getTime().toEpochMilli();
                long bpm = s.getBeatsPerMinute();
                // Both time ends and both pulse bounds are inclusive.
                if (t < from || t > to || bpm < BPM_MIN || bpm > BPM_MAX) continue;
                out.add(new long[] { t, bpm });
                // The cap can stop partway through a record. Samples are capped in record order,
                // so the kept ones need not be the oldest overall.
                if (out.size() >= MAX_SAMPLES) break;
            }
            if (out.size() >= MAX_SAMPLES) break;
        }
        // Records and samples may arrive in any order, hence the sort by time.
        out.sort((a, b) -> Long.compare(a[0], b[0]));
        return out;
    }

    /** Weight records with a positive weight, together with their record
     *  id, origin package and client record id. */
    static List<Weight> weights(List<WeightRecord> records) {
        List<Weight> out = new ArrayList<>();
        for (WeightRecord r : records) {
            Metadata m = r.getMetadata();
            double kg = r.getWeight().getKilograms();
            // Written as !(kg > 0) so that NaN is dropped along with zero and negative weights.
            if (!(kg > 0)) continue;
            out.add(new Weight(r.getTime().toEpochMilli(), kg, m.getId(),
                    m.getDataOrigin().getPackageName(), m.getClientRecordId()));
        }
        return out;
    }

    static final class Weight {
        final long t;
        final double kg;
        final String id;
        final String origin;
        final String clientId;
        Weight(long t, double kg, String id, String origin, String clientId) {
            this.t = t; this.kg = kg; this.id = id; this.origin = origin; this.clientId = clientId;
        }
    }

    /** The manifest name for a read grant, by the permission's short name. */
    static String readPermission(String name) {
        switch (name) {
            case "heartRate": return "android.permission.health.READ_HEART_RATE";
            case "weight": return "android.permission.health.READ_WEIGHT";
            case "history": return "android.permission.health.READ_HEALTH_DATA_HISTORY";
            // Any other name gives null.
            default: return null;
        }
    }

    /** The manifest name for a write grant, by the permission's short
     *  name. */
    static String writePermission(String name) {
        switch (name) {
            case "exercise": return "android.permission.health.WRITE_EXERCISE";
            case "weight": return "android.permission.health.WRITE_WEIGHT";
            default: return null;
        }
    }
}
