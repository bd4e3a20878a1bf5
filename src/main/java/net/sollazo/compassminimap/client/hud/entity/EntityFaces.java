package net.sollazo.compassminimap.client.hud.entity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.LavaSlimeModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.ParrotModel;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelPart;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.model.HorseModel;

/**
 * Render a living entity's detected head through {@link IconCanvas} part
 * rendering.
 */
@Environment(EnvType.CLIENT)
final class EntityFaces {

	/** Largest shown height relative to the shown width. */
	private static final float MAX_ASPECT = 1.25f;
	/** Largest shown width relative to the shown height. */
	private static final float MAX_WIDE_ASPECT = 2.0f;

	private EntityFaces() {
	}

	/**
	 * Paint {@code entity}'s detected head at minimap coordinates. Falls back to
	 * the whole model or its main part when no head part is found.
	 */
	static boolean drawFace(IconCanvas canvas, Entity entity, float x, float y, float size) {
		Minecraft client = Minecraft.getInstance();
		if (!(client.getEntityRenderDispatcher().getRenderer(entity) instanceof LivingEntityRenderer living) || living.getModel() == null) {
			return false;
		}
		EntityModel<?> model = living.getModel();

		List<ModelPart> parts = EntityModels.headPartsOf(model);
		boolean wholeModel = false;
		if (parts.isEmpty() && (model instanceof LavaSlimeModel || model instanceof SlimeModel) && EntityModels.rootOf(model) != null) {
			// These models have no head part; use their whole root.
			parts = List.of(EntityModels.rootOf(model));
			wholeModel = true;
		}
		if (parts.isEmpty()) {
			ModelPart body = EntityModels.mainPartOf(model);
			parts = body == null ? List.of() : List.of(body);
		}
		if (parts.isEmpty()) {
			return false;
		}
		// Horse handling applies only when the first part has both "head" and "upper_mouth"
		// children.
		boolean horse = model instanceof HorseModel && parts.get(0).hasChild("head")
				&& parts.get(0).hasChild("upper_mouth");
		boolean sideView = horse || model instanceof ParrotModel;
		ResourceLocation texture = EntityModels.textureOf(living, entity);
		if (texture == null) {
			return false;
		}
		// Every part from getAllParts has its pose and visibility saved here. The finally block
		// restores them, so the model is left as found even on an early return.
		List<ModelPart> posed = new ArrayList<>();
		for (ModelPart part : parts) {
			part.getAllParts().forEach(posed::add);
		}
		List<PartPose> savedPose = new ArrayList<>(posed.size());
		boolean[] savedVisibility = new boolean[posed.size()];
		for (int i = 0; i < posed.size(); i++) {
			savedPose.add(posed.get(i).storePose());
			savedVisibility[i] = posed.get(i).visible;
		}

		boolean scissor = false;
		canvas.push();
		try {
			for (ModelPart part : posed) {
				part.resetPose();
			}
			if (horse) {
				// Hide saddle parts so they don't cover the head.
				for (var child : parts.get(0).children.entrySet()) {
					if (child.getKey().contains("saddle")) {
						child.getValue().visible = false;
					}
				}
			}
			// Move the parts so the first one sits at the origin, keeping their
			// relative offsets, and clear their rotations.
			ModelPart main = parts.get(0);
			float pivotX = main.x;
			float pivotY = main.y;
			float pivotZ = main.z;
			for (ModelPart part : parts) {
				// The first part's pivot is subtracted from every part. With main at (0, 4, -2), a
				// part at (3, 4, -2) moves to (3, 0, 0).
				part.setPos(part.x - pivotX, part.y - pivotY, part.z - pivotZ);
				part.setRotation(0, 0, 0);
			}
			// Only a clip that actually took effect is undone in finally.
			scissor = canvas.clipToIcon(x, y, size);
			canvas.translate(x, y, 0);
			if (sideView) {
				// Side view: fit the bounds of the head (and a horse's mouth).
				float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
						-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
				if (horse) {
					ModelPart head = main.getChild("head");
					ModelPart mouth = main.getChild("upper_mouth");
					EntityProfiles.addBounds(head, head.x, head.y, head.z, bounds);
					EntityProfiles.addBounds(mouth, mouth.x, mouth.y, mouth.z, bounds);
				} else {
					EntityProfiles.addBounds(main, 0, 0, 0, bounds);
				}
				// Bounds hold min x, y, z at 0..2 and max x, y, z at 3..5. Width is the Z extent
				// because the view is rotated -90 degrees for a side view.
				float width = bounds[5] - bounds[2];
				float height = bounds[4] - bounds[1];
				// If no cube was added, mins stay at MAX_VALUE and maxes at -MAX_VALUE. The
				// extents are then negative and are rejected here.
				if (width <= 0 || height <= 0) {
					return false;
				}
				// Model units are divided by 16, so the larger extent spans size. Height 10 with
				// size 12 gives a scale of 19.2.
				float scale = size * 16 / Math.max(width, height);
				canvas.scale(scale, scale, scale);
				canvas.rotate(Axis.YP.rotationDegrees(-90));
				canvas.translate(-bounds[3] / 16, -(bounds[1] + bounds[4]) / 32, -(bounds[2] + bounds[5]) / 32);
			} else {
				float cubeMinX;
				float cubeMinY;
				float cubeMinZ;
				float fillWidth;
				float fillHeight;
				if (wholeModel) {
					float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
							-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
					EntityProfiles.addBounds(main, 0, 0, 0, bounds);
					cubeMinX = bounds[0];
					cubeMinY = bounds[1];
					cubeMinZ = bounds[2];
					fillWidth = bounds[3] - bounds[0];
					fillHeight = bounds[4] - bounds[1];
				} else {
					FaceCube face = faceCube(main);
					if (face == null) {
						return false;
					}
					ModelPart.Cube cube = face.cube();
					cubeMinX = cube.minX + face.offsetX();
					cubeMinY = cube.minY + face.offsetY();
					cubeMinZ = cube.minZ + face.offsetZ();
					fillWidth = cube.maxX - cube.minX;
					fillHeight = cube.maxY - cube.minY;
				}
				if (fillWidth <= 0 || fillHeight <= 0) {
					return false;
				}
				// Limit the shown area's aspect ratio; anything beyond it is cropped.
				float viewWidth = Math.min(fillWidth, fillHeight * MAX_WIDE_ASPECT);
				// For a 16 by 4 face, viewWidth is min(16, 8) = 8 and viewHeight is min(4, 20) =
				// 4. The sides are cropped evenly because centerX uses the full width.
				float viewHeight = Math.min(fillHeight, fillWidth * MAX_ASPECT);
				float scale = size * 16 / Math.max(viewWidth, viewHeight);
				float centerX = cubeMinX + fillWidth / 2;
				// Centering on viewHeight from the top keeps the top of a tall cube and crops its
				// bottom.
				float centerY = cubeMinY + viewHeight / 2;
				// Z is scaled by -scale, and the translate puts the cube's min-Z face at depth 0.
				canvas.scale(scale, scale, -scale);
				canvas.translate(-centerX / 16, -centerY / 16, -cubeMinZ / 16);
			}
			if (canvas.drawParts(parts, texture)) {
				return true;
			}
			return false;
		} finally {
			if (scissor) {
				canvas.unclip();
			}
			canvas.endParts();
			canvas.pop();
			for (int i = 0; i < posed.size(); i++) {
				posed.get(i).loadPose(savedPose.get(i));
				posed.get(i).visible = savedVisibility[i];
			}
		}
	}

