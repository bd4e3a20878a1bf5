// Stand-in for Minecraft's LivingEntity: body and head rotation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    public LivingEntity(Level level) {
        super(level);
    }
}
