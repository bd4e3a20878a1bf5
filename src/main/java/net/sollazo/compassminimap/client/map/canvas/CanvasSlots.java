package net.sollazo.compassminimap.client.map.canvas;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * Which slot holds which world square — pure indexing, kept apart from the
 * texture.
 *
 * <p>Slots repeat: square {@code (x, z)} lives in the slot whose index is
 * congruent to it modulo the slot counts. {@link #layOut} assigns the
 * squares of the current window to their slots and reports the slots that
 * lost a previous square, so the caller can clear them.</p>
 */
final class CanvasSlots {

    /** Number of distance buckets the drawing order is sorted into. */
    private static final int ORDER_BUCKETS = 512;
    /** The reach, in view half-lengths, that the buckets span. */
    private static final double ORDER_REACH = 4.0;

    final int slotsX;
    final int slotsZ;
    /** Blocks per slot side. */
    final int slotBlocks;

    /** The packed square each slot holds, {@code Long.MIN_VALUE} when empty. */
    final long[] key;
    /** Slots holding a square that still needs to be (re)built. */
    final boolean[] dirty;

    /**
     * MIN_VALUE keeps sameWindow false for any ordinary pixel window until the first layOut.
     */
    int minX = Integer.MIN_VALUE;
    int minZ;
    int maxX;
    int maxZ;

    /**
     * The window's squares ordered roughly nearest-first, rebuilt whenever
     * the window is laid out.
     */
    long[] order = new long[0];

    CanvasSlots(int slotsX, int slotsZ, int slotBlocks) {
        this.slotsX = slotsX;
        this.slotsZ = slotsZ;
        this.slotBlocks = slotBlocks;
        key = new long[slotsX * slotsZ];
        Arrays.fill(key, Long.MIN_VALUE);
        dirty = new boolean[slotsX * slotsZ];
    }

    int index(int cx, int cz) {
        // floorMod keeps negative squares in range. With 8 slots, square -1 maps to slot 7.
        return Math.floorMod(cz, slotsZ) * slotsX + Math.floorMod(cx, slotsX);
    }

    boolean sameWindow(double left, double top, double right, double bottom) {
        return windowFrom(left) == minX && windowFrom(top) == minZ
                && windowTo(right) == maxX && windowTo(bottom) == maxZ;
    }

    /** First square of the window, with a ring of margin. */
    int windowFrom(double pixel) {
        return Math.floorDiv(Mth.floor(pixel), slotBlocks) - 1;
    }

    /** Last square of the window, with a ring of margin. */
    int windowTo(double pixel) {
        return Math.floorDiv(Mth.floor(pixel), slotBlocks) + 1;
    }

    /**
     * Assigns the window's squares to their slots, adding every slot whose
     * previous square was replaced to {@code evicted}, and rebuilds
     * {@link #order}.
     */
    void layOut(double left, double top, double right, double bottom,
                IntArrayList evicted, double centerX, double centerZ,
                double halfX, double halfZ) {
        minX = windowFrom(left);
        minZ = windowFrom(top);
        maxX = windowTo(right);
        maxZ = windowTo(bottom);
        // Each square gets its own slot only while cols is at most slotsX and rows at most slotsZ.
        // Beyond that, two squares share an index and the later one keeps it.
        final int cols = maxX - minX + 1;
        final int rows = maxZ - minZ + 1;
        final long[] squares = new long[cols * rows];
        final int[] reach = new int[squares.length];
        final int[] counts = new int[ORDER_BUCKETS + 1];
        int n = 0;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++, n++) {
                final int index = index(cx, cz);
                final long wanted = ChunkPos.asLong(cx, cz);
                if (key[index] != wanted) {
                    // A slot that was empty needs no clearing, so only slots whose square was
                    // replaced are reported.
                    if (key[index] != Long.MIN_VALUE) evicted.add(index);
                    key[index] = wanted;
                    dirty[index] = true;
                }
                squares[n] = wanted;
                // Reach 0 to 4 maps onto 512 buckets, 128 per half-length. Reach 1.0 is bucket
                // 128, and anything from about 3.99 upward lands in bucket 511.
                reach[n] = (int) Math.min(ORDER_BUCKETS - 1.0,
                        reach(wanted, centerX, centerZ, halfX, halfZ) / ORDER_REACH * ORDER_BUCKETS);
                // Counted one slot up so the prefix sum leaves counts[b] at the first position of
                // bucket b.
                counts[reach[n] + 1]++;
            }
        }
        // counting sort by bucket
        for (int i = 0; i < ORDER_BUCKETS; i++) counts[i + 1] += counts[i];
        order = new long[squares.length];
        // The sort is stable, so squares in one bucket keep their row-major order.
        for (int i = 0; i < order.length; i++) order[counts[reach[i]]++] = squares[i];
    }

    /** Marks every held square overlapping a block range for rebuild. */
    void markBlocks(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        final int left = Math.floorDiv(minBlockX, slotBlocks);
        final int top = Math.floorDiv(minBlockZ, slotBlocks);
        final int right = Math.floorDiv(maxBlockX, slotBlocks);
        final int bottom = Math.floorDiv(maxBlockZ, slotBlocks);
        // A range narrower than the slot grid maps each square to a distinct slot, so visiting it
        // directly is enough. The key check skips slots that hold some other square.
        if (right - left < slotsX && bottom - top < slotsZ) {
            for (int cz = top; cz <= bottom; cz++) {
                for (int cx = left; cx <= right; cx++) {
                    final int index = index(cx, cz);
                    if (key[index] == ChunkPos.asLong(cx, cz)) dirty[index] = true;
                }
            }
            return;
        }
        // A wider range would visit slots more than once, so each held square is tested against
        // the range instead.
        for (int index = 0; index < key.length; index++) {
            if (key[index] == Long.MIN_VALUE) continue;
            final int cx = ChunkPos.getX(key[index]);
            final int cz = ChunkPos.getZ(key[index]);
            if (cx >= left && cx <= right && cz >= top && cz <= bottom) dirty[index] = true;
        }
    }

    /** Dirties every held square and clears the flag on empty slots. */
    void markAll() {
        for (int index = 0; index < key.length; index++) {
            dirty[index] = key[index] != Long.MIN_VALUE;
        }
    }

    /** Dirty squares in drawing order. */
    void waiting(LongArrayList out) {
        out.clear();
        // Only squares of the last laid-out window are listed; dirty slots outside it are skipped.
        for (long key : order) if (dirty[index(ChunkPos.getX(key), ChunkPos.getZ(key))]) out.add(key);
    }

    /** Whether any part of the square lies within the given half-extents of the centre. */
    boolean inView(long key, double centerX, double centerZ, double halfX, double halfZ) {
        // Distance from the centre to the square's nearest edge; it is negative when the centre
        // lies within the square's span on that axis.
        final double dx = Math.abs((ChunkPos.getX(key) + 0.5) * slotBlocks - centerX) - slotBlocks / 2.0;
        final double dz = Math.abs((ChunkPos.getZ(key) + 0.5) * slotBlocks - centerZ) - slotBlocks / 2.0;
        return dx <= halfX && dz <= halfZ;
    }

    /** How far a square's centre sits from the centre, in view half-lengths (0 = at the centre). */
    double reach(long key, double centerX, double centerZ, double halfX, double halfZ) {
        // Half-extents below 1 count as 1, so a zero extent cannot divide by zero.
        final double dx = Math.abs((ChunkPos.getX(key) + 0.5) * slotBlocks - centerX) / Math.max(1, halfX);
        final double dz = Math.abs((ChunkPos.getZ(key) + 0.5) * slotBlocks - centerZ) / Math.max(1, halfZ);
        // Chebyshev distance, with a small share of the shorter axis to break ties
        return Math.max(dx, dz) + Math.min(dx, dz) * 0.001;
    }

    /** Whether any square of the current window is still dirty. */
    boolean anyWaiting() {
        // Dirty squares outside the current window do not count.
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                if (dirty[index(cx, cz)]) return true;
            }
        }
        return false;
    }
}
