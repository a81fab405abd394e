/*
 * Implements a small floating marker mob with no AI, gravity, physics, collisions or saving, that
 * stays bound to one owner and hovers over them. It survives only while its owner is a
 * VanessaEnotecaEntity that still claims it, or a server player the red-thread handler says owns
 * it, in the same level; otherwise it removes itself. touch briefly moves it to the side of
 * another entity and bumps a synced pulse counter, and damage is never applied but either removes
 * it or is forwarded to the red-thread handler.
 */
package net.ixnetix.entity;

import java.util.Optional;
import java.util.UUID;

import net.ixnetix.network.CloverRedThreadOfFate;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class RougeEntity extends Monster {
	/**
	 * Synced to clients: the owner's UUID, the entity id currently touched (-1 for none) and a
	 * counter that rises by one per touch.
	 */
	private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(RougeEntity.class, EntityDataSerializers.OPTIONAL_UUID);
	private static final EntityDataAccessor<Integer> TOUCH = SynchedEntityData.defineId(RougeEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PULSE = SynchedEntityData.defineId(RougeEntity.class, EntityDataSerializers.INT);
	/**
	 * Server-side tick count at which the current touch ends; not synced, starting at 0 so the
	 * marker follows its owner until the first touch.
	 */
	private int touchingUntil;

	public RougeEntity(EntityType<RougeEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setNoAi(true);
		this.setNoGravity(true);
		this.noPhysics = true;
		this.setCanPickUpLoot(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(OWNER, Optional.empty());
		builder.define(TOUCH, -1);
		builder.define(PULSE, 0);
	}

	@Override
	protected void registerGoals() {
	}

	public UUID ownerId() {
		return entityData.get(OWNER).orElse(null);
	}

	public int touchingId() {
		return entityData.get(TOUCH);
	}

	public int pulse() {
		return entityData.get(PULSE);
	}

	public void bind(LivingEntity owner) {
		entityData.set(OWNER, Optional.of(owner.getUUID()));
	}

	/**
	 * Each call restarts a 12-tick touch window; incrementing PULSE lets clients notice a new
	 * touch even on the same target.
	 */
	public void touch(LivingEntity target) {
		entityData.set(TOUCH, target.getId());
		entityData.set(PULSE, pulse() + 1);
		touchingUntil = tickCount + 12;
	}

	@Override
	public void tick() {
		super.tick();
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0;
		if (level().isClientSide())
			return;
		// Owner checks run on the server only; an unclaimed Vanessa owner, a missing owner, one in
		// another level or one that is neither a Vanessa nor an owning player all discard the
		// marker.
		Entity owner = ownerId() == null ? null : ((ServerLevel) level()).getEntity(ownerId());
		if (owner instanceof VanessaEnotecaEntity v && !v.ownsRouge(this)) {
			discard();
			return;
		}
		if (owner == null || owner.level() != level() || !(owner instanceof VanessaEnotecaEntity)
				&& !(owner instanceof ServerPlayer p && CloverRedThreadOfFate.owns(p, this))) {
			discard();
			return;
		}
		// While the touch window is open the marker tracks the touched entity, falling back to the
		// owner if that entity is gone.
		var target = tickCount < touchingUntil ? level().getEntity(touchingId()) : owner;
		if (target == null || target.isRemoved())
			target = owner;
		// Horizontal direction 90 degrees from the owner's facing; a touched target gets an offset
		// of its width times 0.65 plus 0.15, so a 0.6-wide target puts the marker 0.54 blocks
		// aside at half its height, while over the owner it sits at head height with a small bob.
		var side = Vec3.directionFromRotation(0, owner.getYRot() + 90);
		var at = target.position().add(side.scale(target == owner ? 0 : target.getBbWidth() * .65 + .15))
				.add(0, target.getBbHeight() * (target == owner ? 1 : .5) + .035 * Math.sin(tickCount * .15) + .02, 0);
		// Snaps when more than 16 blocks away (256 squared), otherwise eases 60 percent toward the
		// owner or 70 percent toward a touched target each tick.
		setPos(distanceToSqr(at) > 256 ? at : position().lerp(at, target == owner ? .6 : .7));
		setYRot(owner.getYRot());
		setYBodyRot(getYRot());
		setYHeadRot(getYRot());
		// Clears the synced touch id once the window ends so clients stop showing it.
		if (tickCount >= touchingUntil && touchingId() != -1)
			entityData.set(TOUCH, -1);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (level() instanceof ServerLevel server && ownerId() != null) {
			if (server.getEntity(ownerId()) instanceof VanessaEnotecaEntity) {
				if (CloverRedThreadOfFate.antiMagic(source) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
					discard();
			} else
				CloverRedThreadOfFate.hitRouge(this, source, amount);
		}
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith() {
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	public static void init(RegisterSpawnPlacementsEvent e) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 10)
				.add(Attributes.MOVEMENT_SPEED, 0)
				.add(Attributes.ATTACK_DAMAGE, 0)
				.add(Attributes.FOLLOW_RANGE, 16)
				.add(Attributes.STEP_HEIGHT, .6);
	}
}
