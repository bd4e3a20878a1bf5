// Stand-in for Minecraft's Enemy: marks a creature hostile to players.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
