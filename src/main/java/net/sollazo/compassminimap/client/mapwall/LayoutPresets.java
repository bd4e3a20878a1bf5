package net.sollazo.compassminimap.client.mapwall;

import java.util.function.UnaryOperator;

import net.sollazo.compassminimap.net.WallProtocol;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;

/**
 * Patterns you can stamp onto the builder instead of ticking cells by hand. Each filled cell is one frame.
 */
@Environment(EnvType.CLIENT)
public enum LayoutPresets {
    /**
     * Each shape builds a fresh grid the size of the input. Only INVERT reads the input's cells.
     */
    FILL("fill", LayoutPresets::fill),
    CLEAR("clear", layout -> WallProtocol.Layout.empty(layout.cols(), layout.rows())),
    BORDER("border", layout -> paint(layout, (col, row) -> col == 0 || row == 0
            || col == layout.cols() - 1 || row == layout.rows() - 1)),
    PLUS("plus", layout -> paint(layout, (col, row) ->
            plusArm(col, layout.cols()) || plusArm(row, layout.rows()))),
    L_SHAPE("l_shape", layout ->
            paint(layout, (col, row) -> col < Math.max(1, layout.cols() / 3)
                    || row >= layout.rows() - Math.max(1, layout.rows() / 3))),
    /**
     * The test reads the original layout while paint writes into a new one, so earlier flips never
     * affect later cells.
     */
    INVERT("invert", layout -> paint(layout, (col, row) -> !layout.has(col, row)));

    private final String key;
    private final UnaryOperator<WallProtocol.Layout> shape;

    LayoutPresets(String key, UnaryOperator<WallProtocol.Layout> shape) {
        this.key = key;
        this.shape = shape;
    }

    public Component label() {
        return Component.translatable("compassminimap.mapwall.preset." + key);
    }

    /**
     * {@code layout} with this pattern applied, sized to it.
     */
    public WallProtocol.Layout apply(WallProtocol.Layout layout) {
        return shape.apply(layout);
    }

    /**
     * Fills every cell.
     */
    public static WallProtocol.Layout fill(WallProtocol.Layout layout) {
        return paint(layout, (col, row) -> true);
    }

    /**
     * The middle of a grid, about a third of its width: the bar of a plus sign.
     */
    private static boolean plusArm(int index, int size) {
        // For example, size 5 gives arm 2, and the odd remainder of 3 bumps it to 3, so indices 1
        // to 3 are filled. Size 4 gives arm 2, filling indices 1 and 2.
        int arm = Math.max(1, (size + 2) / 3);
        // Keeps the margins on both sides equal so the bar stays centred. The min stops the arm
        // outgrowing a size-1 grid.
        if ((size - arm) % 2 != 0) arm = Math.min(size, arm + 1);
        int start = (size - arm) / 2;
        return index >= start && index < start + arm;
    }

    /**
     * Whether a cell gets a frame.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface CellTest {
        boolean frame(int col, int row);
    }

    /**
     * Cells that fail the test stay empty, whatever the input had there.
     */
    private static WallProtocol.Layout paint(WallProtocol.Layout size, CellTest test) {
        WallProtocol.Layout result = WallProtocol.Layout.empty(size.cols(), size.rows());
        for (int row = 0; row < size.rows(); row++)
            for (int col = 0; col < size.cols(); col++)
                if (test.frame(col, row)) result = result.with(col, row, true);
        return result;
    }
}
