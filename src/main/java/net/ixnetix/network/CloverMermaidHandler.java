/*
 * Runs the server side of a timed mermaid form kept in the player's persistent data, marked by
 * transformation value 10 and using index 9 for discovery, cost, duration, cooldown and drain.
 * toggle either ends a running form or starts one after its checks and a mana payment. stop starts
 * the cooldown, clears the state and removes the swim bonus. Each server tick keeps the form's
 * effects in place, charges a drain every 20 ticks and resyncs every 10 ticks. Death and logout
 * both force a stop.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMermaidHandler {
	/**
	 * Both keys hold absolute game times: UNTIL is when the form expires, and COOLDOWN is when it
	 * can be used again.
	 */
	private static final String UNTIL = "ixnetix_mermaid_until";
	private static final String COOLDOWN = "ixnetix_mermaid_cooldown";
	private static final ResourceLocation SWIM = ResourceLocation.parse("ixnetix:mermaid_swim");

	public static boolean active(Player player) {
		return player.getPersistentData().getInt("ixnetix_active_transformation") == 10;
	}

	public static int cooldown(ServerPlayer player) {
		long until = player.getPersistentData().getLong(COOLDOWN);
		// Remaining cooldown in ticks, never negative: with COOLDOWN at 1200 and game time 1000 it
		// returns 200, and once that time has passed, or the key is absent, it returns 0.
		return (int) Math.max(0L, until - player.serverLevel().getGameTime());
	}

	public static void toggle(ServerPlayer player) {
		if (active(player)) {
			stop(player);
			return;
		}
		if (CloverElfReincarnation.occupiesTransformationSlot(player, true)) {
			return;
		}
		if (player.isPassenger()) {
			return;
		}
		// Any other nonzero transformation value blocks starting, and so does a running cooldown.
		if (player.getPersistentData().getInt("ixnetix_active_transformation") > 0
				|| cooldown(player) > 0) {
			return;
		}
		if (!CloverTransformationDiscoveryData.isUnlocked(player, 9)) {
			return;
		}
		int cost = CloverProgressionData.spellManaCost(player,
				CloverTransformationData.antiMagicCost(9));
		if (!CloverMagicServerHandler.trySpendMana(player, cost, "Mermaid Form")) {
			return;
		}
		CloverTransformationServerHandler.equipNoelleArmor(player, 9);
		player.getPersistentData().putInt("ixnetix_active_transformation", 10);
		// Expiry is fixed at start from the duration for mastery value 4, and the tick handler
		// compares game time against it.
		player.getPersistentData().putLong(UNTIL, player.serverLevel().getGameTime()
				+ CloverTransformationData.durationTicks(
						9,
						CloverProgressionData.masteryValue(player, 4)));
		player.getPersistentData().remove("ixnetix_noelle_drain_buffer");
		sync(player, true);
		CloverTransformationServerHandler.syncTransformationState(player);
	}

	public static void stop(ServerPlayer player) {
		// Returning when inactive keeps death and logout from starting a cooldown for players who
		// never used the form.
		if (!active(player)) {
			return;
		}
		CloverTransformationServerHandler.clearValkyrieArmor(player);
		player.getPersistentData().putLong(COOLDOWN, player.serverLevel().getGameTime()
				+ CloverTransformationData.cooldownTicks(9));
		player.getPersistentData().remove("ixnetix_noelle_drain_buffer");
		player.getPersistentData().remove("ixnetix_active_transformation");
		player.getPersistentData().remove(UNTIL);
		// The swim modifier is transient and re-added every tick, so it has to be removed here or
		// it would outlast the form.
		AttributeInstance swim = player.getAttribute(NeoForgeMod.SWIM_SPEED);
		if (swim != null) {
			swim.removeModifier(SWIM);
		}
		sync(player, false);
		CloverTransformationServerHandler.syncTransformationState(player);
	}

	private static void sync(ServerPlayer player, boolean active) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new CloverValkyriePayload(player.getUUID(), active, true));
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) {
			return;
		}
		long now = player.serverLevel().getGameTime();
		if (now >= player.getPersistentData().getLong(UNTIL)
				|| !CloverTransformationDiscoveryData.isUnlocked(player, 9)) {
			stop(player);
			return;
		}
		player.setAirSupply(player.getMaxAirSupply());
		AttributeInstance swim = player.getAttribute(NeoForgeMod.SWIM_SPEED);
		if (swim != null) {
			// ADD_MULTIPLIED_TOTAL with 1.5 multiplies final swim speed by 2.5, and addOrUpdate
			// keeps a single modifier under this id instead of stacking one per tick.
			swim.addOrUpdateTransientModifier(new AttributeModifier(SWIM, 1.5D,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		// Once every 20 ticks the drain is charged; if it fails the form stops and no sync follows
		// this tick.
		if (player.tickCount % 20 == 0
				&& !CloverTransformationServerHandler.drainNoelleSecond(player, 9)) {
			stop(player);
			return;
		}
		if (player.tickCount % 10 == 0) {
			sync(player, true);
		}
	}

	@SubscribeEvent
	public static void died(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			stop(player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			stop(player);
		}
	}
}
