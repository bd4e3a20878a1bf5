// Stand-in for Minecraft's RenderPipelines: the pipeline descriptions the mod builds on and the stand-in draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.ResourceLocation;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder()
            .withBlend(BlendFunction.TRANSLUCENT)
            .buildSnippet();
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder(GUI_SNIPPET)
            .withSampler("Sampler0")
            .buildSnippet();
    /**
     * Only the location, sampler and culling are set here, whereas Minecraft's pipeline also names
     * its shaders and vertex format.
     */
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = RenderPipeline.builder()
            .withLocation(ResourceLocation.fromNamespaceAndPath("minecraft", "pipeline/entity_cutout_no_cull"))
            .withSampler("Sampler0")
            .withCull(false)
            .build();

    private RenderPipelines() {
    }
}
