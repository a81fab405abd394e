package net.ixnetix.item;

import java.util.List;

import net.ixnetix.network.CloverElsdocia;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * The imperial sword, holding a mana reserve of up to 24000 in its custom data. The reserve refills
 * while the sword is held and can pay for spells (CloverElsdocia). Held right-click charges a wave
 * that spends the whole reserve on release; held while sneaking, it channels mana into the reserve
 * instead, and nearby players may feed it.
 */
public class ElsdociaItem extends SwordItem {
	private static final String RESERVE_KEY = "ixnetix_elsdocia_reserve";
	private static final int MAX_RESERVE = 24000;

	public ElsdociaItem() {
		super(Tiers.DIAMOND, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)));
	}

	/**
	 * The Elsdocia in the main hand, else in the off hand, else an empty stack.
	 */
	public static ItemStack heldBy(Player player) {
		if (player == null)
			return ItemStack.EMPTY;
		if (player.getMainHandItem().getItem() instanceof ElsdociaItem)
			return player.getMainHandItem();
		if (player.getOffhandItem().getItem() instanceof ElsdociaItem)
			return player.getOffhandItem();
		return ItemStack.EMPTY;
	}

	public static int reserve(ItemStack stack) {
		// A missing key reads as 0.
		return Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(RESERVE_KEY), 0, MAX_RESERVE);
	}

	public static void setReserve(ItemStack stack, int reserve) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(RESERVE_KEY, Math.clamp(reserve, 0, MAX_RESERVE)));
	}

	public static Component reserveText(int reserve) {
		return Component.literal("Elsdocia: " + reserve + " / " + MAX_RESERVE).withStyle(ChatFormatting.AQUA);
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		tooltip.add(reserveText(reserve(stack)));
		tooltip.add(Component.literal("Hold right-click to charge a wave, sneak to channel mana.").withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Held until released; CloverElsdocia times the charge and the channel from the start.
	 */
	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return 72000;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.BLOCK;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (player instanceof ServerPlayer serverPlayer) {
			if (!CloverElsdocia.canUse(serverPlayer))
				return InteractionResultHolder.fail(stack);
			// A sneaking start channels mana into the reserve; otherwise the hold charges a wave.
			CloverElsdocia.begin(serverPlayer, serverPlayer.isShiftKeyDown());
		}
		player.startUsingItem(hand);
		return InteractionResultHolder.consume(stack);
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		if (entity instanceof ServerPlayer player)
			CloverElsdocia.useTick(player, stack, getUseDuration(stack, entity) - remaining);
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
		if (entity instanceof ServerPlayer player)
			CloverElsdocia.release(player, stack, getUseDuration(stack, entity) - remaining);
	}
}
