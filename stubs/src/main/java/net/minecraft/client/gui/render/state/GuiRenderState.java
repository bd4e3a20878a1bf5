// Stand-in for Minecraft's GuiRenderState: keeps everything a frame's GuiGraphics drew, in order, so it can be read back.
package net.minecraft.client.gui.render.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiRenderState {
    /**
     * One thing drawn. Positions are final screen positions (after the pose); {@code scissor} is
     * the scissor area in force when it was drawn, or null.
     */
    public sealed interface Drawn permits Text, Fill, Gradient, Blit, Item, Element, TooltipText {
    }

    /** A string drawn at (x, y), the top left of its first character. */
    public record Text(String text, float x, float y, int color, boolean shadow, ScreenRectangle scissor) implements Drawn {
    }

    public record Fill(float x0, float y0, float x1, float y1, int color, ScreenRectangle scissor) implements Drawn {
    }

    /** A rectangle shading from {@code colorTop} down to {@code colorBottom}. */
    public record Gradient(float x0, float y0, float x1, float y1, int colorTop, int colorBottom,
                           ScreenRectangle scissor) implements Drawn {
    }

    /** A textured rectangle: part (u0, v0)-(u1, v1), as fractions, of {@code texture}. */
    public record Blit(ResourceLocation texture, float x0, float y0, float x1, float y1,
                       float u0, float v0, float u1, float v1, ScreenRectangle scissor) implements Drawn {
    }

    /** An item icon whose 16 x 16 box starts at (x, y). */
    public record Item(ItemStack stack, float x, float y, ScreenRectangle scissor) implements Drawn {
    }

    /** An element submitted whole. */
    public record Element(GuiElementRenderState state) implements Drawn {
    }

    /** A tooltip asked for at the mouse position (x, y). */
    public record TooltipText(String text, int x, int y) implements Drawn {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public GuiRenderState() {
    }

    public void submitGuiElement(GuiElementRenderState state) {
        drawn.add(new Element(state));
    }

    public void add(Drawn entry) {
        drawn.add(entry);
    }

    /** Everything drawn since the last reset, in order. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    public void reset() {
        drawn.clear();
    }
}
