// Stand-in for Minecraft's AbstractSelectionList: a scrolling column of equal-height rows, which draws the rows in view and passes input to the row under the mouse.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A scrolling column of equal-height rows that draws the rows in view and passes clicks, drags and
 * wheel notches to the row under the mouse or to the scroll bar; unlike the game's list, it keeps
 * no selected row, only a focused one.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget
        implements ContainerEventHandler {
    private static final int SCROLLBAR_WIDTH = 6;
    /** Space above the first row. */
    private static final int TOP_PADDING = 4;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private boolean scrolling;
    private E focused;
    private boolean dragging;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    @Override
    public final List<E> children() {
        return entries;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void replaceEntries(Collection<E> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        setFocused(null);
        setScrollAmount(scrollAmount);
    }

    public int getRowWidth() {
        return 220;
    }

    private int rowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    private int rowTop(int index) {
        return getY() + TOP_PADDING + index * itemHeight - (int) scrollAmount;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
    }

    private int maxScrollAmount() {
        return Math.max(0, TOP_PADDING + entries.size() * itemHeight - height);
    }

    protected int scrollBarX() {
        return rowLeft() + getRowWidth() + SCROLLBAR_WIDTH;
    }

    /** The row under the point, or null outside the rows. */
    protected E getEntryAtPosition(double mouseX, double mouseY) {
        if (mouseX < rowLeft() || mouseX >= rowLeft() + getRowWidth() || mouseY < getY() || mouseY >= getBottom()) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - getY() - TOP_PADDING + scrollAmount);
        int index = Math.floorDiv(offset, itemHeight);
        return offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    private boolean overScrollbar(double mouseX, double mouseY) {
        return maxScrollAmount() > 0 && mouseX >= scrollBarX() && mouseX < scrollBarX() + SCROLLBAR_WIDTH
                && mouseY >= getY() && mouseY < getBottom();
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public E getFocused() {
        return focused;
    }

    /** Focuses a row (any other leaves focus), or none. */
    @Override
    @SuppressWarnings("unchecked")
    public void setFocused(GuiEventListener listener) {
        focused = ContainerEventHandler.moveFocus(focused, (E) listener);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) setFocused(null);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        scrolling = button == 0 && overScrollbar(mouseX, mouseY);
        if (scrolling) return true;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocused(entry);
            setDragging(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) scrolling = false;
        return ContainerEventHandler.super.mouseReleased(mouseX, mouseY, button);
    }

    /** Dragging the scroll bar scrolls the content in proportion; other drags go to the pressed row. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && scrolling) {
            int content = TOP_PADDING + entries.size() * itemHeight;
            setScrollAmount(scrollAmount + dragY * Math.max(1.0, (double) content / height));
            return true;
        }
        return ContainerEventHandler.super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** One notch scrolls half a row. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    // ----------------------------------------------------------------- render

    /** Background, then the rows in view clipped to the list, then separators and the scroll bar. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        int rowHeight = itemHeight - 4;
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + rowHeight < getY() || top > getBottom()) continue;
            E entry = entries.get(i);
            entry.render(graphics, i, top, rowLeft(), getRowWidth(), rowHeight, mouseX, mouseY, entry == hovered,
                    partialTick);
        }
        graphics.disableScissor();
        renderListSeparators(graphics);
        // The scroll bar is two plain fills here, where the game draws scroller sprites.
        if (maxScrollAmount() > 0) {
            int content = TOP_PADDING + entries.size() * itemHeight;
            int barHeight = Math.max(32, height * height / content);
            int barTop = getY() + (int) (scrollAmount * (height - barHeight) / maxScrollAmount());
            graphics.fill(scrollBarX(), getY(), scrollBarX() + SCROLLBAR_WIDTH, getBottom(), 0xFF000000);
            graphics.fill(scrollBarX(), barTop, scrollBarX() + SCROLLBAR_WIDTH, barTop + barHeight, 0xFF808080);
        }
    }

    /**
     * Fills translucent black, unlike the game, which draws the list background texture.
     */
    protected void renderListBackground(GuiGraphics graphics) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0x80000000);
    }

    /**
     * Draws thin translucent white lines, unlike the game, which draws header and footer separator
     * textures.
     */
    protected void renderListSeparators(GuiGraphics graphics) {
        graphics.fill(getX(), getY() - 1, getRight(), getY(), 0x40FFFFFF);
        graphics.fill(getX(), getBottom(), getRight(), getBottom() + 1, 0x40FFFFFF);
    }

    /**
     * Narrates nothing in this stub, unlike the game, which narrates the hovered or selected row
     * and its position in the list.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
