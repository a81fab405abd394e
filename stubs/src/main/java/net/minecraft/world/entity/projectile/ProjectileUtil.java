// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The entity nearest to start whose box (inflated by its pick radius) the segment crosses, within maxDistanceSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity candidate : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            Optional<Vec3> clip = box.clip(start, end);
            if (box.contains(start)) {
                if (best >= 0.0D) {
                    hit = candidate;
                    at = clip.orElse(start);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                // Unlike Minecraft, which passes over a candidate riding the same root vehicle as
                // the shooter unless nothing nearer has been found, this stub can pick such a
                // candidate like any other.
                if (d < best || best == 0.0D && hit == null) {
                    hit = candidate;
                    at = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, area, filter, 0.3F);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity candidate : level.getEntities(projectile, area, filter)) {
            AABB box = candidate.getBoundingBox().inflate(inflate);
            Optional<Vec3> clip = box.clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    hit = candidate;
                    at = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
