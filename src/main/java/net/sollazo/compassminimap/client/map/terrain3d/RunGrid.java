package net.sollazo.compassminimap.client.map.terrain3d;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A padded grid of cells, each holding a stack of vertical runs (top, bottom, colour),
 * a floor below which everything counts as solid, and a glow value. Runs are stored
 * flattened, {@link #MAX_RUNS} slots per cell, top down.
 *
 * <p>A colour whose alpha is not {@code 0xFF} marks a water run.</p>
 *
 * <p>Props are kept separately as parallel, growable arrays.</p>
 */
@Environment(EnvType.CLIENT)
final class RunGrid {

    static final int CELLS = 64;
    /** Padding on each side around the {@link #CELLS} x {@link #CELLS} core. */
    static final int PAD = 16;
    /** Cells per side of the grid, padding included. */
    static final int SIDE = CELLS + 2 * PAD;
    /** Most runs a single cell can hold. */
    static final int MAX_RUNS = 16;
    /** Floor value of a cell nothing is known about. */
    static final int UNKNOWN = Integer.MIN_VALUE;
    static final int VOID = Integer.MIN_VALUE + 1;

    /**
     * Per-cell arrays are indexed by cell(); the per-run arrays hold MAX_RUNS slots for each cell.
     */
    final int[]  counts = new int[SIDE * SIDE];
    final int[]  floors = new int[SIDE * SIDE];
    // Flattened runs, top down, per cell (cell * MAX_RUNS + run).
    final int[]  tops        = new int[SIDE * SIDE * MAX_RUNS];
    final int[]  bottoms     = new int[SIDE * SIDE * MAX_RUNS];
    final int[]  colours     = new int[SIDE * SIDE * MAX_RUNS];
    final int[]  glows       = new int[SIDE * SIDE]; // one per cell, not per run
    int step = 1;

    /**
     * The prop arrays are parallel: entry i of each describes the same prop. Only the first
     * propCount entries are meaningful.
     */
    int propCount;
    int[] propCells = new int[64];
    int[] propBottoms = new int[64];
    int[] propBlocks = new int[64];
    int[] propColours = new int[64];
    int[][] propBoxes = new int[64][];

    void clearProps() {
        // Only the box references are cleared. The int arrays keep stale values, which later adds
        // overwrite.
        Arrays.fill(propBoxes, 0, propCount, null);
        propCount = 0;
    }

    /** Adds a prop; ignored without blocks or without at least one six-value box. */
    void addProp(int cell, int bottom, int blocks, int colour, int[] boxes) {
        if (blocks <= 0 || boxes.length < 6) return;
        if (propCount == propCells.length) {
            // The arrays start at 64, so doubling never yields zero.
            int size = propCount * 2;
            propCells = Arrays.copyOf(propCells, size);
            propBottoms = Arrays.copyOf(propBottoms, size);
            propBlocks = Arrays.copyOf(propBlocks, size);
            propColours = Arrays.copyOf(propColours, size);
            propBoxes = Arrays.copyOf(propBoxes, size);
        }
        propCells[propCount] = cell;
        propBottoms[propCount] = bottom;
        propBlocks[propCount] = blocks;
        propColours[propCount] = colour;
        propBoxes[propCount] = boxes;
        propCount++;
    }

    /** One source column's runs — what {@link #setUnion} joins up. */
    @Environment(EnvType.CLIENT)
    static final class Column {
        int floor = UNKNOWN;
        int count;
        int glow;
        final int[] tops    = new int[MAX_RUNS];
        final int[] bottoms = new int[MAX_RUNS];
        final int[] colours = new int[MAX_RUNS];

        void unknown() {
            floor = UNKNOWN;
            count = 0;
            glow = 0;
        }

        /**
         * Only count is reset; the old run slots stay in place but are ignored past count.
         */
        void start(int floor) {
            this.floor = floor;
            count = 0; glow = 0;
        }

        /** Adds a run; returns false only when the column is already full. */
        boolean add(int bottom, int top, int colour) {
            // An empty run still reports success, so callers do not take it as a full column.
            if (top <= bottom) return true; // empty runs are skipped
            if (count == MAX_RUNS) return false;
            tops[count] = top; bottoms[count] = bottom; colours[count] = colour;
            count++;
            return true;
        }

        boolean known() {
            return floor != UNKNOWN;
        }

    }

    // Reusable scratch for setUnion, so no arrays are allocated per cell.
    private final long[] order = new long[16 * MAX_RUNS];
    private final int[] pieceBottoms = new int[64 * MAX_RUNS];
    private final int[] pieceTops = new int[64 * MAX_RUNS];
    private final int[] pieceColours = new int[64 * MAX_RUNS];
    private final int[] joinTops = new int[64 * MAX_RUNS];
    private final int[] joinBottoms = new int[64 * MAX_RUNS];
    private final int[] joinColours = new int[64 * MAX_RUNS];

    /** Cell index of core column (col,row), each in [0, CELLS). */
    static int cell(int col, int row) {
        // With SIDE 96 and PAD 16, core (0,0) maps to 16*96+16 = 1552.
        return (row + PAD) * SIDE + col + PAD;
    }

    /** Whether (col,row) lies inside the unpadded core. */
    static boolean inside(int col, int row) {
        return col >= 0 && col < CELLS && row >= 0 && row < CELLS;
    }

    boolean known(int cell) {
        return floors[cell] != UNKNOWN;
    }

    /** Whether a run colour marks water (not fully opaque). */
    static boolean water(int colour) {
        return colour >>> 24 != 0xFF;
    }

    /** Whether height y in this cell is solid: below the floor, or inside a non-water run. */
    boolean solid(int cell, int y) {
        if (!known(cell)) return false;
        // Everything below the floor is solid, whatever the runs say.
        if (y < floors[cell]) return true;
        int base = cell * MAX_RUNS;
        for (int i = 0; i < counts[cell]; i++) {
            // After setUnion the runs of a cell do not overlap, so the first run containing y
            // decides.
            if (y >= bottoms[base + i] && y < tops[base + i]) return !water(colours[base + i]);
        }
        return false;
    }

    /** Whether height y in this cell lies inside a water run. */
    boolean water(int cell, int y) {
        if (!known(cell) || y < floors[cell]) return false;
        int base = cell * MAX_RUNS;
        for (int i = 0; i < counts[cell]; i++) {
            if (y >= bottoms[base + i] && y < tops[base + i]) return water(colours[base + i]);
        }
        return false;
    }

    /**
     * Unions the runs of the known samples into this cell: the highest floor and glow win,
     * higher runs claim their span first, and the result is merged down to at most
     * {@link #MAX_RUNS} runs.
     */
    void setUnion(int cell, Column[] samples, int count) {
        // UNKNOWN is Integer.MIN_VALUE, so Math.max takes any known floor over it.
        int floor = UNKNOWN;
        int glow = 0;
        for (int s = 0; s < count; s++) {
            if (samples[s].known()) {
                floor = Math.max(floor, samples[s].floor);
                glow = Math.max(glow, samples[s].glow);
            }
        }
        counts[cell] = 0;
        floors[cell] = floor;
        glows[cell] = glow;
        if (floor == UNKNOWN) return;
        int n = 0;
        // order holds at most 256 keys, and runs past that are dropped. The run index fits in the
        // low 8 bits and the sample index in the next 24.
        for (int s = 0; s < count && n < order.length; s++) {
            Column column = samples[s];
            if (!column.known()) continue;
            for (int i = 0; i < column.count && n < order.length; i++) {
                // Sort key: run top in the high bits, sample index and run index below.
                if (column.tops[i] > floor) order[n++] = ((long) column.tops[i] << 32) | (s << 8) | i;
            }
        }
        Arrays.sort(order, 0, n);
        int pieces = 0;
        // Solid runs first, then water fills only what the solid runs left uncovered.
        for (int pass = 0; pass < 2; pass++) {
            // Walking from the highest top down lets higher runs claim a span before lower ones
            // can.
            for (int k = n - 1; k >= 0; k--) {
                Column column = samples[(int) ((order[k] >>> 8) & 0xFFFFFF)];
                int i = (int) (order[k] & 0xFF);
                // Pass 0 takes only solid runs and pass 1 only water runs.
                if (water(column.colours[i]) != (pass == 1)) continue;
                pieces = addUncovered(pieces, Math.max(column.bottoms[i], floor), column.tops[i],
                        column.colours[i]);
            }
        }
        int runs = 0;
        // Pieces are sorted by bottom ascending. Walking them backwards builds the join list top
        // down, the order the grid stores. Touching pieces of equal colour become one run.
        for (int p = pieces - 1; p >= 0; p--) {
            int top = pieceTops[p];
            int bottom = pieceBottoms[p];
            int colour = pieceColours[p];
            if (runs > 0 && joinBottoms[runs - 1] == top && joinColours[runs - 1] == colour) {
                joinBottoms[runs - 1] = bottom;
            } else {
                joinTops[runs] = top;
                joinBottoms[runs] = bottom;
                joinColours[runs] = colour;
                runs++;
            }
        }
        // Too many runs: repeatedly merge the pair with the smallest gap, heavily penalising
        // merges across a water/solid boundary.
        for (; runs > MAX_RUNS; runs--) {
            int best = 0;
            long bestCost = Long.MAX_VALUE;
            for (int r = 0; r + 1 < runs; r++) {
                // The cost is the gap between the upper run's bottom and the lower run's top. A
                // water/solid mismatch adds 2^40, so any same-kind pair is cheaper. With <=, ties
                // go to the lowest pair.
                long cost = (long) joinBottoms[r] - joinTops[r + 1]
                        + (water(joinColours[r]) != water(joinColours[r + 1]) ? 1L << 40 : 0L);
                if (cost <= bestCost) {
                    bestCost = cost;
                    best = r;
                }
            }
            // The upper run keeps its top and colour and stretches down over the gap to the lower
            // run's bottom.
            joinBottoms[best] = joinBottoms[best + 1];
            // The entries after the merged pair shift up one slot to close the hole.
            System.arraycopy(joinTops, best + 2, joinTops, best + 1, runs - best - 2);
            System.arraycopy(joinBottoms, best + 2, joinBottoms, best + 1, runs - best - 2);
            System.arraycopy(joinColours, best + 2, joinColours, best + 1, runs - best - 2);
        }
        int base = cell * MAX_RUNS;
        System.arraycopy(joinTops, 0, tops, base, runs);
        System.arraycopy(joinBottoms, 0, bottoms, base, runs);
        System.arraycopy(joinColours, 0, colours, base, runs);
        counts[cell] = runs;
    }

    /** Adds the parts of [bottom, top) not yet covered by existing pieces, keeping pieces sorted by bottom. */
    private int addUncovered(int pieces, int bottom, int top, int colour) {
        int cursor = bottom;
        int existing = pieces;
        // Existing pieces are sorted by bottom and never overlap. cursor walks the uncovered gaps,
        // and pieces added during the loop are not scanned.
        for (int p = 0; p < existing && cursor < top; p++) {
            if (pieceTops[p] <= cursor) continue;
            // Since the pieces are sorted, no later piece can overlap [cursor, top).
            if (pieceBottoms[p] >= top) break;
            if (pieceBottoms[p] > cursor) pieces = addPiece(pieces, cursor, pieceBottoms[p], colour);
            cursor = Math.max(cursor, pieceTops[p]);
        }
        if (cursor < top) pieces = addPiece(pieces, cursor, top, colour);
        // New pieces were appended at the end, so the order by bottom must be restored.
        sortPieces(pieces);
        return pieces;
    }

    private int addPiece(int pieces, int bottom, int top, int colour) {
        // Once the 1024-slot scratch is full, further pieces are dropped.
        if (pieces == pieceTops.length) return pieces;
        pieceBottoms[pieces] = bottom;
        pieceTops[pieces] = top;
        pieceColours[pieces] = colour;
        return pieces + 1;
    }

    private void sortPieces(int pieces) {
        // This is an insertion sort; only the newly appended tail is usually out of place.
        for (int a = 1; a < pieces; a++) {
            int bottom = pieceBottoms[a];
            int top = pieceTops[a];
            int colour = pieceColours[a];
            int b = a - 1;
            while (b >= 0 && pieceBottoms[b] > bottom) {
                pieceBottoms[b + 1] = pieceBottoms[b];
                pieceTops[b + 1] = pieceTops[b];
                pieceColours[b + 1] = pieceColours[b];
                b--;
            }
            pieceBottoms[b + 1] = bottom;
            pieceTops[b + 1] = top;
            pieceColours[b + 1] = colour;
        }
    }

}
