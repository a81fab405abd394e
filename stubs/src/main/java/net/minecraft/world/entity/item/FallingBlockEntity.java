// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A falling block: it leaves its place and falls by its motion with gravity until a block of the level is under it, where it is placed again. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean cancelDrop;
    public CompoundTag blockData;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        xo = x;
        yo = y;
        zo = z;
    }

    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, state);
        // The game leaves the block's fluid in its place, so a waterlogged block leaves water
        // behind; this stub always leaves air.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }
    public void disableDrop() { cancelDrop = true; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public boolean isAttackable() { return false; }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0D, -0.04D, 0.0D));
        super.tick();
        setDeltaMovement(getDeltaMovement().scale(0.98D));
        if (level().isClientSide()) return;
        BlockPos at = blockPosition();
        if (getDeltaMovement().y <= 0.0D && !level().getBlockState(at.below()).isAir() && level().getBlockState(at).isAir()) {
            // Placing here ignores blockData and dropItem; the game copies TileEntityData into the
            // placed block and drops the item where the block cannot be placed.
            level().setBlock(at, blockState, 3);
            discard();
        } else if (time > 600) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        tag.putBoolean("CancelDrop", cancelDrop);
        if (blockData != null) tag.put("TileEntityData", blockData);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        time = tag.getInt("Time");
        if (tag.contains("DropItem")) dropItem = tag.getBoolean("DropItem");
        cancelDrop = tag.getBoolean("CancelDrop");
        if (tag.contains("TileEntityData")) blockData = tag.getCompound("TileEntityData").copy();
    }
}
