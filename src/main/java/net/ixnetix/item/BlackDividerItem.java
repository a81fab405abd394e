/*
 * Implements a sword tied to a transformation, whose size lives in the stack's custom data and
 * sets the reach, damage and attack-speed figures it shows. The static activate, resize and
 * tickPlayerInventory helpers turn a held Demon Slayer into this item and grow or shrink it in 0.5
 * steps, up to a cap set by the player's active transformation. They turn it back when the
 * transformation ends or its timer runs out. Each stack keeps a target scale, a previous scale,
 * the game time of the last change and an expiry time, and visualScale reads these to animate size
 * changes. Every write copies the custom-data tag, edits the copy and stores it back.
 */
package net.ixnetix.item;

import java.util.List;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.procedures.BlackDividerRightclickedProcedure;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class BlackDividerItem extends SwordItem {
	/**
	 * Custom-data keys for the target scale, the scale before the last change, the game time of
	 * that change, and the game time at which the item reverts.
	 */
	private static final String SCALE_KEY = "ixnetix_black_divider_scale";
	private static final String PREVIOUS_SCALE_KEY = "ixnetix_black_divider_previous_scale";
	private static final String SCALE_CHANGED_AT_KEY = "ixnetix_black_divider_scale_changed_at";
	private static final String EXPIRES_AT_KEY = "ixnetix_black_divider_expires_at";
	/**
	 * Lowest scale any read or write allows; clampScale also caps reads at 5.0.
	 */
	private static final float MIN_SCALE = 1.5F;
	private static final float SCALE_STEP = 0.5F;
	private static final float BASE_DAMAGE = 15.0F;
	private static final double BASE_ATTACK_SPEED = 0.6D;
	/**
	 * Length in game ticks of the size-change animation that visualScale plays.
	 */
	private static final int SCALE_ANIMATION_TICKS = 7;
	/**
	 * Base active time of 1200 ticks, one minute at 20 ticks per second; activate may add 300
	 * more.
	 */
	private static final long ACTIVE_DURATION_TICKS = 1200L;

	@Override
	public boolean hurtEnemy(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
		// Sword-hit XP is given only when the attacker is a server player, after the normal hit
		// handling has run.
		boolean retval = super.hurtEnemy(itemstack, entity, sourceentity);
		if (sourceentity instanceof ServerPlayer serverPlayer)
			CloverSpellProgressionData.addSwordHitXp(serverPlayer, itemstack);
		return retval;
	}

	/**
	 * Zero uses, together with handleToolDamage removing MAX_DAMAGE, leaves the stack without
	 * durability; the empty repair ingredient matches no item.
	 */
	private static final Tier TOOL_TIER = new Tier() {
		public int getUses() {
			return 0;
		}

		public float getSpeed() {
			return 4f;
		}

		public float getAttackDamageBonus() {
			return 0f;
		}

		public TagKey<Block> getIncorrectBlocksForDrops() {
			return BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
		}

		public int getEnchantmentValue() {
			return 2;
		}

		public Ingredient getRepairIngredient() {
			return Ingredient.of();
		}
	};

	public BlackDividerItem() {
		super(TOOL_TIER, new Item.Properties().attributes(SwordItem.createAttributes(TOOL_TIER, 14, -3.4f)).rarity(Rarity.UNCOMMON).fireResistant());
	}

	/**
	 * Runs on the mod event bus while default components are built and strips durability from this
	 * item type.
	 */
	@SubscribeEvent
	public static void handleToolDamage(ModifyDefaultComponentsEvent event) {
		event.modify(IxnetixModItems.BLACK_DIVIDER.get(), builder -> builder.remove(DataComponents.MAX_DAMAGE));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level world, Player entity, InteractionHand hand) {
		// The normal use result is returned unchanged; the right-click procedure runs only on the
		// logical server, with the player and the hand used.
		InteractionResultHolder<ItemStack> ar = super.use(world, entity, hand);
		if (!world.isClientSide())
			BlackDividerRightclickedProcedure.execute(entity, hand);
		return ar;
	}

	/**
	 * Client-only tooltip built from the stored target scale, not the animated one, using the same
	 * formulas as showStats.
	 */
	@Override
	@OnlyIn(Dist.CLIENT)
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltip, flag);
		float scale = targetScale(itemstack);
		tooltip.add(Component.literal(String.format("Size: %.1fx", scale)).withStyle(ChatFormatting.AQUA));
		tooltip.add(Component.literal(String.format("Reach: +%.1f", reachBonus(scale))).withStyle(ChatFormatting.BLUE));
		tooltip.add(Component.literal(String.format("Damage: %.1f", damageAtScale(scale))).withStyle(ChatFormatting.RED));
		tooltip.add(Component.literal(String.format("Attack Speed: %.2f", attackSpeedAtScale(scale))).withStyle(ChatFormatting.YELLOW));
	}

	/**
	 * Returns 1.0 for anything that is not this item but at least 1.5 for a divider, because a
	 * missing scale key reads as 1.0 and clampScale lifts it to MIN_SCALE.
	 */
	public static float targetScale(ItemStack itemstack) {
		if (itemstack == null || itemstack.isEmpty() || !itemstack.is(IxnetixModItems.BLACK_DIVIDER.get()))
			return 1.0F;
		CompoundTag tag = itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return clampScale(tag.contains(SCALE_KEY) ? tag.getFloat(SCALE_KEY) : 1.0F);
	}

	/**
	 * Example: previous 1.0, target 1.5, change at tick 100 and gameTime 103.5 give progress 0.5,
	 * eased to 0.5, so the result is 1.25. Progress is clamped to 0 before the change time and is
	 * 1 from tick 107. A missing previous key makes previous equal target, so nothing animates.
	 */
	public static float visualScale(ItemStack itemstack, double gameTime) {
		if (itemstack == null || itemstack.isEmpty() || !itemstack.is(IxnetixModItems.BLACK_DIVIDER.get()))
			return 1F;
		CompoundTag tag = itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		float target = targetScale(itemstack);
		float previous = tag.contains(PREVIOUS_SCALE_KEY) ? tag.getFloat(PREVIOUS_SCALE_KEY) : target;
		long changedAt = tag.getLong(SCALE_CHANGED_AT_KEY);
		float progress = (float) Math.max(0D, Math.min(1D, (gameTime - changedAt) / SCALE_ANIMATION_TICKS));
		// smoothstep easing between the previous and the target scale
		progress = progress * progress * (3F - 2F * progress);
		return previous + (target - previous) * progress;
	}

	/**
	 * Adds 2.0 per unit above 1.0: scale 1.5 gives +1.0 and 5.0 gives +8.0.
	 */
	public static float reachBonus(float scale) {
		return Math.max(0.0F, (clampScale(scale) - 1.0F) * 2.0F);
	}

	/**
	 * Adds 0.25 per unit above 1.5: scale 3.0 gives 1.375 and 5.0 gives 1.875, so damageAtScale
	 * runs from 15.0 to 28.125.
	 */
	public static float damageMultiplier(float scale) {
		return 1.0F + Math.max(0.0F, clampScale(scale) - 1.5F) * 0.25F;
	}

	/**
	 * Subtracts 0.1 per unit above 1.5; at 5.0 the penalty is -0.35, so attackSpeedAtScale gives
	 * 0.6 - 0.35 = 0.25, with the result floored at 0.1.
	 */
	public static double attackSpeedPenalty(float scale) {
		return -Math.max(0.0F, clampScale(scale) - 1.5F) * 0.1D;
	}

	public static float damageAtScale(float scale) {
		return BASE_DAMAGE * damageMultiplier(scale);
	}

	public static double attackSpeedAtScale(float scale) {
		return Math.max(0.1D, BASE_ATTACK_SPEED + attackSpeedPenalty(scale));
	}

	/**
	 * Only the sign of delta counts, so delta 3 from 2.0 gives 2.5, which is then clamped between
	 * 1.5 and the transformation cap. Marking the inventory changed and broadcasting both menus
	 * sends the new data to the client, and the new figures go to the action bar.
	 */
	public static void resize(ServerPlayer player, InteractionHand hand, int delta) {
		if (player == null || delta == 0)
			return;
		ItemStack itemstack = player.getItemInHand(hand);
		if (!itemstack.is(IxnetixModItems.BLACK_DIVIDER.get()))
			return;
		setScale(itemstack, targetScale(itemstack) + Math.signum(delta) * SCALE_STEP, maxScale(player), player.serverLevel().getGameTime());
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		player.containerMenu.broadcastChanges();
		showStats(player, itemstack);
	}

	/**
	 * Without transformation 0 to 3, every held divider is turned back. A divider already held,
	 * checked in the main hand first, only has its expiry reset from now. Otherwise a held Demon
	 * Slayer, main hand first, is replaced by a fresh one-item divider at scale 1.5 that keeps
	 * none of the old stack's data. CloverAntiMagicTree.unlocked(player, 5) adds 300 ticks.
	 */
	public static void activate(ServerPlayer player) {
		if (player == null)
			return;
		if (!hasRequiredTransformation(player)) {
			restoreHeld(player);
			return;
		}
		if (player.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get())) {
			markActive(player.getMainHandItem(), player.serverLevel().getGameTime(), CloverAntiMagicTree.unlocked(player, 5) ? 300L : 0L);
			return;
		}
		if (player.getOffhandItem().is(IxnetixModItems.BLACK_DIVIDER.get())) {
			markActive(player.getOffhandItem(), player.serverLevel().getGameTime(), CloverAntiMagicTree.unlocked(player, 5) ? 300L : 0L);
			return;
		}
		InteractionHand hand = null;
		if (player.getMainHandItem().is(IxnetixModItems.DEMON_SLAYER.get()))
			hand = InteractionHand.MAIN_HAND;
		else if (player.getOffhandItem().is(IxnetixModItems.DEMON_SLAYER.get()))
			hand = InteractionHand.OFF_HAND;
		if (hand == null)
			return;
		ItemStack divider = new ItemStack(IxnetixModItems.BLACK_DIVIDER.get());
		markActive(divider, player.serverLevel().getGameTime(), CloverAntiMagicTree.unlocked(player, 5) ? 300L : 0L);
		player.setItemInHand(hand, divider);
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		player.containerMenu.broadcastChanges();
		showStats(player, divider);
	}

	/**
	 * Reverts whichever hand holds this item, and syncs the inventory even when nothing changed.
	 */
	public static void restoreHeld(ServerPlayer player) {
		if (player == null)
			return;
		if (player.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get()))
			player.setItemInHand(InteractionHand.MAIN_HAND, restoreToDemonSlayer(player.getMainHandItem()));
		if (player.getOffhandItem().is(IxnetixModItems.BLACK_DIVIDER.get()))
			player.setItemInHand(InteractionHand.OFF_HAND, restoreToDemonSlayer(player.getOffhandItem()));
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * The replacement keeps the count but is a new stack, so scale, expiry and other data are
	 * dropped; empty stacks and other items come back as they are.
	 */
	public static ItemStack restoreToDemonSlayer(ItemStack itemstack) {
		if (itemstack == null || itemstack.isEmpty() || !itemstack.is(IxnetixModItems.BLACK_DIVIDER.get()))
			return itemstack;
		return new ItemStack(IxnetixModItems.DEMON_SLAYER.get(), itemstack.getCount());
	}

	/**
	 * Each slot is checked in order: a divider is reverted if the player lacks a qualifying
	 * transformation, an expired divider is reverted, and any other divider is shrunk to the
	 * current cap. The off hand goes through the same checks afterwards.
	 */
	public static void tickPlayerInventory(ServerPlayer player) {
		if (player == null)
			return;
		long now = player.serverLevel().getGameTime();
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(IxnetixModItems.BLACK_DIVIDER.get()) && !hasRequiredTransformation(player))
				player.getInventory().setItem(slot, restoreToDemonSlayer(stack));
			else if (hasExpired(stack, now))
				player.getInventory().setItem(slot, restoreToDemonSlayer(stack));
			else if (stack.is(IxnetixModItems.BLACK_DIVIDER.get()))
				clampForTransformation(stack, player, now);
		}
		if (player.getOffhandItem().is(IxnetixModItems.BLACK_DIVIDER.get()) && !hasRequiredTransformation(player))
			player.setItemInHand(InteractionHand.OFF_HAND, restoreToDemonSlayer(player.getOffhandItem()));
		else if (hasExpired(player.getOffhandItem(), now))
			player.setItemInHand(InteractionHand.OFF_HAND, restoreToDemonSlayer(player.getOffhandItem()));
		else if (player.getOffhandItem().is(IxnetixModItems.BLACK_DIVIDER.get()))
			clampForTransformation(player.getOffhandItem(), player, now);
	}

	/**
	 * A divider with no expiry key never expires; it expires on the tick equal to the stored time.
	 */
	private static boolean hasExpired(ItemStack itemstack, long now) {
		if (itemstack == null || itemstack.isEmpty() || !itemstack.is(IxnetixModItems.BLACK_DIVIDER.get()))
			return false;
		CompoundTag tag = itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return tag.contains(EXPIRES_AT_KEY) && now >= tag.getLong(EXPIRES_AT_KEY);
	}

	/**
	 * Overload with no bonus time, used by forNpc.
	 */
	private static void markActive(ItemStack itemstack, long gameTime) {
		markActive(itemstack, gameTime, 0L);
	}

	/**
	 * Sets expiry to now plus the active time, replacing any earlier expiry rather than extending
	 * it. A stack with no scale starts at 1.5 with previous 1.0, so visualScale plays the growth;
	 * a stack with a scale but no previous value gets previous equal to that scale, so nothing
	 * animates.
	 */
	private static void markActive(ItemStack itemstack, long gameTime, long bonusDurationTicks) {
		CompoundTag tag = itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putLong(EXPIRES_AT_KEY, gameTime + ACTIVE_DURATION_TICKS + bonusDurationTicks);
		if (!tag.contains(SCALE_KEY)) {
			tag.putFloat(SCALE_KEY, MIN_SCALE);
			tag.putFloat(PREVIOUS_SCALE_KEY, 1.0F);
			tag.putLong(SCALE_CHANGED_AT_KEY, gameTime);
		} else if (!tag.contains(PREVIOUS_SCALE_KEY)) {
			tag.putFloat(PREVIOUS_SCALE_KEY, targetScale(itemstack));
			tag.putLong(SCALE_CHANGED_AT_KEY, gameTime);
		}
		CustomData.set(DataComponents.CUSTOM_DATA, itemstack, tag);
	}

	/**
	 * Only shrinks: a divider over the cap is set to the cap, and one below it is left alone, so
	 * moving to a higher transformation does not grow it.
	 */
	private static void clampForTransformation(ItemStack itemstack, ServerPlayer player, long gameTime) {
		float current = targetScale(itemstack);
		float max = maxScale(player);
		if (current > max)
			setScale(itemstack, max, max, gameTime);
	}

	/**
	 * Transformation id 0 gives 2.0, 1 gives 3.0, 2 and 3 give 5.0, and any other id gives 1.5,
	 * which holds the size at the minimum.
	 */
	private static float maxScale(ServerPlayer player) {
		return switch (CloverTransformationServerHandler.activeTransformationId(player)) {
			case 0 -> 2.0F;
			case 1 -> 3.0F;
			case 2, 3 -> 5.0F;
			default -> MIN_SCALE;
		};
	}

	private static boolean hasRequiredTransformation(ServerPlayer player) {
		int transformation = CloverTransformationServerHandler.activeTransformationId(player);
		return transformation == 0 || transformation == 1 || transformation == 2 || transformation == 3;
	}

	/**
	 * markActive sets 1.5 first, then setScale with cap 5.0 moves it: scale 3.0 ends with previous
	 * 1.5 and target 3.0, while 1.5 or less keeps the starting 1.0-to-1.5 animation.
	 */
	public static ItemStack forNpc(float scale, long gameTime) {
		ItemStack itemstack = new ItemStack(IxnetixModItems.BLACK_DIVIDER.get());
		markActive(itemstack, gameTime);
		setScale(itemstack, scale, 5.0F, gameTime);
		return itemstack;
	}

	/**
	 * A change under 0.001 writes nothing, so the animation is not restarted. Otherwise the old
	 * target becomes the previous scale, the current time is stored, and visualScale animates from
	 * the old size.
	 */
	private static void setScale(ItemStack itemstack, float scale, float maxScale, long gameTime) {
		CompoundTag tag = itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		float oldScale = targetScale(itemstack);
		float newScale = Math.max(MIN_SCALE, Math.min(maxScale, scale));
		if (Math.abs(newScale - oldScale) < 0.001F)
			return;
		tag.putFloat(PREVIOUS_SCALE_KEY, oldScale);
		tag.putFloat(SCALE_KEY, newScale);
		tag.putLong(SCALE_CHANGED_AT_KEY, gameTime);
		CustomData.set(DataComponents.CUSTOM_DATA, itemstack, tag);
	}

	/**
	 * The true flag sends the figures to the action bar instead of chat.
	 */
	private static void showStats(ServerPlayer player, ItemStack itemstack) {
		float scale = targetScale(itemstack);
		player.displayClientMessage(Component.literal(String.format("Black Divider  %.1fx  |  Reach +%.1f  |  Damage %.1f  |  Attack Speed %.2f", scale, reachBonus(scale), damageAtScale(scale), attackSpeedAtScale(scale))).withStyle(ChatFormatting.AQUA), true);
	}

	/**
	 * Bound of 1.5 to 5.0 shared by reads and the stat formulas; setScale applies its own upper
	 * cap, which can be lower.
	 */
	private static float clampScale(float scale) {
		return Math.max(MIN_SCALE, Math.min(5.0F, scale));
	}
}
