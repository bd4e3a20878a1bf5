package net.sollazo.compassminimap.client.map.terrain3d;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Turns a {@link RunGrid} into solid, water and glow quads, handed vertex by
 * vertex to a {@link Sink}.
 *
 * <p>Top faces of unoccluded cells merge into strips across columns and rows;
 * side faces are handed to {@link SideMerger}, which merges them along their
 * wall line. Block props are meshed as boxes after the terrain.
 */
@Environment(EnvType.CLIENT)
final class RunMesher {
    /** Side-face brightness by direction N/S/W/E. */
    static final float[] SIDE_LIGHT = {0.86f, 0.66f, 0.80f, 0.60f};

    /** Extra darkening for the bottom of a wall. */
    static final float FOOT = 0.85f;

    /** Brightness of undersides. */
    static final float UNDERSIDE = 0.55f;

    /** Top-face corner brightness by number of open neighbours 0..3 — ambient occlusion. */
    static final float[] CORNER = {0.60f, 0.74f, 0.87f, 1.0f};

    /** Per-channel shadow tint. */
    static final float[] SHADOW = {0.84f, 0.86f, 0.92f};

    /** Horizontal step toward the sun per step of the shadow march. */
    private static final float SUN_STEP = 0.5f / (float) Math.sqrt(2.0);

    /**
     * Side indices 0 to 3 are N, S, W, E. North is -row (-z) and west is -col (-x). The same
     * indices select SIDE_LIGHT and the merger lines.
     */
    static final int[] DX = {0, 0, -1, 1};
    static final int[] DZ = {-1, 1, 0, 0};
    private static final float SIXTEENTH = 0.0625f;
    private static final int NO_RUN = 0xFF7F7F7F;

    @Environment(EnvType.CLIENT)
    interface Sink {
        void vertex(float x, float y, float z, int argb);
    }

    /** The solid runs of one cell, freshly unpacked for this cell's walk. */
    @Environment(EnvType.CLIENT)
    private static final class Runs {
        int solid;
        final int[] solidTops = new int[RunGrid.MAX_RUNS];
        final int[] solidBottoms = new int[RunGrid.MAX_RUNS];
        final int[] solidColours = new int[RunGrid.MAX_RUNS];

        void read(RunGrid grid, int cell) {
            solid = 0;
            // Every cell owns 16 run slots in the grid arrays, ordered from the highest run down.
            int base = cell * RunGrid.MAX_RUNS;
            for (int i = 0; i < grid.counts[cell]; i++) {
                if (!RunGrid.water(grid.colours[base + i])) {
                    solidTops[solid] = grid.tops[base + i];
                    solidBottoms[solid] = grid.bottoms[base + i];
                    solidColours[solid] = grid.colours[base + i];
                    solid++;
                }
            }
        }

        /** Colour facing a gap below the lowest run: its own if there is one, else a grey fallback. */
        int lowestColour() {
            return solid == 0 ? NO_RUN : solidColours[solid - 1];
        }
    }

    /**
     * Accumulates side faces along their wall line and emits one quad per run
     * of neighbouring faces with identical bottom, top and colour.
     *
     * <p>North and south faces each share one line; west and east faces get one
     * line per column. Each line has a fixed number of slots holding open
     * segments.
     */
    @Environment(EnvType.CLIENT)
    private static final class SideMerger {
        private static final int SLOTS = 8;
        // North, south, and one west and one east line per column.
        private static final int LINES = 130;
        private static final int FREE = Integer.MIN_VALUE;

        private final int[] starts = new int[LINES * SLOTS];
        private final int[] ends = new int[LINES * SLOTS];
        private final int[] fixed = new int[LINES * SLOTS];
        private final int[] bottoms = new int[LINES * SLOTS];
        private final int[] tops = new int[LINES * SLOTS];
        private final int[] colours = new int[LINES * SLOTS];
        private Sink sink;
        private int step;

