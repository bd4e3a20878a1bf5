/*
 * Builds colour and glow texels for terrain tiles and uploads them into a Level's two atlases.
 * drawBaseChunk fills a 16x16 corner of the scratch images, one texel per block column, and
 * uploads it into its chunk's quarter-cell of the tile's slot. drawCoarseTile samples four columns
 * per texel over a padded area and averages heights, water and colour. It feeds the averages into
 * the shared TerrainLight.Grid to get shadow and sunlight, then shades and uploads a full 64x64
 * cell. The scratch images from TileImages are reused by every call, so their contents only matter
 * until that call's upload.
 */
package net.sollazo.compassminimap.client.map.tiles;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.sollazo.compassminimap.client.map.color.HeightColors;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;

/**
 * Draws base and coarse map tiles into the level atlases.
 */
@Environment(EnvType.CLIENT)
final class BaseTilePainter {

    private final BlockSprites sprites;
    private final TileImages images;
    /**
     * Reused by every coarse tile; drawCoarseTile resets it to the padded size before filling it.
     */
    private final TerrainLight.Grid grid = new TerrainLight.Grid();

    BaseTilePainter(BlockSprites sprites, TileImages images) {
        this.sprites = sprites;
        this.images = images;
    }

    /** One base-level chunk, one texel per block column. */
    void drawBaseChunk(MapSource cache, Level base, Tile tile, int cx, int cz, MapFilter filter, ColumnColors.Palette palette) {
        ChunkTile map = cache.tileAt(cx, cz);
        // The HEIGHT filter swaps palette colours for elevation colours and uses ground light in
        // place of surface light.
        boolean contours = filter == MapFilter.HEIGHT;
        // A chunk missing from the cache gets no light, and the null map is still passed to the
        // colour helpers for each column.
        TerrainLight.Light light = map == null ? null
                : (contours ? cache.groundLightAt(cx, cz) : cache.lightAt(cx, cz));
        int sea = cache.seaLevel();
        NativeImage texels = images.scratch();
        NativeImage glow = images.scratchGlow();
        for (int lz = 0; lz < 16; lz++) {
            int wz = (cz << 4) + lz;
            for (int lx = 0; lx < 16; lx++) {
                int wx = (cx << 4) + lx;
                int abgr = contours ? HeightColors.column(cache, map, light, wx, wz, sea)
                        : ColumnColors.lit(map, light, wx, wz, palette, sprites);
                Compat.setPixelABGR(texels, lx, lz, filter == MapFilter.MONOCHROME ? ColumnColors.grey(abgr) : abgr);
                Compat.setPixelABGR(glow, lx, lz, Atmosphere.glowTexel(map, wx, wz));
            }
        }
        // The slot picks a 64-texel cell in an atlas with perSide cells per row, and cx & 3 picks
        // the chunk within that cell; with slot 5, perSide 4 and cx 7, px = 1 * 64 + 3 * 16 = 112.
        int px = (tile.slot % base.perSide) * 64 + (cx & 3) * 16;
        int pz = (tile.slot / base.perSide) * 64 + (cz & 3) * 16;
        // The colour and glow scratch images go to the level's two separate textures, each bound
        // just before its upload.
        CompatGl.bindTexture(base.colour);
        Compat.uploadPart(texels, 0, 0, px, pz, 16, 16);
        CompatGl.bindTexture(base.glow);
        Compat.uploadPart(glow, 0, 0, px, pz, 16, 16);
    }