	@Environment(EnvType.CLIENT)
	private record FaceCube(ModelPart.Cube cube, float offsetX, float offsetY, float offsetZ) {
	}

	/** Largest cube of the deepest head part, or else the largest cube overall. */
	private static FaceCube faceCube(ModelPart root) {
		// Slot 0 holds the best head candidate and slot 1 the largest cube of any part.
		FaceCube[] best = new FaceCube[2];
		int[] bestHeadDepth = {-1};
		collectFaces(root, "", 0, 0, 0, 0, best, bestHeadDepth);
		return best[0] != null ? best[0] : best[1];
	}

	private static void collectFaces(ModelPart part, String name, float offsetX, float offsetY, float offsetZ,
									 int depth, FaceCube[] best, int[] bestHeadDepth) {
		ModelPart.Cube cube = EntityModels.largestCube(part);
		if (cube != null) {
			FaceCube face = new FaceCube(cube, offsetX, offsetY, offsetZ);
			if (best[1] == null || volume(cube) > volume(best[1].cube())) {
				best[1] = face;
			}
			// Only non-root parts named "head" or ending in "_head" qualify. A deeper part wins,
			// and at equal depth the larger cube wins. While bestHeadDepth is -1 the depth test
			// short-circuits, so best[0] is never read as null.
			if (depth > 0 && (name.equals("head") || name.endsWith("_head")) && depth >= bestHeadDepth[0]
					&& (depth > bestHeadDepth[0] || volume(cube) > volume(best[0].cube()))) {
				best[0] = face;
				bestHeadDepth[0] = depth;
			}
		}
		for (var child : part.children.entrySet()) {
			ModelPart childPart = child.getValue();
			// Offsets add up child pivots down the tree, excluding the root's own pivot.
			collectFaces(childPart, child.getKey(), offsetX + childPart.x, offsetY + childPart.y,
					offsetZ + childPart.z, depth + 1, best, bestHeadDepth);
		}
	}

	static float volume(ModelPart.Cube cube) {
		return (cube.maxX - cube.minX) * (cube.maxY - cube.minY) * (cube.maxZ - cube.minZ);
	}
}
