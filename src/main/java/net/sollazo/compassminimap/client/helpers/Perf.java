package net.sollazo.compassminimap.client.helpers;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Timing instrumentation, active only when the system property
 * {@code compassminimap.perf} is set, so code can keep its timers permanently.
 *
 * <p>Usage in hot code:
 * <pre>
 * final long t0 = Perf.start();
 * ... piece of work ...
 * Perf.end("section", t0);
 * </pre>
 *
 * <p>{@link #MAP_OFF} is set when {@code compassminimap.perf.off} is given as well.
 */
@Environment(EnvType.CLIENT)
public final class Perf {
    /**
     * Read once at class load; setting the property later has no effect.
     */
    public static final boolean ON = System.getProperty("compassminimap.perf") != null;
    public static final boolean MAP_OFF = ON && System.getProperty("compassminimap.perf.off") != null;

    /**
     * Insertion order sets the report's row order. There is no locking, so record from one thread.
     */
    private static final Map<String, LongArrayList> SAMPLES = new LinkedHashMap<>();

    private Perf() {
    }

    public static long start() {
        return ON ? System.nanoTime() : 0L;
    }

    public static void end(final String section, final long t0) {
        if (ON) {
            record(section, System.nanoTime() - t0);
        }
    }

    /**
     * This does not check ON, and samples pile up until reset.
     */
    public static void record(final String section, final long nanos) {
        SAMPLES.computeIfAbsent(section, key -> new LongArrayList()).add(nanos);
    }

    public static void reset() {
        SAMPLES.clear();
    }

    /** Percentile table: calls, mean/p99/p99.9/max in ms, samples above 2 ms. */
    public static String report() {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "%-24s %7s %9s %9s %9s %9s %7s%n",
                "section", "calls", "mean ms", "p99 ms", "p99.9 ms", "max ms", ">2ms"));

        for (Map.Entry<String, LongArrayList> entry : SAMPLES.entrySet()) {
            long[] values = entry.getValue().toLongArray();
            Arrays.sort(values);
            double sum = 0;
            int over = 0;

            for (long value : values) {
                sum += value;

                if (value > 2_000_000L) {
                    over++;
                }
            }

            // Each list is created on its first record, so values.length is never 0.
            text.append(String.format(Locale.ROOT, "%-24s %7d %9.3f %9.3f %9.3f %9.3f %7d%n",
                    entry.getKey(), values.length, sum / values.length / 1e6,
                    percentile(values, 0.99) / 1e6, percentile(values, 0.999) / 1e6,
                    values[values.length - 1] / 1e6, over));
        }

        return text.toString();
    }

    private static long percentile(final long[] sorted, final double p) {
        // The index is floor(p × n), capped at n − 1: n = 1000 with p = 0.99 gives 990; with n =
        // 50, floor(49.5) = 49, so p99 equals the max.
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(p * sorted.length))];
    }
}
