// Stand-in for Minecraft's VoxelShape: a block's shape as boxes in block-local coordinates (0 to 1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The highest coordinate along an axis; 0 for an empty shape. */
    public double max(Direction.Axis axis) {
        if (isEmpty()) return 0;
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, axis == Direction.Axis.X ? box.maxX : axis == Direction.Axis.Y ? box.maxY : box.maxZ);
        }
        return max;
    }

    /** The box around every box of the shape; a zero-size box for an empty shape. */
    public AABB bounds() {
        if (isEmpty()) return new AABB(0, 0, 0, 0, 0, 0);
        double x0 = 1, y0 = 1, z0 = 1, x1 = 0, y1 = 0, z1 = 0;
        for (AABB box : boxes) {
            x0 = Math.min(x0, box.minX);
            y0 = Math.min(y0, box.minY);
            z0 = Math.min(z0, box.minZ);
            x1 = Math.max(x1, box.maxX);
            y1 = Math.max(y1, box.maxY);
            z1 = Math.max(z1, box.maxZ);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }
}
