// Stand-in for Minecraft's player abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean flying;
}
