/*
 * Holds eleven stone slots for a sealed statue block and turns a full set into a timed awakening
 * that spawns a Lemiel entity. Filling the last slot through insert records the game time in
 * started. tick then waits AWAKENING_TICKS and tries every 10 ticks to place the entity and remove
 * the block through SealedLemielBlock. useEmptyHand and dropStones empty the slots and cancel a
 * pending awakening.
 */
package net.ixnetix.block.entity;

import net.ixnetix.block.SealedLemielBlock;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.CloverStatueBlocks;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public final class SealedLemielBlockEntity extends BlockEntity {
    /**
     * Delay in game ticks between filling the last slot and the first spawn attempt.
     */
    public static final int AWAKENING_TICKS = 44;
    /**
     * Eleven slots; the awakening counts as started only when every slot is non-empty.
     */
    private NonNullList<ItemStack> stones = NonNullList.withSize(11, ItemStack.EMPTY);
    /**
     * Game time the awakening began, or -1 when none is pending; insert and tick test for a
     * negative value.
     */
    private long started = -1L;
    /**
     * Earliest game time for the next spawn attempt; it is not saved, so after a load it is 0 and
     * the first due attempt runs at once.
     */
    private long nextAttempt;
    /**
     * Set by each spawn attempt and cleared only on success or reset, so showProgress reports a
     * blocked awakening after a failed try.
     */
    private boolean blocked;

    public SealedLemielBlockEntity(BlockPos pos, BlockState state) {
        super(CloverStatueBlocks.ENTITY.get(), pos, state);
    }

    public ItemStack stone(int index) {
        return stones.get(index);
    }

    public long awakeningStart() {
        return started;
    }

    private int stoneCount() {
        int count = 0;
        for (ItemStack stone : stones) if (!stone.isEmpty()) count++;
        return count;
    }

    /**
     * An occupied slot is refused with a duplicate message rather than replaced. The chime pitch
     * climbs with the count, for example 0.847 after the first stone and about 1.517 after the
     * eleventh.
     */
    public void insert(Player player, ItemStack held, int index) {
        if (started >= 0) {
            showProgress(player);
            return;
        }
        if (!stone(index).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.ixnetix.lemiel.duplicate", held.getHoverName()), true);
            return;
        }
        stones.set(index, held.copyWithCount(1));
        if (!player.getAbilities().instabuild) held.shrink(1);
        int count = stoneCount();
        sound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.75F, 0.78F + count * 0.067F);
        if (count == stones.size()) {
            started = level.getGameTime();
            blocked = false;
            sound(SoundEvents.BEACON_ACTIVATE, 0.85F, 1.32F);
        }
        sync();
        showProgress(player);
    }

    /**
     * Sneaking, or using the pedestal, returns every stone and cancels the awakening; the pedestal
     * with no stones only shows a hint, and other cases show progress.
     */
    public void useEmptyHand(Player player, boolean pedestal) {
        boolean anyStones = stoneCount() > 0;
        if ((pedestal || player.isShiftKeyDown()) && anyStones) {
            for (int slot = 0; slot < stones.size(); slot++) {
                ItemStack stone = stones.set(slot, ItemStack.EMPTY);
                if (!stone.isEmpty()) player.getInventory().placeItemBackInInventory(stone);
            }
            started = -1L;
            blocked = false;
            sync();
            sound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.65F, 0.88F);
            player.displayClientMessage(Component.translatable("message.ixnetix.lemiel.recovered"), true);
        } else if (pedestal) {
            player.displayClientMessage(Component.translatable("message.ixnetix.lemiel.pedestal"), true);
        } else showProgress(player);
    }

    private void showProgress(Player player) {
        Component text = started < 0 ? Component.translatable("message.ixnetix.lemiel.progress", stoneCount(), stones.size())
                : Component.translatable(blocked ? "message.ixnetix.lemiel.blocked" : "message.ixnetix.lemiel.awakening");
        player.displayClientMessage(text.copy().withStyle(ChatFormatting.GOLD), true);
    }

    public void tick(ServerLevel world) {
        // An attempt needs a pending awakening, at least AWAKENING_TICKS since started, and the
        // retry time reached.
        if (started < 0 || world.getGameTime() < started + AWAKENING_TICKS || world.getGameTime() < nextAttempt) return;
        nextAttempt = world.getGameTime() + 10L;
        // Marked blocked before any check, so each early return below leaves the awakening
        // reported as blocked and retried 10 ticks later.
        blocked = true;
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof SealedLemielBlock block) || !block.hasRoomToAwaken(world, worldPosition)) return;

        LemielSilvamillionEntity lemiel = IxnetixModEntities.LEMIEL_SILVAMILLION.get().create(world);
        if (lemiel == null) return;
        Vec3 center = worldPosition.getBottomCenter();
        // Spawns 3.5/16 = 0.21875 blocks above the bottom centre, facing the same way as the
        // block.
        double y = center.y + 3.5 / 16.0;
        float yaw = state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot();
        lemiel.moveTo(center.x, y, center.z, yaw, 0.0F);
        lemiel.setYBodyRot(yaw);
        lemiel.setYHeadRot(yaw);
        lemiel.setOldPosAndRot();
        // Tests the placed entity's own bounding box for collisions, on top of the block's room
        // check.
        if (!world.isUnobstructed(lemiel, Shapes.create(lemiel.getBoundingBox()))) return;
        lemiel.awakenFromStatue();
        if (!world.addFreshEntity(lemiel)) return;
        // If the block cannot be removed, the spawned entity is discarded so it does not stand
        // beside the statue.
        if (!block.leavePedestal(world, worldPosition, state)) {
            lemiel.discard();
            return;
        }
        started = -1L;
        blocked = false;
        sync();
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), center.x, y + 1.0, center.z, 54, 0.35, 0.72, 0.35, 0.17);
        world.sendParticles(ParticleTypes.END_ROD, center.x, y + 1.1, center.z, 32, 0.34, 0.62, 0.34, 0.115);
        sound(SoundEvents.STONE_BREAK, 0.85F, 0.76F);
        sound(SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.16F);
    }

    /**
     * Spills all stones into the world and cancels the timer, with no sync or sound.
     */
    public void dropStones() {
        Containers.dropContents(level, worldPosition, stones);
        stones.clear();
        started = -1L;
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private void sync() {
        setChanged();
        // Flag 2 sends the new state to clients, which read it through getUpdateTag.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, stones, registries);
        tag.putLong("AwakeningStart", started);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        stones = NonNullList.withSize(11, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, stones, registries);
        // A saved start time is kept only if all eleven slots loaded full; otherwise the awakening
        // counts as not started.
        started = tag.contains("AwakeningStart") && stoneCount() == stones.size() ? tag.getLong("AwakeningStart") : -1L;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
