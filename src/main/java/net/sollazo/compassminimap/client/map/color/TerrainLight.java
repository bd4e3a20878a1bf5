package net.sollazo.compassminimap.client.map.color;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;

import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapSource;
import net.minecraft.world.level.ChunkPos;

/**
 * Shadow, depth shading and the water's clarity, worked out as one light.
 *
 * <p>Each chunk's light is computed from the chunk and its eight neighbours and cached.
 */
public final class TerrainLight {

    /** The colour shadows darken towards. */
    public static final int SHADOW_RGB = 0x050A16;
    /** The colour highlights lighten towards. */
    public static final int LIGHT_RGB = 0xFFF4E0;
    /** Solar elevation, degrees above the horizon. */
    private static final double SUN_ELEVATION = Math.toRadians(45);
    /**
     * At 45 degrees tan is 1 and sin equals cos (about 0.7071). The sun sits diagonally, so its
     * horizontal part is split evenly over x and z: 0.7071 / sqrt(2) = 0.5 each.
     */
    private static final float TAN_SUN = (float) Math.tan(SUN_ELEVATION);
    private static final float SUN_UP = (float) Math.sin(SUN_ELEVATION);
    private static final float SUN_ACROSS = (float) (Math.cos(SUN_ELEVATION) / Math.sqrt(2));
    /** Base shadow every cell takes. */
    private static final float FLAT_SHADOW = 0.04f;
    /** Steepness at which the form term reaches full strength. */
    private static final float SLOPE_SHADOW = 0.5f;
    /** Weight of the form term. */
    private static final float FORM_SLOPE = 0.5f;
    /** Sample distance, in cells, of the form gradient on fine grids. */
    private static final int FORM_STRIDE = 2;
    /** Weight of the cast shadow. */
    private static final float CAST_SHADOW = 0.3f;
    /** Sub-cell start offsets of the cast-shadow rays, as x then z pairs. */
    private static final float[] SUN_POINTS = {0.125f, 0.625f, 0.375f, 0.125f, 0.625f, 0.875f, 0.875f, 0.375f};
    /** Weight of the lit edge taken off the shadow. */
    private static final float EDGE_LIGHT = 0.3f;
    /** How far the cast shadow looks for occluders. */
    private static final int CAST_REACH = 16;
    /** Weight of the ambient occlusion term. */
    private static final float AMBIENT_SHADOW = 0.12f;
    /** How many cells each ambient ray samples. */
    private static final int AMBIENT_REACH = 4;
    /** How much of a negative shadow turns into highlight. */
    private static final float HIGHLIGHT = 0.4f;
    /** Upper bound on a cell's shadow. */
    private static final float MAX_SHADOW = 0.6f;
    /** The darkening deep water approaches. */
    private static final float WATER_DARKNESS = 0.4f;
    /** Depth scale of the water's darkening. */
    private static final float WATER_DARKNESS_DEPTH = 10;
    /** How much of the floor shows through water at no depth. */
    private static final float CLARITY = 0.75f;
    /** Depth scale over which the floor fades out. */
    private static final float CLARITY_DEPTH = 4.5f;

    /** Weights of the 3x3 neighbourhood blended into a water column's depth. */
    private static final int[] DEPTH_WEIGHTS = {1, 2, 1, 2, 4, 2, 1, 2, 1};
    /** Eight ray directions, two ints each, as x then z. */
    private static final int[] AMBIENT_DIRECTIONS = {
            -1, 0,  1, 0,  0, -1,  0, 1,  -1, -1,  1, -1,  -1, 1,  1, 1,
    };

    /**
     * The cache works as an LRU. A lookup moves an entry to the end, and an overflowing put drops
     * the entry used least recently.
     */
    private static final int MAX_CACHED = 8_192;
    /** How many cells of the neighbouring chunks surround a chunk in its grid. */
    private static final int CHUNK_PAD = 16;

