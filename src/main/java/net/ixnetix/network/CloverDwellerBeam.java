/*
 * Fires an instant beam from a start point along a unit aim, walking it forward in 2-block steps
 * that check living contacts first and then terrain. Player casters carve a sphere out of terrain
 * they meet, and the beam goes on if the way is then clear; other casters stop at the first
 * terrain. Once the end point is fixed, enemies near the segment and in line of sight take damage
 * and knockback, and a visual payload, a sound and a screen shake are sent. A reflected beam
 * starts again from the defender and cannot be reflected a second time.
 */
package net.ixnetix.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Instant beam fired along an aim direction; it steps through contacts, breaks terrain for player casters
 * and damages every enemy along its final length.
 */
public final class CloverDwellerBeam {
    /**
     * Visual code carried in the payload sent at the end of fire.
     */
    public static final int VISUAL = 14;

    private CloverDwellerBeam() {}

    public static void fire(LivingEntity player, float damage) {
        fire(player, damage, player.getEyePosition(), player.getLookAngle(), true);
    }

    /** A parried beam returns from the defender, never from its former attacker. */
    static void reflected(LivingEntity defender, float damage, Vec3 back) {
        // Passing false means the returned beam cannot be parried back again, so two defenders
        // cannot bounce it back and forth without end.
        fire(defender, damage, defender.getEyePosition(), back.normalize(), false);
    }

    private static void fire(LivingEntity player, float damage, Vec3 start, Vec3 aim, boolean reflectable) {
        ServerLevel level = (ServerLevel) player.level();
        CloverProjectileInteractions.Reflection<LivingEntity> reflect =
                (owner, back, power, speed) -> {
                    // Only player owners send a beam back; its damage is scaled by the parry power
                    // and it starts from the defender's eyes.
                    if (reflectable && owner instanceof ServerPlayer defender) {
                        fire(defender, damage * power, defender.getEyePosition(), back.normalize(), false);
                    }
                };
        // Radius grows with the square root of damage: 16 damage gives 0.55 + 4 × 0.22 = 1.43, and
        // the 4.5 cap is reached near 322 damage.
        float radius = (float) Math.clamp(0.55 + Math.sqrt(damage) * 0.22, 0.55, 4.5);
        // Reach scales with radius, so a 1.43 radius asks for 48.6 blocks, and loadedEnd decides
        // the final limit point.
        Vec3 limit = CloverLampOfAvior.loadedEnd(
                level, start, aim, 30.0F + 13.0F * radius);
        // end trails one step behind next and is the point the damage pass later measures to.
        Vec3 end = start;
        UUID id = UUID.randomUUID();
        double range = start.distanceTo(limit);

        // The bound range + 2 lets a last step run with d clamped to range, so a 9-block range
        // visits 2, 4, 6, 8 and 9.
        for (double d = 2.0; d < range + 2.0; d += 2.0) {
            Vec3 next = start.add(aim.scale(Math.min(d, range)));
            BlockHitResult block = CloverLampOfAvior.clip(level, player, end, next);
            Vec3 exposed = block.getLocation();
            // A living contact on the open part of the step stops the beam at the previous step
            // point.
            if (CloverProjectileInteractions.stepLiving(
                    level, id, player, end, exposed, radius, damage, () -> { }, reflect, () -> { })) {
                break;
            }
            if (block.getType() == HitResult.Type.BLOCK) {
                if (player instanceof ServerPlayer caster) {
                    CloverImpactTerrain.breakQuietSphere(caster, exposed, radius + 0.8);
                }
                // Clipping the same segment again shows whether carving cleared it; terrain still
                // in the way, which is always the case for non-player casters, ends the beam at
                // that hit.
                BlockHitResult remaining = CloverLampOfAvior.clip(level, player, end, next);
                if (remaining.getType() == HitResult.Type.BLOCK) {
                    end = remaining.getLocation();
                    break;
                }
                // With the terrain gone, the rest of the step past the old hit is also checked for
                // living contacts.
                if (CloverProjectileInteractions.stepLiving(
                        level, id, player, exposed, next, radius, damage, () -> { }, reflect, () -> { })) {
                    end = exposed;
                    break;
                }
            }
            end = next;
        }

        double length = end.distanceTo(start);
        for (LivingEntity enemy : level.getEntitiesOfClass(
                LivingEntity.class, new AABB(start, end).inflate(radius),
                e -> CloverBarrierCaster.enemy(player, e) && !CloverManaSenseServerHandler.isSpellEntity(e))) {
            Vec3 center = enemy.getBoundingBox().getCenter();
            // Signed distance of the enemy's centre along the aim; with a 20-block beam, a centre
            // 25 blocks out or behind the start is skipped.
            double along = center.subtract(start).dot(aim);
            // An enemy also needs its box within radius of its nearest axis point and a clear line
            // from the start to its centre.
            if (along < 0.0 || along > length
                    || enemy.getBoundingBox().distanceToSqr(start.add(aim.scale(along))) > radius * radius
                    || CloverLampOfAvior.clip(level, player, start, center)
                    .getType() != HitResult.Type.MISS) {
                continue;
            }
            // Knockback follows the aim, scaled by radius and with a small upward lift, and is
            // applied only when the hit landed; hurtMarked has the new velocity sent to clients.
            if (enemy.hurt(level.damageSources().indirectMagic(player, player), damage)) {
                enemy.push(aim.x * radius, 0.22 + aim.y * radius, aim.z * radius);
                enemy.hurtMarked = true;
            }
        }
        PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, 160.0,
                new CloverAviorPayload(player.getId(), start, end, radius, -1, false, VISUAL, List.of()));
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.65F, 0.85F);
        // Shake strength grows with radius and reaches its cap of 1 from a radius of about 2.86.
        CloverMagicServerHandler.sendSpellScreenShake(level, end, 32.0F, 0, Math.min(1.0F, radius * 0.35F), 8);
    }
}
