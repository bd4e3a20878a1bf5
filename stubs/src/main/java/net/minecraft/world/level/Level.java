// Stand-in for Minecraft's Level: a dimension's blocks and biomes by chunk, its heights, light, shading and map data.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final ChunkSource chunkSource = new ChunkSource();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public abstract boolean isClientSide();

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** The loaded chunk, or the chunk read for this call when it is not loaded. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunkSource.getChunkNow(x, z);
        return chunk != null ? chunk : readChunk(x, z);
    }

    /** A chunk that is not loaded, as the level's storage holds it. */
    protected abstract LevelChunk readChunk(int x, int z);

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public int getSeaLevel() {
        return 63;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.setBlockState(pos, state) != null;
    }

    /** The first free y above the highest block of this kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    /** Sky light is full above the surface; block light comes from lava. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLayerListener(layer).getLightValue(pos);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** How bright a face is: full on top, darker on the sides, darkest below; full everywhere unshaded. */
    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        switch (direction) {
            case DOWN: return 0.5F;
            case UP: return 1.0F;
            case NORTH:
            case SOUTH: return 0.8F;
            default: return 0.6F;
        }
    }

    /** The stand-in's world has no block entities. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    /** The biome of a 4x4x4 cell (block coordinates shifted right by 2). */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return getChunk(x >> 2, z >> 2).getNoiseBiome(x, y, z);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** The colour of the biome at the position. */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    public abstract MapItemSavedData getMapData(MapId id);

    public abstract void setMapData(MapId id, MapItemSavedData data);

    public abstract MapId getFreeMapId();
}
