package net.ixnetix.item;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

/**
 * The Demon Destroyer as sword magic holds it. CloverSeverTheThread handles its right-click, so
 * it keeps the Demon Destroyer's stats for CloverSwordAttunement's swaps.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public class DemonDestroyerLichtItem extends SwordItem {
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

	public DemonDestroyerLichtItem() {
		// Same stats as the Demon Destroyer it is swapped with.
		super(TOOL_TIER, new Item.Properties().attributes(SwordItem.createAttributes(TOOL_TIER, 4, -2.6f)).rarity(Rarity.UNCOMMON).fireResistant());
	}

	@SubscribeEvent
	public static void handleToolDamage(ModifyDefaultComponentsEvent event) {
		event.modify(IxnetixModItems.DEMON_DESTROYER_LICHT.get(), builder -> builder.remove(DataComponents.MAX_DAMAGE));
	}
}
