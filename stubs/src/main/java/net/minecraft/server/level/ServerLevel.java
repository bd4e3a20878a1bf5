// Stand-in for Minecraft's ServerLevel: a generated dimension with chunks loaded around players and map data on disk.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelResource;
import standin.Terrain;

public class ServerLevel extends Level {
    /** Chunks within this many chunks of a player stay loaded. */
    public static final int VIEW_DISTANCE = 6;

    private final MinecraftServer server;
    private final Terrain terrain;
    private final Long2ObjectMap<Map<BlockPos, BlockState>> edits = new Long2ObjectOpenHashMap<>();
    /** The chunks generated so far, which the world's storage holds from then on. */
    private final LongSet generated = LongSets.synchronize(new LongOpenHashSet());
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId = -1;
    private List<Entity> entities;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Terrain terrain) {
        super(dimension, type);
        this.server = server;
        this.terrain = terrain;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.serverLevel() == this) list.add(player);
        return list;
    }

    /** A chunk as the world holds it: generated from the seed with the blocks changed since. */
    @Override
    protected LevelChunk readChunk(int x, int z) {
        generated.add(ChunkPos.asLong(x, z));
        LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
        terrain.fill(chunk);
        Map<BlockPos, BlockState> changed = edits.get(ChunkPos.asLong(x, z));
        if (changed != null) changed.forEach(chunk::setBlockState);
        return chunk;
    }

    /**
     * A chunk at least at this status: the loaded one, else with load set the one in storage, where a generated chunk
     * comes wrapped in an ImposterProtoChunk and one never generated comes back empty, as no more is generated.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk loaded = chunkSource.getChunkNow(x, z);
        if (loaded != null || !load) return loaded;
        return generated.contains(ChunkPos.asLong(x, z)) ? new ImposterProtoChunk(readChunk(x, z)) : new ProtoChunk(new ChunkPos(x, z), this);
    }

    @Override
    public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
        edits.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), k -> new HashMap<>()).put(pos.immutable(), state);
        super.setBlockState(pos, state, flags);
        for (ServerPlayer player : players()) player.blockChanged(pos, state);
        return true;
    }

    /** A place on land near the origin; on a world with no land above the sea (a flat one), the origin. */
    public BlockPos getSharedSpawnPos() {
        for (int r = 0; r <= 256; r += 8) {
            for (int x = -r; x <= r; x += 8) {
                int y = getHeight(Heightmap.Types.WORLD_SURFACE, x, r);
                if (y > getSeaLevel() + 1) return new BlockPos(x, y, r);
            }
        }
        return new BlockPos(0, getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0);
    }

    /**
     * The entities here besides the players: in the overworld a pig, a creeper and a dropped diamond a few blocks from
     * the spawn, placed when first asked for.
     */
    public List<Entity> entities() {
        if (entities == null) {
            entities = new ArrayList<>();
            if (dimension() == Level.OVERWORLD) {
                BlockPos spawn = getSharedSpawnPos();
                place(EntityType.PIG.create(this, EntitySpawnReason.LOAD), spawn, 6, 4);
                place(EntityType.CREEPER.create(this, EntitySpawnReason.LOAD), spawn, -5, 7);
                ItemEntity diamond = EntityType.ITEM.create(this, EntitySpawnReason.LOAD);
                diamond.setItem(new ItemStack(Items.DIAMOND));
                place(diamond, spawn, 3, -5);
            }
        }
        return entities;
    }

    /** Stands the entity on the ground at an offset from a place. */
    private void place(Entity entity, BlockPos from, int dx, int dz) {
        int x = from.getX() + dx, z = from.getZ() + dz;
        entity.snapTo(x + 0.5, getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z + 0.5, 0, 0);
        entities.add(entity);
    }

    /** Loads the chunks near players and unloads the rest. */
    public void tick() {
        Set<Long> wanted = new HashSet<>();
        for (ServerPlayer player : players()) {
            int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) wanted.add(ChunkPos.asLong(cx + dx, cz + dz));
            }
        }
        for (LevelChunk chunk : chunkSource.loaded()) {
            if (!wanted.remove(chunk.getPos().toLong())) chunkSource.remove(chunk.getPos().x, chunk.getPos().z);
        }
        for (long key : wanted) chunkSource.add(readChunk(ChunkPos.getX(key), ChunkPos.getZ(key)));
    }

    private Path dataDir() {
        return server.getWorldPath(LevelResource.ROOT).resolve("data");
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        return maps.computeIfAbsent(id.id(), key -> {
            CompoundTag tag = read(id.key());
            return tag == null ? null : MapItemSavedData.CODEC.parse(NbtOps.INSTANCE, tag.getCompoundOrEmpty("data")).getOrThrow();
        });
    }

    @Override
    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id.id(), data);
    }

    @Override
    public MapId getFreeMapId() {
        if (nextMapId < 0) {
            CompoundTag counts = read("idcounts");
            nextMapId = counts == null ? 0 : counts.getCompoundOrEmpty("data").getIntOr("map", -1) + 1;
        }
        return new MapId(nextMapId++);
    }

    /** Writes the changed maps and the map counter. */
    public void save() {
        try {
            for (Map.Entry<Integer, MapItemSavedData> e : maps.entrySet()) {
                if (e.getValue() == null || !e.getValue().isDirty()) continue;
                write(new MapId(e.getKey()).key(), MapItemSavedData.CODEC.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
                e.getValue().setDirty(false);
            }
            if (nextMapId > 0) {
                CompoundTag counts = new CompoundTag();
                counts.putInt("map", nextMapId - 1);
                write("idcounts", counts);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CompoundTag read(String name) {
        Path file = dataDir().resolve(name + ".dat");
        try {
            return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(String name, Tag data) throws IOException {
        Files.createDirectories(dataDir());
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        NbtIo.writeCompressed(root, dataDir().resolve(name + ".dat"));
    }
}
