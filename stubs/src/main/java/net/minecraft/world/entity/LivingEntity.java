// Stand-in for Minecraft's LivingEntity: body and head rotation, health, and what is held in each hand.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    private float health = 20.0f;

    public LivingEntity(Level level) {
        super(level);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return 20.0f;
    }

    /** The stand-in's mobs hold nothing. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    /** One game tick: also remembers the old body and head yaw. */
    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }
}
