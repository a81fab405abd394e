/*
 * Makes an untamed, unperched, unsitting anti-bird drift to and hover beside a nearby player who
 * has anti magic unlocked or low maximum mana. canUse rescans once every 20 ticks through
 * findTarget, which ranks anti-magic players first, then lower maximum mana, then nearer. tick
 * keeps scanning at the same pace and switches only to a strictly better candidate. Movement has
 * two modes: if the bird cannot see the target or its swept path is blocked, it pathfinds;
 * otherwise it steers directly by passing a capped, smoothed velocity to setAttractionVelocity,
 * which stop resets to null.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.EnumSet;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class CloverAntiBirdAttractionGoal extends Goal {
    /**
     * Players whose maximum mana is at or below this value are eligible even without anti magic.
     */
    public static final int LOW_MANA_LIMIT = 150;

    private final AntiBirdEntity bird;
    private ServerPlayer target;
    /**
     * Earliest tick for the next scan, shared by canUse and tick so both keep one 20-tick rhythm.
     */
    private int nextScan;
    /**
     * Earliest tick for the next navigation order in the blocked branch; setting it to 0 forces an
     * immediate repath after start or a target change.
     */
    private int nextPath;
    /**
     * Horizontal offset from the target where the bird hovers, recomputed by chooseHoverOffset
     * whenever the target is set.
     */
    private Vec3 hoverOffset = Vec3.ZERO;

    public CloverAntiBirdAttractionGoal(AntiBirdEntity bird) {
        this.bird = bird;
        // MOVE and LOOK keep other goals that need those controls from running at the same time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static boolean antiMagic(ServerPlayer player) {
        return CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), CloverMagicData.findMagicType("anti_magic"));
    }

    /**
     * Spectators and players in an active entrance exam never qualify; anyone else qualifies
     * through anti magic or maximum mana of 150 or less.
     */
    public static boolean eligible(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !CloverEntranceExamServerHandler.isExamActive(player)
                && (antiMagic(player) || CloverProgressionData.maxMana(player) <= LOW_MANA_LIMIT);
    }

    /**
     * The query box is inflated by 24, and the filter then applies the true range: 24 blocks for
     * anti-magic players and 16 for others. Ranking puts anti magic first, then lower maximum mana
     * (every anti-magic player scores 0 here), then squared distance, so two players with 100 and
     * 140 mana resolve to the 100 one even if it is farther away.
     */
    public static ServerPlayer findTarget(AntiBirdEntity bird) {
        if (bird.isTame() || bird.perched() || bird.isOrderedToSit()) {
            return null;
        }
        return bird.level()
                .getEntitiesOfClass(ServerPlayer.class,
                        bird.getBoundingBox().inflate(24.0),
                        player -> eligible(player)
                                && bird.distanceToSqr(player) <= (antiMagic(player) ? 24.0 * 24.0 : 16.0 * 16.0)
                                && bird.hasLineOfSight(player))
                .stream()
                .min(Comparator.comparingInt((ServerPlayer player) -> antiMagic(player) ? 0 : 1)
                        .thenComparingInt(player -> antiMagic(player) ? 0 : CloverProgressionData.maxMana(player))
                        .thenComparingDouble(player -> bird.distanceToSqr(player)))
                .orElse(null);
    }

    @Override
    public boolean canUse() {
        // A failed scan waits the full 20 ticks before canUse tries again.
        if (bird.tickCount < nextScan) {
            return false;
        }
        nextScan = bird.tickCount + 20;
        target = findTarget(bird);
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same range rule as findTarget but leaves out line of sight, so losing sight
        // does not end the goal; tick pathfinds around the obstacle instead.
        return target != null
                && !bird.isTame()
                && !bird.perched()
                && !bird.isOrderedToSit()
                && target.level() == bird.level()
                && eligible(target)
                && bird.distanceToSqr(target) <= (antiMagic(target) ? 24.0 * 24.0 : 16.0 * 16.0);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private void chooseHoverOffset() {
        // Flattened player-to-bird vector, so the bird hovers on the side it approached from.
        Vec3 offset = bird.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
        if (offset.lengthSqr() < 0.01) {
            // With the bird almost straight above or below the target, the low 8 bits of the UUID
            // hash pick one of 256 fixed angles, k times pi over 128, giving each bird a stable
            // direction.
            double angle = (bird.getUUID().hashCode() & 255) * Math.PI / 128.0;
            offset = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }
        // Hover radius is 1.3 blocks for anti-magic targets and 2.2 otherwise.
        hoverOffset = offset.normalize().scale(antiMagic(target) ? 1.3 : 2.2);
    }

    @Override
    public void start() {
        bird.getNavigation().stop();
        chooseHoverOffset();
        nextPath = 0;
    }

    @Override
    public void stop() {
        target = null;
        bird.setAttractionVelocity(null);
        bird.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (bird.tickCount >= nextScan) {
            nextScan = bird.tickCount + 20;
            ServerPlayer preferred = findTarget(bird);
            // Switches only to a strictly better target: an anti-magic player over one without
            // anti magic, or, when neither has it, the lower maximum mana. Equal rank or a shorter
            // distance never causes a switch, so the bird does not flip between players.
            if (preferred != null && preferred != target
                    && ((antiMagic(preferred) && !antiMagic(target))
                    || (!antiMagic(preferred) && !antiMagic(target)
                    && CloverProgressionData.maxMana(preferred) < CloverProgressionData.maxMana(target)))) {
                target = preferred;
                chooseHoverOffset();
                nextPath = 0;
            }
        }
        if (target == null) {
            return;
        }

        bird.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Hover point is the horizontal offset, raised 0.35 above the target's eye height.
        Vec3 near = target.position().add(hoverOffset).add(0.0, target.getEyeHeight() + 0.35, 0.0);
        Vec3 delta = near.subtract(bird.position());
        // Direct steering needs sight of the target and a collision-free box swept to the hover
        // point; otherwise the direct velocity is cleared and navigation is reissued at speed
        // 0.18, at most once every 10 ticks.
        if (!bird.hasLineOfSight(target)
                || !bird.level().noCollision(bird, bird.getBoundingBox().expandTowards(delta))) {
            bird.setAttractionVelocity(null);
            if (bird.tickCount >= nextPath) {
                nextPath = bird.tickCount + 10;
                bird.getNavigation().moveTo(near.x, near.y, near.z, 0.18);
            }
            return;
        }

        // Stops navigation and pins the move control to the bird's own position so neither works
        // against the velocity set below.
        bird.getNavigation().stop();
        bird.getMoveControl().setWantedPosition(bird.getX(), bird.getY(), bird.getZ(), 0.0);
        double distance = delta.length();
        // Desired speed rises by 0.12 per block beyond a 0.12 dead zone and is capped at 0.16: at
        // 1.0 block it is 0.88 times 0.12, about 0.106, and the cap applies from about 1.45 blocks
        // on.
        Vec3 desired = distance < 0.12
                ? Vec3.ZERO
                : delta.normalize().scale(Math.min(0.16, (distance - 0.12) * 0.12));
        // Moves 30 percent of the way from the current motion to the desired motion each tick to
        // smooth turns.
        Vec3 velocity = bird.getDeltaMovement().lerp(desired, 0.3);
        // Cap the speed, and come to rest once settled at the hover point.
        if (velocity.lengthSqr() > 0.0256) {
            // 0.0256 is 0.16 squared, so any faster blended velocity is cut back to exactly the
            // desired maximum.
            velocity = velocity.normalize().scale(0.16);
        }
        // 1.0E-4 is 0.01 squared, so residual drift below 0.01 per tick inside the dead zone is
        // zeroed.
        if (distance < 0.12 && velocity.lengthSqr() < 1.0E-4) {
            velocity = Vec3.ZERO;
        }
        bird.setAttractionVelocity(velocity);
    }
}
