// Stand-in for Minecraft's RenderType: a named pipeline with the texture it samples; one instance per texture.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name, pipeline and texture, whereas Minecraft's RenderType also carries a buffer
 * size, a sorting flag and further draw state.
 */
public class RenderType {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new HashMap<>();

    private final String name;
    private final RenderPipeline pipeline;
    private final ResourceLocation texture;

    private RenderType(String name, RenderPipeline pipeline, ResourceLocation texture) {
        this.name = name;
        this.pipeline = pipeline;
        this.texture = texture;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture,
                location -> new RenderType("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT_NO_CULL, location));
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    /** The texture sampled, or null. */
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
