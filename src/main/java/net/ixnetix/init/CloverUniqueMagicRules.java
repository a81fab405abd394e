/*
 * Adds two boolean game rules in the player category during common setup, one with a default of
 * false and one with a default of true.
 */
package net.ixnetix.init;

import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverUniqueMagicRules {
    /**
     * Both keys stay null until the queued setup work runs, so reading them earlier gives null.
     */
    public static GameRules.Key<GameRules.BooleanValue> UNIQUE;
    public static GameRules.Key<GameRules.BooleanValue> OVERFLOW;

    @SubscribeEvent public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup, not on the
        // thread that handles the event.
        event.enqueueWork(() -> {
            UNIQUE = GameRules.register("BCUniqueMagic", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
            OVERFLOW = GameRules.register("BCAllowDuplicateMagicWhenFull", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
        });
    }
}
