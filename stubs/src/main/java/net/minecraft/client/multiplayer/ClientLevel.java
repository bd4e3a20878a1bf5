// Stand-in for Minecraft's ClientLevel: the chunks and entities the server sent, time of day, weather, sky and maps.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    /** The day time a dimension with fixed time always shows: midnight. */
    private static final long FIXED_DAY_TIME = 18000;
    private static final float[] MOON_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();
    private long dayTime = 6000;
    private boolean tickDayTime = true;
    private float rainLevel;
    private float thunderLevel;
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /** A chunk the server has not sent is empty. */
    @Override
    protected LevelChunk readChunk(int x, int z) {
        return new LevelChunk(this, new ChunkPos(x, z));
    }

    /**
     * Takes a chunk the server sent: keeps a copy of its blocks and biomes that belongs to this level, replacing
     * any chunk already held at its position, and returns the copy.
     */
    public LevelChunk addChunk(LevelChunk sent) {
        ChunkPos pos = sent.getPos();
        LevelChunk copy = new LevelChunk(this, pos);
        LevelChunkSection[] sections = copy.getSections();
        for (int i = 0; i < sections.length && i < sent.getSections().length; i++) sections[i] = sent.getSection(i).copy();
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                int qx = (pos.x << 2) + cx, qz = (pos.z << 2) + cz;
                copy.setNoiseBiome(qx, qz, sent.getNoiseBiome(qx, 0, qz));
            }
        }
        chunkSource.add(copy);
        return copy;
    }

    /** Forgets a chunk; returns the chunk that was held, or null. */
    public LevelChunk removeChunk(int x, int z) {
        return chunkSource.remove(x, z);
    }

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableCollection(entities.values());
    }

    /** Shows an entity, replacing one with the same id. */
    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** One game tick: the clock moves on (unless stopped) and a sky flash fades. */
    public void tick() {
        if (tickDayTime) dayTime++;
        if (skyFlashTime > 0) skyFlashTime--;
    }

    /** Where the sun is, 0 at noon, 0.5 at midnight, going round once a day (24000 ticks). */
    public float getTimeOfDay(float partialTick) {
        double time = dimensionType().hasFixedTime() ? FIXED_DAY_TIME : Math.floorMod(dayTime, 24000L) + (tickDayTime ? partialTick : 0);
        double f = time / 24000.0 - 0.25;
        return (float) (f - Math.floor(f));
    }

    /** Full at day, none at night, the change happening around dawn and dusk. */
    private float daylight(float partialTick) {
        return Mth.clamp(Mth.cos(getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    /** The sky's brightness from 0.2 (night, or storm) to 1 (clear day). */
    public float getSkyDarken(float partialTick) {
        float light = daylight(partialTick);
        light *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        light *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return light * 0.8F + 0.2F;
    }

    /** The moon's brightness by phase: full (1) on the first night, new (0) four nights later. */
    public float getMoonBrightness() {
        return MOON_BRIGHTNESS[(int) Math.floorMod(dayTime / 24000L, 8L)];
    }

    /** The biome's sky colour at a place, darkened at night, greyed by rain and storm, lit by a flash (0xAARRGGBB). */
    public int getSkyColor(Vec3 pos, float partialTick) {
        int sky = getBiome(BlockPos.containing(pos)).value().getSkyColor();
        float light = daylight(partialTick);
        float[] rgb = {(sky >> 16 & 0xFF) / 255.0F * light, (sky >> 8 & 0xFF) / 255.0F * light, (sky & 0xFF) / 255.0F * light};
        toGrey(rgb, getRainLevel(partialTick) * 0.75F, 0.6F);
        toGrey(rgb, getThunderLevel(partialTick) * 0.75F, 0.2F);
        if (skyFlashTime > 0) {
            float flash = Mth.clamp((skyFlashTime - partialTick) * 0.45F, 0.0F, 1.0F);
            float[] white = {0.8F, 0.8F, 1.0F};
            for (int i = 0; i < 3; i++) rgb[i] = Mth.lerp(flash, rgb[i], white[i]);
        }
        return 0xFF000000 | channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
    }

    /** Moves a colour toward its own grey (scaled by brightness) by an amount. */
    private static void toGrey(float[] rgb, float amount, float brightness) {
        float grey = (rgb[0] * 0.3F + rgb[1] * 0.59F + rgb[2] * 0.11F) * brightness;
        for (int i = 0; i < 3; i++) rgb[i] = Mth.lerp(amount, rgb[i], grey);
    }

    private static int channel(float value) {
        return Mth.clamp(Math.round(value * 255.0F), 0, 255);
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    /** Ticks left of a lightning flash lighting the sky. */
    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    /** A map the server sent, or null. */
    @Override
    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }

    /** Keeps a map the server sent. */
    @Override
    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id.id(), data);
    }

    /** The id after the highest map this level was sent. */
    @Override
    public MapId getFreeMapId() {
        int next = 0;
        for (int id : maps.keySet()) next = Math.max(next, id + 1);
        return new MapId(next);
    }
}
