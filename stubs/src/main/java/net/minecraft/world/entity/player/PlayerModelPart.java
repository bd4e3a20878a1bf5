// Stand-in for Minecraft's PlayerModelPart: the outer layers of a skin a player chooses to show.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE,
    JACKET,
    LEFT_SLEEVE,
    RIGHT_SLEEVE,
    LEFT_PANTS_LEG,
    RIGHT_PANTS_LEG,
    HAT;

    public int getMask() {
        return 1 << ordinal();
    }
}
