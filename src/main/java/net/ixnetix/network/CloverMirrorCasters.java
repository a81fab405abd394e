/*
 * Treats mirror casters the same way whether they are players or Gauche Adlai mobs. valid checks
 * that a caster can still act in level l, while discovery, messages and XP apply to players only
 * and do nothing for others.
 */
package net.ixnetix.network;

import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CloverMirrorCasters {
	/**
	 * A player must be connected and have mirror as active magic, and a GaucheAdlaiEntity must
	 * have AI; any other type is invalid.
	 */
	public static boolean valid(LivingEntity p, ServerLevel l) {
		return p.isAlive() && !p.isSpectator() &&
			p.level() == l && !CloverRestraintGate.blocked(p) &&
			(p instanceof ServerPlayer s ? !s.hasDisconnected() && "mirror".equals(CloverMagicData.magicId(
				CloverMagicServerHandler.getActiveMagicType(s))) :
				p instanceof GaucheAdlaiEntity g && !g.isNoAi());
	}

	public static boolean disconnected(LivingEntity p) {
		return p instanceof ServerPlayer s && s.hasDisconnected();
	}

	public static boolean discovered(LivingEntity p) {
		// Non-players always count as discovered, while players need mirror spell 2.
		return !(p instanceof ServerPlayer s) || CloverSpellDiscoveryData.isDiscovered(s,
			CloverMagicData.findMagicType("mirror"), 2);
	}

	public static void message(LivingEntity p, Component text, boolean bar) {
		if (p instanceof ServerPlayer s) s.displayClientMessage(text, bar);
	}

	public static void xp(LivingEntity p, int magic, int spell, float amount) {
		if (p instanceof ServerPlayer s)
			CloverSpellProgressionData.addDamageXp(s, magic, spell, amount);
	}
}
