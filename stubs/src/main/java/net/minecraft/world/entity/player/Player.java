// Stand-in for Minecraft's Player: profile, abilities, inventory and permission level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }

    /** Operator level 0 to 4. */
    protected abstract int getPermissionLevel();

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }
}
