/*
 * Raises owned corpse mobs in a ring formation around a caster and steers them each tick until
 * they are dismissed. prepare finds ground slots and returns mobs that are not yet spawned. raise
 * tags them with owner, cast id, expiry and guard role, then adds them to the level. update
 * dismisses any corpse whose owner is gone, whose cast id no longer matches the owner's, or whose
 * time is up, and otherwise picks a target. raiseNamed and validNamed instead track one summon per
 * owner key. enemy is the shared target filter, and raider corpses skip ownership and hunt
 * players.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;

/** Formation and targeting helpers for owned corpse summons. */
public final class CloverOrdinaryCorpses {
	/**
	 * Written to both the owner and each corpse, so a newer cast on the owner makes update discard
	 * older non-raider corpses.
	 */
	private static final String CAST = "ixnetix_wraith_cast";
	private static final String OWNER = "ixnetix_wraith_owner";
	/**
	 * Marks guards, which defend within 8 blocks instead of 32 and get no initial target.
	 */
	private static final String GUARD = "ixnetix_wraith_guard";
	/**
	 * Game time at which update dismisses the corpse, set LIFETIME ticks after raising.
	 */
	private static final String END = "ixnetix_wraith_end";
	public static final int COST = 45, COOLDOWN = 300, LIFETIME = 600, MAX_COUNT = 24;

	public static boolean matches(int type, int slot) {
		return slot == 0 && "wraith".equals(CloverMagicData.magicId(type));
	}

