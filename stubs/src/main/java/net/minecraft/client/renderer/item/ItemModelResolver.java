// Stand-in for Minecraft's ItemModelResolver: fills an item stack's render state from the stack.
package net.minecraft.client.renderer.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /**
     * The stack's state in this display context: a block item takes its block's map colour and block lighting,
     * any other item a colour made from its id.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 Level level, LivingEntity owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        state.empty = false;
        if (stack.getItem() instanceof BlockItem block) {
            state.color = 0xFF000000 | block.getBlock().defaultMapColor().col;
            state.usesBlockLight = true;
        } else {
            state.color = 0xFF000000 | BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode() * 0x9E3779B1 >>> 8;
        }
    }
}
