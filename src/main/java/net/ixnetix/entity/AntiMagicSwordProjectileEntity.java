/*
 * A thrown sword projectile built on the vanilla arrow, carrying a synced one-item copy of the
 * sword whose item type sets its base damage. After a throw it flies, sticks in blocks, cuts
 * through or bounces off entities. startReturning switches it to a homing flight back to its owner
 * with physics off, and it is handed back once within pickup range. Two modes change this flow:
 * satellite mode (a Liebe index of 0 or more), where the arrow tick is skipped and the server tick
 * goes to LiebeSwordCombat; and a pass that steers the sword toward a YunoFinalArcEntity. Synced
 * returning, grounded and outline-owner flags tell clients how to draw it.
 */
package net.ixnetix.entity;

import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverAntiMagicSwordThrowHandler;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverMagicConstructTargeting;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.ritual.LiebeSwordCombat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class AntiMagicSwordProjectileEntity extends AbstractArrow {

	// ── Liebe Sword mode ────────────────────────────────────
	private static final EntityDataAccessor<Integer> LIEBE_SWORD = SynchedEntityData.defineId(
			AntiMagicSwordProjectileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> LIEBE_SPIN = SynchedEntityData.defineId(
			AntiMagicSwordProjectileEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Client-side interpolation state: lerpTo stores the synced target pose and a step count, and
	 * tick closes 1/steps of the remaining gap each tick.
	 */
	private int liebeLerp;
	private double liebeX, liebeY, liebeZ;
	private float liebeYaw, liebePitch;

	/** Synced spin state of this Liebe Sword satellite. */
	public boolean liebeSpinning() {
		return entityData.get(LIEBE_SPIN);
	}

	public void setLiebeSpinning(boolean spin) {
		entityData.set(LIEBE_SPIN, spin);
	}

	public int liebeSwordIndex() {
		return entityData.get(LIEBE_SWORD);
	}

	/**
	 * Brand this projectile as a Liebe Sword satellite. {@code origin} is stored in the
	 * persistent custom data.
	 */
	public void configureLiebeSword(int index, Vec3 origin) {
		// The default index of -1 means an ordinary thrown sword; any value of 0 or more switches
		// tick, lerpTo and startReturning to satellite behaviour.
		this.entityData.set(LIEBE_SWORD, index);
		this.setNoGravity(true);
		this.setNoPhysics(true);
		// The origin is kept in persistent data rather than synced data, so only the server sees
		// it and it is saved with the entity.
		CompoundTag data = this.getPersistentData();
		data.putDouble("liebe_origin_x", origin.x);
		data.putDouble("liebe_origin_y", origin.y);
		data.putDouble("liebe_origin_z", origin.z);
	}

	/** Satellites interpolate toward the synced position in tick() instead of using the default lerp. */
	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
		// Non-satellites keep the vanilla interpolation.
		if (this.liebeSwordIndex() < 0) {
			super.lerpTo(x, y, z, yRot, xRot, steps);
			return;
		}
		this.liebeX = x;
		this.liebeY = y;
		this.liebeZ = z;
		this.liebeYaw = yRot;
		this.liebePitch = xRot;
		// The step count is clamped to at least 1, so tick's 1.0 / liebeLerp never divides by zero
		// and a zero-step update snaps in a single tick.
		this.liebeLerp = Math.max(1, steps);
	}

	/** Catch the Slasher satellite (index 3) by interacting with it. */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		// Both sides report success, but only the server instance hands the catch to
		// LiebeSwordCombat.
		if (this.liebeSwordIndex() == 3) {
			if (player instanceof ServerPlayer serverPlayer)
				LiebeSwordCombat.catchSlasher(serverPlayer, this);
			return InteractionResult.sidedSuccess(this.level().isClientSide);
		}
		return super.interact(player, hand);
	}

	/**
	 * Synced one-item copy of the thrown sword, read by baseWeaponDamage, XP gain and saving.
	 */
	private static final EntityDataAccessor<ItemStack> SWORD_STACK = SynchedEntityData.defineId(
			AntiMagicSwordProjectileEntity.class,
			EntityDataSerializers.ITEM_STACK
	);
	private static final EntityDataAccessor<Boolean> RETURNING = SynchedEntityData.defineId(
			AntiMagicSwordProjectileEntity.class,
			EntityDataSerializers.BOOLEAN
	);
	private static final EntityDataAccessor<Boolean> GROUNDED = SynchedEntityData.defineId(
			AntiMagicSwordProjectileEntity.class,
			EntityDataSerializers.BOOLEAN
	);
	/**
	 * UUID of the player owner who may see the outline; it stays empty for non-player owners.
	 */
	private static final EntityDataAccessor<java.util.Optional<UUID>> OUTLINE_OWNER = SynchedEntityData.defineId(
			AntiMagicSwordProjectileEntity.class,
			EntityDataSerializers.OPTIONAL_UUID
	);

	/**
	 * Maximum homing speed in blocks per tick; the pickup distance 2.25 is 1.5 blocks squared.
	 */
	private static final double RETURN_SPEED = 4.25;
	private static final double RETURN_PICKUP_DISTANCE_SQR = 2.25;
	/**
	 * Set at construction when the thrower is an AstaEntity and saved, so the despawn and recall
	 * rules still apply if the owner can't be resolved.
	 */
	private boolean astaThrown;
	private double astaDamageScale = 1.0;
	/**
	 * Together with the cooldown, this stops the same entity from being hit again for 8 ticks
	 * after a hit or a cut.
	 */
	private int lastHitEntityId = -1;
	private int lastHitCooldown;
	// Asta + Yuno / Final Arc — the sword is passed in flight to Yuno.
	private UUID passRecipient;

	/** True while this sword is being passed to Yuno. */
	public boolean handoffPending() {
		return passRecipient != null;
	}

	/** Returns true when this sword is being passed to Yuno specifically. */
	public boolean passingTo(YunoFinalArcEntity yuno) {
		return passRecipient != null && passRecipient.equals(yuno.getUUID());
	}

	/**
	 * Distance pass — thrown toward Yuno when the Final Arc Asta owner fights together with her.
	 */
	public void passTo(YunoFinalArcEntity yuno) {
		// The pass only starts when the owner is an AstaFinalArcEntity fighting together with this
		// Yuno; otherwise nothing changes.
		if (!(getOwner() instanceof AstaFinalArcEntity asta && asta.fightingTogether(yuno))) return;
		passRecipient = yuno.getUUID();
		setNoGravity(true);
		// Aims 0.35 below Yuno's eyes at speed 1.4 with no spread; tick keeps steering toward Yuno
		// afterwards.
		shoot(yuno.getX() - getX(), yuno.getEyeY() - 0.35 - getY(), yuno.getZ() - getZ(), 1.4F, 0.0F);
	}

	public AntiMagicSwordProjectileEntity(EntityType<? extends AntiMagicSwordProjectileEntity> entityType, Level world) {
		super(entityType, world);
		// Vanilla arrow pickup is disabled; the owner gets the sword back through playerTouch or
		// the return flight instead.
		this.pickup = AbstractArrow.Pickup.DISALLOWED;
	}

	public AntiMagicSwordProjectileEntity(Level world, LivingEntity owner, ItemStack sword) {
		super(IxnetixModEntities.ANTI_MAGIC_SWORD_PROJECTILE.get(), owner, world, sword.copyWithCount(1), null);
		// Asta-thrown swords are remembered so they skip despawn and need the Asta recall checks.
		this.astaThrown = owner instanceof AstaEntity;
		if (owner instanceof net.minecraft.world.entity.player.Player)
			this.entityData.set(OUTLINE_OWNER, java.util.Optional.of(owner.getUUID()));
		if (owner instanceof AstaEntity asta)
			this.astaDamageScale = asta.combatDamageScale();
		ItemStack stored = sword.copyWithCount(1);
		this.entityData.set(SWORD_STACK, stored);
		this.pickup = AbstractArrow.Pickup.DISALLOWED;
		this.setBaseDamage(baseWeaponDamage(stored) * this.astaDamageScale);
		// Throw power is stored only when the player uses anti magic and the sword maps to a slot;
		// onHitEntity multiplies damage by it.
		if (owner instanceof ServerPlayer player && CloverMagicServerHandler.usesAntiMagic(player)
				&& net.ixnetix.network.CloverAntiMagicDamage.swordSlot(stored) >= 0)
			this.getPersistentData().putFloat("ixnetix_anti_throw_power",
					net.ixnetix.network.CloverAntiMagicDamage.strength(player,
							net.ixnetix.network.CloverAntiMagicDamage.swordSlot(stored), 1.0));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(LIEBE_SWORD, -1);
		builder.define(LIEBE_SPIN, false);
		builder.define(SWORD_STACK, ItemStack.EMPTY);
		builder.define(RETURNING, false);
		builder.define(GROUNDED, false);
		builder.define(OUTLINE_OWNER, java.util.Optional.empty());
	}

	public boolean shouldOutlineFor(net.minecraft.world.entity.player.Player viewer) {
		// True only for the owning player, and only while the sword lies grounded and is not
		// flying back.
		return viewer != null
				&& !this.isRemoved()
				&& this.entityData.get(GROUNDED)
				&& !this.isReturning()
				&& this.entityData.get(OUTLINE_OWNER).filter(viewer.getUUID()::equals).isPresent();
	}

	public ItemStack swordStack() {
		// Returns a copy, so callers can't mutate the synced stack.
		return this.entityData.get(SWORD_STACK).copy();
	}

	public boolean isReturning() {
		return this.entityData.get(RETURNING);
	}

	public boolean isStuck() {
		return this.inGround;
	}

	public void startReturning() {
		if (liebeSwordIndex() >= 0)
			return; // Liebe Sword satellites never return
		if (handoffPending())
			return; // the sword is still being passed to Yuno
		// Returning is allowed when the sword was neither thrown by nor is owned by an AstaEntity,
		// or when the Asta owner can recall swords and owns this one. For example, a sword thrown
		// by an Asta whose canRecallSwords is false stays put.
		if (!(!astaThrown && !(getOwner() instanceof AstaEntity)
				|| getOwner() instanceof AstaEntity asta && asta.canRecallSwords() && asta.ownsThrownSword(this)))
			return;
		// Player owners must also still be able to use sword powers.
		if (getOwner() instanceof ServerPlayer player && !CloverAntiMagicSwordThrowHandler.canUseSwordPowers(player))
			return;
		this.entityData.set(RETURNING, true);
		// Clears the stuck state and turns physics off, so the sword leaves the ground and flies
		// through blocks on its way back.
		this.inGround = false;
		this.shakeTime = 0;
		this.setNoPhysics(true);
		this.hasImpulse = true;
	}

	@Override
	public void tick() {
		if (liebeSwordIndex() >= 0) {
			baseTick(); // satellites skip the arrow movement and collision logic
			if (level().isClientSide) {
				if (liebeLerp > 0) {
					// With three steps left it moves 1/3 of the gap, then 1/2, then the rest,
					// landing exactly on the target at the last step.
					double f = 1.0 / liebeLerp;
					setPos(Mth.lerp(f, getX(), liebeX), Mth.lerp(f, getY(), liebeY), Mth.lerp(f, getZ(), liebeZ));
					setYRot(Mth.rotLerp((float) f, getYRot(), liebeYaw));
					setXRot(Mth.rotLerp((float) f, getXRot(), liebePitch));
					liebeLerp--;
				}
			} else {
				LiebeSwordCombat.swordTick(this);
			}
			return;
		}
		if (this.lastHitCooldown > 0)
			this.lastHitCooldown--;
		Entity owner = getOwner();
		// The pass is steered only on the server.
		if (!level().isClientSide() && passRecipient != null && level() instanceof ServerLevel sl) {
			net.minecraft.world.entity.Entity recipient = sl.getEntity(passRecipient);
			// The pass is cancelled if the recipient is gone or not a Yuno, the owner no longer
			// fights together with it, more than 35 ticks have passed since spawn, or the sword is
			// stuck; the sword then falls and tries to return.
			if (!(recipient instanceof YunoFinalArcEntity yuno && owner instanceof AstaFinalArcEntity asta
					&& asta.fightingTogether(yuno) && tickCount <= 35 && !isStuck())) {
				passRecipient = null;
				setNoGravity(false);
				startReturning();
			} else {
				Vec3 to = yuno.getEyePosition().add(0, -0.35, 0).subtract(position());
				// Blends 25% of the way toward a speed-1.4 vector aimed at Yuno each tick, which
				// gives a gradual curve rather than a snap.
				setDeltaMovement(getDeltaMovement().lerp(to.normalize().scale(1.4), 0.25));
			}
		}
		// Cancels a return already in flight if the Asta owner loses the recall ability or
		// ownership.
		if (isReturning() && owner instanceof AstaEntity asta
				&& (!asta.canRecallSwords() || !asta.ownsThrownSword(this))) {
			this.entityData.set(RETURNING, false);
			this.setNoPhysics(false);
		}
		if (owner instanceof AstaEntity && !owner.isAlive()) {
			discard();
			return;
		}
		// A player's sword that the handler no longer treats as the current thrown sword is
		// discarded.
		if (!level().isClientSide() && owner instanceof ServerPlayer player
				&& !CloverAntiMagicSwordThrowHandler.isCurrentThrownSword(player, this)) {
			discard();
			return;
		}
		// Homing only runs while the owner is alive and in the same level.
		if (isReturning() && owner != null && owner.isAlive() && owner.level() == level()) {
			Vec3 target = owner.getEyePosition().subtract(0.0, 0.55, 0.0);
			Vec3 toOwner = target.subtract(position());
			// For an Asta owner, it stops only if retrieveSword accepts the sword; otherwise it
			// keeps homing.
			if (!level().isClientSide() && owner instanceof AstaEntity asta && toOwner.lengthSqr() <= RETURN_PICKUP_DISTANCE_SQR
					&& asta.retrieveSword(this))
				return;
			// A player owner within 1.5 blocks always gets the sword back through the handler.
			if (!level().isClientSide() && owner instanceof ServerPlayer player && toOwner.lengthSqr() <= RETURN_PICKUP_DISTANCE_SQR) {
				CloverAntiMagicSwordThrowHandler.retrieve(player, this);
				return;
			}
			if (toOwner.lengthSqr() > 1.0E-6) {
				// Speed is 30% of the distance, clamped to 0.85..4.25. At 10 blocks it is 3.0; at
				// 2 blocks 0.6 is raised to 0.85; at 20 blocks 6.0 is capped to 4.25.
				double speed = Math.min(RETURN_SPEED, Math.max(0.85, toOwner.length() * 0.30));
				this.setDeltaMovement(toOwner.normalize().scale(speed));
			}
			this.inGround = false;
			this.setNoPhysics(true);
			this.hasImpulse = true;
		}
		// Before the vanilla move, looks for the closest magic construct along this tick's motion;
		// if it is cut, the sword is placed 0.16 past the hit point and keeps flying.
		if (!level().isClientSide() && !isReturning() && level() instanceof ServerLevel sl) {
			Vec3 motion = this.getDeltaMovement();
			if (motion.lengthSqr() > 1.0E-6) {
				CloverMagicConstructTargeting.Hit hit = CloverMagicConstructTargeting.findClosest(sl, this, this.position(), motion, motion.length(), 12.0);
				if (hit != null && CloverAntiMagicWeaponCutHandler.cut(sl, this, hit.entity()))
					this.setPos(hit.position().add(motion.normalize().scale(0.16)));
			}
		}
		super.tick();
		// Re-aims the sword along its homing velocity after the vanilla tick.
		if (isReturning())
			pointTipAlongMovement();
		if (!level().isClientSide()) {
			// GROUNDED mirrors inGround for clients, which read it in shouldOutlineFor.
			this.entityData.set(GROUNDED, this.inGround);
			if (owner != null)
				this.entityData.set(OUTLINE_OWNER, owner instanceof net.minecraft.world.entity.player.Player
						? java.util.Optional.of(owner.getUUID()) : java.util.Optional.empty());
			// The glowing tag is cleared every server tick.
			if (this.isCurrentlyGlowing())
				this.setGlowingTag(false);
		}
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		// During a pass only the recipient can be hit.
		if (passRecipient != null)
			return entity.getUUID().equals(passRecipient);
		if (getOwner() instanceof AstaEntity asta && !asta.canDamageTarget(entity))
			return false;
		// The entity hit last is skipped until its cooldown runs out.
		return (entity.getId() != this.lastHitEntityId || this.lastHitCooldown <= 0) && super.canHitEntity(entity);
	}

	@Override
	protected void onHitEntity(EntityHitResult hitResult) {
		net.minecraft.world.entity.Entity hit = hitResult.getEntity();
		// A bandit riding a broom takes the hit instead of the broom.
		if (hit instanceof net.ixnetix.entity.BroomEntityEntity
				&& hit.getFirstPassenger() instanceof net.ixnetix.entity.BanditEntity rider)
			hit = rider;
		if (passRecipient != null) {
			// A successful catch by Yuno removes the sword.
			if (!level().isClientSide() && hit instanceof YunoFinalArcEntity yuno && yuno.catchDweller(this)) {
				discard(); // caught by Yuno
				return;
			}
			// Wrong body was hit; drop the pass and let the sword return normally.
			passRecipient = null;
			setNoGravity(false);
			startReturning();
			return;
		}
		Entity owner = getOwner();
		Vec3 impact = this.getDeltaMovement();
		// A cut lets the sword pass through the entity: it moves 0.16 beyond the hit point and
		// keeps its velocity.
		if (!level().isClientSide() && level() instanceof ServerLevel sl && CloverAntiMagicWeaponCutHandler.cut(sl, this, hit)) {
			this.lastHitEntityId = hit.getId();
			this.lastHitCooldown = 8;
			Vec3 dir = impact.lengthSqr() > 1.0E-6 ? impact.normalize() : Vec3.ZERO;
			this.setPos(hitResult.getLocation().add(dir.scale(0.16)));
			this.setDeltaMovement(impact);
			this.inGround = false;
			this.hasImpulse = true;
			return;
		}
		DamageSource source = this.damageSources().arrow(this, owner == null ? this : owner);
		// Damage scales with speed / 1.1, clamped to 0.5..2.25. At speed 2.2 the factor is 2.0, so
		// a Demon Slayer with base 8 deals 16.
		float velocityDamage = Mth.clamp((float) (impact.length() / 1.1), 0.5F, 2.25F);
		float damage = (float) this.getBaseDamage() * velocityDamage;
		if (this.getPersistentData().contains("ixnetix_anti_throw_power")) {
			damage *= this.getPersistentData().getFloat("ixnetix_anti_throw_power");
			source = net.ixnetix.network.CloverAntiMagicDamage.scaled(source);
		}
		boolean damaged = hit.hurt(source, damage);
		if (damaged && owner instanceof ServerPlayer player) CloverSpellProgressionData.addSwordHitXp(player, this.swordStack());
		if (owner instanceof LivingEntity livingOwner)
			livingOwner.setLastHurtMob(hit);

		this.lastHitEntityId = hit.getId();
		this.lastHitCooldown = 8;
		Vec3 dir = impact.lengthSqr() > 1.0E-6 ? impact.normalize() : Vec3.ZERO;
		// If the target died, the sword carries on at full velocity from just before the hit point
		// instead of bouncing.
		if (damaged && !hit.isAlive()) {
			this.setPos(hitResult.getLocation().subtract(dir.scale(0.025)));
			this.setDeltaMovement(impact);
			this.inGround = false;
			this.setNoPhysics(false);
			this.hasImpulse = true;
			this.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.15F, 0.72F + this.random.nextFloat() * 0.12F);
			return;
		}
		// Otherwise it bounces back at 8% speed with a small lift. An impact of (0, 0, 2) becomes
		// (0, 0.06, -0.16); with no motion it just rises 0.10.
		Vec3 reversed = impact.lengthSqr() > 1.0E-6 ? impact.scale(-0.08).add(0.0, 0.06, 0.0) : new Vec3(0.0, 0.10, 0.0);
		this.setPos(hitResult.getLocation().subtract(dir.scale(0.12)));
		this.setDeltaMovement(reversed);
		this.inGround = false;
		this.setNoPhysics(false);
		this.hasImpulse = true;
		this.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.72F + this.random.nextFloat() * 0.12F);
	}

	@Override
	protected SoundEvent getDefaultHitGroundSoundEvent() {
		return SoundEvents.ANVIL_PLACE;
	}

	@Override
	public void playerTouch(Player player) {
		// The owner picks the sword up by touching it, but only after 5 ticks, so it isn't caught
		// again right when thrown.
		if (!level().isClientSide() && tickCount > 5 && player instanceof ServerPlayer serverPlayer && getOwner() == player)
			CloverAntiMagicSwordThrowHandler.retrieve(serverPlayer, this);
	}

	@Override
	public boolean isPickable() {
		return !this.isRemoved();
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return ItemStack.EMPTY;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("LiebeSword", this.liebeSwordIndex());
		ItemStack sword = this.swordStack();
		if (!sword.isEmpty())
			tag.put("AntiMagicSword", sword.save(registryAccess(), new CompoundTag()));
		tag.putBoolean("Returning", this.isReturning());
		// Only the fact that a pass was pending is saved, not the recipient.
		tag.putBoolean("DwellerPass", this.handoffPending());
		tag.putBoolean("AstaThrown", this.astaThrown);
		tag.putDouble("AstaDamageScale", this.astaDamageScale);
		this.entityData.get(OUTLINE_OWNER).ifPresent(id -> tag.putUUID("SwordOutlineOwner", id));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.contains("LiebeSword")) {
			this.entityData.set(LIEBE_SWORD, tag.getInt("LiebeSword"));
			if (liebeSwordIndex() >= 0) {
				setNoGravity(true);
				setNoPhysics(true);
			}
		}
		if (tag.contains("AntiMagicSword", Tag.TAG_COMPOUND)) {
			ItemStack.parse(registryAccess(), tag.getCompound("AntiMagicSword"))
					.ifPresent(sword -> this.entityData.set(SWORD_STACK, sword));
		}
		this.astaThrown = tag.getBoolean("AstaThrown");
		this.passRecipient = null; // a pending handoff never survives a save/load
		if (tag.getBoolean("DwellerPass"))
			this.setNoGravity(false); // the cancelled pass falls normally
		// The outline owner is restored only for swords not thrown by Asta.
		this.entityData.set(OUTLINE_OWNER, !astaThrown && tag.hasUUID("SwordOutlineOwner")
				? java.util.Optional.of(tag.getUUID("SwordOutlineOwner")) : java.util.Optional.empty());
		this.entityData.set(GROUNDED, this.inGround);
		this.setGlowingTag(false);
		// The damage scale is clamped to non-negative and defaults to 1.0 when absent; base damage
		// is then rebuilt from the loaded sword and scale.
		this.astaDamageScale = tag.contains("AstaDamageScale") ? Math.max(0.0, tag.getDouble("AstaDamageScale")) : 1.0;
		this.entityData.set(RETURNING, tag.getBoolean("Returning"));
		ItemStack sword = this.swordStack();
		if (!sword.isEmpty())
			this.setBaseDamage(baseWeaponDamage(sword) * this.astaDamageScale);
	}

	@Override
	protected void tickDespawn() {
		// Swords thrown by or owned by an AstaEntity never despawn through the arrow timer.
		if (!astaThrown && !(getOwner() instanceof AstaEntity))
			super.tickDespawn();
	}

	private void pointTipAlongMovement() {
		Vec3 velocity = this.getDeltaMovement();
		if (velocity.lengthSqr() <= 1.0E-6)
			return;

		double horizontal = velocity.horizontalDistance();
		// Yaw comes from atan2(x, z) and pitch from the vertical against the horizontal speed,
		// both converted to degrees.
		this.setYRot((float) (Math.atan2(velocity.x, velocity.z) * 180.0 / Math.PI));
		this.setXRot((float) (Math.atan2(velocity.y, horizontal) * 180.0 / Math.PI));
	}

	private static double baseWeaponDamage(ItemStack sword) {
		// Each known sword has a fixed base damage; any other item gives 1.0.
		if (sword.is(IxnetixModItems.DEMON_SLAYER.get()))
			return 8.0;
		if (sword.is(IxnetixModItems.DEMON_DWELLER.get()))
			return 6.0;
		if (sword.is(IxnetixModItems.DEMON_DESTROYER.get()))
			return 5.0;
		if (sword.is(IxnetixModItems.DEMON_SLASHER.get()))
			return 7.0;
		return 1.0;
	}
}
