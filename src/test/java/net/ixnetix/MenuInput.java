package net.ixnetix;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;

/** The client's hands on a block and on the menu it opens: a use of the block's top, slot clicks and menu buttons, and stacks by item id. */
public final class MenuInput {
	private MenuInput() {
	}

	/** Uses the top of the block at that position with the client player's main hand. */
	public static void use(Console console, BlockPos pos) {
		Minecraft.getInstance().gameMode.useItemOn(console.clientPlayer(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
	}

	/** A click of that type on the open menu's slot, as the client sends it. */
	public static void click(Console console, int slot, ClickType type) {
		Minecraft.getInstance().gameMode.handleInventoryMouseClick(console.clientPlayer().containerMenu.containerId, slot, 0, type, console.clientPlayer());
	}

	/** A press of the open menu's button of that id, as the client sends it. */
	public static void button(Console console, int id) {
		Minecraft.getInstance().gameMode.handleInventoryButtonClick(console.clientPlayer().containerMenu.containerId, id);
	}

	public static Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
	}

	public static ItemStack stack(String id, int count) {
		return new ItemStack(item(id), count);
	}
}
