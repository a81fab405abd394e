/*
 * Tracks server-side Silver Eagle flights keyed by player UUID. cast drops any earlier flight,
 * asks the hawk handler to summon a mount, and records a flight only if the player ends up riding
 * an eagle that handler reports as silver. Each server tick re-checks every recorded flight, and
 * any failed condition calls dismiss, which removes the eagle and softens the landing.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSilverEagle {
    public static final String MARKER = "ixnetix:silver_eagle";

    /**
     * True only when the magic id maps to "mercury" and that magic's spell at spellId is named
     * "Silver Eagle", so the match is by spell name rather than slot number.
     */
    public static boolean matches(int magicId, int spellId) {
        return "mercury".equals(CloverMagicData.magicId(magicId)) && "Silver Eagle".equals(CloverMagicData.spellName(magicId, spellId));
    }

    public static boolean active(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static void cast(ServerPlayer player) {
        // Dismissing first means a recast never leaves an old eagle alive next to the new one.
        dismiss(player);
        CloverSwiftWhiteHawkServerHandler.castEagle(player);
        // If castEagle did not seat the player on a silver eagle, nothing is recorded and tick
        // never checks this player.
        if (player.getVehicle() instanceof SwiftWhiteHawkEntity eagle && CloverSwiftWhiteHawkServerHandler.isSilverEagle(eagle))
            ACTIVE.put(player.getUUID(), new Flight(player, eagle, player.level().getGameTime()));
    }

    public static boolean dismiss(ServerPlayer player) {
        Flight flight = ACTIVE.remove(player.getUUID());
        if (flight == null) return false;
        flight.eagle.discard();
        // Resetting fallDistance and adding 100 ticks (5 seconds) of hidden Slow Falling lets a
        // rider dropped mid-air land without fall damage.
        player.fallDistance = 0.0F;
        if (player.isAlive()) player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy because dismiss removes entries from ACTIVE during the loop.
        for (Flight flight : List.copyOf(ACTIVE.values())) {
            ServerPlayer player = flight.owner;
            // Game ticks since the cast on the eagle's level; the 1_200 limit below caps a flight
            // at one minute at 20 ticks per second.
            long elapsed = flight.eagle.level().getGameTime() - flight.start;
            // Mana is only drained once every other condition holds, once per second
            boolean kept = player.isAlive() && !player.hasDisconnected() && !player.isSpectator() && !flight.eagle.isRemoved()
                    && player.level() == flight.eagle.level() && player.getVehicle() == flight.eagle && elapsed < 1_200L
                    && !CloverRestraintGate.blocked(player)
                    && "mercury".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player)))
                    && (elapsed <= 0 || elapsed % 20 != 0
                    || CloverMagicServerHandler.trySpendManaDrain(player, 2.0D, "Silver Eagle"));
            // Any failed check, including a failed 2-mana spend at elapsed 20, 40 and so on, ends
            // the flight.
            if (!kept) dismiss(player);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Only drops the records; eagles are not discarded here.
        ACTIVE.clear();
    }

    private static final Map<UUID, Flight> ACTIVE = new HashMap<>();
    private record Flight(ServerPlayer owner, SwiftWhiteHawkEntity eagle, long start) {}
}
