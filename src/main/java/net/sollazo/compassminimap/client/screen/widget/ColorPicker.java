/*
 * Lets the user pick an opaque color on a saturation/value square and a vertical hue strip,
 * keeping the choice as three HSV floats in 0..1. The constructor turns the initial ARGB into HSV
 * through setColor. renderWidget maps those floats to marker positions, and clicks and drags map
 * pointer positions back through pick, which rewrites the floats and passes color() to the
 * callback. onClick decides once per press whether the square or the strip is being used, so a
 * drag that starts in the square never changes hue, even if it crosses onto the strip.
 */
package net.sollazo.compassminimap.client.screen.widget;

import java.util.function.IntConsumer;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * 颜色选择方块：左侧的大方形做饱和度（横轴，向右趋近纯色）× 明度（纵轴，向下变暗），右侧的窄色带
 * 是色相。接收一个 ARGB 颜色作初值，选择变化时回调不透明的 0xFFRRGGBB 颜色；渐变全部自绘。
 */
public final class ColorPicker extends AbstractWidget {

    /** 色相色带宽度。 */
    private static final int HUE_WIDTH = 10;
    /** 方形与色带之间的间隙。 */
    private static final int GAP = 4;
    private static final int BORDER = 0xFF101010;
    private static final int MARK_LIGHT = 0xFFFFFFFF;
    private static final int MARK_DARK = 0xFF101010;

    private final IntConsumer onChange;
    private float hue;
    private float saturation;
    private float value;
    private boolean draggingHue;

    public ColorPicker(int x, int y, int width, int height, int initialArgb, IntConsumer onChange) {
        super(x, y, width, height, Component.translatable("compassminimap.waypoint.color"));
        this.onChange = onChange;
        // The alpha of the initial color is dropped, and the callback is not fired here.
        setColor(initialArgb);
    }

    /** 取 {@code {hue, saturation, value}}。 */
    public float[] hsv() {
        // Returns a new array on each call, so the caller's copy does not follow later picks.
        return new float[]{hue, saturation, value};
    }

    /** 从 {@link #hsv()} 的结果恢复选择——比从 ARGB 回算更准，颜色不会位移。 */
    public void setHsv(float[] hsv) {
        // Needs at least three elements; the values are stored as given, without clamping, and
        // onChange is not fired.
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
    }

    /** 当前颜色，0xAARRGGBB（alpha 恒为不透明）。 */
    int color() {
        // Mth.hsvToRgb yields only the RGB bits, so the alpha byte is forced to 0xFF here.
        return 0xFF000000 | Mth.hsvToRgb(hue, saturation, value);
    }

    private void setColor(int argb) {
        // Bits above the low 24 are ignored, and each channel is scaled to 0..1.
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        value = max;
        saturation = max == 0 ? 0 : delta / max;
        // This is the usual RGB-to-HSV conversion: pure green (0,1,0) gives max 1 and delta 1, so
        // value 1, saturation 1 and hue (0+2)/6 = 1/3. In the red branch the +1 and %1 wrap
        // negative results into 0..1, so magenta (1,0,1) gives -1/6+1 = 5/6.
        if (delta == 0) {
            hue = 0;
        } else if (max == r) {
            hue = (((g - b) / delta) / 6f + 1f) % 1f;
        } else if (max == g) {
            hue = ((b - r) / delta + 2f) / 6f;
        } else {
            hue = ((r - g) / delta + 4f) / 6f;
        }
    }

    private int squareRight() {
        // Right edge of the saturation/value square: the last HUE_WIDTH pixels hold the hue strip,
        // with GAP pixels between them.
        return getX() + width - HUE_WIDTH - GAP;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getX();
        int top = getY();
        int sqRight = squareRight();
        int sqBottom = top + height;
        int hueLeft = sqRight + GAP;
        int hueRight = getX() + width;
        // The fully saturated, full-brightness color of the current hue, used for the two
        // right-hand corners of the square.
        int pure = 0xFF000000 | Mth.hsvToRgb(hue, 1, 1);

        GuiShapes shapes = GuiShapes.begin(graphics);
        // 方形外框
        shapes.rect(left - 1, top - 1, sqRight + 1, sqBottom + 1, BORDER)
                // 饱和度×明度面板：先横向白→纯色，再叠一层纵向透明→黑
                .rect(left, top, sqRight, sqBottom,
                        0xFFFFFFFF, pure, pure, 0xFFFFFFFF)
                .rect(left, top, sqRight, sqBottom,
                        0, 0, 0xFF000000, 0xFF000000)
                // 色相条外框
                .rect(hueLeft - 1, top - 1, hueRight + 1, sqBottom + 1, BORDER);
        for (int i = 0; i < 6; i++) {
            float y0 = top + height * i / 6f;
            float y1 = top + height * (i + 1) / 6f;
            int c0 = 0xFF000000 | Mth.hsvToRgb(i / 6f, 1, 1);
            // The modulo wraps the end color of the last segment back to hue 0, so the strip runs
            // from red at the top, through all six segments, back to red at the bottom.
            int c1 = 0xFF000000 | Mth.hsvToRgb((i + 1) % 6 / 6f, 1, 1);
            // 单个方块内纵向插值 i/6 → (i+1)/6 的色相
            shapes.rect(hueLeft, y0, hueRight, y1, c0, c0, c1, c1);
        }

        // 方形里的选择点：深色外圈 + 亮色内圈，哪种底色都看得见
        float markX = left + saturation * (sqRight - left);
        // This is the inverse of pick: value 1 sits at the top edge and value 0 at the bottom.
        float markY = top + (1 - value) * height;
        shapes.ring(markX, markY, 2, 3.2f, MARK_DARK).ring(markX, markY, 2.4f, 2.8f, MARK_LIGHT);
        // 色带上的标记：横跨色带的短横线
        float hueMarkY = top + hue * height;
        shapes.rect(hueLeft - 2, hueMarkY - 1.5f, hueRight + 2, hueMarkY + 1.5f, MARK_DARK)
                .rect(hueLeft - 1, hueMarkY - 0.5f, hueRight + 1, hueMarkY + 0.5f, MARK_LIGHT)
                .end();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Anything to the right of the middle of the gap counts as the hue strip.
        draggingHue = mouseX >= squareRight() + GAP / 2.0;
        pick(mouseX, mouseY);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        pick(mouseX, mouseY);
    }

    private void pick(double mouseX, double mouseY) {
        float fy = Mth.clamp((float) (mouseY - getY()) / height, 0, 1);
        if (draggingHue) {
            // Pointer height maps directly to hue, so a press halfway down gives 0.5; the bottom
            // edge is held at 0.999 rather than 1.
            hue = Math.min(fy, 0.999f);
        } else {
            // Horizontal position across the square gives saturation and height gives value, so a
            // press a quarter of the way down sets value to 0.75; pointers outside the widget are
            // clamped to the edges.
            saturation = Mth.clamp((float) (mouseX - getX()) / (squareRight() - getX()), 0, 1);
            value = 1 - fy;
        }
        // Fires on every click and every drag step, even when the color has not changed.
        onChange.accept(color());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }
}
