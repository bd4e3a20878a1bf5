/*
 * Lays out and draws a small titled menu panel beside an anchor point, and reports which entry a
 * point falls on; input handling is left to the caller. The constructor fixes the panel bounds
 * once, from the text widths and the entry count. contains, entryAt, entryCenter and draw all
 * derive row positions from those bounds through entriesTop, so drawing and hit testing agree.
 */
package net.sollazo.compassminimap.client.screen.widget;

import java.util.List;

import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * 就地上下文菜单的纯渲染 + 命中：只负责把一组选项画成锚在给定位置旁的小面板，不接管事件——点击由宿主
 * 用 {@link #entryAt} 判定。
 * <p>
 * 面板带淡字标题与分隔线；悬停高光只对可用项生效。
 */
public final class ContextMenu {

    /** 单个可点选项：展示文案 + 可用性 + 点击回调。 */
    public record Entry(Component label, boolean enabled, Runnable action) {
    }

    private static final int PADDING = 4;
    private static final int ROW = 12;
    private static final int GAP = 8;
    /** 悬停高光——半透明白，叠在窗底之上是淡亮层而非纯色块。 */
    private static final int HOVER = 0x40FFFFFF;

    private final Font font;
    private final Component title;
    private final List<Entry> entries;
    private final int x0;
    private final int y0;
    private final int x1;
    private final int y1;

    public ContextMenu(Font font, int screenW, int screenH, Component title, float mouseX, float mouseY,
                       List<Entry> entries) {
        this.font = font;
        this.title = title;
        this.entries = entries;
        int width = font.width(title);
        for (Entry entry : entries) {
            width = Math.max(width, font.width(entry.label()));
        }
        // Width is the widest of the title and labels plus 12 pixels; height adds a title row, a
        // 1-pixel separator and one row per entry, so 3 entries give 4+12+1+36+4 = 57.
        width += GAP + 2 * (PADDING - 2);
        int height = PADDING + ROW + 1 + ROW * entries.size() + PADDING;
        // 默认放在锚点右侧，放不下就翻到左侧；再夹到屏内（极窄窗口夹不下就贴左上）。
        int ax = Math.round(mouseX) + GAP;
        if (ax + width > screenW - 2) {
            // The flipped placement puts the right edge 16 pixels left of the anchor: with screen
            // width 200, anchor 150 and width 60, 158+60 exceeds 198, so ax becomes 74.
            ax = Math.round(mouseX) - 2 * GAP - width;
        }
        // Math.max keeps the upper bound from falling below 2, so a panel wider than the screen is
        // pinned at 2 instead of being clamped with inverted bounds.
        x0 = Mth.clamp(ax, 2, Math.max(2, screenW - 2 - width));
        // The top is placed one row above the anchor, then clamped the same way.
        y0 = Mth.clamp(Math.round(mouseY) - ROW, 2, Math.max(2, screenH - 2 - height));
        x1 = x0 + width;
        y1 = y0 + height;
    }

    /** 鼠标是否落在菜单面板内（右、下边界不含）。 */
    public boolean contains(double mx, double my) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    /** 命中的选项——含禁用项。 */
    public Entry entryAt(double mx, double my) {
        if (!contains(mx, my)) {
            return null;
        }
        // Points in the title row give a negative index and points in the bottom padding give
        // entries.size(), and both return null; disabled entries are still returned, so the caller
        // must check enabled.
        int index = (int) Math.floor((my - entriesTop()) / ROW);
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /** 选项 {@code index} 的中心点。 */
    public double[] entryCenter(int index) {
        // There is no bounds check, so any index yields a point, even one outside the panel.
        return new double[] {(x0 + x1) / 2.0, entriesTop() + index * ROW + ROW / 2.0};
    }

    private int entriesTop() {
        // Entries begin below the top padding, the title row and the 1-pixel separator.
        return y0 + PADDING + ROW + 1;
    }

    public void draw(GuiGraphics graphics, int mouseX, int mouseY) {
        UiPanel.window(graphics, x0, y0, x1, y1, UiPanel.BODY);
        graphics.drawString(font, title, x0 + PADDING + 2, y0 + PADDING + 2, UiPanel.TEXT_DIM, false);
        UiPanel.separator(graphics, x0 + PADDING - 1, x1 - PADDING + 1, entriesTop() - 1);
        // 悬停项用自己的命中判定求出
        Entry hovered = entryAt(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            int rowTop = entriesTop() + i * ROW;
            // Disabled entries are never highlighted, although entryAt still reports them.
            if (entry == hovered && entry.enabled()) {
                graphics.fill(x0 + 2, rowTop, x1 - 2, rowTop + ROW, HOVER);
            }
            int color = entry.enabled() ? UiPanel.TEXT : UiPanel.TEXT_DIM;
            graphics.drawString(font, entry.label(), x0 + PADDING + 2, rowTop + 2, color, false);
        }
    }
}
