/*
 * Walks a line of crystals along the ground from the caster, damaging enemies at each one. cast
 * spawns a root crystal one block ahead and stores the march state in its persistent data. tick
 * advances only the root, adding crystals along the owner's current horizontal facing until the
 * age-based target reaches march_range, which happens at age 30. ground checks floor, clearance
 * and passage for each step, and a null result ends the march. hit damages each enemy once per
 * march and records hits on the root.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.entity.CrystalMarchEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class CloverCrystalMarch {
	/**
	 * Maps the output multiplier, clamped to 1..5 (non-finite input counts as 1),
	 * to a march length of 8 to 48 steps.
	 */
	public static int range(float output) {
		float safe = Float.isFinite(output) ? output : 1f;
		float normalized = Mth.clamp(safe, 1f, 5f);
		// Float rounding can leave a product such as (1.3 - 1) * 10 just under 3; the small
		// addition keeps floor on the whole step. Output 3 gives 28 steps.
		return 8 + (int) Math.floor((normalized - 1f) * 10f + 1.0E-5);
	}

	public static void cast(LivingEntity caster, float power, float output) {
		Vec3 look = caster.getLookAngle();
		Vec3 dir = new Vec3(look.x, 0, look.z);
		// Looking nearly straight up or down leaves almost no horizontal part, so the direction
		// falls back to the caster's yaw.
		dir = dir.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, caster.getYRot()) : dir.normalize();
		Vec3 pos = ground((ServerLevel) caster.level(), caster.position(), caster.position().add(dir));
		// No valid floor one block ahead means no crystal and no march.
		if (pos == null) return;
		CrystalMarchEntity root = spawn(caster, pos, power, caster.getYRot());
		CompoundTag data = root.getPersistentData();
		CloverWindLightDamage.capture(data, power);
		// Only the root carries march state. Crystals from later steps lack march_root, so tick
		// only ages them out.
		data.putBoolean("march_root", true);
		data.putInt("march_range", range(output));
		// march_next counts the steps already placed, and the root is step 1.
		data.putInt("march_next", 1);
		data.putDouble("march_dx", dir.x);
		data.putDouble("march_dz", dir.z);
		// Later steps walk from this stored origin, not from the last crystal.
		data.putDouble("march_origin_x", caster.getX());
		data.putDouble("march_origin_y", caster.getY());
		data.putDouble("march_origin_z", caster.getZ());
		savePosition(root, pos);
		hit(caster, root, pos, power);
	}

	private static CrystalMarchEntity spawn(LivingEntity caster, Vec3 pos, float power, float yaw) {
		CrystalMarchEntity e = ((EntityType<CrystalMarchEntity>) IxnetixModEntities.CRYSTAL_MARCH.get()).create((ServerLevel) caster.level());
		e.setPos(pos);
		e.setYRot(yaw);
		e.setPersistenceRequired();
		e.markBorn();
		e.getPersistentData().putUUID("mineral_owner", caster.getUUID());
		e.getPersistentData().putFloat("mineral_power", power);
		((ServerLevel) caster.level()).addFreshEntity(e);
		caster.level().playSound(null, BlockPos.containing(pos), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f, 0.7f);
		return e;
	}

	public static void tick(CrystalMarchEntity crystal) {
		if (!(crystal.level() instanceof ServerLevel level)) return;
		CompoundTag d = crystal.getPersistentData();
		UUID owner = CloverMineralSpells.ownerId(crystal);
		LivingEntity player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
		// The owner is looked up as an online player first, then as any entity in this level with
		// that UUID.
		if (player == null && owner != null && level.getEntity(owner) instanceof LivingEntity living) player = living;
		// The root lives up to 85 ticks of age and step crystals up to 25. A dead or absent owner,
		// or one in another level, ends any crystal at once.
		if (player == null || !player.isAlive() || player.level() != level || crystal.age(0) > (d.getBoolean("march_root") ? 85 : 25)) {
			crystal.discard();
			return;
		}
		if (!d.getBoolean("march_root") || d.getBoolean("march_stopped")) return;
		// Once set, march_stopped halts the march for good, even after the restraint lifts.
		if (CloverRestraintGate.blocked(player)) {
			d.putBoolean("march_stopped", true);
			return;
		}
		int range = d.getInt("march_range");
		// The target step count grows linearly over the first 30 ticks of age. With range 28 at
		// age 15, 15 times 27 divided by 30 gives 13, so steps up to 14 are wanted.
		int wanted = 1 + (int) (Math.min(30, crystal.age(0)) * (range - 1) / 30);
		while (d.getInt("march_next") < wanted) {
			Vec3 previous = new Vec3(d.getDouble("march_x"), d.getDouble("march_y"), d.getDouble("march_z"));
			Vec3 origin = new Vec3(d.getDouble("march_origin_x"), d.getDouble("march_origin_y"), d.getDouble("march_origin_z"));
			Vec3 look = player.getLookAngle();
			Vec3 direction = new Vec3(look.x, 0, look.z).normalize();
			// The flattened look is near zero when looking vertically, so the yaw fallback
			// applies.
			if (direction.lengthSqr() < 1.0E-4) direction = Vec3.directionFromRotation(0, player.getYRot());
			int distance = d.getInt("march_next") + 1;
			Vec3 pos = origin;
			// Each new step walks the whole path again from the origin along the owner's current
			// facing, so the march steers as the owner turns.
			for (int step = 1; step <= distance && pos != null; step++) pos = ground(level, pos, origin.add(direction.scale(step)));
			// Any failed step stops the march rather than skipping ahead.
			if (pos == null) {
				d.putBoolean("march_stopped", true);
				break;
			}
			spawn(player, pos, d.getFloat("mineral_power"), player.getYRot());
			// Hits are credited to the root, which holds the per-victim records for the whole
			// march.
			hit(player, crystal, pos, d.getFloat("mineral_power"));
			savePosition(crystal, pos);
			d.putInt("march_next", d.getInt("march_next") + 1);
		}
	}

	private static void savePosition(CrystalMarchEntity e, Vec3 p) {
		CompoundTag d = e.getPersistentData();
		d.putDouble("march_x", p.x);
		d.putDouble("march_y", p.y);
		d.putDouble("march_z", p.z);
	}

	public static Vec3 ground(ServerLevel level, Vec3 previous, Vec3 next) {
		BlockPos block = BlockPos.containing(next);
		// Unloaded chunks and positions outside the world border end the march.
		if (!level.hasChunkAt(block) || !level.getWorldBorder().isWithinBounds(block)) return null;
		// A downward ray from 1.05 above to 2.05 below the previous height finds the floor at the
		// next column.
		Vec3 from = new Vec3(next.x, previous.y + 1.05, next.z);
		Vec3 to = new Vec3(next.x, previous.y - 2.05, next.z);
		BlockHitResult floor = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		if (floor.getType() == HitResult.Type.MISS) return null;
		Vec3 pos = floor.getLocation();
		// Rejects a rise or drop over about one block, and any fluid just above the floor.
		if (Math.abs(pos.y - previous.y) > 1.01 || !level.getFluidState(BlockPos.containing(pos.add(0,0.05,0))).isEmpty()) return null;
		// A ray 1.1 above both points must be clear, so a step cannot pass through a wall.
		if (level.clip(new ClipContext(previous.add(0,1.1,0), pos.add(0,1.1,0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() != HitResult.Type.MISS) return null;
		// Requires a free column 0.4 wide and about 1.8 tall standing on the new floor.
		if (!level.noCollision(new AABB(pos.x - 0.2, pos.y + 0.02, pos.z - 0.2, pos.x + 0.2, pos.y + 1.8, pos.z + 0.2))) return null;
		return pos;
	}

	private static void hit(LivingEntity caster, CrystalMarchEntity root, Vec3 pos, float power) {
		for (LivingEntity victim : caster.level().getEntitiesOfClass(LivingEntity.class, new AABB(pos.x - 0.8, pos.y - 0.1, pos.z - 0.8, pos.x + 0.8, pos.y + 2.3, pos.z + 0.8),
				target -> CloverMineralSpells.enemy(caster, target))) {
			String key = "march_hit_" + victim.getUUID();
			// Each victim is hit at most once per march, and only with a clear line from just
			// above the crystal to its body center.
			if (root.getPersistentData().getBoolean(key) || caster.level().clip(new ClipContext(pos.add(0,0.3,0), victim.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS) continue;
			root.getPersistentData().putBoolean(key, true);
			DamageSource source = caster.damageSources().indirectMagic(root, caster);
			// Deals 12 damage per unit of power, as indirect magic with the root as the direct
			// source.
			CloverWindLightDamage.hitCrediting(root, victim, source, 12 * power, "Crystal March");
		}
	}
}
