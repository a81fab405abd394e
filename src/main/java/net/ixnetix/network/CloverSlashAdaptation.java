package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.LilithEntity;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverAdvancements;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Adaptation for Slash magic users: per-attribute progress (0–100) grows by
 * cutting or being hit, decays while unused, and lets Slash cuts erase
 * projectiles and spell paths of fully adapted attributes.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSlashAdaptation {
	private static final Map<UUID, Map<String, Progress>> STATES = new HashMap<>();
	private static final Map<UUID, Map<UUID, Long>> BARRIER_HITS = new HashMap<>();
	private record Lane(ServerPlayer player, Vec3 from, Vec3 to, long tick) {}
	/** A spell's swept segment in a given tick, with the callback that erases it. */
	private record Path(ServerLevel level, UUID owner, String attribute, Vec3 from, Vec3 to, long tick, Runnable erase) {}
	private static final List<Lane> LANES = new ArrayList<>();
	private static final Map<UUID, Path> PATHS = new HashMap<>();
	public static boolean cuttable(Entity e) {
		// Slash's own thrusts and dimension slashes, and anti-magic projectiles, are never cut.
		return !(e instanceof DeathThrustEntity) && !(e instanceof DimensionSlashEntity) && !CloverProjectileInteractions.exempt(e) && CloverProjectileInteractions.projectile(e) && !"anti_magic".equals(attribute(e));
	}
	/** Learns from a lane crossing a path; true once the attribute is fully adapted. */
	private static boolean contact(ServerPlayer p, String key, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		// Blank and anti_magic attributes never count as contact and teach nothing.
		if (key.isBlank() || key.equals("anti_magic") || CloverFlagellumServerHandler.sweptContact(a, b, c, d, 0.6) == null) return false;
		learn(p, key, 5D);
		// The check runs after learning, so the contact that completes adaptation also erases the
		// path.
		return progress(p, key) >= 100D;
	}
	/** Erase any opposing spell path crossed by the mirror's sweep. */
	public static void eraseByMirror(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to, double radius) {
		// Iterates a copy because matched paths are removed during the loop.
		for (Map.Entry<UUID, Path> entry : List.copyOf(PATHS.entrySet())) {
			Path p = entry.getValue();
			// The mirror erases without contact(), so nothing is learned here. Its radius is the
			// caller's, not 0.6.
			if (p.level == level && level.getGameTime() - p.tick <= 1L && !p.attribute.isBlank() && !p.attribute.equals("anti_magic") && !CloverProjectileInteractions.friendly(owner, p.owner) && CloverFlagellumServerHandler.sweptContact(from, to, p.from, p.to, radius) != null) {
				PATHS.remove(entry.getKey());
				p.erase.run();
			}
		}
	}
	/** Forget the spell path registered under the given id. */
	public static void forgetPath(UUID id) {
		PATHS.remove(id);
	}
	/** Register a spell path for this tick and erase it if it crosses a Slash
	 *  lane from the current or previous tick. */
	public static boolean spellPath(ServerLevel level, UUID id, LivingEntity owner, Vec3 from, Vec3 to, Runnable erase) {
		long now = level.getGameTime();
		Path previous = PATHS.get(id);
		// A path keeps the attribute from its first registration, so the owner switching magic
		// later does not change it.
		String key = previous == null ? attribute(owner) : previous.attribute;
		PATHS.put(id, new Path(level, owner.getUUID(), key, from, to, now, erase));
		for (Lane lane : List.copyOf(LANES)) {
			if (lane.player.level() == level && now - lane.tick <= 1L && enabled(lane.player) && !CloverProjectileInteractions.friendly(lane.player, owner.getUUID()) && contact(lane.player, key, lane.from, lane.to, from, to)) {
				PATHS.remove(id);
				erase.run();
				return true;
			}
		}
		return false;
	}
	/** Forget spell paths outside the erasure window and lanes of dead or disconnected players. */
	@SubscribeEvent
	public static void cleanPaths(ServerTickEvent.Post e) {
		// Lanes and paths live for the current and previous tick only, matching the "<= 1" checks
		// elsewhere.
		LANES.removeIf(l -> !l.player.isAlive() || l.player.hasDisconnected() || l.player.level().getGameTime() - l.tick > 1L);
		PATHS.values().removeIf(p -> p.level.getGameTime() - p.tick > 1L);
	}
	/** Attribute of the area damage currently being dealt on this thread. */
	private static final ThreadLocal<String> AREA = new ThreadLocal<>();
	private static final class Progress {
		/**
		 * lastGain starts at half of Long.MIN_VALUE rather than MIN_VALUE so that now - lastGain
		 * cannot overflow, and the first gain always passes the 20-tick check.
		 */
		double value; long touched, lastGain = -4611686018427387904L, decayed;
	}
	public static String normalize(String id) {
		if (id.startsWith("fire_") || id.equals("spirit_fire")) return "fire";
		if (id.equals("time_julius")) return "time";
		if (id.startsWith("spatial_")) return "spatial";
		if (id.startsWith("water_")) return "water";
		if (id.equals("wind_yuno") || id.equals("spirit_wind")) return "wind";
		return id;
	}

	/** Magic attribute of an entity: a player's active magic, a stored attribute,
	 *  or a fixed one for known bosses and mobs. */
	public static String attribute(Entity e) {
		if (e == null) return "";
		// A player's active magic always wins over any stored attribute.
		if (e instanceof ServerPlayer p) return normalize(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(p)));
		if (e.getPersistentData().contains("ixnetix_adaptation_attribute")) return normalize(e.getPersistentData().getString("ixnetix_adaptation_attribute"));
		if (e instanceof JackTheRipperEntity) return "slash";
		if (e instanceof LilithEntity) return "demon_ice";
		if (e instanceof NaamahEntity) return "demon_fire";
		if (e instanceof LilithNaamahFusionEntity) return "demon_fire";
		// Bandits and Magic Knights return only their bandit attribute, possibly blank, without
		// the later checks.
		if (e instanceof BanditEntity || e instanceof MagicKnightEntity) return normalize(e.getPersistentData().getString("ixnetix_bandit_attribute"));
		if (e instanceof LivingEntity l) {
			int m = CloverDemonDwellerCopyHandler.magicType(l);
			if (m >= 0) return normalize(CloverMagicData.magicId(m));
		}
		if (e instanceof GaucheAdlaiEntity) return "mirror";
		if (e instanceof YunoSpadeRaidEntity) return "wind";
		if (e.getPersistentData().contains("ixnetix_bandit_attribute")) return normalize(e.getPersistentData().getString("ixnetix_bandit_attribute"));
		return e.getPersistentData().getString("ixnetix_adaptation_attribute");
	}
	public static boolean enabled(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && "slash".equals(attribute(p)); }
	public static boolean armor(ServerPlayer p) { return CloverTransformationStats.activeTransformation(p) == 11; }
	public static boolean blade(ServerPlayer p) { return p.getMainHandItem().is((Item) IxnetixModItems.DEATH_SCYTHE.get()) || p.getOffhandItem().is((Item) IxnetixModItems.DEATH_SCYTHE.get()); }
	/** Whether the damage comes from a Slash user's own cut: a Death Scythe
	 *  lightless slash, a Final Slash, Spinning Slash, or a melee hit with the
	 *  Death Scythe. Area damage never counts. */
	public static boolean slash(DamageSource s) {
		// While area damage is being dealt, nothing counts as a slash.
		if (AREA.get() == null && s.getEntity() instanceof ServerPlayer p && enabled(p))
			return s.getDirectEntity() instanceof LightlessSlashEntity l && l.isDeathScythe()
				|| s.getDirectEntity() instanceof DimensionSlashEntity d && d.isFinalSlash()
				|| s.getDirectEntity() == p && (CloverSpinningSlash.active(p) || s.is(DamageTypeTags.IS_PLAYER_ATTACK) && blade(p));
		return false;
	}
	private static void decay(Progress r, long now) {
		// Decay starts 600 ticks after the last touch and never recounts ticks already charged.
		// Example: touched at 1000 with value 50, checked at 1700, start is 1600, so 100 ticks ×
		// 0.1 take it to 40.
		long start = Math.max(r.decayed, r.touched + 600L);
		if (now > start) r.value = Math.max(0D, r.value - (now - start) * 0.1D);
		r.decayed = now;
	}
	public static double progress(ServerPlayer p, String key) { return progressAt(p, key, p.level().getGameTime()); }
	public static double progressAt(ServerPlayer p, String key, long now) {
		Map<String, Progress> map = STATES.get(p.getUUID());
		Progress r = map == null ? null : map.get(normalize(key));
		if (r == null) return 0D;
		decay(r, now);
		return r.value;
	}
	public static void learn(ServerPlayer p, String key, double gain) { learnAt(p, key, gain, p.level().getGameTime()); }
	public static void learnAt(ServerPlayer p, String key, double gain, long now) {
		key = normalize(key);
		if (!enabled(p) || key.isBlank() || key.equals("anti_magic") || gain <= 0D) return;
		Progress r = STATES.computeIfAbsent(p.getUUID(), k -> new LinkedHashMap<>()).computeIfAbsent(key, k -> new Progress());
		decay(r, now);
		r.touched = now;
		// touched is set before this check, so a gain blocked by the rate limit still delays
		// decay.
		if (now - r.lastGain < 20L) return; // at most one gain per 20 ticks
		int old = stage(r.value); r.lastGain = now;
		// With the armor transformation a gain of 5 becomes 6.25, so 16 rate-limited contacts
		// reach 100 instead of 20.
		r.value = Math.min(100D, r.value + gain * (armor(p) ? 1.25D : 1D));
		// Other entries are not decayed here, so this count uses their last stored values.
		if (STATES.get(p.getUUID()).values().stream().filter(v -> v.value >= 100D).count() >= 3L)
			CloverAdvancements.award(p, "an_answer_to_everything");
		if (stage(r.value) > old) {
			p.sendSystemMessage(Component.literal("Adaptation: " + key + " \u2014 " + (r.value >= 100D ? "Adapted" : "Adjusted")).withStyle(ChatFormatting.GREEN));
			p.serverLevel().sendParticles(new DustParticleOptions(new Vector3f(.25F, 1F, .2F), 1.2F), p.getX(), p.getY() + 1D, p.getZ(), 16, .5, .5, .5, 0D);
			p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, .7F, 1.5F);
		}
	}
	private static int stage(double v) { return v >= 100D ? 2 : v >= 40D ? 1 : 0; }
	public static double penetration(ServerPlayer p, String key) { double v = progress(p, key); return v >= 100D ? .6D : v >= 40D ? .3D : 0D; }
	public static double defense(DamageSource source, LivingEntity target, double reduction, boolean magical) {
		// slash() being true guarantees the source entity is a ServerPlayer. Example: reduction
		// 0.5 against a fully adapted attribute becomes 0.5 × 0.4 = 0.2.
		return magical && slash(source) ? reduction * (1D - penetration((ServerPlayer)source.getEntity(), attribute(target))) : reduction;
	}
	private record AttributedHit(DamageSource source, String attribute) {}
	private static final ThreadLocal<AttributedHit> HIT = new ThreadLocal<>();
	/** Hurts the target while tagging this damage source with an explicit attribute. */
	static boolean attributedHit(LivingEntity target, DamageSource source, float damage, String attribute) {
		AttributedHit previous = HIT.get();
		HIT.set(new AttributedHit(source, normalize(attribute)));
		try {
			return target.hurt(source, damage);
		} finally {
			// Restores the outer value so nested hurt calls keep their own attribute.
			if (previous == null) HIT.remove(); else HIT.set(previous);
		}
	}
	public static String sourceAttribute(DamageSource s) {
		AttributedHit hit = HIT.get();
		// Matched by identity, so a different source hurt inside this call does not take the
		// attribute.
		if (hit != null && hit.source == s) return hit.attribute;
		if (AREA.get() != null) return AREA.get();
		/* The direct entity's attribute takes precedence over its owner's. */
		String direct = attribute(s.getDirectEntity());
		return direct.isBlank() ? attribute(s.getEntity()) : direct;
	}
	/** With the armor transformation, area damage is reduced by up to 40% as the attribute is adapted. */
	public static float areaMultiplier(ServerPlayer p, String key) { return enabled(p) && armor(p) ? (float)(1D - .4D * progress(p, key) / 100D) : 1F; }
	/** Hurts the target as area damage of the given attribute. */
	public static boolean areaHurt(LivingEntity target, DamageSource source, float amount, String attribute) {
		String old = AREA.get();
		AREA.set(normalize(attribute));
		// Same nesting rule as attributedHit: the outer area attribute is restored.
		try { return target.hurt(source, amount); } finally { if (old == null) AREA.remove(); else AREA.set(old); }
	}
	/** Like {@link #areaHurt}, but through the scaled spell damage path. */
	public static boolean scaledAreaHurt(LivingEntity target, DamageSource source, float amount, String attribute) {
		String old = AREA.get();
		AREA.set(normalize(attribute));
		try { return CloverScaledSpellDamage.hurtWithExplicitXp(target, source, amount); }
		finally { if (old == null) AREA.remove(); else AREA.set(old); }
	}
	@SubscribeEvent
	public static void reduce(LivingDamageEvent.Pre e) {
		// Example: progress 50 gives 1 - 0.4 × 0.5 = 0.8 of the damage.
		if (AREA.get() != null && e.getEntity() instanceof ServerPlayer p)
			e.setNewDamage(e.getNewDamage() * areaMultiplier(p, AREA.get()));
	}
	@SubscribeEvent
	public static void landed(LivingDamageEvent.Post e) {
		// Damage fully absorbed teaches nothing.
		if (e.getNewDamage() <= 0F) return;
		DamageSource s = e.getSource();
		// Hits between friendly entities teach neither side.
		if (s.getEntity() instanceof LivingEntity owner && CloverBlackCrescentHandler.friendly(owner, e.getEntity())) return;
		if (slash(s)) learn((ServerPlayer)s.getEntity(), attribute(e.getEntity()), 5D);
		/* Being hit by magic or area damage also teaches its attribute. */
		if (e.getEntity() instanceof ServerPlayer p && (AREA.get() != null || CloverStarInfusion.magic(s))) learn(p, sourceAttribute(s), 3D);
	}
	/** @return the barrier point if an anti-magic barrier stopped the cut, otherwise null. */
	public static Vec3 cut(ServerPlayer p, Vec3 from, Vec3 to, float power) {
		if (!enabled(p)) return null;
		// The lane ends at the first block hit, so cuts do not erase anything behind walls.
		Vec3 end = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
		LANES.add(new Lane(p, from, end, p.level().getGameTime()));
		for (Map.Entry<UUID, Path> entry : List.copyOf(PATHS.entrySet())) {
			Path path = entry.getValue();
			if (path.level == p.level() && p.level().getGameTime() - path.tick <= 1L && !CloverProjectileInteractions.friendly(p, path.owner) && contact(p, path.attribute, from, end, path.from, path.to)) {
				PATHS.remove(entry.getKey());
				path.erase.run();
			}
		}
		/* Barriers are struck nearest first; adaptation to the barrier owner's
		 * attribute raises the cut's strength. A barrier that holds stops the cut. */
		ArrayList<CloverScutumServerHandler.AntiMagicBarrier> barriers =
			new ArrayList<>(CloverScutumServerHandler.antiMagicBarriers(p, from, end));
		// Sorted by squared distance from the cut's start.
		barriers.sort(Comparator.comparingDouble(b -> from.distanceToSqr(b.point())));
		for (CloverScutumServerHandler.AntiMagicBarrier b : barriers) {
			if (CloverProjectileInteractions.friendly(p, b.owner())) continue;
			Entity owner = p.serverLevel().getEntity(b.owner());
			String key = attribute(owner);
			double bonus = penetration(p, key);
			// Example: power 10 with full adaptation (0.6) gives 10 × 2.2 = 22.
			float strength = power * (float)(1D + bonus * 2D);
			/* Each barrier owner is struck at most once per tick by the same player. */
			Map<UUID, Long> hits = BARRIER_HITS.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
			long now = p.level().getGameTime();
			// A second strike on the same owner in one tick is treated as stopped at the barrier,
			// without striking it again.
			if (hits.getOrDefault(b.owner(), Long.MIN_VALUE) == now) return b.point();
			hits.put(b.owner(), now);
			if (CloverScutumServerHandler.strikeAntiMagic(b, strength) > 0F) learn(p, key, 5D);
			// An equal strength passes; only a weaker cut is stopped, and later barriers are not
			// checked.
			if (strength < b.strength()) return b.point();
		}
		for (Entity q : p.serverLevel().getEntities(p, new AABB(from, end).inflate(1D), e -> cuttable(e))) {
			// Skipped unless the cut starts inside, or crosses, the projectile's box grown by 0.5.
			if (CloverProjectileInteractions.friendly(p, CloverProjectileInteractions.owner(q)) || CloverProjectileInteractions.held(q.getUUID()) || !q.getBoundingBox().inflate(.5D).contains(from) && q.getBoundingBox().inflate(.5D).clip(from, end).isEmpty()) continue;
			String key = attribute(q); UUID owner = CloverProjectileInteractions.owner(q);
			// A projectile with no attribute of its own falls back to its owner's.
			if (key.isBlank() && owner != null) key = attribute(p.serverLevel().getEntity(owner));
			if (key.isBlank() || key.equals("anti_magic")) continue;
			learn(p, key, 5D);
			/* A fully adapted attribute's projectile is destroyed by the cut. */
			if (progress(p, key) >= 100D) {
				CloverProjectileInteractions.forget(q.getUUID());
				q.discard();
			}
		}
		return null;
	}
	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post e) {
		if (!(e.getEntity() instanceof ServerPlayer p)) return;
		// A dead player's progress is dropped at once.
		if (!p.isAlive()) { STATES.remove(p.getUUID()); return; }
		// swingTime == 1 fires once per swing, on its first tick, with a 3.5-block reach.
		if (enabled(p) && blade(p) && p.swinging && p.swingTime == 1) {
			cut(p, p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(3.5D)), (float)(p.getAttributeValue(Attributes.ATTACK_DAMAGE) * CloverProgressionData.outgoingPhysicalDamageMultiplier(p)));
		}
		/* Once per second: decay progress, drop empty entries and show the readout. */
		Map<String, Progress> map = STATES.get(p.getUUID());
		// Players with no progress skip this. The rest is done once every 20 ticks.
		if (map == null || p.tickCount % 20 != 0) return;
		for (Progress r : map.values()) decay(r, p.level().getGameTime());
		// Entries decayed to zero are dropped, so the readout lists only live progress.
		map.values().removeIf(r -> r.value <= 0D);
		// The readout is hidden during the last stand and when nothing is left. The true flag
		// sends it to the action bar.
		if (!enabled(p) || CloverFinalSlashLastStand.active(p) || map.isEmpty()) return;
		StringJoiner text = new StringJoiner(" | ", "Adaptation: ", "");
		map.forEach((k, r) -> text.add(k + " " + (int)r.value + "%"));
		p.displayClientMessage(Component.literal(text.toString()).withStyle(ChatFormatting.GREEN), true);
	}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { STATES.remove(e.getEntity().getUUID()); BARRIER_HITS.remove(e.getEntity().getUUID()); }
	@SubscribeEvent public static void death(LivingDeathEvent e) { STATES.remove(e.getEntity().getUUID()); BARRIER_HITS.remove(e.getEntity().getUUID()); }
	/**
	 * Lanes and paths are otherwise trimmed each tick by cleanPaths, so only shutdown clears them
	 * here.
	 */
	@SubscribeEvent public static void stop(ServerStoppedEvent e) { STATES.clear(); BARRIER_HITS.clear(); LANES.clear(); PATHS.clear(); }
	/** Catch projectiles before they move, if their path crosses a live Slash lane. */
	@SubscribeEvent
	public static void interceptEntity(EntityTickEvent.Pre event) {
		Entity q = event.getEntity();
		if (!(q.level() instanceof ServerLevel level) || !cuttable(q) || CloverProjectileInteractions.held(q.getUUID())) return;
		UUID owner = CloverProjectileInteractions.owner(q);
		String key = attribute(q);
		if (key.isBlank() && owner != null) key = attribute(level.getEntity(owner));
		Vec3 from = q.position();
		// Uses the move this tick would make, clipped to blocks. This runs in Pre, so the
		// projectile is caught before it moves.
		Vec3 to = level.clip(new ClipContext(from, from.add(q.getDeltaMovement()), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, q)).getLocation();
		for (Lane lane : List.copyOf(LANES)) {
			if (lane.player.level() == level && level.getGameTime() - lane.tick <= 1L && enabled(lane.player) && !CloverProjectileInteractions.friendly(lane.player, owner) && contact(lane.player, key, lane.from, lane.to, from, to)) {
				CloverProjectileInteractions.forget(q.getUUID());
				q.discard();
				// Cancelling stops the discarded projectile's tick from running.
				event.setCanceled(true);
				return;
			}
		}
	}
	/** Store the owner's attribute on a freshly spawned entity so it is kept
	 *  even when the owner is no longer available. */
	@SubscribeEvent
	public static void snapshot(EntityTickEvent.Post event) {
		Entity e = event.getEntity();
		if (!(e.level() instanceof ServerLevel level) || e instanceof ServerPlayer ||
			e.getPersistentData().contains("ixnetix_adaptation_attribute") ||
			e.tickCount > 5) return;
		UUID id = CloverProjectileInteractions.owner(e);
		if (id == null) return;
		String key = attribute(level.getEntity(id));
		if (!key.isBlank()) e.getPersistentData().putString("ixnetix_adaptation_attribute", key);
	}
	private CloverSlashAdaptation() {}
}
