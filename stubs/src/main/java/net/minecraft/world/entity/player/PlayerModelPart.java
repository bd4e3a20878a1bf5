// Stand-in for Minecraft's PlayerModelPart: the outer layers of a skin a player chooses to show.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    HAT;

    public int getMask() {
        return 1 << ordinal();
    }
}
