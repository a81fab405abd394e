package net.ixnetix.booth;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Eilia's healing booth. The placed item's tier and healing percent pass to the block entity and
 * back again on pickup, so a booth keeps its roll when it is moved.
 */
public final class EiliaBoothBlock extends Block implements EntityBlock {
	public EiliaBoothBlock() {
		super(BlockBehaviour.Properties.of().sound(SoundType.AMETHYST).strength(2F, 6F).noOcclusion().isRedstoneConductor((s, l, p) -> false));
	}

	/**
	 * Sneak right-click by the owner (or anyone, for a booth without one; or a creative player)
	 * takes the booth back as an item with its tier and healing percent. Fuel left inside drops.
	 * Returns whether the pickup happened, on the client whether it will.
	 */
	public static boolean pickup(Level level, BlockPos pos, Player player) {
		if (!(level.getBlockEntity(pos) instanceof EiliaBoothEntity booth))
			return false;
		if (booth.owner != null && !booth.owner.equals(player.getUUID()) && !player.getAbilities().instabuild)
			return false;
		if (level.isClientSide)
			return true;
		ItemStack stack = new ItemStack(EiliaBoothRegistry.ITEM.get());
		EiliaBoothData.set(stack, booth.rarity, booth.healingPercent);
		// onRemove drops the fuel slot.
		level.removeBlock(pos, false);
		if (!player.getInventory().add(stack))
			player.drop(stack, false);
		return true;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new EiliaBoothEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Both sides tick: the server runs energy and healing, the client animates the lid.
		return (world, pos, s, be) -> {
			if (be instanceof EiliaBoothEntity booth)
				booth.tick();
		};
	}

	/**
	 * The booth's parts are drawn by EiliaBoothRenderer.
	 */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The position goes with the menu so the client can find the booth.
		if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof EiliaBoothEntity booth)
			serverPlayer.openMenu(booth, pos);
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		if (level.getBlockEntity(pos) instanceof EiliaBoothEntity booth) {
			booth.rarity = EiliaBoothData.tier(stack);
			booth.healingPercent = EiliaBoothData.healing(stack);
			if (placer != null)
				booth.owner = placer.getUUID();
			booth.sync();
		}
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
		// Only when the block becomes another block: the fuel crystals drop.
		if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof EiliaBoothEntity booth)
			Containers.dropContents(level, pos, booth);
		super.onRemove(state, level, pos, next, moving);
	}
}
