package net.sollazo.compassminimap.client.hud.entity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_576;
import net.minecraft.class_583;
import net.minecraft.class_584;
import net.minecraft.class_609;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_922;
import net.minecraft.class_9947;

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
	static boolean drawFace(IconCanvas canvas, class_1297 entity, float x, float y, float size) {
		class_310 client = class_310.method_1551();
		if (!(client.method_1561().method_3953(entity) instanceof class_922 living) || living.method_4038() == null) {
			return false;
		}
		class_583<?> model = living.method_4038();

		List<class_630> parts = EntityModels.headPartsOf(model);
		boolean wholeModel = false;
		if (parts.isEmpty() && (model instanceof class_576 || model instanceof class_609) && EntityModels.rootOf(model) != null) {
			// These models have no head part; use their whole root.
			parts = List.of(EntityModels.rootOf(model));
			wholeModel = true;
		}
		if (parts.isEmpty()) {
			class_630 body = EntityModels.mainPartOf(model);
			parts = body == null ? List.of() : List.of(body);
		}
		if (parts.isEmpty()) {
			return false;
		}
		// Horse handling applies only when the first part has both "head" and "upper_mouth"
		// children.
		boolean horse = model instanceof class_9947 && parts.get(0).method_41919("head")
				&& parts.get(0).method_41919("upper_mouth");
		boolean helmetOnly = horse || model instanceof class_584;
		class_2960 texture = EntityModels.textureOf(living, entity);
		if (texture == null) {
			return false;
		}
		// Every part from method_32088 has its pose and visibility saved here. The finally block
		// restores them, so the model is left as found even on an early return.
		List<class_630> posed = new ArrayList<>();
		for (class_630 part : parts) {
			part.method_32088().forEach(posed::add);
		}
		List<class_5603> savedPose = new ArrayList<>(posed.size());
		boolean[] savedVisibility = new boolean[posed.size()];
		for (int i = 0; i < posed.size(); i++) {
			savedPose.add(posed.get(i).method_32084());
			savedVisibility[i] = posed.get(i).field_3665;
		}

		boolean scissor = false;
		canvas.push();
		try {
			for (class_630 part : posed) {
				part.method_41923();
			}
			if (horse) {
				// Hide saddle parts so they don't cover the head.
				for (var child : parts.get(0).field_3661.entrySet()) {
					if (child.getKey().contains("saddle")) {
						child.getValue().field_3665 = false;
					}
				}
			}
			// Move the parts so the first one sits at the origin, keeping their
			// relative offsets, and clear their rotations.
			class_630 main = parts.get(0);
			float pivotX = main.field_3657;
			float pivotY = main.field_3656;
			float pivotZ = main.field_3655;
			for (class_630 part : parts) {
				// The first part's pivot is subtracted from every part. With main at (0, 4, -2), a
				// part at (3, 4, -2) moves to (3, 0, 0).
				part.method_2851(part.field_3657 - pivotX, part.field_3656 - pivotY, part.field_3655 - pivotZ);
				part.method_33425(0, 0, 0);
			}
			// Only a clip that actually took effect is undone in finally.
			scissor = canvas.clipToIcon(x, y, size);
			canvas.translate(x, y, 0);
			if (helmetOnly) {
				// Side view: fit the bounds of the head (and a horse's mouth).
				float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
						-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
				if (horse) {
					class_630 head = main.method_32086("head");
					class_630 mouth = main.method_32086("upper_mouth");
					EntityProfiles.addBounds(head, head.field_3657, head.field_3656, head.field_3655, bounds);
					EntityProfiles.addBounds(mouth, mouth.field_3657, mouth.field_3656, mouth.field_3655, bounds);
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
				canvas.rotate(class_7833.field_40716.rotationDegrees(-90));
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
					class_630.class_628 cube = face.cube();
					cubeMinX = cube.field_3645 + face.offsetX();
					cubeMinY = cube.field_3644 + face.offsetY();
					cubeMinZ = cube.field_3643 + face.offsetZ();
					fillWidth = cube.field_3648 - cube.field_3645;
					fillHeight = cube.field_3647 - cube.field_3644;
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
				posed.get(i).method_32085(savedPose.get(i));
				posed.get(i).field_3665 = savedVisibility[i];
			}
		}
	}

	@Environment(EnvType.CLIENT)
	private record FaceCube(class_630.class_628 cube, float offsetX, float offsetY, float offsetZ) {
	}

	/** Largest cube of the deepest head part, or else the largest cube overall. */
	private static FaceCube faceCube(class_630 root) {
		// Slot 0 holds the best head candidate and slot 1 the largest cube of any part.
		FaceCube[] best = new FaceCube[2];
		int[] bestHeadDepth = {-1};
		collectFaces(root, "", 0, 0, 0, 0, best, bestHeadDepth);
		return best[0] != null ? best[0] : best[1];
	}

	private static void collectFaces(class_630 part, String name, float offsetX, float offsetY, float offsetZ,
									 int depth, FaceCube[] best, int[] bestHeadDepth) {
		class_630.class_628 cube = EntityModels.largestCube(part);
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
		for (var child : part.field_3661.entrySet()) {
			class_630 childPart = child.getValue();
			// Offsets add up child pivots down the tree, excluding the root's own pivot.
			collectFaces(childPart, child.getKey(), offsetX + childPart.field_3657, offsetY + childPart.field_3656,
					offsetZ + childPart.field_3655, depth + 1, best, bestHeadDepth);
		}
	}

	static float volume(class_630.class_628 cube) {
		return (cube.field_3648 - cube.field_3645) * (cube.field_3647 - cube.field_3644) * (cube.field_3646 - cube.field_3643);
	}
}
