/*
 * Runs a boss monster that holds a 0 to 100 reserve, fills it by catching magic damage and spends
 * it on emissions and a spherical laser barrage. The server AI step picks one action at a time and
 * stores it in the synced ACTION value. perform then counts elapsed ticks until finish returns the
 * mob to IDLE with a recovery delay. hurt and spiritContact feed the reserve while the mob guards.
 * A breath contact overloads it into STAGGER, and any later contact while guarding turns on the
 * synced SPIRIT flag, which brings fireballs, faster flight and a red bar. Two boss bars show
 * health, and players with devmode see the one that also shows the reserve.
 */
package net.ixnetix.entity;

import java.util.List;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverExplodingFireballHandler;
import net.ixnetix.network.CloverLadrosEmission;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSharedCast;
import net.ixnetix.network.CloverSlashAdaptation;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LadrosEntity extends Monster {
	/**
	 * Codes read back through action(); STAGGER is timed in customServerAiStep and the others are
	 * advanced by perform.
	 */
	public static final int IDLE = 0, ABSORB = 1, EMIT = 2, LASER = 3, STAGGER = 4;
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(LadrosEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> SPIRIT = SynchedEntityData.defineId(LadrosEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Copy of the health bar whose name also shows the rounded reserve; each viewer is kept on one
	 * of the two bars, chosen by their devmode flag.
	 */
	private final ServerBossEvent devBar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Spendable charge, kept within 0 to 100; passive regeneration only refills it to 50, so
	 * higher values come from absorbing magic.
	 */
	private float reserve = 42;
	private boolean spiritExposed;
	/**
	 * Ticks spent in the current action; state resets it, and perform and the STAGGER branch count
	 * it up.
	 */
	private int elapsed;
	/**
	 * Earliest tick at which a new attack may be chosen; set by finish.
	 */
	private int recoverUntil;
	/**
	 * Earliest tick at which a guard may start again.
	 */
	private int guardReady;
	/**
	 * Until this tick, after an anti-magic hit, guarding is refused and kiting is allowed.
	 */
	private int avoidGuardUntil;
	private int nextMelee;
	private int nextDash;
	/**
	 * Tick within LASER at which the first ray wave fires; also the length passed to
	 * CloverLadrosEmission.charge when LASER starts.
	 */
	public static final int LASER_RELEASE = 26;
	private static final int LASER_RAYS = 54;
	/**
	 * Locked at elapsed 20 so all three waves fire from one point and direction while the target
	 * keeps moving.
	 */
	private Vec3 barrageAim = Vec3.ZERO;
	private Vec3 barrageOrigin = Vec3.ZERO;
	private int poseStart;
	/**
	 * Target when the current action began; a different target cancels the action.
	 */
	private LivingEntity mark;
	/**
	 * Last attacker judged anti-magic; against it the mob never starts a proactive guard and may
	 * kite.
	 */
	private UUID antiMagicOpponent;

	public LadrosEntity(EntityType<LadrosEntity> type, Level world) {
		super(type, world);
		xpReward = 180;
		setNoAi(false);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Runs on both client and server whenever ACTION changes, so poseStart marks the tick the
		// new pose began for animation timing.
		if (ACTION.equals(key))
			poseStart = tickCount;
	}

	public float poseAge(float animationTime) {
		// Ticks since the pose began, never negative; for example, animationTime 105.5 with
		// poseStart 100 gives 5.5.
		return Math.max(0, animationTime - poseStart);
	}

	public int action() {
		return entityData.get(ACTION);
	}

	public boolean empowered() {
		return entityData.get(SPIRIT);
	}

	public float reserve() {
		return reserve;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, 0);
		builder.define(SPIRIT, false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(2, new RandomStrollGoal(this, 0.85) {
			@Override
			public boolean canUse() {
				return LadrosEntity.this.getTarget() == null && super.canUse();
			}
		});
		goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
			@Override
			public boolean canUse() {
				// Looks for a player only while the current target is not valid, so a fight in
				// progress is not switched to a nearer player.
				return !CloverCharacterCombat.valid(LadrosEntity.this, LadrosEntity.this.getTarget()) && super.canUse();
			}
		});
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		(showsReserve(player) ? devBar : bar).addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		// Removed from both bars because the player's devmode flag may have changed since they
		// were added.
		bar.removePlayer(player);
		devBar.removePlayer(player);
	}

	private void state(int next) {
		// Reads the old action before overwriting it, so leaving ABSORB or LASER makes a charge
		// call with 0 and 1 before the switch.
		if (action() == ABSORB || action() == LASER)
			CloverLadrosEmission.charge(this, 0, 1);
		entityData.set(ACTION, next);
		elapsed = 0;
		// Recorded for the cancel check in customServerAiStep.
		mark = getTarget();
		if (next != IDLE)
			getNavigation().stop();
		if (next == ABSORB || next == LASER) {
			// ABSORB passes 30 and 1, and LASER passes LASER_RELEASE and 2, matching how long each
			// lasts in perform.
			CloverLadrosEmission.charge(this, next == ABSORB ? 30 : LASER_RELEASE, next == ABSORB ? 1 : 2);
			playSound(SoundEvents.BEACON_POWER_SELECT, 0.85F, next == ABSORB ? 1.4F : 0.65F);
		}
	}

	private void finish(int delay) {
		state(IDLE);
		// Only the new-attack choice waits for recoverUntil; guards started by incoming shots or
		// magic hits ignore it.
		recoverUntil = tickCount + delay;
	}

	private void overload() {
		// Puts the mob into STAGGER for 32 ticks and blocks guarding for 55 ticks; gravity
		// returns, so a flying mob falls.
		reserve = 18;
		state(STAGGER);
		guardReady = tickCount + 55;
		setNoGravity(false);
		playSound(SoundEvents.GLASS_BREAK, 1.3F, 0.62F);
		((ServerLevel) level()).sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(0.55), getZ(), 32, 0.7, 0.8, 0.7, 0.13);
	}

	public float spiritContact(LivingEntity owner, float damage, boolean breath) {
		// Damage changes only while the mob is guarding in ABSORB, and never for its own, allied
		// or shared-cast owners.
		if (!guarding() || owner == this || isAlliedTo(owner) || CloverSharedCast.shared(owner))
			return damage;
		// A contact after a breath overload turns on SPIRIT, fills the reserve and cancels all of
		// this hit's damage.
		if (spiritExposed && !empowered()) {
			entityData.set(SPIRIT, true);
			reserve = 100;
			finish(12);
			clearFire();
			playSound(SoundEvents.ENDER_DRAGON_GROWL, 1, 0.95F);
			((ServerLevel) level()).sendParticles(ParticleTypes.FLAME, getX(), getY(0.5), getZ(), 75, 0.7, 0.95, 0.7, 0.12);
			return 0;
		}
		if (breath && !empowered()) {
			spiritExposed = true;
			// Reads reserve before overload resets it. Example: reserve 60 and damage 50 give 50 -
			// 40 = 10; damage 30 gives -10, raised to the floor of 6; the result is capped at the
			// damage.
			float overflow = Math.max(6, damage - (100 - reserve));
			overload();
			return Math.min(damage, overflow);
		}
		return damage;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (!level().isClientSide() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
			// An attacker counts as anti-magic if it is an AstaEntity, its source is tagged
			// anti_magic, or it is a shared caster.
			boolean anti = attacker instanceof AstaEntity || "anti_magic".equals(CloverSlashAdaptation.sourceAttribute(source))
					|| CloverSharedCast.shared(attacker);
			boolean magic = source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || CloverScaledSpellDamage.applyingDamage();
			if (anti) {
				antiMagicOpponent = attacker.getUUID();
				// Blocks guarding and allows kiting for 140 ticks.
				avoidGuardUntil = tickCount + 140;
			}
			// A magic hit while idle starts a guard, so this same hit is then handled by the
			// ABSORB branch below.
			if (magic && !anti && action() == IDLE && readyToAbsorb() && canAttack(attacker) && !isAlliedTo(attacker)) {
				if (getTarget() == null)
					setTarget(attacker);
				beginAbsorb();
			}
			if (action() == ABSORB && !isAlliedTo(attacker)) {
				if (magic && !anti && guarding()) {
					// Up to 36 damage is caught and tripled into the reserve: reserve 40 and a 10
					// hit give 70, while a 50 hit catches 36, caps the reserve at 100 and lets 14
					// through after the guard ends.
					float caught = Math.min(amount, 36);
					reserve = Math.min(100, reserve + caught * 3);
					if (getTarget() == null && canAttack(attacker))
						setTarget(attacker);
					playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1 + reserve / 100);
					// When the whole hit is caught, the projectile is removed and no damage is
					// taken.
					if (amount <= caught) {
						if (source.getDirectEntity() instanceof Projectile projectile)
							projectile.discard();
						return false;
					}
					finish(6);
					return super.hurt(source, amount - caught);
				}
				// Anti-magic hits and direct melee hits break the guard with 15 ticks of recovery.
				if (anti || source.getDirectEntity() == attacker)
					finish(15);
			}
			return super.hurt(source, amount);
		}
		return super.hurt(source, amount);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		LivingEntity target = getTarget();
		// Bars are refreshed every server tick; once empowered, the title gains a suffix and turns
		// red.
		MutableComponent title = getDisplayName().copy().append(empowered() ? " / Salamander" : "");
		BossEvent.BossBarColor color = empowered() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE;
		bar.setProgress(getHealth() / getMaxHealth());
		bar.setName(title);
		bar.setColor(color);
		devBar.setProgress(bar.getProgress());
		devBar.setName(title.copy().append("  " + Math.round(reserve) + "%"));
		devBar.setColor(color);
		// Iterates over copies because the loops change the sets they read; this moves any viewer
		// whose devmode flag flipped.
		for (ServerPlayer viewer : List.copyOf(bar.getPlayers()))
			if (showsReserve(viewer)) {
				bar.removePlayer(viewer);
				devBar.addPlayer(viewer);
			}
		for (ServerPlayer viewer : List.copyOf(devBar.getPlayers()))
			if (!showsReserve(viewer)) {
				devBar.removePlayer(viewer);
				bar.addPlayer(viewer);
			}
		// Sealed means restrained or under anti-magic; it stops regeneration, flight, spells and
		// guards.
		boolean sealed = CloverRestraintGate.blocked(this) || hasEffect(IxnetixModMobEffects.ANTI_MAGIC);
		// Once per second while below 50, gains 5 with no target or 3 with one, capped at 50; for
		// example, 47 with no target becomes 50.
		if (tickCount % 20 == 0 && reserve < 50 && !sealed)
			reserve = Math.min(50, reserve + (target == null ? 5 : 3));
		if (action() == STAGGER) {
			// STAGGER skips all movement and targeting for 32 ticks.
			if (++elapsed >= 32)
				finish(8);
			return;
		}
		if (!CloverCharacterCombat.valid(this, target) || sealed || isAlliedTo(target)) {
			if (action() != IDLE)
				finish(8);
			setNoGravity(false);
			// Under anti-magic alone the mob still walks and melees; while restrained it does not
			// move toward the target.
			if (sealed && target != null && !CloverRestraintGate.blocked(this))
				approach(target);
			return;
		}
		double dist = distanceTo(target);
		boolean sight = hasLineOfSight(target);
		boolean againstAnti = target.getUUID().equals(antiMagicOpponent);
		// Kites in 40-tick windows out of every 88 ticks, only near an anti-magic foe or soon
		// after an anti-magic hit, and only with reserve for at least one emission.
		boolean kite = (againstAnti || tickCount < avoidGuardUntil) && dist < 22 && reserve >= 8 && tickCount % 88 < 40;
		// An empowered mob flies while it has 8 reserve; LASER always flies.
		boolean flying = empowered() && reserve >= 8 || action() == LASER || kite;
		setNoGravity(flying);
		// From elapsed 19 the mob holds still, so its position matches the barrage origin locked
		// at 20.
		if (action() == LASER && elapsed >= LASER_RELEASE - 7)
			setDeltaMovement(Vec3.ZERO);
		else if (flying)
			fly(target, kite);
		getLookControl().setLookAt(target, 70, 70);
		// Cancels the running action if the target changed or sight was lost; ABSORB keeps
		// guarding without sight.
		if (action() != IDLE && (target != mark || !sight && action() != ABSORB)) {
			finish(10);
			return;
		}
		if (action() != IDLE) {
			perform(target);
			return;
		}
		if (sight && dist <= 36) {
			// Guards when a shot owned by the target, within 14 blocks and above the speed
			// threshold, would hit a box 0.65 larger than the mob within its next 10 ticks of
			// travel; this skips recoverUntil.
			boolean incoming = !againstAnti && readyToAbsorb() && !level()
					.getEntities(this, getBoundingBox().inflate(14), shot -> {
						if (!CloverProjectileInteractions.projectile(shot) || !target.getUUID().equals(CloverProjectileInteractions.owner(shot)))
							return false;
						Vec3 velocity = shot.getDeltaMovement();
						return velocity.lengthSqr() > 0.015 && getBoundingBox().inflate(0.65).clip(shot.position(), shot.position().add(velocity.scale(10))).isPresent();
					}).isEmpty();
			if (incoming) {
				beginAbsorb();
				return;
			}
		}
		// Priority: LASER at 70 reserve, then a guard when far or nearly empty, then an emission;
		// any other case falls through to movement.
		if (tickCount >= recoverUntil && sight && dist <= 36) {
			if (reserve >= 70) {
				state(LASER);
				return;
			}
			if (!againstAnti && readyToAbsorb() && (dist >= 6 || reserve < 12)) {
				beginAbsorb();
				return;
			}
			if (reserve >= 8 && (dist >= 4 || empowered() || kite)) {
				state(EMIT);
				return;
			}
		}
		// Walks and melees when out of sight, far, low on reserve or closer than 4 blocks;
		// otherwise it strafes every 5 ticks, backs off under 8 blocks and switches sides every 32
		// ticks.
		if (!flying && (!sight || dist > 20 || reserve < 8 || dist < 4))
			approach(target);
		else if (!flying && tickCount % 5 == 0) {
			getNavigation().stop();
			getMoveControl().strafe(dist < 8 ? -0.75F : 0, tickCount / 32 % 2 == 0 ? 0.7F : -0.7F);
		}
	}

	private boolean guarding() {
		// Same block checks as readyToAbsorb but made during ABSORB, so damage is caught only
		// while the guard can work.
		return action() == ABSORB && !CloverRestraintGate.blocked(this) && !hasEffect(IxnetixModMobEffects.ANTI_MAGIC);
	}

	private static boolean showsReserve(ServerPlayer player) {
		return player.getData(IxnetixModVariables.PLAYER_VARIABLES).devmode;
	}

	private boolean readyToAbsorb() {
		// Refuses at 92 reserve or more, during the post-guard cooldown and after an anti-magic
		// hit.
		return reserve < 92 && tickCount >= guardReady && tickCount >= avoidGuardUntil && !CloverRestraintGate.blocked(this)
				&& !hasEffect(IxnetixModMobEffects.ANTI_MAGIC);
	}

	private void beginAbsorb() {
		// Each guard sets a 48-tick cooldown before the next.
		guardReady = tickCount + 48;
		state(ABSORB);
	}

	private void approach(LivingEntity target) {
		// Repaths every 6 ticks and melees at most once per 22 ticks.
		if (tickCount % 6 == 0)
			getNavigation().moveTo(target, 1.16);
		if (isWithinMeleeAttackRange(target) && hasLineOfSight(target) && tickCount >= nextMelee) {
			swing(InteractionHand.MAIN_HAND);
			doHurtTarget(target);
			nextMelee = tickCount + 22;
		}
	}

	private void fly(LivingEntity target, boolean evade) {
		getNavigation().stop();
		Vec3 offset = target.position().subtract(position());
		Vec3 forward = new Vec3(offset.x, 0, offset.z).normalize();
		double distance = offset.horizontalDistance();
		Vec3 side = new Vec3(-forward.z, 0, forward.x).scale(tickCount / 40 % 2 == 0 ? 1 : -1);
		double speed = empowered() ? 0.38 : 0.26;
		// Keeps about 15 blocks horizontally: distance 25 gives 0.55, clamped to 0.26, or 0.38
		// when empowered, while distance 10 gives -0.275, a retreat. Vertical speed aims 5 blocks
		// above the target, capped at 0.33, and circling slows during LASER.
		Vec3 motion = forward.scale(Math.clamp((distance - 15) * 0.055, -speed, speed)).add(side.scale(action() == LASER ? 0.025 : 0.12))
				.add(0, Math.clamp((offset.y + 5) * 0.11, -0.33, 0.33), 0);
		// Evasive dash sideways and back, at most every 55 ticks, only while idle within 8 blocks.
		if ((evade || empowered()) && distance < 8 && tickCount >= nextDash && action() == IDLE) {
			motion = motion.add(side.scale(0.8)).subtract(forward.scale(0.45));
			nextDash = tickCount + 55;
		}
		// Blends 48% toward the wanted motion each tick; fallDistance is cleared so landing after
		// flight does not count as a fall.
		setDeltaMovement(getDeltaMovement().lerp(motion, 0.48));
		fallDistance = 0;
	}

	private void perform(LivingEntity target) {
		elapsed++;
		Vec3 center = getBoundingBox().getCenter();
		Vec3 aim = target.getBoundingBox().getCenter().subtract(center).normalize();
		switch (action()) {
			case ABSORB -> {
				// A guard lasts up to 30 ticks, or ends after 8 once the reserve reaches 75.
				if (elapsed >= 30 || reserve >= 75 && elapsed >= 8)
					finish(4);
			}
			case EMIT -> {
				// The plain form fires once at elapsed 7 for 8 reserve; the empowered form fires
				// three spirit fireballs at 7, 13 and 19 for 12 reserve in total.
				if (elapsed == 7 || empowered() && (elapsed == 13 || elapsed == 19)) {
					Vec3 hand = getEyePosition().add(0, -0.3, 0);
					if (empowered()) {
						if (elapsed == 7)
							reserve = Math.max(0, reserve - 12);
						CloverExplodingFireballHandler.launchSpiritFireball(this, target.getBoundingBox().getCenter().subtract(hand));
					} else {
						reserve = Math.max(0, reserve - 8);
						CloverLadrosEmission.emit(this, hand, target.getBoundingBox().getCenter().subtract(hand), false);
					}
					playSound(SoundEvents.FIRECHARGE_USE, 0.9F, empowered() ? 0.8F : 1.55F);
				}
				if (elapsed >= (empowered() ? 19 : 7))
					finish(empowered() ? 24 : 18);
			}
			case LASER -> {
				if (elapsed == 20) {
					barrageOrigin = center;
					barrageAim = aim;
				}
				int wave = elapsed - LASER_RELEASE;
				// Waves run at elapsed 26, 27 and 28; the first also spends 64 reserve, which the
				// 70 needed to start covers, and fires a main beam along the locked aim.
				if (wave >= 0 && wave < 3) {
					if (wave == 0) {
						reserve = Math.max(0, reserve - 64);
						playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.3F, 1.25F);
						CloverLadrosEmission.emit(this, barrageOrigin, barrageAim, true);
					}
					double heading = Math.atan2(barrageAim.z, barrageAim.x);
					// rays spread evenly over a sphere (golden angle spiral), a third of them per wave
					for (int i = wave; i < LASER_RAYS; i += 3) {
						// Each wave takes every third index, 18 rays, so the three waves cover all
						// 54; y runs from 1 - 1/54 at index 0 down to -(1 - 1/54) at index 53, and
						// adding heading turns the spiral with the aim.
						double y = 1 - 2 * (i + 0.5) / LASER_RAYS;
						double horizontal = Math.sqrt(1 - y * y);
						double angle = heading + i * Math.PI * (3 - Math.sqrt(5));
						Vec3 direction = new Vec3(horizontal * Math.cos(angle), y, horizontal * Math.sin(angle));
						CloverLadrosEmission.emit(this, barrageOrigin, direction, true);
					}
				}
				// Ends 15 ticks after release with a 32-tick recovery.
				if (elapsed >= LASER_RELEASE + 15)
					finish(32);
			}
		}
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Client-only flames while empowered; SPIRIT is synced, so clients know the state.
		if (level().isClientSide() && empowered() && isAlive())
			for (int i = 0; i < 3; i++)
				level().addParticle(ParticleTypes.FLAME, getRandomX(0.85), getRandomY(), getRandomZ(0.85), 0, 0.05, 0);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Action and timers are not saved, so a reloaded mob starts IDLE with its cooldowns at
		// their defaults.
		tag.putFloat("LadrosReserve", reserve);
		tag.putBoolean("LadrosSpiritExposed", spiritExposed);
		tag.putBoolean("LadrosEmpowered", empowered());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.contains("LadrosReserve"))
			reserve = Math.clamp(tag.getFloat("LadrosReserve"), 0.0F, 100.0F);
		spiritExposed = tag.getBoolean("LadrosSpiritExposed");
		entityData.set(SPIRIT, tag.getBoolean("LadrosEmpowered"));
		// Flight is recomputed on each AI tick, so a loaded mob starts with gravity on.
		setNoGravity(false);
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces the spawn rule: ground placement, never on Peaceful, and only where
		// CloverCharacterSpawning.check allows.
		event.register(IxnetixModEntities.LADROS.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
						random) -> world.getDifficulty() != Difficulty.PEACEFUL
				&& CloverCharacterSpawning.check(entityType, world, reason, pos, random, LadrosEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.32);
		builder = builder.add(Attributes.MAX_HEALTH, 300);
		builder = builder.add(Attributes.ARMOR, 5);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 48);
		builder = builder.add(Attributes.STEP_HEIGHT, 1);
		return builder;
	}
}
