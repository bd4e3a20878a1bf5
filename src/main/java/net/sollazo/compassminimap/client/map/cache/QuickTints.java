package net.sollazo.compassminimap.client.map.cache;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * A tint provider for shading one chunk's columns.
 *
 * <p>Biome tints are resolved per 4x4-block cell at the cell's centre column,
 * cached per chunk and resolver, and bilinearly blended per channel between
 * the four cells nearest a block. Cells that fall in an unloaded chunk are
 * clamped to the nearest cell of the current chunk.</p>
 *
 * <p>Everything else is answered by the level. {@link #begin} re-aims the
 * provider at the next chunk.</p>
 */
public final class QuickTints implements BlockAndTintGetter {
    /**
     * All non-tint queries go to this level; begin must run before any other call, since nothing
     * here checks it for null.
     */
    private ClientLevel level;
    /** The current chunk in cell coordinates. */
    private int chunkCellX;
    private int chunkCellZ;
    /** One grid of cell tints per resolver. */
    private final Map<ColorResolver, Long2IntOpenHashMap> cells = new IdentityHashMap<>();
    private final Long2ObjectOpenHashMap<Holder<Biome>> biomes =
            new Long2ObjectOpenHashMap<>();
    // per-colour diagnostics
    private int lookups;
    private ColorResolver lastResolver;
    private int lastTint;
    /**
     * Indexed by corner, in the order getBlockTint samples them: 00, 10, 01, 11.
     */
    private final Holder<Biome>[] lastBiomes = new Holder[4];

    /** Points the provider at a new chunk; cached tints are only valid within one. */
    public void begin(ClientLevel level, int chunkX, int chunkZ) {
        this.level = level;
        // A chunk spans 16 blocks, which is 4 cells, so chunk 3 starts at cell 12 and covers cells
        // 12 to 15.
        this.chunkCellX = chunkX << 2;
        this.chunkCellZ = chunkZ << 2;
        // keep the backing maps and empty them instead of allocating fresh ones
        for (Long2IntOpenHashMap colors : cells.values()) colors.clear();
        biomes.clear();
    }

    /** Resets the per-colour diagnostics. */
    public void beginColor() {
        lookups = 0;
    }

    public int lookups() {
        return lookups;
    }

    public ColorResolver lastResolver() {
        return lastResolver;
    }

    public int lastTint() {
        return lastTint;
    }

    /** The biome the last bilinear sample used at corner {@code 00}, {@code 10},
     *  {@code 01} or {@code 11} (0 to 3). */
    public Holder<Biome> lastBiome(int corner) {
        return lastBiomes[corner];
    }

    /**
     * The cell tint at {@code pos}, bilinearly blended per channel from the
     * four cells surrounding it. Cell {@code I} is sampled at its centre
     * column {@code 4I+2}.
     */
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Subtracting 2 puts cell centres on whole numbers. x=6 gives 1.0 (cell 1, weight 0) and
        // x=8 gives 1.5, halfway to cell 2. x=0 gives -0.5, so x0 is -1 because floor rounds
        // downward.
        double cx = (pos.getX() - 2) / 4.0;
        double cz = (pos.getZ() - 2) / 4.0;
        int x0 = (int) Math.floor(cx);
        int z0 = (int) Math.floor(cz);
        double wx = cx - x0;
        double wz = cz - z0;
        // Cells are 4 blocks tall as well, so the cell Y is the block Y shifted right by 2.
        int cellY = pos.getY() >> 2;

        int c00 = cellColor(resolver, x0, cellY, z0, 0);
        int c10 = cellColor(resolver, x0 + 1, cellY, z0, 1);
        int c01 = cellColor(resolver, x0, cellY, z0 + 1, 2);
        int c11 = cellColor(resolver, x0 + 1, cellY, z0 + 1, 3);

        // Alpha is forced opaque; only the three colour channels are blended from the cell tints.
        int color = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = channel(c00, shift) * (1 - wx) + channel(c10, shift) * wx;
            double bottom = channel(c01, shift) * (1 - wx) + channel(c11, shift) * wx;
            color |= (int) Math.round(top * (1 - wz) + bottom * wz) << shift;
        }
        lookups++;
        lastResolver = resolver;
        lastTint = color;
        return color;
    }

    /** One cell's tint, resolved per resolver at the cell's centre column. */
    private int cellColor(ColorResolver resolver, int cellx, int cellY, int cellz, int corner) {
        // a cell in an unloaded chunk is clamped into the current chunk
        if (level.getChunkSource().getChunkNow(cellx >> 2, cellz >> 2) == null) {
            // Clamps to the four cells of the current chunk. For example, cell 17 becomes 15 when
            // the chunk covers 12 to 15.
            cellx = Math.max(chunkCellX, Math.min(chunkCellX + 3, cellx));
            cellz = Math.max(chunkCellZ, Math.min(chunkCellZ + 3, cellz));
        }
        // The same post-clamp key indexes both the shared biome cache and each resolver's tint
        // map.
        long biomeKey = BlockPos.asLong(cellx, cellY, cellz);
        Holder<Biome> biome = biomes.get(biomeKey);
        if (biome == null) {
            biome = level.getNoiseBiome(cellx, cellY, cellz);
            biomes.put(biomeKey, biome);
        }
        lastBiomes[corner] = biome;
        Long2IntOpenHashMap colors = cells.computeIfAbsent(resolver, r -> new Long2IntOpenHashMap());
        // containsKey is needed because a missing key reads as 0, which is also a valid tint.
        if (colors.containsKey(biomeKey)) return colors.get(biomeKey);
        int color = resolver.getColor(biome.value(), cellx * 4 + 2, cellz * 4 + 2);
        colors.put(biomeKey, color);
        return color;
    }

    private static int channel(int color, int shift) {
        return (color >> shift) & 0xFF;
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        return level.getShade(direction, shaded);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }
}
