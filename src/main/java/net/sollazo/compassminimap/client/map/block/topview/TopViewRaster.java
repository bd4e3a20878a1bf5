package net.sollazo.compassminimap.client.map.block.topview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Paints a block as seen straight down, rasterised out of its model's quads into a 16x16 picture.
 *
 * <p>Two pictures are produced: one from the untinted quads and one from the tinted quads.
 */
@Environment(EnvType.CLIENT)
public final class TopViewRaster {
    public static final int SIZE = 16;
    public static final int PIXELS = SIZE * SIZE;

    /** Most samples along one axis of a pixel. */
    private static final int MAX_SAMPLES = 4;

    /** Below this a quad or triangle counts as having no area in plan. */
    private static final float FLAT = 1.0e-5f;

    /**
     * The minimum ints per vertex. The stride is taken from the array length, so longer vertex
     * layouts also work. Position is read from ints 0-2 and UV from ints 4-5.
     */
    private static final int VERTEX_INTS = 8;

    /** How many surfaces are kept over one sample point. */
    private static final int MAX_HITS = 16;

    /** One upward-facing quad: its corners, texture coordinates and sprite. */
    @Environment(EnvType.CLIENT)
    private static final class Face {
        final float[] x = new float[4];
        final float[] y = new float[4];
        final float[] z = new float[4];
        final float[] u = new float[4];
        final float[] v = new float[4];

        TextureAtlasSprite sprite;
        boolean tinted;
    }

    /** The picture of the untinted surfaces, in ARGB. */
    public final int[] plain = new int[PIXELS];

    /** The picture of the tinted surfaces, in ARGB. */
    public final int[] tinted = new int[PIXELS];

    /** The quads of the current model, and reusable ones. */
    private final List<Face> faces = new ArrayList<>();
    private final List<Face> spare = new ArrayList<>();

    /** The surfaces over one sample point: their heights, colours and tint. */
    private final float[] hitHeights = new float[MAX_HITS];
    private final int[] hitColours = new int[MAX_HITS];
    private final boolean[] hitTinted = new boolean[MAX_HITS];

    /** Premultiplied RGBA of the plain layer (0-3) and the tinted layer (4-7). */
    private final float[] layers = new float[8];
    private final float[] sums = new float[8];

    /** Starts another model, keeping the old quads for reuse. */
    public void begin() {
        spare.addAll(faces);
        faces.clear();
    }

    /** Keeps one quad if it faces upwards. */
    public void add(int[] vertices, TextureAtlasSprite sprite, boolean tinted) {
        // Quads with fewer than 32 ints or no sprite are ignored.
        if (vertices.length < VERTEX_INTS * 4 || sprite == null) {
            return;
        }
        int stride = vertices.length / 4;
        Face face = spare.isEmpty() ? new Face() : spare.remove(spare.size() - 1);
        for (int i = 0; i < 4; i++) {
            face.x[i] = Float.intBitsToFloat(vertices[i * stride]);
            face.y[i] = Float.intBitsToFloat(vertices[i * stride + 1]);
            face.z[i] = Float.intBitsToFloat(vertices[i * stride + 2]);
            face.u[i] = Float.intBitsToFloat(vertices[i * stride + 4]);
            face.v[i] = Float.intBitsToFloat(vertices[i * stride + 5]);
        }
        /* The projected area, signed by orientation, decides whether the quad faces up. */
        float up = crossY(face, 0, 1, 2) + crossY(face, 0, 2, 3);
        if (up <= FLAT) {
            spare.add(face);
            return;
        }
        face.sprite = sprite;
        face.tinted = tinted;
        faces.add(face);
    }

    /** The vertical component of the cross product of two triangle edges: twice its signed plan area. */
    private static float crossY(Face face, int a, int b, int c) {
        float ax = face.x[b] - face.x[a];
        float az = face.z[b] - face.z[a];
        float bx = face.x[c] - face.x[a];
        float bz = face.z[c] - face.z[a];
        return az * bx - ax * bz;
    }

