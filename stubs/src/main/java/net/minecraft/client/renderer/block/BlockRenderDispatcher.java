// Stand-in for Minecraft's BlockRenderDispatcher: block models are plain cubes wearing the block's sprite from the block atlas; invisible states have none.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** Corners of each face as (x, y, z), counter-clockwise seen from outside; UVs go u0v0, u0v1, u1v1, u1v0. */
    private static final Map<Direction, float[]> CORNERS = new EnumMap<>(Direction.class);

    static {
        CORNERS.put(Direction.DOWN, new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1});
        CORNERS.put(Direction.UP, new float[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0});
        CORNERS.put(Direction.NORTH, new float[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0});
        CORNERS.put(Direction.SOUTH, new float[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1});
        CORNERS.put(Direction.WEST, new float[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1});
        CORNERS.put(Direction.EAST, new float[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0});
    }

    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    /** The model of a state: a cube for states drawn as a model, no parts otherwise. */
    public BlockStateModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, BlockRenderDispatcher::bake);
    }

    /**
     * Builds a unit cube with the block's single atlas sprite on all six faces, where Minecraft
     * bakes each state's model from its blockstate and model resources.
     */
    private static BlockStateModel bake(BlockState state) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        Block block = state.getBlock();
        TextureAtlasSprite sprite = block.isAir()
                ? atlas.getSprite(TextureAtlas.MISSING)
                : atlas.getSprite(TextureAtlas.blockSprite(BuiltInRegistries.BLOCK.getKey(block)));
        if (state.getRenderShape() != RenderShape.MODEL) {
            return new Model(List.of(), sprite);
        }
        // Tinting is chosen once per block and shared by every face, whereas Minecraft's models
        // set a tint index on each face separately.
        int tintIndex = TextureAtlas.tinted(block) ? 0 : -1;
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            faces.put(side, List.of(new BakedQuad(vertices(side, sprite), tintIndex, side, sprite)));
        }
        BlockModelPart cube = side -> side == null ? List.of() : faces.get(side);
        return new Model(List.of(cube), sprite);
    }

    private static int[] vertices(Direction side, TextureAtlasSprite sprite) {
        float[] corners = CORNERS.get(side);
        float[] us = {sprite.getU0(), sprite.getU0(), sprite.getU1(), sprite.getU1()};
        float[] vs = {sprite.getV0(), sprite.getV1(), sprite.getV1(), sprite.getV0()};
        int normal = (side.getStepX() * 127 & 0xFF) | (side.getStepY() * 127 & 0xFF) << 8 | (side.getStepZ() * 127 & 0xFF) << 16;
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int at = i * 8;
            data[at] = Float.floatToRawIntBits(corners[i * 3]);
            data[at + 1] = Float.floatToRawIntBits(corners[i * 3 + 1]);
            data[at + 2] = Float.floatToRawIntBits(corners[i * 3 + 2]);
            // Every vertex gets opaque white colour and zero light here; there is no per-face
            // shading of the kind Minecraft's baked quads can carry.
            data[at + 3] = -1;
            data[at + 4] = Float.floatToRawIntBits(us[i]);
            data[at + 5] = Float.floatToRawIntBits(vs[i]);
            data[at + 6] = 0;
            data[at + 7] = normal;
        }
        return data;
    }

    private record Model(List<BlockModelPart> parts, TextureAtlasSprite particle) implements BlockStateModel {
        @Override
        public List<BlockModelPart> collectParts(RandomSource random) {
            return parts;
        }

        @Override
        public TextureAtlasSprite particleIcon() {
            return particle;
        }
    }
}
