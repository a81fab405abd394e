/*
 * Adds three special actions on top of the inherited combat loop: a rooted Divider sweep in a
 * forward cone, a moving Black Hurricane that pulses damage and cuts enemy magic, and a cleanse
 * that strips lasting harmful effects from allies. tryVariantAction and aiStep pick an action, and
 * beginAttack checks its conditions, swaps in temporary equipment and starts its cooldown.
 * tickVariantAction then runs the chosen action by its elapsed time. tick counts the cooldowns
 * down and aborts actions that can no longer continue, while the save hooks keep cooldowns and
 * strip leftover temporary items after a reload.
 */
package net.ixnetix.entity;

import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackHurricaneVisualPayload;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverDemonDestroyerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class AstaElfReincarnationEntity extends AstaWitchForestEntity {
	/**
	 * Action ids compared with combatAction(); CLEANSE and HURRICANE_WINDUP share the value 12 but
	 * are used in different roles, one as an action id and one as a tick count.
	 */
	public static final int HURRICANE = 11;
	public static final int CLEANSE = 12;
	public static final int HURRICANE_WINDUP = 12;
	/**
	 * Active hurricane phase in ticks after the wind-up; at 20 ticks per second, 60 ticks is three
	 * seconds.
	 */
	public static final int HURRICANE_TICKS = 60;
	/**
	 * Black form with the Slayer: a forward Divider sweep, after which the regular
	 * weapon is restored.
	 */
	public static final int ELF_DIVIDER = 23;

	private int elfDividerCooldown;
	/**
	 * Horizontal-and-vertical unit direction from her eyes to the target, refreshed only during
	 * the sweep's wind-up and then frozen for the strike.
	 */
	private Vec3 dividerAim = Vec3.ZERO;
	private int hurricaneCooldown;
	private int cleanseCooldown;
	/**
	 * True while a hurricane visual has been sent to clients, so stopHurricane sends the
	 * zero-duration stop packet at most once.
	 */
	private boolean hurricaneVisual;

	public AstaElfReincarnationEntity(EntityType<? extends AstaElfReincarnationEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public double combatTempo() {
		return 1.4D;
	}

	@Override
	protected boolean usesDestroyer() {
		return true;
	}

	@Override
	protected int formDuration() {
		return 400;
	}

	@Override
	protected double formStrength() {
		return 0.65D;
	}

	@Override
	protected void chooseCombatWeapon() {
		// Gives the Destroyer a 1 in 3 chance whenever she has one; otherwise the inherited weapon
		// choice applies.
		if (this.hasDestroyer() && this.random.nextInt(3) == 0)
			this.equipDestroyer();
		else
			super.chooseCombatWeapon();
	}

	@Override
	public void tick() {
		if (!this.level().isClientSide) {
			if (this.hurricaneCooldown > 0)
				this.hurricaneCooldown--;
			if (this.cleanseCooldown > 0)
				this.cleanseCooldown--;
			if (this.elfDividerCooldown > 0)
				this.elfDividerCooldown--;
			// Before the inherited tick, a sweep in progress is abandoned if AI is off, she has
			// died or the black form ended, so the temporary Black Divider is not left in her
			// hand.
			if (this.combatAction() == ELF_DIVIDER && (this.isNoAi() || !this.isAlive() || !this.isBlackForm())) {
				this.restoreDivider();
				this.finishAction(20);
			}
		}
		super.tick();
		// After the inherited tick, the same checks end a hurricane; stopHurricane runs first
		// because it only clears the off hand while the action is still HURRICANE.
		if (!this.level().isClientSide
				&& (this.isNoAi() || !this.isAlive() || this.combatAction() == HURRICANE && !this.isBlackForm())) {
			this.stopHurricane();
			if (this.combatAction() == HURRICANE || this.combatAction() == CLEANSE)
				this.finishAction(20);
		}
	}

	@Override
	public void aiStep() {
		// The cleanse is started here rather than through tryVariantAction, so it needs no target
		// and is passed null; it fires whenever she is idle, off cooldown, holding the Destroyer
		// and an ally in range carries harmful magic.
		if (this.level() instanceof ServerLevel level && !this.isNoAi() && this.isAlive()
				&& this.combatAction() == 0 && this.cleanseCooldown <= 0 && this.hasDestroyer()
				&& this.hasCursedAlly(level))
			this.beginAttack(CLEANSE, null);
		super.aiStep();
	}

	@Override
	protected boolean tryVariantAction(ServerLevel level, LivingEntity target) {
		if (this.isBlackForm() && this.blackFormTicks() > 72 && this.hurricaneCooldown <= 0 && this.hasSlayer()
				&& this.hasDweller() && this.hasLineOfSight(target) && this.distanceTo(target) < 5.0F) {
			// Counts damageable entities she can see within 5 blocks; the hurricane needs two of
			// them, or a single target with at least 80 max health.
			long enemies = level
					.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(5.0D),
							e -> this.canDamageTarget(e) && this.hasLineOfSight(e))
					.size();
			if (enemies >= 2 || target.getMaxHealth() >= 80.0F) {
				this.beginAttack(HURRICANE, target);
				// beginAttack can still refuse, so success is reported by whether the action
				// actually changed.
				return this.combatAction() == HURRICANE;
			}
		}
		// Not used by the Dark Triad form: a close-range Divider sweep once the black
		// form has been active for a while.
		if (!(this instanceof AstaDarkTriadEntity) && this.isBlackForm() && this.blackFormTicks() > 44
				&& this.hasSlayer() && this.elfDividerCooldown == 0 && this.distanceTo(target) < 6.0F
				&& this.hasLineOfSight(target)) {
			this.beginAttack(ELF_DIVIDER, target);
			return this.combatAction() == ELF_DIVIDER;
		}
		return super.tryVariantAction(level, target);
	}

	@Override
	public void beginAttack(int action, LivingEntity target) {
		if (action == ELF_DIVIDER) {
			// The checks repeat those in tryVariantAction because beginAttack is public and can be
			// called directly.
			if (this.combatAction() == 0 && this.isBlackForm() && this.blackFormTicks() > 44 && this.hasSlayer()
					&& this.elfDividerCooldown <= 0 && this.canFight(target) && this.hasLineOfSight(target)) {
				// Resets to the regular loadout first, then replaces the main hand with the
				// Divider; the 160-tick cooldown (eight seconds) starts when the sweep begins, not
				// when it lands.
				this.equip(false);
				this.startSpecialAction(action);
				this.elfDividerCooldown = 160;
				this.dividerAim = target.getBoundingBox().getCenter().subtract(this.getEyePosition()).normalize();
				this.setItemSlot(EquipmentSlot.MAINHAND, BlackDividerItem.forNpc(1.6F, this.level().getGameTime()));
			}
			return;
		}
		if (action == CLEANSE) {
			if (this.combatAction() == 0 && this.cleanseCooldown <= 0 && this.hasDestroyer()
					&& this.level() instanceof ServerLevel level && this.hasCursedAlly(level)) {
				this.equipDestroyer();
				this.startSpecialAction(CLEANSE);
				this.cleanseCooldown = 300;
			}
			return;
		}
		if (action == HURRICANE) {
			if (this.combatAction() == 0 && this.isBlackForm() && this.blackFormTicks() > 72
					&& this.hurricaneCooldown <= 0 && this.hasSlayer() && this.hasDweller()
					&& this.canFight(target)) {
				this.equip(false);
				// The inherited beginAttack may refuse, so the Dweller and the 280-tick cooldown
				// are applied only once the action is confirmed as HURRICANE; a zero drop chance
				// keeps the temporary Dweller from dropping.
				super.beginAttack(action, target);
				if (this.combatAction() == HURRICANE) {
					this.setItemSlot(EquipmentSlot.OFFHAND,
							new ItemStack(IxnetixModItems.DEMON_DWELLER.get()));
					this.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
					this.hurricaneCooldown = 280;
				}
			}
			return;
		}
		super.beginAttack(action, target);
	}

	@Override
	protected boolean tickVariantAction(ServerLevel level, LivingEntity target, int action, int time) {
		// Timeline: the aim tracks the target for ticks 0 to 10, the strike lands on tick 20, and
		// the Divider is swapped back on tick 44.
		if (action == ELF_DIVIDER) {
			// Stay rooted in place during the sweep.
			this.getNavigation().stop();
			this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
			if (!this.canFight(target)) {
				this.restoreDivider();
				this.finishAction(20);
				return true;
			}
			// Track the target during the wind-up, then hold the aim.
			if (time <= 10)
				this.dividerAim = target.getBoundingBox().getCenter().subtract(this.getEyePosition()).normalize();
			this.lookAt(EntityAnchorArgument.Anchor.EYES, this.getEyePosition().add(this.dividerAim.scale(8.0D)));
			this.setYBodyRot(this.getYRot());
			if (time == 20) {
				// Reach is a base of 3 blocks plus the Divider's bonus for the same 1.6 value
				// passed to forNpc.
				double reach = 3.0F + BlackDividerItem.reachBonus(1.6F);
				// Flattens the aim to the horizontal plane so the cone test ignores pitch.
				Vec3 forward = this.dividerAim.multiply(1.0D, 0.0D, 1.0D).normalize();
				for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
						this.getBoundingBox().inflate(reach, 2.0D, reach), this::canDamageTarget)) {
					Vec3 delta = victim.position().subtract(this.position());
					// Victims must be within reach horizontally and within 2 blocks vertically.
					if (delta.horizontalDistanceSqr() > reach * reach || Math.abs(delta.y) > 2.0D)
						continue;
					// A dot product of at least 0.5 keeps a 60-degree half-cone. For example, a
					// victim 45 degrees off the aim gives about 0.71 and is hit, while one at 90
					// degrees gives 0 and is skipped.
					if (delta.multiply(1.0D, 0.0D, 1.0D).normalize().dot(forward) < 0.5D)
						continue;
					if (this.hasLineOfSight(victim) && victim.hurt(
							this.damageSources().mobAttack(this), (float) (9.0D * this.combatDamageScale()))) {
						// Knockback is given the negated forward vector so that victims are pushed
						// away from her along the aim.
						victim.knockback(0.5D, -forward.x, -forward.z);
						this.setLastHurtMob(victim);
					}
				}
				// The sweep also cuts hostile dispellable magic in front of her.
				for (Entity magic : level.getEntities(this, this.getBoundingBox().inflate(reach),
						CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
					UUID owner = CloverProjectileInteractions.owner(magic);
					Entity ownerEntity = owner == null ? null : level.getEntity(owner);
					Vec3 delta = magic.position().subtract(this.position());
					// Skips magic owned by her or an ally. Unlike the victim test, this uses full
					// 3D distance and direction, and a dot product of exactly 0.5 is excluded.
					if (ownerEntity == this || ownerEntity != null && this.isAlliedTo(ownerEntity)
							|| delta.lengthSqr() > reach * reach
							|| delta.normalize().dot(forward) <= 0.5D || !this.hasLineOfSight(magic))
						continue;
					CloverAntiMagicWeaponCutHandler.cut(level, this, magic);
				}
				level.sendParticles(ParticleTypes.SWEEP_ATTACK,
						this.getX() + forward.x * 2.0D, this.getEyeY(), this.getZ() + forward.z * 2.0D,
						2, 0.4D, 0.4D, 0.4D, 0.0D);
				this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.55F);
			}
			if (time >= 44) {
				this.restoreDivider();
				this.finishAction(20);
			}
			return true;
		}
		if (action == CLEANSE || action == HURRICANE) {
			// Stand still for the cleanse and the hurricane wind-up.
			if (action == CLEANSE || time < HURRICANE_WINDUP) {
				this.getNavigation().stop();
				this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
				this.setXxa(0.0F);
				this.setZza(0.0F);
			}
			if (action == CLEANSE) {
				// Strip lasting harmful magic from nearby allies and from herself.
				if (time == HURRICANE_WINDUP) {
					for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
							this.getBoundingBox().inflate(5.0D), this::canCleanse)) {
						CloverDemonDestroyerHandler.severLastingMagic(ally, false);
						// Iterates over a copy because removeEffect changes the active effect
						// collection during the loop.
						for (MobEffectInstance effect : java.util.List.copyOf(ally.getActiveEffects()))
							if (harmfulMagic(effect))
								ally.removeEffect(effect.getEffect());
						CloverDemonDestroyerHandler.spawnCleanseEffect(level, ally);
					}
					CloverBlackCocoonServerHandler.spawnNullificationFlash(level,
							this.position().add(0.0D, 1.0D, 0.0D));
					this.playSound(SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.55F);
				}
				if (time >= 30) {
					this.equip(false);
					this.finishAction(16);
				}
				return true;
			}
			// Leaving the black form mid-hurricane cancels it from inside the action as well as
			// from tick.
			if (!this.isBlackForm()) {
				this.stopHurricane();
				this.finishAction(20);
				return true;
			}
			if (time == HURRICANE_WINDUP) {
				this.hurricaneVisual = true;
				this.sendHurricane(HURRICANE_TICKS);
				this.playSound(SoundEvents.WITHER_AMBIENT, 1.0F, 0.65F);
			}
			// Active window is ticks 12 to 71; during it she chases the target until within 1.8
			// blocks.
			if (time >= HURRICANE_WINDUP && time < HURRICANE_WINDUP + HURRICANE_TICKS) {
				if (this.canFight(target) && this.distanceTo(target) > 1.8D)
					this.getNavigation().moveTo(target, 1.0D);
				else
					this.getNavigation().stop();
				// The hurricane cuts hostile dispellable magic within range.
				for (Entity magic : level.getEntities(this,
						this.getBoundingBox().inflate(5.0D, 4.0D, 5.0D),
						CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
					UUID owner = CloverProjectileInteractions.owner(magic);
					Entity ownerEntity = owner == null ? null : level.getEntity(owner);
					if (ownerEntity == this || ownerEntity != null && this.isAlliedTo(ownerEntity))
						continue;
					// The 5-by-4-by-5 search box is narrowed to a 6-block sphere (36 squared) with
					// line of sight.
					if (magic.distanceToSqr(this) > 36.0D || !this.hasLineOfSight(magic))
						continue;
					CloverAntiMagicWeaponCutHandler.cut(level, this, magic);
				}
				// Damage pulses on ticks 12, 22, 32, 42, 52 and 62, giving six pulses per
				// hurricane.
				if ((time - HURRICANE_WINDUP) % 10 == 0) {
					for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
							this.getBoundingBox().inflate(4.5D, 3.0D, 4.5D), this::canDamageTarget)) {
						Vec3 delta = victim.position().subtract(this.position());
						if (delta.horizontalDistanceSqr() > 4.5D * 4.5D || Math.abs(delta.y) > 3.0D)
							continue;
						if (this.hasLineOfSight(victim) && victim.hurt(this.damageSources().mobAttack(this),
								(float) (3.0D * this.combatDamageScale()))) {
							// The added push is perpendicular to the outward direction, which
							// swirls victims around her. A victim due east, with push (1, 0, 0),
							// gets (0, 0.08, 0.3), so it is moved toward positive z and lifted
							// slightly, after its own motion is halved.
							Vec3 push = delta.multiply(1.0D, 0.0D, 1.0D).normalize();
							victim.setDeltaMovement(victim.getDeltaMovement().scale(0.5D)
									.add(-push.z * 0.3D, 0.08D, push.x * 0.3D));
							// Marks the velocity change so it is sent to the client.
							victim.hurtMarked = true;
							this.setLastHurtMob(victim);
						}
					}
					this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.65F);
				}
			}
			// On tick 72 the visual is stopped and the Dweller removed.
			if (time >= HURRICANE_WINDUP + HURRICANE_TICKS) {
				this.stopHurricane();
				this.finishAction(24);
			}
			return true;
		}
		return super.tickVariantAction(level, target, action, time);
	}

	private boolean canCleanse(LivingEntity ally) {
		// Includes herself; 25.0 is 5 blocks squared, matching the 5-block search box used by both
		// callers.
		return ally.isAlive() && (ally == this || this.isAlliedTo(ally))
				&& this.distanceToSqr(ally) <= 25.0D && this.hasLineOfSight(ally);
	}

	/**
	 * Harmful effects count only if infinite, lasting at least 6000 ticks, or registered in the
	 * ixnetix namespace. ANTI_MAGIC is never stripped.
	 */
	private static boolean harmfulMagic(MobEffectInstance effect) {
		if (effect.getEffect().is(IxnetixModMobEffects.ANTI_MAGIC))
			return false;
		// A vanilla harmful effect with 200 ticks left is skipped, while the same effect at 6000
		// ticks or with infinite duration is stripped.
		return effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
				&& (effect.isInfiniteDuration() || effect.getDuration() >= 6000
						|| effect.getEffect().unwrapKey()
								.map(k -> k.location().getNamespace().equals("ixnetix")).orElse(false));
	}

	/**
	 * Also counts an ally as cursed if its persistent data holds any key with the
	 * ixnetix_magic_curse_ prefix, even without a matching effect.
	 */
	private boolean hasCursedAlly(ServerLevel level) {
		for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
				this.getBoundingBox().inflate(5.0D), this::canCleanse)) {
			if (ally.getActiveEffects().stream().anyMatch(AstaElfReincarnationEntity::harmfulMagic))
				return true;
			if (ally.getPersistentData().getAllKeys().stream().anyMatch(k -> k.startsWith(
					"ixnetix_magic_curse_")))
				return true;
		}
		return false;
	}

	/**
	 * Sent to every player tracking her; a duration of 0 acts as the stop signal from
	 * stopHurricane.
	 */
	private void sendHurricane(int duration) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(this,
				new CloverBlackHurricaneVisualPayload(this.getUUID(), this.getX(), this.getY(), this.getZ(),
						duration, this.getId()));
	}

	private void stopHurricane() {
		if (this.hurricaneVisual) {
			this.sendHurricane(0);
			this.hurricaneVisual = false;
		}
		if (this.combatAction() == HURRICANE)
			this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
	}

	private void restoreDivider() {
		// Only swaps back if the Black Divider is actually in the main hand, so calling this more
		// than once is harmless.
		if (this.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get()))
			this.equip(false);
	}

	@Override
	public AntiMagicSwordProjectileEntity throwSword() {
		// No sword throw while any of the three special actions runs.
		return this.combatAction() == HURRICANE || this.combatAction() == CLEANSE || this.combatAction() == ELF_DIVIDER
				? null : super.throwSword();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("ElfDividerCooldown", this.elfDividerCooldown);
		// Only the fact that an action was active is saved, so that temporary equipment can be
		// undone on load; the action itself is not resumed.
		tag.putBoolean("ElfDividerActive", this.combatAction() == ELF_DIVIDER);
		tag.putInt("ElfHurricaneCooldown", this.hurricaneCooldown);
		tag.putInt("ElfCleanseCooldown", this.cleanseCooldown);
		tag.putBoolean("ElfHurricane", this.combatAction() == HURRICANE);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Negative saved cooldowns are clamped to zero; a missing key reads as 0.
		this.elfDividerCooldown = Math.max(0, tag.getInt("ElfDividerCooldown"));
		if (tag.getBoolean("ElfDividerActive"))
			this.restoreDivider();
		this.hurricaneCooldown = Math.max(0, tag.getInt("ElfHurricaneCooldown"));
		this.cleanseCooldown = Math.max(0, tag.getInt("ElfCleanseCooldown"));
		// A freshly loaded entity has sent no visual, so no stop packet is owed.
		this.hurricaneVisual = false;
		// A hurricane saved mid-run would otherwise leave the temporary Dweller in the off hand.
		if (tag.getBoolean("ElfHurricane"))
			this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any existing ground placement rule; the predicate handed to
		// CloverCharacterSpawning.check matches any AstaEntity.
		event.register(IxnetixModEntities.ASTA_ELF_REINCARNATION.get(),
				SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random,
						entity -> entity instanceof AstaEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Base stats for this variant: 240 health, 12 armor and 14 attack damage, with a step
		// height of one full block.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 240.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.34D).add(Attributes.ARMOR, 12.0D)
				.add(Attributes.ARMOR_TOUGHNESS, 1.0D).add(Attributes.ATTACK_DAMAGE, 14.0D)
				.add(Attributes.FOLLOW_RANGE, 36.0D).add(Attributes.KNOCKBACK_RESISTANCE, 0.4D)
				.add(Attributes.STEP_HEIGHT, 1.0D);
	}
}
