/*
 * Scales the local player's break speed on crystal blocks by a race and skill bonus, on the client
 * only.
 */
package net.ixnetix.client;

import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.progression.CloverRaceSkillBonuses;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCrystalMining {
    @SubscribeEvent
    public static void speed(PlayerEvent.BreakSpeed event) {
        // Only the local player's client-side break checks on crystal blocks are changed.
        if (!event.getEntity().level().isClientSide() || event.getEntity() != Minecraft.getInstance().player || !CloverCrystalBlocks.isCrystal(event.getState())) return;
        int race = CloverProgressionClientState.raceIndex();
        // Weight is 1 for race index 3, 0.5 for index 4 when its hybrid pair contains 3, and 0
        // otherwise; it feeds the multiplier together with which nodes in skill group 2 have any
        // rank.
        double weight = race == 3 ? 1
                : race == 4 && CloverRaceData.hybridContains(CloverProgressionClientState.hybridRaceOne(),
                        CloverProgressionClientState.hybridRaceTwo(), 3) ? 0.5 : 0;
        double multiplier = CloverRaceSkillBonuses.miningSpeedMultiplier(weight,
                node -> CloverProgressionClientState.skillNodeRank(2, node) > 0);
        // The multiplier applies to the speed as already set by earlier handlers.
        event.setNewSpeed((float) (event.getNewSpeed() * multiplier));
    }
}