    /** One chunk's lit overlays, one value per cell. */
    public static final class Light {
        /** The 3x3 tiles these were read from, centre included - the cache entry is valid while they stay the same. */
        final ChunkTile[] sources = new ChunkTile[9];
        final byte[] shadow = new byte[256];
        final byte[] highlight = new byte[256];
        final byte[] clarity = new byte[256];

        /** The darkening to lay over a cell, as a map alpha. */
        public int shadow(int sx, int sz) {
            return shadow[ChunkTile.index(sx, sz)] & 0xFF;
        }

        /** The lightening to lay over a cell, as a map alpha. */
        public int highlight(int sx, int sz) {
            return highlight[ChunkTile.index(sx, sz)] & 0xFF;
        }

        /** How much of what lies on a water column's floor still shows through it, as a map alpha - {@code 0}
         *  for land. */
        public int clarity(int sx, int sz) {
            return clarity[ChunkTile.index(sx, sz)] & 0xFF;
        }
    }

    private final Long2ObjectLinkedOpenHashMap<Light> cache = new Long2ObjectLinkedOpenHashMap<>();
    private final Grid chunkGrid = new Grid();
    /** Whether the light is worked over the ground heights rather than the column surfaces. */
    private final boolean ground;

    public TerrainLight(boolean ground) {
        this.ground = ground;
    }

    public void clear() {
        cache.clear();
    }

    /** A chunk's overlays, computed on first sight and reused - keyed to the 3x3 neighbourhood's tiles so
     *  a change next door recomputes the chunk. */
    public Light get(MapSource map, int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        // A stale entry is moved too, but the put below replaces it under the same key.
        Light light = cache.getAndMoveToLast(key);
        if (light != null && current(light, map, cx, cz)) return light;
        light = compute(map, cx, cz);
        cache.putAndMoveToLast(key, light);
        if (cache.size() > MAX_CACHED) cache.removeFirst();
        return light;
    }

    /** Whether the neighbourhood the lights were worked from is still the one in the map. */
    private static boolean current(Light light, MapSource map, int cx, int cz) {
        int i = 0;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if (map.tileAt(cx + dx, cz + dz) != light.sources[i++]) return false;
        return true;
    }

