package net.sollazo.compassminimap.client.map.block.topview;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block pictures for the map, packed as 16x16 cells into one texture, with a colour and a grey
 * version of it.
 */
@Environment(EnvType.CLIENT)
public final class TopViewAtlas {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** One cell, in pixels. */
    private static final int CELL = TopViewRaster.SIZE;

    /** The packed texture, in pixels and cells. */
    private static final int SIDE = 2048;
    /**
     * 2048 / 16 gives 128 cells per row, so CELLS is 16384.
     */
    private static final int PER_SIDE = SIDE / CELL;

    /** Past this further pictures are refused. */
    private static final int CELLS = PER_SIDE * PER_SIDE;

    /** The ARGB pixels of every cell, grown as needed. */
    private int[] pixels = new int[CELLS];

    /** The cell of each picture added. Keyed by the buffer so that equal pictures share one cell. */
    private final Map<IntBuffer, Integer> cells = new HashMap<>();
    private int count;

    /** The colour and grey textures, or -1 when not created yet. */
    private int colour = -1;
    private int grey = -1;

    /** How many cells each texture has been given. */
    private int colourUploaded;
    private int greyUploaded;

    private NativeImage scratch;
    private boolean warned;

    /** The atlas cell for a picture, adding it when it has not been seen before, or -1 when full. */
    public int add(int[] picture) {
        /* Transparent pixels take the picture's average colour, fully transparent, so mipmaps
         * blend towards it rather than towards black. */
        int[] dressed = picture.clone();
        // Only the RGB of the average is kept. Each fully transparent pixel gets that RGB with
        // alpha still zero.
        int fill = TopViewRaster.average(dressed) & 0xFFFFFF;
        for (int i = 0; i < dressed.length; i++) {
            if (dressed[i] >>> 24 == 0) {
                dressed[i] = fill;
            }
        }

        IntBuffer key = IntBuffer.wrap(dressed);
        Integer known = cells.get(key);
        if (known != null) {
            return known;
        }

        // The warning is logged once. It can come again only after clear().
        if (count == CELLS) {
            if (!warned) {
                warned = true;
                LOGGER.warn("The map's block picture atlas is full ({} pictures); further blocks show their average colour", CELLS);
            }
            return -1;
        }

        // Doubling keeps copies rare. The most the array ever needs is 16384 cells of 256 ints.
        if ((count + 1) * TopViewRaster.PIXELS > pixels.length) {
            pixels = java.util.Arrays.copyOf(pixels, pixels.length * 2);
        }
        System.arraycopy(dressed, 0, pixels, count * TopViewRaster.PIXELS, TopViewRaster.PIXELS);
        cells.put(key, count);
        // Cells are numbered 0 to count - 1 in the order they were added. That number is the slot
        // used in the texture.
        return count++;
    }

    /** Where a cell sits in the texture. */
    public static float u0(int cell) { return cell % PER_SIDE / (float) PER_SIDE; }
    public static float u1(int cell) { return (cell % PER_SIDE + 1) / (float) PER_SIDE; }
    public static float v0(int cell) { return cell / PER_SIDE / (float) PER_SIDE; }
    public static float v1(int cell) { return (cell / PER_SIDE + 1) / (float) PER_SIDE; }

    /**
     * The colour or grey texture, creating it if needed and uploading whatever cells have been
     * added since the last call, then regenerating its mipmaps.
     */
    public int textureId(boolean inGrey) {
        int texture = inGrey ? grey : colour;
        int uploaded = inGrey ? greyUploaded : colourUploaded;

        if (texture == -1) {
            texture = CompatGl.newTexture(0, 4, SIDE, SIDE);
            // A texture created just now holds nothing, so every cell is uploaded.
            uploaded = 0;
        }

        // Each texture keeps its own upload count, so colour and grey can fall behind
        // independently.
        if (uploaded < count) {
            if (scratch == null) {
                scratch = new NativeImage(CELL, CELL, false);
            }
            CompatGl.bindTexture(texture);
            for (int cell = uploaded; cell < count; cell++) {
                for (int i = 0; i < TopViewRaster.PIXELS; i++) {
                    // The stored pixels are ARGB, and the image is written as ABGR.
                    int abgr = Compat.swapRedBlue(pixels[cell * TopViewRaster.PIXELS + i]);
                    Compat.setPixelABGR(scratch, i % CELL, i / CELL, inGrey ? ColumnColors.grey(abgr) : abgr);
                }
                Compat.uploadPart(scratch, 0, 0, (cell % PER_SIDE) * CELL, (cell / PER_SIDE) * CELL, CELL, CELL);
            }
            // Mipmaps are rebuilt over the whole texture after each batch of new cells.
            CompatGl.generateMipmaps(texture);

            CompatGl.bindTexture(texture);
            /* Min filter nearest texel with linear mipmap blending; mag filter nearest. */
            CompatGl.texParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
            CompatGl.texParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            CompatGl.bindTexture(0);
            uploaded = count;
        }

        if (inGrey) {
            grey = texture;
            greyUploaded = uploaded;
        } else {
            colour = texture;
            colourUploaded = uploaded;
        }
        return texture;
    }

    /** Empties the atlas while keeping the textures, which are refilled from cell zero. */
    public void clear() {
        // The pixel array and texture contents stay. Cells are overwritten from zero as new
        // pictures arrive, and old cells past count are no longer referred to.
        cells.clear();
        count = 0;
        colourUploaded = 0;
        greyUploaded = 0;
        warned = false;
    }

    public void close() {
        clear();
        if (colour != -1) { CompatGl.deleteTexture(colour); colour = -1; }
        if (grey != -1) { CompatGl.deleteTexture(grey); grey = -1; }
        // The scratch image is recreated on the next upload if the atlas is used again.
        if (scratch != null) { scratch.close(); scratch = null; }
    }
}
