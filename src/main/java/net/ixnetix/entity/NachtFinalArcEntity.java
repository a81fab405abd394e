/*
 * A stronger variant of NachtFaustEntity that switches between union form masks, pays mana through
 * pay for timed bursts, and adds shadow shields and a paired teleport strike. chooseUnion picks a
 * mask from health, crowd size and foe strength. tryFourDevils opens the strongest burst with four
 * shields and is reached from chooseUnion or from hurt on a heavy hit. aiStep runs on the server
 * only: it drives shield blades each tick through wieldShadows and, every 10 ticks, tries the
 * joint strike with an allied CloverYamiEntity and the garden cast. hurt spends shields to cancel
 * hits and tracks damage over a 50-tick window, which raises the health threshold for the
 * emergency burst.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverDarkGardenHandler;
import net.ixnetix.network.CloverNachtDevilHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverShadowRestraintHandler;
import net.ixnetix.network.CloverShadowServerHandler;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class NachtFinalArcEntity extends NachtFaustEntity {
	public static final int MAX_MANA = 20_000;
	/**
	 * Union masks as bit sets, with << binding tighter than |: PURSUIT is 5 (bits 0 and 2), TRIPLE
	 * is 13 (bits 0, 2 and 3) and FOUR_DEVILS is 15 (bits 0 to 3), so each contains the one before
	 * it.
	 */
	private static final int PURSUIT = 1 << 2 | 1, TRIPLE = 1 << 3 | PURSUIT | 1,
			FOUR_DEVILS = 1 << 1 | TRIPLE;
	private static final int GARDEN_COST = CloverMagicBalance.cost("shadow", 3);
	private static final DustParticleOptions SHADOW_EDGE = new DustParticleOptions(
			new Vector3f(0.34F, 0.19F, 0.52F), 0.85F);
	/**
	 * Game-time ticks: burstEnds holds the current burst form in place until then, and the next*
	 * fields are cooldown gates compared against now.
	 */
	private long burstEnds, nextTriple, nextFour, nextGarden, nextJointStrike, nextBlade;
	/**
	 * Shadow shields left in the current four-devil burst; each one either blocks a hit or fires
	 * one blade.
	 */
	private int shields;
	/**
	 * strikeAt is the tick a wound-up blade lands; a null bladeTarget means no blade is pending.
	 */
	private long strikeAt;
	private LivingEntity bladeTarget;
	/**
	 * Attacker UUID mapped to the game tick its pursuer status expires.
	 */
	private final Map<UUID, Long> recentPursuers = new HashMap<>();
	/**
	 * damageInWindow sums health lost since damageWindowStart; burstDangerUntil is set 50 ticks
	 * ahead once that sum passes 15% of max health.
	 */
	private long damageWindowStart, burstDangerUntil;
	private float damageInWindow;

	public NachtFinalArcEntity(EntityType<NachtFinalArcEntity> type, Level world) {
		super(type, world);
		xpReward = 85;
	}

	/**
	 * Marks the attacker as a threat for the next 80 ticks; a repeated call pushes the expiry
	 * forward.
	 */
	public void rememberPursuer(LivingEntity attacker) {
		recentPursuers.put(attacker.getUUID(), level().getGameTime() + 80L);
	}

	@Override
	public boolean threat(LivingEntity foe) {
		// Adds recent pursuers to the base threat rule; getOrDefault with 0 makes unknown foes
		// fail the expiry test.
		return super.threat(foe) || CloverCharacterCombat.valid(this, foe) && !isAlliedTo(foe)
				&& recentPursuers.getOrDefault(foe.getUUID(), 0L) > level().getGameTime();
	}

	@Override
	protected void chooseUnion(LivingEntity foe, long now, int area, int ideal) {
		// An airborne foe with open air below calls for the flying form.
		if (hasForm(8) && !foe.onGround() && !foe.isInWater()
				&& level().clip(new ClipContext(foe.position(),
						foe.position().add(0, -3, 0), ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, foe)).getType() == HitResult.Type.MISS)
			ideal = 1 << 3;
		boolean elite = foe.getMaxHealth() >= 180;
		float health = getHealth() / getMaxHealth();
		// Emergency thresholds loosen with pressure: 30% always, 45% against an elite, 50% with
		// three or more in area, 62% during a damage spike. At 240 of 400 health (60%), only the
		// spike window makes it lethal.
		boolean lethal = health <= .30f || elite && health <= .45f || health <= .50f && area >= 3
				|| health <= .62f && now < burstDangerUntil;
		// A running four-devil burst is never replaced, and this check comes before the lethal
		// test so it is not bought again while active.
		if (unionMask() == FOUR_DEVILS && now < burstEnds)
			return;
		if (lethal && tryFourDevils(now))
			return;
		// The lethal test runs before this, so a running triple burst can still be upgraded to
		// four devils.
		if (unionMask() == TRIPLE && now < burstEnds)
			return;
		// Triple needs 1,500 mana on hand but costs 900; it lasts 180 ticks with a 480-tick
		// cooldown.
		if ((area >= 3 || elite && (ideal == 1 << 3 || health <= .65f)) && now >= nextTriple
				&& mana() >= 1_500 && pay(900)) {
			transform(TRIPLE);
			burstEnds = now + 180;
			nextTriple = now + 480;
			return;
		}
		// Masks of up to two bits wait out the switch cooldown; a triple or four-devil mask whose
		// burst has ended skips it and changes at once.
		if (now < nextSwitch && Integer.bitCount(unionMask()) <= 2)
			return;
		// Pairs the ideal form: 8 becomes 12, 4 becomes PURSUIT (5), and 2 (or 1 against an elite)
		// becomes 3; any other ideal stays single.
		int mask = ideal;
		if (ideal == 1 << 3) mask = 1 << 3 | 1 << 2;
		else if (ideal == 1 << 2) mask = PURSUIT;
		else if (ideal == 1 << 1 || elite && ideal == 1) mask = 1 << 1 | 1;
		if (mana() < 900 && Integer.bitCount(mask) > 1) mask = ideal;
		if (unionMask() != mask) {
			// 300 mana per form bit, so a pair costs 600; if payment fails the union drops to mask
			// 0.
			int cost = 300 * Integer.bitCount(mask);
			transform(pay(cost) ? mask : 0);
			nextSwitch = now + 50;
		}
	}

	/**
	 * Costs 1,200 with a 900-tick cooldown; grants four shields for 160 ticks and delays the first
	 * blade by 12 ticks.
	 */
	private boolean tryFourDevils(long now) {
		if (now < nextFour || !pay(1_200)) return false;
		transform(FOUR_DEVILS);
		burstEnds = now + 160;
		nextFour = now + 900;
		shields = 4;
		bladeTarget = null;
		nextBlade = now + 12;
		return true;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(level() instanceof ServerLevel world)) return;
		// Expired pursuer entries are pruned once every 20 ticks.
		if (tickCount % 20 == 0)
			recentPursuers.values().removeIf(until -> until <= world.getGameTime());
		LivingEntity target = getTarget();
		// A pending blade is cancelled when the burst ends or the target changes, so strikeAt
		// never lands on a different entity.
		if (unionMask() != FOUR_DEVILS || bladeTarget != target) bladeTarget = null;
		if (isNoAi() || !isAlive() || target == null || !threat(target)
				|| unionMask() == 0 || CloverRestraintGate.blocked(this)
				|| CloverDarkGardenHandler.captured(this))
			return;
		long now = world.getGameTime();
		// Shields run every tick so the wind-up timing holds; the abilities below run only every
		// 10 ticks and need line of sight.
		if (unionMask() == FOUR_DEVILS) wieldShadows(world, target, now);
		if (tickCount % 10 != 0 || !hasLineOfSight(target)) return;
		// 324 is 18 squared, so the joint strike needs the target within 18 blocks; its 320-tick
		// cooldown starts only when the strike went through.
		if ((hasForm(4) || hasForm(1)) && now >= nextJointStrike
				&& distanceToSqr(target) <= 324 && tryDoppelganger(world, target)) {
			nextJointStrike = now + 320;
			return;
		}
		// Mana is checked first but paid only after castAgainstGroup reports a cast.
		if (unionMask() == TRIPLE && now >= nextGarden && onGround()
				&& mana() >= GARDEN_COST
				&& CloverDarkGardenHandler.castAgainstGroup(this)) {
			pay(GARDEN_COST);
			nextGarden = now + 600;
		}
	}

	/**
	 * Two-phase blade: a wind-up sets bladeTarget and strikeAt seven ticks ahead, then a later
	 * call resolves the strike and spends a shield.
	 */
	private void wieldShadows(ServerLevel world, LivingEntity target, long now) {
		if (shields <= 0) return;
		if (tickCount % 5 == 0) for (int i = 0; i < shields; i++) {
			// Shields orbit at radius .96, a quarter turn apart, advancing .065 radians per tick.
			double a = now * .065 + i * Math.PI / 2;
			world.sendParticles(SHADOW_EDGE, getX() + Math.cos(a) * .96,
					getY() + 1.12 + .28 * Math.sin(a), getZ() + Math.sin(a) * .96,
					3, .035, .14, .035, 0);
		}
		if (bladeTarget == null) {
			if (now < nextBlade || distanceToSqr(target) > 64 || !hasLineOfSight(target))
				return;
			// An exposed target (restrained, paralyzed, captured or at 35% health or less) can
			// always be struck; otherwise blades fire only while more than two shields remain.
			boolean open = CloverShadowRestraintHandler.restrained(target)
					|| CloverNachtDevilHandler.paralyzed(target)
					|| CloverDarkGardenHandler.captured(target)
					|| target.getHealth() <= target.getMaxHealth() * .35f;
			if (!open && shields <= 2)
				return;
			bladeTarget = target;
			strikeAt = now + 7;
			mist(getEyePosition().add(getLookAngle()), 9);
			playSound(SoundEvents.IRON_TRAPDOOR_OPEN, .75f, .65f);
			return;
		}
		// The blade cooldown restarts on every resolution, hit or miss.
		if (now < strikeAt) return;
		bladeTarget = null;
		nextBlade = now + 26;
		// Range loosens from 8 blocks at wind-up (64) to 9 at the strike (81); an out-of-range
		// strike keeps its shield.
		if (distanceToSqr(target) > 81 || !hasLineOfSight(target)) return;
		shields--;
		swing(InteractionHand.MAIN_HAND);
		Vec3 from = getEyePosition().add(0, -.3, 0), to = target.getBoundingBox().getCenter();
		for (int i = 0; i <= 12; i++) {
			Vec3 p = from.lerp(to, i / 12.0);
			world.sendParticles(ParticleTypes.SQUID_INK, p.x, p.y, p.z, 2, .04, .04, .04,
					.01);
			if (i % 2 == 0) world.sendParticles(SHADOW_EDGE, p.x, p.y, p.z, 1,
					.02, .02, .02, 0);
		}
		// 1.8 times attack damage, which is 27 with the base of 15 from createAttributes when
		// unmodified.
		target.hurt(damageSources().mobAttack(this),
				(float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.8f);
	}

	@Override
	public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
		// A hit counts as threatened when its attacker is a threat, or when it has no attacker, is
		// magic, and the current target is a threat.
		boolean threatened = level() instanceof ServerLevel
				&& isAlive() && !isNoAi()
				&& (source.getEntity() instanceof LivingEntity attacker
						&& threat(attacker)
						|| source.getEntity() == null && (source.is(DamageTypes.MAGIC)
								|| source.is(DamageTypes.INDIRECT_MAGIC))
								&& threat(getTarget()));
		float before = getHealth();
		// Emergency burst on a hit that would kill, or one that, at 70% health or less, deals at
		// least 18% of max and leaves 30% or less. With 400 max: at 180 health an 80 hit (at least
		// 72) leaves 100 (at most 120), so it fires. It runs before the shield check, so fresh
		// shields can block this same hit.
		if (threatened && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& !CloverRestraintGate.blocked(this)
				&& !CloverDarkGardenHandler.captured(this)
				&& (amount >= before
						|| before <= getMaxHealth() * .70f
								&& amount >= getMaxHealth() * .18f
								&& before - amount <= getMaxHealth() * .30f))
			tryFourDevils(level().getGameTime());
		// A shield cancels only hits from a valid, non-allied living attacker, never explosions or
		// invulnerability-bypassing damage. Armor-bypassing damage qualifies only as indirect
		// magic or a projectile, non-projectile hits must deal 12 or more, and each block costs
		// 100 mana.
		if (!level().isClientSide() && isAlive() && !isNoAi()
				&& unionMask() == FOUR_DEVILS
				&& shields > 0
				&& source.getEntity() instanceof LivingEntity attacker
				&& CloverCharacterCombat.valid(this, attacker)
				&& !isAlliedTo(attacker) && !CloverRestraintGate.blocked(this)
				&& !CloverDarkGardenHandler.captured(this)
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& !source.is(DamageTypeTags.IS_EXPLOSION)
				&& (!source.is(DamageTypeTags.BYPASSES_ARMOR)
						|| source.is(DamageTypes.INDIRECT_MAGIC)
						|| source.is(DamageTypeTags.IS_PROJECTILE))
				&& !CloverProjectileInteractions.exempt(source.getDirectEntity())
				&& !CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(
						attacker.getMainHandItem())
				&& (amount >= 12 || source.is(DamageTypeTags.IS_PROJECTILE))
				&& pay(100)) {
			shields--;
			bladeTarget = null;
			nextBlade = level().getGameTime() + 6;
			mist(getEyePosition().add(attacker.getEyePosition()
					.subtract(getEyePosition()).normalize()), 12);
			playSound(SoundEvents.SHIELD_BLOCK, 1, .7f);
			// Returning false means the hit dealt nothing; super.hurt is never reached.
			return false;
		}
		boolean wounded = super.hurt(source, amount);
		if (wounded && isAlive() && threatened
				&& level() instanceof ServerLevel world) {
			long now = world.getGameTime();
			// The 50-tick window restarts on the first hit after it has lapsed.
			if (now - damageWindowStart >= 50) {
				damageWindowStart = now;
				damageInWindow = 0;
			}
			// Counts health actually lost after armor, clamped at zero.
			damageInWindow += Math.max(0, before - getHealth());
			// Losing 15% of max health (60 of 400) in one window starts 50 ticks of danger, which
			// lets chooseUnion treat 62% health as lethal, and reassesses the target at once; the
			// danger window also blocks a refire until it ends.
			if (damageInWindow >= getMaxHealth() * .15f && now >= burstDangerUntil) {
				burstDangerUntil = now + 50;
				LivingEntity foe = getTarget();
				if (foe != null && !CloverRestraintGate.blocked(this)
						&& !CloverDarkGardenHandler.captured(this))
					assess(world, foe, now);
			}
		}
		return wounded;
	}

	/**
	 * Teleports this entity and the nearest allied CloverYamiEntity within 16 blocks that targets
	 * the same foe to either side behind the foe, then deals both attack damages as one indirect
	 * magic hit.
	 */
	private boolean tryDoppelganger(ServerLevel world, LivingEntity foe) {
		if (mana() < 450 || isPassenger()) return false;
		CloverYamiEntity partner = world.getEntitiesOfClass(CloverYamiEntity.class,
						getBoundingBox().inflate(16),
						yami -> yami.isAlive() && !yami.isNoAi() && !yami.isPassenger()
								&& yami.getTarget() == foe && isAlliedTo(yami) && !CloverRestraintGate.blocked(yami) && !CloverDarkGardenHandler.captured(yami) && yami.hasLineOfSight(foe))
				.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
		if (partner == null) return false;
		// The foe's horizontal facing: stepping back 1.6 along it puts the base behind the foe,
		// and side is the right-angle direction scaled to 1.1 blocks.
		Vec3 forward = Vec3.directionFromRotation(0, foe.getYRot());
		Vec3 base = foe.position().subtract(forward.scale(1.6));
		Vec3 side = new Vec3(forward.z, 0, -forward.x).scale(1.1);
		Vec3 first = base.add(side), second = base.subtract(side);
		// Both spots are checked before paying, so a blocked spot costs no mana and moves no one.
		if (!canEmerge(this, first) || !canEmerge(partner, second) || !pay(450)) return false;
		emerge(this, first, foe);
		emerge(partner, second, foe);
		float damage = (float) (getAttributeValue(Attributes.ATTACK_DAMAGE)
				+ partner.getAttributeValue(Attributes.ATTACK_DAMAGE));
		// partner is the direct source and this entity the cause.
		foe.hurt(damageSources().indirectMagic(partner, this), damage);
		return true;
	}

	/**
	 * A spot must pass the shadow handler's safety check and have a clear block ray from the
	 * mage's eyes to eye height at the destination.
	 */
	private static boolean canEmerge(net.minecraft.world.entity.Mob mage, Vec3 destination) {
		return CloverShadowServerHandler.safe(mage, destination)
				&& mage.level().clip(new ClipContext(mage.getEyePosition(),
						destination.add(0, mage.getEyeHeight(), 0),
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mage))
						.getType() == HitResult.Type.MISS;
	}

	private void emerge(net.minecraft.world.entity.Mob mage, Vec3 destination, LivingEntity foe) {
		mist(mage.position(), 16);
		// Navigation stops before the teleport so a running path does not pull the mage off its
		// new spot.
		mage.getNavigation().stop();
		mage.teleportTo(destination.x, destination.y, destination.z);
		mage.getLookControl().setLookAt(foe, 180, 90);
		mage.swing(InteractionHand.MAIN_HAND);
		mist(destination, 16);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		// Only the four cooldowns are stored; burst timing, shields and blade state start fresh
		// after loading.
		super.addAdditionalSaveData(tag);
		tag.putLong("NachtTripleReady", nextTriple);
		tag.putLong("NachtFourReady", nextFour);
		tag.putLong("NachtGardenReady", nextGarden);
		tag.putLong("NachtJointStrikeReady", nextJointStrike);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		nextTriple = tag.getLong("NachtTripleReady");
		nextFour = tag.getLong("NachtFourReady");
		nextGarden = tag.getLong("NachtGardenReady");
		nextJointStrike = tag.getLong("NachtJointStrikeReady");
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 400).add(Attributes.ARMOR, 20)
				.add(Attributes.ARMOR_TOUGHNESS, 6).add(Attributes.ATTACK_DAMAGE, 15)
				.add(Attributes.FOLLOW_RANGE, 56).add(Attributes.MOVEMENT_SPEED, .36)
				.add(Attributes.KNOCKBACK_RESISTANCE, .45).add(Attributes.STEP_HEIGHT, 1);
	}

	/**
	 * Uses the shared character spawn check with NachtFaustEntity.class::isInstance as its
	 * predicate and replaces any earlier rule for this type.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.NACHT_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random, NachtFaustEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
