/*
 * Runs a Fuegoleon captain's fight every tick. It picks whom to hit, faces them, lets the spirit
 * tactics and the FinalArc dive act, and then does one thing: steers the summoned ark, raises a
 * defence, advances a pending cast, or paths, strafes, punches and picks a new spell. A cast
 * starts in begin, which stores the spell on the captain, the mark and a release tick. tick later
 * calls release, or cancelCast if the conditions lapse. release charges mana and sets the cooldown
 * in ready only when the spell succeeds. stop clears the cast, the mount, the dive and Ignis
 * Columna state.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.ixnetix.network.CloverIgnisColumna;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverLeoRugiens;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverScutumServerHandler;
import net.ixnetix.network.CloverSmokeBinding;
import net.ixnetix.network.CloverSolLinea;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FuegoleonCombatGoal extends Goal {
	private static final int SOL = 0;
	private static final int RUGIENS = 1;
	private static final int IGNIS = 2;
	private static final int PALMA = 3;
	/**
	 * Spell constants index ready and are also passed as the spell argument to the CloverMagicData
	 * cost and cooldown lookups; ready has six slots so DUX at 5 fits.
	 */
	private static final int DUX = 5;
	private static final int MAGIC = CloverMagicData.findMagicType("fire_fuegoleon");
	private final FuegoleonVermillionEntity captain;
	/**
	 * Each slot holds the captain tickCount from which that spell is off cooldown; the initial
	 * zeros make every spell ready at once.
	 */
	private final int[] ready = new int[6];
	private final FuegoleonSpiritTactics spirit;
	private LivingEntity mark;
	private No1CarlEntity guardian, observedGunner;
	/**
	 * holdGroundUntil is nonzero only while Ignis Columna is held; recoverUntil gates new spell
	 * choice after a release; nextPath and nextPunch throttle pathing and melee.
	 */
	private int releaseAt, recoverUntil, holdGroundUntil, mountedAt, nextPath, nextPunch;

	FuegoleonCombatGoal(FuegoleonVermillionEntity captain) {
		this.captain = captain;
		// Spirit tactics exist only when the captain is not baseKit, so every use checks for null.
		this.spirit = captain.baseKit() ? null : new FuegoleonSpiritTactics(captain);
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	public boolean canUse() {
		LivingEntity target = captain.getTarget();
		// 4096 is 64 squared, so the goal runs only against a target within 64 blocks.
		return CloverCharacterCombat.valid(captain, target)
				&& !captain.isAlliedTo(target) && captain.distanceToSqr(target) <= 4096;
	}

	/**
	 * Every timer below counts tickCount, so tick must run on every game tick.
	 */
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	public void stop() {
		cancelCast();
		dismount();
		if (spirit != null) spirit.stop();
		if (captain instanceof FuegoleonFinalArcEntity veteran) veteran.leaveDive();
		guardian = null;
		observedGunner = null;
		captain.getNavigation().stop();
		CloverIgnisColumna.dismiss(captain);
		holdGroundUntil = 0;
	}

	private void cancelCast() {
		// Only Sol Linea and Leo Rugiens start a windup in begin, so only they need one cancelled.
		if (captain.castingSpell() == SOL || captain.castingSpell() == RUGIENS)
			CloverLampOfAvior.cancelWindup(captain);
		captain.castingSpell(-1);
		mark = null;
	}

	private void dismount() {
		if (captain.getVehicle() instanceof HeavenlyWindArkEntity ark
				&& CloverHeavenlyWindArkServerHandler.isDuxLeo(ark)) {
			// Zeroes the forward input and flag that tick sets while riding (0, 1, false, true)
			// before leaving the ark.
			CloverHeavenlyWindArkServerHandler.setControls(ark, 0f, 0f, false,
					false, ark.getYRot(), 0f);
			captain.stopRiding();
		}
	}

	private LivingEntity opponent(LivingEntity primary) {
		if (!(primary instanceof RadesSpiritoEntity)) return primary;
		// Rescans only every 8 ticks; between scans the cached guardian is revalidated below.
		if (captain.tickCount % 8 == 0)
			// Prefer a shielding Carl bound to this wraith's owner.
			guardian = captain.level().getEntitiesOfClass(No1CarlEntity.class,
					primary.getBoundingBox().inflate(6), carl -> carl.shieldUp()
							&& carl.getPersistentData().hasUUID(
									"ixnetix_wraith_owner")
							&& primary.getUUID()
									.equals(carl.getPersistentData().getUUID(
											"ixnetix_wraith_owner"))
							&& captain.hasLineOfSight(carl)).stream()
					.findFirst().orElse(null);
		// The guardian must still be alive, shielding, bound to this wraith and within 6 blocks of
		// it (36 = 6²); at 7 blocks the distance squared is 49, so the wraith itself is attacked.
		return guardian != null && guardian.isAlive() && guardian.shieldUp()
				&& guardian.getPersistentData().hasUUID(
						"ixnetix_wraith_owner") && primary.getUUID()
				.equals(guardian.getPersistentData().getUUID(
						"ixnetix_wraith_owner"))
				&& guardian.distanceToSqr(primary) < 36 ? guardian : primary;
	}

	private void face(LivingEntity target) {
		Vec3 direction = target.getBoundingBox().getCenter()
				.subtract(captain.getEyePosition());
		// Uses atan2(-x, z) as the yaw: a target due +z gives 0°, one due +x gives -90°; pitch is
		// the negated elevation angle.
		float yaw = (float) Math.toDegrees(
				Math.atan2(-direction.x, direction.z));
		captain.getLookControl().setLookAt(target, 90, 90);
		// Rotation, head and body are written directly as well as through the look control, so
		// facing changes within this tick.
		captain.setYRot(yaw);
		captain.setYHeadRot(yaw);
		captain.yBodyRot = yaw;
		captain.setXRot((float) -Math.toDegrees(Math.atan2(direction.y,
				direction.horizontalDistance())));
	}

	private boolean available(int spell) {
		// Requires both an elapsed cooldown and current mana of at least the spell's base cost.
		return captain.tickCount >= ready[spell]
				&& CloverLivingMana.current(captain,
						CloverMobManaData.maxMana(captain)) >= CloverMagicData
								.baseSpellManaCost(MAGIC, spell);
	}

	private boolean incoming() {
		// Any hostile shot whose next twelve ticks of travel cross the captain.
		AABB bounds = captain.getBoundingBox().inflate(.85);
		// Searches 13 blocks beyond the padded box. A shot counts when its 12-tick travel exceeds
		// 0.2 blocks (lengthSqr > .04) and that segment clips the box. For example, a shot 10
		// blocks off moving 1.5 per tick sweeps 18 blocks and reaches it. Non-Projectile shots use
		// their interaction direction instead of velocity.
		return !captain.level().getEntities(captain, bounds.inflate(13),
				shot -> CloverProjectileInteractions.projectile(shot)
						&& !CloverProjectileInteractions.friendly(captain,
								CloverProjectileInteractions.owner(shot))
						&& (shot instanceof Projectile ?
								shot.getDeltaMovement().scale(12) :
								CloverProjectileInteractions.direction(shot)
										.scale(12)).lengthSqr() > .04
						&& bounds.clip(shot.position(), shot.position()
								.add(shot instanceof Projectile ?
										shot.getDeltaMovement().scale(12) :
										CloverProjectileInteractions
												.direction(shot).scale(12)))
								.isPresent())
				.isEmpty();
	}

	private void begin(int spell, LivingEntity target, int ticks) {
		// Clears any pending cast first, so at most one spell is ever pending.
		cancelCast();
		captain.getNavigation().stop();
		captain.castingSpell(spell);
		mark = target;
		releaseAt = captain.tickCount + ticks;
		if (spell == SOL) CloverSolLinea.windup(captain, ticks, 1);
		if (spell == RUGIENS) CloverLeoRugiens.windup(captain, ticks, 1);
		// A zero windup fires inside begin itself; Ignis Columna uses this.
		if (ticks == 0) release();
	}

	private void release() {
		int spell = captain.castingSpell();
		boolean success = true;
		// Only a FinalArc captain in spirit dive is fused: power rises from 1.1 to 1.34 and the
		// scale factors grow.
		boolean fused = captain instanceof FuegoleonFinalArcEntity veteran
				&& veteran.spiritDive();
		float power = fused ? 1.34F : 1.1F;
		switch (spell) {
		case SOL -> CloverSolLinea.cast(captain, power, fused ? 1.25 : 1);
		case RUGIENS -> CloverLeoRugiens.cast(captain, power,
				fused ? 1.25 : 1);
		case IGNIS -> {
			CloverIgnisColumna.cast(captain, fused ? 1.45 : 1);
			// Ignis holds ground for 40 ticks; tick dismisses it sooner if sealed or the target
			// comes within 3 blocks.
			holdGroundUntil = captain.tickCount + 40;
		}
		case PALMA -> {
			// Fails when the kingdom barrier or an anti-magic barrier lies in between.
			ServerLevel level = (ServerLevel) captain.level();
			Vec3 from = captain.getEyePosition();
			// mark is set here, because release runs only right after begin stores it or from tick
			// when mark is non-null.
			Vec3 to = mark.getBoundingBox().getCenter();
			success = !CloverKingdom.obstructs(level, from, to)
					&& CloverScutumServerHandler
							.antiMagicBarriers(captain, from, to).isEmpty()
					&& CloverSmokeBinding.cast(captain, mark, 1, true);
		}
		case DUX -> {
			success = CloverHeavenlyWindArkServerHandler.summonCaptainLion(
					captain);
			// Stamped even if the summon failed; tick dismounts once 70 ticks have passed since
			// this value.
			mountedAt = captain.tickCount;
		}
		default -> throw new IllegalStateException(
				"Unknown Fuegoleon spell " + spell);
		}
		// On success the spell costs mana and gets its full cooldown; on failure it costs nothing
		// and may be retried after 20 ticks.
		if (success) {
			int mana = CloverLivingMana.current(captain,
				CloverMobManaData.maxMana(captain));
			CloverLivingMana.set(captain, mana
				- CloverMagicData.baseSpellManaCost(MAGIC, spell));
			ready[spell] = captain.tickCount
				+ CloverMagicData.baseSpellCooldownTicks(MAGIC, spell);
			captain.swing(InteractionHand.MAIN_HAND);
		} else ready[spell] = captain.tickCount + 20;
		// Blocks choosing another spell for 2 ticks after Ignis and 12 after any other spell.
		recoverUntil = captain.tickCount + (spell == IGNIS ? 2 : 12);
		captain.castingSpell(-1);
		mark = null;
	}

	public void tick() {
		LivingEntity primary = captain.getTarget();
		if (primary == null) return;
		LivingEntity target = opponent(primary);
		double distance = captain.distanceTo(target);
		int now = captain.tickCount;
		boolean sight = captain.hasLineOfSight(target);
		// Sealed stops casting, diving and wing flight, but pathing and punches still run.
		boolean sealed = captain.hasEffect(
				IxnetixModMobEffects.ANTI_MAGIC)
				|| CloverRestraintGate.blocked(captain);
		face(target);
		if (captain instanceof FuegoleonFinalArcEntity veteran)
			veteran.considerDive(target, sealed);
		if (spirit != null) spirit.tick(target, sight, sealed);
		if (!sealed && holdGroundUntil <= now
				&& captain instanceof FuegoleonFinalArcEntity veteran)
			veteran.repositionWithWings(target);
		// While on the Dux ark it flies forward along the captain's yaw. It dismounts within 17
		// blocks, without sight, when sealed, after 70 ticks or on a horizontal collision. The
		// early return skips all other actions while mounted.
		if (captain.getVehicle() instanceof HeavenlyWindArkEntity ark
				&& CloverHeavenlyWindArkServerHandler.isDuxLeo(ark)) {
			if (distance <= 17 || !sight || sealed || now - mountedAt > 70
					|| ark.horizontalCollision) dismount();
			else CloverHeavenlyWindArkServerHandler.setControls(ark, 0f, 1f,
					false, true, captain.getYRot(), 0f);
			return;
		}
		// Drops Ignis Columna when its time is up, when sealed, or when the target is closer than
		// 3 blocks.
		if (holdGroundUntil != 0 && (now >= holdGroundUntil || sealed
				|| distance < 3)) {
			CloverIgnisColumna.dismiss(captain);
			holdGroundUntil = 0;
		}
		boolean carl = target instanceof No1CarlEntity guard
				&& guard.shieldUp();
		// volley is the shielding Carl's volley age and -1 for any other target; remembering a
		// Carl that fired in the last 20 ticks keeps Leo Rugiens off it later.
		int volley = carl ? ((No1CarlEntity) target).volleyAge() : -1;
		if (carl && volley >= 0 && volley < 20)
			observedGunner = (No1CarlEntity) target;
		// Raise Ignis Columna against a fresh volley or an incoming shot.
		if (!sealed && holdGroundUntil == 0 && available(IGNIS)
				&& ((volley >= 0 && volley < 10)
						|| (now % 3 == 0 && incoming())))
			{
				// Fires on a volley under 10 ticks old, or on every third tick when incoming finds
				// a shot.
				begin(IGNIS, target, 0);
				return;
			}
		// Counters a Carl volley at most 16 ticks old when its aim lies within about 21.6° of the
		// captain (dot > .93).
		if (!sealed && sight && carl && volley >= 0 && volley <= 16 && distance < 39
				&& captain.castingSpell() != SOL && available(SOL)
				&& ((No1CarlEntity) target).aim().dot(captain.getEyePosition()
						.subtract(target.getBoundingBox().getCenter())
						.normalize()) > .93) {
			// The windup shrinks as the volley ages: age 4 gives 10 ticks, and age 16 gives -2,
			// raised to 1.
			begin(SOL, target, Math.max(1, 14 - volley));
			return;
		}
		if (mark != null) {
			int spell = captain.castingSpell();
			// A pending cast is dropped if sealed, sight is lost, the target changed, the spell is
			// no longer affordable, Dux is within 17, or the target leaves range (Palma 18,
			// Rugiens 26, Dux 64, Sol 40); otherwise it fires at releaseAt.
			if (sealed || !sight || mark != target || !available(spell)
					|| spell == DUX && distance <= 17
					|| distance > (spell == PALMA ? 18
							: spell == RUGIENS ? 26
									: spell == DUX ? 64
											: 40)) cancelCast();
			else if (now >= releaseAt) release();
			return;
		}
		// Melee-only once mana falls below Sol's cost, the spell that sets this threshold.
		boolean meleeOnly = sealed || CloverLivingMana.current(captain,
				CloverMobManaData.maxMana(captain)) < CloverMagicData
						.baseSpellManaCost(MAGIC, SOL);
		// Repaths every 6 ticks. It stops while Ignis holds, flanks via the spirit beyond 14, or
		// approaches the primary target. Approach happens without sight or beyond 2 blocks when
		// melee-only, 14 for a wraith and 19 otherwise.
		if (now >= nextPath) {
			nextPath = now + 6;
			if (holdGroundUntil > now) captain.getNavigation().stop();
			else if (!meleeOnly && sight && spirit != null
					&& spirit.followUp(target) && distance > 14)
				spirit.closeFromFlank(target);
			else if (!sight || distance > (meleeOnly ? 2
					: target instanceof RadesSpiritoEntity ? 14
							: 19)) captain.getNavigation().moveTo(primary,
					1.15);
			else captain.getNavigation().stop();
		}
		// Backs off at -.72 while circling sideways, switching direction every 32 ticks.
		if (!meleeOnly && holdGroundUntil == 0 && sight && distance < 8)
			captain.getMoveControl().strafe(-.72F,
					(now / 32) % 2 == 0 ? .4F : -.4F);
		// A punch within 2.5 blocks at most every 22 ticks, skipped while the target is
		// smoke-bound.
		if (distance < 2.5 && sight && now >= nextPunch
				&& !CloverSmokeBinding.bound(target)) {
			captain.swing(InteractionHand.MAIN_HAND);
			captain.doHurtTarget(target);
			nextPunch = now + 22;
		}
		if (sealed || !sight || now < recoverUntil) return;
		// Spells are tried in priority order with windups of 10, 10, 22 and 12 ticks. Dux comes
		// first beyond 29 blocks, on the ground and not diving. Palma follows within 16 against
		// anything but a shielding Carl. Rugiens covers 5 to 24 blocks unless the target is the
		// remembered gunner. Sol covers under 39 blocks against anything but a shielding Carl.
		if (distance > 29 && (!(captain instanceof FuegoleonFinalArcEntity veteran)
				|| !veteran.spiritDive()) && captain.onGround() && available(DUX))
			begin(DUX, target, 10);
		else if (distance <= 16 && !carl && available(PALMA)
				&& !CloverSmokeBinding.bound(target) && (spirit != null
						&& spirit.followUp(target) || distance < 6
						|| target.getHealth() < target.getMaxHealth() * .5F
						|| target instanceof RadesSpiritoEntity))
			begin(PALMA, target, 10);
		else if (distance <= 24 && distance >= 5 && available(RUGIENS)
				&& (!carl || target != observedGunner)
				&& !CloverSmokeBinding.bound(target)) begin(RUGIENS, target, 22);
		else if (distance < 39 && available(SOL) && !carl)
			begin(SOL, target, 12);
	}
}
