package net.sollazo.compassminimap.client.drawing;

import net.sollazo.compassminimap.client.helpers.Icons;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;

/** A drawing tool: its stored id, icon and label. */
@Environment(EnvType.CLIENT)
public enum DrawingTool {
    PEN("pen", DrawingIcons::pen),
    ERASER("eraser", DrawingIcons::eraser),
    LINE("line", DrawingIcons::line),
    ARROW("arrow", DrawingIcons::arrow),
    RECTANGLE("rectangle", DrawingIcons::rectangle),
    ELLIPSE("ellipse", DrawingIcons::ellipse),
    TEXT("text", DrawingIcons::text);

    private final String id;
    private final Icons.Icon icon;

    DrawingTool(String id, Icons.Icon icon) {
        this.id = id;
        this.icon = icon;
    }

    public String id() {
        return id;
    }

    public Icons.Icon icon() {
        return icon;
    }

    public Component label() {
        return Component.translatable("compassminimap.drawing.tool." + id);
    }

    public boolean fillable() {
        return this == RECTANGLE || this == ELLIPSE || this == TEXT;
    }

    /** Tools whose shape is defined by only a start and an end point. */
    public boolean twoPoint() {
        return this == LINE || this == ARROW || this == RECTANGLE || this == ELLIPSE;
    }

    /** The tool for a stored id, or null if unknown; the pen's old id "brush" is read as the pen, the eraser never. */
    public static DrawingTool byId(String id) {
        // "brush" is checked before the loop, so it can never resolve to anything but the pen.
        if (id.equals("brush")) {
            return PEN;
        }
        for (DrawingTool tool : values()) {
            if (tool != ERASER && tool.id.equals(id)) {
                return tool;
            }
        }
        // read treats a null here as a tool from a newer version and skips the entry.
        return null;
    }
}
