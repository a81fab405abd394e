/*
 * Awards three combat titles on the server from damage and death events. A caller brackets a
 * player's melee swing with beginMelee and endMelee on the same thread. While that bracket is
 * open, damage and death handlers can tell a direct melee hit from any other damage. The damage
 * handler stamps each strong target's persistent data with its first qualifying melee owner, and
 * sets an invalid flag on any other damage. The death handler reads those marks to grant "Catch
 * These Hands", and also checks captain kills and airborne gravity kills.
 */
package net.ixnetix.social;

import java.util.UUID;

import net.ixnetix.entity.AstaElfReincarnationEntity;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.YunoElfReincarnationEntity;
import net.ixnetix.network.CloverGravityHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Server-authoritative triggers for title feats measured during ordinary combat. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverCombatTitles {
	/**
	 * Holds the UUID of the player whose melee attack is running on the current thread; it stays
	 * set until endMelee removes it, so every beginMelee needs a matching endMelee.
	 */
	private static final ThreadLocal<UUID> MELEE = new ThreadLocal<>();
	/**
	 * Persistent-data key on the target that stores the UUID of the first player to land a
	 * qualifying melee hit.
	 */
	private static final String OWNER = "CloverTitleMeleeOwner";
	/**
	 * Persistent-data key set true once the target takes non-qualifying damage or a hit from a
	 * second player; nothing in this class clears it.
	 */
	private static final String INVALID = "CloverTitleMixedDamage";

	public static void beginMelee(ServerPlayer player) { MELEE.set(player.getUUID()); }
	public static boolean inMelee(ServerPlayer player) { return player.getUUID().equals(MELEE.get()); }
	public static void endMelee() { MELEE.remove(); }

	public static boolean captain(LivingEntity target) {
		return target instanceof CloverYamiEntity
				|| target instanceof MereoleonaEntity
				|| target instanceof AstaElfReincarnationEntity
				|| target instanceof YunoElfReincarnationEntity;
	}

	public static boolean strong(LivingEntity target) {
		// && binds tighter than ||, so captains always count; otherwise the target must be an
		// Enemy with max health of at least 100 (100 qualifies, 99.5 does not).
		return captain(target) || target instanceof Enemy && target.getMaxHealth() >= 100F;
	}

	public static boolean airborne(LivingEntity target) {
		if (target.onGround() || target.isInWaterOrBubble() || target.isInLava()) return false;
		// Casts a ray two blocks straight down against block colliders and any fluid; a MISS means
		// nothing solid or liquid lies within two blocks below.
		return target.level().clip(new ClipContext(target.position(),
				target.position().add(0, -2, 0), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.ANY, target)).getType() == HitResult.Type.MISS;
	}

	/** One qualifying melee owner, and no spells, projectiles, environment or assistance. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent.Pre event) {
		LivingEntity target = event.getEntity();
		// Only positive damage to strong targets is tracked; zero damage or client-side events
		// leave the marks untouched.
		if (target.level().isClientSide || event.getNewDamage() <= 0 || !strong(target)) return;
		DamageSource source = event.getSource();
		CompoundTag persistent = target.getPersistentData();
		// A hit qualifies only if the attacker is the thread's current melee player, not in
		// creative or spectator, struck directly rather than through a projectile, and used the
		// player attack damage type.
		boolean meleeayer = source.getEntity() instanceof ServerPlayer p
				&& !p.isCreative() && !p.isSpectator()
				&& p.getUUID().equals(MELEE.get()) && source.getDirectEntity() == p
				&& source.is(DamageTypes.PLAYER_ATTACK);
		if (!meleeayer) {
			persistent.putBoolean(INVALID, true);
			return;
		}
		UUID id = source.getEntity().getUUID();
		// A second, different qualifying player also invalidates the target; a repeat hit by the
		// owner just rewrites the same UUID.
		if (persistent.hasUUID(OWNER) && !persistent.getUUID(OWNER).equals(id))
			persistent.putBoolean(INVALID, true);
		else persistent.putUUID(OWNER, id);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		// Every title here needs a killer that is a ServerPlayer outside creative and spectator
		// mode.
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)
				|| player.isCreative() || player.isSpectator()) return;
		LivingEntity target = event.getEntity();
		if (target instanceof DummyEntity) return;
		// Race 0 with human class 3 is the case that the help text in CloverEarnedTitles describes
		// as a human Peasant.
		if (captain(target) && CloverProgressionData.race(player) == 0
				&& CloverProgressionData.humanClass(player) == 3)
			CloverSocialServer.unlock(player, "Out of Your League");

		CompoundTag persistent = target.getPersistentData();
		// The target must be free of invalid damage and owned by this killer, and the killing blow
		// itself must be this player's in-progress melee attack.
		if (strong(target) && !persistent.getBoolean(INVALID)
				&& persistent.hasUUID(OWNER) && persistent.getUUID(OWNER).equals(player.getUUID())
				&& player.getUUID().equals(MELEE.get())
				&& event.getSource().is(DamageTypes.PLAYER_ATTACK))
			CloverSocialServer.unlock(player, "Catch These Hands");

		// Grants only while CloverGravityHandler reports it is applying damage and the victim
		// passes the two-block air test.
		if ((target instanceof Enemy || captain(target))
				&& CloverGravityHandler.applyingDamage() && airborne(target))
			CloverSocialServer.unlock(player, "Grounded");
	}
}
