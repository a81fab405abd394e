package net.ixnetix.barrier;

import java.util.UUID;

import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The barrier generator's state: a sphere centred on the top of the block, fed by crystals and by
 * the magic players charge into it, that BarrierProtection applies while it is active. Flag bits:
 * 1 blocks spells, 2 mobs, 4 players, 8 teleports.
 */
public class BarrierEntity extends BaseContainerBlockEntity implements WorldlyContainer {
	public static final int CAPACITY = 100000;
	public static final int CRYSTAL_ENERGY = 1000;
	public static final int MIN_RADIUS = 4;
	public static final int MAX_RADIUS = 48;
	/**
	 * Energy a point of absorbed damage drains from the shell.
	 */
	private static final int ABSORB_COST = 50;
	/**
	 * A broken shell stays down for 200 ticks, 10 seconds, before it may rise again.
	 */
	private static final int BROKEN_TICKS = 200;

	private NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
	public UUID owner;
	public int energy;
	public int radius = 16;
	public int flags = 1 | 2;
	public boolean enabled = true;
	public boolean active;
	public long brokenUntil;

	public BarrierEntity(BlockPos pos, BlockState state) {
		super(BarrierRegistry.BLOCK_ENTITY.get(), pos, state);
	}

	/**
	 * The sphere sits on the top face of the block, as the renderer draws it.
	 */
	public Vec3 center() {
		return new Vec3(worldPosition.getX() + 0.5D, worldPosition.getY() + 1.0D, worldPosition.getZ() + 0.5D);
	}

	public boolean inside(Vec3 point) {
		return point.distanceToSqr(center()) < (double) radius * radius;
	}

	/**
	 * Magic per second the shell burns while it is up: 20, plus 4 per block of radius, plus 10 per
	 * rule switched on. Radius 16 blocking spells and mobs costs 104.
	 */
	public int cost() {
		return 20 + radius * 4 + Integer.bitCount(flags & 15) * 10;
	}

	/**
	 * The shell takes the hit out of its energy. Emptying it breaks the shell for BROKEN_TICKS.
	 */
	public void absorb(float damage) {
		if (level == null || level.isClientSide) return;
		energy = Math.max(0, energy - (int) Math.ceil(Math.max(0F, damage) * ABSORB_COST));
		if (energy == 0 && active) {
			active = false;
			brokenUntil = level.getGameTime() + BROKEN_TICKS;
			level.playSound(null, worldPosition, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.5F, 0.6F);
			level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
		}
		sync();
	}

	/**
	 * Runs on the server only. Crystals are burned as soon as a full 1000 fits; the upkeep is paid
	 * once a second, and a shell that cannot pay it, is switched off or is broken goes down.
	 */
	public void tick() {
		if (!(level instanceof ServerLevel server)) return;
		BarrierProtection.track(this);
		long now = server.getGameTime();
		int before = energy;
		boolean wasActive = active;
		boolean fueled = false;
		if (energy <= CAPACITY - CRYSTAL_ENERGY && WorkbenchRules.crystal(getItem(0))) {
			getItem(0).shrink(1);
			energy += CRYSTAL_ENERGY;
			fueled = true;
		}
		if (!enabled || brokenUntil > now) {
			active = false;
		} else if (now % 20 == 0) {
			active = energy >= cost();
			if (active) energy -= cost();
		}
		// The block's redstone output follows the active state.
		if (wasActive != active) level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
		if (fueled || before != energy || wasActive != active) sync();
	}

	public void sync() {
		setChanged();
		if (level == null || level.isClientSide) return;
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level != null && !level.isClientSide) BarrierProtection.track(this);
	}

	@Override
	public void setRemoved() {
		BarrierProtection.forget(this);
		super.setRemoved();
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.saveAdditional(tag, lookup);
		ContainerHelper.saveAllItems(tag, items, lookup);
		if (owner != null) tag.putUUID("Owner", owner);
		tag.putInt("Energy", energy);
		tag.putInt("Radius", radius);
		tag.putInt("Flags", flags);
		// Stored inverted so that a tag without this key loads as enabled.
		tag.putBoolean("Disabled", !enabled);
		tag.putBoolean("Active", active);
		tag.putLong("BrokenUntil", brokenUntil);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.loadAdditional(tag, lookup);
		owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
		// The list is reset first so that slots absent from the tag end up empty.
		items = NonNullList.withSize(1, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(tag, items, lookup);
		energy = Math.clamp(tag.getInt("Energy"), 0, CAPACITY);
		radius = tag.contains("Radius") ? Math.clamp(tag.getInt("Radius"), MIN_RADIUS, MAX_RADIUS) : 16;
		flags = tag.contains("Flags") ? tag.getInt("Flags") & 15 : 1 | 2;
		enabled = !tag.getBoolean("Disabled");
		// A disabled barrier never loads as active.
		active = enabled && tag.getBoolean("Active");
		brokenUntil = tag.getLong("BrokenUntil");
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		// The renderer and the screen read energy, radius, flags and state from this.
		return saveWithoutMetadata(lookup);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected Component getDefaultName() {
		return Component.translatable("block.ixnetix.barrier_generator");
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		return items;
	}

	@Override
	protected void setItems(NonNullList<ItemStack> i) {
		items = i;
	}

	@Override
	public int getContainerSize() {
		return 1;
	}

	@Override
	protected AbstractContainerMenu createMenu(int id, Inventory inv) {
		return new BarrierMenu(id, inv, this);
	}

	@Override
	public boolean canPlaceItem(int i, ItemStack stack) {
		return i == 0 && WorkbenchRules.crystal(stack);
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		return new int[]{0};
	}

	@Override
	public boolean canPlaceItemThroughFace(int i, ItemStack stack, Direction dir) {
		return canPlaceItem(i, stack);
	}

	/**
	 * Automation may feed crystals from any side but can never take them back out.
	 */
	@Override
	public boolean canTakeItemThroughFace(int i, ItemStack stack, Direction dir) {
		return false;
	}
}
