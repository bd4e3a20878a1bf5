// Stand-in for Minecraft's PerspectiveProjectionMatrixBuffer: hands out a projection matrix as a buffer slice for RenderSystem.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

public class PerspectiveProjectionMatrixBuffer {
    private final String label;
    private GpuBufferSlice slice;

    public PerspectiveProjectionMatrixBuffer(String label) {
        this.label = label;
    }

    /** A slice holding the matrix; the same slice again while the matrix is unchanged. */
    public GpuBufferSlice getBuffer(Matrix4f projection) {
        if (slice == null || !slice.matrix().equals(projection)) {
            slice = new GpuBufferSlice(projection);
        }
        return slice;
    }

    @Override
    public String toString() {
        return label;
    }
}
