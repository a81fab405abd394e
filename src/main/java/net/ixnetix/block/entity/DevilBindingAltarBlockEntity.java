/*
 * Holds a nine-slot altar inventory and runs a devil-summoning ritual from it. An offering in slot
 * 0 that passes the sword check, with slots 1 and 2 empty, lets tryRitual record the start time,
 * centre and radius in the block entity's persistent data. tickRitual then plays timed particle
 * effects and, from ritual age 150, spawns a LiebeEntity and records it. finishRitual clears that
 * data and gives the offering back to the player who started the ritual. While CloverTwinRitual
 * reports a twin ritual active, ticking is handed over to it and insertion and extraction are
 * restricted.
 */
package net.ixnetix.block.entity;

import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.init.IxnetixModBlockEntities;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.ritual.CloverTwinRitual;
import net.ixnetix.ritual.CloverTwinTrials;
import net.ixnetix.ritual.DevilBindingMenu;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.ritual.LiebeRitualScene;
import net.ixnetix.worldgen.CloverFaustHouse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.joml.Vector3f;

public class DevilBindingAltarBlockEntity extends RandomizableContainerBlockEntity implements WorldlyContainer {
	/**
	 * Slot 0 holds the offering; the other slots hold twin-ritual items at the index
	 * CloverTwinRitual.slot gives them.
	 */
	private NonNullList<ItemStack> stacks = NonNullList.withSize(9, ItemStack.EMPTY);

