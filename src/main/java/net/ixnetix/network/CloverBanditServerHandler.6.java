package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.MagnaRoyalKnightEntity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.SekkeBronzazzaEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
    /**
     * State is kept per level in weak maps, so a level's entries can be dropped once nothing else
     * holds that level.
     */
    private static final Map<ServerLevel, List<AreaSpell>> AREA_SPELLS = new WeakHashMap<>();
    private static final Map<ServerLevel, List<MagicProjectile>> PROJECTILES = new WeakHashMap<>();
    private static final Map<ServerLevel, List<ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();


    public static void launchMagnaFireballs(MagnaSwingEntity caster, LivingEntity target, Vec3 predictedAim, boolean volley, boolean bat, boolean prison) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        launchFireballs(level, caster, target, predictedAim, volley, bat, prison);
    }


    public static void launchFireballs(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 predictedAim, boolean volley, boolean bat, boolean prison) {
        // Shots start a quarter block below the caster's eyes.
        Vec3 origin = caster.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 direction = predictedAim.subtract(origin).normalize();
        Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        // When aiming straight up or down, the cross product with world up is near zero, so the
        // world x axis is used as the sideways axis.
        if (right.lengthSqr() < 0.01D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 up = right.cross(direction).normalize();

        // A volley fires a 3x3 grid of nine shots; otherwise a single shot is fired at offset 0,0.
        for (int y = volley ? -1 : 0; y <= (volley ? 1 : 0); y++) {
            for (int x = volley ? -1 : 0; x <= (volley ? 1 : 0); x++) {
                // Offsets are applied at the aim point, so the outer shots land about 1.25 blocks
                // sideways and 1.10 blocks up or down from it.
                Vec3 aim = predictedAim.add(right.scale(x * 1.25D)).add(up.scale(y * 1.10D));
                MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(), origin,
                        aim.subtract(origin).normalize().scale(bat ? 1.7D : 1.3D), "fire", 1,
                        volley ? 7.0F : bat ? 16.0F : 12.0F, 0.28F, 40, false, false);
                shot.magna = true;
                shot.volley = volley;
                shot.batShot = bat;
                shot.prison = prison;
                // Every new shot goes into this level's list with a bound of 160.
                addBounded(PROJECTILES.computeIfAbsent(level, ignored -> new ArrayList<>()), shot, 160);
                sendMagnaShot(level, shot, 1);
            }
        }
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 0.9F);
    }


    public static void launchMagnaVanishingFireball(MagnaRoyalKnightEntity caster, LivingEntity target, Vec3 predictedAim) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        Vec3 origin = caster.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 direction = predictedAim.subtract(origin).normalize();
        // A vertical aim gives a zero side vector here, so the shot then flies straight with no
        // bend.
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize()
                .scale(caster.getId() % 2 == 0 ? 2.8D : -2.8D);
        // The turn point is 65% of the way to the aim, pushed sideways.
        Vec3 bend = origin.lerp(predictedAim, 0.65D).add(side);
        MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(), origin,
                bend.subtract(origin).normalize().scale(1.3D), "fire", 1, 15.0F, 0.28F, 40, false, false);
        shot.magna = true;
        shot.vanishBend = bend;
        shot.vanishEnd = predictedAim;
        addBounded(PROJECTILES.computeIfAbsent(level, ignored -> new ArrayList<>()), shot, 160);
        sendMagnaShot(level, shot, 1);
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 1.1F);
    }


    public static void launchMagnaSpadeFireballs(MagnaSpadeRaidEntity caster, LivingEntity target, Vec3 predictedAim, int mode) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        // Modes 11 and 12 fire the 3x3 grid. Mode 8 does no damage. Mode 10 is a slower shot with
        // 24 damage and a 0.65 radius.
        boolean volley = mode == 11 || mode == 12;
        Vec3 origin = caster.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 direction = predictedAim.subtract(origin).normalize();
        Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        if (right.lengthSqr() < 0.01D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 up = right.cross(direction).normalize();
        for (int y = volley ? -1 : 0; y <= (volley ? 1 : 0); y++) {
            for (int x = volley ? -1 : 0; x <= (volley ? 1 : 0); x++) {
                Vec3 aim = predictedAim.add(right.scale(x * 1.5D)).add(up.scale(y * 1.3D));
                MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(), origin,
                        aim.subtract(origin).normalize().scale(mode == 10 ? 1.0D : 1.3D), "fire", 1,
                        mode == 8 ? 0.0F : mode == 10 ? 24.0F : 9.0F, mode == 10 ? 0.65F : 0.28F, 40, false, false);
                shot.magna = true;
                shot.volley = volley;
                shot.magnaMode = mode;
                if (mode == 12) {
                    // Mode 12 shots stick on impact and wait 24 ticks before exploding.
                    shot.fuse = 24;
                }
                if (mode == 11) {
                    // The centre shot bends 2.0 blocks right; the side columns bend 2.5 blocks
                    // outward on their own side.
                    shot.vanishBend = origin.lerp(aim, 0.65D).add(right.scale(x == 0 ? 2.0D : x * 2.5D));
                    shot.vanishEnd = aim;
                    // This overrides the velocity from the constructor so the shot flies to its
                    // bend point first.
                    shot.velocity = shot.vanishBend.subtract(origin).normalize().scale(1.3D);
                }
                addBounded(PROJECTILES.computeIfAbsent(level, ignored -> new ArrayList<>()), shot, 160);
                sendMagnaShot(level, shot, 1);
            }
        }
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 0.7F);
    }


    public static void explodeMagnaMelee(MagnaSpadeRaidEntity caster, LivingEntity target) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(),
                target.getBoundingBox().getCenter(), caster.getLookAngle(), "fire", 1, 24.0F, 0.65F, 40, false, false);
        shot.magna = true;
        shot.magnaMode = 10;
        int immunity = target.invulnerableTime;
        // Clearing immunity lets the blast land even if the target was just hurt. The finally
        // block keeps the longer of the old window and the one this hit sets.
        target.invulnerableTime = 0;
        try {
            explodeMagna(level, caster, shot);
        } finally {
            target.invulnerableTime = Math.max(immunity, target.invulnerableTime);
        }
    }

    private static void explodeMagna(ServerLevel level, LivingEntity caster, MagicProjectile shot) {
        double radius = shot.magnaMode == 10 ? 4.0D : 2.0D;
        // The box query is a cube; the next check trims it to a sphere.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(shot.position, shot.position).inflate(radius), entity -> canProjectileDamage(caster, entity))) {
            if (target.getBoundingBox().getCenter().distanceToSqr(shot.position) > radius * radius) {
                continue;
            }
            // Targets behind solid blocks, as seen from the blast centre, take no damage.
            BlockHitResult sight = level.clip(new ClipContext(shot.position, target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (sight.getType() == HitResult.Type.BLOCK) {
                continue;
            }
            damage(level, caster, target, shot.attribute, shot.damage);
            target.igniteForSeconds(2.0F);
        }
        sendMagnaShot(level, shot, 2);
    }

    /**
     * Only magna shots are sent. Phase 1 is an in-flight update. While the shot is hidden, one
     * phase 5 is sent and then nothing more. The first update after hiding sends phase 6 and
     * clears the flag.
     */
    private static void sendMagnaShot(ServerLevel level, MagicProjectile shot, int phase) {
        if (!shot.magna) {
            return;
        }
        if (phase == 1 && shot.hiddenTicks > 0) {
            if (shot.hiddenSent) {
                return;
            }
            shot.hiddenSent = true;
            phase = 5;
        } else if (phase == 1 && shot.hiddenSent) {
            shot.hiddenSent = false;
            phase = 6;
        }
        CloverExplodingFireballPayload packet = new CloverExplodingFireballPayload(
                phase == 2 ? CloverSharedCast.spellId() : shot.id, shot.caster, shot.position,
                shot.velocity.normalize(), 40 - shot.life, phase,
                shot.magnaMode == 10 ? 2.0F : shot.volley ? 0.45F : shot.batShot ? 0.85F : 0.7F, 60, shot.volley);
        for (ServerPlayer player : level.players()) {
            // Only players within 128 blocks (128 squared is 16384) receive the packet.
            if (player.distanceToSqr(shot.position) < 16384.0D) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    private static void finishProjectile(ServerLevel level, MagicProjectile shot) {
        sendMagnaShot(level, shot, -1);
        CloverProjectileInteractions.forget(shot.id);
    }


    /**
     * preservedOwner must not be null. Shots are only flagged here and are taken out of the list
     * on their next tick, which keeps this loop from changing the list it walks.
     */
    public static void nullifySpellsNear(ServerLevel level, Vec3 center, double radius, UUID preservedOwner) {
        List<MagicProjectile> projectiles = PROJECTILES.get(level);
        if (projectiles != null) {
            for (MagicProjectile projectile : projectiles) {
                if (!preservedOwner.equals(projectile.caster) && projectile.position.distanceToSqr(center) <= radius * radius) {
                    projectile.removed = true;
                    CloverProjectileInteractions.forget(projectile.id);
                }
            }
        }
        eraseAreaSpellsNear(level, AREA_SPELLS.get(level), center, radius, preservedOwner, false);
        eraseZoneSpellsNear(level, ZONE_SPELLS.get(level), center, radius, preservedOwner, false);
    }

    private static void tickProjectiles(ServerLevel level) {
        List<MagicProjectile> projectiles = PROJECTILES.get(level);
        if (projectiles == null || projectiles.isEmpty()) {
            return;
        }
        // Thin out trail particles when many projectiles are in flight.
        int bulkStride = projectiles.size() >= 128 ? 4 : projectiles.size() >= 64 ? 2 : 1;
        // The phase follows game time, so a different subset gets a trail each tick. With a stride
        // of 4 at tick 10, indices 2, 6, 10 and so on get trails.
        int bulkPhase = Math.floorMod((int) level.getGameTime(), bulkStride);
        int index = 0;
        Iterator<MagicProjectile> iterator = projectiles.iterator();

        while (iterator.hasNext()) {
            MagicProjectile shot = iterator.next();
            // The index counts every entry, including ones removed below.
            int trailPhase = index++;

            if (shot.removed) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            // Held shots are frozen and do not age.
            if (CloverProjectileInteractions.held(shot.id)) {
                continue;
            }

            Entity entity = level.getEntity(shot.caster);
            if (entity == null) {
                // A player caster is also found through the server player list.
                entity = level.getServer().getPlayerList().getPlayer(shot.caster);
            }
            // Life only counts down while the caster is alive, because of short-circuit
            // evaluation.
            if (!(entity instanceof LivingEntity caster) || !caster.isAlive() || --shot.life <= 0) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            // Stuck shots stay still and resend their position until the fuse runs out.
            if (shot.waitingFuse) {
                if (--shot.fuse <= 0) {
                    explodeMagna(level, caster, shot);
                    finishProjectile(level, shot);
                    iterator.remove();
                } else {
                    sendMagnaShot(level, shot, 1);
                }
                continue;
            }
            if (shot.hiddenTicks > 0) {
                shot.hiddenTicks--;
            }
            if (shot.vanishBend != null) {
                // Within about 1.4 blocks of the bend, the shot turns toward its end point and
                // hides for 4 ticks. Within 5 blocks it starts hiding early, unless hiding was
                // already sent.
                if (shot.position.distanceToSqr(shot.vanishBend) < 2.0D) {
                    shot.velocity = shot.vanishEnd.subtract(shot.position).normalize().scale(1.3D);
                    shot.vanishBend = null;
                    shot.hiddenTicks = 4;
                } else if (shot.position.distanceToSqr(shot.vanishBend) < 25.0D && !shot.hiddenSent) {
                    shot.hiddenTicks = 4;
                }
            }
            // A black hole pull replaces homing for those ticks.
            if (shot.blackHolePullTicks > 0 && shot.blackHoleCenter != null) {
                Vec3 toCenter = shot.blackHoleCenter.subtract(shot.position);
                if (toCenter.lengthSqr() > 1.0E-5D) {
                    // The pull grows with distance and is capped at 0.92. At 3 blocks it is 0.32 +
                    // 0.36 = 0.68, and from 5 blocks on the cap applies.
                    double pullStrength = Math.min(0.92D, 0.32D + toCenter.length() * 0.12D);
                    shot.velocity = shot.velocity.scale(0.24D)
                            .add(toCenter.normalize().scale(pullStrength));
                }
                shot.blackHolePullTicks--;
                if (shot.blackHolePullTicks <= 0) {
                    shot.blackHoleCenter = null;
                }
            } else if (shot.homing && shot.homingTicks-- > 0
                    && !shot.hitTargets.contains(shot.target)) {
                Entity targetEntity = level.getEntity(shot.target);
                if (targetEntity instanceof LivingEntity target && target.isAlive()) {
                    // The lead uses the vehicle's motion when the target is riding. At tier 2 it
                    // looks 3.7 ticks ahead.
                    Entity motionSource = target.getVehicle() == null ? target : target.getVehicle();
                    Vec3 targetMotion = motionSource.getDeltaMovement().scale(3.0D + shot.tier * 0.35D);
                    Vec3 targetVector = target.getEyePosition().add(targetMotion).subtract(shot.position);
                    if (targetVector.lengthSqr() > 1.0E-5D) {
                        // Steering never slows the shot below the tier speed.
                        double homingSpeed = Math.max(shot.velocity.length(), homingProjectileSpeed(shot.tier));
                        Vec3 steered = shot.velocity.lerp(
                                targetVector.normalize().scale(homingSpeed), 0.16D + shot.tier * 0.02D);
                        if (steered.lengthSqr() > 1.0E-5D) {
                            shot.velocity = steered.normalize().scale(homingSpeed);
                        }
                    }
                }
            }

            // Warping happens before the block clip, so the clip follows the warped path.
            shot.velocity = CloverGravityHandler.warpVelocity(level, shot.position, shot.velocity, shot.caster);
            Vec3 next = shot.position.add(shot.velocity);
            BlockHitResult blocks = level.clip(new ClipContext(shot.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            boolean blocked = blocks.getType() == HitResult.Type.BLOCK;
            if (blocked) {
                // A blocked step stops at the block face.
                next = blocks.getLocation();
            }
            // A true result means the interaction handled this tick. On reflection the new owner
            // takes the shot, and its hits, homing, hiding and pull are reset. Its life is reset
            // to 72 + 8 per tier, and it is nudged 0.8 blocks out.
            if (CloverProjectileInteractions.step(level, shot.id, caster, shot.position, next,
                    Math.max(1.0F, shot.radius), shot.damage, () -> shot.removed = true,
                    (newCaster, direction, damageScale, speedScale) -> {
                        shot.caster = newCaster.getUUID();
                        // The 0.1 floor lets a stopped shot move again after reflection.
                        shot.velocity = direction.scale(Math.max(0.1D, shot.velocity.length()) * speedScale);
                        shot.damage *= damageScale;
                        shot.homingTicks = 0;
                        shot.vanishBend = null;
                        shot.hiddenTicks = 0;
                        // A reflected mode 8 shot becomes a plain 12 damage shot.
                        if (shot.magnaMode == 8) {
                            shot.magnaMode = 0;
                            shot.damage = 12.0F;
                        }
                        shot.hitTargets.clear();
                        shot.blackHolePullTicks = 0;
                        shot.blackHoleCenter = null;
                        shot.life = 72 + shot.tier * 8;
                        shot.position = shot.position.add(direction.scale(0.8D));
                    },
                    () -> spawnProjectileTrail(level, shot))) {
                if (shot.removed) {
                    finishProjectile(level, shot);
                    iterator.remove();
                }
                continue;
            }
            if (CloverScutumServerHandler.interceptSpell(
                    level, shot.position, next, shot.damage, caster) != null) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            LivingEntity hit = findProjectileHit(level, caster, shot, next);
            // Bandit shots that hit a Sekke in cannonball form only burst and deal no damage.
            if (caster instanceof BanditEntity && hit instanceof SekkeBronzazzaEntity sekke && sekke.inCannonball()) {
                spawnImpact(level, next, shot.attribute, shot.tier, shot.radius, false);
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            // Ki defense applies only to shots that are not magna.
            if (hit instanceof ServerPlayer player && !shot.magna && CloverKiProjectileDefense.intercept(
                    player, caster.getUUID(), shot.position, next, shot.damage)) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            if (trailPhase % bulkStride == bulkPhase) {
                spawnProjectileTrail(level, shot);
            }
            if ((hit != null || blocked) && shot.magnaMode == 8) {
                shot.position = next;
                // Mode 8 deals no damage; it links a soul chain only when the hit is the intended
                // target.
                if (hit != null && caster instanceof MagnaSpadeRaidEntity magna && hit.getUUID().equals(shot.target)) {
                    CloverSoulChainHandler.link(magna, hit);
                }
                sendMagnaShot(level, shot, 2);
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            if ((hit != null || blocked) && (shot.magnaMode == 10 || shot.magnaMode == 12)) {
                // Backing off 0.08 keeps the blast centre out of the wall, so the line of sight
                // check is not blocked by that same wall.
                shot.position = next.subtract(shot.velocity.normalize().scale(0.08D));
                if (shot.magnaMode == 12) {
                    shot.waitingFuse = true;
                    shot.velocity = Vec3.ZERO;
                    // Life and fuse both count down each tick, so life is set 5 ticks past the
                    // fuse.
                    shot.life = shot.fuse + 5;
                } else {
                    explodeMagna(level, caster, shot);
                    finishProjectile(level, shot);
                    iterator.remove();
                }
                continue;
            }

            if (hit != null) {
                shot.hitTargets.add(hit.getUUID());
                damage(level, caster, hit, shot.attribute, shot.damage);
                applyAttributeEffect(level, caster, hit, shot.attribute, shot.tier, shot.velocity);
                sendMagnaShot(level, shot, 2);
                if (shot.prison && caster instanceof MagnaSwingEntity magna) {
                    CloverMagnaPrisonFlames.add(magna, next);
                }
                if (!shot.magna) {
                    spawnImpact(level, hit.position().add(0.0D, hit.getBbHeight() * 0.5D, 0.0D),
                            shot.attribute, shot.tier, shot.radius, false);
                }
                // Piercing shots carry on to the block check and then keep moving.
                if (!shot.piercing) {
                    finishProjectile(level, shot);
                    iterator.remove();
                    continue;
                }
            }
            if (blocked) {
                sendMagnaShot(level, shot, 2);
                if (shot.prison && caster instanceof MagnaSwingEntity magna) {
                    CloverMagnaPrisonFlames.add(magna, next);
                }
                if (!shot.magna) {
                    spawnImpact(level, blocks.getLocation(), shot.attribute, shot.tier, shot.radius, false);
                }
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            shot.position = next;
        }
        // Empty lists are dropped so the map only holds levels with shots in flight.
        if (projectiles.isEmpty()) {
            PROJECTILES.remove(level);
        }
    }

    private static double homingProjectileSpeed(int tier) {
        // The tier is clamped to 1..5, giving speeds from 1.09 to 1.45.
        return 1.0D + Mth.clamp(tier, 1, 5) * 0.09D;
    }

    private static boolean canProjectileDamage(LivingEntity caster, LivingEntity target) {
        if (caster instanceof MagnaSwingEntity magna) {
            return magna.canDamageTarget(target);
        }
        if (caster instanceof Monster monster) {
            return canDamageWithFactionSpell(monster, target);
        }
        return target.isAlive() && !target.isSpectator() && !(target instanceof BroomEntityEntity)
                && !CloverBlackCrescentHandler.friendly(caster, target);
    }

    private static LivingEntity findProjectileHit(ServerLevel level, LivingEntity caster, MagicProjectile shot, Vec3 next) {
        // The box is widened by the shot radius. Of the candidates, the one nearest the end of the
        // step wins, not the one nearest its start.
        AABB path = new AABB(shot.position, next).inflate(shot.radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, path, target ->
                !shot.hitTargets.contains(target.getUUID()) && canProjectileDamage(caster, target));
        return targets.stream().min(Comparator.comparingDouble(target -> target.distanceToSqr(next))).orElse(null);
    }
}
