// Stand-in for Minecraft's EntityRenderer: fills a render state from an entity and draws it; a plain entity draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> states;

    protected EntityRenderer(Supplier<S> states) {
        this.states = states;
    }

    public S createRenderState() {
        return states.get();
    }

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.isInWater = entity.wasTouchingWater;
    }

    /** Draws the entity at the pose's origin. */
    public void render(S state, PoseStack pose, MultiBufferSource buffers, int light) {
    }
}
