/*
 * Casts Ash magic's second spell, a trap bound to the caster's body, and drives every such trap
 * each server tick. cast calls prepare, which refuses if the player already owns a live body-bound
 * TrapSpellEntity. It then spawns a trap at the centre of the player's box, owned by the player.
 * Before entities tick, beforeEntities calls interceptBodySpell on every live body-bound trap in
 * all levels.
 */
package net.ixnetix.network;

import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBodyCounterHandler {
	/**
	 * Spell indices count from 0, so spell 1 is the second spell of the magic whose id is "ash".
	 */
	public static boolean matches(int magic, int spell) {
		return "ash".equals(CloverMagicData.magicId(magic)) && spell == 1;
	}

	public static boolean prepare(ServerPlayer p) {
		// Scans every entity in the player's level for a trap owned by this player; finding one
		// blocks a second cast and shows a message.
		for (Entity entity : p.serverLevel().getAllEntities())
			if (entity instanceof TrapSpellEntity t && t.isAlive() && t.isBodyBound()
					&& t.ownerUuid().filter(p.getUUID()::equals).isPresent()) {
				p.displayClientMessage(
						Component.literal("Your Full-Body Counter Trap is already prepared"),
						true);
				return false;
			}
		return p.isAlive() && !p.isSpectator();
	}

	public static TrapSpellEntity cast(ServerPlayer p) {
		// Returns null both when prepare refuses and when the entity type fails to create a trap.
		if (!prepare(p))
			return null;
		TrapSpellEntity t = (TrapSpellEntity) ((EntityType) IxnetixModEntities.TRAP_SPELL.get())
				.create(p.serverLevel());
		if (t == null)
			return null;
		t.setOwner(p);
		t.setBodyBound(true);
		t.setPos(p.getBoundingBox().getCenter());
		t.setFacing(p.getLookAngle());
		// Marks the trap as a counter trap.
		t.getPersistentData().putBoolean("ixnetix_zora_counter_trap", true);
		p.serverLevel().addFreshEntity(t);
		p.displayClientMessage(
				Component.literal("Full-Body Counter Trap prepared - 10 seconds"), true);
		return t;
	}

	/**
	 * Runs on the Pre phase so traps act before entities update in that server tick.
	 */
	@SubscribeEvent
	public static void beforeEntities(ServerTickEvent.Pre e) {
		for (ServerLevel level : e.getServer().getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof TrapSpellEntity trap && trap.isAlive()
						&& trap.isBodyBound()) {
					trap.interceptBodySpell();
				}
			}
		}
	}
}
