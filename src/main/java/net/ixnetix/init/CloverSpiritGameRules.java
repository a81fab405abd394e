/*
 * Registers two player game rules during common setup: a unique-spirits flag defaulting to false
 * and a spirit minimum level defaulting to 50.
 */
package net.ixnetix.init;

import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSpiritGameRules {
    /**
     * Both keys stay null until the enqueued work runs on the main thread; read them only
     * afterwards.
     */
    public static GameRules.Key<GameRules.BooleanValue> UNIQUE_SPIRITS;
    public static GameRules.Key<GameRules.IntegerValue> SPIRIT_MIN_LEVEL;

    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            UNIQUE_SPIRITS = GameRules.register("BCUniqueSpirits", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
            SPIRIT_MIN_LEVEL = GameRules.register("BCSpiritMinimumLevel", GameRules.Category.PLAYER, GameRules.IntegerValue.create(50));
        });
    }
}
