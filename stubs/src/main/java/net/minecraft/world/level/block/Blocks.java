// Stand-in for Minecraft's block list: the blocks the stand-in world is made of, the ones the mod names and a waystone with its item.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new Block(MapColor.NONE) {
        @Override
        public boolean isAir() {
            return true;
        }
    });
    public static final Block STONE = register("stone", new Block(MapColor.STONE));
    public static final Block BEDROCK = register("bedrock", new Block(MapColor.STONE));
    public static final Block DIRT = register("dirt", new Block(MapColor.DIRT));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(MapColor.GRASS));
    public static final Block SAND = register("sand", new Block(MapColor.SAND));
    public static final Block SHORT_GRASS = register("short_grass", plant(MapColor.PLANT));
    public static final Block OAK_LOG = register("oak_log", new Block(MapColor.WOOD));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(MapColor.PLANT));
    public static final Block SNOW = register("snow", new SnowLayerBlock(MapColor.SNOW));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(MapColor.SNOW) {
        /** Entities sink into powder snow. */
        @Override
        public VoxelShape getCollisionShape(BlockState state) {
            return Shapes.empty();
        }
    });
    public static final Block VINE = register("vine", plant(MapColor.PLANT));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(MapColor.COLOR_RED));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(MapColor.DIRT));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(MapColor.WOOL));
    public static final Block NETHERRACK = register("netherrack", new Block(MapColor.NETHER));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, MapColor.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, MapColor.FIRE));
    /** Another mod's block, as a host with the Waystones mod has it: waystones:waystone. */
    public static final Block WAYSTONE = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("waystones", "waystone"), new Block(MapColor.STONE));

    static {
        // Registered here, after the block, so it never sees the block before it is made.
        BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(WAYSTONE), new BlockItem(WAYSTONE));
    }

    private Blocks() {
    }

    /** A plant: drawn, but without outline or collision. */
    private static Block plant(MapColor color) {
        return new Block(color) {
            @Override
            public VoxelShape getShape(BlockState state) {
                return Shapes.empty();
            }
        };
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