	// Automation cannot pull anything but the offering slot while a twin ritual is active.
	private final IItemHandler itemHandler = new InvWrapper(this) {
		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			return slot > 0 && CloverTwinRitual.active(DevilBindingAltarBlockEntity.this)
					? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
		}
	};

	public IItemHandler getItemHandler() {
		return itemHandler;
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Every change also sends a block update, so clients receive the full tag from
		// getUpdateTag, item slots included.
		if (level instanceof ServerLevel serverLevel)
			serverLevel.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
	}

	/**
	 * Set once tryRitual has checked an offering, so the same offering is tried only once. It is
	 * cleared when tryRitual finds slot 0 empty or when finishRitual runs. saveAdditional does not
	 * write it, so it starts false after loading.
	 */
	private boolean offeringLatched;

	public DevilBindingAltarBlockEntity(BlockPos position, BlockState state) {
		super(IxnetixModBlockEntities.DEVIL_BINDING_ALTAR.get(), position, state);
	}

	@Override
	public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Without a loot table the list is reset to the container size first, so slots absent from
		// the tag end up empty.
		if (!this.tryLoadLootTable(tag))
			this.stacks = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
		ContainerHelper.loadAllItems(tag, this.stacks, registries);
	}

	@Override
	public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// While a loot table is pending, only the table is saved and the items are not.
		if (!this.trySaveLootTable(tag))
			ContainerHelper.saveAllItems(tag, this.stacks, registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveWithFullMetadata(registries);
	}

	@Override
	public int getContainerSize() {
		return this.stacks.size();
	}

	@Override
	public boolean isEmpty() {
		return this.stacks.stream().allMatch(ItemStack::isEmpty);
	}

	@Override
	public Component getDefaultName() {
		return Component.literal("devil_binding_altar");
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory) {
		return new DevilBindingMenu(id, inventory, this);
	}

	@Override
	public Component getDisplayName() {
		return Component.literal("Devil Binding Altar");
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		return this.stacks;
	}

	@Override
	protected void setItems(NonNullList<ItemStack> stacks) {
		this.stacks = stacks;
	}

	@Override
	public boolean canPlaceItem(int index, ItemStack stack) {
		// Nothing may be inserted while a twin ritual is active.
		if (CloverTwinRitual.active(this)) return false;
		// Slot 0 accepts a sword-check item only when slots 1 and 2 are empty. Any other slot
		// accepts an item only when CloverTwinRitual.slot maps it to that index and slot 0 is
		// empty, so the offering and twin items exclude each other.
		return index == 0 ? DevilBindingMenu.sword(stack)
				&& this.getItem(1).isEmpty() && this.getItem(2).isEmpty()
				: index == CloverTwinRitual.slot(stack) && index > 0 && this.getItem(0).isEmpty();
	}

	public void tryRitual(ServerPlayer summoner) {
		// Only contract owners start rituals. The summoner is recorded only for an unlatched
		// offering with no ritual in progress, so another player cannot take over either. A
		// ritual is in progress from its start until its Liebe is summoned, and while she lives.
		if (!LiebeContract.owns(summoner)) return;
		CompoundTag data = getPersistentData();
		// A summoned Liebe that is dead or not loaded no longer counts, so a fresh summoner can
		// then be recorded.
		boolean inProgress = data.contains("ritual_start") && (!data.getBoolean("ritual_summoned")
				|| data.hasUUID("ritual_liebe") && this.level instanceof ServerLevel world
						&& world.getEntity(data.getUUID("ritual_liebe")) instanceof LiebeEntity liebe && liebe.isAlive());
		if (!offeringLatched && !this.getItem(0).isEmpty() && !inProgress)
			data.putUUID("ritual_summoner", summoner.getUUID());
		tryRitual();
	}

	public void tryRitual() {
		// If a twin ritual is running or slot 1 or 2 holds an item, nothing happens and the latch
		// is left as it is.
		if (!(this.level instanceof ServerLevel world) || CloverTwinRitual.active(this)
				|| !this.getItem(1).isEmpty() || !this.getItem(2).isEmpty()) return;
		if (this.getItem(0).isEmpty()) { offeringLatched = false; return; }
		// The latch is set before the summoner, contract, cooldown and space checks below. An
		// offering that fails any of them is not tried again until slot 0 has been seen empty.
		if (offeringLatched || !DevilBindingMenu.sword(this.getItem(0))) return;
		offeringLatched = true;
		CompoundTag data = getPersistentData();
		if (!data.hasUUID("ritual_summoner")) return;
		// getPlayerByUUID searches only this level's players, so the summoner must be online in
		// this dimension.
		ServerPlayer owner = world.getPlayerByUUID(data.getUUID("ritual_summoner")) instanceof ServerPlayer player ? player : null;
		if (owner == null) return;
		String blocked = LiebeContract.ritualBlockReason(owner);
		if (blocked != null) {
			owner.sendSystemMessage(Component.literal(blocked));
			return;
		}
		// A new start must come at least 240 ticks after a recorded start. Example: a start at
		// game time 1000 blocks retries until time 1240.
		if (world.getGameTime() < data.getLong("ritual_start") + 240L && data.contains("ritual_start")) return;
		StructureStart house = CloverFaustHouse.at(world, this.worldPosition);
		// Inside a valid Faust house the ritual centres on the house's ritual point with radius
		// 14; otherwise it centres on the altar with radius 4.
		BlockPos center = house.isValid() ? CloverFaustHouse.ritualCenter(house) : this.worldPosition;
		if (CloverTwinTrials.occupied(world, center)) {
			owner.displayClientMessage(Component.literal("Another devil trial is already underway here."), true);
			return;
		}
		// A living Liebe with bond mode below 2 within 32 blocks of the centre, or this altar's
		// own earlier Liebe still alive, stops the start without a message.
		if (!world.getEntitiesOfClass(LiebeEntity.class, new AABB(center).inflate(32.0),
				entity -> entity.isAlive() && entity.bondMode() < 2).isEmpty()) return;
		if (data.hasUUID("ritual_liebe")
				&& world.getEntity(data.getUUID("ritual_liebe")) instanceof LiebeEntity liebe && liebe.isAlive()) return;
		// Clearing ritual_summoned and stamping the start time puts tickRitual's timeline at age
		// 0.
		data.putBoolean("ritual_summoned", false);
		data.putLong("ritual_start", world.getGameTime());
		data.putLong("ritual_center", center.asLong());
		data.putFloat("ritual_radius", house.isValid() ? 14f : 4f);
		Player summoner = data.hasUUID("ritual_summoner")
				? world.getPlayerByUUID(data.getUUID("ritual_summoner")) : null;
		if (summoner instanceof ServerPlayer serverPlayer)
			LiebeRitualScene.begin(serverPlayer, this.worldPosition, center);
		this.setChanged();
		// setChanged has already sent this update on a server level; this call repeats it.
		world.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
		world.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 0.55f);
	}


	// Clears the ritual state and returns the offering, only for the player who started it.
	public void finishRitual(ServerPlayer player) {
		CompoundTag data = getPersistentData();
		// Only the recorded summoner can finish. For any other player, or when no summoner is
		// recorded, nothing changes.
		if (!data.hasUUID("ritual_summoner") || !data.getUUID("ritual_summoner").equals(player.getUUID())) return;
		for (String tag : List.of("ritual_start", "ritual_summoned", "ritual_liebe", "ritual_summoner", "ritual_center", "ritual_radius"))
			data.remove(tag);
		offeringLatched = false;
		ItemStack offering = this.removeItemNoUpdate(0);
		// Whatever the inventory cannot hold is dropped at the player.
		if (!offering.isEmpty() && !player.getInventory().add(offering)) player.drop(offering, false);
		this.setChanged();
	}

	public void tickRitual() {
		if (!(this.level instanceof ServerLevel world)) return;
		// While a twin ritual is active it takes over ticking, and the summoning timeline below is
		// paused.
		if (CloverTwinRitual.active(this)) { CloverTwinRitual.tick(this, world); return; }
		CompoundTag data = getPersistentData();
		if (!data.contains("ritual_start")) return;
		long age = world.getGameTime() - data.getLong("ritual_start");
		// Age counts ticks since ritual_start. Nothing happens before 80, a converging spiral runs
		// from 80 to 149, summoning starts at 150, and an expanding ring runs from 150 to 184.
		// Once summoned and past age 240 the method returns early; an unsummoned ritual keeps
		// retrying the spawn.
		if (age < 0 || (age > 240 && data.getBoolean("ritual_summoned"))) return;
		BlockPos center = BlockPos.of(data.getLong("ritual_center"));
		double px = center.getX() + 0.5, py = center.getY() + 0.15, pz = center.getZ() + 0.5;
		DustParticleOptions blood = new DustParticleOptions(new Vector3f(0.85f, 0.015f, 0.035f), 1.35f);
		if (age >= 80 && age < 150 && age % 2 == 0) {
			double progress = (age - 80.0) / 70.0;
			// The radius shrinks linearly from 5.35 toward 0.35 while the spiral rises up to 3
			// blocks. At age 115, progress is 0.5, giving radius 2.85 and height py + 1.5.
			double radius = 5.0 * (1.0 - progress) + 0.35;
			for (int i = 0; i < 12; i++) {
				// Twelve points sit 30 degrees apart, and the whole ring turns 0.23 radians per
				// tick; each point is raised a further 0.09 per index.
				double angle = Math.PI * i / 6.0 + age * 0.23;
				world.sendParticles(blood, px + Math.cos(angle) * radius, py + progress * 3.0 + i * 0.09,
						pz + Math.sin(angle) * radius, 1, 0.025, 0.04, 0.025, 0.0);
			}
			world.sendParticles(ParticleTypes.SMOKE, px, py + 1.0, pz, 3, 0.3, 0.8, 0.3, 0.025);
		}
		if (age >= 150 && !data.getBoolean("ritual_summoned")) {
			Player summoner = data.hasUUID("ritual_summoner")
					? world.getPlayerByUUID(data.getUUID("ritual_summoner")) : null;
			ServerPlayer summoningPlayer = summoner instanceof ServerPlayer player ? player : null;
			// With the summoner offline the ritual stays unsummoned, so the spawn is retried on a
			// later tick.
			if (summoningPlayer == null) return;
			// If the summoner may no longer perform the ritual, the scene ends and finishRitual
			// clears the data and returns the offering.
			if (LiebeContract.ritualBlockReason(summoningPlayer) != null) {
				LiebeRitualScene.end(summoningPlayer);
				finishRitual(summoningPlayer);
				return;
			}
			// An unbonded Liebe already nearby counts as the summon: the flag is set, but nothing
			// spawns and ritual_liebe is not recorded.
			if (!world.getEntitiesOfClass(LiebeEntity.class, new AABB(center).inflate(32.0),
					entity -> entity.isAlive() && entity.bondMode() < 2).isEmpty()) {
				data.putBoolean("ritual_summoned", true);
				this.setChanged();
				return;
			}
			LiebeEntity liebe = IxnetixModEntities.LIEBE.get().create(world);
			// A failed creation, a blocked spot at both heights, or a rejected addFreshEntity
			// returns without setting ritual_summoned, so the spawn is tried again on the next
			// tick.
			if (liebe == null) return;
			liebe.moveTo(px, py, pz, 0f, 0f);
			if (!world.noCollision(liebe)) {
				// Try one block higher if the centre is obstructed.
				liebe.moveTo(px, py + 1.0, pz, 0f, 0f);
				if (!world.noCollision(liebe)) return;
			}
			Player target = world.getNearestPlayer(px, py, pz, 48.0, false);
			if (target != null) {
				// atan2 gives the angle from the spawn point to the player in the x-z plane, and
				// subtracting 90 degrees converts it to yaw, where 0 faces +z. Example: a player
				// due east (+x) gives 0 - 90 = -90.
				float yaw = (float) (Math.atan2(target.getZ() - pz, target.getX() - px) * 180.0 / Math.PI) - 90f;
				liebe.setYRot(yaw); liebe.setYHeadRot(yaw); liebe.setYBodyRot(yaw);
			}
			// The entity is kept from despawning and runs without AI. Its persistent data records
			// the reveal deadline, the summoner, the spawn time and the altar position.
			liebe.setPersistenceRequired(); liebe.setNoAi(true);
			// Reveal phase lasts 35 ticks after spawning.
			liebe.getPersistentData().putLong("ritual_reveal_until", world.getGameTime() + 35L);
			if (data.hasUUID("ritual_summoner"))
				liebe.getPersistentData().putUUID("ritual_summoner", data.getUUID("ritual_summoner"));
			liebe.getPersistentData().putLong("ritual_spawn_time", world.getGameTime());
			liebe.getPersistentData().putLong("ritual_altar", this.worldPosition.asLong());
			if (!world.addFreshEntity(liebe)) return;
			data.putUUID("ritual_liebe", liebe.getUUID());
			data.putBoolean("ritual_summoned", true);
			this.setChanged();
			world.playSound(null, center, SoundEvents.WARDEN_EMERGE,
					SoundSource.HOSTILE, 1.2f, 0.7f);
			world.sendParticles(ParticleTypes.LARGE_SMOKE, px, py + 1.0, pz, 45, 0.65, 1.0, 0.65, 0.06);
			for (int i = 0; i < 80; i++) {
				// 80 points at 4.5-degree steps make a full circle of radius 1.5.
				double angle = i * Math.PI / 40.0;
				world.sendParticles(blood, px + Math.cos(angle) * 1.5, py + 0.2,
						pz + Math.sin(angle) * 1.5, 1, 0.02, 0.15, 0.02, 0.01);
			}
		}
		if (age >= 150 && age < 185 && age % 2 == 0) {
			// The ring grows 0.22 blocks per tick and reaches 34 × 0.22 = 7.48 at age 184. It is
			// drawn on even ticks with 32 points 11.25 degrees apart.
			double radius = (age - 150) * 0.22;
			for (int i = 0; i < 32; i++) {
				double angle = i * Math.PI / 16.0;
				world.sendParticles(blood, px + Math.cos(angle) * radius, py + 0.05, pz + Math.sin(angle) * radius,
						1, 0, 0.03, 0, 0);
			}
		}
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		// Every side exposes every slot; canPlaceItem and canTakeItemThroughFace decide which
		// moves are allowed.
		return IntStream.range(0, this.getContainerSize()).toArray();
	}

	@Override
	public boolean canPlaceItemThroughFace(int index, ItemStack itemstack, @Nullable Direction direction) {
		// The same rules as canPlaceItem apply whatever the side.
		return this.canPlaceItem(index, itemstack);
	}

	@Override
	public boolean canTakeItemThroughFace(int index, ItemStack itemstack, Direction direction) {
		// While a twin ritual is active only the offering slot can be emptied.
		return !CloverTwinRitual.active(this) || index == 0;
	}
}
