/*
 * Adds a client-synced companion flag to a monster base class. makeCompanion sets the flag, and
 * every override below checks it, so a companion drops out of picking, pushing, collision, enemy
 * selection, saving and peaceful despawn, and ignores all damage.
 */
package net.ixnetix.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Twin devil that can be turned into an inert, invulnerable companion without AI, gravity or collision. */
public abstract class CloverTwinDevilEntity extends Monster {
	/**
	 * Synced entity data so client and server share the flag; it starts false in
	 * defineSynchedData.
	 */
	private static final EntityDataAccessor<Boolean> COMPANION =
			SynchedEntityData.defineId(CloverTwinDevilEntity.class, EntityDataSerializers.BOOLEAN);

	protected CloverTwinDevilEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(COMPANION, false);
	}

	/**
	 * One-way: nothing shown clears the flag or restores AI, gravity or physics.
	 */
	public void makeCompanion() {
		entityData.set(COMPANION, true);
		setNoAi(true);
		setNoGravity(true);
		noPhysics = true;
		setSilent(true);
	}

	public boolean isCompanion() {
		return entityData.get(COMPANION);
	}

	@Override public boolean isPickable() { return !isCompanion() && super.isPickable(); }
	@Override public boolean isPushable() { return !isCompanion() && super.isPushable(); }
	@Override public boolean canBeCollidedWith() { return !isCompanion() && super.canBeCollidedWith(); }
	@Override public boolean canCollideWith(Entity entity) { return !isCompanion() && super.canCollideWith(entity); }
	@Override public boolean canBeSeenAsEnemy() { return !isCompanion() && super.canBeSeenAsEnemy(); }
	/**
	 * A companion is left out of saving and is never despawned on peaceful difficulty.
	 */
	@Override public boolean shouldBeSaved() { return !isCompanion() && super.shouldBeSaved(); }
	@Override protected boolean shouldDespawnInPeaceful() { return !isCompanion() && super.shouldDespawnInPeaceful(); }
	@Override public boolean isInvulnerableTo(DamageSource source) { return isCompanion() || super.isInvulnerableTo(source); }
}