    /**
     * One coarse tile, each texel covering {@code texelBlocks} columns a side
     * and averaging four sample columns of that area.
     */
    void drawCoarseTile(MapSource cache, Level level, Tile tile, MapFilter filter, ColumnColors.Palette palette) {
        int step = level.texelBlocks;
        // The sample grid extends COARSE_PAD texels past every tile edge so the light grid has
        // neighbours at the border; only the inner 64x64 core gets colour and glow.
        int mapped = 64 + MapTiles.COARSE_PAD * 2;
        this.grid.reset(mapped, mapped, MapTiles.COARSE_PAD, step);
        // Samples sit at a quarter and three quarters of each texel's span; with step 8 the
        // offsets are 2 and 6, and with step 2 they are 0 and 1.
        int near = step / 4;
        int far = step * 3 / 4;
        int[] coverColour = new int[4096];
        int[] coverGlow = new int[4096];
        boolean contours = filter == MapFilter.HEIGHT;
        int sea = cache.seaLevel();
        float[] elevations = contours ? new float[mapped * mapped] : null;
        float[] depth = contours ? new float[mapped * mapped] : null;
        for (int tz = 0; tz < mapped; tz++) {
            int bz = (tile.z * 64 + tz - MapTiles.COARSE_PAD) * step;
            boolean inCoreZ = tz >= MapTiles.COARSE_PAD && tz < MapTiles.COARSE_PAD + 64;
            for (int tx = 0; tx < mapped; tx++) {
                int bx = (tile.x * 64 + tx - MapTiles.COARSE_PAD) * step;
                boolean core = inCoreZ && tx >= MapTiles.COARSE_PAD && tx < MapTiles.COARSE_PAD + 64;
                float top = 0;
                float bottom = 0;
                float wet = 0;
                int samples = 0;
                int floored = 0;
                int colours = 0;
                int cb = 0;
                int cg = 0;
                int cr = 0;
                int alpha = 0;
                int glows = 0;
                float groundSum = 0;
                int dryColumns = 0;
                int wetColumns = 0;
                // Bit 0 of s picks the x offset and s < 2 picks the z offset, giving (near, near),
                // (far, near), (near, far) and (far, far).
                for (int s = 0; s < 4; s++) {
                    int scx = bx + ((s & 1) == 0 ? near : far);
                    int scz = bz + (s < 2 ? near : far);
                    // Shifting by 4 turns block coordinates into chunk coordinates, rounding down
                    // for negative values.
                    ChunkTile map = cache.tileAt(scx >> 4, scz >> 4);
                    if (map == null) continue;
                    int i = ChunkTile.index(scx, scz);
                    int h = map.surface[i];
                    // Columns with no surface or a zero colour id add nothing, not even to the
                    // sample count.
                    if (h == Integer.MIN_VALUE || map.colorIds[i] == 0) continue;
                    int depthHere = map.waterDepth[i] & 0xFF;
                    boolean floor = map.floorStates[i] != null;
                    samples++;
                    // In contour mode a dry column's top is its ground plus one and its ground
                    // joins the elevation average; otherwise the surface value is divided by 16.
                    if (contours && depthHere == 0) {
                        dryColumns++;
                        groundSum += map.ground[i];
                        top += map.ground[i] + 1;
                    } else {
                        if (depthHere > 0) wetColumns++;
                        top += h / 16f;
                    }
                    // A wet column's bottom is the water floor, heights minus depth plus one; a
                    // dry column's bottom equals its top.
                    bottom += depthHere > 0 ? map.heights[i] - depthHere + 1 : h / 16f;
                    wet += depthHere;
                    floored += floor ? 1 : 0;
                    // Padding texels only feed the light grid, so colour and glow are gathered for
                    // core texels alone.
                    if (core) {
                        int unlit = contours ? 0
                                : ColumnColors.unlit(map, scx, scz, palette, sprites,
                                        Math.round(TerrainLight.clarity(depthHere, floor) * 255f));
                        if (unlit != 0) {
                            // The low byte of an ABGR value is red, so the channels are summed
                            // separately and colourless samples stay out of the average.
                            cr += unlit & 0xFF;
                            cg += (unlit >> 8) & 0xFF;
                            cb += (unlit >> 16) & 0xFF;
                            colours++;
                        }
                        int g = Atmosphere.glowTexel(map, scx, scz);
                        if (g != 0) {
                            alpha += g >>> 24;
                            glows++;
                        }
                    }
                }
                // A texel with no usable sample is left as reset in the grid; it counts as floored
                // when at least half its samples are, so 1 of 2 is floored.
                if (samples > 0)
                    this.grid.set(tz * mapped + tx, top / samples, bottom / samples, wet / samples, floored * 2 >= samples);
                if (contours) {
                    // NaN marks a texel as water or empty: no dry samples, or more wet than dry,
                    // with ties going to dry; land elevation is measured from sea level.
                    elevations[tz * mapped + tx] = dryColumns > 0 && dryColumns >= wetColumns
                            ? groundSum / dryColumns - sea : Float.NaN;
                    // Depth is averaged over wet samples only, so one wet sample at depth 6 among
                    // dry ones gives 6.
                    depth[tz * mapped + tx] = wetColumns > 0 ? wet / wetColumns : 0f;
                }
                if (core) {
                    int texel = (tz - MapTiles.COARSE_PAD) * 64 + (tx - MapTiles.COARSE_PAD);
                    // Channel averages truncate, and the result is fully opaque whenever at least
                    // one sample gave colour.
                    coverColour[texel] = colours == 0 ? 0
                            : 0xFF000000 | (cb / colours << 16) | (cg / colours << 8) | (cr / colours);
                    // Glow keeps white RGB and carries the averaged alpha of the samples that
                    // glow.
                    coverGlow[texel] = glows == 0 ? 0 : (alpha / glows << 24) | 0xFFFFFF;
                }
            }
        }
        byte[] shadow = new byte[4096];
        byte[] sunlit = new byte[4096];
        byte[] clear = new byte[4096];
        // Fills shadow and sunlit bytes for the 4096 core texels, indexed like coverColour.
        this.grid.compute(MapTiles.COARSE_PAD, shadow, sunlit, clear);

        NativeImage texels = images.scratch();
        NativeImage glow = images.scratchGlow();
        // The contour spacing doubles per level above 1: levels 0 and 1 use CONTOUR, level 3 uses
        // CONTOUR * 4.
        int topoInterval = HeightColors.CONTOUR << Math.max(0, level.index - 1);
        for (int i = 0; i < 4096; i++) {
            int abgr = coverColour[i];
            if (contours) {
                // Turns a core texel index into its index in the padded grid; gi - mapped and gi -
                // 1 are the grid neighbours one row up and one column left.
                int gi = (i / 64 + MapTiles.COARSE_PAD) * mapped + (i % 64 + MapTiles.COARSE_PAD);
                float land = elevations[gi];
                // False only for NaN, sending water and empty texels to the depth branch.
                if (land == land) {
                    int contoured = HeightColors.contour(HeightColors.land(land),
                            land, elevations[gi - mapped], elevations[gi - 1], topoInterval);
                    abgr = ColumnColors.shade(ColumnColors.abgr(contoured), shadow[i] & 0xFF, sunlit[i] & 0xFF);
                } else {
                    // Water is coloured by its average depth, and a texel with no water stays
                    // transparent at 0.
                    abgr = depth[gi] > 0 ? ColumnColors.abgr(HeightColors.water(depth[gi])) : 0;
                }
            } else if (abgr != 0) {
                abgr = ColumnColors.shade(abgr, shadow[i] & 0xFF, sunlit[i] & 0xFF);
            }
            // Empty texels stay 0 so they remain transparent after greying.
            if (filter == MapFilter.MONOCHROME && abgr != 0) abgr = ColumnColors.grey(abgr);
            Compat.setPixelABGR(texels, i % 64, i / 64, abgr);
            Compat.setPixelABGR(glow, i % 64, i / 64, coverGlow[i]);
        }
        // A coarse tile fills its whole 64x64 cell, unlike the 16x16 chunk upload at the base
        // level.
        int px = (tile.slot % level.perSide) * 64;
        int pz = (tile.slot / level.perSide) * 64;
        CompatGl.bindTexture(level.colour);
        Compat.uploadPart(texels, 0, 0, px, pz, 64, 64);
        CompatGl.bindTexture(level.glow);
        Compat.uploadPart(glow, 0, 0, px, pz, 64, 64);
    }
}
