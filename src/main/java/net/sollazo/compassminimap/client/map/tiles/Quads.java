package net.sollazo.compassminimap.client.map.tiles;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

/** Accumulated `x0,y0,x1,y1,u0,v0,u1,v1` quads on one texture. */
@Environment(EnvType.CLIENT)
final class Quads {
    final FloatArrayList data = new FloatArrayList();

    void add(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, float texel) {
        // Pull both ends of every mapping in by a sliver of a texel, so sampling stays off the slot next door.
        float pull = texel / 64.0F;
        u0 += pull;
        v0 += pull;
        u1 -= pull;
        v1 -= pull;
        // Eight floats per quad, in the order draw reads them back.
        this.data.add(x0);
        this.data.add(y0);
        this.data.add(x1);
        this.data.add(y1);
        this.data.add(u0);
        this.data.add(v0);
        this.data.add(u1);
        this.data.add(v1);
    }

    /**
     * Flush all accumulated quads to the screen in one batch.
     *
     * @param argb    the tint.
     * @param addWhereTransparent    switch the batch to its add-where-transparent mode.
     * */
    void draw(GuiGraphics graphics, int texture, int argb, boolean addWhereTransparent) {
        if (this.data.isEmpty()) {
            return;
        }
        GuiShapes.Textured batch = GuiShapes.beginTextured(graphics, texture);
        if (addWhereTransparent) {
            batch.addWhereTransparent();
        }
        // elements() is the backing array and can be longer than size, so the loop is bound by
        // size.
        float[] q = this.data.elements();
        for (int i = 0; i < this.data.size(); i += 8) {
            batch.quad(q[i], q[i + 1], q[i + 2], q[i + 3], q[i + 4], q[i + 5], q[i + 6], q[i + 7], argb);
        }

        // Drawing does not clear data, so the quads stay queued.
        batch.end();
    }
}
