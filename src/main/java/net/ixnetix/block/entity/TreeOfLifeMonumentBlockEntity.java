/*
 * Keeps up to ten stones in sockets laid out on a monument block and maps a player's click to the
 * nearest suitable socket. socket turns each RINGS pair into a position in block space, rotated by
 * the block's facing and shrunk for part 9, and nearest compares the click point against those
 * positions. insert and retrieve use it to fill the closest empty socket or empty the closest
 * filled one, then changed saves, syncs to clients and plays a chime.
 */
package net.ixnetix.block.entity;

import net.ixnetix.block.TreeOfLifeMonumentBlock;
import net.ixnetix.init.CloverStatueBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TreeOfLifeMonumentBlockEntity extends BlockEntity {
    /**
     * Each pair is a horizontal and vertical pixel position, centred at 80 across and measured
     * down from 192; socket converts at 64 pixels per block.
     */
    private static final int[][] RINGS = {{80,26},{36,46},{124,46},{35,76},{125,76},{80,93},{33,111},{127,111},{80,137},{80,166}};
    public static final int SOCKETS = RINGS.length;
    private final NonNullList<ItemStack> stones = NonNullList.withSize(SOCKETS, ItemStack.EMPTY);

    public TreeOfLifeMonumentBlockEntity(BlockPos pos, BlockState state) {
        super(CloverStatueBlocks.MONUMENT.get(), pos, state);
    }

    public ItemStack stone(int slot) { return stones.get(slot); }
    public int filledSockets() { return (int) stones.stream().filter(stone -> !stone.isEmpty()).count(); }
    /**
     * Part 9 uses one third scale, which shrinks every socket offset and the depth.
     */
    public double scale() { return getBlockState().getValue(TreeOfLifeMonumentBlock.PART) == 9 ? 1.0 / 3.0 : 1.0; }

    public Vec3 socket(int slot) {
        Direction front = getBlockState().getValue(TreeOfLifeMonumentBlock.FACING);
        Direction right = front.getClockWise();
        double scale = scale();
        // Example: slot 0 {80,26} gives x = 0 and y = 166/64 ≈ 2.594 blocks, or about 0.865 at one
        // third scale; depth pushes the socket 0.265 toward the front.
        double x = (80 - RINGS[slot][0]) / 64.0 * scale, y = (192 - RINGS[slot][1]) / 64.0 * scale, depth = 0.265 * scale;
        return new Vec3(0.5 + right.getStepX() * x + front.getStepX() * depth, y,
                0.5 + right.getStepZ() * x + front.getStepZ() * depth);
    }

    private int nearest(Vec3 hit, boolean empty) {
        // Socket positions are relative to the block's lower corner, so the hit point is shifted
        // into the same space.
        Vec3 local = hit.subtract(Vec3.atLowerCornerOf(worldPosition));
        double distance = Double.MAX_VALUE;
        int closest = -1;
        for (int i = 0; i < SOCKETS; i++) {
            // With empty true only free sockets are considered, with false only filled ones; -1 is
            // returned when none match.
            if (stones.get(i).isEmpty() != empty) continue;
            double d = socket(i).distanceToSqr(local);
            if (d < distance) {
                distance = d;
                closest = i;
            }
        }
        return closest;
    }

    public void insert(Player player, ItemStack held, Vec3 hit) {
        // Each item type may sit in just one socket on the monument, checked before a socket is
        // chosen.
        for (ItemStack stone : stones) if (stone.is(held.getItem())) {
            player.displayClientMessage(Component.translatable("message.ixnetix.monument.duplicate", held.getHoverName()), true);
            return;
        }
        int index = nearest(hit, true);
        if (index < 0) {
            player.displayClientMessage(Component.translatable("message.ixnetix.monument.full"), true);
            return;
        }
        stones.set(index, held.copyWithCount(1));
        if (!player.getAbilities().instabuild) held.shrink(1);
        changed();
    }

    public void retrieve(Player player, Vec3 hit) {
        int index = nearest(hit, false);
        if (index < 0) return;
        player.getInventory().placeItemBackInInventory(stones.set(index, ItemStack.EMPTY));
        changed();
    }

    public void dropStones() {
        Containers.dropContents(level, worldPosition, stones);
        stones.clear();
    }

    private void changed() {
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.65F, 1.10F);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); ContainerHelper.saveAllItems(tag, stones, registries); }
    /**
     * Clearing first makes sockets missing from the tag load as empty instead of keeping earlier
     * stones.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); stones.clear(); ContainerHelper.loadAllItems(tag, stones, registries); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
