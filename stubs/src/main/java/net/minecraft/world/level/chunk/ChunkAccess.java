// Stand-in for Minecraft's ChunkAccess: a 16-wide column of sections with heights found by scanning down, and biomes per 4x4 cell.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import standin.Terrain;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    /** The biome of each 4x4-column cell, x + 4 * z; null reads as plains. */
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[16];

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getMinY() {
        return heightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return heightAccessor.getHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /** The biome at a cell position (block coordinates shifted right by 2); the same for every height. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        Holder<Biome> biome = biomes[(x & 3) + 4 * (z & 3)];
        return biome != null ? biome : Terrain.defaultBiome();
    }

    /** Sets the biome of the cell column at cell position (x, z). */
    public void setNoiseBiome(int x, int z, Holder<Biome> biome) {
        biomes[(x & 3) + 4 * (z & 3)] = biome;
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        return sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
    }

    /** The y of the highest block of this kind in the column (local x and z), or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            int base = getSectionYFromSectionIndex(i) << 4;
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque(sections[i].getBlockState(x & 15, y, z & 15))) return base + y;
            }
        }
        return getMinY() - 1;
    }
}
