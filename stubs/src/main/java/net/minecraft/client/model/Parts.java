// Stand-in helper (not a Minecraft class): builds the stand-in models' parts from boxes and named children.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

final class Parts {
    static final float RADIANS_PER_DEGREE = (float) (Math.PI / 180.0);

    private final int texWidth;
    private final int texHeight;
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    Parts(int texWidth, int texHeight) {
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    /** Adds a w by h by d box at (x, y, z) textured from (u, v). */
    Parts box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return box(u, v, x, y, z, w, h, d, 0);
    }

    /** The same box grown by {@code grow} pixels on every side, with the texture of the ungrown box. */
    Parts box(int u, int v, float x, float y, float z, float w, float h, float d, float grow) {
        cubes.add(new ModelPart.Cube(u, v, x, y, z, w, h, d, grow, texWidth, texHeight));
        return this;
    }

    Parts child(String name, ModelPart part) {
        children.put(name, part);
        return this;
    }

    /** The part with its boxes and children, posed (and resetting) to {@code pose}. */
    ModelPart at(PartPose pose) {
        ModelPart part = new ModelPart(List.copyOf(cubes), children);
        part.setInitialPose(pose);
        return part;
    }

    ModelPart at(float x, float y, float z) {
        return at(PartPose.offset(x, y, z));
    }
}
