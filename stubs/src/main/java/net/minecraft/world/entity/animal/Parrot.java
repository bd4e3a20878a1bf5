// Stand-in for Minecraft's Parrot.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Animal directly; Minecraft's Parrot extends ShoulderRidingEntity.
 */
public class Parrot extends Animal {
    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }
}
