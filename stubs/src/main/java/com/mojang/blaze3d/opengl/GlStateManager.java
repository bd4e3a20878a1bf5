// Stand-in for Minecraft's GlStateManager: every call goes straight to the current OpenGL context, nothing is cached.
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Minecraft's GlStateManager methods assert they are on the render thread and skip GL calls when
 * their cached state already matches; these methods do neither, so each call reaches GL on
 * whatever thread holds the current context.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _activeTexture(int unit) {
        GL13.glActiveTexture(unit);
    }

    public static void _texParameter(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }

    public static void _pixelStore(int name, int value) {
        GL11.glPixelStorei(name, value);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    public static void _enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void _disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void _blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcColor, dstColor, srcAlpha, dstAlpha);
    }

    public static void _enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void _depthFunc(int function) {
        GL11.glDepthFunc(function);
    }

    public static void _depthMask(boolean write) {
        GL11.glDepthMask(write);
    }

    public static void _enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void _disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void _enablePolygonOffset() {
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    public static void _disablePolygonOffset() {
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    public static void _polygonOffset(float factor, float units) {
        GL11.glPolygonOffset(factor, units);
    }

    public static void _enableScissorTest() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    public static void _disableScissorTest() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11.glScissor(x, y, width, height);
    }
}
