package net.sollazo.compassminimap.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

/**
 * A {@link ContainerObjectSelectionList} built from top and bottom edges, with the
 * scroll position and scroll-bar placement exposed under stable names. Subclasses
 * reach the list through the names below.
 */
public abstract class CompatList<E extends ContainerObjectSelectionList.Entry<E>>
        extends ContainerObjectSelectionList<E> {

    protected CompatList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
        // The super constructor takes a height, so it is derived from the edges: top 32 and bottom
        // 200 give 168.
        super(mc, width, bottom - top, top, itemHeight);
    }

    protected void renderListBackground(GuiGraphics graphics) {
        // No background, so whatever lies behind the list stays visible.
    }

    /**
     * Left empty, so no separator lines are drawn above or below the list.
     */
    protected void renderListSeparators(GuiGraphics graphics) {
    }

    public double scrolled() {
        return scrollAmount();
    }

    /** Where the scroll bar is drawn, as a left edge. */
    protected int scrollbarLeft() {
        // Must call super.scrollBarX, not this.scrollBarX. That method is overridden to call back
        // here, so the call would recurse without end.
        return super.scrollBarX();
    }

    @Override
    protected int scrollBarX() {
        return scrollbarLeft();
    }
}