	/**
	 * The method casts a 24-block ray that stops at block colliders, then returns the nearest
	 * living entity along that segment that passes enemy, or null if there is none.
	 */
	static LivingEntity aimedTarget(ServerPlayer player) {
		var start = player.getEyePosition();
		var end = player.level().clip(new ClipContext(start,
				start.add(player.getLookAngle().scale(24D)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).getLocation();
		var hit = ProjectileUtil.getEntityHitResult(player, start, end,
				player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1D),
				e -> e instanceof LivingEntity living && enemy(player, living),
				start.distanceToSqr(end));
		return hit == null ? null : (LivingEntity) hit.getEntity();
	}

	public static int countForCharge(int ticks) {
		// Each 10 ticks of charge moves up one tier, and the charge is clamped to 0 to 40. For
		// example, 25 ticks gives tier 2, which is 12 corpses, and 40 ticks or more gives
		// MAX_COUNT.
		return switch (Math.clamp(ticks, 0, 40) / 10) {
		case 0 -> 3;
		case 1 -> 6;
		case 2 -> 12;
		case 3 -> 18;
		default -> MAX_COUNT;
		};
	}

	/** Cost of summoning count units when trioCost buys three, rounded up. */
	public static int groupCost(int trioCost, int count) {
		// Adding 2 before dividing by 3 rounds up. For example, trioCost 45 with count 4 gives
		// 182/3 = 60. The long arithmetic avoids overflow before the cap.
		return (int) Math.min(Integer.MAX_VALUE, ((long) trioCost * count + 2L) / 3L);
	}

	static int affordable(ServerPlayer player, int wanted, int trioCost) {
		// Creative or infinite-challenge players get the full request unless the soul chain is
		// active. Otherwise the count is floor(3 × total mana / trioCost), capped at wanted. For
		// example, 100 total mana at trioCost 45 allows 6.
		if (trioCost <= 0 || (player.isCreative() || CloverChallengeRules.infinite(player))
				&& !CloverSoulChainHandler.active(player)) return wanted;
		return (int) Math.min(wanted, 3L * CloverNaturalMana.total(player) / trioCost);
	}

	public static List<OrdinaryCorpseEntity> prepare(LivingEntity owner, int requested) {
		return prepare(owner, requested, IxnetixModEntities.ORDINARY_CORPSE.get());
	}

	/** Shared physical corpse formation. */
	static <T extends Mob> List<T> prepare(LivingEntity owner, int requested, EntityType<T> type) {
		return prepare(owner, requested, type, mob -> {});
	}

	/** Places a formation of the given mob type, configuring each mob before placement. */
	static <T extends Mob> List<T> prepare(LivingEntity owner, int requested, EntityType<T> type,
			Consumer<T> configure) {
		return prepare(owner, requested, type, configure, 2.5D);
	}

	static <T extends Mob> List<T> prepare(LivingEntity owner, int requested, EntityType<T> type,
			Consumer<T> configure, double front) {
		// The ring is centred on the owner and faces along the owner's yaw.
		return prepare(owner, requested, type, configure, front, owner, owner.getYRot());
	}

	/**
	 * The method tries up to 72 slots, each getting at most one mob. The first 3 slots are 120°
	 * apart at distance front. Rings of 12 then follow, 30° apart with an extra 15° per ring and
	 * 1.45 blocks further out each. For example, i = 5 lies on ring 1 at radius 3.95 and yaw +
	 * 75°. The mobs are returned unspawned, and the list may be shorter than requested or empty.
	 */
	static <T extends Mob> List<T> prepare(LivingEntity owner, int requested, EntityType<T> type,
			Consumer<T> configure, double front, LivingEntity direction, float yaw) {
		var level = (ServerLevel) owner.level();
		int count = Math.clamp(requested, 0, MAX_COUNT);
		var prepared = new ArrayList<T>(count);
		for (int i = 0; i < 72 && prepared.size() < count; i++) {
			int ring = i < 3 ? 0 : 1 + (i - 3) / 12;
			double r = front + ring * 1.45D;
			double a = Math.toRadians(yaw
					+ (ring == 0 ? 120 * i : 30 * ((i - 3) % 12) + 15 * ring));
			// An angle offset of 0 puts the slot straight ahead along the yaw, following the
			// game's facing convention of x = −sin and z = cos.
			var base = BlockPos.containing(direction.getX() - r * Math.sin(a),
					direction.getY(), direction.getZ() + r * Math.cos(a));
			// Slots in chunks that are not loaded are skipped.
			if (!level.hasChunkAt(base)) continue;
			// The scan runs from 2 blocks above down to 3 blocks below for a block whose top face
			// is sturdy. The first height that passes every check takes the slot.
			for (int dy = 2; dy >= -3; dy--) {
				var pos = base.above(dy);
				if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
					continue;
				var corpse = type.create(level);
				if (corpse == null) break;
				// configure runs before the mob is positioned and checked, so the placement checks
				// see the configured mob.
				configure.accept(corpse);
				corpse.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
						owner.getYRot(), 0F);
				// A spot is rejected if it is outside the world border, blocked by blocks or
				// entities, touching liquid, or overlapping a mob already chosen; chosen mobs are
				// not yet in the level, so noCollision cannot see them. Sticky Salamanders must
				// also not overlap the owner or the direction entity.
				if (!level.getWorldBorder().isWithinBounds(corpse.getBoundingBox())
						|| !level.noCollision(corpse)
						|| type == IxnetixModEntities.STICKY_SALAMANDER.get()
						&& (corpse.getBoundingBox().intersects(owner.getBoundingBox())
								|| corpse.getBoundingBox().intersects(direction.getBoundingBox()))
						|| level.containsAnyLiquid(corpse.getBoundingBox())
						|| prepared.stream().anyMatch(other -> other.getBoundingBox()
								.intersects(corpse.getBoundingBox()))) continue;
				prepared.add(corpse);
				break;
			}
		}
		// The message goes to the action bar, and only when nothing at all could be placed.
		if (prepared.isEmpty() && owner instanceof ServerPlayer player)
			player.displayClientMessage(Component.literal(
				type == IxnetixModEntities.STICKY_SALAMANDER.get()
					? "Sticky Salamander needs clear ground nearby."
					: "You need clear ground nearby to raise a corpse."), true);
		return prepared;
	}

	public static void raise(LivingEntity owner, List<OrdinaryCorpseEntity> corpses,
			LivingEntity initialTarget) {
		// Each public cast gets a fresh cast id and starts the guard pattern at index 0.
		raise(owner, corpses, initialTarget, UUID.randomUUID(), 0);
	}

