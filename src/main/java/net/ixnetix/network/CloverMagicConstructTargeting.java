/*
 * Ray-casts against magic construct entities using shapes chosen per entity type instead of their
 * bounding boxes. findClosest gathers live, dispellable entities in a padded box around the ray
 * and keeps the nearest hit from intersectionDistance. intersectionDistance picks an ellipsoid,
 * sphere or thick disk for the entity and returns the distance along the normalized ray, or NaN on
 * a miss. The construct attack payload calls intersectionDistance directly to check one chosen
 * target.
 */
package net.ixnetix.network;

import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.RougeEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CloverMagicConstructTargeting {
	/**
	 * Default inflation of the search box on each side; findClosest never pads by less than 8.
	 */
	private static final double SCAN_PADDING = 192.0;
	private static final double TRAP_HALF_THICKNESS = 0.18;

	private CloverMagicConstructTargeting() {
	}

	public static Hit findClosest(Level level, Entity ignored, Vec3 start, Vec3 direction, double maxDistance) {
		return findClosest(level, ignored, start, direction, maxDistance, SCAN_PADDING);
	}

	public static Hit findClosest(Level level, Entity ignored, Vec3 start, Vec3 direction, double maxDistance, double scanPadding) {
		// Returns null for missing arguments, a non-positive distance, or a direction too short to
		// normalize.
		if (level == null || start == null || direction == null || maxDistance <= 0.0 || direction.lengthSqr() < 1.0e-8) {
			return null;
		}
		Vec3 ray = direction.normalize();
		Vec3 end = start.add(ray.scale(maxDistance));
		AABB scan = new AABB(start, end).inflate(Math.max(8.0, scanPadding));
		Hit closest = null;
		// Rouge constructs owned by the ignored entity are left out; with no ignored entity every
		// rouge is kept.
		for (Entity candidate : level.getEntities(ignored, scan, entity -> entity.isAlive()
				&& !entity.isRemoved()
				&& (!(entity instanceof RougeEntity r)
						|| (ignored == null || !ignored.getUUID().equals(r.ownerId())))
				&& CloverBlackMeteoriteServerHandler.isDispellableMagic(entity))) {
			double distance = intersectionDistance(candidate, start, ray, maxDistance);
			// The strict < keeps the first candidate found when two hit at the same distance.
			if (Double.isFinite(distance) && distance >= 0.0 && distance <= maxDistance
					&& (closest == null || distance < closest.distance())) {
				closest = new Hit(candidate, distance, start.add(ray.scale(distance)));
			}
		}
		return closest;
	}

	public static double intersectionDistance(Entity magic, Vec3 start, Vec3 direction, double maxDistance) {
		// NaN means no hit here and in every shape helper, which is why callers test isFinite.
		if (magic == null || start == null || direction == null || direction.lengthSqr() < 1.0e-8) {
			return Double.NaN;
		}
		Vec3 ray = direction.normalize();
		// Only living constructs scale their shapes, with scale clamped to at least 0.1; all
		// others use 1.
		double scale = magic instanceof LivingEntity living ? Math.max(0.1, living.getScale()) : 1.0;
		if (magic instanceof RougeEntity) {
			return rayEllipsoid(start, ray, magic.getBoundingBox().getCenter(),
					0.26 * scale, 0.40 * scale, maxDistance);
		} else if (magic instanceof BlackMoonEntity) {
			return rayEllipsoid(start, ray, magic.position(), 7.0 * scale, 7.0 * scale, maxDistance);
		} else if (magic instanceof BlackCocoonEntity) {
			// The cocoon sphere sits 3 blocks above the entity's position, with radius 3 × scale +
			// 0.12, so 3.12 at scale 1.
			return raySphere(start, ray, magic.position().add(0.0, 3.0, 0.0), 3.0 * scale + 0.12, maxDistance);
		} else if (magic instanceof BlackHoleEntity) {
			// The black hole radius never drops below 0.78, so at scale 0.5 it is 0.78 rather than
			// 0.42.
			return raySphere(start, ray, magic.position(), Math.max(0.78, 0.84 * scale), maxDistance);
		} else if (magic instanceof TrapSpellEntity trap) {
			return rayDisk(start, ray, trap.position(), trap.facingNormal(),
					trap.circleRadius() + 0.1, TRAP_HALF_THICKNESS, maxDistance);
		} else if (magic instanceof ThunderclapCrumblingOrbEntity orb) {
			return raySphere(start, ray, orb.position(),
					(CloverThunderclapCrumblingOrbServerHandler.isLarge(orb) ? 0.45F : 0.2448F) + 0.12,
					maxDistance);
		}
		// Fallback sphere: reflectable spells are measured from their head and other entities from
		// their box center. The radius is 0.9 × scale, or 1.15 × scale for a black slash, and
		// never less than 0.65.
		Vec3 center = TrapSpellEntity.isReflectableSpell(magic)
				? TrapSpellEntity.reflectableSpellHead(magic)
				: magic.getBoundingBox().getCenter();
		double radius = magic instanceof BlackSlashEntity ? 1.15 * scale : 0.9 * scale;
		return raySphere(start, ray, center, Math.max(0.65, radius), maxDistance);
	}

	/**
	 * Uses the same raised center as intersectionDistance for cocoons and the same head for
	 * reflectable spells. Other entities get their position, not the box center used for hits.
	 */
	public static Vec3 visualCenter(Entity magic) {
		if (magic instanceof BlackCocoonEntity) {
			return magic.position().add(0.0, 3.0, 0.0);
		}
		if (TrapSpellEntity.isReflectableSpell(magic)) {
			return TrapSpellEntity.reflectableSpellHead(magic);
		}
		return magic.position();
	}

	/**
	 * Expects a unit direction, so the quadratic's leading term is 1. The near root is used when
	 * it lies ahead; otherwise the far root, which means the start lies inside. Example: start 5
	 * units before the center with radius 1 gives along −5, discriminant 25 − 24 = 1, near 4.
	 */
	private static double raySphere(Vec3 start, Vec3 direction, Vec3 center, double radius, double maxDistance) {
		Vec3 offset = start.subtract(center);
		double along = offset.dot(direction);
		double discriminant = along * along - (offset.lengthSqr() - radius * radius);
		if (discriminant < 0.0) {
			return Double.NaN;
		}
		double root = Math.sqrt(discriminant);
		double near = -along - root;
		double far = -along + root;
		double distance = near >= 0.0 ? near : far >= 0.0 ? far : Double.NaN;
		return distance <= maxDistance ? distance : Double.NaN;
	}

	/**
	 * Divides each axis by its half-axis (radius horizontally, height vertically), turning the
	 * ellipsoid into a unit sphere. The ray parameter is unchanged, so the roots stay in world
	 * distance along the unit ray.
	 */
	private static double rayEllipsoid(Vec3 start, Vec3 direction, Vec3 center, double radius, double height, double maxDistance) {
		if (radius <= 0.0 || height <= 0.0) {
			return Double.NaN;
		}
		Vec3 offset = start.subtract(center);
		double ox = offset.x / radius;
		double oy = offset.y / height;
		double oz = offset.z / radius;
		double dx = direction.x / radius;
		double dy = direction.y / height;
		double dz = direction.z / radius;
		double a = dx * dx + dy * dy + dz * dz;
		double b = 2.0 * (ox * dx + oy * dy + oz * dz);
		double c = ox * ox + oy * oy + oz * oz - 1.0;
		double discriminant = b * b - 4.0 * a * c;
		if (a < 1.0e-12 || discriminant < 0.0) {
			return Double.NaN;
		}
		double root = Math.sqrt(discriminant);
		double near = (-b - root) / (2.0 * a);
		double far = (-b + root) / (2.0 * a);
		double distance = near >= 0.0 ? near : far >= 0.0 ? far : Double.NaN;
		return distance <= maxDistance ? distance : Double.NaN;
	}

	/**
	 * Treats the disk as a short cylinder of the given radius, 2 × halfThickness thick along the
	 * normal. It splits the ray into axial and radial parts and keeps the nearest cap or side hit.
	 */
	private static double rayDisk(Vec3 start, Vec3 direction, Vec3 center, Vec3 normal,
			double radius, double halfThickness, double maxDistance) {
		// A zero normal falls back to a vertical axis.
		Vec3 axis = normal.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
		Vec3 offset = start.subtract(center);
		double axialStart = offset.dot(axis);
		double axialDirection = direction.dot(axis);
		Vec3 radialStart = offset.subtract(axis.scale(axialStart));
		Vec3 radialDirection = direction.subtract(axis.scale(axialDirection));
		double best = Double.NaN;
		// The flat faces are tested only when the ray is not parallel to them; a cap hit must land
		// within the radius.
		if (Math.abs(axialDirection) > 1.0e-8) {
			for (double cap : new double[]{-halfThickness, halfThickness}) {
				double distance = (cap - axialStart) / axialDirection;
				if (!(distance < 0.0) && !(distance > maxDistance)
						&& radialStart.add(radialDirection.scale(distance)).lengthSqr() <= radius * radius) {
					best = nearer(best, distance);
				}
			}
		}

		// For the side wall, the quadratic is solved in the radial plane alone. A root counts only
		// where the axial coordinate lies within the half thickness. It is skipped when the ray
		// runs along the axis.
		double a = radialDirection.lengthSqr();
		double b = 2.0 * radialStart.dot(radialDirection);
		double c = radialStart.lengthSqr() - radius * radius;
		double discriminant = b * b - 4.0 * a * c;
		if (a > 1.0e-10 && discriminant >= 0.0) {
			double root = Math.sqrt(discriminant);
			for (double distance : new double[]{(-b - root) / (2.0 * a), (-b + root) / (2.0 * a)}) {
				if (!(distance < 0.0) && !(distance > maxDistance)
						&& !(Math.abs(axialStart + axialDirection * distance) > halfThickness)) {
					best = nearer(best, distance);
				}
			}
		}
		return best;
	}

	/**
	 * A NaN current value is always replaced, so the first valid distance starts the comparison.
	 */
	private static double nearer(double current, double candidate) {
		return !Double.isFinite(current) || candidate < current ? candidate : current;
	}

	/**
	 * The position is start + ray × distance, the point where the ray first meets the shape.
	 */
	public record Hit(Entity entity, double distance, Vec3 position) {
	}
}