    /** Rasterises the quads into {@link #plain} and {@link #tinted} and reports whether any pixel
     *  of either has any opacity. */
    public boolean draw() {
        /* The largest sprite decides how many samples each pixel takes. */
        int samples = 1;
        for (Face face : faces) {
            int side = Math.max(face.sprite.contents().width(), face.sprite.contents().height());
            // Example: a 16-pixel sprite gives 1 sample per axis, 32 gives 2, and 64 or larger is
            // capped at 4.
            samples = Math.max(samples, Math.min(MAX_SAMPLES, (side + SIZE - 1) / SIZE));
        }

        boolean any = false;
        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                java.util.Arrays.fill(sums, 0f);
                for (int sz = 0; sz < samples; sz++) {
                    for (int sx = 0; sx < samples; sx++) {
                        // Sample points sit at sub-pixel centres in block units 0..1. With samples
                        // 2, px 3 and sx 1, x is (3 + 0.75) / 16.
                        sample((px + (sx + 0.5f) / samples) / SIZE, (pz + (sz + 0.5f) / samples) / SIZE);
                        for (int i = 0; i < 8; i++) {
                            sums[i] += layers[i];
                        }
                    }
                }
                // The premultiplied sums are divided back to a mean over the samples.
                int count = samples * samples;
                int pixel = pz * SIZE + px;
                plain[pixel] = straight(sums, 0, count);
                tinted[pixel] = straight(sums, 4, count);
                any |= ((plain[pixel] | tinted[pixel]) >>> 24) != 0;
            }
        }
        return any;
    }

    /** Fills the picture flat from a sprite over the plan of the given boxes, or the whole block. */
    public void fill(TextureAtlasSprite sprite, int[] boxes, boolean tint) {
        java.util.Arrays.fill(plain, 0);
        java.util.Arrays.fill(tinted, 0);

        int[] layer = tint ? tinted : plain;
        if (boxes == null) {
            boxes = new int[] {0, 0, 0, SIZE, SIZE, SIZE};
        }
        // The test box + 5 < length skips a trailing run shorter than six ints.
        for (int box = 0; box + 5 < boxes.length; box += 6) {
            for (int pz = Math.max(0, boxes[box + 2]); pz < Math.min(SIZE, boxes[box + 5]); pz++) {
                for (int px = Math.max(0, boxes[box]); px < Math.min(SIZE, boxes[box + 3]); px++) {
                    // Only the plan x and z of each pixel centre are used to look up the sprite.
                    // Box heights are ignored.
                    layer[pz * SIZE + px] = texel(sprite, (px + 0.5f) / SIZE, (pz + 0.5f) / SIZE);
                }
            }
        }
    }

    /** Alpha-weighted mean colour of a picture, with its mean alpha as the alpha. */
    public static int average(int[] layer) {
        long red = 0, green = 0, blue = 0, alpha = 0;
        for (int argb : layer) {
            int a = argb >>> 24;
            red += ((argb >> 16) & 0xFF) * (long) a;
            green += ((argb >> 8) & 0xFF) * (long) a;
            blue += (argb & 0xFF) * (long) a;
            alpha += a;
        }
        // A fully transparent picture averages to zero.
        if (alpha == 0) {
            return 0;
        }
        // Rounded mean alpha. Example: 128 opaque pixels out of 256 give (32640 + 128) / 256 =
        // 128.
        int coverage = (int) ((alpha + layer.length / 2) / layer.length);
        return (coverage << 24)
                | ((int) (red / alpha) << 16)
                | ((int) (green / alpha) << 8)
                | (int) (blue / alpha);
    }

    /**
     * Composites every surface over one point, lowest first, into {@link #layers}. Each surface
     * goes into the layer of its tint and covers the other layer by its alpha.
     */
    private void sample(float x, float z) {
        int hits = 0;
        // Only the first 16 faces found over a point, in face order, are kept.
        for (int f = 0; f < faces.size() && hits < MAX_HITS; f++) {
            Face face = faces.get(f);
            // The quad is split into triangles 0-1-2 and 0-2-3. The second is tried only when the
            // first misses, so a face adds at most one hit.
            if (hit(face, 0, 1, 2, x, z, hits) || hit(face, 0, 2, 3, x, z, hits)) {
                hitTinted[hits] = face.tinted;
                hits++;
            }
        }

        /* Insertion sort by height. */
        for (int a = 1; a < hits; a++) {
            float height = hitHeights[a];
            int colour = hitColours[a];
            boolean tint = hitTinted[a];
            int b = a - 1;
            while (b >= 0 && hitHeights[b] > height) {
                hitHeights[b + 1] = hitHeights[b];
                hitColours[b + 1] = hitColours[b];
                hitTinted[b + 1] = hitTinted[b];
                b--;
            }
            hitHeights[b + 1] = height;
            hitColours[b + 1] = colour;
            hitTinted[b + 1] = tint;
        }

        java.util.Arrays.fill(layers, 0f);
        for (int h = 0; h < hits; h++) {
            int argb = hitColours[h];
            float alpha = (argb >>> 24) / 255f;
            if (alpha == 0f) {
                continue;
            }
            int own = hitTinted[h] ? 4 : 0;
            int other = 4 - own;
            // Source-over: each surface blends into its own layer. It also dims the other layer by
            // the same keep factor, so it hides what lies below it in both pictures.
            float keep = 1f - alpha;
            layers[own] = ((argb >> 16) & 0xFF) / 255f * alpha + layers[own] * keep;
            layers[own + 1] = ((argb >> 8) & 0xFF) / 255f * alpha + layers[own + 1] * keep;
            layers[own + 2] = (argb & 0xFF) / 255f * alpha + layers[own + 2] * keep;
            layers[own + 3] = alpha + layers[own + 3] * keep;
            for (int i = 0; i < 4; i++) {
                layers[other + i] *= keep;
            }
        }
    }

    /** Whether triangle abc covers (x, z) in plan; on a hit stores its height and texel colour at
     *  index {@code hits}. */
    private boolean hit(Face face, int a, int b, int c, float x, float z, int hits) {
        float x0 = face.x[a], z0 = face.z[a], x1 = face.x[b], z1 = face.z[b], x2 = face.x[c], z2 = face.z[c];
        float area = (x1 - x0) * (z2 - z0) - (x2 - x0) * (z1 - z0);
        if (Math.abs(area) < FLAT) {
            return false;
        }
        // Barycentric weights in plan.
        float wb = ((x - x0) * (z2 - z0) - (x2 - x0) * (z - z0)) / area;
        float wc = ((x1 - x0) * (z - z0) - (x - x0) * (z1 - z0)) / area;
        float wa = 1f - wb - wc;
        // The edges count as inside, so points exactly on an edge or on the shared diagonal are
        // hits.
        if (wa < 0 || wb < 0 || wc < 0) {
            return false;
        }

        float u = wa * face.u[a] + wb * face.u[b] + wc * face.u[c];
        float v = wa * face.v[a] + wb * face.v[b] + wc * face.v[c];
        /* Atlas UVs are mapped back into the sprite's own 0..1 range. */
        TextureAtlasSprite sprite = face.sprite;
        float spanU = sprite.getU1() - sprite.getU0();
        float spanV = sprite.getV1() - sprite.getV0();
        // A sprite with a zero UV span cannot be mapped back into its own range, so it is treated
        // as a miss.
        if (spanU == 0f || spanV == 0f) {
            return false;
        }

        hitHeights[hits] = wa * face.y[a] + wb * face.y[b] + wc * face.y[c];
        hitColours[hits] = texel(sprite, (u - sprite.getU0()) / spanU, (v - sprite.getV0()) / spanV);
        return true;
    }

    private static int texel(TextureAtlasSprite sprite, float u, float v) {
        try {
            NativeImage image = sprite.contents().originalImage;
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            // Clamping keeps u = 1.0 on the last column rather than one past it.
            int x = Math.max(0, Math.min(width - 1, (int) (u * width)));
            int y = Math.max(0, Math.min(height - 1, (int) (v * height)));
            // The result is converted from ABGR to ARGB. Any failure to read gives a transparent
            // texel.
            return Compat.swapRedBlue(Compat.pixelABGR(image, x, y));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Back into a straight-alpha ARGB word from the summed premultiplied floats. */
    private static int straight(float[] sums, int at, int count) {
        float alpha = sums[at + 3] / count;
        // Alpha below half a step would round to zero anyway. Returning zero here also avoids
        // dividing by a near-zero alpha.
        if (alpha <= 0.5f / 255f) {
            return 0;
        }
        int a = Math.min(255, Math.round(alpha * 255));
        // This divides out the premultiplication. min(255) guards against float rounding past 255.
        int r = Math.min(255, Math.round(sums[at] / count / alpha * 255));
        int g = Math.min(255, Math.round(sums[at + 1] / count / alpha * 255));
        int b = Math.min(255, Math.round(sums[at + 2] / count / alpha * 255));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
