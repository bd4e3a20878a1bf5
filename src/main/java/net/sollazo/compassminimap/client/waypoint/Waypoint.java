/*
 * Immutable waypoint value that normalizes every field as it is built. The compact constructor
 * cleans the name, clamps the coordinates, falls back to the overworld for a bad dimension id,
 * forces an opaque alpha and keeps only parseable icon ids in the minecraft namespace. The
 * with-methods go back through that constructor, so edited copies are normalized the same way.
 * cleanName is public so the sharing code can sanitize names read from chat, while label and
 * colorLabel build display text for distance and palette color.
 */
package net.sollazo.compassminimap.client.waypoint;

import java.util.Optional;
import java.util.UUID;

import net.sollazo.compassminimap.client.compat.Compat;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public record Waypoint(UUID id, String name, int x, int y, int z,
                       String dimension, int color, boolean death, String icon) {
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_HORIZONTAL = 30_000_000;
    public static final int MAX_VERTICAL = 4096;
    private static final int MAX_DIMENSION_LENGTH = 128;
    private static final String DEFAULT_DIMENSION = "minecraft:overworld";
    private static final int MAX_ICON_LENGTH = 128;

    /**
     * COLORS and COLOR_NAMES are parallel arrays matched by index, so colorLabel needs them to
     * keep the same length and order.
     */
    public static final int[] COLORS = {
            0xFFE0634A, 0xFFF0A040, 0xFFF2D34E, 0xFF6BCB5A,
            0xFF4EC9D9, 0xFF5A8CF0, 0xFFB46BE0, 0xFFF2F2F2};
    public static final String[] COLOR_NAMES = {
            "red", "orange", "yellow", "green", "cyan", "blue", "purple", "white"};

    public Waypoint {
        name = cleanName(name);
        x = Math.max(-MAX_HORIZONTAL, Math.min(MAX_HORIZONTAL, x));
        y = Math.max(-MAX_VERTICAL, Math.min(MAX_VERTICAL, y));
        z = Math.max(-MAX_HORIZONTAL, Math.min(MAX_HORIZONTAL, z));
        if (dimension == null || dimension.isBlank() || dimension.length() > MAX_DIMENSION_LENGTH) {
            dimension = DEFAULT_DIMENSION;
        }
        // Forcing the top byte stores 0x00FF0000 as 0xFFFF0000, so stored colors compare equal to
        // the opaque palette entries.
        color |= 0xFF000000;
        ResourceLocation iconId = icon == null || icon.length() > MAX_ICON_LENGTH
                ? null : ResourceLocation.tryParse(icon);
        // An icon that is null, longer than 128 chars, unparseable or outside the minecraft
        // namespace becomes the empty string, which iconItem treats as no icon.
        icon = iconId == null || !iconId.getNamespace().equals("minecraft") ? "" : iconId.toString();
    }

    public Waypoint(UUID id, String name, int x, int y, int z, String dimension, int color, boolean death) {
        this(id, name, x, y, z, dimension, color, death, "");
    }

    public Optional<Item> iconItem() {
        // Death waypoints never show an item icon, even when one is stored.
        if (icon.isEmpty() || death) return Optional.empty();
        return BuiltInRegistries.ITEM.getOptional(Compat.parseId(icon)).filter(item -> item != Items.AIR);
    }

    public static String cleanName(String name) {
        if (name == null) return "?";
        StringBuilder clean = new StringBuilder(Math.min(name.length(), MAX_NAME_LENGTH * 2));
        // Collection stops once the buffer holds 64 chars, twice the final limit, and the excess
        // is trimmed below.
        final int scanLimit = MAX_NAME_LENGTH * 2;
        boolean space = false;
        for (int i = 0; i < name.length() && clean.length() < scanLimit; i++) {
            char c = name.charAt(i);
            // skip formatting codes together with their code character
            if (c == '§') { i++; continue; }
            if (Character.isISOControl(c) && !Character.isWhitespace(c)) continue;
            // Whitespace runs collapse to one space, which is written only before a later visible
            // char, so leading and trailing whitespace vanish: "  a \t b  " gives "a b".
            if (Character.isWhitespace(c)) {
                space = clean.length() > 0;
                continue;
            }
            if (space) { clean.append(' '); space = false; }
            clean.append(c);
        }
        // If the 32nd char is a high surrogate, a cut at 32 would split a surrogate pair, so the
        // cut moves to 31.
        int end = clean.length() > MAX_NAME_LENGTH
                && Character.isHighSurrogate(clean.charAt(MAX_NAME_LENGTH - 1))
                ? MAX_NAME_LENGTH - 1 : MAX_NAME_LENGTH;
        String result = clean.length() > MAX_NAME_LENGTH
                ? clean.substring(0, end).strip() : clean.toString();
        // A name that ends up empty, for example one made only of formatting codes, becomes "?".
        return result.isEmpty() ? "?" : result;
    }

    public Waypoint withName(String newName) {
        return new Waypoint(id, newName, x, y, z, dimension, color, death, icon);
    }

    public Waypoint withColor(int newColor) {
        return new Waypoint(id, name, x, y, z, dimension, newColor, death, icon);
    }

    public Waypoint withIcon(String newIcon) {
        return new Waypoint(id, name, x, y, z, dimension, color, death, newIcon);
    }

    public Component label(Vec3 from) {
        // Adding 0.5 to x and z measures to the block center, while y is not offset; dx 3, dy 0,
        // dz 4 gives a distance of 5.
        double dx = (x + 0.5) - from.x, dy = y - from.y, dz = (z + 0.5) - from.z;
        long distance = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        return Component.translatable("compassminimap.waypoint.label", name, distance);
    }

    public static Component colorLabel(int argb) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == (argb | 0xFF000000)) {
                return Component.translatable("compassminimap.color." + COLOR_NAMES[i]);
            }
        }
        // A color outside the palette is shown as the hex of its RGB part, so 0xFF123456 gives
        // "#123456".
        return Component.literal(String.format("#%06X", argb & 0xFFFFFF));
    }

}
