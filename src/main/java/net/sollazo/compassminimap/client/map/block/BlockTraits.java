package net.sollazo.compassminimap.client.map.block;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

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
    private static final Reference2IntOpenHashMap<BlockState> TRAITS = new Reference2IntOpenHashMap<>();

    /**
     * Outline boxes as flat {@code minX, minY, minZ, maxX, maxY, maxZ} runs in 1/16ths, or
     * {@link #NO_BOXES}. Not computed yet is {@code null}.
     */
    private static final Reference2ObjectOpenHashMap<BlockState, int[]> BOXES = new Reference2ObjectOpenHashMap<>();

    private BlockTraits() {
    }

    /**
     * TRAITS answers zero for a missing key. COMPUTED keeps a cached NONE, such as air, stored as
     * 8 rather than 0, so it is not recomputed on every call.
     */
    public static int of(BlockState state) {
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

    public static int kind(BlockState state) {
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
    public static int[] boxes(BlockState state) {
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
    private static int compute(BlockState state) {
        if (state.isAir()) {
            return NONE;
        }

        int colour = colour(state);
        VoxelShape outline = outline(state);
        boolean collides = collides(state);
        /* Outline top in 1/16ths, at least 1 when there is any outline. */
        int top = outline.isEmpty()
                ? 0
                : Mth.clamp((int) Math.round(outline.max(Direction.Axis.Y) * 16), 1, 16);
        // Example: an outline topping out at 0.5 gives top 8 and colour 12, so packed is (8 << 8)
        // | (12 << 16). The kind goes into the low bits on return.
        int packed = (top << TOP_SHIFT) | (colour << COLOUR_SHIFT);
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            // Fluids other than water count as ground.
            if (!fluid.is(FluidTags.WATER)) {
                return packed | GROUND;
            }
            /* Water held by something that is not a fluid block and has no collision. */
            boolean plant = !(state.getBlock() instanceof LiquidBlock) && !collides;
            return packed | WATER | (plant ? UNDERWATER_PLANT : 0);
        }

        // An invisible state that reaches any of the branches below is NONE, whatever its shape.
        boolean visible = state.getRenderShape() != RenderShape.INVISIBLE;
        // The two blocks tested here go on to be classified by outline even when they have no
        // collision shape.
        boolean snow = state.is(Blocks.SNOW) || state.is(Blocks.POWDER_SNOW);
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
    private static int colour(BlockState state) {
        try {
            // This is asked without a real world position. Any RuntimeException from a state whose
            // answer needs surroundings gives colour zero.
            return state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).id & 0xFF;
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    /** Falls back to a full cube when the outline cannot be read. */
    private static VoxelShape outline(BlockState state) {
        try {
            return state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            return Shapes.block();
        }
    }

    /** Treated as colliding when the collision shape cannot be read. */
    private static boolean collides(BlockState state) {
        try {
            return !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Treated as opaque when the answer cannot be read. */
    private static boolean translucent(BlockState state) {
        try {
            return net.sollazo.compassminimap.client.compat.Compat.translucent(state);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether the shape's boxes together cover every 1/16 cell of the block's footprint. */
    private static boolean coversColumn(VoxelShape shape) {
        if (shape.isEmpty()) {
            return false;
        }
        // An identity test against the shared full cube skips the grid. Other full shapes still go
        // through the grid below.
        if (shape == Shapes.block()) {
            return true;
        }

        // A 16x16 grid of 1/16 cells indexed z * 16 + x. Box edges are rounded to the nearest
        // sixteenth, so a box spanning 0.5 to 1.0 in x marks cells 8 to 15.
        boolean[] covered = new boolean[16 * 16];
        for (AABB box : shape.toAabbs()) {
            int x0 = Mth.clamp((int) Math.round(box.minX * 16), 0, 16);
            int x1 = Mth.clamp((int) Math.round(box.maxX * 16), 0, 16);
            int z0 = Mth.clamp((int) Math.round(box.minZ * 16), 0, 16);
            int z1 = Mth.clamp((int) Math.round(box.maxZ * 16), 0, 16);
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

    private static int[] computeBoxes(BlockState state) {
        VoxelShape outline = outline(state);
        if (outline.isEmpty()) {
            return NO_BOXES;
        }

        List<AABB> parts = outline.toAabbs();
        if (parts.size() > MAX_BOXES) {
            /* One bounding box for overly detailed outlines. */
            parts = List.of(outline.bounds());
        }

        // Sized for every box, then trimmed at the end when some are dropped.
        int[] boxes = new int[parts.size() * 6];
        int n = 0;
        for (AABB box : parts) {
            int x0 = Mth.clamp((int) Math.round(box.minX * 16), 0, 16);
            int y0 = Mth.clamp((int) Math.round(box.minY * 16), 0, 16);
            int z0 = Mth.clamp((int) Math.round(box.minZ * 16), 0, 16);
            int x1 = Mth.clamp((int) Math.round(box.maxX * 16), 0, 16);
            int y1 = Mth.clamp((int) Math.round(box.maxY * 16), 0, 16);
            int z1 = Mth.clamp((int) Math.round(box.maxZ * 16), 0, 16);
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
