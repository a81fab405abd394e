/*
 * A one-slot block entity that burns crystals into stored energy and spends it healing hurt
 * players and tamed pets in a cylinder above the block. The server logic runs once every 20 game
 * ticks. It refuels, pays the idle cost, heals the targets with the lowest health fraction first
 * while energy lasts, and syncs only when something changed. On the client the tick only eases the
 * opening animation toward the synced active flag. saveAdditional and loadAdditional hold the
 * whole state, and they also build the client update tag.
 */
package net.ixnetix.booth;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EiliaBoothEntity extends RandomizableContainerBlockEntity implements WorldlyContainer {
	/**
	 * A crystal is only burned while at least CRYSTAL_ENERGY of room remains, so fuelling never
	 * pushes energy past this cap.
	 */
	public static final int CAPACITY = 10000;
	public static final int CRYSTAL_ENERGY = 1000;
	public static final int IDLE_COST = 20;
	public static final int HEAL_COST = 10;
	public static final double RADIUS = 4;
	public static final double HEIGHT = 4;
	/**
	 * The stamp lives in each entity's own persistent data, so every booth reads the same value
	 * and overlapping booths don't heal one target twice per second.
	 */
	private static final String LAST_HEAL = "ixnetix_booth_last_heal";

	private NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
	public int energy;
	public UUID owner;
	public int rarity;
	/**
	 * Matches the tier 0 range minimum, which loadAdditional also falls back to.
	 */
	public int healingPercent = 5;
	public boolean enabled = true;
	public boolean active;
	/**
	 * Client-only animation values, not saved; previousOpening keeps last tick's value.
	 */
	public float opening;
	public float previousOpening;

	public EiliaBoothEntity(BlockPos pos, BlockState state) {
		super(EiliaBoothRegistry.ENTITY.get(), pos, state);
	}

	public Vec3 center() {
		return Vec3.atBottomCenterOf(worldPosition);
	}

	public boolean contains(Vec3 p) {
		Vec3 d = p.subtract(center());
		// An upright cylinder of radius 4 around the block's bottom centre, reaching from 0 to 4
		// blocks above it.
		return d.x * d.x + d.z * d.z <= RADIUS * RADIUS && d.y >= 0 && d.y <= HEIGHT;
	}

	public void tick() {
		if (level == null) return;
		if (level.isClientSide) {
			previousOpening = opening;
			// Steps of 0.05 mean a full open or close takes 20 client ticks.
			opening = Mth.clamp(opening + (active ? .05F : -.05F), 0, 1);
			return;
		}
		if (level.getGameTime() % 20 != 0) return;
		int before = energy;
		boolean wasActive = active, fueled = false;
		// Example: at 9000 energy a crystal is taken and energy becomes 10000; at 9001 none is
		// taken.
		if (enabled && energy <= CAPACITY - CRYSTAL_ENERGY && WorkbenchRules.crystal(getItem(0))) {
			getItem(0).shrink(1);
			energy += CRYSTAL_ENERGY;
			fueled = true;
		}
		// Without enough energy for this second's idle cost the booth goes inactive and heals
		// nothing.
		active = enabled && energy >= IDLE_COST;
		if (active) {
			energy -= IDLE_COST;
			Vec3 c = center();
			// The box is only a coarse prefilter. contains then applies the round shape to each
			// entity's bounding-box centre.
			List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, new AABB(c.x - RADIUS, c.y, c.z - RADIUS, c.x + RADIUS, c.y + HEIGHT, c.z + RADIUS),
					e -> e.isAlive() && !e.isSpectator() && (e instanceof Player || (e instanceof TamableAnimal pet && pet.isTame())) && e.getHealth() < e.getMaxHealth() && contains(e.getBoundingBox().getCenter()));
			// Sorting by health fraction sends scarce energy to the most hurt targets first.
			targets.sort(Comparator.comparingDouble(e -> e.getHealth() / e.getMaxHealth()));
			for (LivingEntity e : targets) {
				if (energy < HEAL_COST) break;
				CompoundTag data = e.getPersistentData();
				long now = level.getGameTime();
				// Skip targets already healed by a booth within the last 20 ticks
				if (data.contains(LAST_HEAL) && now - data.getLong(LAST_HEAL) >= 0 && now - data.getLong(LAST_HEAL) < 20) continue;
				float hp = e.getHealth();
				e.heal(EiliaBoothData.healAmount(e.getMaxHealth(), healingPercent));
				// Energy is charged and the stamp written only when health actually rose.
				if (e.getHealth() > hp) {
					energy -= HEAL_COST;
					data.putLong(LAST_HEAL, now);
				}
			}
		}
		// Avoids sending a block update every second while nothing changes.
		if (fueled || before != energy || wasActive != active) sync();
	}

	public void sync() {
		setChanged();
		if (level == null || level.isClientSide) return;
		// Flag 3 sends the block update to clients, so their active flag and energy follow the
		// server.
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}

	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.saveAdditional(tag, lookup);
		ContainerHelper.saveAllItems(tag, items, lookup);
		tag.putInt("Energy", energy);
		tag.putBoolean("Disabled", !enabled);
		tag.putBoolean("Active", active);
		if (owner != null) tag.putUUID("Owner", owner);
		tag.putInt("Rarity", rarity);
		tag.putInt("HealingPercent", healingPercent);
	}

	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.loadAdditional(tag, lookup);
		owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
		items = NonNullList.withSize(1, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(tag, items, lookup);
		// Loaded values are clamped into range, and a disabled booth always loads as inactive.
		energy = Math.clamp(tag.getInt("Energy"), 0, CAPACITY);
		enabled = !tag.getBoolean("Disabled");
		active = enabled && tag.getBoolean("Active");
		rarity = Math.clamp(tag.getInt("Rarity"), 0, 5);
		int[] r = EiliaBoothData.range(rarity);
		healingPercent = tag.contains("HealingPercent") ? Math.clamp(tag.getInt("HealingPercent"), r[0], r[1]) : r[0];
	}

	public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		// Clients receive the full saved state, including the slot and energy.
		return saveWithoutMetadata(lookup);
	}

	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	protected Component getDefaultName() {
		return Component.translatable("block.ixnetix.eilias_booth");
	}

	protected NonNullList<ItemStack> getItems() {
		return items;
	}

	protected void setItems(NonNullList<ItemStack> i) {
		items = i;
	}

	public int getContainerSize() {
		return 1;
	}

	protected AbstractContainerMenu createMenu(int id, Inventory inv) {
		return new EiliaBoothMenu(id, inv, this);
	}

	public boolean canPlaceItem(int i, ItemStack stack) {
		return i == 0 && WorkbenchRules.crystal(stack);
	}

	public int[] getSlotsForFace(Direction side) {
		// Every face exposes the single fuel slot.
		return new int[]{0};
	}

	public boolean canPlaceItemThroughFace(int i, ItemStack stack, Direction dir) {
		return canPlaceItem(i, stack);
	}

	public boolean canTakeItemThroughFace(int i, ItemStack stack, Direction dir) {
		// Automation may insert crystals but can never extract anything.
		return false;
	}
}
