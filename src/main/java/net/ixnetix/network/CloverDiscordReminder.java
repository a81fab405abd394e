/*
 * Schedules a repeating clickable chat reminder for each player, counted down in ticks in the
 * player's persistent NBT. acceptedAwakening starts the count only if none exists yet. Each
 * server-side post-tick lowers the count by one, and at zero the tick sends message and resets the
 * count. The clone handler copies the count onto the new player entity, so it survives respawn.
 */
package net.ixnetix.network;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDiscordReminder {
	public static final String KEY = "ixnetix_discord_reminder_ticks";
	public static final int FIRST_DELAY = 200;
	/**
	 * 20 × 60 × 60 = 72,000 ticks, one hour at 20 ticks per second.
	 */
	public static final int REPEAT_DELAY = 20 * 60 * 60;
	public static final String URL = "https://invite.example/community";

	public static void acceptedAwakening(ServerPlayer player) {
		// Starting only when absent keeps a later acceptance from resetting a running countdown.
		if (!player.getPersistentData().contains(KEY)) {
			player.getPersistentData().putInt(KEY, FIRST_DELAY);
		}
	}

	public static Component message() {
		return Component.literal("Press this to join the discord server and support the mod")
				.withStyle(style -> style.withColor(ChatFormatting.AQUA)
						.withUnderlined(true)
						.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, URL)));
	}

	public static void tickPlayer(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.contains(KEY)) {
			return;
		}
		int remaining = data.getInt(KEY) - 1;
		// Starting from FIRST_DELAY, the first message arrives on the 200th tick, about ten
		// seconds in, and then once every REPEAT_DELAY.
		if (remaining <= 0) {
			player.sendSystemMessage(message());
			remaining = REPEAT_DELAY;
		}
		data.putInt(KEY, remaining);
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			tickPlayer(player);
		}
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		CompoundTag old = event.getOriginal().getPersistentData();
		if (old.contains(KEY)) {
			event.getEntity().getPersistentData().putInt(KEY, old.getInt(KEY));
		}
	}
}
