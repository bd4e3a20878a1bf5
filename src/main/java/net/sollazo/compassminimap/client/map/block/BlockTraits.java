package net.sollazo.compassminimap.client.map.block;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2404;
import net.minecraft.class_2464;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

/**
 * Facts about a block state that map drawing asks for repeatedly, cached per state.
 *
 * <p>The cheap ones are packed into one {@code int} per state by {@link #of}. The outline as
 * 1/16-block boxes is cached separately by {@link #boxes}.
 */
@Environment(EnvType.CLIENT)
public final class BlockTraits {
    /** Air, and invisible blocks that are not ground. */
    public static final int NONE = 0;

    /** Solid ground; also any fluid other than water. */
    public static final int GROUND = 1;

    /** Water, including waterlogged blocks. */
    public static final int WATER = 2;

    /** A visible block covering its whole column that is translucent or has no map colour. */
    public static final int COVER = 3;

    /** A visible block that collides but does not cover its whole column. */
    public static final int PROP = 4;

    /** A visible block that neither collides nor is snow. */
    public static final int DECOR = 5;

    /**
     * The low three bits hold the kind, one of NONE to DECOR (0 to 5).
     */
    private static final int KIND_MASK = 0b111;

    /** Bit 3: set on every cached entry, so a computed value is never zero. */
    private static final int COMPUTED = 1 << 3;

    /** Bit 4: water held by a non-fluid block that has no collision shape. */
    private static final int UNDERWATER_PLANT = 1 << 4;

    /** Bits 8-12: top of the outline in 1/16ths, zero when there is no outline. */
    private static final int TOP_SHIFT = 8;

    /** Bits 16-23: the map colour id. */
    private static final int COLOUR_SHIFT = 16;

    /** Outlines with more boxes than this are reduced to their bounding box. */
    private static final int MAX_BOXES = 16;

    /** One shared empty result for states without an outline. */
    private static final int[] NO_BOXES = new int[0];

    /** Packed traits per state; zero means not yet computed. */
    private static final Reference2IntOpenHashMap<class_2680> TRAITS = new Reference2IntOpenHashMap<>();

    /**
     * Outline boxes as flat {@code minX, minY, minZ, maxX, maxY, maxZ} runs in 1/16ths, or
     * {@link #NO_BOXES}. Not computed yet is {@code null}.
     */
    private static final Reference2ObjectOpenHashMap<class_2680, int[]> BOXES = new Reference2ObjectOpenHashMap<>();

    private BlockTraits() {
    }

    /**
     * TRAITS answers zero for a missing key. COMPUTED keeps a cached NONE, such as air, stored as
     * 8 rather than 0, so it is not recomputed on every call.
     */
    public static int of(class_2680 state) {
        int traits = TRAITS.getInt(state);
        if (traits == NONE) {
            traits = compute(state) | COMPUTED;
            TRAITS.put(state, traits);
        }
        return traits;
    }

    public static int kind(int traits) {
        return traits & KIND_MASK;
    }

    public static int kind(class_2680 state) {
        return of(state) & KIND_MASK;
    }

    /** Land or water. */
    public static boolean ground(int traits) {
        int kind = traits & KIND_MASK;
        return kind == GROUND || kind == WATER;
    }

    /** Anything other than nothing and decoration. */
    public static boolean body(int traits) {
        int kind = traits & KIND_MASK;
        return kind != NONE && kind != DECOR;
    }

    /** Water held by a block that is neither a fluid block nor collides, such as seagrass or kelp. */
    public static boolean underwaterPlant(int traits) {
        return (traits & UNDERWATER_PLANT) != 0;
    }

    /** The top of the outline in 1/16ths. */
    public static int topSteps(int traits) {
        // Five bits because the top can be 16, one more than four bits hold.
        return (traits >> TOP_SHIFT) & 31;
    }

    /** The map colour id. */
    public static int colourId(int traits) {
        return (traits >> COLOUR_SHIFT) & 0xff;
    }

    /**
     * The outline as {@code minX, minY, minZ, maxX, maxY, maxZ} runs in 1/16ths, in the order the
     * shape hands them out. Computed the first time each state is asked for and cached after that.
     */
    public static int[] boxes(class_2680 state) {
        // A null result means not yet computed. A state without an outline stores the shared
        // NO_BOXES instead, so it is not recomputed either.
        int[] boxes = BOXES.get(state);
        if (boxes == null) {
            boxes = computeBoxes(state);
            BOXES.put(state, boxes);
        }
        return boxes;
    }

