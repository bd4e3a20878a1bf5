/*
 * A 20-pixel square button that draws a tinted line icon over the standard button background and
 * shows its label only as a tooltip. Chained setters change the icon, label, selection, danger
 * state and position. Each frame, renderWidget picks the icon color from those flags and the hover
 * state, then draws the frame and icon in one GuiShapes batch that ends with end().
 */
package net.sollazo.compassminimap.client.screen.widget;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.Icons;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * 方形图标按钮：中心画一枚细线图标（{@link Icons}），tooltip 承载文字标题，按钮本身不显示文字。
 * <p>
 * 选中态描一圈 1px 琥珀色框线；禁用时图标转暗灰；danger 把图标换成红色系。
 */
public final class IconButton extends Button {

    /**
     * Buttons are created at 0,0 and placed later with at.
     */
    public static final int SIZE = 20;

    private static final int ICON = 0xFFD8D8D8;
    private static final int ICON_HOVER = 0xFFFFFFFF;
    private static final int ICON_INACTIVE = 0xFF707070;
    private static final int SELECTED = 0xFFF2C14E;
    private static final int DANGER = 0xFFE0564A;
    private static final int DANGER_HOVER = 0xFFFF7A6E;

    private Icons.Icon icon;
    private Component label;
    private boolean selected;
    private boolean danger;

    public IconButton(Component label, Icons.Icon icon, OnPress onPress) {
        // 叙事文本取构造时 label 的副本
        super(0, 0, SIZE, SIZE, Component.empty(), onPress, supplier -> label.copy());
        this.icon = icon;
        this.label = label;
        setTooltip(Tooltip.create(label));
    }

    /** 当前标签。 */
    public Component label() {
        return label;
    }

    /** 换标签，tooltip 一并更新。 */
    public IconButton relabel(Component label) {
        // Only the field and the tooltip follow the new label.
        this.label = label;
        setTooltip(Tooltip.create(label));
        return this;
    }

    public IconButton icon(Icons.Icon icon) {
        this.icon = icon;
        return this;
    }

    public IconButton select(boolean selected) {
        this.selected = selected;
        return this;
    }

    public IconButton danger() {
        // Once set, the danger state cannot be cleared.
        this.danger = true;
        return this;
    }

    public IconButton at(int x, int y) {
        setX(x);
        setY(y);
        return this;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent class draws the standard background; the message is empty, so no text
        // appears.
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        boolean hover = isHoveredOrFocused();
        int glyphColor;
        // Inactive takes priority over danger, which takes priority over the normal colors; hover
        // brightens only active buttons.
        if (!active) {
            glyphColor = ICON_INACTIVE;
        } else if (danger) {
            glyphColor = hover ? DANGER_HOVER : DANGER;
        } else {
            glyphColor = hover ? ICON_HOVER : ICON;
        }
        GuiShapes shapes = GuiShapes.begin(graphics);
        if (selected) {
            float l = getX() + 1;
            float t = getY() + 1;
            float r = getX() + SIZE - 1;
            float b = getY() + SIZE - 1;
            // Four 1-pixel strips, inset by one pixel, form the frame; the side strips skip the
            // top and bottom rows so no pixel is covered twice.
            shapes.rect(l, t, r, t + 1, SELECTED)
                    .rect(l, b - 1, r, b, SELECTED)
                    .rect(l, t + 1, l + 1, b - 1, SELECTED)
                    .rect(r - 1, t + 1, r, b - 1, SELECTED);
        }
        // The icon is centered on the button, 10 pixels in from its top-left corner.
        icon.draw(shapes, getX() + SIZE / 2f, getY() + SIZE / 2f, glyphColor);
        shapes.end();
    }
}
