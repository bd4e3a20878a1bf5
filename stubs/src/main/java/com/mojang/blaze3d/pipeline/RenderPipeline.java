// Stand-in for Minecraft's RenderPipeline: a plain description of a draw (name, blend, culling, the samplers it reads).
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class RenderPipeline {
    private final ResourceLocation location;
    private final BlendFunction blend;
    private final boolean cull;
    private final List<String> samplers;

    private RenderPipeline(ResourceLocation location, BlendFunction blend, boolean cull, List<String> samplers) {
        this.location = location;
        this.blend = blend;
        this.cull = cull;
        this.samplers = List.copyOf(samplers);
    }

    /** A builder starting from the settings of the given snippets, later ones winning. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            snippet.blend().ifPresent(blend -> builder.blend = blend);
            builder.samplers.addAll(snippet.samplers());
        }
        return builder;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public Optional<BlendFunction> getBlendFunction() {
        return Optional.ofNullable(blend);
    }

    public boolean isCull() {
        return cull;
    }

    public List<String> getSamplers() {
        return samplers;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** Shared settings that pipelines start from. */
    public record Snippet(Optional<BlendFunction> blend, List<String> samplers) {
    }

    public static final class Builder {
        private ResourceLocation location;
        private BlendFunction blend;
        private boolean cull = true;
        private final List<String> samplers = new ArrayList<>();

        private Builder() {
        }

        public Builder withLocation(ResourceLocation location) {
            this.location = location;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        /**
         * With no location set this builds a pipeline whose location is null (toString gives
         * "null"); Minecraft's builder throws an IllegalStateException for a missing location.
         */
        public RenderPipeline build() {
            return new RenderPipeline(location, blend, cull, samplers);
        }

        public Snippet buildSnippet() {
            return new Snippet(Optional.ofNullable(blend), List.copyOf(samplers));
        }
    }
}
