// Stand-in for Minecraft's RenderSystem: the GL device, the projection and model-view matrices and the scissor for render-type draws.
package com.mojang.blaze3d.systems;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlDevice;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static GlDevice device;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final ScissorState SCISSOR = new ScissorState();
    private static GpuBufferSlice projection = new GpuBufferSlice(new Matrix4f());
    private static ProjectionType projectionType = ProjectionType.ORTHOGRAPHIC;
    private static final Deque<GpuBufferSlice> SAVED_PROJECTIONS = new ArrayDeque<>();
    private static final Deque<ProjectionType> SAVED_TYPES = new ArrayDeque<>();

    private RenderSystem() {
    }

    /** The GL device, made on first use (it touches no GL itself). */
    public static GlDevice getDevice() {
        if (device == null) {
            device = new GlDevice();
        }
        return device;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projection = matrix;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projection;
    }

    public static void backupProjectionMatrix() {
        SAVED_PROJECTIONS.push(projection);
        SAVED_TYPES.push(projectionType);
    }

    /** Puts back the projection saved last; with nothing saved the current one stays. */
    public static void restoreProjectionMatrix() {
        if (!SAVED_PROJECTIONS.isEmpty()) {
            projection = SAVED_PROJECTIONS.pop();
            projectionType = SAVED_TYPES.pop();
        }
    }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
        SCISSOR.enable(x, y, width, height);
    }

    public static void disableScissorForRenderTypeDraws() {
        SCISSOR.disable();
    }

    public static ScissorState getScissorStateForRenderTypeDraws() {
        return SCISSOR;
    }
}
