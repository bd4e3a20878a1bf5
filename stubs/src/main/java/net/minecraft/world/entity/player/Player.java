// Stand-in for Minecraft's Player: profile, abilities, inventory, permission level and the skin parts shown.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private static final int OFFHAND_SLOT = 40;

    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private int shownModelParts = 0x7F;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() {
        return Component.literal(profile.getName());
    }

    /** Operator level 0 to 4. */
    protected abstract int getPermissionLevel();

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /** Shows a message to this player; a player with no game of its own shows nothing. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    /** The hands hold the selected hotbar slot and the off-hand slot of the inventory. */
    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(OFFHAND_SLOT);
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (shownModelParts & part.getMask()) != 0;
    }
}
