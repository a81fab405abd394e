package net.ixnetix.block;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The altar of the devil binding ritual. Its block entity holds the sword offering and the twin
 * relics, opens DevilBindingMenu and runs the ritual on the server tick.
 */
public class DevilBindingAltarBlock extends Block implements EntityBlock {
    public DevilBindingAltarBlock() {
        super(BlockBehaviour.Properties.of().sound(SoundType.STONE).strength(3F, 1200F).noOcclusion().isRedstoneConductor((s, l, p) -> false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DevilBindingAltarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server runs rituals.
        return level.isClientSide ? null : (world, pos, s, be) -> {
            if (be instanceof DevilBindingAltarBlockEntity altar)
                altar.tickRitual();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The position goes with the menu so the client can find the altar.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof DevilBindingAltarBlockEntity altar)
            serverPlayer.openMenu(altar, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only when the block becomes another block: the offering and the relics drop.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof DevilBindingAltarBlockEntity altar)
            Containers.dropContents(level, pos, altar);
        super.onRemove(state, level, pos, next, moving);
    }
}