    private Light compute(MapSource map, int cx, int cz) {
        Light light = new Light();
        // side = 16 + 2 * 16 = 48. The centre chunk fills cells 16..31 on each axis, and each
        // neighbour chunk fills one whole 16-cell band.
        int side = 16 + 2 * CHUNK_PAD;
        chunkGrid.reset(side, side, CHUNK_PAD, 1);
        int gridWidth = chunkGrid.width();
        int i = 0;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                ChunkTile tile = map.tileAt(cx + dx, cz + dz);
                // A missing neighbour is recorded as null, so a neighbour that loads later
                // invalidates this entry.
                light.sources[i++] = tile;
                if (tile == null) continue;
                for (int sz = 0; sz < 16; sz++) {
                    // For dx = dz = -1 and sz = 0 the row starts at (16 - 16) * 48 + 16 - 16 = 0.
                    // For dx = dz = 1 and sz = 15 it starts at 47 * 48 + 32.
                    int row = (CHUNK_PAD + dz * 16 + sz) * gridWidth + CHUNK_PAD + dx * 16;
                    for (int sx = 0; sx < 16; sx++) {
                        int cell = ChunkTile.index(sx, sz);
                        if (ground) chunkGrid.setGround(row + sx, tile, cell);
                        else chunkGrid.setColumn(row + sx, tile, cell);
                    }
                }
            }
        // The limit equals the pad, so cast rays never leave the 48x48 grid.
        chunkGrid.compute(CHUNK_PAD, light.shadow, light.highlight, light.clarity);
        return light;
    }

    /** How much of a column's floor still shows under its water, by the water's depth; {@code 0} when
     *  the floor is unknown. */
    public static float clarity(float waterDepth, boolean hasFloor) {
        // A depth of 0 shows 0.75 of the floor. A depth of 4.5 shows 0.75 / e, about 0.28.
        return hasFloor ? CLARITY * (float) Math.exp(-waterDepth / CLARITY_DEPTH) : 0;
    }

    /**
     * A height field: each column's surface height, floor height and water depth, in a grid with a
     * padded border that is read from but not lit.
     */
    public static final class Grid {
        private int width, height, pad;
        private float spacing;
        private float[] surface = new float[0];
        private float[] floor = new float[0];
        private float[] depth = new float[0];
        private boolean[] hasFloor = new boolean[0];
        private float highest;
        private float rayRise;
        private int formStride;

        /** The grid's width, so a fill can place a cell's neighbours. */
        int width() {
            return width;
        }

        /** Empties the grid at a new size. {@code pad} is the border around the lit area; {@code spacing}
         *  is the world distance between the grid's columns. */
        public void reset(int width, int height, int pad, float spacing) {
            this.width = width;
            this.height = height;
            this.pad = pad;
            this.spacing = spacing;
            int cells = width * height;
            // The arrays only ever grow. The fills below clear just the first width * height cells
            // that a smaller grid uses.
            if (surface.length < cells) {
                surface = new float[cells];
                floor = new float[cells];
                depth = new float[cells];
                hasFloor = new boolean[cells];
            }
            // NaN marks an empty cell. Readers test it with value != value, and empty cells read
            // as the asking cell's own height.
            Arrays.fill(surface, 0, cells, Float.NaN);
            Arrays.fill(floor, 0, cells, Float.NaN);
            Arrays.fill(depth, 0, cells, 0);
            Arrays.fill(hasFloor, 0, cells, false);
            highest = Float.NEGATIVE_INFINITY;
            // Height a sun ray climbs per diagonal step across the grid.
            rayRise = (float) Math.sqrt(2) * this.spacing * TAN_SUN;
            // The pad must be at least the form stride, AMBIENT_REACH (4) and the cast reach,
            // because neighbour reads are not bounds-checked.
            formStride = this.spacing < FORM_STRIDE ? FORM_STRIDE : 1;
        }

        /** Places one column's surface and its water. */
        void setColumn(int cell, ChunkTile tile, int i) {
            int surface = tile.surface[i];
            if (surface == Integer.MIN_VALUE || tile.colorIds[i] == 0) return;
            // The surface is stored in sixteenths of a block, so 1040 reads as 65.0.
            float top = surface / 16f;
            int water = tile.waterDepth[i] & 0xFF;
            set(cell, top, water > 0 ? tile.heights[i] - water + 1 : top, water, tile.floorStates[i] != null);
        }

        /** Places one column's ground height, or the water's surface where there is water. */
        void setGround(int cell, ChunkTile tile, int i) {
            int ground = tile.ground[i];
            if (ground == Integer.MIN_VALUE || tile.colorIds[i] == 0) return;
            int water = tile.waterDepth[i] & 0xFF;
            // A dry column's top is the upper face of its ground block, one above the block's
            // height.
            float top = water > 0 ? tile.surface[i] / 16f : ground + 1;
            set(cell, top, water > 0 ? tile.heights[i] - water + 1 : top, water, tile.floorStates[i] != null);
        }

        /** Places one column's surface, floor, water depth and whether its floor is known. */
        public void set(int cell, float surface, float floor, float water, boolean hasFloor) {
            this.surface[cell] = surface;
            this.floor[cell] = floor;
            depth[cell] = water;
            this.hasFloor[cell] = hasFloor;
            highest = Math.max(highest, surface);
        }

        /**
         * Works out the shadow, highlight and clarity of every cell inside the pad, written row by row
         * into the output arrays. {@code limit} caps how far the cast shadow looks.
         */
        public void compute(int limit, byte[] shadow, byte[] highlight, byte[] clarity) {
            // The reach is also capped by the pad, so rays stay inside the grid.
            int reach = Math.min(limit, Math.min(pad, CHUNK_PAD));
            int out = 0;
            for (int z = pad; z < height - pad; z++)
                for (int x = pad; x < width - pad; x++, out++) {
                    int cell = z * width + x;
                    float top = surface[cell];
                    if (top != top) {
                        shadow[out] = 0;
                        highlight[out] = 0;
                        clarity[out] = 0;
                        continue;
                    }
                    float cast = cast(z, x, top, reach);
                    float alpha, clarityNow = 0;
                    if (depth[cell] <= 0) {
                        // Land: slope, cast shadow and ambient occlusion darken, a lit edge lightens.
                        alpha = FLAT_SHADOW + form(surface, cell, top) * FORM_SLOPE
                                + cast * CAST_SHADOW
                                + occlusion(cell, top) * AMBIENT_SHADOW
                                - edge(cell, top) * (1 - cast) * EDGE_LIGHT;
                    } else {
                        // Water: darkens with smoothed depth; the floor's slope shows as far as the water is clear.
                        float depth = smoothDepth(cell);
                        clarityNow = TerrainLight.clarity(depth, hasFloor[cell]);
                        float floorLight = clarityNow > 0 ? form(floor, cell, floor[cell]) * FORM_SLOPE : 0;
                        alpha = FLAT_SHADOW + cast * CAST_SHADOW + clarityNow * floorLight
                                + WATER_DARKNESS * (1 - (float) Math.exp(-depth / WATER_DARKNESS_DEPTH));
                    }
                    // The shadow is capped at 0.6, which is 153 as an alpha.
                    shadow[out] = alpha(Math.min(alpha, MAX_SHADOW));
                    // A positive alpha turns into shadow and a negative one into highlight, so at
                    // most one of the two is non-zero. For example, -0.1 gives a highlight of
                    // round(0.04 * 255) = 10.
                    highlight[out] = alpha(-alpha * HIGHLIGHT);
                    clarity[out] = alpha(clarityNow);
                }
        }

        /** A field's value at a cell, or {@code fallback} where the cell is empty. */
        private static float at(float[] field, int cell, float fallback) {
            float value = field[cell];
            return value == value ? value : fallback;
        }

        /**
         * How much a field's plane at a cell faces away from the sun, faded in with its steepness -
         * {@code 0} for flat ground.
         */
        private float form(float[] field, int cell, float centre) {
            int dx = formStride, dz = formStride;
            // Sobel gradient over the neighbours a stride away.
            float nw = at(field, cell - dz * width - dx, centre);
            float n = at(field, cell - dz * width, centre);
            float ne = at(field, cell - dz * width + dx, centre);
            float w = at(field, cell - dx, centre);
            float e = at(field, cell + dx, centre);
            float sw = at(field, cell + dz * width - dx, centre);
            float s = at(field, cell + dz * width, centre);
            float se = at(field, cell + dz * width + dx, centre);
            // The Sobel sums are divided by their total weight and distance, giving a rise per
            // block. A plane rising 1 per cell in x, with stride 2, gives (4 + 8 + 4) / (8 * 2 *
            // 1) = 1.
            float gx = (ne + 2 * e + se - (nw + 2 * w + sw)) / (8f * dx * spacing);
            float gz = (sw + 2 * s + se - (nw + 2 * n + ne)) / (8f * dz * spacing);
            float steep = (float) Math.sqrt(gx * gx + gz * gz);
            if (steep <= 0) return 0;
            // This is the dot product of the unnormalised normal (-gx, 1, -gz) with a sun standing
            // to the north-west (-x, -z), matching the direction the cast rays march.
            float facing = (gx + gz) * SUN_ACROSS + SUN_UP;
            // The cosine to the sun is divided by flat ground's value, SUN_UP. Faces turned away
            // come out above 0, and faces turned towards the sun come out negative, which ends up
            // as highlight.
            float darkness = 1 - facing / ((float) Math.sqrt(steep * steep + 1) * SUN_UP);
            // The incline is squared so gentle slopes barely register. It reaches full strength at
            // a steepness of 0.5.
            float incline = Math.min(1, steep / SLOPE_SHADOW);
            return darkness * incline * incline;
        }

        /**
         * The fraction of sun rays, marched towards the north-west from the cell, that hit terrain
         * rising above them within the reach.
         */
        private float cast(int z, int x, float top, int reach) {
            float gap = highest - top;
            // When nothing in the grid stands above the cell, no ray can be blocked.
            if (gap <= 0) return 0;
            // Past gap / rayRise steps the ray is above the highest cell. A gap of 3 with a rise
            // of 1.414 stops after about 2.12.
            float reachSteps = Math.min(reach, gap / rayRise);
            int blocked = 0;
            for (int i = 0; i < SUN_POINTS.length; i += 2) {
                float nextX = SUN_POINTS[i], nextZ = SUN_POINTS[i + 1];
                int sx = x, sz = z;
                for (;;) {
                    float t;
                    // Each ray steps to whichever of the next x or z cell boundaries it crosses
                    // first. The four start offsets spread the rays across the cell.
                    if (nextX < nextZ) { t = nextX++; sx--; }
                    else { t = nextZ++; sz--; }
                    if (t >= reachSteps) break;
                    // Empty cells read as the cell's own height and so never block. The counter
                    // counts rays that do meet higher terrain.
                    if (at(surface, sz * width + sx, top) > top + t * rayRise) {
                        blocked++;
                        break;
                    }
                }
            }
            // With four rays the cast comes in quarters: 0, 0.25, 0.5, 0.75 or 1.
            return blocked / (SUN_POINTS.length / 2f);
        }

        /** How much higher the cell stands than the lower of its north and west neighbours, up to one block. */
        private float edge(int cell, float top) {
            // An empty neighbour reads as the cell's own height and adds no edge.
            float rise = top - Math.min(at(surface, cell - width, top), at(surface, cell - 1, top));
            return Math.min(1, Math.max(0, rise));
        }

        /** How much the surrounding terrain rises above the cell, averaged over eight directions. */
        private float occlusion(int cell, float top) {
            if (highest <= top) return 0;
            int width = this.width;
            float occluded = 0;
            for (int r = 0; r < AMBIENT_DIRECTIONS.length; r += 2) {
                int dx = AMBIENT_DIRECTIONS[r], dz = AMBIENT_DIRECTIONS[r + 1];
                float step = (dx != 0 && dz != 0 ? (float) Math.sqrt(2) : 1) * spacing;
                float best = 0;
                for (int i = 1; i <= AMBIENT_REACH; i++) {
                    float rise = at(surface, cell + dz * i * width + dx * i, top) - top;
                    // The rise over distance is a slope. best / (1 + best) maps it into [0, 1), so
                    // a rise of 2 one block away gives 2/3.
                    best = Math.max(best, rise / (i * step));
                }
                occluded += (best / (1 + best));
            }
            return occluded / (AMBIENT_DIRECTIONS.length / 2f);
        }

        /** The water depth over the 3x3 square around a cell, weighted to the centre; empty cells count
         *  as the cell's own depth. */
        private float smoothDepth(int cell) {
            float own = depth[cell];
            float sum = 0;
            int k = 0;
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++, k++) {
                    int c = cell + dz * width + dx;
                    sum += (surface[c] == surface[c] ? depth[c] : own) * DEPTH_WEIGHTS[k];
                }
            // The weights sum to 16, so uniform depth returns unchanged.
            return sum / 16;
        }

        private static byte alpha(float value) {
            // The value is clamped to [0, 1] before scaling. The byte may read as negative, so
            // readers mask it with 0xFF.
            return (byte) Math.round(Math.max(0, Math.min(1, value)) * 255);
        }
    }
}