	static void raise(LivingEntity owner, List<OrdinaryCorpseEntity> corpses,
			LivingEntity initialTarget, UUID cast, int formationStart) {
		if (corpses.isEmpty()) return;
		var level = (ServerLevel) owner.level();
		// Raider batches leave the owner's cast id alone, so they never cause the owner's earlier
		// corpses to be dismissed.
		if (!CloverCapitalAttack.isRaider(corpses.getFirst()))
			owner.getPersistentData().putUUID(CAST, cast);
		for (int i = 0; i < corpses.size(); i++) {
			var corpse = corpses.get(i);
			var data = corpse.getPersistentData();
			data.putUUID(OWNER, owner.getUUID());
			data.putUUID(CAST, cast);
			data.putLong(END, level.getGameTime() + LIFETIME);
			// Every sixth corpse counted across batches is a guard. With formationStart 0, the
			// guards are at indices 2, 8, 14 and 20.
			boolean guard = (formationStart + i) % 6 == 2;
			data.putBoolean(GUARD, guard);
			if (!guard && enemy(owner, initialTarget)) corpse.setTarget(initialTarget);
			// Rising is staggered by 3 ticks per corpse, so index 4 starts 12 ticks after the
			// first.
			corpse.startRising(level.getGameTime() + i * 3L);
			corpse.setPersistenceRequired();
			level.addFreshEntity(corpse);
		}
		// The sound plays once per call, and for raiders only on the batch that starts at
		// formation index 0.
		if (!CloverCapitalAttack.isRaider(corpses.getFirst()) || formationStart == 0)
			level.playSound(null, corpses.getFirst().blockPosition(),
				SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1F, 0.7F);
	}

	/**
	 * The summon lasts 800 ticks, stored under the caller's endKey. Only after a successful add
	 * does the owner's activeKey point to it, and any earlier summon of the same type under that
	 * key is discarded first.
	 */
	static void raiseNamed(LivingEntity owner, Mob summon, LivingEntity target, float strength,
			String activeKey, String endKey, String strengthKey) {
		var level = (ServerLevel) owner.level();
		var data = summon.getPersistentData();
		data.putUUID(OWNER, owner.getUUID());
		data.putLong(endKey, level.getGameTime() + 800L);
		data.putFloat(strengthKey, strength);
		summon.setPersistenceRequired();
		if (enemy(owner, target)) summon.setTarget(target);
		if (!level.addFreshEntity(summon)) return;
		var owned = owner.getPersistentData();
		if (owned.hasUUID(activeKey)
				&& level.getEntity(owned.getUUID(activeKey)) instanceof Mob previous
				&& previous.getType() == summon.getType()) previous.discard();
		owned.putUUID(activeKey, summon.getUUID());
		level.sendParticles(ParticleTypes.SOUL, summon.getX(), summon.getY() + 0.6D,
				summon.getZ(), 20, 0.35D, 0.5D, 0.35D, 0.03D);
		level.playSound(null, summon.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
				SoundSource.HOSTILE, 0.85F, 0.65F);
	}

	/**
	 * A summon with no owner is always kept. An owned summon becomes invalid when it expires, when
	 * its owner is missing or dead, or when the owner's activeKey names a different summon.
	 */
	static boolean validNamed(Mob summon, ServerLevel level, String activeKey, String endKey) {
		var data = summon.getPersistentData();
		if (!data.hasUUID(OWNER)) return true;
		if (level.getGameTime() >= data.getLong(endKey)
				|| !(level.getEntity(data.getUUID(OWNER)) instanceof LivingEntity owner)
				|| !owner.isAlive() || !owner.getPersistentData().hasUUID(activeKey)
				|| !owner.getPersistentData().getUUID(activeKey).equals(summon.getUUID()))
			return false;
		return true;
	}

	/** A valid enemy within thirty-two blocks of the owner. */
	static boolean inReach(LivingEntity owner, LivingEntity target) {
		// The limit compares squared distances, so 32 blocks becomes 1024.
		return enemy(owner, target) && owner.distanceToSqr(target) <= 32D * 32D;
	}

	/** Whether target may be attacked for owner; friends and servants of friendly masters are excluded. */
	public static boolean enemy(LivingEntity owner, LivingEntity target) {
		// Dead, spectating, invulnerable, creative, armor-stand and spell entities are never
		// targets. An owned target is also excluded when its owner cannot be found in the level or
		// is friendly to this owner.
		if (target == null || !target.isAlive() || target.isSpectator()
				|| target.isInvulnerable() || target instanceof ArmorStand
				|| target instanceof Player player && player.isCreative()
				|| CloverManaSenseServerHandler.isSpellEntity(target)) return false;
		if (target.getPersistentData().hasUUID(OWNER)) {
			var targetOwner = ((ServerLevel) owner.level())
					.getEntity(target.getPersistentData().getUUID(OWNER));
			if (targetOwner == null || CloverBlackCrescentHandler.friendly(owner, targetOwner))
				return false;
		}
		return !CloverBlackCrescentHandler.friendly(owner, target);
	}