        /** Resets for a new mesh; a free slot has its start set to FREE. */
        void begin(Sink sink, int step) {
            this.sink = sink;
            this.step = step;
            Arrays.fill(starts, FREE);
        }

        /** Adds one cell's face on {@code side}, extending an open segment where it continues one. */
        void add(int col, int row, int side, int bottom, int top, int colour) {
            if (top <= bottom) {
                return;
            }
            boolean alongX = side < 2;
            // North and south faces share one line each; west and east faces
            // get one line per column.
            int line = alongX ? side : 2 + (side - 2) * RunGrid.CELLS + col;
            int at = alongX ? col : row;
            int base = line * SLOTS;
            int free = -1;
            for (int slot = base; slot < base + SLOTS; slot++) {
                if (starts[slot] == FREE) {
                    free = slot;
                } else if (ends[slot] == at && bottoms[slot] == bottom
                        && tops[slot] == top && colours[slot] == colour) {
                    ends[slot] = at + 1;
                    return;
                }
            }
            if (free < 0) {
                // All slots taken: close a segment this face has already passed,
                // or the first one.
                free = base;
                // at never decreases along a line within a pass, so a segment ending before at can
                // never be extended and is the cheapest to close. Closing the first slot instead
                // only splits a face into more quads.
                for (int slot = base; slot < base + SLOTS; slot++) {
                    if (ends[slot] < at) {
                        free = slot;
                        break;
                    }
                }
                emit(free, side);
            }
            starts[free] = at;
            ends[free] = at + 1;
            // The wall's fixed coordinate in cells: row for north, row+1 for south, col for west,
            // col+1 for east.
            fixed[free] = alongX ? row + (side == 1 ? 1 : 0) : col + (side == 3 ? 1 : 0);
            bottoms[free] = bottom;
            tops[free] = top;
            colours[free] = colour;
        }

        /** North and south segments cannot continue into the next row, so close them. */
        void endRow() {
            flush(0, 2);
        }

        void end() {
            flush(0, LINES);
        }

        private void flush(int fromLine, int toLine) {
            for (int line = fromLine; line < toLine; line++) {
                int side = line < 2 ? line : 2 + (line - 2) / RunGrid.CELLS;
                for (int slot = line * SLOTS; slot < line * SLOTS + SLOTS; slot++) {
                    if (starts[slot] != FREE) {
                        emit(slot, side);
                    }
                }
            }
        }

        private void emit(int slot, int side) {
            float light = SIDE_LIGHT[side];
            int upper = scale(colours[slot], light);
            int lower = scale(colours[slot], light * FOOT);
            float y0 = bottoms[slot] * SIXTEENTH;
            float y1 = tops[slot] * SIXTEENTH;
            float at = fixed[slot] * step;
            // Swapping the ends for north and east gives the same vertex order as the walls in
            // box(), so all four sides wind consistently.
            boolean reversed = side == 0 || side == 3;
            float a = (reversed ? ends[slot] : starts[slot]) * step;
            float b = (reversed ? starts[slot] : ends[slot]) * step;

            if (side < 2) {
                sink.vertex(a, y1, at, upper);
                sink.vertex(a, y0, at, lower);
                sink.vertex(b, y0, at, lower);
                sink.vertex(b, y1, at, upper);
            } else {
                sink.vertex(at, y1, a, upper);
                sink.vertex(at, y0, a, lower);
                sink.vertex(at, y0, b, lower);
                sink.vertex(at, y1, b, upper);
            }
            starts[slot] = FREE;
        }
    }

    private final Runs runs = new Runs();
    private final SideMerger solidSides = new SideMerger();
    private final SideMerger waterSides = new SideMerger();
    private Sink waterSink;

