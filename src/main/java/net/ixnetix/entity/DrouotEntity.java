/*
 * Runs an immobile NPC that gives a grimoire to a player whose magic has already awakened. Both a
 * right-click (mobInteract) and a direct magic choice (chooseGrimoireMagic) pass the same checks.
 * They then set a lock tick in the player's persistent data and start a ceremony. The ceremony
 * stores a pending grant in that data, sends a payload to clients, queues particle bursts along an
 * eased path, and grants the grimoire after CEREMONY_TICKS. If that scheduled finish is skipped or
 * fails, the stored record lets completePendingGrimoireCeremony grant it on a later call once it
 * is due. copyPendingGrimoireCeremony moves the record from an old tag onto another player's data.
 */
package net.ixnetix.entity;

import net.ixnetix.IxnetixMod;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireCeremonyPayload;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class DrouotEntity extends PathfinderMob {
	/**
	 * Game tick before which a new ceremony is refused. It is set to now + CEREMONY_TICKS + 10, so
	 * it ends 10 ticks after the pending grant falls due.
	 */
	private static final String CEREMONY_LOCK_KEY = "ixnetix_drouot_grimoire_ceremony_until";
	/**
	 * Whether this key is present is the only test for a pending ceremony
	 * (hasPendingGrimoireCeremony). The other pending keys are read with defaults when missing.
	 */
	private static final String PENDING_CEREMONY_MAGIC_KEY = "ixnetix_drouot_pending_grimoire_magic";
	private static final String PENDING_CEREMONY_FOUR_LEAF_KEY = "ixnetix_drouot_pending_grimoire_four_leaf";
	private static final String PENDING_CEREMONY_SCALE_X_KEY = "ixnetix_drouot_pending_grimoire_scale_x";
	private static final String PENDING_CEREMONY_SCALE_Y_KEY = "ixnetix_drouot_pending_grimoire_scale_y";
	private static final String PENDING_CEREMONY_SCALE_Z_KEY = "ixnetix_drouot_pending_grimoire_scale_z";
	private static final String PENDING_CEREMONY_DUE_KEY = "ixnetix_drouot_pending_grimoire_due";
	/**
	 * Length of the descent in server ticks. At 20 ticks per second this is 7 seconds.
	 */
	private static final int CEREMONY_TICKS = 140;

	public DrouotEntity(EntityType<DrouotEntity> type, Level world) {
		super(type, world);
		// Gives no experience and never despawns. It also overrides removeWhenFarAway below.
		xpReward = 0;
		setNoAi(false);
		setPersistenceRequired();
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The goals only turn the head. The zero movement speed set in createAttributes keeps the
		// mob in place.
		this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, (float) 8));
		this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	@Override
	public boolean hurt(DamageSource damageSource, float amount) {
		// Only /kill and creative-mode players can damage Drouot
		if (damageSource.is(DamageTypes.GENERIC_KILL)
				|| damageSource.getEntity() instanceof Player player && player.isCreative())
			return super.hurt(damageSource, amount);
		// Every other source is rejected with no damage applied, including survival players, mobs,
		// fire and falls.
		return false;
	}

	/**
	 * Left empty so hits never move the entity.
	 */
	@Override
	public void knockback(double strength, double x, double z) {
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (this.level().isClientSide()) {
			// The client only reports success so the hand swings. All state changes happen on the
			// server.
			return InteractionResult.SUCCESS;
		}

		if (!(player instanceof ServerPlayer sp)) {
			return InteractionResult.PASS;
		}
		// Only the main-hand call does any work. The off-hand call returns without side effects.
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.SUCCESS;
		}

		if (hasAnyGrimoire(sp)) {
			sp.displayClientMessage(Component.literal("Drouot: Your grimoire has already chosen you."), true);
			return InteractionResult.CONSUME;
		}
		int magicType = CloverMagicServerHandler.getActiveMagicType(sp);
		if (magicType < 0) {
			sp.displayClientMessage(Component.literal("Drouot: Your magic has not awakened yet."), true);
			return InteractionResult.CONSUME;
		}

		// A pending grant that is already due is finished here instead of starting a second
		// ceremony. One that is not yet due returns false and falls through to the lock check.
		if (completePendingGrimoireCeremony(sp, false)) {
			return InteractionResult.CONSUME;
		}

		long now = this.level().getGameTime();
		long locked = sp.getPersistentData().getLong(CEREMONY_LOCK_KEY);
		// Example: a start at tick 1000 sets the grant due at 1140 and the lock at 1150. At tick
		// 1100 the record is still pending, so the player is told to wait. A lock with no pending
		// record behind it is stale and is dropped.
		if (locked > now) {
			if (hasPendingGrimoireCeremony(sp)) {
				sp.displayClientMessage(Component.literal("Drouot: The grimoire is still descending."), true);
				return InteractionResult.CONSUME;
			}
			sp.getPersistentData().remove(CEREMONY_LOCK_KEY);
		}
		sp.getPersistentData().putLong(CEREMONY_LOCK_KEY, now + CEREMONY_TICKS + 10L);
		startGrimoireCeremony(sp, magicType, CloverGrimoireSlotHandler.rollFourLeaf(sp), randomScale(sp),
				randomScale(sp), randomScale(sp));
		return InteractionResult.CONSUME;
	}

	/**
	 * Server entry point for choosing a specific magic. It is refused when the RANDOM_MAGIC game
	 * rule is on, and the player must already have an active magic. The player also needs a Drouot
	 * within 8 blocks, which then runs the ceremony. The chosen magic is applied through
	 * CloverMagicServerHandler before the ceremony starts.
	 */
	public static void chooseGrimoireMagic(ServerPlayer sp, int magicType) {
		if (sp == null) {
			return;
		}
		if (sp.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC)) {
			sp.displayClientMessage(Component.literal("Drouot: Magic is random in this world."), true);
			return;
		}
		if (!CloverMagicData.isOriginRollMagicType(magicType)) {
			sp.displayClientMessage(Component.literal("Drouot: That magic is not available."), true);
			return;
		}
		if (hasAnyGrimoire(sp)) {
			sp.displayClientMessage(Component.literal("Drouot: Your grimoire has already chosen you."), true);
			return;
		}
		int playerMagicType = CloverMagicServerHandler.getActiveMagicType(sp);
		if (playerMagicType < 0) {
			sp.displayClientMessage(Component.literal("Drouot: Your magic has not awakened yet."), true);
			return;
		}
		if (completePendingGrimoireCeremony(sp, false)) {
			return;
		}
		DrouotEntity drouot = nearestDrouot(sp);
		if (drouot == null) {
			sp.displayClientMessage(Component.literal("Drouot: Come closer to the grimoire tower."), true);
			return;
		}

		long now = drouot.level().getGameTime();
		long locked = sp.getPersistentData().getLong(CEREMONY_LOCK_KEY);
		if (locked > now) {
			if (hasPendingGrimoireCeremony(sp)) {
				sp.displayClientMessage(Component.literal("Drouot: The grimoire is still descending."), true);
				return;
			}
			sp.getPersistentData().remove(CEREMONY_LOCK_KEY);
		}
		sp.getPersistentData().putLong(CEREMONY_LOCK_KEY, now + CEREMONY_TICKS + 10L);
		CloverMagicServerHandler.chooseGrimoireMagic(sp, magicType);
		drouot.startGrimoireCeremony(sp, magicType, CloverGrimoireSlotHandler.rollFourLeaf(sp), randomScale(sp),
				randomScale(sp), randomScale(sp));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * The zero movement speed and full knockback resistance keep the NPC stationary. Its 1000
	 * health only matters for the damage sources that hurt accepts.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0);
		builder = builder.add(Attributes.MAX_HEALTH, 1000);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16);
		builder = builder.add(Attributes.STEP_HEIGHT, 0);
		return builder;
	}

	/**
	 * Because of the outer parentheses, the anti-magic exclusion covers both a rolled four-leaf
	 * and the Yuno-start case. The pending record is stored before anything is sent or queued, so
	 * the grant survives even if the scheduled finish never runs.
	 */
	private void startGrimoireCeremony(ServerPlayer sp, int magicType, boolean rolledFourLeaf, float scaleX, float scaleY, float scaleZ) {
		// Yuno-start players with wind magic always get a four-leaf grimoire; anti-magic never does
		boolean fourLeaf = (rolledFourLeaf || sp.getPersistentData().getBoolean("ixnetix_yuno_start")
				&& "wind_yuno".equals(CloverMagicData.magicId(magicType)))
				&& !"anti_magic".equals(CloverMagicData.magicId(magicType));
		// The path starts 5.8 blocks above the NPC's feet.
		Vec3 start = this.position().add(0.0, 5.8, 0.0);
		Vec3 end = ceremonyTarget(sp);
		storePendingGrimoireCeremony(sp, magicType, fourLeaf, scaleX, scaleY, scaleZ, this.level().getGameTime() + CEREMONY_TICKS);

		CloverGrimoireCeremonyPayload payload = new CloverGrimoireCeremonyPayload(sp.getUUID(), magicType, fourLeaf,
				start.x, start.y, start.z, end.x, end.y, end.z, scaleX, scaleY, scaleZ);
		// Sent to players tracking this NPC. Clients use the start and end points and the scales
		// to draw the descending book.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(this, payload);

		this.level().playSound(null, this.getX(), this.getY() + 1.2, this.getZ(),
				SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.85F);
		this.level().playSound(null, sp.getX(), sp.getY() + 1.0, sp.getZ(),
				SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 1.45F);
		if (fourLeaf) {
			this.level().playSound(null, sp.getX(), sp.getY() + 1.0, sp.getZ(),
					SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.95F, 1.05F);
		}

		// Bursts are queued at ticks 0, 4, …, 140, which is 36 bursts with progress running from 0
		// to exactly 1.0.
		for (int tick = 0; tick <= CEREMONY_TICKS; tick += 4) {
			// This copy exists because the lambda can only capture an effectively final value.
			int currentTick = tick;
			IxnetixMod.queueServerWork(tick,
					() -> emitCeremonyParticles(sp, start, end, (float) currentTick / CEREMONY_TICKS, fourLeaf));
		}
		IxnetixMod.queueServerWork(CEREMONY_TICKS,
				() -> finishGrimoireCeremony(sp, magicType, end, fourLeaf, scaleX, scaleY, scaleZ));
	}

	/**
	 * If the player is dead or removed, the pending record is left untouched so
	 * completePendingGrimoireCeremony can grant it later. If a grimoire already exists, the record
	 * is cleared without a grant. If the grant fails, the record stays.
	 */
	private void finishGrimoireCeremony(ServerPlayer sp, int magicType, Vec3 end,
			boolean fourLeaf, float scaleX, float scaleY, float scaleZ) {
		if (sp.isRemoved() || !sp.isAlive()) {
			return;
		}
		if (hasAnyGrimoire(sp)) {
			clearPendingGrimoireCeremony(sp);
			return;
		}

		if (grantCeremonyGrimoire(sp, magicType, end, fourLeaf, scaleX, scaleY, scaleZ)) {
			clearPendingGrimoireCeremony(sp);
		}
	}

	private void emitCeremonyParticles(ServerPlayer sp, Vec3 start, Vec3 end, float progress, boolean fourLeaf) {
		// Bursts stop once either the player or this NPC is gone. Each queued burst checks this on
		// its own.
		if (sp.isRemoved() || !sp.isAlive() || this.isRemoved() || !(this.level() instanceof ServerLevel level)) {
			return;
		}
		// Smoothstep easing along the path from the tower to the player
		float eased = progress * progress * (3.0F - 2.0F * progress);
		// Example: progress 0.25 gives 0.0625 × 2.5 = 0.156, and progress 0.5 gives 0.5. Movement
		// is slow at both ends of the path.
		Vec3 point = start.lerp(end, eased);
		// The spread shrinks as the book nears the player. A normal grimoire goes from 0.72 + 0.18
		// = 0.90 to 0.18, and a four-leaf from 1.36 to 0.24.
		double radius = (1.0 - eased) * (fourLeaf ? 1.12 : 0.72) + (fourLeaf ? 0.24 : 0.18);
		level.sendParticles(ParticleTypes.ENCHANT, point.x, point.y, point.z,
				fourLeaf ? 44 : 26, radius, fourLeaf ? 0.36 : 0.24, radius, 0.08);
		if (fourLeaf) {
			level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z,
					18, radius * 0.62, 0.28, radius * 0.62, 0.05);
			level.sendParticles(ParticleTypes.FIREWORK, point.x, point.y, point.z,
					8, radius * 0.22, 0.18, radius * 0.22, 0.03);
		}
	}

	private static Vec3 ceremonyTarget(ServerPlayer sp) {
		// Yaw 0 gives the forward vector (0, 0, 1), and yaw 90 gives (-1, 0, 0). The target is 0.9
		// blocks ahead of the player and 1.08 blocks up.
		double yaw = Math.toRadians(sp.getYRot());
		Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
		return sp.position().add(forward.scale(0.9)).add(0.0, 1.08, 0.0);
	}

	/**
	 * Returns true whenever a due (or forced) record existed, even if the grant failed. Callers
	 * treat true as handled and start nothing new. The end point is recomputed from the player's
	 * current position and facing.
	 */
	public static boolean completePendingGrimoireCeremony(ServerPlayer sp, boolean force) {
		if (sp == null || !hasPendingGrimoireCeremony(sp)) {
			return false;
		}
		CompoundTag data = sp.getPersistentData();
		long due = data.getLong(PENDING_CEREMONY_DUE_KEY);
		// When force is true the due-tick check is skipped and the grant is attempted at once.
		if (!force && due > sp.level().getGameTime()) {
			return false;
		}

		int magicType = data.getInt(PENDING_CEREMONY_MAGIC_KEY);
		// A stored magic type outside 0 to magicTypeCount()-1 cannot be granted, so the record is
		// discarded.
		if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
			clearPendingGrimoireCeremony(sp);
			return true;
		}
		if (hasAnyGrimoire(sp)) {
			clearPendingGrimoireCeremony(sp);
			return true;
		}

		boolean fourLeaf = data.getBoolean(PENDING_CEREMONY_FOUR_LEAF_KEY);
		float scaleX = pendingScale(data, PENDING_CEREMONY_SCALE_X_KEY);
		float scaleY = pendingScale(data, PENDING_CEREMONY_SCALE_Y_KEY);
		float scaleZ = pendingScale(data, PENDING_CEREMONY_SCALE_Z_KEY);
		if (grantCeremonyGrimoire(sp, magicType, ceremonyTarget(sp), fourLeaf, scaleX, scaleY, scaleZ)) {
			clearPendingGrimoireCeremony(sp);
		}
		return true;
	}

	/**
	 * Only keys present in original are written, and keys missing from it are left as they are on
	 * the target. The lock tick is copied too, so the target keeps the same wait.
	 */
	public static void copyPendingGrimoireCeremony(CompoundTag original, ServerPlayer target) {
		CompoundTag source = original;
		CompoundTag destination = target.getPersistentData();
		copyInt(source, destination, PENDING_CEREMONY_MAGIC_KEY);
		copyBoolean(source, destination, PENDING_CEREMONY_FOUR_LEAF_KEY);
		copyFloat(source, destination, PENDING_CEREMONY_SCALE_X_KEY);
		copyFloat(source, destination, PENDING_CEREMONY_SCALE_Y_KEY);
		copyFloat(source, destination, PENDING_CEREMONY_SCALE_Z_KEY);
		copyLong(source, destination, PENDING_CEREMONY_DUE_KEY);
		copyLong(source, destination, CEREMONY_LOCK_KEY);
	}

	/**
	 * Returns false and does nothing else when the slot handler refuses the grant. Messages,
	 * popup, sounds and particles follow only a successful grant.
	 */
	private static boolean grantCeremonyGrimoire(ServerPlayer sp, int magicType, Vec3 end,
			boolean fourLeaf, float scaleX, float scaleY, float scaleZ) {
		if (!CloverGrimoireSlotHandler.grantGrimoire(sp, magicType, fourLeaf, scaleX, scaleY, scaleZ)) {
			return false;
		}

		// Example: a four-leaf grant yields "Four-Leaf " followed by the magic's name.
		String label = (fourLeaf ? "Four-Leaf " : "") + CloverMagicData.magicName(magicType);
		sp.displayClientMessage(Component.literal("Drouot: " + label + " has chosen you."), true);
		CloverProgressionPopupServerHandler.show(sp,
				fourLeaf ? "Four-Leaf Grimoire" : "Grimoire Acquired",
				label + " Grimoire",
				fourLeaf ? 0xFFFFD45A : 0xFFC79DFF);
		sp.level().playSound(null, sp.getX(), sp.getY() + 1.0, sp.getZ(),
				SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.9F, 1.55F);
		if (fourLeaf) {
			sp.level().playSound(null, sp.getX(), sp.getY() + 1.0, sp.getZ(),
					SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.35F);
		}
		if (sp.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.ENCHANT, end.x, end.y, end.z,
					80, 0.72, 0.46, 0.72, 0.12);
			if (fourLeaf) {
				level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z,
						96, 0.86, 0.68, 0.86, 0.08);
				level.sendParticles(ParticleTypes.FIREWORK, end.x, end.y, end.z,
						48, 0.42, 0.38, 0.42, 0.04);
			}
		}
		return true;
	}

	/**
	 * The scales are clamped when stored and clamped again when read by pendingScale.
	 */
	private static void storePendingGrimoireCeremony(ServerPlayer sp, int magicType, boolean fourLeaf,
			float scaleX, float scaleY, float scaleZ, long due) {
		CompoundTag data = sp.getPersistentData();
		data.putInt(PENDING_CEREMONY_MAGIC_KEY, magicType);
		data.putBoolean(PENDING_CEREMONY_FOUR_LEAF_KEY, fourLeaf);
		data.putFloat(PENDING_CEREMONY_SCALE_X_KEY, GrimoireItem.clampScale(scaleX));
		data.putFloat(PENDING_CEREMONY_SCALE_Y_KEY, GrimoireItem.clampScale(scaleY));
		data.putFloat(PENDING_CEREMONY_SCALE_Z_KEY, GrimoireItem.clampScale(scaleZ));
		data.putLong(PENDING_CEREMONY_DUE_KEY, due);
	}

	/**
	 * The lock is removed along with the record, so a new ceremony can start right away.
	 */
	private static void clearPendingGrimoireCeremony(ServerPlayer sp) {
		CompoundTag data = sp.getPersistentData();
		data.remove(PENDING_CEREMONY_MAGIC_KEY);
		data.remove(PENDING_CEREMONY_FOUR_LEAF_KEY);
		data.remove(PENDING_CEREMONY_SCALE_X_KEY);
		data.remove(PENDING_CEREMONY_SCALE_Y_KEY);
		data.remove(PENDING_CEREMONY_SCALE_Z_KEY);
		data.remove(PENDING_CEREMONY_DUE_KEY);
		data.remove(CEREMONY_LOCK_KEY);
	}

	private static boolean hasPendingGrimoireCeremony(ServerPlayer sp) {
		return sp.getPersistentData().contains(PENDING_CEREMONY_MAGIC_KEY);
	}

	private static float pendingScale(CompoundTag data, String key) {
		// A missing scale reads as 1.0.
		return data.contains(key) ? GrimoireItem.clampScale(data.getFloat(key)) : 1.0F;
	}

	/**
	 * Each copy helper writes only when the source has the key.
	 */
	private static void copyInt(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putInt(key, from.getInt(key));
		}
	}

	private static void copyBoolean(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putBoolean(key, from.getBoolean(key));
		}
	}

	private static void copyFloat(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putFloat(key, from.getFloat(key));
		}
	}

	private static void copyLong(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putLong(key, from.getLong(key));
		}
	}

	/**
	 * A GrimoireEntity owned by the player within 24 blocks also counts. A book still in the world
	 * therefore blocks a second grant.
	 */
	private static boolean hasAnyGrimoire(ServerPlayer sp) {
		if (CloverGrimoireSlotHandler.hasGrimoire(sp)) {
			return true;
		}
		return !sp.level().getEntitiesOfClass(GrimoireEntity.class,
				sp.getBoundingBox().inflate(24.0), grimoire -> grimoire.isOwnedBy(sp)).isEmpty();
	}

	private static DrouotEntity nearestDrouot(ServerPlayer sp) {
		// Searches 8 blocks around the player's bounding box and picks the closest by squared
		// distance. Returns null when none is found.
		AABB area = sp.getBoundingBox().inflate(8.0);
		return sp.level().getEntitiesOfClass(DrouotEntity.class, area).stream()
				.min((a, b) -> Double.compare(a.distanceToSqr(sp), b.distanceToSqr(sp)))
				.orElse(null);
	}

	/**
	 * Uses the player's random source for each axis.
	 */
	private static float randomScale(ServerPlayer sp) {
		return GrimoireItem.randomScale(sp.getRandom());
	}
}
