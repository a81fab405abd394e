/*
 * Runs the raid variant's ultimate from inside LuckCombatGoal.tick, returning true on each of its
 * 100 ticks so the goal does nothing else. The first 20 ticks are a stationary charge with sparks.
 * After that, every 12 ticks it picks the next target in a stable UUID order and steers up to 1.7
 * blocks per tick toward a point 4 blocks past that target. Each step that really moves sends a
 * visual to tracking players and damages enemies along the step, each victim at most once per 20
 * ticks.
 */
package net.ixnetix.entity;

import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** LuckSpadeRaidEntity only: a five-second ultimate dashing between nearby targets. */
final class LuckUltimateCombat {
  /**
   * Starting at 40 blocks a start during the first 40 calls, and each start resets it to 600.
   */
  private int cooldown = 40;
  private int ticks, pass;
  private net.minecraft.world.phys.Vec3 destination = net.minecraft.world.phys.Vec3.ZERO;
  /**
   * Records the age at which each victim was last damaged, keyed by UUID. It is cleared at start
   * and stop.
   */
  private final java.util.Map<java.util.UUID, Integer> lastHit = new java.util.HashMap<>();

  void stop(LuckVoltiaEntity luck) { ticks = 0; lastHit.clear(); if (luck instanceof LuckSpadeRaidEntity spade) spade.ultimateActive(false); }

  boolean tick(LuckVoltiaEntity base, LivingEntity target, boolean available) {
    // Other variants return false at once, so the goal carries on normally.
    if (!(base instanceof LuckSpadeRaidEntity luck)) return false;
    if (cooldown > 0) cooldown--;
    if (ticks == 0) {
      // A start needs line of sight and a range of 30 blocks.
      if (!available || cooldown > 0 || !luck.hasLineOfSight(target) || luck.distanceToSqr(target) > 900) return false;
      ticks = 100; pass = 0; lastHit.clear(); cooldown = 600; luck.ultimateActive(true); luck.animate(5, 100); luck.getPersistentData().putBoolean("LuckUltimateCast", true);
    }
    luck.getNavigation().stop();
    // age runs from 0 to 99. ticks reaches 0 during age 99, so stop runs at the end of that call.
    int age = 100 - ticks--;
    ServerLevel level = (ServerLevel) luck.level();
    if (age < 20) { luck.setDeltaMovement(0, luck.getDeltaMovement().y, 0); level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, luck.getX(), luck.getY() + 1, luck.getZ(), 7, .5, .8, .5, .08); }
    else {
      // Retargets at ages 20, 32, 44, 56, 68, 80 and 92.
      if ((age - 20) % 12 == 0) {
        java.util.List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, luck.getBoundingBox().inflate(20), t -> t.isAlive() && t != luck && !t.isAlliedTo(luck) && (t == target || LuckVoltiaEntity.hostileTarget(t)) && luck.hasLineOfSight(t) && CloverBlackCocoonServerHandler.canSpellHit(t, luck.getUUID()));
        // Sorting makes pass cycle in a fixed order: with three candidates, passes 0, 1, 2, 3 pick
        // indices 0, 1, 2, 0. If no candidate qualifies, the main target is used.
        candidates.sort(java.util.Comparator.comparing(net.minecraft.world.entity.Entity::getUUID));
        LivingEntity chosen = candidates.isEmpty() ? target : candidates.get(pass++ % candidates.size());
        net.minecraft.world.phys.Vec3 direction = chosen.position().subtract(luck.position()).multiply(1, 0, 1);
        // When the entity stands on the chosen one, the current facing gives normalize a nonzero
        // vector.
        if (direction.lengthSqr() < .01) direction = net.minecraft.world.phys.Vec3.directionFromRotation(0, luck.getYRot());
        destination = chosen.position().add(direction.normalize().scale(4));
      }
      net.minecraft.world.phys.Vec3 from = luck.position();
      net.minecraft.world.phys.Vec3 offset = destination.subtract(from).multiply(1, 0, 1);
      // The step is clamped to the remaining distance, so it stops at the destination: 5 blocks
      // away it moves 1.7, 0.4 away it moves 0.4.
      net.minecraft.world.phys.Vec3 motion = offset.normalize().scale(Math.min(1.7, offset.length()));
      BlockPos floor = BlockPos.containing(from.add(motion).add(0, -1, 0));
      // Only step where there is solid ground inside the world border.
      if (level.getWorldBorder().isWithinBounds(floor) && !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) {
        luck.setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z))); luck.setYHeadRot(luck.getYRot()); luck.yBodyRot = luck.getYRot();
        luck.move(net.minecraft.world.entity.MoverType.SELF, motion); luck.setDeltaMovement(0, luck.getDeltaMovement().y, 0);
        net.minecraft.world.phys.Vec3 to = luck.position();
        // Only a displacement above 0.1 blocks sends the visual or deals damage.
        if (from.distanceToSqr(to) > .01) {
          var packet = new net.ixnetix.network.CloverThunderFiendVisualPayload(2, luck.getUUID(), target.getUUID(), target.getX(), target.getY(), target.getZ(), from.x, from.y + 1, from.z, to.x, to.y + 1, to.z, 6, 4, luck.tickCount);
          net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(luck, packet);
          net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(from, to).inflate(1, 2, 1);
          for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, t -> t != luck && t.isAlive() && !t.isAlliedTo(luck) && (t == target || LuckVoltiaEntity.hostileTarget(t)))) {
            // The default of -100 lets a first hit pass the 20-tick gap. A victim hit at age 30
            // can be hit again from age 50.
            if (!luck.hasLineOfSight(victim) || !CloverBlackCocoonServerHandler.canSpellHit(victim, luck.getUUID()) || age - lastHit.getOrDefault(victim.getUUID(), -100) < 20) continue;
            net.minecraft.world.phys.AABB box = victim.getBoundingBox().inflate(.7); net.minecraft.world.phys.Vec3 start = from.add(0, 1, 0), end = to.add(0, 1, 0);
            // The chest-height step must start inside, or cross, the victim's box grown by 0.7.
            // The hit is recorded only when hurt accepts the damage.
            if ((box.contains(start) || box.clip(start, end).isPresent()) && victim.hurt(luck.damageSources().indirectMagic(luck, luck), 14)) { lastHit.put(victim.getUUID(), age); luck.getPersistentData().putBoolean("LuckUltimateHit", true); }
          }
        }
      }
    }
    // After the last step, stop clears lastHit and the synced flag.
    if (ticks == 0) stop(luck);
    return true;
  }
}