    // Top-face strips: lastStrips holds the previous row's strips,
    // nextStrips the current row's, swapped after each row.
    private int[] lastStrips = new int[RunGrid.CELLS * 5];
    /**
     * Five ints per strip: start col, end col (exclusive), top, shaded colour, first row. A row
     * holds at most one strip per column, hence 64 slots.
     */
    private int[] nextStrips = new int[RunGrid.CELLS * 5];
    private int lastCount;
    private int nextCount;

    /** Scratch backing {@code openSpaces}. */
    private final int[] spaceBottoms = new int[18];
    /**
     * Up to 17 spaces: one above each of up to 16 runs, plus one down to the floor.
     */
    private final int[] spaceTops = new int[18];
    private final float[] corners = new float[4];

    /** Highest top of each cell and the cells north and west of it, bounding the shadow march. */
    private final int[] reach = new int[RunGrid.SIDE * RunGrid.SIDE];

    /** Each cell's highest solid top or floor. */
    private final int[] cellTops = new int[RunGrid.SIDE * RunGrid.SIDE];

    void mesh(RunGrid grid, Sink solid, Sink water, Sink glow) {
        // reach must be filled before the first shadowed call.
        sunReach(grid);
        waterSink = water;
        solidSides.begin(solid, grid.step);
        waterSides.begin(water, grid.step);
        // With no previous strips, the first joinStrips emits nothing.
        lastCount = 0;
        for (int row = 0; row < RunGrid.CELLS; row++) {
            nextCount = 0;
            tops(grid, row, solid);
            joinStrips(row, grid.step, solid);
            for (int col = 0; col < RunGrid.CELLS; col++) {
                int cell = RunGrid.cell(col, row);
                if (!grid.known(cell)) {
                    continue;
                }
                // Read again because tops() left runs holding the last cell of the row.
                runs.read(grid, cell);
                undersides(grid, col, row, cell, solid);
                for (int side = 0; side < 4; side++) {
                    sides(grid, col, row, cell, side, solid);
                }
                water(grid, col, row, cell, water);
                if (grid.glows[cell] > 0 && runs.solid > 0) {
                    // glows becomes the alpha of a white quad over the highest solid top. Shifted
                    // into the top byte, only values up to 255 map to alpha alone.
                    horizontal(grid, col, row, runs.solidTops[0], (grid.glows[cell] << 24) | 0xFFFFFF, true, glow);
                }
            }
            solidSides.endRow();
            waterSides.endRow();
        }
        joinStrips(RunGrid.CELLS, grid.step, solid); // close the last row's strips
        solidSides.end();
        waterSides.end();
        // Props bypass the mergers, so they are drawn after the final flush.
        props(grid, solid, water);
        waterSink = null;
    }

    /**
     * Meshes the block props: boxes spanning the full block height become one
     * box across the whole stack, anything else is repeated block by block.
     */
    private void props(RunGrid grid, Sink solid, Sink water) {
        for (int p = 0; p < grid.propCount; p++) {
            int cell = grid.propCells[p];
            // props index the padded 96-wide grid. For example, cell 1650 gives col 18-16 = 2 and
            // row 17-16 = 1.
            int col = (cell % RunGrid.SIDE) - RunGrid.PAD;
            int row = (cell / RunGrid.SIDE) - RunGrid.PAD;
            int colour = grid.propColours[p];
            Sink sink = RunGrid.water(colour) ? water : solid;
            int[] boxes = grid.propBoxes[p];
            int bottom = grid.propBottoms[p];
            int blocks = grid.propBlocks[p];
            // Each box is six ints in sixteenths: west, bottom, north, east, top, south. A
            // trailing incomplete group is ignored.
            for (int b = 0; b + 5 < boxes.length; b += 6) {
                if (boxes[b + 1] != 0 || boxes[b + 4] != 16) {
                    // Partial vertical extent: one box per block.
                    for (int block = 0; block < blocks; block++) {
                        int base = bottom + block * 16;
                        box(grid, col, row, boxes, b, base + boxes[b + 1],
                                base + boxes[b + 4], colour, sink);
                    }
                    continue;
                }
                // The box fills the full block height, so one box covers the stack.
                int top = bottom + blocks * 16;
                box(grid, col, row, boxes, b, bottom, top, colour, sink);
            }
        }
    }

