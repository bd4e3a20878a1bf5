// Stand-in for Minecraft's world preset keys, with the registry of the presets they name.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = key("normal");
    public static final ResourceKey<WorldPreset> FLAT = key("flat");

    /** The presets, found through RegistryAccess under Registries.WORLD_PRESET. */
    public static final Registry<WorldPreset> PRESETS = new Registry<>(Registries.WORLD_PRESET);

    static {
        PRESETS.register(NORMAL.location(), new WorldPreset(false));
        PRESETS.register(FLAT.location(), new WorldPreset(true));
    }

    private WorldPresets() {
    }

    private static ResourceKey<WorldPreset> key(String path) {
        return ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }
}