    /**
     * The order of the tests decides the kind. Any fluid wins first, so waterlogged shapes are
     * always WATER. Next, a state that neither collides nor is snow can only be DECOR or NONE.
     * Only after that are coverage and colour tested.
     */
    private static int compute(class_2680 state) {
        if (state.method_26215()) {
            return NONE;
        }

        int colour = colour(state);
        class_265 outline = outline(state);
        boolean collides = collides(state);
        /* Outline top in 1/16ths, at least 1 when there is any outline. */
        int top = outline.method_1110()
                ? 0
                : class_3532.method_15340((int) Math.round(outline.method_1105(class_2350.class_2351.field_11052) * 16), 1, 16);
        // Example: an outline topping out at 0.5 gives top 8 and colour 12, so packed is (8 << 8)
        // | (12 << 16). The kind goes into the low bits on return.
        int packed = (top << TOP_SHIFT) | (colour << COLOUR_SHIFT);
        class_3610 fluid = state.method_26227();
        if (!fluid.method_15769()) {
            // Fluids other than water count as ground.
            if (!fluid.method_15767(class_3486.field_15517)) {
                return packed | GROUND;
            }
            /* Water held by something that is not a fluid block and has no collision. */
            boolean plant = !(state.method_26204() instanceof class_2404) && !collides;
            return packed | WATER | (plant ? UNDERWATER_PLANT : 0);
        }

        // An invisible state that reaches any of the branches below is NONE, whatever its shape.
        boolean visible = state.method_26217() != class_2464.field_11455;
        // The two blocks tested here go on to be classified by outline even when they have no
        // collision shape.
        boolean snow = state.method_27852(class_2246.field_10477) || state.method_27852(class_2246.field_27879);
        if (!collides && !snow) {
            return packed | (visible ? DECOR : NONE);
        }
        if (!coversColumn(outline)) {
            return packed | (visible ? PROP : NONE);
        }
        // Full-column blocks with no map colour become COVER so that something else supplies their
        // colour.
        if (colour == 0) {
            return packed | (visible ? COVER : NONE);
        }
        return packed | (visible && translucent(state) ? COVER : GROUND);
    }

    /** The map colour id, or zero when it cannot be read. */
    private static int colour(class_2680 state) {
        try {
            // This is asked without a real world position. Any RuntimeException from a state whose
            // answer needs surroundings gives colour zero.
            return state.method_26205(class_2682.field_12294, class_2338.field_10980).field_16021 & 0xFF;
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    /** Falls back to a full cube when the outline cannot be read. */
    private static class_265 outline(class_2680 state) {
        try {
            return state.method_26218(class_2682.field_12294, class_2338.field_10980);
        } catch (RuntimeException e) {
            return class_259.method_1077();
        }
    }

    /** Treated as colliding when the collision shape cannot be read. */
    private static boolean collides(class_2680 state) {
        try {
            return !state.method_26220(class_2682.field_12294, class_2338.field_10980).method_1110();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Treated as opaque when the answer cannot be read. */
    private static boolean translucent(class_2680 state) {
        try {
            return net.sollazo.compassminimap.client.compat.Compat.translucent(state);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether the shape's boxes together cover every 1/16 cell of the block's footprint. */
    private static boolean coversColumn(class_265 shape) {
        if (shape.method_1110()) {
            return false;
        }
        // An identity test against the shared full cube skips the grid. Other full shapes still go
        // through the grid below.
        if (shape == class_259.method_1077()) {
            return true;
        }

        // A 16x16 grid of 1/16 cells indexed z * 16 + x. Box edges are rounded to the nearest
        // sixteenth, so a box spanning 0.5 to 1.0 in x marks cells 8 to 15.
        boolean[] covered = new boolean[16 * 16];
        for (class_238 box : shape.method_1090()) {
            int x0 = class_3532.method_15340((int) Math.round(box.field_1323 * 16), 0, 16);
            int x1 = class_3532.method_15340((int) Math.round(box.field_1320 * 16), 0, 16);
            int z0 = class_3532.method_15340((int) Math.round(box.field_1321 * 16), 0, 16);
            int z1 = class_3532.method_15340((int) Math.round(box.field_1324 * 16), 0, 16);
            for (int z = z0; z < z1; z++) {
                for (int x = x0; x < x1; x++) {
                    // (z << 4) | x equals z * 16 + x, since x stays below 16.
                    covered[(z << 4) | x] = true;
                }
            }
        }
        for (boolean cell : covered) {
            if (!cell) {
                return false;
            }
        }
        return true;
    }

    private static int[] computeBoxes(class_2680 state) {
        class_265 outline = outline(state);
        if (outline.method_1110()) {
            return NO_BOXES;
        }

        List<class_238> parts = outline.method_1090();
        if (parts.size() > MAX_BOXES) {
            /* One bounding box for overly detailed outlines. */
            parts = List.of(outline.method_1107());
        }

        // Sized for every box, then trimmed at the end when some are dropped.
        int[] boxes = new int[parts.size() * 6];
        int n = 0;
        for (class_238 box : parts) {
            int x0 = class_3532.method_15340((int) Math.round(box.field_1323 * 16), 0, 16);
            int y0 = class_3532.method_15340((int) Math.round(box.field_1322 * 16), 0, 16);
            int z0 = class_3532.method_15340((int) Math.round(box.field_1321 * 16), 0, 16);
            int x1 = class_3532.method_15340((int) Math.round(box.field_1320 * 16), 0, 16);
            int y1 = class_3532.method_15340((int) Math.round(box.field_1325 * 16), 0, 16);
            int z1 = class_3532.method_15340((int) Math.round(box.field_1324 * 16), 0, 16);
            /* Boxes that round to nothing along any axis are dropped. */
            if (x1 > x0 && y1 > y0 && z1 > z0) {
                boxes[n++] = x0;
                boxes[n++] = y0;
                boxes[n++] = z0;
                boxes[n++] = x1;
                boxes[n++] = y1;
                boxes[n++] = z1;
            }
        }
        // The array is copied only when boxes were dropped. If every box is dropped, the result is
        // a new empty array, not NO_BOXES.
        return n == boxes.length ? boxes : Arrays.copyOf(boxes, n);
    }
}
