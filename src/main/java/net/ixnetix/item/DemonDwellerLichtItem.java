package net.ixnetix.item;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverDwellerImpact;
import net.ixnetix.network.CloverLichtSwords;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

/**
 * The Demon Dweller as sword magic holds it. A sneaking right-click is CloverLichtSwords' absorbing
 * guard; a plain hold charges the blade: released early it fires the stored damage as a beam
 * (CloverDwellerBeam), held to full charge it opens the channelled impact (CloverDwellerImpact),
 * which runs until the use is released. It keeps the Demon Dweller's stats for
 * CloverSwordAttunement's swaps.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public class DemonDwellerLichtItem extends SwordItem {
	/**
	 * No uses: MAX_DAMAGE is taken off again in handleToolDamage, so the sword never wears out.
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

	public DemonDwellerLichtItem() {
		// Same stats as the Demon Dweller it is swapped with.
		super(TOOL_TIER, new Item.Properties().attributes(SwordItem.createAttributes(TOOL_TIER, 5, -2.8f)).rarity(Rarity.UNCOMMON).fireResistant());
	}

	@SubscribeEvent
	public static void handleToolDamage(ModifyDefaultComponentsEvent event) {
		event.modify(IxnetixModItems.DEMON_DWELLER_LICHT.get(), builder -> builder.remove(DataComponents.MAX_DAMAGE));
	}

	/**
	 * Held until released; the charge and the channel are timed from the start of the use.
	 */
	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity entity) {
		return 72000;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack itemstack) {
		return UseAnim.BOW;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level world, Player entity, InteractionHand hand) {
		// A sneaking click never gets here: CloverLichtSwords cancels it for the guard.
		entity.startUsingItem(hand);
		return InteractionResultHolder.consume(entity.getItemInHand(hand));
	}

	@Override
	public void onUseTick(Level world, LivingEntity entity, ItemStack itemstack, int remaining) {
		int ticks = getUseDuration(itemstack, entity) - remaining;
		if (ticks > CloverDwellerImpact.CHARGE_TICKS)
			return;
		CloverDwellerImpact.charge(entity, ticks);
		// At full charge the impact opens, if the blade holds the minimum reserve; it drains the
		// reserve while this same stack stays in use.
		if (ticks == CloverDwellerImpact.CHARGE_TICKS)
			CloverDwellerImpact.start(entity, itemstack, CloverLichtSwords.storedDamage(itemstack));
	}

	@Override
	public void releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int remaining) {
		// Ends a running impact, or fires the stored damage as a beam.
		if (entity instanceof ServerPlayer player)
			CloverLichtSwords.release(player, itemstack);
	}
}
