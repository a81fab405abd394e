/*
 * Supports title unlocks with a combat-strength comparison and a check for a reflected spell that
 * kills its own caster. markReflection tags the spell, and reflectedHit later reads those tags to
 * grant "Return to Sender" to the reflecting player.
 */
package net.ixnetix.social;

import java.util.UUID;

import net.ixnetix.entity.DummyEntity;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

public final class CloverTitleFeats {
	/**
	 * The loser must have at least 1.5 times the winner's power: winner 10 against loser 15
	 * passes, against 14.9 it fails. A winner of zero, a negative winner or a non-finite value
	 * fails.
	 */
	public static boolean outmatched(double winner, double loser) { return winner>0&&Double.isFinite(winner)&&Double.isFinite(loser)&&loser>=winner*1.5; }
	/**
	 * Max health times the sum of the two damage multipliers, times one plus each defense
	 * reduction capped at 0.9. For example, 20 health, multipliers 1 and 1, and reductions 0.5 and
	 * 2 give 20*2*(1+0.5+0.9)=96.
	 */
	public static double combatPower(ServerPlayer p) { return p.getMaxHealth()*(CloverProgressionData.outgoingPhysicalDamageMultiplier(p)+CloverProgressionData.outgoingMagicDamageMultiplier(p))*(1+Math.min(.9,CloverProgressionData.physicalDefenseReduction(p))+Math.min(.9,CloverProgressionData.magicDefenseReduction(p))); }
	/**
	 * Tags are written only when both UUIDs are present, so an untagged spell never qualifies.
	 */
	public static void markReflection(Entity spell, UUID reflector, UUID originalCaster) { if(reflector!=null&&originalCaster!=null){spell.getPersistentData().putUUID("TitleReflector",reflector);spell.getPersistentData().putUUID("TitleOriginalCaster",originalCaster);} }
	/**
	 * Counts only a landed hit that killed a non-dummy monster or player, where that victim is the
	 * original caster and not the reflector.
	 */
	public static boolean reflectedKill(Entity spell, LivingEntity dead, boolean landed){ CompoundTag tag=spell.getPersistentData(); return landed&&!dead.isAlive()&&!(dead instanceof DummyEntity)&&(dead instanceof Monster||dead instanceof ServerPlayer)&&tag.hasUUID("TitleReflector")&&tag.hasUUID("TitleOriginalCaster")&&tag.getUUID("TitleOriginalCaster").equals(dead.getUUID())&&!tag.getUUID("TitleReflector").equals(dead.getUUID()); }
	/**
	 * The reflector must be online to be found, and nothing is granted otherwise.
	 */
	public static void reflectedHit(Entity spell, LivingEntity dead, boolean landed){ if(!reflectedKill(spell,dead,landed)||spell.getServer()==null) return; ServerPlayer reflector=spell.getServer().getPlayerList().getPlayer(spell.getPersistentData().getUUID("TitleReflector")); if(reflector!=null) CloverSocialServer.unlock(reflector,"Return to Sender"); }
}
