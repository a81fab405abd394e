/*
 * Fires a light beam on the server from the caster's hand and reports it to clients. shootFromHand
 * works out a start point at the hand and an aim point along the gaze, then discharge walks the
 * ray in 2.5-block segments, checking projectile interactions and shields before settling on what
 * the beam hits. The Blast record carries range, scale, damage, spell variant and damage budget
 * along that path, and its spell number picks one of three endings: fire beam, sword strike, or
 * area explosion. Most outcomes end in a payload to nearby players; windup sends the same payload
 * with zero vectors to show charging. A reflection re-enters discharge with canReflect false, so a
 * reflected beam cannot bounce again.
 */
package net.ixnetix.network;

import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverLampOfAvior {
	public static final int SPELL = 0;
	/**
	 * Base reach in blocks, before output scaling and rune adjustment.
	 */
	public static final double RANGE = 36.0;
	private static final float DAMAGE = 22.0F;
	private static final String MAGIC = "light_lemiel";

	/**
	 * An entity together with the point where the ray enters its inflated box.
	 */
	private record Hit(LivingEntity entity, Vec3 point) {
	}

	/**
	 * Spell 1 gives fewer particles and a quieter blast, spell 2 takes the sword ending, and
	 * fire-beam spells take the burning ending; any other value explodes.
	 */
	record Blast(double range, float scale, float damage, int spell, CloverSpellBudget budget) {

		/**
		 * Captures the current spell budget when the blast is built, so a later reflection keeps
		 * using that same budget.
		 */
		Blast(double range, float scale, float damage, int spell) {
			this(range, scale, damage, spell, CloverSpellBudget.current());
		}

		boolean gloria() {
			return spell == 1;
		}

		boolean solar() {
			return CloverSolLinea.isFireBeam(spell);
		}

		boolean sword() {
			return spell == 2;
		}

		/**
		 * Only damage is rescaled; range, scale, spell and budget carry over unchanged.
		 */
		Blast reflected(float power) {
			return new Blast(range, scale, damage * power, spell, budget);
		}
	}

	private CloverLampOfAvior() {
	}

	public static boolean matches(int magic, int spell) {
		return spell == SPELL && MAGIC.equals(CloverMagicData.magicId(magic));
	}

	public static void windup(LivingEntity caster, int ticks, double output) {
		windup(caster, ticks, output, 0);
	}

	/**
	 * Zero vectors mark a charge rather than a fired beam; ticks 0 clears the charge visual.
	 */
	static void windup(LivingEntity caster, int ticks, double output, int spell) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new CloverAviorPayload(caster.getId(), Vec3.ZERO, Vec3.ZERO, scale(output), ticks, false, spell,
						List.of()));
	}

	public static void cancelWindup(LivingEntity caster) {
		windup(caster, 0, 1.0);
	}

	/**
	 * Offsets scale with entity size: at scale 1 the point is 0.34 to the side, 0.83 along the
	 * look vector and 0.27 below the eye. The side vector uses pitch 0, so it stays horizontal.
	 */
	public static Vec3 castingHand(LivingEntity caster, Vec3 eye, Vec3 look, float yaw) {
		Vec3 side = Vec3.directionFromRotation(0.0F, yaw + 90.0F);
		double hand = castingArm(caster) == HumanoidArm.RIGHT ? 1.0 : -1.0;
		float size = caster.getScale();
		return eye.add(side.scale(hand * 0.34 * size)).add(look.scale(0.83 * size)).add(0.0, -0.27 * size, 0.0);
	}

	// Casts from the free hand when only the main hand holds an item.
	public static HumanoidArm castingArm(LivingEntity caster) {
		return !caster.getMainHandItem().isEmpty() && caster.getOffhandItem().isEmpty() ?
				caster.getMainArm().getOpposite() :
				caster.getMainArm();
	}

	public static void cast(LivingEntity caster, float power, double output) {
		shootFromHand(caster, power, output, 0, RANGE, DAMAGE, 0.51);
	}

	static void shootFromHand(LivingEntity caster, float power, double output, int visual, double baseRange,
			float damage, double width) {
		// Runs only on a server level, and only while the barrier check passes.
		if (!(caster.level() instanceof ServerLevel level) || !CloverBarrierCaster.present(caster, level)) {
			return;
		}
		// Clears any charge visual before the beam is sent.
		windup(caster, 0, 1.0, visual);
		Vec3 eye = caster.getEyePosition();
		Vec3 look = caster.getLookAngle();
		CloverRuneSpell runes = new CloverRuneSpell(caster);
		float outputScale = scale(output);
		// Example: output 2.25 gives outputScale 1.5, so range becomes runes.range(54) for the
		// base 36.
		float scale = outputScale * runes.scale();
		double range = runes.range(baseRange * outputScale);
		Vec3 hand = castingHand(caster, eye, look, caster.getYRot());
		// Clipping from the eye keeps the start out of walls, and the 1.5% pull toward the eye
		// moves it back off any surface hit.
		Vec3 from = clip(level, caster, eye, hand).getLocation().lerp(eye, 0.015);
		Vec3 aim = clip(level, caster, eye, loadedEnd(level, eye, look, range)).getLocation();
		// Fire beams aim at the first entity on the sight line, so they converge on what the
		// caster sees.
		if (CloverSolLinea.isFireBeam(visual)) {
			Hit sight = firstHit(level, caster, eye, aim, 0.0);
			if (sight != null) {
				aim = sight.point();
			}
		}
		Vec3 direction = aim.subtract(from);
		// direction is not normalized, so a target behind the caster, off to the side, or under
		// 0.1 blocks away all fall back to the look vector.
		if (direction.dot(look) < 0.1) {
			direction = look;
		}
		if (caster instanceof ServerPlayer player) {
			// Players may have a zone placement that replaces the origin and direction; width
			// times scale sizes it.
			CloverManaZoneProjectilePlacement placement = CloverZoneCasting.placement(player, width * scale);
			from = placement.originOr(from);
			direction = placement.directionOr(direction);
		}
		level.playSound(null, caster.blockPosition(), CloverSolLinea.isFireBeam(visual) ?
				SoundEvents.BLAZE_SHOOT :
				SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.65F, 1.6F);
		discharge(level, caster, from, direction.normalize(),
				new Blast(range, scale, power * damage, visual), true);
	}

	static float scale(double output) {
		// Clamps to 1..3.24, then takes the root, so scale ranges from 1.0 to 1.8; an output of
		// 0.5 still gives 1.0.
		return (float) Math.sqrt(Math.clamp(output, 1.0, 3.24));
	}

	static void discharge(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 direction, Blast blast,
			boolean canReflect) {
		if (!CloverBarrierCaster.present(caster, level)) {
			return;
		}
		// Block clipping runs only up to the last loaded, in-border point.
		Vec3 max = loadedEnd(level, from, direction, blast.range());
		BlockHitResult block = clip(level, caster, from, max);
		Vec3 end = block.getLocation();
		double length = from.distanceTo(end);
		// The beam starts inside a block or at the edge of loaded terrain. Solar still bursts, the
		// default ending explodes against a block it hit, and the sword ending does nothing.
		if (length < 0.00001) {
			if (blast.solar()) {
				send(level, caster, from, end, blast, true);
			} else if (!blast.sword() && block.getType() != HitResult.Type.MISS) {
				impact(level, caster, from, end, end, blast, null);
			}
			return;
		}
		// Hit radius depends on the variant: 0.09, 0.28 or 0.51 times scale.
		Hit hit = firstHit(level, caster, from, end,
				blast.scale() * (blast.solar() ? 0.09 : blast.sword() ? 0.28 : 0.51));
		Vec3 contact = hit == null ? end : hit.point();
		// traveled has a floor of 0.01, and contact is placed along direction at that distance.
		double traveled = Math.max(0.01, from.distanceTo(contact));
		contact = from.add(direction.scale(traveled));
		// Id under which projectile interactions track this shot; each exit path below calls
		// forget to release it.
		UUID id = CloverSharedCast.spellId();

		// The epsilon stops float error from adding an empty segment: with traveled 5.0 there are
		// exactly two segments, 0 to 2.5 and 2.5 to 5.0.
		for (double d = 0.0; d < traveled - 0.000001; d += 2.5) {
			Vec3 start = from.add(direction.scale(d));
			Vec3 next = from.add(direction.scale(Math.min(traveled, d + 2.5)));
			// A true result stops the beam at this segment. The deflect callback fires a new beam
			// from the return origin, with damage scaled by power, only when canReflect is set.
			if (CloverProjectileInteractions.stepLiving(level, id, caster, start, next, blast.scale(),
					blast.damage(), () -> CloverProjectileInteractions.forget(id), (owner, deflected, power, speed) -> {
						CloverProjectileInteractions.forget(id);
						if (canReflect) {
							discharge(level, owner, CloverFullReflection.returnOrigin(start), deflected.normalize(),
									blast.reflected(power), false);
						}
					}, () -> {
			})) {
				send(level, caster, from, start, blast, false);
				return;
			}
			if (blast.solar()) {
				// Only fire beams are checked against this shell contact.
				CloverCarl.Contact shell = CloverCarl.contact(level, caster, start, next, Double.MAX_VALUE);
				if (shell != null) {
					CloverCarl.strike(shell, blast.damage());
					CloverProjectileInteractions.forget(id);
					send(level, caster, from, shell.point(), blast, true);
					return;
				}
			}
			// The first shield met on a segment absorbs the beam, and the visual ends at the
			// shield point.
			CloverSilverShields.Contact silver = CloverSilverShields.contact(level, caster, start, next,
					Double.MAX_VALUE);
			if (silver != null) {
				CloverSilverShields.strike(silver, blast.damage());
				CloverProjectileInteractions.forget(id);
				send(level, caster, from, silver.point(), blast, false);
				return;
			}
			Vec3 shield = CloverScutumServerHandler.interceptSpell(level, start, next, blast.damage(), caster);
			if (shield != null) {
				CloverProjectileInteractions.forget(id);
				send(level, caster, from, shield, blast, false);
				return;
			}
		}

		CloverProjectileInteractions.forget(id);
		if (blast.solar()) {
			if (hit != null && !isWindTornado(hit.entity())) {
				// Spell 10 burns under a different magic id, with extra arguments.
				if (blast.spell() == 10) {
					CloverSolLinea.burn(caster, hit.entity(), from, blast.damage(), blast.budget(),
							"fire_leopold", 5, 2);
				} else {
					CloverSolLinea.burn(caster, hit.entity(), from, blast.damage(), blast.budget());
				}
			}
			// Bursts if either an entity or a block was reached.
			send(level, caster, from, contact, blast, hit != null || block.getType() != HitResult.Type.MISS);
			return;
		}
		if (blast.sword()) {
			Vec3 tip = end;
			if (hit != null) {
				if (isWindTornado(hit.entity())) {
					hit.entity().discard();
				} else {
					hurt(caster, hit.entity(), from, blast.damage(), blast.spell(), blast.budget());
				}
				// The blade tip reaches past the target by its width plus 1.15 times scale, capped
				// at the block distance. Example: traveled 4, width 0.6, scale 1 gives 5.75.
				double exit = Math.min(length, traveled + hit.entity().getBbWidth() + 1.15 * blast.scale());
				tip = from.add(direction.scale(exit));
				CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, contact.x, contact.y, contact.z, 8, 0.16,
						0.24, 0.16, 0.11);
			}
			send(level, caster, from, tip, blast, hit != null);
			return;
		}
		if (hit != null) {
			impact(level, caster, from, contact, contact, blast, hit.entity());
		} else if (block.getType() != HitResult.Type.MISS) {
			// Pulls the blast centre 0.055 back along direction so it sits in front of the block
			// face.
			impact(level, caster, from, end, end.subtract(direction.scale(0.055)), blast, null);
		} else {
			send(level, caster, from, end, blast, false);
		}
	}

	static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
		return aimPoint(level, caster, range, false);
	}

	/**
	 * With placeArray, the point is an entity's feet or a block face, each offset by 0.05;
	 * otherwise it is the entity's centre or the ray end.
	 */
	static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range, boolean placeArray) {
		Vec3 eye = caster.getEyePosition();
		Vec3 look = caster.getLookAngle();
		BlockHitResult block = clip(level, caster, eye, loadedEnd(level, eye, look, range));
		Vec3 end = block.getLocation();
		Hit hit = firstHit(level, caster, eye, end, 0.12);
		if (hit != null) {
			LivingEntity entity = hit.entity();
			return placeArray ?
					entity.position().add(0.0, 0.05, 0.0) :
					entity.getBoundingBox().getCenter();
		}
		if (placeArray && block.getType() == HitResult.Type.BLOCK) {
			return end.add(Vec3.atLowerCornerOf(block.getDirection().getNormal()).scale(0.05));
		}
		return end;
	}

	private static Hit firstHit(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, double radius) {
		Hit nearest = null;
		// Starts at the full segment length squared, so only entities entered before the end
		// qualify. A box that already contains from counts at distance 0.
		double best = from.distanceToSqr(to);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(radius), entity -> canHit(caster, entity))) {
			AABB box = target.getBoundingBox().inflate(radius);
			Vec3 point = box.contains(from) ? from : box.clip(from, to).orElse(null);
			// A candidate also needs a clear block line from its entry point to its centre.
			if (point != null && from.distanceToSqr(point) < best &&
					clip(level, caster, point, target.getBoundingBox().getCenter()).getType() ==
							HitResult.Type.MISS) {
				nearest = new Hit(target, point);
				best = from.distanceToSqr(point);
			}
		}
		return nearest;
	}

	/**
	 * Wind tornadoes can be hit only when their owner is not friendly to the caster; spell
	 * entities are never hit.
	 */
	private static boolean canHit(LivingEntity caster, LivingEntity target) {
		if (!CloverBarrierCaster.enemy(caster, target)) {
			return false;
		}
		if (isWindTornado(target)) {
			return !CloverProjectileInteractions.friendly(caster, CloverProjectileInteractions.owner(target));
		}
		return !CloverManaSenseServerHandler.isSpellEntity(target);
	}

	private static void impact(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 end, Vec3 blast,
			Blast shot, LivingEntity direct) {
		if (isWindTornado(direct)) {
			direct.discard();
		} else if (direct != null) {
			hurt(caster, direct, origin, shot.damage(), shot.spell(), shot.budget());
		}
		float scale = shot.scale();
		// Splash falls off linearly inside 2.6 times scale. At scale 1 and distance 1.3 a target
		// takes 0.48 × 0.675 ≈ 0.32 of the damage.
		double radius = 2.6 * scale;
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(blast, blast).inflate(radius),
				entity -> entity != direct && CloverBarrierCaster.enemy(caster, entity) &&
						!CloverManaSenseServerHandler.isSpellEntity(entity))) {
			Vec3 center = target.getBoundingBox().getCenter();
			double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(blast));
			// Targets behind blocks, or with an obstruction in between, take no splash damage.
			if (distance >= radius || clip(level, caster, blast, center).getType() != HitResult.Type.MISS ||
					CloverKingdom.obstructs(level, blast, center)) {
				continue;
			}
			hurt(caster, target, blast, shot.damage() * 0.48F * (float) (1.0 - 0.65 * distance / radius), shot.spell(),
					shot.budget());
		}

		send(level, caster, origin, end, shot, true);
		CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, blast.x, blast.y, blast.z,
				shot.gloria() ? 5 : 13, 0.36 * scale, 0.36 * scale, 0.36 * scale, 0.125);
		level.playSound(null, BlockPos.containing(blast), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
				shot.gloria() ? 0.36F : 0.72F, 1.48F);
	}

	private static boolean isWindTornado(LivingEntity entity) {
		// Covers tornado fangs that are not the black variant and carry no rider.
		return entity instanceof ToweringTornadoEntity tornado && (CloverTornadoFangServerHandler.isTornadoFang(tornado) &&
				!CloverBlackTornadoFangServerHandler.isTornadoFang(tornado) && !tornado.isVehicle());
	}

	private static void hurt(LivingEntity caster, LivingEntity target, Vec3 origin, float damage, int spell,
			CloverSpellBudget budget) {
		DamageSource magic = caster.damageSources().indirectMagic(caster, caster);
		DamageSource source = new DamageSource(magic.typeHolder(), null, caster, origin);
		// XP counts health plus absorption actually lost, with a floor of 0, and only for player
		// casters when the budgeted hit lands.
		float old = target.getHealth() + target.getAbsorptionAmount();
		if (CloverSpellBudget.area(budget, target, source, damage, MAGIC) && caster instanceof ServerPlayer player) {
			CloverSpellProgressionData.addDamageXp(player, CloverMagicData.findMagicType(MAGIC), spell,
					Math.max(0.0F, old - target.getHealth() - target.getAbsorptionAmount()));
		}
	}

	// Last point along the ray that is still in a loaded chunk and inside the world border.
	static Vec3 loadedEnd(ServerLevel level, Vec3 from, Vec3 direction, double range) {
		// Walks in 0.75-block steps, with the last step clamped to range: range 2 checks 0.75, 1.5
		// and 2.0. If the first step fails, from is returned.
		Vec3 end = from;
		double step = 0.0;
		while (step < range) {
			step = Math.min(range, step + 0.75);
			Vec3 pos = from.add(direction.scale(step));
			BlockPos cell = BlockPos.containing(pos);
			if (!level.hasChunkAt(cell) || !level.getWorldBorder().isWithinBounds(cell)) {
				break;
			}
			end = pos;
		}
		return end;
	}

	static BlockHitResult clip(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
		// Stops at block collision shapes and ignores fluids.
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
	}

	private static void send(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, Blast blast,
			boolean burst) {
		// Players within half the beam length plus 70 of its midpoint receive it; ticks -1 marks a
		// fired beam.
		Vec3 middle = from.lerp(to, 0.5);
		PacketDistributor.sendToPlayersNear(level, null, middle.x, middle.y, middle.z,
				from.distanceTo(to) * 0.5 + 70.0,
				new CloverAviorPayload(caster.getId(), from, to, blast.scale(), -1, burst, blast.spell(),
						List.of()));
	}
}
