// Stand-in for Minecraft's Window: the GLFW window handle, its framebuffer size and the GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private final int width;
    private final int height;
    private double guiScale = 1.0;

    public Window(long glfwHandle, int width, int height) {
        this.window = glfwHandle;
        this.width = width;
        this.height = height;
    }

    /** The GLFW handle. */
    public long getWindow() {
        return window;
    }

    /** Framebuffer width in pixels. */
    public int getWidth() {
        return width;
    }

    /** Framebuffer height in pixels. */
    public int getHeight() {
        return height;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    /** The width in GUI units: the pixel width divided by the scale, rounded up. */
    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
