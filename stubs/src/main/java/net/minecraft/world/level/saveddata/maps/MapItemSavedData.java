// Stand-in for Minecraft's map data: the place, scale, lock and 128x128 colour bytes of one map.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public static final Codec<MapItemSavedData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<MapItemSavedData> parse(DynamicOps<T> ops, T input) {
            // Reads and writes only the fields shown here. Minecraft's map data also keeps banner
            // markers and frame markers, which this stub drops.
            if (!(ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag)) return DataResult.error("Not a compound: " + input);
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getStringOr("dimension", "minecraft:overworld"));
            if (dimension == null) return DataResult.error("Bad dimension " + tag.getStringOr("dimension", ""));
            MapItemSavedData data = new MapItemSavedData(ResourceKey.create(Registries.DIMENSION, dimension),
                    tag.getIntOr("xCenter", 0), tag.getIntOr("zCenter", 0), tag.getByteOr("scale", (byte) 0),
                    tag.getBooleanOr("trackingPosition", true), tag.getBooleanOr("unlimitedTracking", false),
                    tag.getBooleanOr("locked", false));
            byte[] colors = tag.getByteArray("colors").orElse(new byte[0]);
            if (colors.length == data.colors.length) System.arraycopy(colors, 0, data.colors, 0, colors.length);
            return DataResult.success(data);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MapItemSavedData data) {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", data.dimension.location().toString());
            tag.putInt("xCenter", data.centerX);
            tag.putInt("zCenter", data.centerZ);
            tag.putByte("scale", data.scale);
            tag.putBoolean("trackingPosition", data.trackingPosition);
            tag.putBoolean("unlimitedTracking", data.unlimitedTracking);
            tag.putBoolean("locked", data.locked);
            tag.putByteArray("colors", data.colors);
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag));
        }
    };

    public final ResourceKey<Level> dimension;
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final boolean locked;
    public byte[] colors = new byte[128 * 128];

    private MapItemSavedData(ResourceKey<Level> dimension, int centerX, int centerZ, byte scale,
                             boolean trackingPosition, boolean unlimitedTracking, boolean locked) {
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
    }

    /**
     * Marks the whole map dirty without recording which pixels changed, unlike Minecraft, which
     * also tracks the changed area so that it can update the players holding the map.
     */
    public void setColor(int x, int z, byte color) {
        colors[x + z * 128] = color;
        setDirty();
    }
}
