// Stand-in for Minecraft's ModelPart: a posed node of boxes and named children that renders itself as quads.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    /** Vanilla keeps these private; the mod reads them, as an access widener allows. */
    public final List<Cube> cubes;
    public final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    /** The pose {@link #resetPose} goes back to; also takes it now. */
    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        loadPose(pose);
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Whether this part has no boxes of its own. */
    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    /** This part and every part below it, parents before children. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        addAll(all);
        return all;
    }

    private void addAll(List<ModelPart> all) {
        all.add(this);
        for (ModelPart child : children.values()) child.addAll(all);
    }

    /** Moves the pose to this part's pivot (pixels are 1/16 block) and turns it by the part's rotation. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0f, y / 16.0f, z / 16.0f);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    /** Emits every visible box's six faces as quads, in ARGB {@code color}, with the part transforms applied. */
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) cube.emit(pose.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    /** One box, in model pixels relative to its part's pivot, with its faces cut from the texture as a box unwrap. */
    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        /** Per face: four corners as x, y, z, u, v. */
        private final float[][] faces;
        /** Per face: its outward normal, in the same order. */
        private static final float[][] NORMALS = {{0, 0, -1}, {-1, 0, 0}, {1, 0, 0}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}};

        /**
         * A w by h by d box at (x, y, z), grown by {@code grow} on every side, whose unwrap starts at texel (u, v)
         * of a texWidth by texHeight texture.
         */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
                    float texWidth, float texHeight) {
            minX = x - grow;
            minY = y - grow;
            minZ = z - grow;
            maxX = x + w + grow;
            maxY = y + h + grow;
            maxZ = z + d + grow;
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + d, u4 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            faces = new float[][] {
                // front (-z), right side (-x), left side (+x), back (+z), top (-y), bottom (+y)
                quad(minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, u1, v1, u2, v2),
                quad(minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, u0, v1, u1, v2),
                quad(maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, u2, v1, u3, v2),
                quad(maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, u3, v1, u4, v2),
                quad(minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ, u1, v0, u2, v1),
                quad(minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, u2, v0, u3, v1),
            };
            for (float[] face : faces) {
                for (int i = 3; i < face.length; i += 5) {
                    face[i] /= texWidth;
                    face[i + 1] /= texHeight;
                }
            }
        }

        /** Corners top-left, top-right, bottom-right, bottom-left of the texture rectangle (u0, v0)-(u1, v1). */
        private static float[] quad(float x0, float y0, float z0, float x1, float y1, float z1,
                                    float x2, float y2, float z2, float x3, float y3, float z3,
                                    float u0, float v0, float u1, float v1) {
            return new float[] {x0, y0, z0, u0, v0, x1, y1, z1, u1, v0, x2, y2, z2, u1, v1, x3, y3, z3, u0, v1};
        }

        void emit(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f at = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int f = 0; f < faces.length; f++) {
                float[] face = faces[f];
                pose.normal().transform(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2], normal).normalize();
                for (int i = 0; i < face.length; i += 5) {
                    matrix.transformPosition(face[i] / 16.0f, face[i + 1] / 16.0f, face[i + 2] / 16.0f, at);
                    consumer.addVertex(at.x, at.y, at.z, color, face[i + 3], face[i + 4], overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
