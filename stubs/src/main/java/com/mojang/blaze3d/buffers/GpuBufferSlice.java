// Stand-in for Minecraft's GpuBufferSlice: here only ever a projection matrix, kept as a copy on the Java side.
package com.mojang.blaze3d.buffers;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class GpuBufferSlice {
    private final Matrix4f matrix;

    public GpuBufferSlice(Matrix4fc matrix) {
        this.matrix = new Matrix4f(matrix);
    }

    /** The matrix held in the slice (read-only use). */
    public Matrix4fc matrix() {
        return matrix;
    }
}
