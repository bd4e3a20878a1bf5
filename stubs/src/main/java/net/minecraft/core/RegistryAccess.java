// Stand-in for Minecraft's RegistryAccess: the registries a level or a new world reads (biomes, world presets).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import standin.Terrain;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The stand-in's registries: the terrain's biomes and the world presets. */
    RegistryAccess BUILTIN = new ImmutableRegistryAccess(List.of(Terrain.BIOMES, WorldPresets.PRESETS));

    @Override
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** A fixed set of registries, found by their keys. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.key().location(), registry);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key.location());
            if (registry == null) throw new IllegalStateException("Missing registry: " + key);
            return (Registry<E>) registry;
        }
    }
}
