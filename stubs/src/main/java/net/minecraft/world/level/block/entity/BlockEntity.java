// Stand-in for Minecraft's BlockEntity: the stand-in's world has no block entities, so this is only a type.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
