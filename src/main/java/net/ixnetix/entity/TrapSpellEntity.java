/*
 * Runs an invisible, motionless counter circle that catches spells and projectiles and sends them
 * back. While ARMED, each server tick scans a large box for known spell entities, then for generic
 * projectiles, whose path crosses the trap's circle, or the owner's hitbox when the trap is
 * body-bound. A caught spell is stored as a snapshot and its entity removed. After ABSORB_TICKS it
 * is respawned reversed, with doubled damage, speed and size, under the trap owner's UUID, and the
 * trap is discarded RELEASE_TICKS later. State, timers, owner and facing normal are synced entity
 * data, while the snapshot stays server-side. Static deflectSpell and query helpers reuse the same
 * snapshot and respawn path for defenders without a trap.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverChronoStasisGrigoraServerHandler;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverDemonSlayerDeflectHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverParalysisTrapHandler;
import net.ixnetix.network.CloverPitfallTrapHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRuneEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverTitleFeats;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * A mob subclass with no goals, AI, gravity or physics; the hurt, push and pick overrides make it
 * something nothing can damage, shove or target.
 */
public class TrapSpellEntity extends Monster {
	/**
	 * State cycle: ARMED scans every tick, ABSORBING counts STATE_TICKS up to ABSORB_TICKS and
	 * then releases, RELEASING counts up to RELEASE_TICKS and then discards.
	 */
	public static final int STATE_ARMED = 0;
	public static final int STATE_ABSORBING = 1;
	public static final int STATE_RELEASING = 2;
	public static final int ABSORB_TICKS = 32;
	public static final int RELEASE_TICKS = 12;
	public static final float CIRCLE_RADIUS = 5.35F;
	public static final float CAPTURE_HEIGHT = 4.5F;
	/**
	 * Each trap reflection doubles a spell's visual scale, capped here, so the sizes go 1, 2, 4; a
	 * spell that reaches a trap at this scale shatters the trap instead of being caught.
	 */
	public static final float MAX_REFLECTION_SCALE = 4.0F;
	/**
	 * Persistent-data key holding a game time; canSwordDeflect is false until the level's game
	 * time reaches it.
	 */
	private static final String SWORD_DEFLECT_IMMUNITY_KEY = "ixnetix_sword_deflect_immunity_until";
	/**
	 * Default lifetime for non-persistent, non-body-bound traps; body-bound ones use 200, and both
	 * pass through CloverRuneEntity.duration.
	 */
	private static final int MAX_LIFETIME_TICKS = 600;
	/**
	 * Horizontal half-size of the capture search box; its vertical half-size is a fixed 48 blocks.
	 */
	private static final float SCAN_RADIUS = 170.0F;
	private static final DustParticleOptions WHITE_GLOW = new DustParticleOptions(new Vector3f(0.86F, 0.95F, 1.0F), 1.15F);
	private static final DustParticleOptions COUNTER_GLOW = new DustParticleOptions(new Vector3f(0.72F, 0.18F, 0.98F), 1.35F);
	/**
	 * Synced so that clients can draw the circle, the absorption progress and the captured kind
	 * without any server-only fields.
	 */
	private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> STATE_TICKS = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> CAPTURED_KIND = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.OPTIONAL_UUID);
	private static final EntityDataAccessor<Float> NORMAL_X = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> NORMAL_Y = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> NORMAL_Z = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> BODY_BOUND = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> PARALYSIS = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> PITFALL = SynchedEntityData.defineId(TrapSpellEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Server-only snapshot kept between capture and release. It is not saved, so
	 * readAdditionalSaveData marks any non-armed trap as spent and tick discards it.
	 */
	private CapturedSpell capturedSpell;
	/**
	 * Makes sure a persistent trap checks its slot in the owner's list only once per loaded
	 * instance.
	 */
	private boolean slotChecked;
	private static final String TRAP_SLOTS = "CloverAshTrapSlots";

	public TrapSpellEntity(EntityType<TrapSpellEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
		this.setNoAi(true);
		this.setNoGravity(true);
		this.setInvisible(true);
		this.setPersistenceRequired();
		this.noPhysics = true;
		this.noCulling = true;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(PITFALL, false);
		builder.define(PARALYSIS, false);
		builder.define(BODY_BOUND, false);
		builder.define(STATE, STATE_ARMED);
		builder.define(STATE_TICKS, 0);
		builder.define(CAPTURED_KIND, 0);
		builder.define(LIFETIME, 0);
		builder.define(OWNER_UUID, Optional.empty());
		builder.define(NORMAL_X, 0.0F);
		builder.define(NORMAL_Y, 1.0F);
		builder.define(NORMAL_Z, 0.0F);
	}

	@Override
	protected void registerGoals() {
	}

	@Override
	public void tick() {
		super.tick();
		// Reset on every tick so that nothing outside can move or animate the trap.
		this.setNoAi(true);
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		this.noPhysics = true;
		// All logic below runs only on the server; clients see only the synced fields.
		if (this.level().isClientSide() || !(this.level() instanceof ServerLevel serverLevel)) {
			return;
		}
		// NPC traps last only while their body is alive and is one of the two NPC types.
		if (this.getPersistentData().getBoolean("ixnetix_zora_npc_trap")) {
			LivingEntity body = bodyOwner();
			if (body == null || !body.isAlive()
					|| !(body instanceof ZoraIdealeEntity) && !(body instanceof RhyaEntity)) {
				this.discard();
				return;
			}
		}
		// Counter traps end when the casting player is offline, dead, spectating, in another
		// level, or no longer has ash magic unlocked.
		if (this.getPersistentData().getBoolean("ixnetix_zora_counter_trap")) {
			ServerPlayer caster = ownerUuid().map(serverLevel.getServer().getPlayerList()::getPlayer).orElse(null);
			int ashType = CloverMagicData.findMagicType("ash");
			if (caster == null || !caster.isAlive() || caster.isSpectator() || caster.level() != serverLevel
					|| !CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(caster), ashType)) {
				this.discard();
				return;
			}
		}
		// Body-bound traps move to the owner's body each tick and end when that body cannot be
		// followed.
		if (isBodyBound() && !followBody()) {
			this.discard();
			return;
		}
		// Set when loading a trap that was saved mid-capture; the snapshot was not saved, so the
		// trap is dropped.
		if (this.getPersistentData().getBoolean("CloverSpentOnLoad")) {
			this.discard();
			return;
		}
		LivingEntity caster = bodyOwner();
		// Persistent traps are counter traps, and NPC traps whose body is a ZoraIdealeEntity; they
		// skip the lifetime expiry.
		boolean persistentTrap = this.getPersistentData().getBoolean("ixnetix_zora_counter_trap")
				|| (this.getPersistentData().getBoolean("ixnetix_zora_npc_trap") && caster instanceof ZoraIdealeEntity);
		// On the first tick after load, a registered trap that has since been pushed out of its
		// owner's slot list is discarded.
		if (persistentTrap && caster != null && !this.slotChecked) {
			if (!checkTrapSlot(serverLevel, caster)) {
				this.discard();
				return;
			}
			this.slotChecked = true;
		}
		// While armed, a persistent trap's lifetime stops at 20 (19 becomes 20, 20 stays 20), so
		// it never expires; every other trap counts up without limit.
		int lifetime = persistentTrap && state() == STATE_ARMED ? Math.min(20, this.entityData.get(LIFETIME) + 1)
			: this.entityData.get(LIFETIME) + 1;
		this.entityData.set(LIFETIME, lifetime);
		// Expiry applies only while ARMED, so a trap that is absorbing always finishes its
		// release.
		if (!persistentTrap && lifetime >= CloverRuneEntity.duration(this, isBodyBound() ? 200 : MAX_LIFETIME_TICKS) && state() == STATE_ARMED) {
			fadeOut(serverLevel);
			return;
		}

		// Pitfall and paralysis variants hand the whole tick to their handlers, so capture and
		// state counting never run for them here.
		if (isPitfall()) {
			CloverPitfallTrapHandler.tickTrap(this);
			return;
		}
		if (isParalysis()) {
			CloverParalysisTrapHandler.tickTrap(this);
			return;
		}
		if (state() == STATE_ARMED) {
			tryCapture(serverLevel);
			return;
		}

		// Absorbing releases on its 32nd counted tick; releasing then lasts 12 more ticks before
		// the trap is discarded.
		int ticks = stateTicks() + 1;
		this.entityData.set(STATE_TICKS, ticks);
		if (state() == STATE_ABSORBING) {
			spawnAbsorptionParticles(serverLevel, ticks);
			if (ticks >= ABSORB_TICKS)
				releaseCapturedSpell(serverLevel);
		} else if (state() == STATE_RELEASING && ticks >= RELEASE_TICKS) {
			this.discard();
		}
	}

	/**
	 * Two passes: the first known spell that qualifies is captured and the method returns;
	 * otherwise the first qualifying generic projectile is held. At most one item is taken per
	 * call.
	 */
	private void tryCapture(ServerLevel serverLevel) {
		// Search box reaches ±170 blocks horizontally and ±48 vertically from the trap's bounding
		// box.
		AABB searchBox = this.getBoundingBox().inflate(SCAN_RADIUS, 48.0D, SCAN_RADIUS);
		List<Entity> spells = new ArrayList<>();
		spells.addAll(serverLevel.getEntitiesOfClass(LightlessSlashEntity.class, searchBox, Entity::isAlive));
		spells.addAll(serverLevel.getEntitiesOfClass(BlackBladeEntity.class, searchBox, Entity::isAlive));
		spells.addAll(serverLevel.getEntitiesOfClass(DeathThrustEntity.class, searchBox, Entity::isAlive));
		spells.addAll(serverLevel.getEntitiesOfClass(DimensionSlashEntity.class, searchBox, Entity::isAlive));
		for (Entity candidate : spells) {
			CapturedSpell captured = snapshot(candidate);
			// Kinds 2, 9 and 10, any DimensionSlashEntity, and spells that are held or frozen are
			// passed over.
			if (captured == null || isAntiMagicSnapshot(captured) || candidate instanceof DimensionSlashEntity
					|| CloverProjectileInteractions.held(candidate.getUUID())
					|| CloverChronoStasisGrigoraServerHandler.frozen(candidate))
				continue;
			// The owner's own spells and spells from owners counted as friendly pass through;
			// spells with no recorded owner are not filtered here.
			if (ownerUuid().isPresent() && captured.originalOwnerUuid() != null) {
				if (ownerUuid().get().equals(captured.originalOwnerUuid()))
					continue;
				LivingEntity caster = bodyOwner();
				if (caster != null && serverLevel.getEntity(captured.originalOwnerUuid()) instanceof LivingEntity originalOwner && CloverBlackCrescentHandler.friendly(caster, originalOwner))
					continue;
			}
			// Only a spell whose path meets the circle or body in this tick's step can be caught.
			if (!crossesCircle(candidate, captured))
				continue;
			// The 0.01 tolerance lets float drift such as 3.995 count as full size; the trap
			// shatters and the spell entity is left in place.
			if (captured.visualScale() >= MAX_REFLECTION_SCALE - 0.01F) {
				shatterFromOverload(serverLevel, candidate);
				return;
			}
			// A body-bound trap turns to face the spell, so counterCenter and the release effects
			// point back at where it came from.
			if (this.isBodyBound()) setFacing(captured.incomingDirection().scale(-1.0D));
			// The spell is rebuilt from the snapshot on release, so the original can be removed
			// now.
			capturedSpell = captured;
			creditCounterCapture();
			candidate.discard();

			this.entityData.set(CAPTURED_KIND, captured.kind());
			this.entityData.set(STATE, STATE_ABSORBING);
			this.entityData.set(STATE_TICKS, 0);
			Vec3 center = counterCenter();
			serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.65F);
			serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.5F, 0.72F);
			serverLevel.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			CloverMagicServerHandler.sendSpellScreenShake(serverLevel, center, 28.0F, 7, 0.28F, 0);
			return;
		}
		// Second pass over generic projectiles; anything snapshot can read is skipped, because the
		// first pass deals with it.
		for (Entity projectile : serverLevel.getEntities(this, searchBox, CloverProjectileInteractions::projectile)) {
			if (snapshot(projectile) != null || CloverProjectileInteractions.held(projectile.getUUID()))
				continue;
			// A living owner is needed as the defender; projectiles from owners friendly to it are
			// ignored.
			LivingEntity defender = bodyOwner();
			if (defender == null || CloverChronoStasisGrigoraServerHandler.frozen(projectile)
					|| CloverProjectileInteractions.friendly(defender, CloverProjectileInteractions.owner(projectile)))
				continue;
			Vec3 from = projectile.position();
			Vec3 direction = CloverProjectileInteractions.direction(projectile);
			// Probe ahead by at least 3 blocks, or by one tick of motion if faster (speed 1.2
			// gives 3, speed 5 gives 5), then clip against blocks so a wall shortens the segment.
			Vec3 probe = from.add(direction.scale(Math.max(3.0D, projectile.getDeltaMovement().length())));
			BlockHitResult structureHit = serverLevel.clip(new ClipContext(from, probe, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, projectile));
			if (!crossesPath(from, structureHit.getLocation()))
				continue;
			// Starts at 1 and doubles on each trap reflection, 1 to 2 to 4, and at 4 the next trap
			// shatters.
			float scale = Math.max(1.0F, projectile.getPersistentData()
					.getFloat("ixnetix_trap_reflection_scale"));
			if (scale >= MAX_REFLECTION_SCALE) {
				shatterFromOverload(serverLevel, projectile);
				return;
			}
			// Switches this trap to ABSORBING with kind 11; if the trap refuses, scanning goes on.
			if (!captureExternal())
				continue;
			// Holds the projectile for 32 ticks, matching ABSORB_TICKS, while both the trap and
			// the defender live. A successful reflection doubles it, stores the new scale and
			// places it 1.35 blocks ahead of counterCenter; a failed one removes it.
			CloverProjectileInteractions.holdEntity(projectile, 32, () -> this.isAlive() && defender.isAlive(), () -> {
				if (CloverDemonSlayerDeflectHandler.reflectLikeDemonSlayer(defender, projectile, 2.0D)) {
					CloverDemonSlayerDeflectHandler.amplify(projectile, 2.0F);
					projectile.getPersistentData().putFloat("ixnetix_trap_reflection_scale", scale * 2.0F);
					Vec3 release = counterCenter().add(CloverProjectileInteractions.direction(projectile).scale(1.35D));
					projectile.setPos(release);
					projectile.hurtMarked = true;
				} else {
					projectile.discard();
				}
			});
			// capturedSpell stays null for external projectiles, so release only changes state.
			return;
		}
	}

	/**
	 * Body-bound traps test against the owner's hitbox grown by 0.35. Otherwise the segment is cut
	 * with the trap's plane. Example: trap at the origin facing up, segment (1,2,0) to (1,-2,0):
	 * denominator is -4, ratio is -2/-4 = 0.5, the point is (1,0,0) and distance² 1 ≤ 5.35², so it
	 * returns true.
	 */
	public boolean crossesPath(Vec3 from, Vec3 to) {
		if (isBodyBound()) {
			LivingEntity body = bodyOwner();
			if (body == null) return false;
			AABB hitbox = body.getBoundingBox().inflate(0.35D);
			return hitbox.contains(from) || hitbox.clip(from, to).isPresent();
		}
		Vec3 segment = to.subtract(from);
		Vec3 normal = facingNormal();
		double denominator = segment.dot(normal);
		double ratio;
		// Parallel segment: it counts only if its start lies within 0.4 of the plane, and then the
		// start is the point tested.
		if (Math.abs(denominator) < 0.000001D) {
			if (Math.abs(from.subtract(this.position()).dot(normal)) > 0.4D) return false;
			ratio = 0.0D;
		} else {
			ratio = this.position().subtract(from).dot(normal) / denominator;
		}
		if (ratio < 0.0D || ratio > 1.0D) return false;
		Vec3 point = from.add(segment.scale(ratio));
		return point.distanceToSqr(this.position()) <= circleRadius() * circleRadius();
	}

	/**
	 * Grants 20 defence XP only when the owner is an online player, with the label chosen by
	 * body-bound mode.
	 */
	private void creditCounterCapture() {
		if (!(this.level() instanceof ServerLevel serverLevel))
			return;
		ownerUuid().map(serverLevel.getServer().getPlayerList()::getPlayer)
				.ifPresent(owner -> CloverSpellProgressionData.addDefenseXp(owner, isBodyBound() ? "Full-Body Counter Trap" : "Counter Trap", 20.0F));
	}

	/**
	 * Kind 11 marks a captured projectile that has no snapshot; pitfall and paralysis variants and
	 * traps that are not armed refuse.
	 */
	public boolean captureExternal() {
		if (state() != STATE_ARMED || isPitfall() || isParalysis()) return false;
		creditCounterCapture();
		this.entityData.set(CAPTURED_KIND, 11);
		this.entityData.set(STATE, STATE_ABSORBING);
		this.entityData.set(STATE_TICKS, 0);
		return true;
	}

	/**
	 * The step runs reach × 1.35 each side of the spell head, with reach = max(0.15, speed); speed
	 * 2 gives a 5.4-block segment centred on the head.
	 */
	private boolean crossesCircle(Entity candidate, CapturedSpell captured) {
		if (isBodyBound()) {
			LivingEntity body = bodyOwner();
			if (body == null) return false;
			Vec3 start = spellHead(candidate, captured);
			// Body-bound: project forward from the head by reach × 1.35, or count an immediate hit
			// if the head is already inside the grown hitbox.
			Vec3 travel = captured.incomingDirection().scale(Math.max(0.15F, spellSpeed(candidate)) * 1.35D);
			AABB hitbox = body.getBoundingBox().inflate(0.35D);
			Optional<Vec3> impact = hitbox.contains(start) ? Optional.of(start) : hitbox.clip(start, start.add(travel));
			if (impact.isEmpty()) return false;
			// A block between the head and the impact point blocks the capture.
			return this.level().clip(new ClipContext(start, impact.get(), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, candidate)).getType() == HitResult.Type.MISS;
		}
		Vec3 head = spellHead(candidate, captured);
		float reach = Math.max(0.15F, spellSpeed(candidate));
		Vec3 previous = head.subtract(captured.incomingDirection().scale(reach * 1.35F));
		Vec3 step = head.add(captured.incomingDirection().scale(reach * 1.35F));
		Vec3 segment = step.subtract(previous);
		Vec3 center = this.position();
		Vec3 normal = facingNormal();
		double denominator = segment.dot(normal);
		double ratio;
		if (Math.abs(denominator) < 0.000001D) {
			// Segment runs parallel to the circle: take the point closest to the center
			double planeDistance = Math.abs(previous.subtract(center).dot(normal));
			// The parallel case uses a looser 0.65 plane tolerance, then clamps to the point on
			// the segment nearest the centre.
			if (planeDistance > 0.65D)
				return false;
			ratio = Mth.clamp(center.subtract(previous).dot(segment) / Math.max(0.000001D, segment.lengthSqr()),
					0.0D, 1.0D);
		} else {
			ratio = center.subtract(previous).dot(normal) / denominator;
			if (ratio < 0.0D || ratio > 1.0D)
				return false;
		}
		Vec3 crossing = previous.add(segment.scale(ratio));
		// Only the in-plane part of the offset is compared with CIRCLE_RADIUS, so a crossing just
		// off the plane still measures true radial distance.
		Vec3 radial = crossing.subtract(center)
				.subtract(normal.scale(crossing.subtract(center).dot(normal)));
		if (radial.lengthSqr() > CIRCLE_RADIUS * CIRCLE_RADIUS)
			return false;
		// Walls between the head and the crossing point stop a capture through solid blocks.
		return this.level().clip(new ClipContext(head, crossing, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, candidate)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Following snapshot's mapping, these are a black LightlessSlash, an infinite-slash-equinox
	 * DimensionSlash and a demon-slasher-cut DimensionSlash.
	 */
	private static boolean isAntiMagicSnapshot(CapturedSpell captured) {
		return captured.kind() == 2 || captured.kind() == 9 || captured.kind() == 10;
	}

	/**
	 * Maps the four spell types to kinds 1 to 10 and divides speeds by per-type base values (1.15,
	 * 12, 6) to get relative multipliers; BlackBlade already exposes one. Returns null for
	 * anything else, which isReflectableSpell relies on.
	 */
	private static CapturedSpell snapshot(Entity candidate) {
		CloverDarkDamage.ProjectilePower power = CloverDarkDamage.remainingPower(candidate);
		if (candidate instanceof LightlessSlashEntity slash) {
			// Black takes precedence over storm; a slash with neither flag is kind 1.
			int kind = slash.isBlackSlash() ? 2 : slash.isStormSlash() ? 3 : 1;
			return new CapturedSpell(kind, slash.ownerUuid().orElse(null), slash.direction(), slash.damageMultiplier(),
					slash.speed() / 1.15F, slash.visualScale(), slash.isStormSlash(), slash.isBlackSlash(), false,
					power);
		}
		if (candidate instanceof BlackBladeEntity blackBlade) {
			return new CapturedSpell(blackBlade.isDeep() ? 5 : 4, blackBlade.ownerUuid().orElse(null),
					blackBlade.direction(), blackBlade.damageMultiplier(), blackBlade.speedMultiplier(),
					blackBlade.visualScale(), blackBlade.isDeep(), false, false, power);
		}
		if (candidate instanceof DeathThrustEntity deathThrust) {
			return new CapturedSpell(6, deathThrust.ownerUuid().orElse(null), deathThrust.direction(),
					deathThrust.damageMultiplier(), deathThrust.speed() / 12.0F,
					deathThrust.visualScale(), false, false, false, power);
		}
		if (candidate instanceof DimensionSlashEntity slash) {
			// Precedence is demon slasher cut (10), then infinite equinox (9), then equinox (8),
			// then plain (7).
			int kind = slash.isDemonSlasherCut() ? 10 : slash.isInfiniteSlashEquinox() ? 9 : slash.isEquinox() ? 8 : 7;
			return new CapturedSpell(kind, slash.ownerUuid().orElse(null), slash.direction(),
					slash.damageMultiplier(), slash.speed() / 6.0F, slash.visualScale(), slash.isEquinox(),
					slash.isInfiniteSlashEquinox(), slash.isDemonSlasherCut(), power);
		}
		return null;
	}

	/**
	 * Returns the spell's leading point. DeathThrust and DimensionSlash rebuild it from origin
	 * plus travelled distance, and DimensionSlash is raised 7.5 along its blade-up axis.
	 */
	private static Vec3 spellHead(Entity candidate, CapturedSpell captured) {
		if (candidate instanceof LightlessSlashEntity slash)
			return slash.visualHeadPosition();
		if (candidate instanceof BlackBladeEntity blackBlade)
			return blackBlade.visualHeadPosition();
		if (candidate instanceof DeathThrustEntity deathThrust)
			return deathThrust.visualOrigin(0.0F).add(captured.incomingDirection()
					.scale(deathThrust.traveledDistance()));
		if (candidate instanceof DimensionSlashEntity slash)
			return slash.visualOrigin(0.0F)
					.add(captured.incomingDirection().scale(slash.traveledDistance()))
					.add(slash.bladeUp().scale(7.5D));
		return candidate.position();
	}

	/**
	 * Raw per-tick speed, with 0.25 for types this method does not know.
	 */
	private static float spellSpeed(Entity candidate) {
		if (candidate instanceof LightlessSlashEntity slash) return slash.speed();
		if (candidate instanceof BlackBladeEntity blackBlade) return blackBlade.speed();
		if (candidate instanceof DeathThrustEntity deathThrust) return deathThrust.speed();
		if (candidate instanceof DimensionSlashEntity slash) return slash.speed();
		return 0.25F;
	}

	private void releaseCapturedSpell(ServerLevel serverLevel) {
		CapturedSpell captured = capturedSpell;
		// State changes before the null check, so an external capture still moves to RELEASING and
		// ends after RELEASE_TICKS.
		this.entityData.set(STATE, STATE_RELEASING);
		this.entityData.set(STATE_TICKS, 0);
		if (captured == null) return;

		Vec3 center = counterCenter();
		Vec3 direction = reverseIncomingDirection(captured);
		center = center.add(direction.scale(0.85D));
		// With no owner, the reflected spell is credited to the trap's own UUID.
		UUID ownerUuid = ownerUuid().orElse(this.getUUID());
		spawnReflectedSpell(serverLevel, captured, ownerUuid, center, direction, true);
		capturedSpell = null;
		spawnReleaseParticles(serverLevel, center, direction);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, 2.4F, 1.35F);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.TRIDENT_THUNDER,
				SoundSource.PLAYERS, 1.75F, 1.65F);
		CloverMagicServerHandler.sendSpellScreenShake(serverLevel, center, 42.0F, 10, 0.5F, 0);
	}

	private static boolean spawnReflectedSpell(ServerLevel serverLevel, CapturedSpell captured, UUID ownerUuid,
			Vec3 center, Vec3 direction, boolean reflection) {
		return spawnReflectedSpell(serverLevel, captured, ownerUuid, center, direction, reflection, 1.0F);
	}

	/**
	 * A reflection doubles damage and speed and doubles visual scale up to 4; a deflect keeps 1×
	 * but scales speed by speedScale (at least 0.05). Example: damage 1.5, visual 3 reflects to
	 * damage 3, visual 4.
	 */
	private static boolean spawnReflectedSpell(ServerLevel serverLevel, CapturedSpell captured, UUID ownerUuid,
			Vec3 center, Vec3 direction, boolean reflection, float speedScale) {
		float scale = reflection ? 2.0F : 1.0F;
		float damageMultiplier = captured.damageMultiplier() * scale;
		float speedMultiplier = captured.speedMultiplier() * scale * Math.max(0.05F, speedScale);
		float visualScale = reflection ? Math.min(MAX_REFLECTION_SCALE, captured.visualScale() * 2.0F)
			: captured.visualScale();
		BlockPos blockPos = BlockPos.containing(center);
		Entity spawned = null;
		// Each prepareTrapReflection runs just before the matching spawn, and the finally block
		// clears all four spawn contexts even if spawning throws.
		try {
			switch (captured.kind()) {
				case 1, 2, 3 -> {
					LightlessSlashEntity.prepareTrapReflection(ownerUuid, center, direction,
							damageMultiplier, speedMultiplier, visualScale, captured.flagA(), captured.flagB());
					spawned = IxnetixModEntities.LIGHTLESS_SLASH.get()
							.spawn(serverLevel, blockPos, MobSpawnType.MOB_SUMMONED);
				}
				case 4, 5 -> {
					BlackBladeEntity.prepareTrapReflection(ownerUuid, center, direction,
							damageMultiplier, captured.flagA(), speedMultiplier, visualScale);
					spawned = IxnetixModEntities.BLACK_BLADE.get()
							.spawn(serverLevel, blockPos, MobSpawnType.MOB_SUMMONED);
				}
				case 6 -> {
					DeathThrustEntity.prepareTrapReflection(ownerUuid, center, direction,
							damageMultiplier, speedMultiplier, visualScale);
					spawned = IxnetixModEntities.DEATH_THRUST.get()
							.spawn(serverLevel, blockPos, MobSpawnType.MOB_SUMMONED);
				}
				case 7, 8, 9, 10 -> {
					DimensionSlashEntity.prepareTrapReflection(ownerUuid, center, direction,
							damageMultiplier, captured.flagA(), captured.flagB(), captured.flagC(),
							speedMultiplier, visualScale);
					spawned = IxnetixModEntities.DIMENSION_SLASH.get()
							.spawn(serverLevel, blockPos, MobSpawnType.MOB_SUMMONED);
				}
				// Kind 11 and any unknown kind spawn nothing, so the method returns false.
				default -> {
				}
			}
		} finally {
			LightlessSlashEntity.clearSpawnContext();
			BlackBladeEntity.clearSpawnContext();
			DeathThrustEntity.clearSpawnContext();
			DimensionSlashEntity.clearSpawnContext();
		}
		// Remaining dark-damage power is reapplied with the same 2× or 1× factor.
		if (spawned != null && captured.power() != null)
			captured.power().apply(spawned, scale);
		// Deflected spells cannot be sword-deflected again for the next 10 ticks.
		if (!reflection && spawned != null)
			spawned.getPersistentData().putLong(SWORD_DEFLECT_IMMUNITY_KEY, serverLevel.getGameTime() + 10L);
		// Deflects also scale the remaining range by speedScale; DimensionSlash has no such
		// branch.
		if (!reflection && spawned instanceof LightlessSlashEntity slash)
			slash.multiplyRemainingRange(speedScale);
		else if (!reflection && spawned instanceof BlackBladeEntity blade)
			blade.multiplyRemainingRange(speedScale);
		else if (!reflection && spawned instanceof DeathThrustEntity thrust)
			thrust.multiplyRemainingRange(speedScale);
		if (reflection && spawned != null)
			CloverTitleFeats.markReflection(spawned, ownerUuid, captured.originalOwnerUuid());
		return spawned != null;
	}

	private static Vec3 reverseIncomingDirection(CapturedSpell captured) {
		Vec3 incoming = captured.incomingDirection();
		// A zero-length incoming direction falls back to +Z, so the respawn always has a unit
		// direction.
		return incoming.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : incoming.scale(-1.0D).normalize();
	}

	/**
	 * The overloads chain down with defaults: speed scale 1, reversed direction, computed origin.
	 */
	public static boolean deflectSpell(LivingEntity defender, Entity spell) {
		return deflectSpell(defender, spell, 1.0F);
	}

	public static boolean deflectSpell(LivingEntity defender, Entity spell, float speedScale) {
		return deflectSpell(defender, spell, speedScale, null);
	}

	public static boolean deflectSpell(LivingEntity defender, Entity spell, float speedScale, Vec3 returnDirection) {
		return deflectSpell(defender, spell, speedScale, returnDirection, null);
	}

	/**
	 * defender.level() must be a ServerLevel, since the cast throws otherwise. The default origin
	 * is eye + look × 1.05 + direction × 1.35; with an explicit direction it is eye + direction ×
	 * 1.35; returnOrigin overrides both.
	 */
	public static boolean deflectSpell(LivingEntity defender, Entity spell, float speedScale, Vec3 returnDirection, Vec3 returnOrigin) {
		if (defender == null || spell == null || spell.isRemoved() || CloverProjectileInteractions.exempt(spell))
			return false;
		CapturedSpell captured = snapshot(spell);
		if (captured == null)
			return false;
		ServerLevel serverLevel = (ServerLevel) defender.level();
		Vec3 direction = returnDirection == null ? reverseIncomingDirection(captured) : returnDirection.normalize();
		Vec3 origin = returnDirection == null
				? defender.getEyePosition().add(defender.getLookAngle().normalize().scale(1.05D))
						.add(direction.scale(1.35D))
				: defender.getEyePosition().add(direction.scale(1.35D));
		if (returnOrigin != null)
			origin = returnOrigin;
		// The original is removed before respawning, so a failed spawn still removes it and
		// returns false.
		spell.discard();
		boolean spawned = spawnReflectedSpell(serverLevel, captured, defender.getUUID(), origin, direction, false, speedScale);
		if (spawned) {
			serverLevel.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, 1, 0.0D, 0.0D, 0.0D,
					0.0D);
			// The purple glow burst is skipped when the caller supplies its own origin.
			if (returnOrigin == null)
				serverLevel.sendParticles(COUNTER_GLOW, origin.x, origin.y, origin.z, 5, 0.38D, 0.38D, 0.38D,
					0.08D);
			serverLevel.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
					2.1F, 0.62F);
			CloverMagicServerHandler.sendSpellScreenShake(serverLevel, origin, 20.0F, 4, 0.16F, 0);
		}
		return spawned;
	}

	/**
	 * The effects sit at the trap's position, not at counterCenter, and the trap itself is
	 * discarded.
	 */
	private void shatterFromOverload(ServerLevel serverLevel, Entity withheldSpell) {
		Vec3 center = this.position();
		serverLevel.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 2, 0.10D, 0.10D, 0.10D, 0.0D);
		serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 75,
				2.8D, 2.8D, 2.8D, 0.32D);
		serverLevel.sendParticles(COUNTER_GLOW, center.x, center.y, center.z, 55, 2.1D, 2.1D, 2.1D, 0.25D);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK,
				SoundSource.PLAYERS, 3.0F, 0.45F);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE,
				SoundSource.PLAYERS, 1.8F, 1.35F);
		CloverMagicServerHandler.sendSpellScreenShake(serverLevel, center, 36.0F, 9, 0.45F, 0);
		this.discard();
	}

	public static boolean isReflectableSpell(Entity entity) {
		return snapshot(entity) != null;
	}

	/**
	 * A missing key reads as 0 and allows deflection; a key of 110 blocks at time 105 and allows
	 * at 110.
	 */
	public static boolean canSwordDeflect(Entity entity, long gameTime) {
		return entity != null && entity.getPersistentData().getLong(SWORD_DEFLECT_IMMUNITY_KEY) <= gameTime;
	}

	public static Vec3 reflectableSpellHead(Entity entity) {
		CapturedSpell captured = snapshot(entity);
		return captured == null ? entity.position() : spellHead(entity, captured);
	}

	/**
	 * Non-spells fall back to their normalized motion.
	 */
	public static Vec3 reflectableSpellDirection(Entity entity) {
		CapturedSpell captured = snapshot(entity);
		return captured == null ? entity.getDeltaMovement().normalize() : captured.incomingDirection();
	}

	public static float reflectableSpellSpeed(Entity entity) {
		return spellSpeed(entity);
	}

	public static Optional<UUID> reflectableSpellOwner(Entity entity) {
		CapturedSpell captured = snapshot(entity);
		return captured == null ? Optional.empty() : Optional.ofNullable(captured.originalOwnerUuid());
	}

	/**
	 * Four points 90° apart spin 0.23 radians per lifetime tick at radius ~5.15, just inside the
	 * circle edge, raised 0.045 along the normal.
	 */
	private void spawnArmedParticles(ServerLevel serverLevel) {
		float spin = this.entityData.get(LIFETIME) * 0.23F;
		Vec3[] plane = planeAxes();
		for (int i = 0; i < 4; i++) {
			float angle = spin + i * 1.5707964F;
			double radius = 5.149999904632568D;
			Vec3 point = this.position().add(plane[0].scale(Mth.cos(angle) * radius))
					.add(plane[1].scale(Mth.sin(angle) * radius))
					.add(facingNormal().scale(0.045D));
			serverLevel.sendParticles(WHITE_GLOW, point.x, point.y, point.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
		}
	}

	/**
	 * Seven points spiral inward and upward as progress goes from 0 to 1. At tick 16, progress is
	 * 0.5, radius is 2.25 × 0.82 = 1.845 for even indices, and lift is 0.885 + i × 0.055. Indices
	 * 0, 3 and 6 use the purple glow.
	 */
	private void spawnAbsorptionParticles(ServerLevel serverLevel, int ticks) {
		Vec3 center = counterCenter();
		Vec3[] plane = planeAxes();
		Vec3 normal = facingNormal();
		float progress = ticks / (float) ABSORB_TICKS;
		for (int i = 0; i < 7; i++) {
			float angle = ticks * 0.58F + i * 6.2831855F / 7.0F;
			double radius = (3.8D - progress * 3.1D) * (0.82D + (i & 1) * 0.18D);
			double lift = 0.16D + progress * 1.45D + i * 0.055D;
			Vec3 point = this.position().add(plane[0].scale(Mth.cos(angle) * radius))
					.add(plane[1].scale(Mth.sin(angle) * radius)).add(normal.scale(lift));
			serverLevel.sendParticles(i % 3 == 0 ? COUNTER_GLOW : WHITE_GLOW, point.x, point.y, point.z, 1,
					0.025D, 0.025D, 0.025D, 0.0D);
		}
		// Enchant particles come only on even ticks.
		if ((ticks & 1) == 0)
			serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, 6,
					1.8D, 0.7D, 1.8D, 0.2D);
	}

	private void spawnReleaseParticles(ServerLevel serverLevel, Vec3 center, Vec3 direction) {
		serverLevel.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 2, 0.20D, 0.20D, 0.20D, 0.0D);
		serverLevel.sendParticles(COUNTER_GLOW, center.x, center.y, center.z, 45, 1.5D, 1.0D, 1.5D, 0.18D);
		serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 36,
				1.2D, 0.8D, 1.2D, 0.32D);
		// Nine puffs 0.48 apart trace the outgoing path for up to 4.32 blocks, switching between
		// spark and portal particles.
		for (int i = 1; i <= 9; i++) {
			Vec3 point = center.add(direction.scale(i * 0.48D));
			serverLevel.sendParticles(i % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.REVERSE_PORTAL,
					point.x, point.y, point.z, 3, 0.12D, 0.12D, 0.12D, 0.08D);
		}
	}

	private void fadeOut(ServerLevel serverLevel) {
		serverLevel.sendParticles(WHITE_GLOW, this.getX(), this.getY() + 0.08D, this.getZ(), 35,
				3.209999942779541D, 0.08D, 3.209999942779541D, 0.02D);
		serverLevel.playSound(null, this.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2F, 1.4F);
		this.discard();
	}

	/**
	 * The release point sits 0.85 blocks off the plane, on the facing side.
	 */
	private Vec3 counterCenter() {
		return this.position().add(facingNormal().scale(0.85D));
	}

	/**
	 * Builds orthonormal in-plane axes, switching the reference to +Z near vertical to avoid a
	 * degenerate cross product. For a normal facing up, u = (-1,0,0) and v = (0,0,1).
	 */
	private Vec3[] planeAxes() {
		Vec3 normal = facingNormal();
		Vec3 reference = Math.abs(normal.y) > 0.92D ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(0.0D, 1.0D, 0.0D);
		Vec3 u = reference.cross(normal).normalize();
		Vec3 v = normal.cross(u).normalize();
		return new Vec3[] { u, v };
	}

	/**
	 * Registration runs only for players and ZoraIdealeEntity owners, and its result is ignored,
	 * so a new trap always gets a slot by pushing out the oldest.
	 */
	public boolean placeAshTrap(ServerLevel level, LivingEntity owner) {
		if (!level.addFreshEntity(this)) return false;
		if (owner instanceof ServerPlayer || owner instanceof ZoraIdealeEntity) checkTrapSlot(level, owner);
		return true;
	}

	/**
	 * List type 11 is the NBT int-array type that UUID tags use. An already-registered trap stays
	 * valid only while its UUID is still in the owner's list.
	 */
	private boolean checkTrapSlot(ServerLevel level, LivingEntity owner) {
		ListTag list = owner.getPersistentData().getList("CloverAshTrapSlots", 11);
		IntArrayTag idTag = NbtUtils.createUUID(this.getUUID());
		if (this.getPersistentData().getBoolean("CloverAshTrapRegistered")) return list.contains(idTag);
		// Owner keeps at most ten traps; the oldest ones are removed first
		while (list.size() >= 10) {
			// Pushed-out traps are removed in whichever level they are loaded; unloaded ones are
			// simply dropped from the list.
			UUID oldId = NbtUtils.loadUUID(list.remove(0));
			for (ServerLevel world : level.getServer().getAllLevels())
				if (world.getEntity(oldId) instanceof TrapSpellEntity old) old.discard();
		}
		list.add(idTag);
		owner.getPersistentData().put("CloverAshTrapSlots", list);
		this.getPersistentData().putBoolean("CloverAshTrapRegistered", true);
		return true;
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// Only removals that destroy the trap free its slot; unloading keeps the entry so the trap
		// is still valid when loaded again.
		LivingEntity owner = reason.shouldDestroy() && this.getPersistentData().getBoolean("CloverAshTrapRegistered")
				? bodyOwner() : null;
		if (owner != null) {
			ListTag list = owner.getPersistentData().getList("CloverAshTrapSlots", 11);
			list.remove(NbtUtils.createUUID(this.getUUID()));
		}
		super.remove(reason);
	}

	public boolean isBodyBound() { return this.entityData.get(BODY_BOUND); }
	public void setBodyBound(boolean value) { this.entityData.set(BODY_BOUND, value); }
	/**
	 * Pitfall and paralysis 1.5, body-bound 0.85, otherwise 5.35; crossesPath compares against
	 * this.
	 */
	public float circleRadius() {
		if (isParalysis() || isPitfall()) return 1.5F;
		return isBodyBound() ? 0.85F : CIRCLE_RADIUS;
	}
	public boolean isPitfall() { return this.entityData.get(PITFALL); }
	public void setPitfall(boolean value) { this.entityData.set(PITFALL, value); }
	public boolean isParalysis() { return this.entityData.get(PARALYSIS); }
	public void setParalysis(boolean value) { this.entityData.set(PARALYSIS, value); }
	/**
	 * Moves a paralysis trap into ABSORBING with its ticks reset, which clients read through
	 * absorptionProgress.
	 */
	public void revealParalysis() {
		this.entityData.set(STATE, STATE_ABSORBING);
		this.entityData.set(STATE_TICKS, 0);
	}
	/**
	 * Looks in this level first, then among online players on the whole server, so a player in
	 * another level can still be returned.
	 */
	public LivingEntity bodyOwner() {
		if (!(this.level() instanceof ServerLevel serverLevel) || ownerUuid().isEmpty())
			return null;
		Entity owner = serverLevel.getEntity(ownerUuid().get());
		if (owner == null)
			owner = serverLevel.getServer().getPlayerList().getPlayer(ownerUuid().get());
		return owner instanceof LivingEntity living ? living : null;
	}
	/**
	 * Centres the trap on the body and follows its gaze only while armed, so the facing set at
	 * capture holds during absorption.
	 */
	private boolean followBody() {
		LivingEntity body = bodyOwner();
		if (body == null || !body.isAlive() || body.isSpectator()) return false;
		this.setPos(body.getBoundingBox().getCenter());
		if (state() == STATE_ARMED) setFacing(body.getLookAngle());
		return true;
	}
	/**
	 * Lets a capture run outside this entity's own tick; a counter trap checks its caster again
	 * here, requiring a ServerPlayer in this level.
	 */
	public void interceptBodySpell() {
		if (this.getPersistentData().getBoolean("ixnetix_zora_counter_trap")) {
			LivingEntity caster = bodyOwner();
			int ashType = CloverMagicData.findMagicType("ash");
			if (!(caster instanceof ServerPlayer player) || player.level() != this.level()
					|| !player.isAlive() || !CloverMagicData.isUnlocked(
							CloverMagicServerHandler.getUnlockedMagicMask(player), ashType)) {
				this.discard();
				return;
			}
		}
		if (!isBodyBound() || state() != STATE_ARMED || !followBody())
			return;
		if (this.level() instanceof ServerLevel serverLevel)
			tryCapture(serverLevel);
	}
	public int state() { return this.entityData.get(STATE); }
	public int stateTicks() { return this.entityData.get(STATE_TICKS); }
	public int capturedKind() { return this.entityData.get(CAPTURED_KIND); }
	public Optional<UUID> ownerUuid() { return this.entityData.get(OWNER_UUID); }
	public void setOwner(Entity caster) { this.entityData.set(OWNER_UUID, caster == null ? Optional.empty() : Optional.of(caster.getUUID())); }
	public Vec3 facingNormal() {
		Vec3 vec3 = new Vec3(this.entityData.get(NORMAL_X), this.entityData.get(NORMAL_Y), this.entityData.get(NORMAL_Z));
		// A zero normal reads as straight up.
		return vec3.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : vec3.normalize();
	}
	public void setFacing(Vec3 vec3) {
		vec3 = vec3.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : vec3.normalize();
		this.entityData.set(NORMAL_X, (float) vec3.x);
		this.entityData.set(NORMAL_Y, (float) vec3.y);
		this.entityData.set(NORMAL_Z, (float) vec3.z);
	}
	public float absorptionProgress(float partialTick) {
		// Adds partialTick for smooth rendering: stateTicks 16 with partialTick 0.5 gives 16.5 /
		// 32 ≈ 0.516.
		if (state() == STATE_ABSORBING) return Mth.clamp((stateTicks() + partialTick) / ABSORB_TICKS, 0.0F, 1.0F);
		return state() == STATE_RELEASING ? 1.0F : 0.0F;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		ownerUuid().ifPresent(uuid -> tag.putUUID("TrapOwner", uuid));
		tag.putBoolean("Pitfall", isPitfall());
		tag.putBoolean("Paralysis", isParalysis());
		tag.putBoolean("BodyBound", isBodyBound());
		tag.putInt("TrapLifetime", this.entityData.get(LIFETIME));
		// Any non-armed state is saved as spent, because the capture snapshot cannot be saved.
		tag.putBoolean("TrapSpent", state() != STATE_ARMED);
		tag.putDouble("TrapNormalX", facingNormal().x);
		tag.putDouble("TrapNormalY", facingNormal().y);
		tag.putDouble("TrapNormalZ", facingNormal().z);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		// Loading always resets to ARMED with no captured kind; the spent flag instead makes tick
		// discard the trap. A tag without a normal keeps the default upward facing.
		super.readAdditionalSaveData(tag);
		this.entityData.set(PITFALL, tag.getBoolean("Pitfall"));
		this.entityData.set(PARALYSIS, tag.getBoolean("Paralysis"));
		this.entityData.set(BODY_BOUND, tag.getBoolean("BodyBound"));
		this.entityData.set(OWNER_UUID, tag.hasUUID("TrapOwner") ? Optional.of(tag.getUUID("TrapOwner")) : Optional.empty());
		if (tag.getBoolean("TrapSpent"))
			this.getPersistentData().putBoolean("CloverSpentOnLoad", true);
		this.entityData.set(LIFETIME, Math.max(0, tag.getInt("TrapLifetime")));
		if (tag.contains("TrapNormalX")) setFacing(new Vec3(tag.getDouble("TrapNormalX"), tag.getDouble("TrapNormalY"), tag.getDouble("TrapNormalZ")));
		this.entityData.set(STATE, STATE_ARMED);
		this.entityData.set(STATE_TICKS, 0);
		this.entityData.set(CAPTURED_KIND, 0);
	}

	/**
	 * Distance from players never despawns the trap.
	 */
	public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
	@Override
	public boolean hurt(DamageSource source, float amount) { return false; }
	@Override
	public boolean isPushable() { return false; }
	@Override
	public boolean isPickable() { return false; }
	@Override
	protected void doPush(Entity entity) { }
	@Override
	protected void pushEntities() { }

	public static void init(RegisterSpawnPlacementsEvent event) { }

	/**
	 * Zero movement and follow range with very high health and armour, though hurt already rejects
	 * all damage.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MOVEMENT_SPEED, 0.0D)
				.add(Attributes.MAX_HEALTH, 1000.0D)
				.add(Attributes.ARMOR, 100.0D)
				.add(Attributes.ATTACK_DAMAGE, 0.0D)
				.add(Attributes.FOLLOW_RANGE, 0.0D)
				.add(Attributes.STEP_HEIGHT, 0.0D);
	}

	/**
	 * Flag meaning depends on type: LightlessSlash A = storm, B = black; BlackBlade A = deep;
	 * DimensionSlash A = equinox, B = infinite, C = demon slasher cut. Power is applied only when
	 * it is not null.
	 */
	private record CapturedSpell(int kind, UUID originalOwnerUuid, Vec3 incomingDirection,
			float damageMultiplier, float speedMultiplier, float visualScale, boolean flagA, boolean flagB,
			boolean flagC, CloverDarkDamage.ProjectilePower power) {
	}
}
