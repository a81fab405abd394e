/*
 * A flying boss mob that fights with timed fire attacks and a defensive fire-body dodge, and hands
 * the fire effects themselves to CloverDemonFire. The synced ACTION value drives a small state
 * machine. start() picks an action and fixes the aim point, customServerAiStep() advances elapsed
 * each tick and fires at set ticks, and finish() switches to RECOVERY with a negative elapsed that
 * counts up to zero before IDLE. Cooldowns are stored as absolute tickCount deadlines. While the
 * anti-magic effect is active, any action is cancelled and the mob chases and swings on foot.
 * Eligible melee hits can start the fire body instead of dealing damage.
 */
package net.ixnetix.entity;

import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.CloverDemonFire;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSharedCast;
import net.ixnetix.network.CloverSlashAdaptation;
import net.ixnetix.network.CloverStarInfusion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class NaamahEntity extends CloverTwinDevilEntity {
	public static final int IDLE = 0;
	public static final int TORRENT = 1;
	public static final int CLAW = 2;
	public static final int FIRE_BODY = 3;
	public static final int RECOVERY = 4;
	public static final int BARRAGE = 5;
	public static final int SHACKLE = 6;

	/**
	 * Synced so both sides see the current action; the client reads it through fireAction() and
	 * firePoseAge().
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(NaamahEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Progress is refreshed every server AI step; players are added only when this mob is not a
	 * companion.
	 */
	private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PINK,
			BossEvent.BossBarOverlay.PROGRESS);
	private final CloverDemonFire fire = new CloverDemonFire(this);
	/**
	 * Ticks since the current action started; negative while in RECOVERY.
	 */
	private int elapsed;
	/**
	 * tickCount at the last ACTION change on this side, set in onSyncedDataUpdated.
	 */
	private int poseStart;
	/**
	 * This field and the ones down to nextShackle are tickCount deadlines; an action is allowed
	 * once tickCount reaches its deadline.
	 */
	private int nextTorrent;
	private int nextClaw;
	private int nextBody;
	private int nextMelee;
	private int disengaged;
	private int nextBarrage;
	private int nextShackle;
	/**
	 * Set by breakMonument, saved to NBT, and cleared after 200 consecutive ticks without a valid
	 * target.
	 */
	private boolean monumentBroken;
	/**
	 * Set when a fire body begins; it lets the next shackle or claw ignore its usual distance
	 * conditions, and is consumed by either of them.
	 */
	private boolean counterReady;
	private Vec3 aim = Vec3.ZERO;
	private Vec3 sidestep = Vec3.ZERO;
	/**
	 * A fresh map is made for each torrent or barrage and passed to every shot of it; finish()
	 * drops it.
	 */
	private java.util.Map<UUID, Float> castBudget;
	/**
	 * Signed yaw span in radians that the torrent rotates through.
	 */
	private float sweep;
	/**
	 * Until this tick, no fire body can start; set 32 ticks ahead by each anti-magic hit.
	 */
	private int mergeProtection;

	public NaamahEntity(EntityType<NaamahEntity> type, Level world) {
		super(type, world);
		xpReward = 80;
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return EntityDimensions.scalable(1.05F, 3.15F).withEyeHeight(2.36F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(ACTION, IDLE);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (ACTION.equals(key))
			poseStart = tickCount;
	}

	public int fireAction() {
		return entityData.get(ACTION);
	}

	/**
	 * Partial-tick pose age, clamped at 0. For example, age 107.5 with poseStart 100 gives 7.5.
	 */
	public float firePoseAge(float age) {
		return Math.max(0, age - poseStart);
	}

	public boolean fireBody() {
		return fireAction() == FIRE_BODY;
	}

	private boolean sealed() {
		return hasEffect(IxnetixModMobEffects.ANTI_MAGIC);
	}

	@Override
	public boolean isAlliedTo(Entity entity) {
		// A LilithEntity counts as an ally unless it is this mob's assigned opponent.
		return super.isAlliedTo(entity)
				|| entity instanceof LilithEntity && !CloverCharacterCombat.assignedOpponent(this, entity);
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(2, new RandomStrollGoal(this, .9) {
			@Override
			public boolean canUse() {
				// Wanders only while it has no target.
				return NaamahEntity.this.getTarget() == null && super.canUse();
			}
		});
		goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, CloverCharacterCombat.keepAssignedDuel(this, LilithEntity.class::isInstance));
		targetSelector.addGoal(2, new HurtByTargetGoal(this));
		targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true) {
			@Override
			public boolean canUse() {
				// Searches for a player only when the current target is not valid.
				return !CloverCharacterCombat.valid(NaamahEntity.this, NaamahEntity.this.getTarget()) && super.canUse();
			}
		});
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		if (!isCompanion())
			bar.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bar.removePlayer(player);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Companions ignore all damage.
		if (isCompanion())
			return false;
		if (!level().isClientSide() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
			// Damage counts as anti-magic when it comes from an AstaEntity, carries the anti_magic
			// attribute, or comes from a shared cast. It also breaks an active fire body into a
			// 14-tick recovery.
			boolean anti = attacker instanceof AstaEntity
					|| "anti_magic".equals(CloverSlashAdaptation.sourceAttribute(source))
					|| CloverSharedCast.shared(attacker);
			if (anti) {
				mergeProtection = tickCount + 32;
				if (fireBody()) {
					counterReady = false;
					finish(14);
					fire.visual(FIRE_BODY, position().add(0, 1.35, 0), position().add(0, 2.1, 0), .9F, 8);
					playSound(SoundEvents.SOUL_ESCAPE.value(), 1.4F, .68F);
				}
			}
			// Only direct hits that are not magic and not scaled spell damage count as melee.
			boolean melee = source.getDirectEntity() == attacker && !CloverStarInfusion.magic(source)
					&& !CloverScaledSpellDamage.applyingDamage();
			if (melee && !anti && !sealed() && !CloverRestraintGate.blocked(this) && !isAlliedTo(attacker)) {
				// During the fire body, melee hits are fully negated.
				if (fireBody())
					return false;
				// When idle, off cooldown and within about 4.47 blocks (squared distance under
				// 20), the mob dodges instead of taking the hit.
				if (fireAction() == IDLE && tickCount >= nextBody && tickCount >= mergeProtection
						&& distanceToSqr(attacker) < 20 && canAttack(attacker)) {
					setTarget(attacker);
					beginBody(attacker);
					return false;
				}
			}
		}
		// Anti-magic hits, ranged hits and hits on cooldown all take normal damage here.
		return super.hurt(source, amount);
	}

	/**
	 * Returns true only if it forced a fire body. It works once until monumentBroken is reset, and
	 * obeys the same cooldowns as the melee dodge.
	 */
	public boolean breakMonument(LivingEntity caster) {
		if (isCompanion())
			return false;
		if (monumentBroken || sealed() || !isAlive() || tickCount < nextBody || tickCount < mergeProtection)
			return false;
		monumentBroken = true;
		setTarget(caster);
		fire.clear();
		beginBody(caster);
		fire.visual(FIRE_BODY, position().add(0, 1.15, 0), position().add(0, 3.15, 0), 2.6F, 19);
		playSound(SoundEvents.FIRECHARGE_USE, 2.0F, .48F);
		return true;
	}

	private void beginBody(LivingEntity target) {
		// Tries left-sideways, then right-sideways (each tilted a quarter away from the target),
		// then straight away. It takes the first direction whose four-tick path of 1.64 blocks is
		// open, otherwise it hovers in place. Example: away (1,0,0) gives side (0,0,1), so the
		// first try is (0.25,0,1) normalized and scaled to 0.41.
		Vec3 away = flat(position().subtract(target.position()));
		Vec3 side = new Vec3(-away.z, 0, away.x);
		sidestep = Vec3.ZERO;
		for (Vec3 direction : new Vec3[] {side.add(away.scale(.25)), side.reverse().add(away.scale(.25)), away}) {
			Vec3 step = direction.normalize().scale(.41);
			if (open(step.scale(4))) {
				sidestep = step;
				break;
			}
		}
		nextBody = tickCount + 160;
		counterReady = true;
		start(FIRE_BODY, target);
		fire.visual(FIRE_BODY, position().add(0, 1.5, 0), position().add(0, 2.5, 0), 1.2F, 12);
		playSound(SoundEvents.BLAZE_SHOOT, 1.4F, .68F);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		bar.setProgress(getHealth() / getMaxHealth());
		LivingEntity target = getTarget();
		// Sealed: it cancels any action, drops to the ground and chases on foot.
		if (sealed()) {
			if (fireAction() != IDLE) {
				fire.clear();
				entityData.set(ACTION, IDLE);
				counterReady = false;
			}
			setNoGravity(false);
			if (CloverCharacterCombat.valid(this, target))
				scramble(target);
			return;
		}
		if (fireBody()) {
			setNoGravity(true);
			// It holds still for elapsed 1–3, then glides along sidestep each tick while the way
			// is open. At elapsed 15 it enters an 8-tick recovery.
			Vec3 velocity = ++elapsed < 4 ? Vec3.ZERO : sidestep;
			setDeltaMovement(open(velocity) ? velocity : Vec3.ZERO);
			if (elapsed >= 15)
				finish(8);
			return;
		}
		// 2304 is 48 squared, the same as FOLLOW_RANGE.
		if (!CloverCharacterCombat.valid(this, target) || isAlliedTo(target)
				|| distanceToSqr(target) > 2304) {
			if (target != null)
				setTarget(null);
			if (fireAction() != IDLE) {
				fire.clear();
				entityData.set(ACTION, IDLE);
			}
			// Counts only ticks spent disengaged; any engaged tick resets the count below.
			if (monumentBroken && ++disengaged >= 200)
				monumentBroken = false;
			setNoGravity(false);
			return;
		}
		disengaged = 0;
		double range = distanceTo(target);
		boolean sight = hasLineOfSight(target);
		getLookControl().setLookAt(target, 58, 50);
		switch (fireAction()) {
		case TORRENT -> {
			fly(target, range, false);
			// Shots at elapsed 12, 15, 18, 21 and 24, five in all. Progress runs 0 to 1, so the
			// yaw goes from -sweep/2 to +sweep/2 around the aim. With sweep 0.38 that is -0.19 to
			// +0.19 radians.
			if (++elapsed >= 12 && elapsed <= 24 && (elapsed - 12) % 3 == 0) {
				Vec3 from = muzzle(aim);
				double progress = (elapsed - 12) / 12.0;
				Vec3 direction = aim.subtract(from).normalize().yRot((float) ((progress - .5) * sweep));
				fire.torrent(from, direction, castBudget);
				if (elapsed == 12)
					playSound(SoundEvents.BLAZE_SHOOT, 1.85F, .55F);
			}
			if (elapsed >= 24)
				finish(13);
		}
		case CLAW -> {
			fly(target, range, false);
			// A single claw on tick 8, then a 10-tick recovery.
			if (++elapsed == 8) {
				Vec3 from = muzzle(aim);
				fire.claw(from, aim.subtract(from));
				playSound(SoundEvents.FIRECHARGE_USE, 1.4F, .7F);
				finish(10);
			}
		}
		case BARRAGE -> {
			fly(target, range, false);
			int tick = ++elapsed;
			// Bolts at ticks 10, 13, 16, 19 and 22 use indexes 0 to 4, each from its own origin.
			// Each bolt leads by the target's velocity times 6 (vertical times 0.2), capped at 1.5
			// blocks.
			if (tick >= 10 && tick <= 22 && (tick - 10) % 3 == 0) {
				int index = (tick - 10) / 3;
				Vec3 from = barrageOrigin(index);
				Vec3 velocity = target.getDeltaMovement().multiply(1, .2, 1).scale(6);
				if (velocity.length() > 1.5)
					velocity = velocity.normalize().scale(1.5);
				Vec3 direction = aim.add(velocity).subtract(from).normalize();
				fire.bolt(from, direction, castBudget);
				playSound(SoundEvents.BLAZE_SHOOT, .82F, .91F + index * .13F);
				if (tick == 22)
					finish(9);
			}
		}
		case SHACKLE -> {
			fly(target, range, false);
			// Shackle fires on tick 13.
			if (++elapsed == 13) {
				Vec3 from = muzzle(aim);
				fire.shackle(from, aim.subtract(from));
				playSound(SoundEvents.SOUL_ESCAPE.value(), 1.1F, .76F);
				finish(9);
			}
		}
		case RECOVERY -> {
			// Elapsed starts at minus the recovery length, so finish(13) returns to IDLE after 13
			// ticks.
			if (++elapsed >= 0)
				entityData.set(ACTION, IDLE);
			fly(target, range, false);
		}
		default -> {
			// The target can be pinned when nearly still horizontally (squared speed under 0.08)
			// and either 4.5 or more blocks away or while the claw is cooling down.
			boolean canPin = target.getDeltaMovement().horizontalDistanceSqr() < .08
					&& (range >= 4.5 || tickCount < nextClaw);
			// Checks run in priority order: shackle, claw, barrage, torrent, plain melee, then
			// approach. All except melee need line of sight.
			if (sight && range <= 11 && tickCount >= nextShackle && (counterReady || canPin)) {
				counterReady = false;
				nextShackle = tickCount + 164;
				start(SHACKLE, target);
				fire.visual(0, muzzle(aim), aim, .49F, 13);
			} else if (sight && range <= 6
					&& tickCount >= nextClaw && (counterReady || range >= 2.6)) {
				counterReady = false;
				nextClaw = tickCount + 65;
				start(CLAW, target);
				fire.visual(0, muzzle(aim), aim, .65F, 8);
			} else if (sight && range > 12 && range <= 29 && tickCount >= nextBarrage
					&& (range > 22 || tickCount < nextTorrent)) {
				nextBarrage = tickCount + 100;
				castBudget = new java.util.HashMap<>();
				start(BARRAGE, target);
				for (int i = 0; i < 5; i++) {
					Vec3 from = barrageOrigin(i);
					Vec3 forward = aim.subtract(from).normalize();
					fire.visual(7, from, from.add(forward), .4F, 10 + 3 * i);
				}
			} else if (sight && range <= 22 && tickCount >= nextTorrent
					&& (range > 4.5 || tickCount >= nextClaw + 15)) {
				// Below half health the torrent cools down faster and sweeps wider. The sweep sign
				// follows whether the target moves toward the look direction's left or right side.
				nextTorrent = tickCount + (getHealth() < getMaxHealth() * .5F ? 88 : 109);
				castBudget = new java.util.HashMap<>();
				sweep = (getHealth() < getMaxHealth() * .5F ? .6F : .38F)
						* (target.getDeltaMovement()
								.dot(new Vec3(-getLookAngle().z, 0, getLookAngle().x)) > 0 ? 1 : -1);
				start(TORRENT, target);
				fire.visual(0, muzzle(aim), aim, .87F, 12);
				playSound(SoundEvents.BLAZE_AMBIENT, 1.2F, .64F);
			} else if (range < 3 && sight && tickCount >= nextMelee) {
				// Plain melee inside 3 blocks, at most every 21 ticks.
				nextMelee = tickCount + 21;
				swing(InteractionHand.MAIN_HAND);
				doHurtTarget(target);
			} else if (sight)
				fly(target, range, true);
			else
				scramble(target);
		}
		}
	}

	/**
	 * Aims at the target's box center plus a lead from its velocity: vertical times 0.38, then
	 * times 7 for a torrent or 2 otherwise, capped at 2.2 blocks. It stops pathing and motion so
	 * the cast starts from rest.
	 */
	private void start(int action, LivingEntity target) {
		entityData.set(ACTION, action);
		elapsed = 0;
		Vec3 lead = target.getDeltaMovement().multiply(1, .38, 1).scale(action == TORRENT ? 7 : 2);
		if (lead.length() > 2.2)
			lead = lead.normalize().scale(2.2);
		aim = target.getBoundingBox().getCenter().add(lead);
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
	}

	private void finish(int ticks) {
		entityData.set(ACTION, RECOVERY);
		elapsed = -ticks;
		castBudget = null;
		setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Spell origin at the casting hand: 73% of body height, 0.69 forward and 0.48 to the side. If
	 * a block is in the way, it is pulled back to 91% of the distance to the hit so it stays out
	 * of the wall.
	 */
	private Vec3 muzzle(Vec3 target) {
		Vec3 center = position().add(0, getBbHeight() * .73, 0);
		Vec3 forward = flat(target.subtract(center));
		Vec3 hand = center.add(forward.scale(.69)).add(-forward.z * .48, 0, forward.x * .48);
		var hit = level().clip(new ClipContext(center, hand,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.getType() == HitResult.Type.MISS ? hand : center.lerp(hit.getLocation(), .91);
	}

	private Vec3 barrageOrigin(int shot) {
		// Fans from the center outward, 0.78 blocks per step sideways, rising 0.22 per step.
		int[] order = {0, -1, 1, -2, 2};
		int side = order[shot];
		Vec3 center = getEyePosition();
		Vec3 forward = flat(aim.subtract(center));
		Vec3 point = center.add(forward.scale(.72))
				.add(-forward.z * side * .78, .24 + Math.abs(side) * .22, forward.x * side * .78);
		var hit = level().clip(new ClipContext(center, point,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.getType() == HitResult.Type.MISS ? point : center.lerp(hit.getLocation(), .91);
	}

	/**
	 * Horizontal unit direction of v.
	 */
	private static Vec3 flat(Vec3 v) {
		return v.multiply(1, 0, 1).normalize();
	}

	private boolean open(Vec3 delta) {
		// The swept box is shrunk by 0.02 so that merely touching a surface does not count as
		// blocked; the move must also stay inside the world border.
		return level().noCollision(this, getBoundingBox().expandTowards(delta).deflate(.02))
				&& level().getWorldBorder().isWithinBounds(getBoundingBox().move(delta));
	}

	private void fly(LivingEntity enemy, double range, boolean moving) {
		Vec3 bearing = flat(enemy.position().subtract(position()));
		// It climbs toward 1.35 above the enemy's feet at 16% of the gap per tick, clamped to
		// ±0.25. For example, an enemy 3 blocks higher gives 0.696, clamped to 0.25.
		double lift = Math.clamp((enemy.getY() + 1.35 - getY()) * .16, -.25, .25);
		if (!open(new Vec3(0, lift, 0)))
			lift = 0;
		// It closes in beyond 10 blocks, backs off inside 4, and otherwise drifts slightly
		// forward.
		double advance = range > 10 ? .34 : range < 4 ? -.24 : .06;
		// The strafe direction flips every 34 ticks.
		double strafe = (tickCount / 34) % 2 == 0 ? .23 : -.23;
		// After a dodge it rushes in faster and stops inside 4 blocks.
		if (moving && counterReady)
			advance = range > 4 ? .37 : 0;
		Vec3 velocity = moving ? bearing.scale(advance).add(-bearing.z * strafe, lift, bearing.x * strafe)
				: new Vec3(0, lift, 0);
		if (!open(velocity)) {
			// When flight is blocked and the target is far, it switches to ground pathing.
			if (moving && range > 7) {
				scramble(enemy);
				return;
			}
			velocity = new Vec3(0, lift, 0);
		}
		getNavigation().stop();
		setNoGravity(true);
		setDeltaMovement(velocity);
	}

	private void scramble(LivingEntity target) {
		setNoGravity(false);
		// Repaths every 7 ticks; swings within 3 blocks at most every 22 ticks.
		if (tickCount % 7 == 0)
			getNavigation().moveTo(target, 1.15);
		if (distanceToSqr(target) < 9 && hasLineOfSight(target) && tickCount >= nextMelee) {
			nextMelee = tickCount + 22;
			swing(InteractionHand.MAIN_HAND);
			doHurtTarget(target);
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Fire effects advance on the server only while alive, unsealed and not a companion.
		if (!level().isClientSide() && isAlive() && !sealed() && !isCompanion())
			fire.tick();
	}

	@Override
	public void die(DamageSource damage) {
		// Clears lingering fire before death and on removal.
		if (!level().isClientSide())
			fire.clear();
		super.die(damage);
	}

	@Override
	public void remove(RemovalReason reason) {
		if (!level().isClientSide())
			fire.clear();
		super.remove(reason);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag data) {
		super.addAdditionalSaveData(data);
		data.putBoolean("NaamahBrokeMonument", monumentBroken);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag data) {
		super.readAdditionalSaveData(data);
		monumentBroken = data.getBoolean("NaamahBrokeMonument");
		// Gravity is on after load; flight turns it off again on the next fly() step.
		setNoGravity(false);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Natural spawns are limited by CloverCharacterSpawning::summonedOnly, which replaces any
		// earlier rule.
		event.register(IxnetixModEntities.NAAMAH.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly,
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MOVEMENT_SPEED, .32)
				.add(Attributes.MAX_HEALTH, 360)
				.add(Attributes.ARMOR, 18)
				.add(Attributes.ATTACK_DAMAGE, 18)
				.add(Attributes.FOLLOW_RANGE, 48)
				.add(Attributes.STEP_HEIGHT, 1)
				.add(Attributes.KNOCKBACK_RESISTANCE, .45);
	}
}
