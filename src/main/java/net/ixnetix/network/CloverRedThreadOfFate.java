/*
 * Runs a timed guardian spell: casting spawns a familiar bound to the caster, and while it lasts,
 * damage to protected living entities within range is cancelled in exchange for the caster's mana.
 * All live state sits in the static ACTIVE map, with one pact per caster UUID. The lowest-priority
 * damage handler hands each hit to the nearest qualifying pact. The post-tick handler ends invalid
 * pacts and drains upkeep every 20 ticks. The stop method tears a pact down, removing the familiar
 * and setting the cooldown, while leave, logout and mana failures route through it.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.RougeEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverRedThreadOfFate {
	public static final String NAME = "Red Thread of Fate";
	/**
	 * Lifetime in game ticks: 1200 ticks is 60 seconds at 20 ticks per second, and valid rejects a
	 * pact once this many ticks have passed since it started.
	 */
	public static final int DURATION = 1200;
	public static final int RADIUS = 12;
	public static final int CAST_MANA = 600;
	public static final int UPKEEP = 25;
	public static final int REWRITE_MANA = 80;
	public static final int PER_DAMAGE = 8;
	public static final int COOLDOWN = 1200;
	/**
	 * Ticks during which further hits on an already rescued target are cancelled without charging
	 * mana again.
	 */
	public static final int GRACE = 10;

	/**
	 * Keyed by caster UUID; prepare refuses a second cast while an entry exists, so each player
	 * holds at most one pact.
	 */
	private static final Map<UUID, Pact> ACTIVE = new HashMap<>();

	private static final class Pact {
		final ServerPlayer owner;
		final ServerLevel level;
		final RougeEntity rouge;
		final long started;
		final float output;
		/**
		 * Maps a target UUID to the game time until which its hits are absorbed for free; tick
		 * prunes expired entries once per second.
		 */
		final Map<UUID, Long> grace = new HashMap<>();
		int rewrites;

		Pact(ServerPlayer p, RougeEntity cat, float output) {
			owner = p;
			level = p.serverLevel();
			rouge = cat;
			started = level.getGameTime();
			// Output is clamped to 1..4; range and upkeep both scale by its square root, so 4
			// doubles the 12-block radius and the 25-per-second upkeep.
			this.output = Math.clamp(output, 1F, 4F);
		}
	}

	/**
	 * True for the "thread" magic in spell slot 2, the same slot stop puts on cooldown.
	 */
	public static boolean matches(int m, int s) {
		return "thread".equals(CloverMagicData.magicId(m)) && s == 2;
	}

	public static boolean active(ServerPlayer p) {
		return ACTIVE.containsKey(p.getUUID());
	}

	public static int activeCount() {
		return ACTIVE.size();
	}

	public static RougeEntity familiar(ServerPlayer p) {
		Pact s = ACTIVE.get(p.getUUID());
		return s == null ? null : s.rouge;
	}

	public static boolean owns(ServerPlayer p, RougeEntity r) {
		Pact s = ACTIVE.get(p.getUUID());
		return s != null && s.owner == p && s.rouge == r;
	}

	public static int rewrites(ServerPlayer p) {
		Pact s = ACTIVE.get(p.getUUID());
		return s == null ? 0 : s.rewrites;
	}

	/**
	 * Fails when the caster is dead, a spectator or already holds a pact; the message is shown
	 * only on request.
	 */
	public static boolean prepare(ServerPlayer p, boolean message) {
		boolean ok = p.isAlive() && !p.isSpectator() && !active(p);
		if (!ok && message)
			p.displayClientMessage(Component.literal("Rouge is already active, or you cannot cast now"), true);
		return ok;
	}

	public static boolean cast(ServerPlayer p, float output) {
		// NaN is rejected here because it would pass straight through the clamp in the Pact
		// constructor.
		if (!prepare(p, false) || !Float.isFinite(output))
			return false;
		RougeEntity cat = (RougeEntity) ((EntityType<?>) IxnetixModEntities.ROUGE.get()).create(p.serverLevel());
		if (cat == null)
			return false;
		cat.bind(p);
		cat.moveTo(p.getX(), p.getY() + p.getBbHeight() + .02, p.getZ(), p.getYRot(), 0F);
		Pact s = new Pact(p, cat, output);
		// The pact is registered before spawning; if the spawn is refused, the two-argument remove
		// drops only this pact and the familiar is discarded.
		ACTIVE.put(p.getUUID(), s);
		if (!s.level.addFreshEntity(cat)) {
			ACTIVE.remove(p.getUUID(), s);
			cat.discard();
			return false;
		}
		s.level.playSound(null, p.blockPosition(), SoundEvents.CAT_PURR, SoundSource.PLAYERS, .8F, 1.2F);
		status(s);
		return true;
	}

	/**
	 * Also ends the pact when the caster switches magic type, changes dimension, loses the
	 * familiar or is under the power lock.
	 */
	private static boolean valid(Pact s) {
		return s.owner.isAlive() && !s.owner.hasDisconnected() && !s.owner.isSpectator()
				&& s.owner.level() == s.level && !s.rouge.isRemoved() && s.rouge.isAlive()
				&& CloverMagicServerHandler.getActiveMagicType(s.owner) == CloverMagicData.findMagicType("thread")
				&& s.level.getGameTime() - s.started < DURATION && !LiebePowerLock.active(s.owner);
	}

	/**
	 * The caster is bonded whenever CloverFateTargets allows it; anyone else also must not be an
	 * opponent, and neither side may be socially active.
	 */
	private static boolean bonded(Pact s, LivingEntity t) {
		if (!CloverFateTargets.protects(s.owner, t))
			return false;
		return t == s.owner || (!CloverSocialServer.opponents(s.owner, t) && !CloverSocialServer.active(s.owner)
				&& !CloverSocialServer.active(t));
	}

	private static boolean inRange(Pact s, LivingEntity t) {
		// Example: output 2.25 gives a square root of 1.5 and a radius of 18 blocks, compared
		// against squared distance.
		double r = RADIUS * Math.min(2, Math.sqrt(s.output));
		return t.level() == s.level && t.isAlive() && !t.isRemoved() && !t.isSpectator()
				&& s.owner.distanceToSqr(t) <= r * r;
	}

	/**
	 * Anti-magic is either a direct melee hit with an anti-magic weapon in the main hand, or magic
	 * or projectile damage whose attribute is "anti_magic".
	 */
	public static boolean antiMagic(DamageSource source) {
		Entity direct = source.getDirectEntity();
		boolean melee = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
				|| source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
		return melee && direct == source.getEntity() && direct instanceof LivingEntity a
				&& CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(a.getMainHandItem())
				|| (CloverStarInfusion.magic(source) || direct != null && !(direct instanceof LivingEntity))
						&& "anti_magic".equals(CloverSlashAdaptation.sourceAttribute(source));
	}

	/**
	 * Returns true when the hit should be cancelled, including repeat hits inside the grace
	 * window.
	 */
	private static boolean rewrite(Pact s, LivingEntity target, DamageSource source, float amount) {
		if (!valid(s) || !inRange(s, target) || !Float.isFinite(amount) || amount <= 0F
				|| source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypes.FELL_OUT_OF_WORLD))
			return false;
		long now = s.level.getGameTime();
		if (s.grace.getOrDefault(target.getUUID(), Long.MIN_VALUE) > now)
			return true;
		int masterySteps = CloverSpellProgressionData.level(s.owner, NAME) - 1;
		// Example: 5 damage at mastery level 1 costs (80 + 40) × 100/100 = 120 base; level 6 cuts
		// it by 10% to 108; at 50 or more steps the cost drops to 0.
		double base = (REWRITE_MANA + amount * PER_DAMAGE) * (100 - 2 * masterySteps) / 100.0;
		int cost = base <= 0 ? 0 : CloverProgressionData.spellManaCost(s.owner, (int) Math.min(10_000_000, Math.ceil(base)));
		if (!CloverMagicServerHandler.trySpendSpellMana(s.owner, cost, NAME)) {
			// Running short of mana ends the whole pact rather than only letting this hit through.
			stop(s.owner, "Not enough mana to change fate");
			return false;
		}
		s.rewrites++;
		s.grace.put(target.getUUID(), now + GRACE);
		target.clearFire();
		target.fallDistance = 0F;
		s.rouge.touch(target);
		CloverSpellProgressionData.addDefenseXp(s.owner, NAME, Math.min(75F, amount));
		s.level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, .8F,
				1.65F);
		if (target instanceof ServerPlayer p)
			p.displayClientMessage(Component.literal("Rouge changed your fate"), true);
		status(s);
		return true;
	}

	/**
	 * LOWEST priority lets other handlers cancel or change the hit first; the familiar itself is
	 * left to hitRouge.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingIncomingDamageEvent e) {
		if (e.isCanceled() || e.getEntity().level().isClientSide() ||
				e.getEntity() instanceof RougeEntity)
			return;
		LivingEntity target = e.getEntity();
		// Nearest caster first; if that pact cannot pay, it stops and the next pact gets a chance.
		List<Pact> states = ACTIVE.values().stream()
				.filter(s -> bonded(s, target)
						&& inRange(s, target))
				.sorted(Comparator.comparingDouble(s -> s.owner
						.distanceToSqr(target)))
				.toList();
		for (Pact s : states) {
			if (rewrite(s, target, e.getSource(), e.getAmount())) {
				e.setCanceled(true);
				return;
			}
		}
	}

	/**
	 * Hits on a familiar are charged as if they struck its owner; the owner's own hits are
	 * ignored.
	 */
	public static void hitRouge(RougeEntity r, DamageSource source, float amount) {
		if (r.ownerId() == null)
			return;
		Pact s = ACTIVE.get(r.ownerId());
		if (s == null || s.rouge != r)
			return;
		if (source.getEntity() == s.owner)
			return;
		if (antiMagic(source) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			stop(s.owner, "Rouge was dispelled");
			return;
		}
		// Rewrite may already have called stop; the second call finds no entry and returns.
		if (!rewrite(s, s.owner, source, amount) && amount > 0F)
			stop(s.owner, "Rouge could not change fate");
	}

	/**
	 * Safe to call repeatedly: only the call that removes the entry discards the familiar and sets
	 * the cooldown.
	 */
	public static void stop(ServerPlayer p, String reason) {
		Pact s = ACTIVE.remove(p.getUUID());
		if (s == null)
			return;
		s.rouge.discard();
		s.grace.clear();
		CloverMagicServerHandler.setSpellCooldown(p, CloverMagicData.findMagicType("thread"), 2,
				CloverProgressionData.spellCooldownTicks(p, COOLDOWN));
		if (!p.hasDisconnected()) {
			CloverMagicServerHandler.syncSpellCooldowns(p);
			if (reason != null)
				p.displayClientMessage(Component.literal(reason), true);
		}
	}

	private static void status(Pact s) {
		// Rounds up: with 1 tick elapsed, (1199 + 19) / 20 shows 60 seconds.
		int seconds = (int) Math.max(0, (DURATION - (s.level.getGameTime() - s.started) + 19) / 20);
		s.owner.displayClientMessage(
				Component.literal("Rouge | " + seconds + "s | Fate rewrites: " + s.rewrites
						+ " | Use: dismiss | Shift + Use: choose targets"),
				true);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// Iterates a copy because stop removes entries from ACTIVE.
		for (Pact s : List.copyOf(ACTIVE.values())) {
			if (s.level.getServer() != e.getServer())
				continue;
			if (!valid(s)) {
				stop(s.owner, NAME + " ended");
				continue;
			}
			long elapsed = s.level.getGameTime() - s.started;
			// Fires every 20 ticks, skipping the cast tick; output 4 drains 50 mana per second.
			if (elapsed > 0 && elapsed % 20 == 0) {
				if (!CloverMagicServerHandler.trySpendManaDrain(s.owner, UPKEEP * Math.sqrt(
						s.output),
						NAME)) {
					stop(s.owner, "Rouge ran out of mana");
					continue;
				}
				s.grace.values().removeIf(until -> until <= s.level.getGameTime());
				status(s);
			}
		}
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent e) {
		if (e.getLevel().isClientSide())
			return;
		// A copy is needed for the same reason as in tick; the owner or familiar leaving ends the
		// pact silently.
		for (Pact s : List.copyOf(ACTIVE.values())) {
			if (e.getEntity() == s.owner || e.getEntity() == s.rouge)
				stop(s.owner, null);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			stop(p, null);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent e) {
		// Drops entries without discarding familiars or setting cooldowns, since the server is
		// already gone.
		ACTIVE.values().removeIf(s -> s.level.getServer() == e.getServer());
	}

	private CloverRedThreadOfFate() {
	}
}
