/*
 * Runs the ash paralysis trap on the server. A TrapSpellEntity is placed on the block top the
 * caster aims at and arms after 20 ticks. It then binds the first non-friendly living entity over
 * it that has a clear block path to the trap, and holds that entity in place for 60 ticks. Holds
 * live in one static map keyed by target UUID: entity ticks pin each target to its anchor, while
 * server ticks, level leaves and server stop drop stale holds. A triggered trap discards itself
 * once no valid hold points at it.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.entity.ZoraIdealeEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverParalysisTrapHandler {
	/**
	 * until is an absolute game time, and anchor is the target's position at binding, which the
	 * target is pulled back to.
	 */
	private record Hold(LivingEntity target, TrapSpellEntity trap, Vec3 anchor, long until) {}
	/**
	 * There is one hold per target, so binding the same entity again replaces its entry; the map
	 * is shared across all levels.
	 */
	private static final Map<UUID, Hold> HOLDS = new HashMap<>();

	public static boolean matches(int magic, int spell) { return "ash".equals(CloverMagicData.magicId(magic)) && spell == 2; }
	/**
	 * The ray is block-only and ignores fluids, running 20 blocks along the look vector from the
	 * eyes.
	 */
	private static BlockHitResult placement(ServerPlayer p) { return p.serverLevel().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(20.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); }
	/**
	 * Only a block hit on its upward face is accepted. Anything else, including a miss, shows the
	 * action-bar hint and fails.
	 */
	public static boolean prepare(ServerPlayer p) { var hit = placement(p); if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP) return true; p.displayClientMessage(Component.literal("Aim at the top of a solid block within 20 blocks"), true); return false; }

	/**
	 * Returns null if placement fails, the entity cannot be created or placeAshTrap rejects it.
	 * The position comes from casting the ray a second time.
	 */
	public static TrapSpellEntity cast(ServerPlayer p) { if (!prepare(p)) return null; TrapSpellEntity t = IxnetixModEntities.TRAP_SPELL.get().create(p.serverLevel()); if (t == null) return null; t.setOwner(p); t.setParalysis(true);
		t.setPos(placement(p).getLocation().add(0.0, 0.04, 0.0)); t.setFacing(new Vec3(0.0, 1.0, 0.0)); t.getPersistentData().putBoolean("ixnetix_zora_counter_trap", true); if (!t.placeAshTrap(p.serverLevel(), p)) return null; return t; }
	public static boolean paralyzed(Entity e) { Hold h = HOLDS.get(e.getUUID()); return h != null && valid(h); }
	/**
	 * A hold ends when the target dies, becomes a spectator or is removed, the trap dies, the two
	 * end up in different levels, or the game time reaches until.
	 */
	private static boolean valid(Hold h) { return h.target.isAlive() && !h.target.isSpectator() && !h.target.isRemoved() && h.trap.isAlive() && h.target.level() == h.trap.level() && h.target.level().getGameTime() < h.until; }

	public static void tickTrap(TrapSpellEntity t) {
		// Any state other than 0 counts as triggered, and the trap then survives only while some
		// valid hold still references it.
		ServerLevel level = (ServerLevel) t.level(); if (t.state() != 0) { if (HOLDS.values().stream().noneMatch(h -> h.trap == t && valid(h))) t.discard(); return; }
		// An untriggered trap waits 20 ticks, then triggers only if its owner UUID resolves to a
		// living entity in this level.
		if (t.tickCount < 20) return; Entity e = t.ownerUuid().map(level::getEntity).orElse(null); if (e instanceof LivingEntity owner) { tryTrigger(t, owner); return; }
	}

	public static void tryTrigger(TrapSpellEntity t, LivingEntity owner) { if (t.state() != 0 || t.tickCount < 20) return; ServerLevel level = (ServerLevel) t.level();
		// The box reaches 1.5 blocks out on each side horizontally and spans from 0.1 below to 1.1
		// above the trap. It excludes traps, armour stands, no-physics entities and anything
		// friendly to the owner.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(t.position().add(-1.5, -0.1, -1.5), t.position().add(1.5, 1.1, 1.5)), e -> e.isAlive() && !e.isSpectator() && !(e instanceof TrapSpellEntity) && !(e instanceof ArmorStand) && !e.noPhysics && !CloverBlackCrescentHandler.friendly(owner, e))) {
			// With a ZoraIdealeEntity owner, only its current target can spring the trap.
			if (owner instanceof ZoraIdealeEntity zora && zora.getTarget() != target) continue;
			// Already-held targets and targets behind a collider block are skipped. The first
			// remaining target is bound and the loop stops, so one trap holds at most one target.
			if (paralyzed(target) || level.clip(new ClipContext(t.position().add(0, .12, 0), target.position().add(0, .15, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, t)).getType() != HitResult.Type.MISS) continue; bind(t, target); break; } }

	/**
	 * The owning player, if online, gets 60 binding XP; a non-player owner yields no XP.
	 */
	public static void bind(TrapSpellEntity trap, LivingEntity target) { if (trap.level() instanceof ServerLevel server) trap.ownerUuid().map(server.getServer().getPlayerList()::getPlayer).ifPresent(p -> CloverSpellProgressionData.addBindingXp(p, "Paralysis Trap", 60L));
		// The hold lasts 60 ticks, and dismounting first means the anchor is the target's own
		// position.
		target.stopRiding(); HOLDS.put(target.getUUID(), new Hold(target, trap, target.position(), target.level().getGameTime() + 60L)); trap.revealParalysis();
		if (target instanceof ServerPlayer p) { CloverMagicServerHandler.cancelPendingCastForBinding(p); CloverSpiritStormServerHandler.stop(p); }
		target.level().playSound(null, target.blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, .8f, 1.4f); }

	/**
	 * Each server-side entity tick looks up the entity's UUID, so an invalid hold is dropped as
	 * soon as its target ticks.
	 */
	@SubscribeEvent public static void freeze(EntityTickEvent.Post e) { if (e.getEntity().level().isClientSide()) return; Hold h = HOLDS.get(e.getEntity().getUUID()); if (h == null) return;
		if (!valid(h)) { HOLDS.remove(e.getEntity().getUUID()); return; } LivingEntity t = h.target; t.setDeltaMovement(Vec3.ZERO); t.fallDistance = 0; if (t instanceof Mob m) m.getNavigation().stop();
		// Drift beyond a squared distance of 0.001, about 0.03 blocks, snaps the target back.
		// Players go through the ServerPlayer teleport and keep their current rotation.
		if (t.position().distanceToSqr(h.anchor) > .001) { if (t instanceof ServerPlayer p) p.teleportTo(p.serverLevel(), h.anchor.x, h.anchor.y, h.anchor.z, p.getYRot(), p.getXRot()); else t.teleportTo(h.anchor.x, h.anchor.y, h.anchor.z); }
	}
	/**
	 * Sweeps out invalid holds once per server tick, covering targets that no longer get entity
	 * ticks.
	 */
	@SubscribeEvent public static void cleanup(ServerTickEvent.Post e) { HOLDS.values().removeIf(h -> !valid(h)); }
	/**
	 * Drops any hold whose target or trap is the leaving entity, compared by reference.
	 */
	@SubscribeEvent public static void leave(EntityLeaveLevelEvent e) { if (e.getLevel().isClientSide()) return; HOLDS.values().removeIf(h -> h.target == e.getEntity() || h.trap == e.getEntity()); }
	@SubscribeEvent public static void stop(ServerStoppedEvent e) { HOLDS.clear(); }
}
