package net.sollazo.compassminimap.mapwall.maps;

import java.util.Arrays;

import net.sollazo.compassminimap.net.WallProtocol;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;

/** Server map data for wall frames: create, check and clear. */
public final class WallMaps {
    /**
     * One map is 128 by 128 pixels, one color byte each.
     */
    private static final int PIXELS = WallProtocol.MAP_PIXELS * WallProtocol.MAP_PIXELS;

    private WallMaps() {}

    /** Creates a locked map with these colors and returns its id. */
    public static int make(MinecraftServer server, ResourceKey<Level> dimension,
                           int centerX, int centerZ, int scale, byte[] colors) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("dimension", dimension.location().toString());
        nbt.putInt("xCenter", centerX);
        nbt.putInt("zCenter", centerZ);
        nbt.putByte("scale", (byte) scale);
        nbt.putBoolean("trackingPosition", true);
        nbt.putBoolean("unlimitedTracking", false);
        nbt.putBoolean("locked", true);
        // The colors are copied, so a later change to the caller's array does not reach the map.
        nbt.putByteArray("colors", colors.clone());
        // Map data is always kept on the overworld, whatever the wall's dimension, so ids are
        // shared server-wide. data() looks in the same place.
        ServerLevel overworld = server.overworld();
        MapItemSavedData state = MapItemSavedData.CODEC.parse(NbtOps.INSTANCE, nbt).getOrThrow();
        MapId id = overworld.getFreeMapId();
        overworld.setMapData(id, state);
        state.setDirty();
        return id.id();
    }

    /** The map's data, or null when the overworld has none for this id. */
    private static MapItemSavedData data(MinecraftServer server, int id) {
        return server.overworld().getMapData(new MapId(id));
    }

    /** Whether the map still exists, locked, with exactly this content. */
    public static boolean shows(MinecraftServer server, int id, ResourceKey<Level> dimension,
                                int centerX, int centerZ, int scale, byte[] colors) {
        MapItemSavedData state = data(server, id);
        // Colors are compared by content. A map that was unlocked or moved no longer counts as
        // showing the wall.
        return state != null && state.locked && state.dimension.equals(dimension)
                && state.centerX == centerX && state.centerZ == centerZ
                && state.scale == scale && Arrays.equals(state.colors, colors);
    }

    /** Resets every pixel of the map to 0. */
    public static void clear(MinecraftServer server, int id) {
        MapItemSavedData data = data(server, id);
        // A missing map or one with an unexpected pixel count is left alone, so x + z * 128 always
        // stays in range.
        if (data == null || data.colors.length != PIXELS) return;
        for (int z = 0; z < WallProtocol.MAP_PIXELS; z++)
            for (int x = 0; x < WallProtocol.MAP_PIXELS; x++)
                if (data.colors[x + z * WallProtocol.MAP_PIXELS] != 0) data.setColor(x, z, (byte) 0);
        data.setDirty();
    }

    /** The filled map item for a map id, named by its row and column. */
    public static ItemStack item(int id, int row, int col) {
        var stack = new ItemStack(Items.FILLED_MAP);
        // Row and column come from rowCol, so a frame it does not find is named 0,0.
        var name = Component.translatableWithFallback("compassminimap.mapwall.item_name", "Map %s,%s", row, col)
                .withStyle(style -> style.withItalic(false));
        stack.set(DataComponents.MAP_ID, new MapId(id));
        stack.set(DataComponents.CUSTOM_NAME, name);
        return stack;
    }
}
