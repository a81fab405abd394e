/*
 * Plans and fires a delayed spirit-fire breath for a Fuegoleon captain from a muzzle point floated
 * beside it. Each tick call either picks a muzzle and starts a windup, waits it out, or releases
 * the breath and charges mana, while readyAt spaces attempts and stop drops a windup whose
 * conditions lapsed. A non-null muzzle marks a windup in progress, and marked, primary and
 * releaseAt belong to it.
 */
package net.ixnetix.entity;

import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverSalamanderBreath;
import net.ixnetix.network.CloverSmokeBinding;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class FuegoleonSpiritTactics {
    private static final int MAGIC = CloverMagicData.findMagicType("spirit_fire");
    /** Windup length in ticks (1.25 s at 20 TPS). */
    private static final int WINDUP = 25;
    private final FuegoleonVermillionEntity captain;
    private Vec3 muzzle;
    private LivingEntity marked, primary;
    /**
     * flank is 1 or -1; readyAt gates new windups, releaseAt is when the current windup fires, and
     * followUntil ends the follow-up window.
     */
    private int releaseAt, readyAt, followUntil, flank = 1;
    FuegoleonSpiritTactics(FuegoleonVermillionEntity captain) { this.captain = captain; }
    void stop() { if (muzzle != null) CloverSalamanderBreath.cancelWindup(captain); muzzle = null; primary = marked = null; followUntil = 0; }
    /**
     * marked is left set after a release, so this stays true for the 85 ticks set on firing.
     */
    boolean followUp(LivingEntity target) { return marked == target && captain.tickCount < followUntil; }
    /**
     * Collider blocks and any fluid stop the ray; only a clean miss counts as clear.
     */
    private boolean clear(Vec3 from, Vec3 to) { return captain.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, captain)).getType() == HitResult.Type.MISS; }
    /**
     * Horizontal unit vector perpendicular to the line to the target: a target due +x gives
     * lateral (1,0,0) and side (0,0,1).
     */
    private Vec3 side(LivingEntity target) { var lateral = target.position().subtract(captain.position()); return new Vec3(-lateral.z, 0, lateral.x).normalize(); }
    /**
     * Paths to a point 3 blocks on the -flank side of the target, the side firingPosition tries
     * first; if no path is found it paths straight to the target.
     */
    void closeFromFlank(LivingEntity target) { var goal = target.position().add(side(target).scale(-flank * 3)); if (!captain.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.18)) captain.getNavigation().moveTo(target, 1.18); }
    private Vec3 firingPosition(LivingEntity target, int direction) {
        var eye = captain.getEyePosition();
        // A diving veteran keeps the muzzle close, 0.7 to the side and 0.45 up, instead of 3.2 out
        // and 2.1 up.
        boolean dive = captain instanceof FuegoleonFinalArcEntity veteran && veteran.spiritDive();
        var desired = dive
                ? eye.add(side(target).scale(0.7 * direction)).add(0, 0.45, 0)
                : eye.add(side(target).scale(3.2 * direction)).add(0, 2.1, 0);
        var level = captain.level();
        // Rejected if the point's chunk is unloaded, it lies outside the world border, a 1.7-block
        // box around it collides, or the eye-to-muzzle or muzzle-to-target line is blocked.
        if (!level.hasChunkAt(BlockPos.containing(desired)) || !level.getWorldBorder().isWithinBounds(BlockPos.containing(desired)) || !level.noCollision(new AABB(desired, desired).inflate(0.85)) || !clear(eye, desired) || !clear(desired, target.getBoundingBox().getCenter())) return null;
        return desired;
    }
    void tick(LivingEntity selected, boolean visible, boolean punishable) {
        int now = captain.tickCount, cost = CloverMagicData.baseSpellManaCost(MAGIC, 0);
        int available = CloverLivingMana.current(captain, CloverMobManaData.maxMana(captain));
        FuegoleonFinalArcEntity veteran = captain instanceof FuegoleonFinalArcEntity v ? v : null;
        // An idle planner does nothing while punishable, short of one cast's mana, or cooling
        // down; a running windup always goes on to the checks below.
        if (muzzle == null && (punishable || available < cost || now < readyAt)) return;
        var primaryForReturn = selected;
        if (veteran != null) {
            // A veteran may swap in its own spirit target when idle but stays on the marked one
            // during a windup, and recomputes visibility itself.
            selected = muzzle == null ? veteran.spiritTarget(primaryForReturn) : marked;
            visible = selected.isAlive() && veteran.canBurn(selected) && veteran.hasLineOfSight(selected);
        }
        double distance = captain.distanceTo(selected);
        boolean eligible = visible && !punishable && available >= cost && distance >= 7 && distance <= 48 && !CloverSmokeBinding.bound(selected);
        if (muzzle != null) {
            // Aborts if the target stops qualifying, the caller's primary or the marked target
            // changed, or the captain is over 18 blocks from the muzzle; the retry waits 15 ticks.
            if (!eligible || primaryForReturn != primary || selected != marked || captain.distanceToSqr(muzzle) > 18 * 18) { stop(); readyAt = now + 15; return; }
            if (now < releaseAt) return;
            var center = selected.getBoundingBox().getCenter();
            if (!clear(muzzle, center)) { stop(); readyAt = now + 15; return; }
            var motion = selected.getDeltaMovement();
            // Leads by horizontal velocity times distance/1.8 capped at 5: at 7.2 blocks that is 4
            // ticks of movement, past 9 blocks always 5; the lead point is used only if its line
            // is clear.
            var lead = new Vec3(motion.x, 0, motion.z).scale(Math.min(5, muzzle.distanceTo(center) / 1.8));
            if (clear(muzzle, center.add(lead))) center = center.add(lead);
            boolean dive = veteran != null && veteran.spiritDive();
            CloverSalamanderBreath.castFrom(captain, muzzle, center.subtract(muzzle),
                    dive ? 0.65F : (veteran != null ? 0.56F : 0.48F), dive ? 1.44F : 1F);
            // Mana is charged only here, on release, so aborted windups cost nothing.
            CloverLivingMana.set(captain, available - cost);
            readyAt = now + CloverMagicData.baseSpellCooldownTicks(MAGIC, 0);
            followUntil = now + 85;
            muzzle = null;
            return;
        }
        if (eligible && now >= readyAt) {
            // The opposite of flank is tried first and saved as the new flank on success, so
            // consecutive shots alternate sides: flank 1 fires from -1, then the next shot from 1.
            int direction = -flank;
            var candidate = firingPosition(selected, direction);
            if (candidate == null) {
                direction = -direction;
                candidate = firingPosition(selected, direction);
            }
            // With neither side usable, the next attempt waits 12 ticks.
            if (candidate == null) { readyAt = now + 12; return; }
            muzzle = candidate;
            flank = direction;
            marked = selected;
            primary = primaryForReturn;
            releaseAt = now + WINDUP;
            CloverSalamanderBreath.windupAt(captain, muzzle, selected.getBoundingBox().getCenter().subtract(muzzle).normalize(), WINDUP);
        } else if (veteran != null && !eligible) {
            // The veteran re-checks its spirit target shortly after an ineligible tick.
            readyAt = now + 8;
        }
    }
}
