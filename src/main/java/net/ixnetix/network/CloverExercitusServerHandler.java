/*
 * Summons and runs a per-player army of warrior entities while Hellfire Incarnate is active. cast
 * checks the meter, dismisses any old army, spawns COUNT warriors and stores them by owner UUID.
 * Damage events and the server tick then steer their targets, and command turns the owner's hits
 * into strikes spaced at least 20 ticks apart. ARMIES and COMMAND_TIME are static server-wide
 * maps, cleared through dismiss on expiry, death, dimension change, logout or server stop.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.transformation.CloverHellfireData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverExercitusServerHandler {
	private CloverExercitusServerHandler() {}
	/**
	 * 20 * 30 is 30 seconds at 20 ticks per second.
	 */
	public static final int COUNT = 6, DURATION = 20 * 30;
	private static final Map<UUID, List<ExercitusLeonumWarriorEntity>> ARMIES = new HashMap<>();
	/**
	 * Game time of each owner's last volley, used to space commandStrike calls.
	 */
	private static final Map<UUID, Long> COMMAND_TIME = new HashMap<>();

	public static boolean canUse(ServerPlayer owner, boolean message) {
		// The meter must be at least 50 and Hellfire active; a failure message goes to the action
		// bar only when asked for.
		boolean ok=owner!=null&&owner.isAlive()&&!owner.isSpectator()&&CloverHellfireData.active(owner)&&CloverHellfireData.meter(owner)>=50F;
		if(!ok&&message&&owner!=null)owner.displayClientMessage(Component.literal("Requires Hellfire Incarnate at 50% or higher"),true); return ok;
	}

	public static boolean validTarget(ServerPlayer owner, LivingEntity target) {
		// Rejects targets over 32 blocks away (compared squared, 1024), in another level, allied
		// either way, or that are warriors or armor stands.
		if (target == null || !target.isAlive() || target == owner || target.isSpectator() || target.level() != owner.level()
				|| target.distanceToSqr(owner) > 32D * 32D || target instanceof ExercitusLeonumWarriorEntity || target instanceof ArmorStand
				|| owner.isAlliedTo(target) || target.isAlliedTo(owner)) return false;
		// Pets owned by the owner, or by someone the owner is allied to, are never attacked.
		if (target instanceof TamableAnimal pet && (owner.getUUID().equals(pet.getOwnerUUID()) || (pet.getOwner() != null && owner.isAlliedTo(pet.getOwner())))) return false;
		// Creative players, players the owner may not harm, and all players when server PvP is off
		// are excluded.
		if (target instanceof Player player && (player.isCreative() || !owner.canHarmPlayer(player) || !owner.server.isPvpAllowed())) return false;
		return CloverBlackCocoonServerHandler.canSpellHit(target, owner.getUUID());
	}

	public static void cast(ServerPlayer owner, float multiplier) {
		if (!canUse(owner, true)) return;
		// Dismissing first makes a recast replace the old army instead of adding a second one.
		dismiss(owner.getUUID());
		// One map shared by every warrior from this cast, handed to each through bind.
		Map<java.util.UUID, Long> armyHitReady = new HashMap<>();
		List<ExercitusLeonumWarriorEntity> army = new ArrayList<>();
		for (int i = 0; i < COUNT; i++) {
			ExercitusLeonumWarriorEntity warrior = IxnetixModEntities.EXERCITUS_LEONUM_WARRIOR.get().create(owner.serverLevel());
			// A failed create skips that slot, so an army can hold fewer than COUNT warriors.
			if (warrior == null) continue;
			warrior.bind(owner, i, multiplier, armyHitReady);
			Vec3 point = warrior.formationPosition(); warrior.moveTo(point.x, point.y, point.z, owner.getYRot(), 0F);
			// If the formation point collides, the warrior spawns at the owner's position instead.
			if (!owner.serverLevel().noCollision(warrior)) warrior.setPos(owner.position());
			owner.serverLevel().addFreshEntity(warrior); army.add(warrior);
		}
		ARMIES.put(owner.getUUID(), army);
		owner.serverLevel().playSound(null, owner.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.7F, 0.65F);
		owner.serverLevel().playSound(null, owner.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0F, 0.5F);
		// 48 steps of π/24 make one full turn (48 × π/24 = 2π), placing a ring of flames with
		// radius 3 around the owner.
		for (int i = 0; i < 48; i++) { double a = i * Math.PI / 24D; owner.serverLevel().sendParticles(CloverCalidusBrachiumServerHandler.isSoulFlame(owner) ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, owner.getX() + Math.cos(a) * 3D, owner.getY() + 0.15D, owner.getZ() + Math.sin(a) * 3D, 1, 0, 0.1D, 0, 0.025D); }
		owner.displayClientMessage(Component.literal("Exercitus Leonum \u2014 six souls, one will"), true);
	}

	public static void dismiss(UUID owner) { List<ExercitusLeonumWarriorEntity> army = ARMIES.remove(owner); if (army != null) army.forEach(ExercitusLeonumWarriorEntity::dissolve); COMMAND_TIME.remove(owner); }

	@SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
		// Zero or negative damage is ignored, so blocked hits neither command nor retarget the
		// army.
		if (event.getNewDamage() <= 0) return;
		// A direct hit by an owner sends the whole army after the victim.
		if (event.getSource().getDirectEntity() instanceof ServerPlayer owner && validTarget(owner, event.getEntity())) command(owner, event.getEntity());
		// When an owner is hurt by a valid attacker, only warriors without a valid current target
		// switch to it, so ongoing fights are kept.
		if (event.getEntity() instanceof ServerPlayer owner && event.getSource().getEntity() instanceof LivingEntity enemy && validTarget(owner, enemy)) {
			List<ExercitusLeonumWarriorEntity> army = ARMIES.get(owner.getUUID()); if (army != null) army.forEach(w -> { if (!validTarget(owner, w.getTarget())) w.setTarget(enemy); });
		}
	}

	public static void command(ServerPlayer owner, LivingEntity target) {
		if (!validTarget(owner, target)) return; List<ExercitusLeonumWarriorEntity> army = ARMIES.get(owner.getUUID()); if (army == null) return;
		// The -100 default makes the first command a volley, since now minus -100 is at least 20;
		// a command 15 ticks after a volley only retargets.
		long now = owner.serverLevel().getGameTime(); boolean volley = now - COMMAND_TIME.getOrDefault(owner.getUUID(), -100L) >= 20L;
		for (ExercitusLeonumWarriorEntity w : army) { w.setTarget(target); if (volley) w.commandStrike(); }
		if (volley) COMMAND_TIME.put(owner.getUUID(), now);
	}

	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Iterates a copy because dismiss removes entries from ARMIES inside the loop.
		for (UUID id : List.copyOf(ARMIES.keySet())) {
			ServerPlayer owner = event.getServer().getPlayerList().getPlayer(id); List<ExercitusLeonumWarriorEntity> army = ARMIES.get(id);
			// The whole army is dismissed if the owner is offline, dead or out of Hellfire, or if
			// any single warrior is in another level or past its expiry time.
			if (owner == null || !owner.isAlive() || !CloverHellfireData.active(owner) || army.stream().anyMatch(w -> w.level() != owner.level() || owner.serverLevel().getGameTime() >= w.expiresAt())) { dismiss(id); continue; }
			// Removed warriors are dropped from the list, and an army left empty is dismissed.
			army.removeIf(w -> w.isRemoved()); if (army.isEmpty()) { dismiss(id); continue; }
			// Every 10 ticks, idle warriors are given the mob the owner hurt within the last 200
			// ticks or, failing that, the nearest valid mob within 24 blocks that is targeting the
			// owner.
			if (owner.tickCount % 10 == 0) {
				LivingEntity enemy = validTarget(owner, owner.getLastHurtMob()) && owner.tickCount - owner.getLastHurtMobTimestamp() < 200 ? owner.getLastHurtMob() : null;
				if (enemy == null) enemy = owner.serverLevel().getEntitiesOfClass(Mob.class, owner.getBoundingBox().inflate(24D), m -> m.getTarget() == owner && validTarget(owner, m)).stream().min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
				for (ExercitusLeonumWarriorEntity w : army) if (enemy != null && !validTarget(owner, w.getTarget())) w.setTarget(enemy);
			}
		}
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { dismiss(e.getEntity().getUUID()); }
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { dismiss(e.getEntity().getUUID()); }
	@SubscribeEvent public static void stopped(ServerStoppedEvent e) { for (UUID id : List.copyOf(ARMIES.keySet())) dismiss(id); }
}
