// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ElytraItem extends Item {
    public ElytraItem(Properties properties) {
        super(properties);
    }

    /** Right click puts the elytra on; what was worn on the chest goes to the hand. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        player.setItemSlot(EquipmentSlot.CHEST, held.copy());
        return InteractionResultHolder.sidedSuccess(worn.copy(), level.isClientSide());
    }
}