    /** One box: top, bottom, and four shaded walls. */
    private void box(RunGrid grid, int col, int row, int[] boxes, int b,
                     int y0, int y1, int colour, Sink sink) {
        int step = grid.step;
        float west = col + boxes[b] * SIXTEENTH;
        float north = row + boxes[b + 2] * SIXTEENTH;
        float east = col + boxes[b + 3] * SIXTEENTH;
        float south = row + boxes[b + 5] * SIXTEENTH;
        float low = y0 * SIXTEENTH;
        float high = y1 * SIXTEENTH;
        float x0 = west * step;
        float x1 = east * step;
        float z0 = north * step;
        float z1 = south * step;

        int top = shadowed(grid, (west + east) / 2.0f, (north + south) / 2.0f, y1)
                ? shade(colour) : colour;
        sink.vertex(x0, high, z0, top);
        sink.vertex(x0, high, z1, top);
        sink.vertex(x1, high, z1, top);
        sink.vertex(x1, high, z0, top);

        int under = scale(colour, UNDERSIDE);
        sink.vertex(x0, low, z0, under);
        sink.vertex(x1, low, z0, under);
        sink.vertex(x1, low, z1, under);
        sink.vertex(x0, low, z1, under);

        // North and west walls: sample the shadow just outside the wall at
        // mid-height.
        int middle = (y0 + y1) / 2;
        int northColour = shadowed(grid, (west + east) / 2.0f, north - 0.01f, middle)
                ? shade(colour) : colour;
        int westColour = shadowed(grid, west - 0.01f, (north + south) / 2.0f, middle)
                ? shade(colour) : colour;
        wall(sink, true, z0, x1, x0, low, high, northColour, SIDE_LIGHT[0]);
        wall(sink, true, z1, x0, x1, low, high, colour, SIDE_LIGHT[1]);
        wall(sink, false, x0, z0, z1, low, high, westColour, SIDE_LIGHT[2]);
        wall(sink, false, x1, z1, z0, low, high, colour, SIDE_LIGHT[3]);
    }

    private static void wall(Sink sink, boolean alongX, float fixed, float a, float b,
                             float y0, float y1, int colour, float light) {
        int upper = scale(colour, light);
        int lower = scale(colour, light * FOOT);
        if (alongX) {
            sink.vertex(a, y1, fixed, upper);
            sink.vertex(a, y0, fixed, lower);
            sink.vertex(b, y0, fixed, lower);
            sink.vertex(b, y1, fixed, upper);
        } else {
            sink.vertex(fixed, y1, a, upper);
            sink.vertex(fixed, y0, a, lower);
            sink.vertex(fixed, y0, b, lower);
            sink.vertex(fixed, y1, b, upper);
        }
    }

