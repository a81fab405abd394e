/*
 * On each server player tick, makes sure progression data exists and shrinks dwarves and dwarf
 * hybrids through a scale modifier. Every 20 of that player's ticks, it also sends their race data
 * to themselves and to clients tracking them. The modifier helper changes the attribute only when
 * the amount or operation differs from what is already applied.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverRaceServerHandler {
    private static final ResourceLocation DWARF_SCALE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "race_dwarf_scale");
    /**
     * Used with ADD_MULTIPLIED_TOTAL, so the final scale is multiplied by 1 - 0.20; a base of 1.0
     * becomes 0.8.
     */
    private static final double DWARF_SCALE_BONUS = -0.20D;

    private CloverRaceServerHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CloverProgressionData.ensure(player);
        applyDwarfScale(player);
        // The scale check runs every tick, while the race sync is throttled to every 20th tick of
        // the player's own tickCount.
        if (player.tickCount % 20 == 0) {
            syncRace(player);
        }
    }

    public static void syncRace(ServerPlayer player) {
        CloverProgressionData.ensure(player);

        // The payload goes to the player and every client tracking them, and carries the
        // reincarnation state along with the race indexes.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CloverRaceSyncPayload(
                        player.getUUID(),
                        CloverProgressionData.race(player),
                        CloverProgressionData.hybridRaceOne(player),
                        CloverProgressionData.hybridRaceTwo(player),
                        CloverElfReincarnation.active(player)
                )
        );
    }

    private static void applyDwarfScale(ServerPlayer player) {
        int race = CloverProgressionData.race(player);
        // && binds tighter than ||, so a plain dwarf race qualifies on its own, and race 4
        // qualifies only when one of its two hybrid races is 3.
        boolean dwarf = CloverRaceData.isDwarf(race)
                || race == 4
                && CloverRaceData.hybridContains(
                CloverProgressionData.hybridRaceOne(player),
                CloverProgressionData.hybridRaceTwo(player),
                3
        );

        double scaleBonus = dwarf ? DWARF_SCALE_BONUS : 0.0D;
        applyModifier(player.getAttribute(Attributes.SCALE), DWARF_SCALE_MODIFIER_ID, scaleBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void applyModifier(
            AttributeInstance instance,
            ResourceLocation id,
            double amount,
            AttributeModifier.Operation operation
    ) {
        if (instance == null) {
            return;
        }

        // A near-zero amount means no modifier, so it is removed rather than stored.
        if (Math.abs(amount) < 0.0001D) {
            instance.removeModifier(id);
            return;
        }

        AttributeModifier current = instance.getModifier(id);
        // Returns early when an equal modifier is already present, avoiding attribute updates on
        // every tick.
        if (current != null
                && Math.abs(current.amount() - amount) < 0.0001D
                && current.operation() == operation) {
            return;
        }

        // Transient modifiers are not saved with the player, so the per-tick check re-applies the
        // modifier after reload.
        instance.removeModifier(id);
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }
}
