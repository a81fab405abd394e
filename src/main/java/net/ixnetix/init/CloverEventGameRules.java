/*
 * Declares three integer game rules that set event durations in minutes. The rules are registered
 * during common setup as queued work, and each one clamps its value to 1 through MAX_MINUTES. The
 * tick helpers read a rule and convert minutes to ticks. If setup has not yet filled a key, they
 * use a fallback.
 */
package net.ixnetix.init;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverEventGameRules {
	public static GameRules.Key<GameRules.IntegerValue> ENTRANCE_EXAM_WAIT_MINUTES;
	public static GameRules.Key<GameRules.IntegerValue> BLACK_MARKET_RESET_MINUTES;
	public static GameRules.Key<GameRules.IntegerValue> STAR_FESTIVAL_MINUTES;
	/**
	 * This is the upper bound for every rule. At 1200 ticks per minute, the maximum becomes
	 * 12,096,000 ticks, which still fits in an int.
	 */
	public static final int MAX_MINUTES = 10080;

	private static GameRules.Type<GameRules.IntegerValue> minutes(int initial) {
		// When a value is changed, it is pulled into range; 0 becomes 1. The set call runs this
		// callback again, and the inequality check makes that second run do nothing.
		return GameRules.IntegerValue.create(initial, (server, value) -> {
			int clamped = Math.clamp(value.get(), 1, MAX_MINUTES);
			if (value.get() != clamped) value.set(clamped, server);
		});
	}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent e) {
		e.enqueueWork(() -> {
			ENTRANCE_EXAM_WAIT_MINUTES = GameRules.register("BCEntranceExamWaitMinutes", GameRules.Category.MISC, minutes(30));
			BLACK_MARKET_RESET_MINUTES = GameRules.register("BCBlackMarketResetMinutes", GameRules.Category.MISC, minutes(30));
			STAR_FESTIVAL_MINUTES = GameRules.register("BCStarFestivalMinutes", GameRules.Category.MISC, minutes(600));
		});
	}

	/**
	 * The minute value is multiplied by 1200, which is 20 ticks times 60 seconds. A default of 30
	 * gives 36000 ticks. A stored 0 is clamped to 1 and gives 1200. A null key uses the fallback.
	 */
	public static int ticks(MinecraftServer server, GameRules.Key<GameRules.IntegerValue> rule, int fallback) {
		return Math.clamp(rule == null ? fallback : server.getGameRules().getInt(rule), 1, MAX_MINUTES) * 1200;
	}

	public static int examTicks(MinecraftServer s) {
		return ticks(s, ENTRANCE_EXAM_WAIT_MINUTES, 30);
	}

	public static int marketTicks(MinecraftServer s) {
		return ticks(s, BLACK_MARKET_RESET_MINUTES, 30);
	}

	public static int festivalTicks(MinecraftServer s) {
		return ticks(s, STAR_FESTIVAL_MINUTES, 600);
	}
}