    /**
     * Top faces of one row. Fully unoccluded uppermost tops of equal height and
     * colour merge into strips; all other tops are emitted per cell with corner
     * occlusion.
     */
    private void tops(RunGrid grid, int row, Sink sink) {
        int step = grid.step;
        int pendingStart = -1;
        int pendingTop = 0;
        int pendingColour = 0;
        for (int col = 0; col < RunGrid.CELLS; col++) {
            int cell = RunGrid.cell(col, row);
            boolean merged = false;
            int count = -1; // -1: unknown cell, nothing to top
            if (grid.known(cell)) {
                runs.read(grid, cell);
                count = runs.solid;
            }
            // The extra level i == count tops the floor, unless the floor is
            // the no-floor marker.
            for (int i = 0; i <= count && !(i == count && grid.floors[cell] == RunGrid.VOID); i++) {
                // The floor takes the lowest run's colour, or the grey fallback.
                int top = i < count ? runs.solidTops[i] : grid.floors[cell];
                // A top covered by the run above shows nothing.
                if (i > 0 && runs.solidBottoms[i - 1] <= top) {
                    continue;
                }
                int colour = i < count ? runs.solidColours[i] : runs.lowestColour();
                // The colour is shaded before it is compared, so strips also break at shadow
                // edges.
                if (shadowed(grid, col + 0.5f, row + 0.5f, top)) {
                    colour = shade(colour);
                }
                boolean plain = occlusion(grid, col, row, top);

                // A mergeable top extends the open strip or starts a new one,
                // closing the previous strip first.
                if (i == 0 && plain) {
                    if (pendingStart >= 0 && pendingTop == top && pendingColour == colour) {
                        merged = true;
                        continue;
                    }
                    if (pendingStart >= 0) {
                        strip(pendingStart, col, pendingTop, pendingColour, row);
                    }
                    pendingStart = col;
                    pendingTop = top;
                    pendingColour = colour;
                    merged = true;
                    continue;
                }

                float y = top * SIXTEENTH;
                float x0 = col * step;
                float z0 = row * step;
                float x1 = x0 + step;
                float z1 = z0 + step;
                sink.vertex(x0, y, z0, scale(colour, corners[0]));
                sink.vertex(x0, y, z1, scale(colour, corners[1]));
                sink.vertex(x1, y, z1, scale(colour, corners[2]));
                sink.vertex(x1, y, z0, scale(colour, corners[3]));
            }
            // A strip must be contiguous, so any column that added nothing to it, including an
            // unknown cell, closes it.
            if (!merged && pendingStart >= 0) {
                strip(pendingStart, col, pendingTop, pendingColour, row);
                pendingStart = -1;
            }
        }
        if (pendingStart >= 0) {
            strip(pendingStart, RunGrid.CELLS, pendingTop, pendingColour, row);
        }
    }

    /** Records a finished strip of this row for {@code joinStrips}. */
    private void strip(int start, int end, int top, int colour, int row) {
        int at = nextCount++ * 5;
        nextStrips[at] = start;
        nextStrips[at + 1] = end;
        nextStrips[at + 2] = top;
        nextStrips[at + 3] = colour;
        nextStrips[at + 4] = row;
    }

    /** Closes the previous row: its strips continue into this one or become quads. */
    private void joinStrips(int row, int step, Sink sink) {
        int n = 0;
        for (int l = 0; l < lastCount; l++) {
            int last = l * 5;
            // Both lists are built left to right, so they are sorted by start and one forward pass
            // of n pairs them up.
            while (n < nextCount && nextStrips[n * 5] < lastStrips[last]) {
                n++;
            }
            int next = n * 5;
            if (n < nextCount && nextStrips[next] == lastStrips[last]
                    && nextStrips[next + 1] == lastStrips[last + 1]
                    && nextStrips[next + 2] == lastStrips[last + 2]
                    && nextStrips[next + 3] == lastStrips[last + 3]) {
                // An identical strip in this row inherits the first row, so the quad grows
                // southward. For example, [3,7) on rows 10 to 12 becomes one quad spanning z 10 to
                // 13.
                nextStrips[next + 4] = lastStrips[last + 4];
            } else {
                // The quad ends at this row's north edge, z = row*step.
                flatTop(sink, lastStrips[last] * step, lastStrips[last + 1] * step,
                        lastStrips[last + 4] * step, row * step,
                        lastStrips[last + 2], lastStrips[last + 3]);
            }
        }
        int[] swap = lastStrips;
        lastStrips = nextStrips;
        nextStrips = swap;
        lastCount = nextCount;
        nextCount = 0;
    }

    private static void flatTop(Sink sink, float x0, float x1, float z0, float z1, int top, int colour) {
        float y = top * SIXTEENTH;
        sink.vertex(x0, y, z0, colour);
        sink.vertex(x0, y, z1, colour);
        sink.vertex(x1, y, z1, colour);
        sink.vertex(x1, y, z0, colour);
    }

