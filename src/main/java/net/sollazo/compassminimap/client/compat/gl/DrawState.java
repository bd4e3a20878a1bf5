/*
 * Keeps a static record of the blend, depth, cull, polygon-offset, colour-modulator, projection
 * and framebuffer settings that minimap draws want; the setters only change fields, and apply
 * writes the whole set to GL through GlStateManager right before a draw. The target is held as a
 * framebuffer id plus its size, with id 0 meaning vanilla's main render target, whose GL id and
 * size are looked up again on every bind. Projections nest through pushProjection and
 * restoreProjection. clearRect and clear bind the current target themselves and force colour and
 * depth writes on before clearing.
 */
package net.sollazo.compassminimap.client.compat.gl;

import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_ZERO;
import static org.lwjgl.opengl.GL14.GL_FUNC_ADD;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Records the GL state and the framebuffer the minimap draws want, and writes that state
 * to GL in one place right before a draw.
 */
@Environment(EnvType.CLIENT)
public final class DrawState {

    /**
     * Blend is off by default, so apply disables blending until setBlend(true) is called.
     */
    static boolean blend;
    /**
     * The default factors blend colour as src*a + dst*(1-a) and write the source alpha unchanged
     * (ONE, ZERO); they reach GL only while blend is on.
     */
    static int srcColor = GL_SRC_ALPHA;
    static int dstColor = GL_ONE_MINUS_SRC_ALPHA;
    static int srcAlpha = GL_ONE;
    static int dstAlpha = GL_ZERO;
    /**
     * Depth testing is off by default; depthFunc is sent only while the test is on, but depthMask
     * is sent to GL in every apply.
     */
    static boolean depthTest;
    static int depthFunc = GL_LEQUAL;
    static boolean depthMask = true;
    /**
     * Culling starts on, and polygon offset starts off with factor and units both 0.
     */
    static boolean cull = true;
    static boolean polygonOffset;
    static float offsetFactor;
    static float offsetUnits;
    /** RGBA that colours the next draw. */
    static final float[] MODULATOR = {1, 1, 1, 1};

    /**
     * pushProjection saves this very object rather than a copy, so restoreProjection returns the
     * same instance that projection() handed out before the push.
     */
    private static Matrix4f projection = new Matrix4f();
    private static final ArrayDeque<Matrix4f> SAVED_PROJECTIONS = new ArrayDeque<>();
    /**
     * An fbo of 0 means the main target; width and height describe only a non-zero fbo.
     */
    private static int fbo;
    private static int width;
    private static int height;

    private DrawState() {}

    public static void setBlend(boolean on) {blend = on;}

    /**
     * The srcAlpha and dstAlpha parameters shadow the fields, so the DrawState prefix is what
     * makes these assignments reach the static state.
     */
    public static void setBlendFunc(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        DrawState.srcColor = srcRgb;
        DrawState.dstColor = dstRgb;
        DrawState.srcAlpha = srcAlpha;
        DrawState.dstAlpha = dstAlpha;
    }

    public static void setDepthTest(boolean on) {depthTest = on;}

    public static void setDepthFunc(int func) {depthFunc = func;}

    public static void setDepthMask(boolean on) {depthMask = on;}

    public static void setCull(boolean on) {cull = on;}

    public static void setPolygonOffset(boolean on) {polygonOffset = on;}

    public static void setPolygonOffset(float newFactor, float newUnits) {
        offsetFactor = newFactor;
        offsetUnits = newUnits;
    }

    public static void setModulator(float r, float g, float b, float a) {
        MODULATOR[0] = r;
        MODULATOR[1] = g;
        MODULATOR[2] = b;
        MODULATOR[3] = a;
    }

    /** Saves the current projection and replaces it with a copy of {@code matrix}. */
    public static void pushProjection(Matrix4f matrix) {
        SAVED_PROJECTIONS.push(projection);
        projection = new Matrix4f(matrix);
    }

    public static void restoreProjection() {
        // A restore with nothing saved yields a new identity matrix instead of throwing, so
        // unbalanced restores end at identity.
        projection = SAVED_PROJECTIONS.isEmpty() ? new Matrix4f() : SAVED_PROJECTIONS.pop();
    }

    public static Matrix4f projection() {return projection;}

