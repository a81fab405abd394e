/*
 * Runs a two-caster cannon combo on the server. start records a Cast that decides which pair
 * member fires and which supplies luck. Every server tick, animate advances each cast, and
 * removeIf drops any cast whose animate returns true because it finished or was cancelled. After
 * the windup comes one blast around the target's center that hurts enemies of both casters in line
 * of sight. The black variant also spends both casters' cannon charge and removes nearby hostile
 * magic projectiles. Phase packets reach players within 96 blocks at start (0), on cancel (-1) and
 * on the blast (1).
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.entity.LuckVoltiaEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFlameLightningCannon {
    /**
     * Ticks from start until the blast; while age is below this, animate returns false and the
     * cast stays in the list.
     */
    public static final int WINDUP = 22;
    public static final int RELEASE_TICK = 15;
    /**
     * Active casts, shared by start, channeling and the tick handler; each entry leaves only when
     * animate returns true.
     */
    private static final List<Cast> casts = new ArrayList<>();

    /**
     * True when the actor is either member of an active cast's pair, whichever of the fire or luck
     * roles it holds.
     */
    public static boolean channeling(LivingEntity actor) {
        return casts.stream().anyMatch(cast -> cast.pair.caller() == actor || cast.pair.partner() == actor);
    }

    static void start(CloverComboSpells.Pair pair, long now) {
        // The caller fires when its role equals the CANNON combo's first role; otherwise the
        // partner fires and the caller supplies luck.
        boolean callerFire = CloverComboSpells.role(pair.caller()) == CloverComboSpells.CANNON.first();
        Cast cast = new Cast(pair, (ServerLevel) pair.caller().level(),
                callerFire ? pair.caller() : pair.partner(), callerFire ? pair.partner() : pair.caller(), now);
        casts.add(cast);
        // Phase 0 goes out at once so nearby clients can begin drawing the windup.
        visual(cast, 0);
        pair.caller().level().playSound(null, pair.caller().blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS, .62F, 1.35F);
    }

    // Non-negative phases of the black cannon are sent shifted by two; negative phases are sent unchanged.
    private static void visual(Cast cast, int phase) {
        CloverComboSpells.Pair p = cast.pair;
        PacketDistributor.sendToPlayersNear(cast.level, null, p.target().getX(), p.target().getY(), p.target().getZ(), 96,
                new CloverCannonVisual(cast.fire.getId(), cast.luck.getId(), p.target().getId(), cast.start,
                        phase >= 0 && p.spell() == CloverComboSpells.BLACK_CANNON ? phase + 2 : phase,
                        p.target().getBoundingBox().getCenter()));
    }

    /**
     * Builds a hand position 0.34 below the eyes and 0.48 forward along the flat direction to the
     * target, then shifts it sideways along the perpendicular (-z, 0, x). For example, forward
     * (1,0,0) gives perpendicular (0,0,1), so the right hand sits at +0.35 z.
     */
    private static Vec3 hand(LivingEntity actor, LivingEntity target, boolean right) {
        Vec3 forward = target.position().subtract(actor.position()).multiply(1, 0, 1).normalize();
        return actor.getEyePosition().add(0, -.34, 0).add(forward.scale(.48))
                .add(new Vec3(-forward.z, 0, forward.x).scale(right ? .35 : -.35));
    }

    /**
     * Returns true when the cast has ended, either cancelled with phase -1 or after its single
     * blast; false keeps it running for another tick.
     */
    private static boolean animate(Cast cast) {
        CloverComboSpells.Pair pair = cast.pair;
        boolean black = pair.spell() == CloverComboSpells.BLACK_CANNON;
        // A black cannon is cancelled if either caster is not cannon-ready, checked on every tick
        // of the windup.
        if (black && (!CloverSharedCast.cannonReady(cast.fire) || !CloverSharedCast.cannonReady(cast.luck))) {
            visual(cast, -1);
            return true;
        }
        // The cast is also cancelled if the pair becomes invalid, the caller changes level, or the
        // fire caster no longer holds the first role.
        if (!CloverComboSpells.valid(pair) || pair.caller().level() != cast.level || CloverComboSpells.role(cast.fire) != CloverComboSpells.CANNON.first()) {
            visual(cast, -1);
            return true;
        }
        ServerLevel level = (ServerLevel) pair.caller().level();
        // Age counts game ticks since start, so it stays tied to world time rather than to how
        // many times this method ran.
        int age = (int) (level.getGameTime() - cast.start);
        LivingEntity fire = cast.fire;
        LivingEntity luck = cast.luck;
        Vec3 red = hand(fire, pair.target(), true);
        Vec3 blue = hand(luck, pair.target(), false);
        Vec3 aim = pair.target().getBoundingBox().getCenter();
        Vec3 midpoint = red.lerp(blue, .5);
        // Mob casters have their pathing stopped and their gaze turned to the target on every tick
        // until the blast.
        for (LivingEntity mage : List.of(fire, luck))
            if (mage instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.getLookControl().setLookAt(pair.target(), 90, 90);
            }
        // At age 15 each caster swings the hand on its own side: the fire caster its right arm and
        // the luck caster its left arm, picked by comparing the main arm.
        if (age == 15) {
            if (luck instanceof LuckVoltiaEntity npc)
                npc.animate(2, 8);
            fire.swing(fire.getMainArm() == HumanoidArm.RIGHT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            luck.swing(luck.getMainArm() == HumanoidArm.LEFT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            level.playSound(null, midpoint.x, midpoint.y, midpoint.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, .95F, .82F);
        }
        if (age < WINDUP)
            return false;
        // The blast radius is 7 blocks for the black cannon and 4 otherwise; the same radius
        // limits projectiles and victims.
        double radius = black ? 7 : 4;
        if (black) {
            CloverSharedCast.spendCannon(fire);
            CloverSharedCast.spendCannon(luck);
            level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2F, .7F);
            List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class,
                    new AABB(aim, aim).inflate(radius),
                    p -> !p.isRemoved() && CloverStarInfusion.magic(p) && !CloverProjectileInteractions.exempt(p)
                            && p.position().distanceToSqr(aim) <= radius * radius);
            // A projectile is discarded only if its owner is an enemy of both casters and a
            // block-collider ray from the aim point to the projectile hits nothing.
            for (Projectile shot : projectiles)
                if (shot.getOwner() instanceof LivingEntity owner && CloverComboSpells.enemy(fire, owner)
                        && CloverComboSpells.enemy(luck, owner) && level.clip(new ClipContext(aim, shot.position(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fire)).getType() == HitResult.Type.MISS)
                    shot.discard();
        }
        visual(cast, 1);
        level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, .82F, 1.4F);
        level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.45F, .67F);
        CloverMagicServerHandler.sendSpellScreenShake(level, aim, black ? 36 : 24, black ? 14 : 8, black ? .72F : .46F, 0);
        // One allowance object marks every damage source from this blast.
        CloverComboDamage allowance = new CloverComboDamage(black ? .7F : .5F);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(aim, aim).inflate(radius))) {
            double distance = victim.getBoundingBox().getCenter().distanceTo(aim);
            // Skipped: victims outside the radius, either caster, anyone not hostile to both,
            // players other than the target when both casters are mobs, and anything behind
            // blocks.
            if (distance > radius || victim == fire || victim == luck || !CloverComboSpells.enemy(fire, victim)
                    || !CloverComboSpells.enemy(luck, victim) || victim != pair.target() && victim instanceof ServerPlayer
                    && fire instanceof Mob && luck instanceof Mob || level.clip(new ClipContext(aim,
                    victim.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fire))
                    .getType() != HitResult.Type.MISS)
                continue;
            // Damage falls linearly with distance from the aim point: the black cannon deals 72 at
            // the center and 23 at its 7-block edge; the normal one deals 24 at the center and 12
            // at 4 blocks.
            float damage = (float) (black ? 72 - 7 * distance : 24 - 3 * distance);
            // Fire and knockback apply only when hurt succeeds. The damage source is indirect
            // magic, with the partner as direct entity and the caller as cause.
            if (victim.hurt(allowance.mark(level.damageSources().indirectMagic(pair.partner(), pair.caller())), damage)) {
                victim.igniteForSeconds(3);
                Vec3 away = victim.position().subtract(midpoint);
                // The offset is negated because knockback pushes opposite to the given direction,
                // so the victim is thrown away from the casters' midpoint.
                victim.knockback(black ? 1.65 : .8, -away.x, -away.z);
            }
        }
        return true;
    }

    /**
     * Each server tick, animate is called once for every cast, and casts returning true are
     * removed.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) { casts.removeIf(CloverFlameLightningCannon::animate); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { casts.clear(); }

    /**
     * fire and luck hold the resolved roles; start is the game time of creation and is sent with
     * every visual packet.
     */
    private record Cast(CloverComboSpells.Pair pair, ServerLevel level, LivingEntity fire, LivingEntity luck, long start) {}
}