    /** Fills {@code corners} with ambient occlusion brightness; returns whether all corners are fully open. */
    private boolean occlusion(RunGrid grid, int col, int row, int top) {
        boolean plain = true;
        for (int corner = 0; corner < 4; corner++) {
            // Corners 0 to 3 are (x0,z0), (x0,z1), (x1,z1), (x1,z0), the order tops() emits them
            // in.
            int dx = corner < 2 ? -1 : 1;
            int dz = (corner == 0 || corner == 3) ? -1 : 1;
            boolean first = grid.solid(RunGrid.cell(col + dx, row), top);
            boolean second = grid.solid(RunGrid.cell(col, row + dz), top);
            // Two solid edge neighbours darken the corner fully whatever the diagonal holds.
            // Otherwise each solid neighbour removes one of three open steps.
            int open = (first && second) ? 0 : 3 - (first ? 1 : 0) - (second ? 1 : 0)
                    - (grid.solid(RunGrid.cell(col + dx, row + dz), top) ? 1 : 0);
            corners[corner] = CORNER[open];
            plain &= open == 3;
        }
        return plain;
    }

    /**
     * Precomputes, per cell, the highest solid top or floor of the cell and of
     * the region north and west of it, so the shadow march can stop early.
     */
    private void sunReach(RunGrid grid) {
        // 64 meshed cells plus a 16-cell margin on each side, so coordinates run from -16 to 79.
        int side = RunGrid.SIDE;
        for (int cell = 0; cell < side * side; cell++) {
            int top = Integer.MIN_VALUE;
            if (grid.known(cell)) {
                top = grid.floors[cell];
                int base = cell * RunGrid.MAX_RUNS;
                for (int i = 0; i < grid.counts[cell]; i++) {
                    if (!RunGrid.water(grid.colours[base + i])) {
                        top = Math.max(top, grid.tops[base + i]);
                    }
                }
            }
            cellTops[cell] = top;
        }
        // Sweep south and east: each cell takes the max of its own top, its
        // west and north neighbours' tops and the north-west neighbour's reach.
        for (int r = 0; r < side; r++) {
            for (int c = 0; c < side; c++) {
                int index = r * side + c;
                int most = cellTops[index];
                if (c > 0) {
                    most = Math.max(most, cellTops[index - 1]);
                }
                if (r > 0) {
                    most = Math.max(most, cellTops[index - side]);
                    if (c > 0) {
                        // Chaining through the north-west reach makes reach cover this cell's
                        // diagonal and the diagonals just west and north of it, back to the edge.
                        // A ray moving equally in col and row only visits cells whose col minus
                        // row takes one of two adjacent values, so that band holds every later
                        // cell of the march.
                        most = Math.max(most, reach[index - side - 1]);
                    }
                }
                reach[index] = most;
            }
        }
    }

    /** Whether anything between the point and the sun blocks the ray. */
    private boolean shadowed(RunGrid grid, float col, float row, int y) {
        // Each step moves half a cell diagonally (0.5*step in x and z) and rises 8*step sixteenths
        // (0.5*step in y), so the ray climbs at 45 degrees toward the north-west. For example,
        // with step 2 each step climbs 16 sixteenths, one unit.
        int rise = 8 * grid.step;
        for (int s = 1; ; s++) {
            int height = y + s * rise;
            int c = (int) Math.floor(col - s * SUN_STEP);
            int r = (int) Math.floor(row - s * SUN_STEP);
            // col and row only decrease, so the loop always ends at the margin's edge if reach
            // never stops it first.
            if (c < -RunGrid.PAD || r < -RunGrid.PAD) {
                return false;
            }
            int cell = RunGrid.cell(c, r);
            // Stopping here is sound because height only grows with s, and reach at this cell
            // already bounds every cell the rest of the march can enter.
            if (height >= reach[cell]) {
                return false; // nothing further toward the sun reaches this high
            }
            if (grid.solid(cell, height)) {
                return true;
            }
        }
    }

