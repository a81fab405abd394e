/*
 * Registers the party member limit game rule, default 6, in the player category during common
 * setup on the main thread.
 */
package net.ixnetix.init;

import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSocialGameRules {
    /**
     * Stays null until the enqueued setup work runs; read it only afterwards.
     */
    public static GameRules.Key<GameRules.IntegerValue> PARTY_LIMIT;

    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> PARTY_LIMIT = GameRules.register("BCPartyMemberLimit", GameRules.Category.PLAYER,
                GameRules.IntegerValue.create(6)));
    }
}
