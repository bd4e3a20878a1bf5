package net.sollazo.compassminimap.client.hud.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.RabbitModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Model-geometry queries shared by {@link EntityFaces} and
 * {@link EntityProfiles}: which parts are worth drawing, and the reflective
 * reads for mods that expose no head part.
 */
final class EntityModels {
    private EntityModels() {
    }

    /**
     * A part's cube with the largest volume, or null when it has none.
     */
    static ModelPart.Cube largestCube(ModelPart part) {
        ModelPart.Cube largest = null;
        // Starting below zero lets a flat cube still be chosen; null only when the part has no
        // cubes.
        float bulk = -1;
        for (ModelPart.Cube cube : part.cubes) {
            float volume = (cube.maxX - cube.minX) * (cube.maxY - cube.minY) * (cube.maxZ - cube.minZ);
            if (volume > bulk) {
                largest = cube;
                bulk = volume;
            }
        }
        return largest;
    }

    /**
     * The part holding the model's largest cube — the creature's own body.
     */
    static ModelPart mainPartOf(EntityModel<?> model) {
        ModelPart root = rootOf(model);
        if (root == null) {
            return null;
        }
        ModelPart best = null;
        // Starting at zero means a part whose largest cube is flat never wins; null when every
        // part is flat or empty.
        float bulk = 0;
        for (ModelPart part : (Iterable<ModelPart>) root.getAllParts()::iterator) {
            // Parts with no cubes have nothing to measure.
            ModelPart.Cube cube = part.isEmpty() ? null : largestCube(part);
            if (cube != null && EntityFaces.volume(cube) > bulk) {
                best = part;
                bulk = EntityFaces.volume(cube);
            }
        }
        return best;
    }

    /**
     * The parts that make up the model's head: the rabbit's head, ears and nose;
     * failing that the {@link HeadedModel} head, then the shallowest part named
     * as a head, then a declared head field found by reflection. Empty when
     * none is found.
     */
    static List<ModelPart> headPartsOf(EntityModel<?> model) {
        ModelPart root = model.root();
        if (model instanceof RabbitModel) {
            // The rabbit's face is built from several parts, each drawn on its own.
            List<ModelPart> parts = new ArrayList<>();
            for (String name : new String[] {"head", "right_ear", "left_ear", "nose"}) {
                if (root.hasChild(name)) {
                    parts.add(root.getChild(name));
                }
            }
            // Falls through to the generic lookups when no named rabbit part exists.
            if (!parts.isEmpty()) {
                return parts;
            }
        }
        if (model instanceof HeadedModel headed && headed.getHead() != null) {
            return List.of(headed.getHead());
        }
        ModelPart head = shallowestHead(root);
        if (head != null) {
            return List.of(head);
        }
        ModelPart modded = moddedHead(model);
        // The null check matters: List.of rejects a null element.
        return modded == null ? List.of() : List.of(modded);
    }

    /**
     * The first child named "head" in a breadth-first walk; failing that, at the
     * shallowest level that has one, the part named "..._head" with the largest
     * cube.
     */
    private static ModelPart shallowestHead(ModelPart root) {
        List<ModelPart> level = List.of(root);
        ModelPart suffixed = null;
        // An exact "head" child returns at once, even mid-level. A suffixed match stops the walk
        // only after its whole level is scanned, so a deeper exact "head" never beats it.
        while (!level.isEmpty() && suffixed == null) {
            List<ModelPart> next = new ArrayList<>();
            float best = -1;
            for (ModelPart part : level) {
                for (Map.Entry<String, ModelPart> child : part.children.entrySet()) {
                    if (child.getKey().equals("head")) {
                        return child.getValue();
                    }
                    ModelPart.Cube head = largestCube(child.getValue());
                    if (child.getKey().endsWith("_head") && head != null
                            && EntityFaces.volume(head) > best) {
                        suffixed = child.getValue();
                        best = EntityFaces.volume(head);
                    }
                    next.add(child.getValue());
                }
            }
            level = next;
        }
        return suffixed;
    }

    /**
     * The renderer root of a vanilla-style model.
     */
    static ModelPart rootOf(EntityModel<?> model) {
        return model.root();
    }

    /**
     * The texture the renderer draws this entity with, read from a throwaway render
     * state.
     */
    static ResourceLocation textureOf(LivingEntityRenderer renderer, Entity entity) {
        // Partial tick 1. The state is built only to ask the renderer for its texture and is then
        // discarded.
        return renderer.getTextureLocation((LivingEntityRenderState) renderer.createRenderState(entity, 1));
    }

    /**
     * The head field per model class, cached, misses included.
     */
    private static final Map<Class<?>, Optional<Field>>
            HEAD_FIELDS = new HashMap<>();

    /**
     * The head field a model author declared, for mods that build the model
     * without a getter.
     */
    private static ModelPart moddedHead(EntityModel<?> model) {
        Field field = HEAD_FIELDS
                .computeIfAbsent(model.getClass(), EntityModels::findHeadField)
                .orElse(null);
        if (field == null) {
            return null;
        }
        try {
            return (ModelPart) field.get(model);
        } catch (IllegalAccessException unreadable) {
            return null;
        }
    }

    private static Optional<Field> findHeadField(Class<?> modelClass) {
        // Only mod classes are scanned. The walk stops at the first net.minecraft class.
        // equalsIgnoreCase also matches "Head" or "HEAD".
        for (Class<?> type = modelClass; type != null && !type.getName().startsWith("net.minecraft."); type =
                type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !ModelPart.class.isAssignableFrom(field.getType())
                        || !field.getName().equalsIgnoreCase("head")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (RuntimeException jpms) {
                    // The field cannot be made accessible: this model's head stays
                    // unreachable, and the field scan must not run again.
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }
}
