/*
 * Runs a raid variant of the Mereoleona boss that adds a hellfire form and three extra actions:
 * ignition, flame burial and abyss. trySpecialAttack picks an action, beginAttack gates it by form
 * and heat and locks the target, and tickAttack then steps the chosen action once per tick.
 * tickForm runs the form itself: it builds synced heat, drains mana every second, burns nearby
 * targets and ends the form through stopForm, which also starts the ignition rest. Heat raises
 * outgoing damage and lowers incoming damage. Saving and loading keep the form and raise older
 * stats.
 */
package net.ixnetix.entity;

import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverCalidusBrachiumServerHandler;
import net.ixnetix.network.CloverHellfireBeamPayload;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.transformation.CloverHellfirePalette;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class MereoleonaSpadeRaidEntity extends MereoleonaEntity {
	/**
	 * Action ids extend the base actions; BURIAL_IMPACT is the tick on which the flame burial beam
	 * fires.
	 */
	public static final int IGNITION = 6, FLAME_BURIAL = 7, ABYSS = 8, BURIAL_IMPACT = 24;
	/**
	 * Abyss strikes land on ticks 12, 15, … 39, ten in all, before the action ends at 48.
	 */
	public static final int ABYSS_FIRST = 12, ABYSS_INTERVAL = 3;
	/**
	 * Target locked when abyss starts; tickAbyss cancels if the current target differs.
	 */
	private UUID abyssTarget;
	/**
	 * Beam direction for flame burial, tracked during windup and frozen before impact.
	 */
	private Vec3 burialAim = Vec3.ZERO;
	private UUID burialTarget;
	/**
	 * Both values are synced entity data, so clients read the same form state and heat.
	 */
	private static final EntityDataAccessor<Boolean> HELLFIRE = SynchedEntityData.defineId(MereoleonaSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> HEAT = SynchedEntityData.defineId(MereoleonaSpadeRaidEntity.class, EntityDataSerializers.INT);
	/**
	 * idleTicks counts form ticks without a target; formRest is the tick countdown before ignition
	 * may start again.
	 */
	private int idleTicks, formRest;

	public MereoleonaSpadeRaidEntity(EntityType<? extends MereoleonaSpadeRaidEntity> type, Level world) {
		super(type, world);
		// Starting mana pool that tickForm drains while hellfire is active.
		mana = 18000;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(HELLFIRE, false);
		b.define(HEAT, 0);
	}

	public boolean hellfireActive() { return entityData.get(HELLFIRE); }

	/**
	 * Raw heat gains heatGain() per targeted tick, so 20 raw units make one heat point; the 1600
	 * cap gives at most 80.
	 */
	public float hellfireHeat() { return entityData.get(HEAT) / 20F; }

	protected int maximumHeat() { return 1600; }

	protected int heatGain() { return 1; }

	protected int initialHeat() { return 0; }

	protected int ignitionDelay() { return 60; }

	/**
	 * False here, so beginAttack refuses FLAME_BURIAL unless a subclass overrides this.
	 */
	protected boolean supportsFlameBurial() { return false; }

	/**
	 * Clamps into 0..maximumHeat(), so loaded or negative values cannot leave that range.
	 */
	protected void setHeat(int heat) { entityData.set(HEAT, Math.clamp(heat, 0, maximumHeat())); }

	@Override
	public float purgatoryRadius() { return 35; }

	@Override
	public int comboInterval() { return 8; }

	@Override
	public int comboFirstImpact() { return 5; }

	@Override
	public int barrageInterval() { return hellfireActive() ? 3 : 4; }

	@Override
	public int barrageFirstImpact() { return 8; }

	@Override
	public int barragePunches() { return hellfireActive() ? 10 : 7; }

	@Override
	public int calidusImpact() { return 12; }

	@Override
	public int zoneInterval() { return 10; }

	@Override
	public int zonePunches() { return 6; }

	@Override
	public int zoneImpactPhase() { return 7; }

	/**
	 * Durations are in ticks. For action 3 the value follows the barrage timing: in hellfire 8 +
	 * 9·3 + 8 = 43, otherwise 8 + 6·4 + 8 = 40.
	 */
	@Override
	public int attackDuration(int action) {
		return switch (action) {
			case 3 -> barrageFirstImpact() + (barragePunches() - 1) * barrageInterval() + 8;
			case 1 -> 29;
			case 2 -> 22;
			case IGNITION -> 28;
			case FLAME_BURIAL -> 42;
			case ABYSS -> 48;
			case 4 -> 64;
			default -> super.attackDuration(action);
		};
	}

	@Override
	protected int maximumAction() { return ABYSS; }

	@Override
	protected int actionCost(int action) {
		return action == ABYSS ? 850 : action == FLAME_BURIAL ? 650 : action == IGNITION ? 1200 : super.actionCost(action);
	}

	@Override
	protected int actionCooldown(int action) {
		// Added actions use fixed cooldowns; base actions get 78% of the parent cooldown, so 100
		// becomes 78.
		return action == ABYSS ? 300 : action == FLAME_BURIAL ? 260 : action == IGNITION ? 200 : Math.round(super.actionCooldown(action) * .78F);
	}

	@Override
	protected int attackRecovery(int action) { return action == ABYSS ? 16 : action == IGNITION ? 8 : action == 5 ? 28 : 8; }

	/**
	 * Scales with heat, so at 25 heat it is 1.15 + 0.1 = 1.25 and at the 80 cap it is 1.47.
	 */
	@Override
	protected float outgoingDamageMultiplier() { return hellfireActive() ? 1.15F + hellfireHeat() * .004F : 1; }

	/**
	 * Tried in order: abyss when heat is above 25 within 26 blocks, then flame burial, then
	 * ignition once out of form and rested, after 60 combat ticks or below 80% health.
	 */
	@Override
	protected boolean trySpecialAttack(LivingEntity target) {
		if (hellfireActive() && hellfireHeat() > 25 && distanceTo(target) < 26 && beginAttack(ABYSS, target)) return true;
		if (supportsFlameBurial() && hellfireActive() && hellfireHeat() >= 10 && distanceTo(target) < 30 && beginAttack(FLAME_BURIAL, target)) return true;
		return !hellfireActive() && formRest == 0 && (combatTicks >= ignitionDelay() || getHealth() < getMaxHealth() * .8F) && beginAttack(IGNITION, target);
	}

	/**
	 * Gating lives here as well as in trySpecialAttack, so callers that start actions directly
	 * still respect form and heat. Targets and the initial aim are stored only once the parent
	 * accepts the start.
	 */
	@Override
	public boolean beginAttack(int action, LivingEntity target) {
		if (action == IGNITION && (hellfireActive() || formRest > 0)) return false;
		if (action == ABYSS && (!hellfireActive() || hellfireHeat() <= 25)) return false;
		if (action == FLAME_BURIAL && (!supportsFlameBurial() || !hellfireActive() || hellfireHeat() < 10)) return false;
		boolean started = super.beginAttack(action, target);
		if (started && action == ABYSS) abyssTarget = target.getUUID();
		if (started && action == FLAME_BURIAL) { burialTarget = target.getUUID(); burialAim = target.getBoundingBox().getCenter().subtract(getEyePosition().add(0, -.3, 0)).normalize(); }
		return started;
	}

	@Override
	protected boolean holdsAirPosition() { return combatAction() == IGNITION || combatAction() == FLAME_BURIAL || combatAction() == ABYSS; }

	/**
	 * Abyss and flame burial have their own tick methods; any other non-ignition action is handed
	 * to the parent.
	 */
	@Override
	protected void tickAttack(ServerLevel level, LivingEntity target) {
		if (combatAction() == ABYSS) { tickAbyss(level, target); return; }
		if (combatAction() == FLAME_BURIAL) { tickBurial(level, target); return; }
		if (combatAction() != IGNITION) { super.tickAttack(level, target); return; }
		int t = actionTime() + 1;
		entityData.set(TIME, t);
		getNavigation().stop();
		face(target);
		// Multiplying by 0.45 each tick damps any existing motion during the windup.
		setDeltaMovement(getDeltaMovement().scale(.45));
		// Charge visual grows with time, from 1.06 at tick 1 to 2.14 at tick 19.
		if (t < 20) CloverCalidusBrachiumServerHandler.mobChargeVisual(this, 1 + t * .06F);
		// The form switches on at tick 20, midway, and the action then runs to tick 28 before
		// recovery.
		if (t == 20) {
			entityData.set(HELLFIRE, true);
			setHeat(initialHeat());
			level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1, getZ(), 65, .5, .8, .5, .08);
			level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.4F, 1.35F);
		}
		if (t >= attackDuration(IGNITION)) { cancelAttack(); recovery = attackRecovery(IGNITION); }
	}

	@Override
	protected void tickForm(ServerLevel level, LivingEntity target) {
		// The rest counter ticks down even when the form is off, which is what lets ignition be
		// used again.
		if (formRest > 0) formRest--;
		if (!hellfireActive()) return;
		idleTicks = target == null ? idleTicks + 1 : 0;
		int drain = 20 + (int) (hellfireHeat() / 5);
		// Mana is checked every tick but subtracted only once every 20 ticks. At 50 heat the drain
		// is 20 + 10 = 30. Running short, or more than 100 ticks without a target, ends the form.
		if (currentMana() < drain || idleTicks > 100) {
			stopForm();
			// Action 5 is left running when the form ends; any other action in progress is
			// cancelled.
			if (combatAction() != 5) cancelAttack();
			return;
		}
		if (target != null) setHeat(entityData.get(HEAT) + heatGain());
		if (tickCount % 20 == 0) {
			mana -= drain;
			// The box inflated by 6 is only a broad search; the squared distance below 36 limits
			// burning to a 6-block sphere with line of sight.
			for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(6), this::canDamageTarget)) {
				if (distanceToSqr(entity) < 36 && hasLineOfSight(entity) && CloverBlackCocoonServerHandler.canSpellHit(entity, getUUID())) entity.igniteForSeconds(3);
			}
		}
		// With a target present it heals 1 point every 40 ticks, or every 30 once heat reaches 40.
		if (target != null && tickCount % (hellfireHeat() >= 40 ? 30 : 40) == 0) heal(1);
		if (tickCount % 4 == 0) {
			level.sendParticles(CloverHellfirePalette.embers(hellfireHeat()), getX(), getY() + .9, getZ(), 5, .3, .7, .3, .025);
		}
	}

	/* Abyss: after a short charge, fires ten alternating beams at the locked target, the last one heavier. */
	private void tickAbyss(ServerLevel level, LivingEntity target) {
		// Cancels if the form ended, the target changed from the locked one, or it can no longer
		// be damaged.
		if (!hellfireActive() || abyssTarget == null || !abyssTarget.equals(target.getUUID()) || !canDamageTarget(target)) { cancelAttack(); return; }
		int t = actionTime() + 1;
		entityData.set(TIME, t);
		getNavigation().stop();
		face(target);
		// Horizontal motion is zeroed; vertical motion is held at 0 while air-stepping, otherwise
		// only downward motion is kept.
		setDeltaMovement(0, airStepping() ? 0 : Math.min(0, getDeltaMovement().y), 0);
		if (t < ABYSS_FIRST) CloverCalidusBrachiumServerHandler.mobChargeVisual(this, .8F + t * .08F);
		// Before tick 12 this index is meaningless, so the tick check on the next line guards it.
		int index = (t - ABYSS_FIRST) / ABYSS_INTERVAL;
		if (t >= ABYSS_FIRST && (t - ABYSS_FIRST) % ABYSS_INTERVAL == 0 && index < 10) abyssStrike(level, target, index);
		if (t >= attackDuration(ABYSS)) { cancelAttack(); recovery = attackRecovery(ABYSS); }
	}

	/**
	 * index 0–8 are light strikes and 9 is the finisher; odd indices fire from the left offset
	 * with the off hand.
	 */
	private void abyssStrike(ServerLevel level, LivingEntity target, int index) {
		boolean last = index == 9, left = (index & 1) != 0;
		Vec3 direction = target.getBoundingBox().getCenter().subtract(getEyePosition().add(0, -.3, 0)).normalize();
		// Perpendicular to the aim in the horizontal plane; the beam start is shifted 0.25 along
		// it to either side.
		Vec3 right = direction.cross(new Vec3(0, 1, 0)).normalize();
		Vec3 start = getEyePosition().add(0, -.3, 0).add(right.scale(left ? -.25 : .25));
		Vec3 end = start.add(direction.scale(26));
		BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		// A block hit shortens the beam, so victims behind walls are not reached.
		if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
		float radius = last ? 1.5F : 1.05F;
		double length = start.distanceTo(end);
		CloverHellfireBeamPayload packet = new CloverHellfireBeamPayload(UUID.randomUUID(), start.x, start.y, start.z, end.x, end.y, end.z, radius, 9, true, false);
		// 65536 is 256 squared, so only players within 256 blocks receive the beam packet.
		for (ServerPlayer viewer : level.players()) if (viewer.distanceToSqr(this) < 65536) PacketDistributor.sendToPlayer(viewer, packet);
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius), this::canDamageTarget)) {
			Vec3 center = victim.getBoundingBox().getCenter();
			// Projects the victim's center onto the beam axis. Victims behind the start or past
			// the clipped end are skipped, as are those farther from the axis than the radius plus
			// half their width, or those failing the clear check.
			double along = center.subtract(start).dot(direction);
			if (along < 0 || along > length || center.distanceTo(start.add(direction.scale(along))) > radius + victim.getBbWidth() * .5 || !clear(level, start, center)) continue;
			// The finisher passes 18 instead of 7 and 0.8 instead of 0.03 to hit.
			hit(victim, last ? 18 : 7, true, true, direction, last ? .8 : .03);
		}
		swing(left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
		level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, last ? 1.7F : .9F, last ? .45F : .85F);
	}

	/* Flame Burial: tracks the target during the windup, then fires a single heavy beam along the locked aim. */
	private void tickBurial(ServerLevel level, LivingEntity target) {
		if (!hellfireActive() || burialTarget == null || !burialTarget.equals(target.getUUID()) || !canDamageTarget(target)) { cancelAttack(); return; }
		int t = actionTime() + 1;
		entityData.set(TIME, t);
		getNavigation().stop();
		setDeltaMovement(0, airStepping() ? 0 : Math.min(0, getDeltaMovement().y), 0);
		// Aim follows the target until tick 20. Ticks 20–23 keep the last aim, so the beam at tick
		// 24 can be sidestepped.
		if (t < 20) {
			face(target);
			burialAim = target.getBoundingBox().getCenter().subtract(getEyePosition().add(0, -.3, 0)).normalize();
		}
		if (t < BURIAL_IMPACT) CloverCalidusBrachiumServerHandler.mobChargeVisual(this, 1 + t * .065F);
		if (t == BURIAL_IMPACT) {
			// Beam reaches 32 blocks, longer than abyss's 26, and uses the same clip and
			// projection tests.
			Vec3 start = getEyePosition().add(0, -.3, 0), end = start.add(burialAim.scale(32));
			BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
			double length = start.distanceTo(end), radius = 1.5;
			CloverHellfireBeamPayload packet = new CloverHellfireBeamPayload(UUID.randomUUID(), start.x, start.y, start.z, end.x, end.y, end.z, (float) radius, 24, false, false);
			for (ServerPlayer viewer : level.players()) if (viewer.distanceToSqr(this) < 65536) PacketDistributor.sendToPlayer(viewer, packet);
			for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius), this::canDamageTarget)) {
				Vec3 center = victim.getBoundingBox().getCenter();
				double along = center.subtract(start).dot(burialAim);
				if (along < 0 || along > length) continue;
				Vec3 closest = start.add(burialAim.scale(along));
				if (center.distanceTo(closest) > radius + victim.getBbWidth() * .5 || !clear(level, start, center)) continue;
				hit(victim, 45, true, false, burialAim, .8);
			}
			swing(InteractionHand.MAIN_HAND, true);
			level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2.4F, .45F);
		}
		// Recovery here is a fixed 24 ticks, not the value from attackRecovery.
		if (t >= attackDuration(FLAME_BURIAL)) { cancelAttack(); recovery = 24; }
	}

	@Override
	protected void stopForm() {
		// The 200-tick rest is set only when the form was really active, so redundant calls do not
		// delay ignition.
		if (hellfireActive()) formRest = 200;
		entityData.set(HELLFIRE, false);
		entityData.set(HEAT, 0);
		idleTicks = 0;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage from exempt projectiles or from attackers holding an anti-magic weapon skips the
		// hellfire reduction.
		boolean anti = source.getDirectEntity() != null && CloverProjectileInteractions.exempt(source.getDirectEntity())
				|| source.getEntity() instanceof LivingEntity e && CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(e.getMainHandItem());
		// Hellfire reduces incoming damage, more so as heat builds.
		if (hellfireActive() && currentMana() > 0 && !isNoAi() && !anti && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) amount *= 1 - (.08F + hellfireHeat() * .001F);
		return super.hurt(source, amount);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean("MereoleonaHellfire", hellfireActive());
		tag.putInt("MereoleonaHeat", entityData.get(HEAT));
		tag.putInt("MereoleonaFormRest", formRest);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Only this exact class is migrated. A save without a version tag and 300 max health is
		// scaled to 380 with the same health fraction, e.g. 150/300 becomes 190/380.
		if (getClass() == MereoleonaSpadeRaidEntity.class && !tag.contains("MereoleonaCombatVersion") && getMaxHealth() == 300) {
			float fraction = getHealth() / 300;
			getAttribute(Attributes.MAX_HEALTH).setBaseValue(380);
			getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(12);
			getAttribute(Attributes.ARMOR).setBaseValue(20);
			getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8);
			getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(.4);
			setHealth(380 * fraction);
		}
		// Upgrade saves below combat version 2 that still carry the previous base stats.
		if (getClass() == MereoleonaSpadeRaidEntity.class && tag.getInt("MereoleonaCombatVersion") < 2
				&& getAttributeBaseValue(Attributes.MAX_HEALTH) == 380 && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 12
				&& getAttributeBaseValue(Attributes.ARMOR) == 20 && getAttributeBaseValue(Attributes.ARMOR_TOUGHNESS) == 8) {
			// The fraction is taken before the change. A save raised by the first block also
			// passes here, since a missing tag reads as 0, so 190/380 goes on to 220/440.
			float fraction = getHealth() / getMaxHealth();
			getAttribute(Attributes.MAX_HEALTH).setBaseValue(440);
			getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(16);
			getAttribute(Attributes.ARMOR).setBaseValue(26);
			getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(12);
			setHealth(getMaxHealth() * fraction);
		}
		// Negative stored rest values are floored at zero.
		formRest = Math.max(0, tag.getInt("MereoleonaFormRest"));
		idleTicks = 0;
		// The form is restored only with at least 20 mana and AI on. Heat is restored only if the
		// form came back, and setHeat clamps it.
		entityData.set(HELLFIRE, tag.getBoolean("MereoleonaHellfire") && currentMana() >= 20 && !isNoAi());
		setHeat(hellfireActive() ? tag.getInt("MereoleonaHeat") : 0);
	}

	/**
	 * Replaces the spawn rule so this entity never spawns naturally; other spawn reasons still go
	 * through the standard mob checks.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.MEREOLEONA_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> reason != MobSpawnType.NATURAL && Mob.checkMobSpawnRules(type, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * These base stats match the values the save upgrade moves older entities to.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 440).add(Attributes.MOVEMENT_SPEED, .4).add(Attributes.ARMOR, 26)
				.add(Attributes.ARMOR_TOUGHNESS, 12).add(Attributes.KNOCKBACK_RESISTANCE, .65)
				.add(Attributes.ATTACK_DAMAGE, 16).add(Attributes.FOLLOW_RANGE, 48).add(Attributes.STEP_HEIGHT, 1.2);
	}
}
