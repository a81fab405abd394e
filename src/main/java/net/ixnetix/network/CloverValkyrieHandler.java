/*
 * Runs the Valkyrie Dress transformation. toggle checks unlock, cooldown, charge and mana; cast
 * then snapshots the player's flight abilities into a Form and into persistent data, grants flight
 * and registers the form in a UUID map. Each server tick walks a copy of that map and ends a form
 * on death, level change, mounting, another transformation, expiry, lost unlock or a failed
 * per-second drain. stop restores flight, starts the cooldown and tells nearby clients. While a
 * form is active, an empty-hand attack becomes a lance thrust that ray-casts and damages the
 * nearest target, or first strikes an anti-magic barrier that lies closer.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverValkyrieHandler {
	/**
	 * The flying speed applied while the form is on; it is lower than the 0.05 fallback that login
	 * restores.
	 */
	public static final float FLIGHT_SPEED = 0.03F;
	/**
	 * The base duration for transformation 8; tickPlayer uses the mastery-aware overload instead.
	 */
	public static final int DURATION = CloverTransformationData.durationTicks(8);
	/**
	 * Exists only in memory, so the persistent keys written by cast are all that survive a
	 * restart.
	 */
	private static final Map<UUID, Form> ACTIVE = new HashMap<>();
	/**
	 * True only around this class's hurt() calls and read through applyingDamage. Each finally
	 * block removes it, so an exception inside hurt cannot leave it set.
	 */
	private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);

	private static final class Form {
		/**
		 * Holds the flight state captured at cast, which stop restores. lastThrust starts at -100,
		 * so the 12-tick gap never blocks the first thrust.
		 */
		final ServerPlayer p; final ServerLevel level; final boolean mayfly, flying; final float speed, power; int age; long lastThrust = -100;
		Form(ServerPlayer p, float power) { this.p = p; this.level = p.serverLevel(); this.power = power; mayfly = p.getAbilities().mayfly; flying = p.getAbilities().flying; speed = p.getAbilities().getFlyingSpeed(); }
	}
	/**
	 * Matches water_noelle magic in spell slot 4, the same slot that toggle charges and tickPlayer
	 * reads mastery from.
	 */
	public static boolean matches(int m, int s) { return "water_noelle".equals(CloverMagicData.magicId(m)) && s == 4; }
	public static boolean active(Player p) { return p != null && ACTIVE.containsKey(p.getUUID()); }
	public static boolean applyingDamage() { return DAMAGE.get(); }
	/**
	 * Water lance thrust fired by a Noelle entity; it uses no player mana or cooldown.
	 */
	public static boolean thrustMob(NoelleSilvaEntity owner, float amount) {
		// Casts a 4.5-block ray from the eyes and cuts it at the first colliding block, ignoring
		// fluids.
		if (!(owner.level() instanceof ServerLevel level) || CloverRestraintGate.blocked(owner)) return false;
		Vec3 from = owner.getEyePosition(); Vec3 to = from.add(owner.getLookAngle().scale(4.5));
		BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		to = block.getLocation();
		// The best distance starts as the squared length to the ray's end, so only entities in
		// front of a wall can win. For example, with a wall at 3 blocks (9.0) and a mob's inflated
		// box entered at 2 blocks (4.0), the mob replaces the end point and later candidates must
		// be nearer still.
		LivingEntity nearest = null; double nearestDistance = from.distanceToSqr(to);
		for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(0.45),
				target -> owner.canDamageTarget(target) && CloverBlackCocoonServerHandler.canSpellHit(target, owner.getUUID()))) {
			Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.30).clip(from, to);
			if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearestDistance) { nearest = candidate; nearestDistance = from.distanceToSqr(hit.get()); }
		}
		// Places 14 particles at fractions 0/14 through 13/14 of the ray.
		for (int i = 0; i < 14; i++) {
			Vec3 v = from.lerp(to, i / 14.0);
			level.sendParticles(ParticleTypes.SPLASH, v.x, v.y, v.z, 1, 0.04, 0.04, 0.04, 0.015);
		}
		// A barrier nearer than the chosen entity absorbs the full amount; the call then reports
		// success without hurting anyone.
		List<CloverScutumServerHandler.AntiMagicBarrier> magic = CloverScutumServerHandler.antiMagicBarriers(owner, from, to);
		if (!magic.isEmpty() && from.distanceToSqr(magic.get(0).point()) < nearestDistance) {
			CloverScutumServerHandler.strikeAntiMagic(magic.get(0), amount);
			return true;
		}
		if (nearest == null) return false;
		DAMAGE.set(true);
		try {
			boolean hurt = nearest.hurt(owner.damageSources().indirectMagic(owner, owner), amount);
			if (hurt) {
				// On a hit, adds 0.45 of the look vector plus 0.12 upward. hurtMarked makes the
				// server send the new velocity to clients.
				nearest.setDeltaMovement(nearest.getDeltaMovement().add(owner.getLookAngle().scale(0.45)).add(0, 0.12, 0));
				nearest.hurtMarked = true;
				nearest.clearFire();
			}
			return hurt;
		} finally {
			DAMAGE.remove();
		}
	}
	/**
	 * Any stored id above 0 other than 9 counts as a different transformation; 0 or a missing key
	 * means none.
	 */
	private static boolean otherForm(ServerPlayer p) { return p.getPersistentData().getInt("ixnetix_active_transformation") > 0 && p.getPersistentData().getInt("ixnetix_active_transformation") != 9; }
	/**
	 * Returns the stored end time minus the current game time, floored at 0. An end of 1200 at
	 * time 1150 gives 50; a missing key reads 0, so there is no cooldown.
	 */
	public static int cooldown(ServerPlayer p) { return (int) Math.max(0L, p.getPersistentData().getLong("ixnetix_valkyrie_cooldown") - p.serverLevel().getGameTime()); }
	/**
	 * Requires both water_noelle in the unlock mask and transformation 8 discovered; a null player
	 * yields false.
	 */
	public static boolean unlocked(ServerPlayer p) { int m = CloverMagicData.findMagicType("water_noelle"); return p != null && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(p), m) && CloverTransformationDiscoveryData.isUnlocked(p, 8); }
	/**
	 * When inactive, the checks short-circuit in order, so mana is spent only after unlock,
	 * cooldown, charge and prepare all pass. The outgoing damage multiplier becomes the form's
	 * power.
	 */
	public static void toggle(ServerPlayer p) {
		if (active(p)) { stop(p); return; }
		int m = CloverMagicData.findMagicType("water_noelle");
		if (!unlocked(p) || cooldown(p) > 0 || !CloverMagicServerHandler.canChargeSpell(p, m, 4, true, false, true) || !prepare(p)) return;
		if (!CloverMagicServerHandler.trySpendMana(p, CloverProgressionData.spellManaCost(p, CloverTransformationData.antiMagicCost(8)), "Valkyrie Dress")) return;
		CloverMagicServerHandler.syncSpellCooldowns(p); cast(p, (float) CloverProgressionData.outgoingMagicDamageMultiplier(p));
	}

	/**
	 * Handles id 9 with no in-memory form, as when the map was cleared on server stop. Removes the
	 * armor and restores flight from the saved keys; creative and spectator keep mayfly, and a
	 * saved speed of 0 or less falls back to 0.05.
	 */
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
		if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().getInt("ixnetix_active_transformation") == 9 && !active(p)) {
			CloverTransformationServerHandler.clearValkyrieArmor(p);
			p.getAbilities().mayfly = p.isCreative() || p.isSpectator() || p.getPersistentData().getBoolean("valkyrie_old_mayfly");
			p.getAbilities().flying = p.getAbilities().mayfly && p.getPersistentData().getBoolean("valkyrie_old_flying");
			float speed = p.getPersistentData().getFloat("valkyrie_old_speed"); p.getAbilities().setFlyingSpeed(speed > 0 ? speed : 0.05F);
			p.getPersistentData().remove("ixnetix_active_transformation"); p.onUpdateAbilities(); CloverTransformationServerHandler.syncTransformationState(p);
		}
	}
	/**
	 * The reincarnation slot check fails without a message; a mount, another form or a cooldown
	 * shows one on the action bar.
	 */
	public static boolean prepare(ServerPlayer p) {
		if (CloverElfReincarnation.occupiesTransformationSlot(p, true)) return false;
		if (p.isPassenger() || otherForm(p) || cooldown(p) > 0) { p.displayClientMessage(Component.literal("Leave your mount or other transformation first"), true); return false; }
		return true;
	}
	/**
	 * Does nothing if already active. The flight state goes into persistent data as well as the
	 * Form so login can restore it.
	 */
	public static void cast(ServerPlayer p, float power) {
		if (active(p)) return;
		CloverTransformationServerHandler.equipValkyrieArmor(p);
		Form f = new Form(p, power); ACTIVE.put(p.getUUID(), f);
		p.getPersistentData().putBoolean("valkyrie_old_mayfly", f.mayfly); p.getPersistentData().putBoolean("valkyrie_old_flying", f.flying); p.getPersistentData().putFloat("valkyrie_old_speed", f.speed);
		p.getPersistentData().putInt("ixnetix_active_transformation", 9); p.getPersistentData().remove("ixnetix_noelle_drain_buffer");
		p.getAbilities().mayfly = true; p.getAbilities().flying = true; p.getAbilities().setFlyingSpeed(FLIGHT_SPEED); p.onUpdateAbilities(); sync(f, true); CloverTransformationServerHandler.syncTransformationState(p);
	}
	public static void stop(ServerPlayer p) {
		// The spear is cleared only when a form existed, but the armor is cleared on every call,
		// including death or logout without a form; the method then returns early.
		Form f = ACTIVE.remove(p.getUUID()); if (f != null) CloverValkyrieSpearServerHandler.clear(p); CloverTransformationServerHandler.clearValkyrieArmor(p); if (f == null) return;
		p.getPersistentData().putLong("ixnetix_valkyrie_cooldown", p.serverLevel().getGameTime() + CloverTransformationData.cooldownTicks(8));
		p.getPersistentData().remove("ixnetix_noelle_drain_buffer");
		if (p.getPersistentData().getInt("ixnetix_active_transformation") == 9) p.getPersistentData().remove("ixnetix_active_transformation");
		// Flight is restored only if no other form has taken over. Creative and spectator keep
		// mayfly, and flying always requires mayfly.
		if (!otherForm(p)) {
			p.getAbilities().mayfly = f.mayfly || p.isCreative() || p.isSpectator(); p.getAbilities().flying = p.getAbilities().mayfly && (f.flying || p.isSpectator());
			p.getAbilities().setFlyingSpeed(f.speed); p.onUpdateAbilities();
		}
		// Resets fall distance and adds 100 ticks of slow falling, so ending in mid-air does not
		// drop the player.
		p.fallDistance = 0; if (p.isAlive()) p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
		sync(f, false); CloverTransformationServerHandler.syncTransformationState(p);
	}
	public static void tickPlayer(ServerPlayer p) {
		Form f = ACTIVE.get(p.getUUID()); if (f == null) return;
		// The age increments only when the earlier checks pass; the form ends once age reaches the
		// mastery-scaled duration.
		if (!p.isAlive() || p.isRemoved() || p.isSpectator() || p.level() != f.level || p.isPassenger() || otherForm(p) || ++f.age >= CloverTransformationData.durationTicks(8, CloverProgressionData.masteryValue(p, 4)) || !unlocked(p)) { stop(p); return; }
		// Drains once every 20 ticks and stops if the drain fails. The state is resent every 10
		// ticks so players who come into range learn of it.
		if (f.age % 20 == 0 && !CloverTransformationServerHandler.drainNoelleSecond(p, 8)) { stop(p); return; }
		p.fallDistance = 0; if (f.age % 10 == 0) sync(f, true);
	}
	public static boolean thrust(ServerPlayer p) {
		// Refuses when there is no form, an item is held, the player is in another level, bound,
		// frozen, paralyzed or in second sight, or fewer than 12 ticks have passed since the last
		// thrust.
		Form f = ACTIVE.get(p.getUUID()); if (f == null || !p.isAlive() || p.isSpectator() || !p.getMainHandItem().isEmpty() || p.level() != f.level || CloverDarkBindingServerHandler.isBound(p) || CloverBlackHoleServerHandler.isFrozen(p) || CloverNachtDevilHandler.paralyzed(p) || CloverSecondSightHandler.active(p) || f.level.getGameTime() - f.lastThrust < 12) return false;
		Vec3 from = p.getEyePosition(); Vec3 to = from.add(p.getLookAngle().scale(4.5));
		to = f.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
		LivingEntity nearest = null; double nd = from.distanceToSqr(to);
		// Targets exclude the player, dead entities, spectators, friendly targets and anything the
		// cocoon check shields.
		for (LivingEntity t : f.level.getEntitiesOfClass(LivingEntity.class, new AABB(from,to).inflate(0.4), t -> t != p && t.isAlive() && !t.isSpectator() && !CloverBlackCrescentHandler.friendly(p,t) && CloverBlackCocoonServerHandler.canSpellHit(t, p.getUUID()))) {
			Optional<Vec3> hit = t.getBoundingBox().inflate(0.25).clip(from,to); if (hit.isPresent() && from.distanceToSqr(hit.get()) < nd) { nearest = t; nd = from.distanceToSqr(hit.get()); }
		}
		// Mana is charged after the target search but before any effect. A thrust that hits
		// nothing still costs mana and starts the gap; only a failed charge returns false.
		if (!CloverMagicServerHandler.trySpendMana(p, CloverProgressionData.spellManaCost(p, 25), "Valkyrie lance")) return false;
		f.lastThrust = f.level.getGameTime(); p.swing(InteractionHand.MAIN_HAND, true);
		for (int i = 0; i < 14; i++) { Vec3 v = from.lerp(to, i/14.0); f.level.sendParticles(ParticleTypes.SPLASH, v.x, v.y, v.z, 1, 0.03,0.03,0.03,0.01); }
		List<CloverScutumServerHandler.AntiMagicBarrier> magic = CloverScutumServerHandler.antiMagicBarriers(p, from, to);
		if (!magic.isEmpty() && from.distanceToSqr(magic.get(0).point()) < nd) {
			// Barrier damage is 28 × power × magic multiplier; power 1.0 with a multiplier of 1.5
			// gives 42.
			CloverScutumServerHandler.strikeAntiMagic(magic.get(0), 28.0F * f.power * (float) CloverTransformationStats.forPlayer(p).magicDamageMultiplier());
			return true;
		}
		// XP counts the drop in health plus absorption, floored at 0, so 20 before and 14 after
		// gives 6. Knockback adds 1.2 of the look vector plus 0.2 upward.
		if (nearest != null) { int m = CloverMagicData.findMagicType("water_noelle"); float before = nearest.getHealth() + nearest.getAbsorptionAmount(); DAMAGE.set(true); try { boolean hurt = nearest.hurt(CloverDarkDamage.source(p,p), 9F * CloverDarkDamage.strength(p,m,4,1.0)); if (hurt) { CloverSpellProgressionData.addDamageXp(p,m,4,Math.max(0,before - nearest.getHealth() - nearest.getAbsorptionAmount())); nearest.setDeltaMovement(nearest.getDeltaMovement().add(p.getLookAngle().scale(1.2)).add(0,0.2,0)); nearest.hurtMarked=true; nearest.clearFire(); } } finally { DAMAGE.remove(); } }
		return true;
	}
	/**
	 * Runs after other listeners. An active empty-handed attack is always cancelled, even when the
	 * thrust itself refuses.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST) public static void attack(AttackEntityEvent e) { if (e.getEntity() instanceof ServerPlayer p && active(p) && p.getMainHandItem().isEmpty()) { e.setCanceled(true); thrust(p); } }
	/**
	 * Sends to the player and to anyone in the same level within 192 blocks, compared squared.
	 */
	private static void sync(Form f, boolean active) { CloverValkyriePayload payload = new CloverValkyriePayload(f.p.getUUID(), active); for (ServerPlayer viewer : f.level.players()) if (viewer == f.p || viewer.distanceToSqr(f.p) < 192D*192D) PacketDistributor.sendToPlayer(viewer, payload); }
	/**
	 * Iterates a copy because tickPlayer may call stop, which removes entries from ACTIVE.
	 */
	@SubscribeEvent public static void tick(ServerTickEvent.Post e) { for (Form f : List.copyOf(ACTIVE.values())) tickPlayer(f.p); }
	@SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p); }
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p); }
	/**
	 * Drops forms without restoring players; login later repairs them from the persistent keys.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); DAMAGE.remove(); }
}
