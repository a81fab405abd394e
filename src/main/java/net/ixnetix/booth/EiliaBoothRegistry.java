/*
 * Declares the booth block, its item, block entity type and menu type in "ixnetix" deferred
 * registers. register must be given the mod event bus for these to be created. The item tooltip
 * reads tier and healing from the stack through EiliaBoothData. Mod-bus handlers add the item to
 * one creative tab and expose the fuel slot as an item handler capability.
 */
package net.ixnetix.booth;

import java.util.List;
import java.util.Locale;

import net.ixnetix.init.IxnetixModTabs;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class EiliaBoothRegistry {
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ixnetix");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ixnetix");
	public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ixnetix");
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "ixnetix");

	public static final DeferredBlock<EiliaBoothBlock> BLOCK = BLOCKS.register("eilias_booth", EiliaBoothBlock::new);
	/**
	 * Stacks of one keep each booth item's tier and healing data on its own stack.
	 */
	public static final DeferredItem<BlockItem> ITEM = ITEMS.register("eilias_booth", () -> new BlockItem(BLOCK.get(), new Item.Properties().stacksTo(1)) {
		public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
			// tier is clamped to 0 to 5, so the array index stays in that range.
			tooltip.add(Component.literal(WorkbenchRules.RARITIES[EiliaBoothData.tier(stack)]).withStyle(ChatFormatting.GOLD));
			// The minimum uses 20 max health, which healAmount raises to 40, so 5% shows "min 2.0
			// HP".
			tooltip.add(Component.literal(EiliaBoothData.healing(stack) + "% max health/sec (min " + String.format(Locale.ROOT, "%.1f", EiliaBoothData.healAmount(20, EiliaBoothData.healing(stack))) + " HP)")
					.withStyle(ChatFormatting.GREEN));
			tooltip.add(Component.translatable("tooltip.ixnetix.eilias_booth_fuel").withStyle(ChatFormatting.GRAY));
		}
	});
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EiliaBoothEntity>> ENTITY = ENTITIES.register("eilias_booth", () -> BlockEntityType.Builder.of(EiliaBoothEntity::new, BLOCK.get()).build(null));
	/**
	 * Created through NeoForge's menu extension, so the client-side constructor also receives the
	 * extra buffer sent when the menu opens.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<EiliaBoothMenu>> MENU = MENUS.register("eilias_booth", () -> IMenuTypeExtension.create(EiliaBoothMenu::new));

	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
		ENTITIES.register(bus);
		MENUS.register(bus);
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent e) {
		if (e.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) e.accept(ITEM);
	}

	@SubscribeEvent
	public static void capabilities(RegisterCapabilitiesEvent e) {
		// A query with no side is treated as UP. Every face maps to slot 0 and extraction is
		// refused, so the handler only accepts crystals.
		e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY.get(), (b, side) -> new SidedInvWrapper(b, side == null ? Direction.UP : side));
	}
}
