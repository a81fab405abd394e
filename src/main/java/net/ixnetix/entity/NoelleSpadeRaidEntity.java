/*
 * Defines a raid Noelle whose extra combat action 10 starts a saint stage, tracked by a synced
 * flag plus two tick counters. While the flag is set, the stat overrides return fixed stronger
 * values and action 8 is refused. chooseAttack, beginAttack and castAction each recheck
 * eligibility before the stage starts. tickCombatState counts the cooldown down, then counts the
 * stage down after the parent tick and ends it through endSaint, which endValkyrie also calls.
 * Saving turns an active stage into a full cooldown, and loading always clears the stage.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Raid-only Noelle variant.
 *
 * <p>Action 10 enters the saint stage, which lasts twenty seconds, reduces
 * damage intake and raises attack power, and is followed by a one-minute
 * cooldown.</p>
 */
public class NoelleSpadeRaidEntity extends NoelleHeartKingdomEntity {
	/**
	 * Synced so clients can read saintStage; the tick counters below are plain fields and are not
	 * synced.
	 */
	private static final EntityDataAccessor<Boolean> SAINT_ACTIVE = SynchedEntityData.defineId(
			NoelleSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Stage ticks left, set to 400 at start, which is twenty seconds at twenty ticks per second.
	 */
	private int saintTime;
	/**
	 * Ticks until action 10 may start again; set to 1200 (one minute) when the stage ends and
	 * lowered by one per combat tick.
	 */
	private int saintCooldown;
	/**
	 * Kept so a new Undine is summoned only when none exists or the last one was removed.
	 */
	private UndineEntity undine;

	public NoelleSpadeRaidEntity(EntityType<? extends NoelleSilvaEntity> type, Level level) {
		super(type, level);
		this.xpReward = 60;
		this.setCurrentMana(14000);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(SAINT_ACTIVE, false);
	}

	public boolean saintStage() {
		return this.entityData.get(SAINT_ACTIVE);
	}

	public int saintTicksRemaining() {
		return this.saintTime;
	}

	public boolean hasUndineBond() {
		return true;
	}

	public boolean invokesUndine() {
		return this.combatAction() == 10;
	}

	@Override
	protected int maxAction() {
		return 10;
	}

	@Override
	protected int upkeep() {
		return this.saintStage() ? 80 : super.upkeep();
	}

	@Override
	protected float damageReduction() {
		return this.saintStage() ? 0.35F : super.damageReduction();
	}

	@Override
	protected float thrustDamage() {
		return this.saintStage() ? 32F : super.thrustDamage();
	}

	@Override
	protected float lungeDamage() {
		return this.saintStage() ? 38F : super.lungeDamage();
	}

	@Override
	protected float waterPower() {
		return this.saintStage() ? 1.9F : super.waterPower();
	}

	@Override
	protected float roarPower() {
		return this.saintStage() ? 2.2F : super.roarPower();
	}

	@Override
	protected float pointBlankPower() {
		return this.saintStage() ? 1.8F : super.pointBlankPower();
	}

	@Override
	protected int cooldownTicks(int action) {
		return action == 10 ? 1200 : super.cooldownTicks(action);
	}

	@Override
	public boolean beginAttack(int action, LivingEntity target) {
		// Action 10 is refused while the stage or its cooldown runs, in mermaid form, while
		// riding, or when not in valkyrie form and canStartForm is false.
		if (action == 10 && (this.saintStage() || this.saintCooldown > 0 || this.mermaid()
				|| this.isPassenger() || !this.valkyrie() && !this.canStartForm())) {
			return false;
		}
		// Action 8 cannot start during the saint stage.
		if (action == 8 && this.saintStage()) {
			return false;
		}
		return super.beginAttack(action, target);
	}

	@Override
	protected int chooseAttack(LivingEntity target, double distance) {
		// Action 10 takes priority over every parent choice whenever it is eligible; unlike
		// beginAttack, this also rules out being in water and requires ready(10).
		if (!this.saintStage() && this.saintCooldown == 0 && !this.mermaid() && !this.isInWater()
				&& (this.valkyrie() || this.canStartForm()) && this.ready(10)) {
			return 10;
		}
		return super.chooseAttack(target, distance);
	}

	@Override
	protected boolean castAction(ServerLevel level, LivingEntity target, int action) {
		if (action != 10) {
			return super.castAction(level, target, action);
		}
		// Outside valkyrie form, the stage starts only if the parent's action 5 cast succeeds
		// first.
		if (this.saintStage() || this.saintCooldown > 0 || this.mermaid()
				|| !this.valkyrie() && !super.castAction(level, target, 5)) {
			return false;
		}
		this.entityData.set(SAINT_ACTIVE, true);
		this.saintTime = 400;
		level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 1.0, this.getZ(), 60,
				0.9, 1.0, 0.9, 0.12);
		level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_RETURN,
				SoundSource.HOSTILE, 1, 0.8F);
		return true;
	}

	private void endSaint() {
		if (!this.saintStage()) {
			return;
		}
		this.entityData.set(SAINT_ACTIVE, false);
		this.saintTime = 0;
		this.saintCooldown = 1200;
	}

	@Override
	protected void tickCombatState(ServerLevel level) {
		if (this.invokesUndine() && (this.undine == null || this.undine.isRemoved())) {
			this.undine = UndineEntity.manifest(this, level);
		}
		if (this.saintCooldown > 0) {
			this.saintCooldown--;
		}
		super.tickCombatState(level);
		if (!this.saintStage()) {
			return;
		}
		// Losing valkyrie form ends the stage at once; otherwise it ends on the tick the counter's
		// 400th decrement reaches zero.
		if (!this.valkyrie() || --this.saintTime <= 0) {
			this.endSaint();
			return;
		}
		// Air is refilled every stage tick, so the entity cannot run out of air while the stage
		// lasts.
		this.setAirSupply(this.getMaxAirSupply());
	}

	@Override
	public void endValkyrie() {
		// Ends the stage before the parent leaves valkyrie form, so the cooldown is set.
		this.endSaint();
		super.endValkyrie();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// An active stage is stored as a full 1200-tick cooldown because the stage itself is not
		// saved.
		tag.putInt("NoelleSaintCooldown", this.saintStage() ? 1200 : this.saintCooldown);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.entityData.set(SAINT_ACTIVE, false);
		this.saintTime = 0;
		// Clamped so out-of-range stored values stay within 0 to 1200.
		this.saintCooldown = Math.clamp(tag.getInt("NoelleSaintCooldown"), 0, 1200);
		// An entity loaded with a base max health of 200 is moved to this class's attribute
		// values; health keeps its fraction, so 100 of 200 becomes 140 of 280.
		if (this.getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 200D) {
			float fraction = this.getHealth() / this.getMaxHealth();
			this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(280D);
			this.setHealth(fraction * 280F);
			this.getAttribute(Attributes.ARMOR).setBaseValue(8D);
			this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(7D);
			this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.36D);
		}
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement already registered for this type; the spawn check is
		// given a predicate matching any NoelleSilvaEntity.
		event.register(IxnetixModEntities.NOELLE_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world,
						reason, pos, random, entity -> entity instanceof NoelleSilvaEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return NoelleHeartKingdomEntity.createAttributes().add(Attributes.MAX_HEALTH, 280D)
				.add(Attributes.ARMOR, 8D).add(Attributes.ATTACK_DAMAGE, 7D)
				.add(Attributes.MOVEMENT_SPEED, 0.36D);
	}
}
