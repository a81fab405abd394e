/*
 * Fires the Ladros boss's laser beams. `charge` sends only a wind-up visual. `emit` runs `ray`,
 * which clips the beam against blocks, picks the nearest living target it can hit, then walks the
 * beam in 3-block segments. At each segment a reflection, Carl contact, silver shield or Scutum
 * shield can stop it. Finally `ray` applies damage and broadcasts the drawn beam. A reflected beam
 * is fired through `ray` again with reflection turned off, so the recursion goes only one level
 * deep.
 */
package net.ixnetix.network;

import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.LadrosEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverLadrosEmission {

    /**
     * Visual kinds carried in `CloverAviorPayload`; the fire variant is used whenever the boss is
     * empowered.
     */
    public static final int VISUAL = 11;
    public static final int FIRE_VISUAL = 12;

    private CloverLadrosEmission() {
    }

    /**
     * Beam thickness grows with distance: at 0 blocks it is 0.1, and at 30 blocks it is 0.1 + 0.63
     * = 0.73.
     */
    public static double laserRadius(double distance) {
        return 0.1 + 0.021 * distance;
    }

    /**
     * Sends zero endpoints, with `ticks` and `size`, to everyone tracking the boss and to the boss
     * itself.
     */
    public static void charge(LadrosEntity boss, int ticks, float size) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(boss, new CloverAviorPayload(
                boss.getId(), Vec3.ZERO, Vec3.ZERO, size, ticks, false,
                boss.empowered() ? FIRE_VISUAL : VISUAL, List.of()));
    }

    /**
     * A barrage beam reaches 44 blocks for 11 damage at width 0.92; a single beam reaches 30
     * blocks for 13 damage at width 1.15. The direction is normalized because `ray` projects onto
     * it with a dot product and scales it by block distances.
     */
    public static void emit(LadrosEntity boss, Vec3 origin, Vec3 direction, boolean barrage) {
        ray((ServerLevel) boss.level(), boss, origin, direction.normalize(),
                barrage ? 44 : 30, barrage ? 11 : 13, boss.empowered(),
                barrage ? 0.92F : 1.15F, barrage, true);
    }

    private static void ray(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 direction,
                            double range, float damage, boolean fire, float width,
                            boolean barrage, boolean reflectable) {
        Vec3 end = CloverLampOfAvior.clip(level, owner, from,
                CloverLampOfAvior.loadedEnd(level, from, direction, range)).getLocation();
        LivingEntity victim = null;
        // Starting from the squared distance to the block hit means only targets in front of the
        // wall can replace it.
        double nearest = end.distanceToSqr(from);
        // The search box must cover the widest part of the beam: for a barrage, laserRadius(44) ×
        // 0.92 ≈ 0.94; otherwise 0.5.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(barrage ? laserRadius(range) * width : 0.5),
                target -> target != owner && target.isAlive() && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !(target instanceof Player player && player.isCreative())
                        && !owner.isAlliedTo(target)
                        && !CloverManaSenseServerHandler.isSpellEntity(target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, owner.getUUID()))) {
            // Projecting the target's center onto the beam, clamped to the beam's range, gives how
            // far along the beam it sits, so a barrage's hit box grows with distance just as the
            // drawn beam does.
            double along = Math.clamp(target.getBoundingBox().getCenter()
                    .subtract(from).dot(direction), 0, range);
            AABB box = target.getBoundingBox().inflate(barrage
                    ? laserRadius(along) * width : 0.13);
            // A target already overlapping the origin is hit at distance 0. The `<=` test keeps
            // the closest hit, and on a tie the later target wins.
            Vec3 point = box.contains(from) ? from
                    : box.clip(from, end).orElse(null);
            if (point != null && from.distanceToSqr(point) <= nearest) {
                victim = target;
                end = point;
                nearest = from.distanceToSqr(point);
            }
        }
        UUID id = CloverSharedCast.spellId();
        double length = Math.sqrt(nearest);
        // Each segment is 3 blocks long, with the last one cut to the beam length; for example, a
        // 7-block beam is checked as 0–3, 3–6 and 6–7.
        for (double d = 0; d < length; d += 3) {
            Vec3 start = from.add(direction.scale(d));
            Vec3 stop = from.add(direction.scale(Math.min(length, d + 3)));
            // When `stepLiving` reports a block, the beam ends at the start of the segment and
            // hits no one. If reflected, a new ray starts from the defender, with damage scaled by
            // `power` and `reflectable` false.
            if (CloverProjectileInteractions.stepLiving(level, id, owner, start, stop,
                    1.0F, damage, () -> {}, (defender, back, power, speed) -> {
                        if (reflectable) {
                            ray(level, defender,
                                    CloverFullReflection.returnOrigin(start), back,
                                    range, damage * power, fire, width, barrage, false);
                        }
                    }, () -> {})) {
                end = start;
                victim = null;
                break;
            }
            // Carl, silver shield and Scutum checks each take the damage themselves, cut the beam
            // at their contact point and cancel the victim.
            CloverCarl.Contact carl = CloverCarl.contact(level, owner, start, stop, Double.MAX_VALUE);
            if (carl != null) {
                CloverCarl.strike(carl, damage);
                end = carl.point();
                victim = null;
                break;
            }
            var silver = CloverSilverShields.contact(level, owner, start, stop, Double.MAX_VALUE);
            if (silver != null) {
                CloverSilverShields.strike(silver, damage);
                end = silver.point();
                victim = null;
                break;
            }
            Vec3 shield = CloverScutumServerHandler.interceptSpell(level, start, stop, damage, owner);
            if (shield != null) {
                end = shield;
                victim = null;
                break;
            }
        }
        // Interaction state for this spell id is dropped unless something still holds it.
        if (!CloverProjectileInteractions.held(id)) CloverProjectileInteractions.forget(id);
        // Fire adds a 2-second burn only when `hurt` reports that damage landed.
        if (victim != null && CloverScaledSpellDamage.hurt(victim, owner.damageSources()
                .indirectMagic(owner, owner), damage) && fire)
            victim.igniteForSeconds(2);
        // Sent with the final, possibly shortened endpoint, to players within 96 blocks of the
        // beam's midpoint.
        Vec3 middle = from.lerp(end, 0.5);
        PacketDistributor.sendToPlayersNear(level, null, middle.x, middle.y, middle.z, 96,
                new CloverAviorPayload(owner.getId(), from, end, width, -1, barrage,
                        fire ? FIRE_VISUAL : VISUAL, List.of()));
    }
}
