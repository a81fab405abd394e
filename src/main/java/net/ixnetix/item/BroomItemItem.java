package net.ixnetix.item;

import java.util.List;

import net.ixnetix.procedures.BroomItemRightclickedProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Right-click summons a broom and mounts it (BroomItemRightclickedProcedure). A rolled broom
 * carries its rarity and speed in custom data (CloverBroomData).
 */
public class BroomItemItem extends Item {
	public BroomItemItem() {
		super(new Item.Properties().stacksTo(1));
	}

	@Override
	public Component getName(ItemStack stack) {
		// Only rolled brooms get a prefix: the rarity name and a space, then the normal name.
		return CloverBroomData.hasRoll(stack)
				? Component.literal(CloverBroomData.rarityName(stack) + " ").append(super.getName(stack))
				: super.getName(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		if (CloverBroomData.hasRoll(stack))
			tooltip.add(Component.literal("Speed: " + CloverBroomData.speedText(stack)).withStyle(ChatFormatting.AQUA));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level world, Player entity, InteractionHand hand) {
		InteractionResultHolder<ItemStack> ar = super.use(world, entity, hand);
		// Runs on both sides; only the server spawns the broom and uses up the stack.
		BroomItemRightclickedProcedure.execute(world, entity.getX(), entity.getY(), entity.getZ(), entity, entity.getItemInHand(hand));
		return ar;
	}
}
