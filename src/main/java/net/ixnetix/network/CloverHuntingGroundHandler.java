/*
 * Runs a shadow hunting ground: a field fixed where its caster stood that makes mobs inside it
 * drop the caster as a target once they are more than 3 blocks away. Fields live in a static map
 * keyed by owner UUID; a player's cast toggles the field, while NachtFaustEntity can only create
 * one. The server tick calls tickPlayer for each owner, which ends the field on expiry, death,
 * leaving the level or straying over 20 blocks from the centre; every 5 ticks it clears mob
 * targets and resends state payloads. A target-change event blocks new targeting at once, and
 * logout or server stop removes fields.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.entity.NachtFinalArcEntity;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHuntingGroundHandler {
	private record Field(LivingEntity owner, ServerLevel level, Vec3 center, long started, int duration) {
	}

	private static final Map<UUID, Field> FIELDS = new HashMap<>();

	/**
	 * 400 is 20 squared: the owner must be in the field's level within 20 blocks of its centre.
	 */
	public static boolean active(LivingEntity player) {
		Field field = FIELDS.get(player.getUUID());
		return field != null && field.level == player.level() && player.position().distanceToSqr(field.center) <= 400D;
	}

	public static boolean inside(LivingEntity player, LivingEntity target) {
		Field field = FIELDS.get(player.getUUID());
		return field != null && target.level() == field.level && target.position().distanceToSqr(field.center) <= 400D;
	}

	/**
	 * The observer loses the target only if the target's field is active, the observer is inside
	 * it and not allied, and they are more than 3 blocks apart (9 = 3²). A null target is never
	 * obscured.
	 */
	public static boolean obscured(LivingEntity observer, LivingEntity target) {
		return target != null && active(target) && inside(target, observer) && !allied(target, observer)
				&& observer.distanceToSqr(target) > 9D;
	}

	private static boolean loseTarget(LivingEntity observer, LivingEntity target) {
		if (!obscured(observer, target))
			return false;
		if (target instanceof NachtFinalArcEntity nacht)
			nacht.rememberPursuer(observer);
		return true;
	}

	private static boolean allied(LivingEntity caster, LivingEntity other) {
		// Players use the Nacht devil ally rule; other entities use team alliance.
		return caster == other || (caster instanceof ServerPlayer player
				? CloverNachtDevilHandler.ally(player, other)
				: caster.isAlliedTo(other));
	}

	/**
	 * Fails if the entity already has a field or lacks form 1; the field lasts a fixed 300 ticks.
	 */
	public static boolean cast(NachtFaustEntity caster) {
		if (FIELDS.containsKey(caster.getUUID()) || !caster.hasForm(1))
			return false;
		Field field = new Field(caster, (ServerLevel) caster.level(), caster.position(),
				caster.level().getGameTime(), 300);
		FIELDS.put(caster.getUUID(), field);
		sync(field);
		return true;
	}

	public static void cast(ServerPlayer player) {
		Field current = FIELDS.get(player.getUUID());
		// A second cast ends the current field without cost or cooldown.
		if (current != null) {
			clear(current);
			return;
		}
		int magicType = CloverMagicData.findMagicType("shadow");
		// Mana is spent last, so it is taken only after every state and charge check passes.
		if (CloverShadowServerHandler.active(player) || CloverShadowCorridorHandler.casting(player)
				|| CloverMonumentHandler.bound(player) || CloverDarkGardenHandler.captured(player)
				|| !CloverMagicServerHandler.canChargeSpell(player, magicType, 4, true, false)
				|| !CloverMagicServerHandler.trySpendSpellMana(player,
						CloverProgressionData.spellManaCost(player, CloverMagicBalance.cost("shadow", 4)),
						"Dark Prison Hunting Ground"))
			return;
		// Duration comes from CloverRuneSpell; cooldown is 40 seconds, scaled by progression.
		Field field = new Field(player, player.serverLevel(), player.position(), player.level().getGameTime(),
				new CloverRuneSpell(player).duration(300));
		FIELDS.put(player.getUUID(), field);
		CloverMagicServerHandler.setSpellCooldown(player, magicType, 4,
				CloverProgressionData.spellCooldownTicks(player, 20 * 40));
		CloverMagicServerHandler.syncState(player);
		sync(field);
		player.displayClientMessage(Component.literal(CloverNachtDevilHandler.has(player, 1)
				? "Hunting Ground: Pack ambushes empowered"
				: "Hunting Ground: activate Canis to unleash Pack ambushes"), true);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post ignored) {
		// Iterates a copy because tickPlayer may remove entries through clear.
		for (Field field : List.copyOf(FIELDS.values()))
			tickPlayer(field.owner);
	}

	public static void tickPlayer(LivingEntity player) {
		Field field = FIELDS.get(player.getUUID());
		if (field == null)
			return;
		long age = field.level.getGameTime() - field.started;
		if (age >= field.duration || !player.isAlive() || player.isRemoved()
				|| player.isSpectator() || player.level() != field.level
				|| (player instanceof ServerPlayer serverPlayer
				&& !"shadow".equals(CloverMagicData.magicId(
						CloverMagicServerHandler.getActiveMagicType(serverPlayer))))
				|| (player instanceof NachtFaustEntity nacht
				&& (!nacht.hasForm(1) || nacht.getTarget() == null))
				|| player.position().distanceToSqr(field.center) > 400D) {
			clear(field);
			return;
		}
		// Mob scans and resyncs run only when the field's age is a multiple of 5.
		if (age % 5L != 0L)
			return;
		// Searches 40 blocks around the owner for mobs currently targeting the owner.
		for (Mob mob : field.level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(40D)))
			if (mob.getTarget() == player && loseTarget(mob, player))
				mob.setTarget(null);
		sync(field);
	}

	/** Drops a newly chosen target right away instead of waiting for the periodic rescan. */
	@SubscribeEvent
	public static void targeting(LivingChangeTargetEvent event) {
		// A null new target is not obscured, so such changes pass through.
		if (loseTarget(event.getEntity(), event.getNewAboutToBeSetTarget()))
			event.setNewAboutToBeSetTarget(null);
	}

	private static void sync(Field field) {
		// Viewers within 128 blocks get role 0 if they own the field, 4 if allied, otherwise 3.
		// The owning player also gets one role 1 payload per enemy inside; non-player owners send
		// no target list.
		int age = (int) (field.level.getGameTime() - field.started);
		List<LivingEntity> targets = field.owner instanceof ServerPlayer owner
				? field.level.getEntitiesOfClass(LivingEntity.class,
						new AABB(field.center, field.center).inflate(20D),
						target -> inside(field.owner, target)
								&& CloverNachtDevilHandler.enemy(owner, target))
				: List.of();
		for (ServerPlayer viewer : field.level.players())
			if (viewer.distanceToSqr(field.center) < 128D * 128D) {
				int role = viewer == field.owner ? 0 : allied(field.owner, viewer) ? 4 : 3;
				PacketDistributor.sendToPlayer(viewer, new CloverHuntStatePayload(
						field.owner.getUUID(), role, field.owner.getId(),
						field.center.x, field.center.y, field.center.z, age));
				if (role == 0)
					for (LivingEntity target : targets)
						PacketDistributor.sendToPlayer(viewer, new CloverHuntStatePayload(
								field.owner.getUUID(), 1, target.getId(),
								field.center.x, field.center.y, field.center.z, age));
			}
	}

	/**
	 * Role -1 tells players within 160 blocks that the field has ended.
	 */
	private static void clear(Field field) {
		FIELDS.remove(field.owner.getUUID());
		PacketDistributor.sendToPlayersNear(field.level, null, field.center.x, field.center.y, field.center.z,
				160D, new CloverHuntStatePayload(field.owner.getUUID(), -1, field.owner.getId(),
						field.center.x, field.center.y, field.center.z, 0));
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Field field = FIELDS.get(event.getEntity().getUUID());
		if (field != null)
			clear(field);
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent ignored) {
		FIELDS.clear();
	}
}
