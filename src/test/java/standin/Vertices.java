/*
 * Records what a GUI element render state emits by handing it a VertexConsumer that logs each
 * call, then joins each position with the UV and colour set after it. Positions and colours sit in
 * two parallel lists indexed by vertex, and setColor and setUv change the vertex added last, so
 * they only take effect after the addVertex for that vertex. Z, normals and the two integer UV
 * sets are dropped.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.render.state.GuiElementRenderState;

/** The vertices a submitted GUI element builds, as a test reads them back. */
public final class Vertices {
    /** A vertex: its screen position, texture coordinates and ARGB colour. */
    public record Vertex(float x, float y, float u, float v, int argb) {
    }

    private Vertices() {
    }

    public static List<Vertex> of(GuiElementRenderState element) {
        List<float[]> built = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        element.buildVertices(new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                // Slots 2 and 3 are placeholders for u and v; they stay 0 if setUv is never called
                // for this vertex.
                built.add(new float[] {x, y, 0, 0});
                // Placeholder 0 keeps colours the same length as built, so a vertex never given a
                // colour reads back as 0.
                colours.add(0);
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                // Packs the channels without masking; for example r=255, g=0, b=0, a=128 gives
                // 0x80FF0000.
                colours.set(colours.size() - 1, a << 24 | r << 16 | g << 8 | b);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                built.get(built.size() - 1)[2] = u;
                built.get(built.size() - 1)[3] = v;
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }, 0);
        List<Vertex> out = new ArrayList<>();
        // Index i of built and of colours is the same vertex, since addVertex appends to both.
        for (int i = 0; i < built.size(); i++) {
            float[] b = built.get(i);
            out.add(new Vertex(b[0], b[1], b[2], b[3], colours.get(i)));
        }
        return out;
    }
}
