package net.ixnetix.item;

import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/**
 * Held in a hand, right-click raises or lowers the cover that hides the holder and up to two close
 * allies (CloverYouBeGoneCloak). The cover lapses once the cloak leaves the hands.
 */
public class YouBeGoneCloakItem extends Item {
	public YouBeGoneCloakItem() {
		super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (player instanceof ServerPlayer serverPlayer && !CloverYouBeGoneCloak.toggle(serverPlayer))
			return InteractionResultHolder.fail(stack);
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}
}