    /** Tints a colour by the shadow factors, keeping its alpha. */
    static int shade(int argb) {
        // No clamp here, since every SHADOW factor is below 1.
        int r = Math.round(((argb >> 16) & 0xFF) * SHADOW[0]);
        int g = Math.round(((argb >> 8) & 0xFF) * SHADOW[1]);
        int b = Math.round((argb & 0xFF) * SHADOW[2]);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Queues a side face with the merger for its sink, shading north and west faces in shadow. */
    private void litSide(RunGrid grid, int col, int row, int side,
                         int bottom, int top, int colour, Sink sink) {
        if (top <= bottom) {
            return;
        }
        // The march heads north-west, so only north and west faces are tested. The point sits 0.01
        // outside the face at its mid-height, for example 40 for a face from 32 to 48.
        if ((side == 0 || side == 2) && shadowed(grid, side == 0 ? col + 0.5f : col - 0.01f,
                side == 0 ? row - 0.01f : row + 0.5f, (bottom + top) / 2)) {
            colour = shade(colour);
        }
        (sink == waterSink ? waterSides : solidSides).add(col, row, side, bottom, top, colour);
    }

    /** Runs with open space below them show a darkened underside. */
    private void undersides(RunGrid grid, int col, int row, int cell, Sink sink) {
        for (int i = 0; i < runs.solid; i++) {
            int bottom = runs.solidBottoms[i];
            // A run shows its underside only above the floor, and only if it is the lowest solid
            // run or the next run down ends below it. Water between runs counts as open.
            boolean open = bottom > grid.floors[cell]
                    && (i == runs.solid - 1 || runs.solidTops[i + 1] < bottom);
            if (open) {
                horizontal(grid, col, row, bottom, scale(runs.solidColours[i], UNDERSIDE), false, sink);
            }
        }
    }

    /**
     * Side faces on one side of a cell: the parts of each solid run and of the
     * floor that face open space in the neighbour.
     */
    private void sides(RunGrid grid, int col, int row, int cell, int side, Sink sink) {
        int nextCol = col + DX[side];
        int nextRow = row + DZ[side];
        int next = RunGrid.cell(nextCol, nextRow);
        boolean inside = RunGrid.inside(nextCol, nextRow);
        if (inside && grid.known(next)) {
            int spaces = openSpaces(grid, next, false);
            for (int a = 0; a < spaces; a++) {
                for (int i = 0; i < runs.solid; i++) {
                    int bottom = Math.max(runs.solidBottoms[i], spaceBottoms[a]);
                    int top = Math.min(runs.solidTops[i], spaceTops[a]);
                    litSide(grid, col, row, side, bottom, top, runs.solidColours[i], sink);
                }
                belowFloor(grid, col, row, cell, side, a, sink);
            }
        } else {
            // A neighbour outside the grid or unknown hides no run.
            for (int i = 0; i < runs.solid; i++) {
                litSide(grid, col, row, side, runs.solidBottoms[i], runs.solidTops[i],
                        runs.solidColours[i], sink);
            }
            // A neighbour in the margin is known but hides no run, yet its open spaces still
            // expose this cell's floor face.
            if (!grid.known(next)) {
                return;
            }
            int spaces = openSpaces(grid, next, false);
            for (int a = 0; a < spaces; a++) {
                belowFloor(grid, col, row, cell, side, a, sink);
            }
        }
    }

    /** The face between this cell's floor and a lower open space in the neighbour. */
    private void belowFloor(RunGrid grid, int col, int row, int cell, int side, int a, Sink sink) {
        // A neighbour space with no floor adds no face. When the space starts at or above this
        // floor, or this cell has the no-floor marker, top <= bottom and litSide drops it.
        if (spaceBottoms[a] != RunGrid.VOID) {
            litSide(grid, col, row, side, spaceBottoms[a],
                    Math.min(grid.floors[cell], spaceTops[a]), runs.lowestColour(), sink);
        }
    }

    /**
     * The column's open gaps between its runs and down to the floor, top-down,
     * into the scratch arrays; water counts as open unless {@code air} is set.
     */
    private int openSpaces(RunGrid grid, int cell, boolean air) {
        int base = cell * RunGrid.MAX_RUNS;
        int count = grid.counts[cell];
        int spaces = 0;
        // The space above the highest run has no ceiling. Callers clamp it with Math.min.
        int above = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // When meshing solids, water is skipped without moving above, so a gap extends through
            // water and solid faces behind it are drawn. With air set, water blocks like a solid.
            if (!air && RunGrid.water(grid.colours[base + i])) {
                continue;
            }
            if (grid.tops[base + i] < above) {
                spaceBottoms[spaces] = grid.tops[base + i];
                spaceTops[spaces] = above;
                spaces++;
            }
            above = grid.bottoms[base + i];
        }
        if (grid.floors[cell] < above) {
            spaceBottoms[spaces] = grid.floors[cell];
            spaceTops[spaces] = above;
            spaces++;
        }
        return spaces;
    }

