/*
 * Registers two player-category game rules during common setup and keeps their keys in static
 * fields, which stay null until that event has fired.
 */
package net.ixnetix.init;

import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModGameRules {

	public static GameRules.Key<GameRules.IntegerValue> BC_REROLL_TOKENS;
	public static GameRules.Key<GameRules.BooleanValue> RANDOM_MAGIC;

	@SubscribeEvent
	public static void registerGameRules(FMLCommonSetupEvent event) {
		BC_REROLL_TOKENS = GameRules.register("bCRerollTokens", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1));
		RANDOM_MAGIC = GameRules.register("randomMagic", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
	}
}
