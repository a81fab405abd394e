/*
 * Combat behaviour for a Finral mob that fights mostly by opening gates. Each tick it looks for an
 * allied mob that is fighting and takes over that mob's target. It then tries, in priority order,
 * to warp a hurt or threatened ally out, warp itself away, warp the ally beside the foe, send
 * incoming shots back, and charge a flapping attack; the first of these that succeeds ends the
 * tick. Otherwise it repositions and may punch. Every warp and redirect goes through cast, which
 * spends mana and sets a shared 12-tick cooldown.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverFinralFlappingHandler;
import net.ixnetix.network.CloverFinralGateHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

final class FinralSupportGoal extends Goal {
	private final FinralRoulacaseEntity finral;
	private final boolean raid;
	/**
	 * Fraction of max health below which an ally counts as needing rescue. It is 0.5 for the Spade
	 * Raid and 0.35 otherwise, so an ally with 40 max health needs rescue below 14.
	 */
	private final float rescueThreshold;
	/**
	 * These are tick-count deadlines; each action may run only once finral.tickCount reaches its
	 * value.
	 */
	private int nextSearch;
	private int nextEscape;
	private int nextSupport;
	private int nextRescue;
	private int nextCast;
	private int nextPunch;
	private Mob partner;
	/**
	 * Ticks spent on the current flapping charge; 0 means no charge is in progress.
	 */
	private int flappingTicks;
	private int nextFlapping;
	private LivingEntity flappingTarget;

	FinralSupportGoal(FinralRoulacaseEntity finral) {
		this.finral = finral;
		this.raid = finral instanceof FinralSpadeRaidEntity;
		this.rescueThreshold = raid ? 0.5F : 0.35F;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	private boolean allied(LivingEntity mob) {
		if (mob == finral || mob == finral.getTarget())
			return false;
		// When both mobs have teams, team alliance alone decides and the character list below is
		// ignored.
		if (mob.getTeam() != null && finral.getTeam() != null)
			return finral.isAlliedTo(mob);
		// Langris counts as an ally only for the Spade Raid variant.
		return finral.isAlliedTo(mob) || raid && isLangris(mob)
				|| mob instanceof AstaEntity || mob instanceof CloverYamiEntity || mob instanceof LuckVoltiaEntity
				|| mob instanceof GaucheAdlaiEntity || mob instanceof NoelleSilvaEntity || mob instanceof MagnaSwingEntity
				|| mob instanceof VanessaEnotecaEntity || mob instanceof IronGolem;
	}

	private static boolean isLangris(LivingEntity entity) {
		return entity instanceof LangrisVaudeEntity || entity instanceof LangrisSpadeRaidEntity;
	}

	private boolean enemy(LivingEntity e) {
		return CloverCharacterCombat.valid(finral, e) && !finral.isAlliedTo(e)
				&& finral.distanceToSqr(e) <= 48.0 * 48.0;
	}

	private void findPartner() {
		if (finral.tickCount < nextSearch)
			return;
		// The search runs at most every 8 ticks; between searches the last partner is kept.
		nextSearch = finral.tickCount + 8;
		partner = null;
		double best = Double.MAX_VALUE;
		for (var ally : finral.level().getEntitiesOfClass(Mob.class,
				finral.getBoundingBox().inflate(24), this::allied)) {
			LivingEntity foe = ally.getTarget();
			if (ally.isAlive() && enemy(foe) && !allied(foe) && foe != finral && finral.hasLineOfSight(ally)
					&& (!enemy(finral.getTarget()) || foe == finral.getTarget())) {
				double score = finral.distanceToSqr(ally);
				// Hurt allies get 600 taken off their squared distance. An ally at 20 blocks then
				// scores 400 - 600 = -200 and beats a healthy ally at 5 blocks, which scores 25.
				if (ally.getHealth() < ally.getMaxHealth() * rescueThreshold)
					score -= 600;
				if (score < best) {
					best = score;
					partner = ally;
				}
			}
		}
		// Adopting the partner's target is what lets canUse pass when finral had no target of its
		// own.
		if (partner != null)
			finral.setTarget(partner.getTarget());
	}

	@Override
	public boolean canUse() {
		// This runs before the check so a partner's target can become finral's target first.
		findPartner();
		return enemy(finral.getTarget()) && !CloverRestraintGate.blocked(finral);
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void stop() {
		finral.getNavigation().stop();
		partner = null;
		cancelFlapping();
	}

	@Override
	public void tick() {
		findPartner();
		LivingEntity foe = finral.getTarget();
		if (!enemy(foe))
			return;
		finral.getLookControl().setLookAt(foe, 50.0F, 45.0F);
		int now = finral.tickCount;
		boolean ready = now >= nextCast && finral.hasLineOfSight(foe);
		boolean supported = partner != null && partner.isAlive() && partner.getTarget() == foe && allied(partner)
				&& finral.distanceToSqr(partner) < 24 * 24 && finral.hasLineOfSight(partner);
		// Horizontal unit vector from the foe toward finral. If the two are stacked the normalized
		// result is near zero, so a fixed x direction is used instead.
		Vec3 away = finral.position().subtract(foe.position()).multiply(1, 0, 1).normalize();
		if (away.lengthSqr() < 0.01)
			away = new Vec3(1, 0, 0);
		double range = finral.distanceTo(foe);
		// The Spade Raid subclasses the Royal Knight, so it is both royal and raid here.
		boolean royal = finral instanceof FinralRoyalKnightEntity;
		boolean escort = raid && supported && isLangris(partner) && finral.distanceToSqr(partner) <= 4 * 4;

		// Rescue: a partner within 5 blocks of the foe that is below threshold or facing a heavy
		// windup is warped 10 blocks out on finral's side. Royal variants gate this on nextRescue;
		// others gate it on nextSupport.
		if (ready && supported && now >= (royal ? nextRescue : nextSupport)
				&& partner.distanceTo(foe) < 5 && (partner.getHealth() < partner.getMaxHealth() * rescueThreshold
				|| heavyWindup(foe, partner))
				&& warp(partner, foe.position().add(away.scale(10)), 150)) {
			if (escort)
				warp(finral, partner.position().add(-away.z * 2, 0, away.x * 2), 120);
			nextRescue = now + (raid ? 45 : 70);
			nextSupport = now + (royal ? 65 : 100);
			return;
		}
		// Escape: when the foe is within 3.5 blocks, finral warps itself 10 blocks out.
		if (ready && range < 3.5 && now >= nextEscape
				&& warp(finral, foe.position().add(away.scale(10)), 120)) {
			nextEscape = now + (raid ? 80 : 120);
			return;
		}
		// Flank: a healthy partner 4.5 to 24 blocks from the foe is placed 1.55 blocks to one side
		// of it. If that warp fails, the opposite side is tried.
		if (ready && supported && now >= nextSupport
				&& partner.getHealth() >= partner.getMaxHealth() * rescueThreshold
				&& partner.distanceTo(foe) > 4.5 && partner.distanceTo(foe) < 24
				&& (partner instanceof AstaEntity || partner instanceof LuckVoltiaEntity
				|| partner instanceof CloverYamiEntity || raid && isLangris(partner)
				|| partner instanceof IronGolem || partner.swinging)) {
			Vec3 flank = new Vec3(-away.z, 0, away.x).scale(1.55);
			if (warp(partner, foe.position().add(flank), 110) || warp(partner, foe.position().subtract(flank), 110)) {
				partner.getLookControl().setLookAt(foe, 90, 90);
				nextSupport = now + (raid ? 42 : royal ? 60 : 80);
				return;
			}
		}
		// Projectiles are checked every third tick, guarding the partner when supported and finral
		// otherwise.
		if (ready && now % 3 == 0 && redirect(foe, supported ? partner : finral))
			return;
		// A charge in progress ends the tick. A false return, meaning too little mana, falls
		// through to movement.
		if (royal && ready && now >= nextFlapping && range <= 30) {
			if (flapping(foe, away, supported))
				return;
		} else {
			cancelFlapping();
		}
		if (now % 8 == 0) {
			// Finral holds an 8 to 14 block band by heading for a point 11 blocks out on its own
			// side of the foe.
			if (range < 8 || range > 14) {
				Vec3 post = foe.position().add(away.scale(11));
				finral.getNavigation().moveTo(post.x, post.y, post.z, 1.1);
			} else {
				finral.getNavigation().stop();
			}
		}
		if (range < 2 && now >= nextPunch && finral.hasLineOfSight(foe)) {
			finral.swing(InteractionHand.MAIN_HAND);
			finral.doHurtTarget(foe);
			nextPunch = now + 25;
		}
	}

	private void cancelFlapping() {
		if (flappingTicks == 0)
			return;
		CloverFinralFlappingHandler.cancelCharge(finral);
		flappingTicks = 0;
		flappingTarget = null;
	}

	private boolean flapping(LivingEntity foe, Vec3 away, boolean supported) {
		// Switching targets throws away the partial charge.
		if (foe != flappingTarget)
			cancelFlapping();
		int mana = CloverLivingMana.current(finral, CloverMobManaData.maxMana(finral));
		// Mana is read before charging, but the 180 cost is deducted only on release.
		if (mana < 180) {
			cancelFlapping();
			return false;
		}
		flappingTarget = foe;
		finral.getNavigation().stop();
		finral.lookAt(foe, 180.0F, 80.0F);
		finral.setYRot(finral.getYHeadRot());
		finral.castPose();
		boolean duel = isLangris(foe);
		if (duel && foe instanceof Mob brother && brother.getTarget() == null)
			brother.setTarget(finral);
		// The destination lies 7 blocks past the foe, on the side away from finral. With a healthy
		// partner it is 2 blocks past the partner instead.
		Vec3 dest = foe.position().subtract(away.scale(7));
		if (supported && partner.getHealth() >= partner.getMaxHealth() * rescueThreshold)
			dest = partner.position().subtract(away.scale(2));
		CloverFinralFlappingHandler.charging(finral, ++flappingTicks, dest);
		// Release comes after 16 ticks, or 19 against Langris. Every charging tick returns true,
		// so tick stops here.
		if (flappingTicks >= (duel ? 19 : 16)) {
			CloverFinralFlappingHandler.release(finral, foe, dest);
			CloverLivingMana.set(finral, mana - 180);
			flappingTicks = 0;
			flappingTarget = null;
			nextFlapping = finral.tickCount + (duel ? 65 : 80);
		}
		return true;
	}

	private static boolean heavyWindup(LivingEntity foe, Mob ally) {
		// This counts only when a mob foe is targeting this ally; non-mob foes skip this test.
		if (foe instanceof Mob m && m.getTarget() != ally)
			return false;
		return foe instanceof VettoEntity v && v.combatPose() == VettoEntity.Attack.SLAM
				|| (foe instanceof CloverYamiEntity y && (y.swordAction() == 4 || y.swordAction() == 3));
	}

	private boolean warp(Mob traveler, Vec3 near, int cost) {
		if (traveler.isPassenger() || traveler.isVehicle())
			return false;
		var level = (ServerLevel) finral.level();
		// The given height is tried first, then up and down alternately by up to two blocks. Each
		// spot needs a loaded chunk and a sturdy top face on the block beneath.
		for (int dy : new int[]{0, 1, -1, 2, -2}) {
			BlockPos pos = BlockPos.containing(near).offset(0, dy, 0);
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
				continue;
			// The exact x and z are kept, but y snaps to the chosen block.
			Vec3 dest = new Vec3(near.x, pos.getY(), near.z);
			if (CloverFinralGateHandler.safeEntity(traveler, dest) && cast(traveler, dest, cost))
				return true;
		}
		return false;
	}

	private boolean redirect(LivingEntity foe, LivingEntity protect) {
		// Only shots owned by the foe, within 6 blocks of the protected mob and moving faster than
		// about 0.14 blocks per tick count.
		for (var shot : finral.level().getEntitiesOfClass(Projectile.class,
				protect.getBoundingBox().inflate(6),
				p -> p.getOwner() == foe && p.getDeltaMovement().lengthSqr() > 0.02)) {
			Vec3 dir = shot.getDeltaMovement().normalize();
			// A dot product of at least 0.9 means the shot is heading within about 26 degrees of
			// the protected mob's center.
			if (dir.dot(protect.getBoundingBox().getCenter().subtract(shot.position()).normalize()) < 0.9)
				continue;
			// The exit is 2 blocks back from the foe's center along the shot's heading, so that
			// keeping that heading leads into the foe.
			Vec3 exit = foe.getBoundingBox().getCenter().subtract(dir.scale(2));
			if (cast(shot, exit, 90))
				return true;
		}
		return false;
	}

	private boolean cast(Entity traveler, Vec3 exit, int cost) {
		int mana = CloverLivingMana.current(finral, CloverMobManaData.maxMana(finral));
		// Mana is deducted only after combatGate succeeds. The cast to ServerLevel assumes the
		// goal runs on the server.
		if (mana < cost || !CloverFinralGateHandler.combatGate((ServerLevel) finral.level(), traveler, exit, finral.getYRot()))
			return false;
		// Any gate breaks off an ongoing flapping charge.
		cancelFlapping();
		CloverLivingMana.set(finral, mana - cost);
		finral.castPose();
		// This is the shared cooldown: ready in tick stays false for 12 ticks after any warp or
		// redirect.
		nextCast = finral.tickCount + 12;
		return true;
	}
}
