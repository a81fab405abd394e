package net.ixnetix.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * The long stone sword of the Heavy Infighting: Gladiator spell. CloverGravityHandler puts it in an
 * empty main hand and clears it when the spell ends or its magic is lost; a dropped sword
 * disappears. It strikes with normal melee but never sweeps.
 */
public class GladiatorSwordItem extends SwordItem {
	public GladiatorSwordItem() {
		super(Tiers.STONE, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.STONE, 4, -2.8f)));
	}

	@Override
	public boolean canPerformAction(ItemStack stack, ItemAbility itemAbility) {
		return itemAbility != ItemAbilities.SWORD_SWEEP && super.canPerformAction(stack, itemAbility);
	}

	@Override
	public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
		if (!entity.level().isClientSide()) {
			// Returning true skips the normal update, so a dropped sword vanishes.
			entity.discard();
		}
		return true;
	}
}
