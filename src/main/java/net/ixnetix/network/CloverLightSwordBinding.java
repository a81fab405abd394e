/*
 * Plans and runs a spell that drops eight swords in a ring around an enemy, ties threads from them
 * to it, and then pins it in place for a time. Players cast through prepare, which picks the
 * target along the look ray, and then cast. NPCs use castNpc, which checks range and sight
 * directly. plan searches radii, rotations and per-sword spots until all eight swords and their
 * threads fit, and cast stores the resulting Formation in a static map keyed by target UUID. The
 * server tick moves each formation along a fixed tick timeline, anchoring the target at BIND_START
 * and releasing it on expiry, escape or lost eligibility. Each start, refresh and release is
 * broadcast to nearby clients.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side planning, cancellation and anchoring for Light Sword Binding. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverLightSwordBinding {
    public static final int SPELL = 4;
    public static final String NAME = "Light Sword Binding";
    public static final int SWORD_COUNT = 8;

    /**
     * Timeline in ticks since the cast. One sword lands every DROP_INTERVAL ticks from FALL_TICKS,
     * so the eighth lands at 6 + 7 × 4 = 34, which equals THREAD_START. The target is anchored at
     * BIND_START.
     */
    public static final int DROP_INTERVAL = 4;
    public static final int FALL_TICKS = 6;
    public static final int WEAVE_TICKS = 7;
    public static final int THREAD_START = 34;
    public static final int BIND_START = 41;

    /**
     * Nudges tried when a sword's ideal spot fails: angles in radians, radii as fractions of the
     * sword height. The zero entries come first, so the ideal spot is preferred.
     */
    private static final double[] ANGLE_OFFSETS = {0.0, -0.17, 0.17, -0.30, 0.30};
    private static final double[] RADIUS_OFFSETS = {0.0, 0.26, -0.22, 0.52};
    /**
     * Live formations keyed by target UUID. available refuses a target already present here, so
     * each target has at most one formation.
     */
    private static final Map<UUID, Formation> FORMATIONS = new HashMap<>();

    private CloverLightSwordBinding() {
    }

    /**
     * Only spell slot 4 on a page whose magic id is "light_lemiel" belongs to this spell.
     */
    public static boolean matches(int pageIndex, int spell) {
        return spell == SPELL && "light_lemiel".equals(CloverMagicData.magicId(pageIndex));
    }

    /**
     * Targets must be enemies of the caster, present in the caster's level, not creative players
     * and not spell entities.
     */
    private static boolean eligible(LivingEntity caster, LivingEntity target) {
        return CloverBarrierCaster.enemy(caster, target)
                && CloverBarrierCaster.present(target, (ServerLevel) caster.level())
                && !(target instanceof Player player && player.isCreative())
                && !CloverManaSenseServerHandler.isSpellEntity(target);
    }

    /**
     * Returns null, after an action-bar message to the player, when no target is found or no ring
     * fits. The reach is 21 × scale blocks, cut short by the first block the clip hits.
     */
    static Plan prepare(ServerPlayer caster, double strength) {
        ServerLevel level = caster.serverLevel();
        Vec3 eye = caster.getEyePosition();
        float scale = CloverLampOfAvior.scale(strength);
        Vec3 end = CloverLampOfAvior.clip(level, caster, eye, eye.add(caster.getLookAngle().scale(21.0F * scale))).getLocation();
        // Picks the nearest eligible, unbound living entity within 1 block of the look segment.
        // The later blocked check rejects it if anything, including barriers, stands between the
        // eye and the hit point.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster, eye, end, new AABB(eye, end).inflate(1.0), entity -> entity instanceof LivingEntity target && eligible(caster, target) && available(target), eye.distanceToSqr(end));
        if (hit == null || blocked(level, caster, eye, hit.getLocation())) {
            caster.displayClientMessage(Component.literal("Aim at an unbound enemy in sight for Light Sword Binding"), true);
            return null;
        }
        Plan plan = plan(level, caster, (LivingEntity) hit.getEntity(), scale);
        if (plan == null) {
            caster.displayClientMessage(Component.literal("There isn't room to place the binding swords around the target"), true);
        }
        return plan;
    }

    /**
     * Applies the same eligibility, range and sight rules as prepare, but aims at the bounding-box
     * centre. It fails silently, returning false, so the NPC can choose another action.
     */
    public static boolean castNpc(LemielSilvamillionEntity caster, LivingEntity target, double strength) {
        ServerLevel level = (ServerLevel) caster.level();
        float scale = CloverLampOfAvior.scale(strength);
        if (!eligible(caster, target) || !available(target) || caster.distanceTo(target) > 21.0F * scale
                || blocked(level, caster, caster.getEyePosition(), target.getBoundingBox().getCenter())) return false;
        Plan plan = plan(level, caster, target, scale);
        if (plan == null) return false;
        cast(caster, plan, strength);
        return true;
    }

    private static boolean available(LivingEntity target) {
        return !FORMATIONS.containsKey(target.getUUID()) && !CloverDarkBindingServerHandler.isBound(target) && !CloverRestraintGate.blocked(target);
    }

    /**
     * desired is the sword height. For a 0.6 × 1.8 target at scale 1 it is 1.926, and baseRadius
     * is 0.424 + 0.655 + 0.26 = 1.339. The first ring tried is therefore 1.339 + 0.62 × 1.926 ≈
     * 2.53 blocks out. Returns null if no combination places all eight swords.
     */
    private static Plan plan(ServerLevel level, LivingEntity caster, LivingEntity target, float scale) {
        Vec3 center = target.position();
        double desired = Math.max(0.6, target.getBbHeight() * 1.07) * Math.min(1.22, scale);
        double baseRadius = Math.hypot(target.getBbWidth() * 0.5, target.getBbWidth() * 0.5) + desired * 0.34 + 0.26;
        // Wider rings are tried first. For each radius the ring is tried rotated by 22.5° before
        // the unrotated ring.
        for (double ceilingStep : new double[]{0.62, 0.42, 0.20, 0.0}) {
            double radius = baseRadius + ceilingStep * desired;
            for (double rotation : new double[]{Math.PI / 8.0, 0.0}) {
                List<CloverLightSwordBindingPayload.Sword> swords = ring(level, caster, target, center, radius, baseRadius, rotation, desired);
                // The plan's radius is the nearest sword foot's horizontal distance, not the
                // nominal one, because swords may have been nudged inward. tick uses it as the
                // escape boundary.
                if (swords.size() == SWORD_COUNT) return new Plan(target, center, swords.stream().mapToDouble(sword -> sword.foot().subtract(center).horizontalDistance()).min().orElse(radius), List.copyOf(swords));
            }
        }
        return null;
    }

    /**
     * Sword i aims at i × 45° plus the rotation. A single unplaceable sword returns an empty list,
     * so plan only accepts complete rings.
     */
    private static List<CloverLightSwordBindingPayload.Sword> ring(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 center, double radius, double baseRadius, double rotation, double desired) {
        ArrayList<CloverLightSwordBindingPayload.Sword> swords = new ArrayList<>(SWORD_COUNT);
        for (int index = 0; index < SWORD_COUNT; index++) {
            double baseAngle = index * Math.PI * 2.0 / SWORD_COUNT + rotation;
            CloverLightSwordBindingPayload.Sword placed = placeSword(level, caster, target, center, radius, baseRadius, baseAngle, desired, index);
            if (placed == null) return List.of();
            swords.add(placed);
        }
        return swords;
    }

    /**
     * Search order is lift height (1×, 2×, 3× elevation), then radius nudge, then angle nudge. The
     * first spot that fits wins. The candidate radius never drops below baseRadius, so swords stay
     * outside the target's footprint.
     */
    private static CloverLightSwordBindingPayload.Sword placeSword(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 center, double radius, double baseRadius, double baseAngle, double desired, int index) {
        double elevation = Math.max(0.65, desired * 0.32);
        for (double hop : new double[]{elevation, elevation * 2.0, elevation * 3.0}) {
            for (double radiusOffset : RADIUS_OFFSETS) {
                double candidateRadius = Math.max(baseRadius, radius + radiusOffset * desired);
                for (double angleOffset : ANGLE_OFFSETS) {
                    double angle = baseAngle + angleOffset;
                    Vec3 foot = center.add(Math.cos(angle) * candidateRadius, 0.0, Math.sin(angle) * candidateRadius);
                    BlockPos below = BlockPos.containing(foot);
                    // Positions in unloaded chunks or beyond the world border are skipped before
                    // any collision query.
                    if (!level.hasChunkAt(below) || !level.getWorldBorder().isWithinBounds(below)) continue;
                    Vec3 ceiling = foot.add(0.0, hop, 0.0);
                    // Casts down from the lifted point to find a floor up to max(2.6, 0.6 ×
                    // desired) below the foot level. A sword landing there is lifted 0.045 so it
                    // does not touch the surface.
                    BlockHitResult face = CloverLampOfAvior.clip(level, caster, ceiling, foot.add(0.0, -Math.max(2.6, desired * 0.6), 0.0));
                    if (face.getType() == HitResult.Type.BLOCK) {
                        CloverLightSwordBindingPayload.Sword placed = fitSword(level, caster, target, center, face.getLocation().add(0.0, 0.045, 0.0), desired, index);
                        if (placed != null) return placed;
                    }
                    // If no floor is found, or the floored sword does not fit, the sword may hang
                    // in the air at the lifted point.
                    CloverLightSwordBindingPayload.Sword suspended = fitSword(level, caster, target, center, ceiling, desired, index);
                    if (suspended != null) return suspended;
                }
            }
        }
        return null;
    }

    /**
     * Fits a sword standing at foot by shrinking it to 100%, 72% or 48% of the free headroom,
     * capped at desired. It stops once the height falls below minimumHeight. drop is the space
     * above the sword that it falls through, at most 1.15 × desired.
     */
    private static CloverLightSwordBindingPayload.Sword fitSword(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 center, Vec3 foot, double desired, int index) {
        double initialDrop = desired * 1.15;
        double minimumHeight = Math.max(0.4, desired * 0.3);
        double scanEnd = Math.min(level.getMaxBuildHeight() - 0.04, foot.y + desired + initialDrop + 0.1);
        // Rejects feet below the world floor, and spots where the upward scan, capped just under
        // the build limit, could not even cover minimumHeight.
        if (foot.y < level.getMinBuildHeight() || scanEnd <= foot.y + minimumHeight) return null;
        BlockHitResult ceiling = CloverLampOfAvior.clip(level, caster, foot, new Vec3(foot.x, scanEnd, foot.z));
        // Clearance is the distance up to the first block hit by the upward clip from the foot.
        // The sword keeps 0.1 of that clear, and the sword plus drop keeps 0.04.
        double clearance = ceiling.getLocation().y - foot.y;
        double maximum = Math.min(desired, clearance - 0.1);
        for (double candidateScale : new double[]{1.0, 0.72, 0.48}) {
            float candidateHeight = (float) (maximum * candidateScale);
            if (candidateHeight < minimumHeight) break;
            float drop = (float) Math.min(initialDrop, clearance - candidateHeight - 0.04);
            double horizontalHalf = 0.255 * candidateHeight;
            AABB fixedBox = new AABB(foot.x - horizontalHalf, foot.y, foot.z - horizontalHalf, foot.x + horizontalHalf, foot.y + candidateHeight, foot.z + horizontalHalf);
            // The sword's own box is 0.51 × height wide. If it collides, a smaller scale is tried.
            if (level.getBlockCollisions(caster, fixedBox).iterator().hasNext()) continue;
            AABB swept = fixedBox.expandTowards(0.0, drop, 0.0);
            // If the fall path above the sword collides, the drop is cut to 0.25 before giving up
            // on this scale.
            if (level.getBlockCollisions(caster, swept).iterator().hasNext()) {
                drop = Math.min(drop, 0.25F);
                if (level.getBlockCollisions(caster, fixedBox.expandTowards(0.0, drop, 0.0)).iterator().hasNext()) continue;
            }
            CloverLightSwordBindingPayload.Sword candidate = new CloverLightSwordBindingPayload.Sword(foot, candidateHeight, drop);
            if (!threadBlocked(level, caster, target, center, candidate, index)) return candidate;
        }
        return null;
    }

    /** Point beside the target where a sword's thread is tied; the height varies with the sword index. */
    public static Vec3 threadKnot(Vec3 position, float width, float height, Vec3 radial, int index) {
        // index % 3 − 1 is −1, 0 or 1, so knots alternate between 0.433, 0.490 and 0.547 of the
        // target height. They sit width × 0.68 + 0.045 out along radial, which is 0.453 for a
        // width of 0.6.
        return position.add(radial.scale(width * 0.68 + 0.045)).add(0.0, height * (0.490 + (index % 3 - 1) * 0.057), 0.0);
    }

    private static boolean threadBlocked(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 center, CloverLightSwordBindingPayload.Sword sword, int index) {
        // The unit horizontal direction from the ring centre toward this sword decides which side
        // of the target the thread is tied on.
        Vec3 horizontal = sword.foot().subtract(center).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 anchor = threadKnot(target.position(), target.getBbWidth(), target.getBbHeight(), horizontal, index);
        // The thread runs from near the hilt (97% of the sword height) to the knot. A block,
        // kingdom obstruction or anti-magic barrier between them invalidates the candidate.
        Vec3 hilt = sword.foot().add(0.0, 0.97 * sword.height(), 0.0);
        return blocked(level, caster, hilt, anchor);
    }

    /**
     * A segment counts as blocked if the block clip hits anything, a kingdom boundary obstructs
     * it, or any anti-magic barrier of the caster's opponents crosses it.
     */
    private static boolean blocked(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        return CloverLampOfAvior.clip(level, caster, start, end).getType() != HitResult.Type.MISS
                || CloverKingdom.obstructs(level, start, end)
                || !CloverScutumServerHandler.antiMagicBarriers(caster, start, end).isEmpty();
    }

    /**
     * Registers the formation and immediately sends the opening state so clients can start the
     * falling-sword effects.
     */
    static void cast(LivingEntity caster, Plan plan, double strength) {
        Formation formation = new Formation(caster, plan, strength);
        FORMATIONS.put(plan.target().getUUID(), formation);
        formation.send(false);
    }

    /**
     * True only once the target is anchored. The sword and thread phase before BIND_START does not
     * count. The same entity instance must still be alive in the formation's level before end.
     */
    public static boolean bound(Entity target) {
        if (target == null) return false;
        Formation formation = FORMATIONS.get(target.getUUID());
        return formation != null && formation.plan.target() == target && formation.anchor != null
                && target.isAlive() && target.level() == formation.level && formation.level.getGameTime() < formation.end;
    }

    /**
     * A restrained cutter cannot cut. Unbound or not-yet-anchored targets are rejected by unseal,
     * so the break sound plays only on success.
     */
    static boolean cut(ServerPlayer cutter, Entity target) {
        if (CloverRestraintGate.blocked(cutter) || !unseal(target)) return false;
        cutter.serverLevel().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.75F, 1.25F);
        return true;
    }

    static boolean unseal(Entity target) {
        if (!bound(target)) return false;
        release(FORMATIONS.get(target.getUUID()));
        return true;
    }

    /**
     * Ends a formation and tells clients with an ended payload. Callers may pass stale formations:
     * the conditional remove makes a second release, or the release of a formation no longer
     * mapped to its target, do nothing.
     */
    private static void release(Formation formation) {
        LivingEntity target = formation.plan.target();
        if (!FORMATIONS.remove(target.getUUID(), formation)) return;
        if (formation.anchor != null) {
            if (target instanceof ServerPlayer player) CloverRestraintCorrection.clear(player);
            if (formation.caster instanceof ServerPlayer player && player.isAlive() && !player.hasDisconnected()) {
                // Binding XP counts ticks held after anchoring. It is only granted when the target
                // was actually anchored and the player caster is still alive and connected.
                long elapsed = formation.level.getGameTime() - formation.start - BIND_START;
                CloverSpellProgressionData.addBindingXp(player, NAME, elapsed);
            }
        }
        formation.send(true);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because release removes entries while the loop runs. Formations
        // belonging to other servers in the same JVM are skipped.
        for (Formation formation : List.copyOf(FORMATIONS.values())) {
            if (formation.level.getServer() == event.getServer()) tick(formation);
        }
    }

    private static void tick(Formation formation) {
        LivingEntity target = formation.plan.target();
        ServerLevel level = formation.level;
        long now = level.getGameTime();
        long age = now - formation.start;
        // Expiry, a caster who left the level, or a target that is no longer a valid enemy ends
        // the formation at any stage.
        if (now >= formation.end || !CloverBarrierCaster.present(formation.caster, level) || !eligible(formation.caster, target)) {
            release(formation);
            return;
        }
        // At ages 6, 10, …, 34 the chime for sword (age − 6) / 4, that is swords 0 to 7, plays at
        // its foot. The pitch rises by 0.065 per sword.
        if (age >= FALL_TICKS && age <= THREAD_START && (age - FALL_TICKS) % DROP_INTERVAL == 0) {
            int index = (int) ((age - FALL_TICKS) / DROP_INTERVAL);
            Vec3 foot = formation.plan.swords().get(index).foot();
            level.playSound(null, BlockPos.containing(foot), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65F, 1.20F + index * 0.065F);
        }
        // From THREAD_START until anchoring, each tick the target must stay inside the ring less a
        // width-based margin (at most 0.6), stay within max(1, 0.85 × height) vertically, not be
        // bound or restrained elsewhere, and keep all eight threads clear. Otherwise the spell
        // fizzles.
        if (age >= THREAD_START && formation.anchor == null) {
            Vec3 offset = target.position().subtract(formation.plan.center());
            double margin = Math.min(0.6, target.getBbWidth() * 0.29);
            if (offset.horizontalDistanceSqr() >= (formation.plan.radius() - margin) * (formation.plan.radius() - margin)
                    || Math.abs(offset.y) > Math.max(1.0, formation.height * 0.85)
                    || CloverDarkBindingServerHandler.isBound(target) || CloverRestraintGate.blocked(target)
                    || threadsObstructed(formation)) {
                release(formation);
                return;
            }
            // The anchor is the target's position at BIND_START. Riding, a pending cast and a
            // spirit storm are ended so nothing moves or acts through the pin.
            if (age >= BIND_START) {
                formation.anchor = target.position();
                target.stopRiding();
                if (target instanceof ServerPlayer player) {
                    CloverMagicServerHandler.cancelPendingCastForBinding(player);
                    CloverSpiritStormServerHandler.stop(player);
                }
                level.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.90F, 1.65F);
            }
        }
        // Each tick while anchored, motion, fall damage buildup and mob pathing are cleared. The
        // target is teleported back if it drifts more than 0.03 blocks (0.0009 is 0.03²).
        if (formation.anchor != null) {
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0.0F;
            if (target instanceof Mob mob) mob.getNavigation().stop();
            if (target.position().distanceToSqr(formation.anchor) > 0.0009) target.teleportTo(formation.anchor.x, formation.anchor.y, formation.anchor.z);
            if (target instanceof ServerPlayer player) CloverRestraintCorrection.correct(player);
        }
        // Every 16 ticks the full state is resent to players near the centre.
        if (age > 0 && age % 16 == 0) formation.send(false);
    }

    private static boolean threadsObstructed(Formation formation) {
        for (int index = 0; index < SWORD_COUNT; index++) if (threadBlocked(formation.level, formation.caster, formation.plan.target(), formation.plan.center(), formation.plan.swords().get(index), index)) return true;
        return false;
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Copies values because release mutates the map. Losing either the caster or the target
        // ends the formation.
        for (Formation formation : List.copyOf(FORMATIONS.values())) if (formation.caster == event.getEntity() || formation.plan.target() == event.getEntity()) release(formation);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // On shutdown, formations are dropped without release, so no XP or end packets are sent.
        FORMATIONS.values().removeIf(formation -> formation.level.getServer() == event.getServer());
    }

    /**
     * target is held as an entity reference. radius is the nearest sword distance computed in
     * plan. swords always holds SWORD_COUNT entries, which the payload format relies on.
     */
    record Plan(LivingEntity target, Vec3 center, double radius, List<CloverLightSwordBindingPayload.Sword> swords) {}

    private static final class Formation {
        final LivingEntity caster;
        final ServerLevel level;
        final Plan plan;
        final long start;
        final long end;
        final float width;
        final float height;
        /**
         * Null until BIND_START passes with the target still in place. bound, release and the
         * per-tick pinning all key off it being set.
         */
        Vec3 anchor;
        Formation(LivingEntity caster, Plan plan, double strength) {
            this.caster = caster;
            this.plan = plan;
            this.level = (ServerLevel) caster.level();
            start = level.getGameTime();
            boolean pvp = plan.target() instanceof Player;
            // strength is clamped to 1 to 2.25, so its square root scales mastery by 1 to 1.5.
            // With mastery 1 and strength 1 against a mob, the hold is min(105, 64) = 64 ticks, so
            // end = start + 41 + 64.
            double mastery = CloverBarrierCaster.mastery(caster, NAME) * Math.sqrt(Math.clamp(strength, 1.0, 2.25));
            int duration = Math.min(pvp ? 18 * 3 : 35 * 3, (int) ((pvp ? 34 : 64) * mastery));
            // Lemiel NPC casts ignore mastery and hold for a fixed 24 ticks against players and 38
            // ticks against others.
            if (caster instanceof LemielSilvamillionEntity) duration = pvp ? 24 : 38;
            end = start + BIND_START + duration;
            // Target size is captured at cast time and sent unchanged in every packet of this
            // formation.
            width = plan.target().getBbWidth();
            height = plan.target().getBbHeight();
        }
        void send(boolean ended) {
            Vec3 center = plan.center();
            // Sends to players within 72 blocks of the centre, plus the larger of the target
            // height and ring radius.
            PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 72.0 + Math.max(height, plan.radius()), new CloverLightSwordBindingPayload(caster.getUUID(), plan.target().getId(), center, width, height, start, end, ended, plan.swords()));
        }
    }
}
