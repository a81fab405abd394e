package net.ixnetix.item;

import net.ixnetix.network.CloverLifebloodScythe;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;

/**
 * The Witch Queen's blood scythe, summoned by the Lifeblood Scythe spell (CloverLifebloodScythe).
 * Right-click sweeps the arc in front of the holder; melee hits splash blood.
 */
public class LifebloodScytheItem extends SwordItem {
	public LifebloodScytheItem() {
		super(Tiers.IRON, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The sweep checks the summon, the magic and the cooldown on the server; the client only
		// reports success.
		if (player instanceof ServerPlayer serverPlayer && !CloverLifebloodScythe.sweep(serverPlayer, hand))
			return InteractionResultHolder.fail(stack);
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	@Override
	public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
		boolean hit = super.hurtEnemy(stack, target, attacker);
		if (!attacker.level().isClientSide())
			CloverLifebloodScythe.hitParticles(attacker, target);
		return hit;
	}
}
