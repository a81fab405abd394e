/*
 * A raid boss that adds a short-lived shared anti-magic state on top of its parent's spell
 * casting. A qualifying donor grants two charges and an Anti-Magic effect, both lasting 1200
 * ticks. While charges, the time window and the effect all hold, castSpell marks spells 2, 4 and 7
 * as infusing, and afterCast spends one charge for each such cast. tick drops the state as soon as
 * any condition lapses. Saving keeps only the remaining recovery delay, so charges never survive a
 * reload.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverStarInfusion;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class GaucheFinalArcEntity extends GaucheSpadeRaidEntity {
	/**
	 * Remaining infusion charges, from 0 to 2, kept in synced entity data.
	 */
	private static final EntityDataAccessor<Integer> SHARED = SynchedEntityData.defineId(GaucheFinalArcEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Game time at which the charges expire; it is reset to 0 on load.
	 */
	private long sharedUntil;
	/**
	 * Earliest game time a new share is accepted. It is set to sharedUntil, so no new share can
	 * land while a window is running.
	 */
	private long shareReadyAt;
	/**
	 * True only while castSpell runs, so afterCast sees it set only for casts made inside
	 * castSpell.
	 */
	private boolean infusing;

	public GaucheFinalArcEntity(EntityType<? extends GaucheAdlaiEntity> type, Level level) {
		super(type, level);
		this.xpReward = 65;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHARED, 0);
	}

	@Override
	public int arc() {
		return 2;
	}

	@Override
	public int brigadeCount() {
		return 5;
	}

	@Override
	public int brigadeLifetime() {
		return 240;
	}

	@Override
	public int combatManaRegen() {
		return 20;
	}

	@Override
	public int spellCooldown(int spell) {
		// Indexes eight entries, so a spell outside 0 to 7 throws ArrayIndexOutOfBoundsException.
		return new int[]{40, 440, 200, 180, 460, 700, 340, 300}[spell];
	}

	@Override
	public int castWindup(int spell) {
		return spell == 7 ? 23 : spell == 6 ? 4 : 14;
	}

	@Override
	protected Goal combatGoal() {
		return new GaucheFinalCombatGoal(this);
	}

	public int sharedCharges() {
		return this.entityData.get(SHARED);
	}

	public boolean infusingCast() {
		return this.infusing;
	}

	public boolean canReceiveSharedAntiMagic(LivingEntity donor) {
		// Refuses a share on the client, for an instance the server level does not map to its own
		// UUID, and while this entity is dead, AI-less, restrained, already charged or recovering.
		// It also refuses a donor that is null, dead, spectating, in another level, beyond 24
		// blocks (576 = 24²), out of sight, or one canHit accepts.
		if (this.level().isClientSide || ((ServerLevel) this.level()).getEntity(this.getUUID()) != this || !this.isAlive()
				|| this.isNoAi() || CloverRestraintGate.blocked(this) || this.sharedCharges() > 0
				|| this.level().getGameTime() < this.shareReadyAt || donor == null || !donor.isAlive()
				|| donor.isSpectator() || donor.level() != this.level() || this.distanceToSqr(donor) > 576D
				|| !this.hasLineOfSight(donor) || this.canHit(donor))
			return false;
		// The companion type decides for itself through canShareMirrors.
		if (donor instanceof AstaFinalArcEntity asta)
			return asta.canShareMirrors(this);
		// A player must have anti_magic as the active magic, pass holdsDweller and have node 10
		// unlocked; every other donor type is refused.
		return donor instanceof ServerPlayer player && "anti_magic".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player)))
				&& CloverStarInfusion.holdsDweller(player) && CloverAntiMagicTree.unlocked(player, 10);
	}

	public boolean receiveSharedAntiMagic(LivingEntity donor) {
		if (!this.canReceiveSharedAntiMagic(donor))
			return false;
		// Example: at game time 5000, the two charges last until 6200, and the next share is
		// accepted from 6200.
		this.entityData.set(SHARED, 2);
		this.sharedUntil = this.level().getGameTime() + 1200L;
		this.shareReadyAt = this.sharedUntil;
		// The effect's duration matches the window, so the time check and the effect check in tick
		// normally lapse together.
		this.addEffect(new MobEffectInstance(IxnetixModMobEffects.ANTI_MAGIC, 1200, 0, false, true, true), donor);
		return true;
	}

	/**
	 * Leaves sharedUntil and shareReadyAt alone, so the recovery delay still runs after an early
	 * clear.
	 */
	private void clearShared() {
		this.entityData.set(SHARED, 0);
		this.removeEffect(IxnetixModMobEffects.ANTI_MAGIC);
	}

	@Override
	public boolean castSpell(int spell) {
		this.infusing = this.sharedCharges() > 0 && this.level().getGameTime() < this.sharedUntil
				&& this.hasEffect(IxnetixModMobEffects.ANTI_MAGIC) && (spell == 2 || spell == 4 || spell == 7);
		// The finally resets the flag even when the parent returns false or throws.
		try {
			return super.castSpell(spell);
		} finally {
			this.infusing = false;
		}
	}

	@Override
	protected void afterCast(int spell) {
		super.afterCast(spell);
		if (!this.infusing)
			return;
		// Floors the count at zero and bumps a persistent counter. The second infusing cast
		// empties the charges and strips the effect.
		this.entityData.set(SHARED, Math.max(0, this.sharedCharges() - 1));
		this.getPersistentData().putInt("GaucheEmpoweredCasts", this.getPersistentData().getInt("GaucheEmpoweredCasts") + 1);
		if (this.sharedCharges() == 0)
			this.clearShared();
	}

	@Override
	public void tick() {
		// Server-side, the charges are dropped before the parent's tick once any condition for
		// keeping them fails.
		if (!this.level().isClientSide && this.sharedCharges() > 0 && (!this.isAlive() || this.isNoAi()
				|| CloverRestraintGate.blocked(this) || this.level().getGameTime() >= this.sharedUntil
				|| !this.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)))
			this.clearShared();
		super.tick();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Stores the delay relative to now, clamped to 0 to 1200. Example: shareReadyAt 6200 at
		// time 5500 stores 700.
		tag.putLong("GaucheShareRecovery", Math.clamp(this.shareReadyAt - this.level().getGameTime(), 0, 1200));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Charges and the effect never persist; only the recovery is rebuilt, so a saved 700
		// becomes now + 700.
		this.entityData.set(SHARED, 0);
		this.sharedUntil = 0L;
		this.shareReadyAt = this.level().getGameTime() + Math.clamp(tag.getLong("GaucheShareRecovery"), 0, 1200);
		this.removeEffect(IxnetixModMobEffects.ANTI_MAGIC);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return GaucheAdlaiEntity.createAttributes().add(Attributes.MAX_HEALTH, 260D).add(Attributes.ARMOR, 10D)
				.add(Attributes.ARMOR_TOUGHNESS, 2D).add(Attributes.ATTACK_DAMAGE, 6D)
				.add(Attributes.MOVEMENT_SPEED, 0.32D).add(Attributes.KNOCKBACK_RESISTANCE, 0.15D);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		GaucheAdlaiEntity.spawning(event, IxnetixModEntities.GAUCHE_FINAL_ARC.get());
	}
}
