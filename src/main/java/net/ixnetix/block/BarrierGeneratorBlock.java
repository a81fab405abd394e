/*
 * Block for the barrier generator: it creates a BarrierEntity and ticks it on the server, assigns
 * its owner on placement or first use, opens its menu and cleans up on removal. The direct
 * redstone signal reflects whether the barrier is active, and the comparator signal reflects its
 * stored energy.
 */
package net.ixnetix.block;

import net.ixnetix.barrier.BarrierEntity;
import net.ixnetix.barrier.BarrierProtection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BarrierGeneratorBlock extends Block implements EntityBlock {
    public BarrierGeneratorBlock() {
        // Metal sound, hardness 3 and blast resistance 10; it does not hide neighbouring faces and
        // does not conduct redstone like a solid block.
        super(BlockBehaviour.Properties.of().sound(SoundType.METAL).strength(3F, 10F).noOcclusion().isRedstoneConductor((s, l, p) -> false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState s) { return new BarrierEntity(pos, s); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
        // The client gets no ticker, so tick runs only on the server.
        return l.isClientSide ? null : (world, pos, state, be) -> { if (be instanceof BarrierEntity b) b.tick(); };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos pos, Player p, BlockHitResult hit) {
        if (p instanceof ServerPlayer sp && l.getBlockEntity(pos) instanceof BarrierEntity b) {
            // A generator without an owner is claimed by the first player who opens it.
            if (b.owner == null) { b.owner = p.getUUID(); b.setChanged(); }
            // Passing pos writes it into the opening data that the client-side menu reads.
            sp.openMenu(b, pos);
        }
        // Gives success on the client and consume on the server, so the interaction stops here.
        return InteractionResult.sidedSuccess(l.isClientSide);
    }

    @Override
    public void setPlacedBy(Level l, BlockPos pos, BlockState s, LivingEntity placer, ItemStack stack) {
        if (placer != null && l.getBlockEntity(pos) instanceof BarrierEntity b) {
            // Placement replaces any existing owner with the placer.
            b.owner = placer.getUUID();
            b.setChanged();
        }
    }

    @Override
    protected void onRemove(BlockState s, Level l, BlockPos pos, BlockState next, boolean moving) {
        // Runs only when a different block replaces this one, not on a state change. The inventory
        // drops, the barrier leaves the protection set, and neighbours are updated so redstone
        // readers lose its signal.
        if (!s.is(next.getBlock()) && l.getBlockEntity(pos) instanceof BarrierEntity b) {
            Containers.dropContents(l, pos, b);
            BarrierProtection.forget(b);
            l.updateNeighborsAt(pos, this);
        }
        super.onRemove(s, l, pos, next, moving);
    }

    @Override
    protected boolean isSignalSource(BlockState s) { return true; }

    @Override
    protected int getSignal(BlockState s, BlockGetter l, BlockPos pos, Direction d) {
        // No signal is emitted toward an adjacent hopper.
        if (l.getBlockState(pos.relative(d.getOpposite())).getBlock() instanceof HopperBlock) return 0;
        // Full strength 15 while the barrier is active, otherwise 0.
        return l.getBlockEntity(pos) instanceof BarrierEntity b && b.active ? 15 : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState s) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState s, Level l, BlockPos pos) {
        // Scales energy so that 100000 maps to 15, rounding up. For example, 50000 gives ceil(7.5)
        // = 8, any positive energy gives at least 1, and 0 gives 0.
        return l.getBlockEntity(pos) instanceof BarrierEntity b ? (int) Math.ceil(15D * b.energy / 100000.0) : 0;
    }
}
