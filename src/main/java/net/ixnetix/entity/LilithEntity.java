/*
 * A boss mob that hovers near its target and runs timed ice attacks (needles, grasp, eruption),
 * and it can dodge melee hits by turning into ice and sliding away. Each server tick,
 * customServerAiStep either advances the running action by counting windup or picks a new one,
 * using per-action cooldown ticks stored in ready. start fixes the aim point and the mark, and
 * finish enters RECOVERY with a negative windup that counts up to zero before the action returns
 * to IDLE. The ACTION value is synced so clients can time poses through poseStart. The
 * CloverDemonIce helper is ticked, drawn and cleared alongside, and the ANTI_MAGIC effect reduces
 * the mob to walking and clawing.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.CloverDemonIce;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSharedCast;
import net.ixnetix.network.CloverSlashAdaptation;
import net.ixnetix.network.CloverStarInfusion;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LilithEntity extends CloverTwinDevilEntity {
	/**
	 * Action ids also serve as indexes into ready for cooldowns, so each one used as an index must
	 * stay below its length of 5; RECOVERY is never used as an index.
	 */
	public static final int IDLE = 0, NEEDLES = 1, GRASP = 2, ERUPTION = 3, ICE_BODY = 4, RECOVERY = 5;
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(LilithEntity.class,
			EntityDataSerializers.INT);

	private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.BLUE,
			BossEvent.BossBarOverlay.PROGRESS);
	private final CloverDemonIce ice = new CloverDemonIce(this);

	/**
	 * ready[i] is the tickCount from which action i may start again.
	 */
	private final int[] ready = new int[5];
	/**
	 * windup counts ticks within an action, starting at 0, or starting at a negative value during
	 * RECOVERY; nextClaw is the first tick a claw may land; disengagedTicks counts consecutive
	 * ticks without a usable target.
	 */
	private int windup, nextClaw, disengagedTicks;
	private int poseStart;
	/**
	 * followEruption is set when a needle volley starts below half health, which opens the
	 * eruption branch at any range on the next pick.
	 */
	private boolean monumentBroken, followEruption;
	private net.minecraft.world.phys.Vec3 aim = net.minecraft.world.phys.Vec3.ZERO;
	private net.minecraft.world.phys.Vec3 dodge = net.minecraft.world.phys.Vec3.ZERO;
	/**
	 * mark is the target captured at start, and a grasp only lands if the target is still that
	 * same entity.
	 */
	private LivingEntity mark;
	/**
	 * volley is a new map for each needle volley, is passed to every needle of it, and is nulled
	 * by finish.
	 */
	private Map<UUID, Float> volley;

	public LilithEntity(EntityType<LilithEntity> type, Level world) {
		super(type, world);
		this.xpReward = 80;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(ACTION, IDLE);
	}

	public int iceAction() {
		return this.entityData.get(ACTION);
	}

	/**
	 * Ticks since ACTION last changed, never negative; for example, age 105 with poseStart 100
	 * gives 5.
	 */
	public float icePoseAge(float age) {
		return Math.max(0.0F, age - this.poseStart);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (ACTION.equals(key))
			this.poseStart = this.tickCount;
	}

	public boolean sealed() {
		return this.hasEffect(IxnetixModMobEffects.ANTI_MAGIC);
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return EntityDimensions.scalable(1.05F, 2.75F).withEyeHeight(2.25F);
	}

	@Override
	public boolean isAlliedTo(Entity entity) {
		// A NaamahEntity counts as an ally unless the combat helper has assigned it as this mob's
		// opponent.
		return super.isAlliedTo(entity)
				|| entity instanceof NaamahEntity && !CloverCharacterCombat.assignedOpponent(this, entity);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.85) {
			@Override
			public boolean canUse() {
				return LilithEntity.this.getTarget() == null && super.canUse();
			}
		});
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
			@Override
			public boolean canUse() {
				// A new player target is searched for only while the current target fails the
				// validity check.
				return !CloverCharacterCombat.valid(LilithEntity.this, LilithEntity.this.getTarget()) && super.canUse();
			}
		});
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		if (!this.isCompanion())
			this.bar.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bar.removePlayer(player);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Companions take no damage at all.
		if (this.isCompanion())
			return false;
		if (!level().isClientSide() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
			boolean anti = attacker instanceof AstaEntity
					|| "anti_magic".equals(CloverSlashAdaptation.sourceAttribute(source))
					|| CloverSharedCast.shared(attacker);
			// An anti-magic hit during the ice dodge ends it at once with a 12-tick recovery and
			// clears the ice.
			if (anti && iceAction() == ICE_BODY) {
				finish(12);
				ice.clear();
			}
			// Melee means the attacker struck directly and the source is not marked as magic.
			boolean melee = source.getDirectEntity() == attacker && !CloverStarInfusion.magic(source);
			if (!anti && !sealed() && melee && !CloverRestraintGate.blocked(this)) {
				// While sliding as ice, qualifying melee hits are cancelled entirely.
				if (iceAction() == ICE_BODY)
					return false;
				// Dodge the melee hit by turning into ice and sliding away
				if (iceAction() == IDLE && tickCount >= ready[ICE_BODY] && canAttack(attacker) && !isAlliedTo(attacker)
						&& distanceToSqr(attacker) < 18.0 && beginBody(attacker)) {
					setTarget(attacker);
					return false;
				}
			}
		}
		return super.hurt(source, amount);
	}

	/**
	 * Returns true only when it reacts. Even without an escape route, monumentBroken and the dodge
	 * cooldown still take effect. The cast assumes a server level.
	 */
	public boolean breakMonument(LivingEntity caster) {
		if (isCompanion() || monumentBroken || sealed() || tickCount < ready[ICE_BODY] || !isAlive())
			return false;
		monumentBroken = true;
		setTarget(caster);
		ice.clear();
		if (!beginBody(caster)) {
			ready[ICE_BODY] = tickCount + 160;
			finish(12);
		}
		((ServerLevel) level()).sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY(0.5), getZ(), 55, 1.3, 1.5, 1.3,
				0.14);
		playSound(SoundEvents.GLASS_BREAK, 2.1F, 0.6F);
		return true;
	}

	/**
	 * Flees horizontally away from the target, trying the right-leaning diagonal, then the
	 * left-leaning one, then straight back. Each candidate becomes a 0.48-per-tick step and must
	 * be clear for four steps. For example, with the target due north the bearing is (0,0,1), so
	 * the first try is (-1,0,0.45) normalized.
	 */
	private boolean beginBody(LivingEntity target) {
		Vec3 bearing = position().subtract(target.position()).multiply(1, 0, 1).normalize();
		// When both entities share a spot, normalize yields zero, so the current facing is used
		// instead.
		if (bearing.lengthSqr() < 0.01)
			bearing = net.minecraft.world.phys.Vec3.directionFromRotation(0, getYRot());
		Vec3 side = new Vec3(-bearing.z, 0, bearing.x);
		for (Vec3 escape : new Vec3[] { side.add(bearing.scale(0.45)), side.reverse().add(bearing.scale(0.45)),
				bearing }) {
			Vec3 step = escape.normalize().scale(0.48);
			if (!openPath(step.scale(4))) {
				continue;
			}
			dodge = step;
			ready[ICE_BODY] = tickCount + 160;
			start(ICE_BODY);
			playSound(SoundEvents.POWDER_SNOW_STEP, 1.6F, 0.63F);
			return true;
		}
		return false;
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		this.bar.setProgress(getHealth() / getMaxHealth());
		LivingEntity target = getTarget();
		// While sealed, any attack in progress drops into an 8-tick recovery, recovery keeps
		// counting down, gravity returns, and the mob only chases and claws.
		if (sealed()) {
			if (iceAction() != IDLE && iceAction() != RECOVERY)
				finish(8);
			else if (iceAction() == RECOVERY && ++windup >= 0)
				entityData.set(ACTION, IDLE);
			this.setNoGravity(false);
			if (CloverCharacterCombat.valid(this, target))
				scramble(target);
			return;
		}
		if (iceAction() == ICE_BODY) {
			// The slide lasts at most 13 ticks and stops early as soon as the next step is
			// blocked, followed by a 12-tick recovery.
			if (++windup < 14 && openPath(dodge)) {
				setNoGravity(true);
				setDeltaMovement(dodge);
				Vec3 at = getBoundingBox().getCenter();
				ice.visual(ICE_BODY, at.subtract(dodge.scale(3)).add(0, -0.55, 0), at.add(dodge.scale(2)).add(0, .35, 0),
						0.44F, 6);
				((ServerLevel) level()).sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 7, .35, .65, .35,
						0.07);
			} else
				finish(12);
			return;
		}
		// 2304 is 48 squared, matching FOLLOW_RANGE; beyond that, or with no valid target, the mob
		// resets to idle and drops hovering.
		if (!CloverCharacterCombat.valid(this, target) || isAlliedTo(target) || distanceToSqr(target) > 2304.0) {
			if (target != null)
				setTarget(null);
			if (iceAction() != IDLE) {
				entityData.set(ACTION, IDLE);
				mark = null;
			}
			// The monument flag clears after 200 consecutive ticks without a target.
			if (monumentBroken && ++disengagedTicks >= 200)
				monumentBroken = false;
			setNoGravity(false);
			return;
		}
		disengagedTicks = 0;
		double range = distanceTo(target);
		getLookControl().setLookAt(target, 60, 55);
		boolean sight = hasLineOfSight(target);
		// Every running action returns early, so only IDLE reaches the selection below.
		switch (iceAction()) {
		case ERUPTION -> {
			hover(target, range, false);
			if (++windup >= 27)
				finish(7);
			return;
		}
		case NEEDLES -> {
			hover(target, range, false);
			// On tick 1 five muzzle visuals appear, lasting 12 to 20 ticks. On even ticks 12 to
			// 20, shots fire from the centre outward, each turned by shot×0.117 rad about Y. For
			// example, elapsed 16 gives order[2] = 1.
			int elapsed = ++windup;
			if (elapsed == 1) {
				for (int i = -2; i <= 2; i++) {
					Vec3 from = muzzle(i);
					Vec3 toward = aim.subtract(from).normalize();
					ice.visual(5, from, from.add(toward.scale(1.75)), 0.17F, 12 + (i + 2) * 2);
				}
				playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4F, 0.55F);
			}
			if (elapsed >= 12 && elapsed <= 20 && elapsed % 2 == 0) {
				int[] order = { 0, -1, 1, -2, 2 };
				int shot = order[(elapsed - 12) / 2];
				Vec3 from = muzzle(shot);
				Vec3 direction = aim.subtract(from).normalize().yRot(shot * 0.117F);
				ice.spawnNeedle(from, direction, volley);
				if (elapsed == 20)
					finish(5);
			}
			return;
		}
		case GRASP -> {
			hover(target, range, false);
			if (++windup == 1)
				ice.visual(GRASP, getEyePosition(), aim, 0.17F, 14);
			// The grasp is shown on tick 1 and resolves on tick 14, but only against the marked
			// target.
			if (windup >= 14) {
				if (mark == target)
					ice.grasp(target, getEyePosition(), aim);
				finish(8);
			}
			return;
		}
		case RECOVERY -> {
			// windup starts at -ticks, so finish(8) sets -8 and the action returns to IDLE on the
			// eighth tick.
			if (++windup >= 0)
				entityData.set(ACTION, IDLE);
			hover(target, range, false);
			return;
		}
		default -> {
		}
		}
		// Priority is eruption first, then grasp on a nearly still target (horizontal speed
		// squared under 0.08), then needles, then a claw within 3 blocks, and otherwise hovering.
		// Eruption also needs ice to accept the spot.
		if (sight && tickCount >= ready[ERUPTION]
				&& (range < 6.5 || followEruption || crowded(target))
				&& ice.beginEruption(target.position())) {
			ready[ERUPTION] = tickCount + 240;
			followEruption = false;
			start(ERUPTION);
		} else if (sight && range <= 20 && tickCount >= ready[GRASP]
				&& target.getDeltaMovement().horizontalDistanceSqr() < 0.08) {
			ready[GRASP] = tickCount + 160;
			start(GRASP);
		} else if (sight && range <= 27 && tickCount >= ready[NEEDLES]) {
			ready[NEEDLES] = tickCount + 80;
			followEruption = getHealth() < getMaxHealth() * 0.5F;
			volley = new HashMap<>();
			start(NEEDLES);
		} else if (range < 3 && sight && tickCount >= nextClaw) {
			nextClaw = tickCount + 24;
			swing(InteractionHand.MAIN_HAND);
			doHurtTarget(target);
		} else {
			hover(target, range, true);
		}
	}

	/**
	 * Fixes the aim at the target's centre at this moment, so later ticks of the attack do not
	 * track movement.
	 */
	private void start(int action) {
		entityData.set(ACTION, action);
		windup = 0;
		mark = getTarget();
		if (mark != null)
			aim = mark.getBoundingBox().getCenter();
		getNavigation().stop();
	}

	/**
	 * Clears mark and volley and halts motion so no leftover hover or slide velocity carries into
	 * recovery.
	 */
	private void finish(int ticks) {
		entityData.set(ACTION, RECOVERY);
		windup = -ticks;
		mark = null;
		volley = null;
		setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Places five points on a sideways line ahead of the eye, raised more toward the ends. Index
	 * ±2 sits 1.28 to the side and 0.46 up. If a block is in the way, the point is pulled back to
	 * 92% of the distance to the hit.
	 */
	private Vec3 muzzle(int index) {
		Vec3 facing = aim.subtract(position()).multiply(1, 0, 1).normalize();
		Vec3 eye = getEyePosition();
		Vec3 point = eye.add(facing.scale(0.85)).add(-facing.z * index * 0.64, 0.22 + Math.abs(index) * 0.12,
				facing.x * index * 0.64);
		net.minecraft.world.phys.BlockHitResult clip = level().clip(new ClipContext(eye, point,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return clip.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? point
				: eye.lerp(clip.getLocation(), .92);
	}

	/**
	 * Runs the entity query only on every fifth tick. Another valid, non-allied entity within 4
	 * blocks of the target must be engaged with this mob.
	 */
	private boolean crowded(LivingEntity target) {
		return tickCount % 5 == 0 && !level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(4),
				other -> other != target && CloverCharacterCombat.valid(this, other) && !isAlliedTo(other)
						&& (other instanceof Player || other.getLastHurtMob() == this
								|| other instanceof Mob mob && mob.getTarget() == this))
				.isEmpty();
	}

	/**
	 * The swept box is shrunk by 0.02 so touching surfaces do not count as blocking, and the moved
	 * box must stay inside the world border.
	 */
	private boolean openPath(Vec3 delta) {
		return level().noCollision(this, getBoundingBox().expandTowards(delta).deflate(0.02))
				&& level().getWorldBorder().isWithinBounds(getBoundingBox().move(delta));
	}

	/**
	 * The mob climbs toward 2.1 above the target at 14% of the gap, clamped to ±0.24. For example,
	 * 1.1 below that height gives 0.154. When moving, it closes in beyond 18 blocks, backs off
	 * inside 8, and flips strafe direction every 44 ticks. If the drift is blocked, only the lift
	 * is kept, or at range 8 or more it switches to ground chasing.
	 */
	private void hover(LivingEntity target, double range, boolean moving) {
		Vec3 facing = target.position().subtract(position()).multiply(1, 0, 1).normalize();
		double lift = Math.clamp((target.getY() + 2.1 - getY()) * 0.14, -0.24, 0.24);
		if (!openPath(new Vec3(0, lift, 0)))
			lift = 0;
		Vec3 drift = Vec3.ZERO;
		if (moving) {
			double along = range > 18 ? 0.29 : range < 8 ? -0.25 : 0;
			double strafe = (tickCount / 44) % 2 == 0 ? 0.24 : -0.24;
			drift = facing.scale(along).add(-facing.z * strafe, 0, facing.x * strafe);
		}
		Vec3 velocity = drift.add(0, lift, 0);
		if (!openPath(velocity)) {
			velocity = new Vec3(0, lift, 0);
			if (moving && range >= 8) {
				scramble(target);
				return;
			}
		}
		getNavigation().stop();
		setNoGravity(true);
		setDeltaMovement(velocity);
	}

	/**
	 * The ground chase repaths every 8 ticks and claws within 3 blocks (distance squared 9) on the
	 * shared nextClaw cooldown.
	 */
	private void scramble(LivingEntity target) {
		setNoGravity(false);
		if (tickCount % 8 == 0)
			getNavigation().moveTo(target, 1.03);
		if (distanceToSqr(target) < 9 && hasLineOfSight(target) && tickCount >= nextClaw) {
			nextClaw = tickCount + 24;
			swing(InteractionHand.MAIN_HAND);
			doHurtTarget(target);
		}
	}

	@Override
	public void tick() {
		super.tick();
		// The ice helper runs only server-side for a living non-companion.
		if (!level().isClientSide() && isAlive() && !isCompanion())
			ice.tick();
	}

	@Override
	public void die(DamageSource damage) {
		if (!level().isClientSide())
			ice.clear();
		super.die(damage);
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (!level().isClientSide())
			ice.clear();
		super.remove(reason);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag data) {
		super.addAdditionalSaveData(data);
		// Only the monument flag persists; action state and hovering do not.
		data.putBoolean("LilithBrokeMonument", monumentBroken);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag data) {
		super.readAdditionalSaveData(data);
		monumentBroken = data.getBoolean("LilithBrokeMonument");
		// Gravity is restored on load because the hover state that disabled it is not saved.
		setNoGravity(false);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any existing placement rule, so natural spawns depend on the summonedOnly
		// predicate.
		event.register(IxnetixModEntities.LILITH.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly,
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.MAX_HEALTH, 360)
				.add(Attributes.ARMOR, 18).add(Attributes.ATTACK_DAMAGE, 16).add(Attributes.FOLLOW_RANGE, 48)
				.add(Attributes.STEP_HEIGHT, 1).add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
	}
}
