package net.sollazo.compassminimap.mapwall.maps;

import java.util.Arrays;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_22;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_9209;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/** Server map data for wall frames: create, check and clear. */
public final class WallMaps {
    /**
     * One map is 128 by 128 pixels, one color byte each.
     */
    private static final int PIXELS = 128 * 128;

    private WallMaps() {}

    /** Creates a locked map with these colors and returns its id. */
    public static int make(MinecraftServer server, class_5321<class_1937> dimension,
                           int centerX, int centerZ, int scale, byte[] colors) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("dimension", dimension.method_29177().toString());
        nbt.method_10569("xCenter", centerX);
        nbt.method_10569("zCenter", centerZ);
        nbt.method_10567("scale", (byte) scale);
        nbt.method_10556("trackingPosition", true);
        nbt.method_10556("unlimitedTracking", false);
        nbt.method_10556("locked", true);
        // The colors are copied, so a later change to the caller's array does not reach the map.
        nbt.method_10570("colors", colors.clone());
        // Map data is always kept on the overworld, whatever the wall's dimension, so ids are
        // shared server-wide. data() looks in the same place.
        class_3218 overworld = server.method_30002();
        class_22 state = class_22.field_56478.parse(class_2509.field_11560, nbt).getOrThrow();
        class_9209 id = overworld.method_17889();
        overworld.method_17890(id, state);
        state.method_80();
        return id.comp_2315();
    }

    /** The map's data, or null when the overworld has none for this id. */
    private static class_22 data(MinecraftServer server, int id) {
        return server.method_30002().method_17891(new class_9209(id));
    }

    /** Whether the map still exists, locked, with exactly this content. */
    public static boolean shows(MinecraftServer server, int id, class_5321<class_1937> dimension,
                                int centerX, int centerZ, int scale, byte[] colors) {
        class_22 state = data(server, id);
        // Colors are compared by content. A map that was unlocked or moved no longer counts as
        // showing the wall.
        return state != null && state.field_17403 && state.field_118.equals(dimension)
                && state.field_116 == centerX && state.field_115 == centerZ
                && state.field_119 == scale && Arrays.equals(state.field_122, colors);
    }

    /** Resets every pixel of the map to 0. */
    public static void clear(MinecraftServer server, int id) {
        class_22 data = data(server, id);
        // A missing map or one with an unexpected pixel count is left alone, so x + z * 128 always
        // stays in range.
        if (data == null || data.field_122.length != PIXELS) return;
        for (int z = 0; z < 128; z++)
            for (int x = 0; x < 128; x++)
                if (data.field_122[x + z * 128] != 0) data.method_32370(x, z, (byte) 0);
        data.method_80();
    }

    /** The filled map item for a map id, named by its row and column. */
    public static class_1799 item(int id, int row, int col) {
        var stack = new class_1799(class_1802.field_8204);
        // Row and column come from rowCol, so a frame it does not find is named 0,0.
        var name = class_2561.method_48322("compassminimap.mapwall.item_name", "Map %s,%s", row, col)
                .method_27694(style -> style.method_10978(false));
        stack.method_57379(class_9334.field_49646, new class_9209(id));
        stack.method_57379(class_9334.field_49631, name);
        return stack;
    }
}
