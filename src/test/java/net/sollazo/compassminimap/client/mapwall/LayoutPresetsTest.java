/*
 * Applies each preset in LayoutPresets to a 5 by 3 layout that has only its top-left cell set,
 * draws the result row by row as text and compares it with the expected shape.
 */
package net.sollazo.compassminimap.client.mapwall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.sollazo.compassminimap.net.WallProtocol;

/** The builder's preset shapes on a 5 x 3 grid. */
class LayoutPresetsTest {
    /** The layout's rows, '#' for a frame. */
    private static String cells(WallProtocol.Layout layout) {
        // Each set cell is written as '#', each empty cell as '.', and each row ends with '/', so
        // a full 5 by 3 grid reads "#####/#####/#####/".
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < layout.rows(); row++) {
            for (int col = 0; col < layout.cols(); col++) out.append(layout.has(col, row) ? '#' : '.');
            out.append('/');
        }
        return out.toString();
    }

    @Test
    void eachPresetStampsItsShape() {
        // Only cell (0,0) is set. The fixed shapes come out the same whatever cells were set,
        // while INVERT shows that cell cleared and every other cell set.
        WallProtocol.Layout grid = WallProtocol.Layout.empty(5, 3).with(0, 0, true);
        assertEquals("#####/#####/#####/", cells(LayoutPresets.FILL.apply(grid)));
        assertEquals("...../...../...../", cells(LayoutPresets.CLEAR.apply(grid)));
        assertEquals("#####/#...#/#####/", cells(LayoutPresets.BORDER.apply(grid)));
        assertEquals(".###./#####/.###./", cells(LayoutPresets.PLUS.apply(grid)));
        assertEquals("#..../#..../#####/", cells(LayoutPresets.L_SHAPE.apply(grid)));
        assertEquals(".####/#####/#####/", cells(LayoutPresets.INVERT.apply(grid)));
    }
}
