/*
 * Tunes a spell-casting mob built on GaucheAdlaiEntity and adds support for nearby allies.
 * noticeSpell watches hostile spell rays; when one passes near a visible ally, it records that
 * ally, the caster's eye and an 8-tick threat window. A spell-6 cast then turns that record into a
 * guarded ally and a facing, which shieldedAlly, guardNormal and guardCenter re-check on every
 * call. Spells 2 and 4 open an 85-tick combo window in which rayAim leads its target. standAt
 * checks footing for the placement helpers doubleAnchor, firingPosition and positionDouble.
 */
package net.ixnetix.entity;

import java.util.Comparator;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverBrigadeCopy;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class GaucheSpadeRaidEntity extends GaucheAdlaiEntity {
    /**
     * requestedAlly is the latest ally found in a hostile spell's path; guardAlly is the one a
     * spell-6 cast committed to, and it is null when that cast found no valid ally.
     */
    private LivingEntity requestedAlly, guardAlly;
    /**
     * threatOrigin is the hostile caster's eye position; guardDirection is the unit vector from
     * the guarded ally's eye toward it.
     */
    private Vec3 threatOrigin, guardDirection;
    /**
     * Game tick until which the latest threat still counts; noticeSpell sets it 8 ticks ahead.
     */
    private long supportThreatUntil;
    private long comboUntil;

    public GaucheSpadeRaidEntity(EntityType<? extends GaucheAdlaiEntity> type, Level level) {
        super(type, level);
        xpReward = 50;
    }

    public int arc() { return 1; }
    public int brigadeCount() { return 4; }
    public int brigadeLifetime() { return 200; }
    public int combatManaRegen() { return 15; }

    public int spellCooldown(int spell) {
        // One entry per spell index from 0 to 7; any other index throws
        // ArrayIndexOutOfBoundsException.
        return new int[] {50, 520, 240, 220, 540, 840, 400, 360}[spell];
    }
    public int castWindup(int spell) { return spell == 7 ? 27 : spell == 6 ? 4 : 17; }
    protected Goal combatGoal() { return new GaucheSpadeCombatGoal(this); }
    public boolean comboReady() { return level().getGameTime() < comboUntil; }

    /**
     * Spells 2 and 4 open an 85-tick combo window, and each spell-0 cast inside that window adds
     * one to the persistent GaucheComboShots counter.
     */
    protected void afterCast(int spell) {
        if (spell == 2 || spell == 4) comboUntil = level().getGameTime() + 85;
        if (spell == 0 && comboReady()) getPersistentData().putInt("GaucheComboShots",
            getPersistentData().getInt("GaucheComboShots") + 1);
    }

    public Vec3 rayAim(LivingEntity target) {
        var target_point = target.getBoundingBox().getCenter();
        if (!comboReady()) return target_point;
        // Leads the target by four ticks of its horizontal velocity, capped at 1.2 blocks:
        // velocity (0.5, 0.2, 0) gives (2, 0, 0), which is cut to (1.2, 0, 0); if the led point is
        // blocked, it aims at the centre instead.
        Vec3 lead = target.getDeltaMovement().multiply(1, 0, 1).scale(4);
        if (lead.length() > 1.2) lead = lead.normalize().scale(1.2);
        var predicted = target_point.add(lead);
        return clearPath(getEyePosition(), predicted) ? predicted : target_point;
    }

    public boolean supportAlly(LivingEntity ally) {
        // Rejects anything this mob can hit, then requires either alliance or a mob that shares
        // this mob's current target.
        return ally != null && ally != this && !(ally instanceof RealDoubleEntity) && ally.isAlive()
                && !ally.isSpectator() && !ally.isInvisible() && !CloverYouBeGoneCloak.covered(ally)
                && ally.level() == level() && !canHit(ally)
                && (isAlliedTo(ally) || getTarget() != null && ally instanceof Mob mob && mob.getTarget() == getTarget());
    }

    public LivingEntity brigadeAlly() {
        // Scores each visible candidate within 16 blocks by its attack damage, plus 20 for an
        // AstaEntity: an AstaEntity with damage 4 scores 24 and beats a mob with damage 10.
        // Returns null when no candidate qualifies.
        return level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(16), t -> supportAlly(t) && CloverBrigadeCopy.supported(t)
                        && hasLineOfSight(t)).stream()
                .max(Comparator.comparingDouble(t -> (t instanceof AstaEntity ? 20 : 0)
                        + (t.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0
                                : t.getAttributeValue(Attributes.ATTACK_DAMAGE))))
                .orElse(null);
    }

    public boolean brigadeActive() { return activeBrigadeCount() > 0; }

    @Override public boolean castSpell(int spell) {
        // Spell 5 is refused while activeBrigadeCount reports any copies.
        if (spell == 5 && brigadeActive()) return false;
        if (spell == 6) {
            // Guarding needs an unexpired threat, an ally that still qualifies, a distance of at
            // most 12 blocks (144 squared) and a clear line; otherwise guardAlly is cleared.
            boolean ready = supportThreatUntil > level().getGameTime() && supportAlly(requestedAlly)
                    && distanceToSqr(requestedAlly) <= 144
                    && clearPath(getEyePosition(), requestedAlly.getEyePosition());
            guardAlly = ready ? requestedAlly : null;
            // Points from the ally's eyes toward the threat's source, so the guard faces the
            // incoming spell.
            guardDirection = guardAlly == null || threatOrigin == null ? null
                    : threatOrigin.subtract(guardAlly.getEyePosition()).normalize();
        }
        return super.castSpell(spell);
    }

    public LivingEntity shieldedAlly() {
        // Re-checks the same conditions on every call, so an ally that dies, moves out of range or
        // is blocked falls back to the inherited guard.
        return guarding() && supportAlly(guardAlly) && distanceToSqr(guardAlly) <= 144
                && clearPath(getEyePosition(), guardAlly.getEyePosition()) ? guardAlly : null;
    }

    protected Vec3 guardNormal() {
        return shieldedAlly() == null || guardDirection == null ? super.guardNormal() : guardDirection;
    }

    protected Vec3 guardCenter() {
        LivingEntity ally = shieldedAlly();
        return ally == null ? super.guardCenter()
                : ally.getEyePosition().add(guardNormal().scale(1.35));
    }

    public boolean incomingMagic() {
        return super.incomingMagic() || supportThreatUntil > level().getGameTime();
    }

    @Override public void noticeSpell(Vec3 from, Vec3 to, LivingEntity caster) {
        super.noticeSpell(from, to, caster);
        // Only spells from casters this mob can hit count as threats.
        if (!canHit(caster)) return;
        Vec3 vector = to.subtract(from);
        // A zero-length ray has no direction to project onto, so it is ignored.
        if (vector.lengthSqr() < 1.0E-6) return;
        Vec3 ray = vector.normalize();
        LivingEntity endangered = null;
        // Squared perpendicular limit, 1.5 blocks; the loop keeps the ally whose test point lies
        // closest to the ray.
        double closest = 2.25;
        for (LivingEntity ally : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12), this::supportAlly)) {
            if (!clearPath(getEyePosition(), ally.getEyePosition())) continue;
            // The eye and the box centre are both tested, so rays that pass at head height or at
            // body height both count.
            for (Vec3 point : new Vec3[] {ally.getEyePosition(), ally.getBoundingBox().getCenter()}) {
                var toward_ally = point.subtract(from);
                double forward = toward_ally.dot(ray);
                // Only points ahead of the ray's start and within 24 blocks along it count; for
                // example, a point 10 ahead and 1 to the side gives a squared distance of 1, which
                // is under 2.25.
                if (forward <= 0 || forward > 24) continue;
                double distance = toward_ally.subtract(ray.scale(forward)).lengthSqr();
                if (distance < closest) { closest = distance; endangered = ally; }
            }
        }
        if (endangered != null) {
            requestedAlly = endangered;
            threatOrigin = caster.getEyePosition();
            // An 8-tick window: a spell-6 cast must follow quickly to guard this ally.
            supportThreatUntil = level().getGameTime() + 8;
        }
    }

    public Vec3 standAt(Vec3 desired) {
        // Works on the server only and returns null elsewhere.
        if (!(level() instanceof ServerLevel server)) return null;
        // Tries six heights, from two above the floored y down to three below, and returns the
        // first that fits.
        for (int yOffset = 2; yOffset >= -3; yOffset--) {
            Vec3 candidate = new Vec3(desired.x,
                    Math.floor(desired.y) + yOffset, desired.z);
            var feet = BlockPos.containing(candidate);
            // Body box 0.9 wide and 2.75 tall, starting 0.05 above the feet.
            var player_box = new AABB(candidate.add(-.45, .05, -.45), candidate.add(.45, 2.8, .45));
            if (!server.hasChunkAt(feet) || !server.getWorldBorder().isWithinBounds(player_box)) continue;
            // Needs a collision shape under the feet, no fluid at the feet, a free body box and a
            // clear line from this mob's eyes to 1.5 above the spot.
            if (!server.getBlockState(feet.below()).getCollisionShape(server, feet.below()).isEmpty()
                    && server.getFluidState(feet).isEmpty() && server.noCollision(player_box)
                    && clearPath(getEyePosition(), candidate.add(0, 1.5, 0))) {
                return candidate;
            }
        }
        return null;
    }

    protected Vec3 doubleAnchor() {
        Vec3 right = CloverReflectRay.right(getLookAngle());
        for (int side : new int[] {1, -1}) {
            // Tries 5 blocks to the right, then to the left, each pulled back along the horizontal
            // look direction, before falling back to the inherited anchor.
            Vec3 anchor = standAt(position().add(right.scale(side * 5))
                    .subtract(new Vec3(getLookAngle().x, 0, getLookAngle().z).scale(2)));
            if (anchor != null) return anchor;
        }
        return super.doubleAnchor();
    }

    public Vec3 firingPosition(LivingEntity target) {
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize();
        // When this mob is straight above or below the target, the horizontal offset has no
        // direction, so +x is used.
        if (away.lengthSqr() < .01) away = new Vec3(1, 0, 0);
        // Rotations in radians around the direction away from the target, nearest first; each
        // candidate sits 18 blocks from the target.
        for (float angle : new float[] {.45F, -.45F, .8F, -.8F}) {
            Vec3 candidate = standAt(target.position().add(away.yRot(angle).scale(18)));
            if (candidate != null && clearPath(candidate.add(0, getEyeHeight(), 0), target.getEyePosition())
                    && position().distanceToSqr(candidate) > 3) return candidate;
        }
        return null;
    }

    public boolean positionDouble(RealDoubleEntity copy, LivingEntity target) {
        // Repaths the copy once every 20 ticks of its age, aiming 14 blocks from the target at
        // plus or minus 0.65 radians.
        if (copy.age() % 20 == 0) {
            var away = position().subtract(target.position()).multiply(1, 0, 1).normalize();
            Vec3 point = null;
            for (float angle : new float[] {.65F, -.65F}) {
                Vec3 candidate = standAt(target.position().add(away.yRot(angle).scale(14)));
                // The spot must be within 15 blocks of this mob, move the copy more than 2 and
                // less than 24 blocks, and see the target.
                if (candidate != null && distanceToSqr(candidate) < 225
                        && copy.position().distanceToSqr(candidate) > 4
                        && copy.position().distanceToSqr(candidate) < 576
                        && clearPath(candidate.add(0, copy.getEyeHeight(), 0), target.getEyePosition())) {
                    point = candidate;
                    break;
                }
            }
            if (point != null) copy.getNavigation().moveTo(point.x, point.y, point.z, 1.1);
        }
        // Reports readiness separately from movement: the copy must see the target within 28
        // blocks (784 squared).
        return copy.hasLineOfSight(target) && copy.distanceToSqr(target) < 784;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return GaucheAdlaiEntity.createAttributes().add(Attributes.MAX_HEALTH, 210)
                .add(Attributes.ARMOR, 8).add(Attributes.ARMOR_TOUGHNESS, 1)
                .add(Attributes.ATTACK_DAMAGE, 5).add(Attributes.MOVEMENT_SPEED, .3)
                .add(Attributes.KNOCKBACK_RESISTANCE, .1);
    }

    public static void init(RegisterSpawnPlacementsEvent e) {
        spawning(e, IxnetixModEntities.GAUCHE_SPADE_RAID.get());
    }
}
