/*
 * Defines a three-seat vehicle built on BroomEntityEntity, overriding its hooks for seat
 * placement, speed multiplier, item, name and flame exhaust particles. Each tick resets a fixed
 * 1.6 by 0.75 bounding box around the current position.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class CrazyCycloneEntityEntity extends BroomEntityEntity {
	private static final float HITBOX_WIDTH = 1.6F;
	private static final float HITBOX_HEIGHT = 0.75F;
	private static final double FRONT_RIDERS_Y = -0.25D;
	private static final double REAR_RIDER_Y = -0.12D;
	private static final double DRIVER_SEAT_Z = 0.35D;
	private static final double SECOND_SEAT_Z = -0.25D;
	private static final double THIRD_SEAT_Z = -0.85D;

	public CrazyCycloneEntityEntity(EntityType<CrazyCycloneEntityEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public void tick() {
		// The box is rebuilt both before and after the base tick, so a position change made during
		// super.tick still ends with the fixed-size box.
		this.enforceVehicleHitbox();
		super.tick();
		this.enforceVehicleHitbox();
	}

	@Override
	protected int maximumPassengers() {
		return 3;
	}

	@Override
	protected double seatZOffset(int seatIndex) {
		// Index 0 is the driver and 1 the second seat; index 2 and any higher index fall to the
		// rearmost seat.
		return switch (seatIndex) {
			case 0 -> DRIVER_SEAT_Z;
			case 1 -> SECOND_SEAT_Z;
			default -> THIRD_SEAT_Z;
		};
	}

	@Override
	protected double riderYOffset(int seatIndex) {
		// Seats 0 and 1 sit lower, at -0.25, than seat 2, at -0.12.
		return seatIndex <= 1 ? FRONT_RIDERS_Y : REAR_RIDER_Y;
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The eye height is half the hitbox height, which is 0.375.
		return EntityDimensions.scalable(HITBOX_WIDTH, HITBOX_HEIGHT).withEyeHeight(HITBOX_HEIGHT / 2.0F);
	}

	private void enforceVehicleHitbox() {
		double halfWidth = HITBOX_WIDTH / 2.0D;
		// The box is centred on X and Z and rises from the feet; for example, at x = 10 it spans
		// 9.2 to 10.8.
		this.setBoundingBox(new AABB(
			this.getX() - halfWidth,
			this.getY(),
			this.getZ() - halfWidth,
			this.getX() + halfWidth,
			this.getY() + HITBOX_HEIGHT,
			this.getZ() + halfWidth
		));
	}

	@Override
	protected double vehicleBaseSpeedMultiplier() {
		return 1.5D;
	}

	@Override
	protected Item vehicleItem() {
		return IxnetixModItems.CRAZY_CYCLONE.get();
	}

	@Override
	protected String vehicleName() {
		return "Crazy Cyclone";
	}

	@Override
	protected int boostParticleInterval() {
		return 2;
	}

	@Override
	protected void spawnBoostParticles(ServerLevel serverLevel, Vec3 forward) {
		// The exhaust point sits 1.25 blocks behind along forward and 0.08 lower; for example,
		// position (0, 64, 0) with forward (0, 0, 1) gives (0, 63.92, -1.25).
		Vec3 exhaust = this.position().subtract(forward.scale(1.25D)).add(0.0D, -0.08D, 0.0D);
		serverLevel.sendParticles(ParticleTypes.FLAME, exhaust.x, exhaust.y, exhaust.z, 5, 0.16D, 0.08D, 0.16D, 0.025D);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.0D);
		builder = builder.add(Attributes.MAX_HEALTH, 250.0D);
		builder = builder.add(Attributes.ARMOR, 0.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 0.0D);
		// A step height of 1.0 lets the vehicle step up full one-block ledges.
		builder = builder.add(Attributes.STEP_HEIGHT, 1.0D);
		return builder;
	}
}