    /** Water quads: per-cell tops and undersides, and sides against everything open. */
    private void water(RunGrid grid, int col, int row, int cell, Sink sink) {
        int base = cell * RunGrid.MAX_RUNS;
        int count = grid.counts[cell];
        for (int i = 0; i < count; i++) {
            int colour = grid.colours[base + i];
            if (!RunGrid.water(colour)) {
                continue;
            }
            int top = grid.tops[base + i];
            int bottom = grid.bottoms[base + i];
            if (i == 0 || grid.bottoms[base + i - 1] > top) { // only a top not covered by the run above
                horizontal(grid, col, row, top,
                        shadowed(grid, col + 0.5f, row + 0.5f, top) ? shade(colour) : colour, true, sink);
            }
            // The same underside rule as for solids, but here any run below, water or solid,
            // closes the gap.
            if (bottom > grid.floors[cell] && (i == count - 1 || grid.tops[base + i + 1] < bottom)) {
                horizontal(grid, col, row, bottom, scale(colour, UNDERSIDE), false, sink);
            }
            for (int side = 0; side < 4; side++) {
                int next = RunGrid.cell(col + DX[side], row + DZ[side]);
                if (!grid.known(next)) {
                    litSide(grid, col, row, side, bottom, top, colour, sink);
                    continue;
                }
                // With air set, water faces appear only against air, never against other water or
                // solids.
                int spaces = openSpaces(grid, next, true);
                for (int a = 0; a < spaces; a++) {
                    litSide(grid, col, row, side, Math.max(bottom, spaceBottoms[a]),
                            Math.min(top, spaceTops[a]), colour, sink);
                }
            }
        }
    }

    private static void horizontal(RunGrid grid, int col, int row, int y, int colour, boolean up, Sink sink) {
        int step = grid.step;
        float height = y * SIXTEENTH;
        float x0 = col * step;
        float z0 = row * step;
        float x1 = x0 + step;
        float z1 = z0 + step;
        sink.vertex(x0, height, z0, colour);
        if (up) {
            // Upward faces use this order and downward faces use the reverse, so undersides face
            // down.
            sink.vertex(x0, height, z1, colour);
            sink.vertex(x1, height, z1, colour);
            sink.vertex(x1, height, z0, colour);
        } else {
            sink.vertex(x1, height, z0, colour);
            sink.vertex(x1, height, z1, colour);
            sink.vertex(x0, height, z1, colour);
        }
    }

    static int scale(int argb, float brightness) {
        // Clamped because a brightness above 1 could push a channel past 255 into the next one.
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * brightness));
        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * brightness));
        int b = Math.min(255, Math.round((argb & 0xFF) * brightness));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