	/**
	 * Raiders may attack only players who are neither creative nor spectating. Unowned corpses may
	 * attack anything. Owned corpses need their owner present and the target to pass enemy.
	 */
	public static boolean allowed(OrdinaryCorpseEntity corpse, LivingEntity target) {
		if (CloverCapitalAttack.isRaider(corpse))
			return target instanceof Player player && !player.isCreative()
					&& !player.isSpectator();
		var data = corpse.getPersistentData();
		if (!data.hasUUID(OWNER)) return true;
		return corpse.level() instanceof ServerLevel level
				&& level.getEntity(data.getUUID(OWNER)) instanceof LivingEntity owner
				&& enemy(owner, target);
	}

	public static void update(OrdinaryCorpseEntity corpse, ServerLevel level) {
		var data = corpse.getPersistentData();
		// Raiders are frozen while staging. Otherwise, every 10 ticks they retarget to the nearest
		// eligible player within 28 blocks, and they skip all owner logic.
		if (CloverCapitalAttack.isRaider(corpse)) {
			if (data.contains("ixnetix_blackout_staging_until")) corpse.setNoAi(true);
			else if (corpse.tickCount % 10 == 0) corpse.setTarget(level.getNearestPlayer(
					corpse.getX(), corpse.getY(), corpse.getZ(), 28D,
					entity -> entity instanceof Player player && player.isAlive()
							&& !player.isSpectator() && !player.isCreative()));
			return;
		}
		if (!data.hasUUID(OWNER)) return;
		// The corpse is dismissed when its owner is gone or dead, when the owner has no cast id or
		// a different one, or when END has passed.
		if (!(level.getEntity(data.getUUID(OWNER)) instanceof LivingEntity owner) || !owner.isAlive()
				|| !owner.getPersistentData().hasUUID(CAST)
				|| !owner.getPersistentData().getUUID(CAST).equals(data.getUUID(CAST))
				|| level.getGameTime() >= data.getLong(END)) {
			level.sendParticles(ParticleTypes.SOUL, corpse.getX(), corpse.getY() + 0.6D,
				corpse.getZ(), 5, 0.2D, 0.35D, 0.2D, 0.025D);
			corpse.discard();
			return;
		}
		// Staging freezes the corpse only after the dismissal checks, so expired or orphaned
		// corpses are still removed.
		if (data.contains("ixnetix_blackout_staging_until")) {
			corpse.setNoAi(true);
			return;
		}
		// While rising, the corpse only emits particles every 3 ticks and does no targeting.
		if (corpse.riseFraction(0F) < 1F) {
			if (corpse.tickCount % 3 == 0) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
						level.getBlockState(corpse.blockPosition().below())), corpse.getX(),
						corpse.getY() + 0.1D, corpse.getZ(), 8, 0.34D, 0.09D, 0.34D, 0.045D);
				level.sendParticles(ParticleTypes.SOUL, corpse.getX(), corpse.getY() + 0.15D,
						corpse.getZ(), 1, 0.25D, 0.12D, 0.25D, 0.012D);
			}
			return;
		}
		if (corpse.tickCount % 5 != 0) return;
		boolean guard = data.getBoolean(GUARD);
		// These are squared ranges from the owner: 8 blocks for guards and 32 blocks for the
		// others.
		double defense = guard ? 64D : 1024D;
		var current = corpse.getTarget();
		if (!enemy(owner, current) || owner.distanceToSqr(current) > defense) current = null;
		if (current == null) {
			// If there is no valid current target, the corpse falls back to the owner's own target
			// (or its last hurt mob, for non-mobs), and then to whatever last hurt the owner.
			var selected = owner instanceof Mob mob ? mob.getTarget()
					: owner.getLastHurtMob();
			if (!enemy(owner, selected) || owner.distanceToSqr(selected) > defense)
				selected = owner.getLastHurtByMob();
			if (enemy(owner, selected) && owner.distanceToSqr(selected) <= defense)
				current = selected;
		}
		if (current == null) {
			// As a last resort, the corpse picks the nearest mob within 7 or 12 blocks that is
			// targeting the owner.
			double radius = guard ? 7D : 12D;
			var attacker = level.getEntitiesOfClass(Mob.class,
					owner.getBoundingBox().inflate(radius), mob -> mob.getTarget() == owner
							&& enemy(owner, mob)).stream()
					.min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
			current = attacker;
		}
		corpse.setTarget(current);
		// With no target, a corpse more than 3 blocks from its owner walks back toward the owner.
		if (current == null && corpse.distanceToSqr(owner) > 9D)
			corpse.getNavigation().moveTo(owner, 1.15D);
	}
}
