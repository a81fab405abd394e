/*
 * Spawns and drives a water spirit that floats beside a living host and mirrors its turning
 * without AI, gravity or physics. manifest creates the entity, binds the host, picks the small
 * familiar or large real form from the host's progression data, and places it at the anchor point.
 * Each server tick re-checks whether the host may still manifest, discards the spirit if not, and
 * otherwise eases it toward the anchor and emits water particles. A manifested spirit cannot be
 * hurt or picked, and one bound to a host is not saved with the world.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class UndineEntity extends PathfinderMob {
	/**
	 * Base SCALE attribute values for the two forms; isFamiliarForm tells them apart only by
	 * comparing the scale with 1, so the familiar value must stay below 1 and the real one at or
	 * above it.
	 */
	private static final double REAL_SCALE = 2.4D;
	private static final double FAMILIAR_SCALE = 0.21D;
	/**
	 * Synced flag set only by manifest; while true, hurt and isPickable both return false.
	 */
	private static final EntityDataAccessor<Boolean> MANIFESTED = SynchedEntityData.defineId(UndineEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Set only by manifest; while null, tick stops after the base tick and shouldBeSaved may
	 * return true.
	 */
	private LivingEntity host;

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * The spirit hangs in the air, runs no goals and is never despawned for distance; all its
	 * movement comes from tick copying the host.
	 */
	public UndineEntity(EntityType<UndineEntity> type, Level level) {
		super(type, level);
		setNoGravity(true);
		setNoAi(true);
		setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(MANIFESTED, false);
	}

	public boolean isManifested() {
		return entityData.get(MANIFESTED);
	}

	public void setFamiliarForm(boolean familiar) {
		getAttribute(Attributes.SCALE).setBaseValue(familiar ? FAMILIAR_SCALE : REAL_SCALE);
	}

	public boolean isFamiliarForm() {
		// Reads the live scale, so it reflects the last setFamiliarForm call or the REAL_SCALE
		// default from createAttributes when none was made.
		return getScale() < 1F;
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return EntityDimensions.scalable(1F, 2.5F);
	}

	/**
	 * Returns null if the entity type cannot create an instance or the level refuses to add it.
	 * The form must be chosen before anchor runs, because anchor reads the current scale. Only a
	 * player host consults CloverSpiritData; any other host keeps the REAL_SCALE default and
	 * therefore the real form.
	 */
	public static UndineEntity manifest(LivingEntity host, ServerLevel level) {
		UndineEntity undine = ((EntityType<UndineEntity>) IxnetixModEntities.UNDINE.get()).create(level);
		if (undine == null) {
			return null;
		}

		undine.host = host;
		undine.entityData.set(MANIFESTED, true);
		undine.noPhysics = true;
		if (host instanceof ServerPlayer player) {
			boolean real = CloverSpiritData.get(level.getServer()).realUndineForm(player.getUUID());
			undine.setFamiliarForm(!real);
		}
		Vec3 position = undine.anchor();
		undine.moveTo(position.x, position.y, position.z, host.getYRot(), 0);
		return level.addFreshEntity(undine) ? undine : null;
	}

	/**
	 * The side vector is the body yaw turned 90 degrees and back is the reverse of facing.
	 * Familiar form sits 0.95 to the side, 0.20 behind and at 68% of eye height, e.g. about 1.10
	 * up for a standing player with 1.62 eye height; real form stands 3.25 aside and 1.15 behind
	 * at ground level.
	 */
	private Vec3 anchor() {
		Vec3 side = Vec3.directionFromRotation(0, host.yBodyRot + 90F);
		Vec3 back = Vec3.directionFromRotation(0, host.yBodyRot).scale(-1.0D);
		if (isFamiliarForm()) {
			return host.position().add(side.scale(0.95D)).add(back.scale(0.20D)).add(0.0D, host.getEyeHeight() * 0.68D, 0.0D);
		}
		return host.position().add(side.scale(3.25D)).add(back.scale(1.15D));
	}

	/**
	 * Fails when the host is gone, dead or in another level; players then defer to
	 * CloverSpiritServerHandler, and the only other host kind that passes is a
	 * NoelleSpadeRaidEntity that reports invokesUndine.
	 */
	private boolean hostCanManifest() {
		if (host.isRemoved() || !host.isAlive() || host.level() != level()) {
			return false;
		}
		if (host instanceof ServerPlayer player) {
			return CloverSpiritServerHandler.canManifestUndine(player);
		}
		return host instanceof NoelleSpadeRaidEntity noelle && noelle.invokesUndine();
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel serverLevel) || host == null) {
			return;
		}
		if (!hostCanManifest()) {
			discard();
			return;
		}

		Vec3 expected = anchor();
		// 64 is 8 blocks squared: beyond 8 blocks the spirit snaps to the anchor, otherwise it
		// closes 32% of the remaining gap per tick, so a 5-block gap shrinks to 3.4 after one
		// tick.
		setPos(distanceToSqr(expected) > 64D ? expected : position().lerp(expected, 0.32D));
		setYRot(host.yBodyRot);
		setYBodyRot(getYRot());
		setYHeadRot(host.getYHeadRot());
		setXRot(host.getXRot() * 0.45F);
		// Every 5th tick, three drops whose height offset and spread grow with scale, so the
		// familiar form's cloud is about a tenth the size of the real one's.
		if (tickCount % 5 == 0) {
			float scale = getScale();
			serverLevel.sendParticles(ParticleTypes.FALLING_WATER, getX(), getY() + 0.45D * scale, getZ(),
					3, 0.34D * scale, 0.18D * scale, 0.34D * scale, 0.0D);
		}
	}

	@Override
	public boolean isPushedByFluid() {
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
	public boolean isPickable() {
		return !isManifested() && super.isPickable();
	}

	@Override
	public boolean shouldBeSaved() {
		// Only an unbound spirit can be written to disk; a bound one vanishes on unload, since
		// manifest is what sets the host.
		return host == null && super.shouldBeSaved();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Manifested spirits ignore all damage; only an unbound one reaches the normal damage
		// handling.
		return !isManifested() && super.hurt(source, amount);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createMobAttributes()
				.add(Attributes.MAX_HEALTH, 40D)
				.add(Attributes.SCALE, REAL_SCALE);
	}
}