    /** Makes the given framebuffer the draw target and binds it. */
    public static void bindTarget(int target, int targetWidth, int targetHeight) {
        fbo = target;
        width = targetWidth;
        height = targetHeight;
        bindFramebuffer();
    }

    /**
     * Resets the record to the main target only when target is the one recorded, but always binds
     * GL framebuffer 0 and leaves the viewport alone.
     */
    static void forgetTarget(int target) {
        if (fbo == target) {
            fbo = 0;
        }
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /** Aims the next draws back at vanilla's main render target. */
    public static void bindMainTarget() {
        fbo = 0;
        bindFramebuffer();
    }

    static void bindFramebuffer() {
        bindFramebuffer(fbo == 0);
    }

    /**
     * The main branch sizes the viewport to vanilla's main target; any other target uses the width
     * and height recorded by bindTarget.
     */
    private static void bindFramebuffer(boolean main) {
        if (main) {
            Minecraft mc = Minecraft.getInstance();
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, mainFramebuffer());
            GlStateManager._viewport(0, 0, mc.getMainRenderTarget().width, mc.getMainRenderTarget().height);
        } else {
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            GlStateManager._viewport(0, 0, width, height);
        }
    }

    /** The GL framebuffer id behind vanilla's main render target. */
    private static int mainFramebuffer() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        GlDevice device = (GlDevice) (Object) RenderSystem.getDevice();
        // Asks the main colour texture for the framebuffer that pairs it with the main depth
        // texture, passing the device's direct-state-access helper.
        return ((GlTexture) main.getColorTexture()).getFbo(device.directStateAccess(), main.getDepthTexture());
    }

    /** Writes the recorded state to GL; GUI draws go to the main target and skip the scissor. */
    static void apply(boolean gui) {
        // GUI draws go to the main target even while a map target is recorded; fbo is left as it
        // is, so the next non-GUI apply returns to it.
        bindFramebuffer(gui || fbo == 0);
        GlStateManager._colorMask(true, true, true, true);
        if (blend) {
            GlStateManager._enableBlend();
            GlStateManager._blendFuncSeparate(srcColor, dstColor, srcAlpha, dstAlpha);
            // The blend equation is set to add on every blended draw, so an equation left by other
            // GL code does not change the result.
            GL14.glBlendEquation(GL_FUNC_ADD);
        } else {
            GlStateManager._disableBlend();
        }
        if (depthTest) {
            GlStateManager._enableDepthTest();
            GlStateManager._depthFunc(depthFunc);
        } else {
            GlStateManager._disableDepthTest();
        }
        GlStateManager._depthMask(depthMask);
        if (cull) {
            GlStateManager._enableCull();
        } else {
            GlStateManager._disableCull();
        }
        if (polygonOffset) {
            GlStateManager._enablePolygonOffset();
            GlStateManager._polygonOffset(offsetFactor, offsetUnits);
        } else {
            GlStateManager._disablePolygonOffset();
        }
        // Scissor is switched off first and re-enabled only for non-GUI draws while vanilla's
        // render-type scissor state is enabled, using that state's box.
        GlStateManager._disableScissorTest();
        ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
        if (!gui && scissor.enabled()) {
            GlStateManager._enableScissorTest();
            GlStateManager._scissorBox(scissor.x(), scissor.y(), scissor.width(), scissor.height());
        }
    }

    /** Clears a rectangle of the bound target to transparent, and its depth if asked. */
    public static void clearRect(int x, int y, int w, int h, boolean clearDepth) {
        // glClear honours the colour and depth write masks and the scissor, so all channels and
        // depth writes are forced on and the scissor limits the clear to the rectangle, in GL
        // window coordinates from the lower-left corner; for example, clearRect(0, 0, 64, 64,
        // false) clears only the colour of a 64 by 64 square there. Scissor is off afterwards,
        // while depth mask and colour mask stay on until the next apply.
        bindFramebuffer();
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._depthMask(true);
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(x, y, w, h);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (clearDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        GlStateManager._disableScissorTest();
    }

    /**
     * flags go straight to glClear, for example GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT; with
     * scissor disabled, the whole bound target is cleared.
     */
    public static void clear(int flags) {
        bindFramebuffer();
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._depthMask(true);
        GlStateManager._disableScissorTest();
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClearDepth(1.0D);
        GL11.glClear(flags);
    }
}
