package net.ixnetix.item;

import net.ixnetix.entity.SecurityGolemEntity;
import net.ixnetix.init.CloverSecurityGolems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Used on a block, it sets down a Security Golem on the clicked face. The user becomes its owner,
 * and the golem guards that spot (SecurityGolemEntity.deploy).
 */
public class SecurityGolemItem extends Item {
	public SecurityGolemItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public Component getName(ItemStack stack) {
		// The fallback text is shown when no translation exists for the key.
		return Component.translatableWithFallback(getDescriptionId(stack), "Security Golem");
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (!(context.getLevel() instanceof ServerLevel level))
			return InteractionResult.SUCCESS;
		BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
		SecurityGolemEntity golem = CloverSecurityGolems.TYPE.get().create(level);
		if (golem == null)
			return InteractionResult.FAIL;
		Player player = context.getPlayer();
		golem.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player == null ? 0.0F : player.getYRot(), 0.0F);
		// Nothing is used up when the golem does not fit there.
		if (!level.noCollision(golem))
			return InteractionResult.FAIL;
		// deploy posts the golem at the block it now stands on.
		if (player != null)
			golem.deploy(player);
		if (!level.addFreshEntity(golem))
			return InteractionResult.FAIL;
		if (player == null || !player.getAbilities().instabuild)
			context.getItemInHand().shrink(1);
		return InteractionResult.CONSUME;
	}
}
