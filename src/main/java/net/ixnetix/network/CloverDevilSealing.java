/*
 * Seals a weakened Lilith, Naamah or fusion devil into an inventory relic and later releases it.
 * capture serializes the mob's NBT and gives the caster a relic whose custom data holds a fresh
 * UUID. It stores the NBT under that UUID in a ledger kept in the overworld's saved data, then
 * discards the mob. release reads the UUID back from the relic, checks the spot, rebuilds the mob
 * from the stored NBT and spawns it aimed at the caster, dropping the ledger entry and one relic.
 * forming and the success paths share strands for their particle rings.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.dungeon.DungeonProtection;
import net.ixnetix.entity.LilithEntity;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.init.CloverDevilRelicItems;
import net.ixnetix.ritual.CloverTwinTrials;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CloverDevilSealing extends SavedData {
	private static final String SEAL = "DevilSeal";
	/**
	 * Saved-data name of the ledger; because get always uses the overworld's storage, one ledger
	 * serves every dimension.
	 */
	private static final String LEDGER = "ixnetix_devil_seals";
	/**
	 * The target must be at or below this fraction of its max health; for example, a 200
	 * max-health devil qualifies at 40 health or less.
	 */
	private static final float HEALTH_THRESHOLD = 0.20F;
	/**
	 * Creates an empty ledger, or rebuilds one from the "Seals" compound when loading; no
	 * data-fixer type is given.
	 */
	private static final Factory<CloverDevilSealing> FACTORY = new Factory<>(CloverDevilSealing::new,
			(tag, registries) -> new CloverDevilSealing(tag.getCompound("Seals")),
			null);
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1F, 0.82F, 0.39F), 1F);
	private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.60F, 0.31F, 0.91F), 0.85F);
	/**
	 * Keys are seal UUID strings and values are full entity NBT; capture adds entries and release
	 * removes them.
	 */
	private final CompoundTag seals;

	private CloverDevilSealing() {
		this(new CompoundTag());
	}

	private CloverDevilSealing(CompoundTag seals) {
		this.seals = seals;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		// Writes a copy, so the saved tag does not share the live compound that capture and
		// release keep mutating.
		tag.put("Seals", seals.copy());
		return tag;
	}

	private static CloverDevilSealing get(ServerLevel level) {
		return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, LEDGER);
	}

	private static boolean supported(LivingEntity target) {
		return target instanceof LilithEntity || target instanceof NaamahEntity || target instanceof LilithNaamahFusionEntity;
	}

	/**
	 * Every condition must hold; the final check casts the target to Mob for the trial logic.
	 */
	private static boolean eligible(ServerPlayer caster, LivingEntity target) {
		return supported(target)
				&& target.isAlive()
				&& target.level() == caster.level()
				&& target.getHealth() <= target.getMaxHealth() * HEALTH_THRESHOLD
				&& !target.isPassenger()
				&& !target.isVehicle()
				&& !CloverSocialServer.active(caster)
				&& CloverTwinTrials.canSeal(caster, (Mob) target);
	}

	static void forming(LivingEntity caster, LivingEntity target, Vec3 point, long age) {
		// Only player casters get the effect, and only on even ages, so it runs every other tick.
		if (!(caster instanceof ServerPlayer player) || !eligible(player, target) || age % 2L != 0L) {
			return;
		}
		// The radius shrinks as age grows while the phase rotates the ring; with the 0.85 floor,
		// age 4 gives 0.85 × 1.16 ≈ 0.99 and age 10 gives 0.85 × 0.80 = 0.68.
		strands(player.serverLevel(), point, Math.max(0.85D, target.getBbWidth()) * (1.40D - 0.060D * age),
				age * 0.28D, false);
	}

	static boolean capture(ServerPlayer caster, LivingEntity target) {
		if (!eligible(caster, target)) {
			return false;
		}
		ServerLevel level = caster.serverLevel();
		CompoundTag state = new CompoundTag();
		// If the entity yields no save data, nothing is sealed and the mob stays in the world.
		if (!target.save(state)) {
			return false;
		}
		// Strips trial state, momentum and leash data so the released mob starts still and
		// unleashed.
		CloverTwinTrials.clearSavedTrial(state);
		state.remove("Motion");
		state.remove("Leash");
		// This random UUID is the only link between the relic and its ledger entry.
		UUID id = UUID.randomUUID();
		ItemStack relic = new ItemStack(CloverDevilRelicItems.SEALED_DEVIL_RELIC.get());
		CompoundTag key = new CompoundTag();
		key.putUUID(SEAL, id);
		CustomData.set(DataComponents.CUSTOM_DATA, relic, key);
		relic.set(DataComponents.ITEM_NAME,
				Component.translatable("item.ixnetix.sealed_devil_relic.named", target.getDisplayName()));
		relic.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		// The relic is handed over before the ledger is written, so a full inventory leaves no
		// orphan entry and the mob untouched.
		if (!caster.getInventory().add(relic)) {
			caster.displayClientMessage(Component.literal("Make room in your inventory for the devil's relic."), true);
			return false;
		}
		CloverDevilSealing ledger = get(level);
		ledger.seals.put(id.toString(), state);
		ledger.setDirty();
		Vec3 center = target.getBoundingBox().getCenter();
		strands(level, center, Math.max(1.0D, target.getBbWidth() * 1.40D), 0.0D, true);
		level.playSound(null, target.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.30F, 1.25F);
		level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.10F, 0.66F);
		caster.displayClientMessage(Component.literal("Devil sealed. Hold its relic and cast Inverse Release to open it."), true);
		// The mob is discarded only after its NBT is stored and the relic is owned.
		target.discard();
		CloverTwinTrials.sealed(caster, (Mob) target);
		return true;
	}

	static UUID sealId(ItemStack stack) {
		if (!stack.is(CloverDevilRelicItems.SEALED_DEVIL_RELIC.get())) {
			return null;
		}
		// A relic without custom data reads as an empty tag, which gives null here.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return tag.hasUUID(SEAL) ? tag.getUUID(SEAL) : null;
	}

	static boolean canRelease(ServerPlayer caster, UUID id, Vec3 point) {
		ServerLevel level = caster.serverLevel();
		BlockPos pos = BlockPos.containing(point);
		// The null check comes first so toString is never called on null; the remaining checks
		// reject peaceful difficulty, the trial dimension, spectators, unloaded or out-of-border
		// positions, and protected terrain.
		return id != null
				&& get(level).seals.contains(id.toString())
				&& level.getDifficulty() != Difficulty.PEACEFUL
				&& !CloverTwinTrials.LEVEL.equals(level.dimension())
				&& !CloverSocialServer.active(caster)
				&& !caster.isSpectator()
				&& level.hasChunkAt(pos)
				&& level.getWorldBorder().isWithinBounds(pos)
				&& level.mayInteract(caster, pos)
				&& !DungeonProtection.protectedAt(level, pos)
				&& !CloverSocialServer.protectedTerrain(level, pos)
				&& !CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos);
	}

	static boolean release(ServerPlayer caster, ItemStack relic, UUID id, Vec3 point) {
		// The id must equal the relic's own seal; a relic with no seal gives null, and the
		// comparison fails.
		if (!id.equals(sealId(relic)) || !canRelease(caster, id, point)) {
			return false;
		}
		ServerLevel level = caster.serverLevel();
		CloverDevilSealing ledger = get(level);
		CompoundTag state = ledger.seals.getCompound(id.toString());
		// Builds the entity and any saved passengers without adding them to the world; the mapping
		// function returns each one unchanged.
		Entity entity = EntityType.loadEntityRecursive(state, level, loaded -> loaded);
		if (!(entity instanceof Mob devil) || !supported(devil) || !devil.isAlive()) {
			return false;
		}
		// The saved NBT keeps the devil's UUID, so release is refused if an entity with that UUID
		// already exists in any level.
		for (ServerLevel world : level.getServer().getAllLevels()) {
			if (world.getEntity(devil.getUUID()) != null) {
				return false;
			}
		}
		// A yaw of the caster's yaw plus 180 degrees turns the devil to face the caster.
		devil.moveTo(point.x, point.y, point.z, caster.getYRot() + 180F, 0F);
		AABB bounds = devil.getBoundingBox();
		// The devil's whole box must be inside the border, in loaded chunks, clear of blocks and
		// free of other living entities.
		if (!level.getWorldBorder().isWithinBounds(bounds)
				|| !level.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
						BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))
				|| !level.noCollision(devil, bounds)
				|| !level.getEntities(devil, bounds, other -> other instanceof LivingEntity).isEmpty()) {
			return false;
		}
		// The entry is removed before spawning and put back if the spawn fails, so a failed
		// release leaves the ledger as it was.
		ledger.seals.remove(id.toString());
		if (!level.addFreshEntity(devil)) {
			ledger.seals.put(id.toString(), state);
			return false;
		}
		ledger.setDirty();
		relic.shrink(1);
		devil.setTarget(caster);
		strands(level, bounds.getCenter(), Math.max(1.0D, devil.getBbWidth() * 1.40D), 0.45D, true);
		level.playSound(null, devil.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.30F, 0.75F);
		return true;
	}

	/**
	 * Places 24 points at 15-degree steps around a full circle; the doubled angle in y gives two
	 * vertical waves per turn, with gold at +y and violet mirrored at -y.
	 */
	private static void strands(ServerLevel level, Vec3 center, double radius, double phase, boolean burst) {
		for (int i = 0; i < 24; i++) {
			double angle = i * Math.PI / 12D;
			double x = Math.cos(angle + phase) * radius;
			double y = Math.sin(angle * 2D - phase) * radius * 0.55D;
			double z = Math.sin(angle + phase) * radius;
			level.sendParticles(GOLD, center.x + x, center.y + y, center.z + z, 1, 0, 0, 0, 0);
			level.sendParticles(VIOLET, center.x + x, center.y - y, center.z + z, 1, 0, 0, 0, 0);
		}
		// The burst adds 42 end-rod particles spread in proportion to the radius.
		if (burst) {
			level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 42, radius * 0.35D,
					radius * 0.25D, radius * 0.35D, 0.11D);
		}
	}
}
