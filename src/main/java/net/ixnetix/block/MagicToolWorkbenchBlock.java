package net.ixnetix.block;

import net.ixnetix.workbench.WorkbenchMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Opens the tool crafting menu (WorkbenchMenu), from which the reforge menu opens. The block keeps
 * nothing: materials left in the menu go back to the player when it closes.
 */
public class MagicToolWorkbenchBlock extends Block {
    public MagicToolWorkbenchBlock() {
        super(BlockBehaviour.Properties.of().sound(SoundType.WOOD).strength(2.5F).noOcclusion());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The position goes with the menu; the client builds its WorkbenchMenu from it.
        if (player instanceof ServerPlayer serverPlayer)
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, p) -> new WorkbenchMenu(id, inventory, pos), Component.literal("Magic Tool Workbench")), pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
