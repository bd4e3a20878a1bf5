// Stand-in for Minecraft's GuiGraphics: records what is drawn, in order, into its GuiRenderState instead of rasterising it.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Public as a host's access widener makes it. */
    public final ScissorStack scissorStack = new ScissorStack();
    /** Public as a host's access widener makes it. */
    public final GuiRenderState guiRenderState;

    public GuiGraphics(Minecraft minecraft, GuiRenderState renderState) {
        this.minecraft = minecraft;
        this.guiRenderState = renderState;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(x, y, new Vector2f());
    }

    // ------------------------------------------------------------------ text

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // As in the game, text whose colour has no alpha at all is not drawn, nor is empty text.
        if (text.isEmpty() || (color >>> 24) == 0) return;
        Vector2f p = at(x, y);
        guiRenderState.add(new GuiRenderState.Text(text, p.x, p.y, color, shadow, scissorStack.peek()));
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        drawString(font, out.toString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text) / 2, y, color, true);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        guiRenderState.add(new GuiRenderState.TooltipText(text.getString(), x, y));
    }

    // ---------------------------------------------------------------- shapes

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector2f a = at(Math.min(x0, x1), Math.min(y0, y1));
        Vector2f b = at(Math.max(x0, x1), Math.max(y0, y1));
        guiRenderState.add(new GuiRenderState.Fill(Math.min(a.x, b.x), Math.min(a.y, b.y),
                Math.max(a.x, b.x), Math.max(a.y, b.y), color, scissorStack.peek()));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        Vector2f a = at(x0, y0);
        Vector2f b = at(x1, y1);
        guiRenderState.add(new GuiRenderState.Gradient(Math.min(a.x, b.x), Math.min(a.y, b.y),
                Math.max(a.x, b.x), Math.max(a.y, b.y), colorTop, colorBottom, scissorStack.peek()));
    }

    /** A one-pixel frame just inside the rectangle, as four fills. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * Draws the part of {@code texture} (of size textureWidth x textureHeight) starting at (u, v)
     * and uWidth x vHeight big into the rectangle at (x, y) of width x height.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + width, y + height);
        guiRenderState.add(new GuiRenderState.Blit(texture, Math.min(a.x, b.x), Math.min(a.y, b.y),
                Math.max(a.x, b.x), Math.max(a.y, b.y), u / textureWidth, v / textureHeight,
                (u + uWidth) / textureWidth, (v + vHeight) / textureHeight, scissorStack.peek()));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector2f p = at(x, y);
        guiRenderState.add(new GuiRenderState.Item(stack, p.x, p.y, scissorStack.peek()));
    }

    // --------------------------------------------------------------- scissor

    /** Clips what follows to the rectangle (in the current pose), inside any scissor already set. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(pose));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    /** The nested scissor areas; the top one is the overlap of all pushed. */
    public static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle area) {
            ScreenRectangle top = stack.peekLast();
            if (top != null) {
                ScreenRectangle overlap = area.intersection(top);
                area = overlap != null ? overlap : new ScreenRectangle(area.left(), area.top(), 0, 0);
            }
            stack.addLast(area);
            return area;
        }

        public void pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
        }

        /** The scissor in force, or null when none is. */
        public ScreenRectangle peek() {
            return stack.peekLast();
        }
    }
}
