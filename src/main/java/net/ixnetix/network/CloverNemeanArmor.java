/*
 * Runs a timed armor state for players, kept as an absolute game-time expiry under
 * mineral_armor_until and mirrored to clients through CloverNemeanStatePayload. set writes the
 * expiry (0 clears it), strips CloverNemeanEffect and syncs. The tick handler ends the state once
 * it has expired or while CloverTitanSpell is active, and otherwise resends it every 20 ticks. The
 * tracking and death handlers bring new watchers up to date and clear the state on death.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverNemeanEffect;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverNemeanArmor {
	public static boolean active(LivingEntity e) {
		// The state is active only while the entity is alive and the expiry is still in the
		// future, so a cleared value of 0 reads as inactive.
		return e.isAlive()
				&& e.getPersistentData().getLong("mineral_armor_until") > e.level().getGameTime();
	}

	public static void set(ServerPlayer p, int ticks) {
		p.getPersistentData().putLong("mineral_armor_until",
				ticks > 0 ? p.level().getGameTime() + ticks : 0);
		p.removeEffect(CloverNemeanEffect.effect());
		sync(p);
	}

	private static CloverNemeanStatePayload state(ServerPlayer p) {
		// The payload sends the remaining ticks rather than the server's expiry, and the client
		// rebuilds the expiry against its own game time. An expired state sends 0.
		return new CloverNemeanStatePayload(p.getUUID(), (int) Math.max(0,
				p.getPersistentData().getLong("mineral_armor_until") - p.level().getGameTime()));
	}

	private static void sync(ServerPlayer p) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, state(p));
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// The effect is stripped on every tick, even when no timer is set.
		if (p.hasEffect(CloverNemeanEffect.effect())) p.removeEffect(CloverNemeanEffect.effect());
		if (p.getPersistentData().getLong("mineral_armor_until") <= 0) return;
		// If the timer is set but has lapsed, or the Titan spell is running, the state is cleared
		// and synced; otherwise periodic resends keep watchers' countdowns aligned.
		if (!active(p) || CloverTitanSpell.active(p)) set(p, 0);
		else if (p.tickCount % 20 == 0) sync(p);
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking e) {
		// A player who starts watching another player receives that player's state at once,
		// instead of waiting for the next periodic resend.
		if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof ServerPlayer target)
			PacketDistributor.sendToPlayer(p, state(target));
	}

	@SubscribeEvent
	public static void died(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) set(p, 0);
	}
}
