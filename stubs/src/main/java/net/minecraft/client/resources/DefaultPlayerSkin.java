// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player without one of its own gets, chosen by UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] SKINS = {skin("steve"), skin("alex")};

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin skin(String name) {
        return new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/" + name + ".png"));
    }

    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }
}
