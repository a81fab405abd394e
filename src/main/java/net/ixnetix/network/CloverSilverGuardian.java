/*
 * Runs the Silver Guardian transformation, form 15, on the server. toggle either stops an active
 * guard or, after unlock, free-slot, restraint, spectator, life and cooldown checks, spends mana
 * and calls cast. cast writes the active form and start tick into persistent data, records a Guard
 * and tells the player and tracking clients through CloverGuardianPayload. Each player tick
 * re-checks active, stops the form when it fails, and otherwise resends the state every 20 ticks.
 * stop clears the map entry and the persisted keys, then starts the cooldown; dimension change,
 * logout and death all route to stop.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSilverGuardian {
    public static int cooldown(ServerPlayer player) {
        // Remaining cooldown is the stored end tick minus current game time, floored at 0: an end
        // tick of 5000 at time 4800 gives 200, and at time 5100 gives 0.
        return (int) Math.max(0L, player.getPersistentData().getLong(COOLDOWN) - player.level().getGameTime());
    }

    public static void toggle(ServerPlayer player) {
        if (ACTIVE.containsKey(player.getUUID())) {
            stop(player);
            return;
        }
        // A second toggle while active ends the form, so the checks below apply only when
        // starting.
        if (!CloverTransformationDiscoveryData.isUnlocked(player, FORM)) return;
        if (CloverTransformationServerHandler.activeTransformationId(player) >= 0) return;
        if (CloverRestraintGate.blocked(player) || player.isSpectator() || !player.isAlive() || cooldown(player) > 0) return;
        // Cost is the form's anti-magic cost passed through the player's progression scaling.
        var baseCost = CloverProgressionData.spellManaCost(player,
                CloverTransformationData.antiMagicCost(FORM));
        if (CloverMagicServerHandler.trySpendMana(player, baseCost, "Silver Guardian")) cast(player, 1.0F);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The map is not persisted, so after a restart persistent data can still mark form 15
        // (stored as 16) with no Guard; stop then clears the stale keys and starts the cooldown.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getPersistentData().getInt("ixnetix_active_transformation") == FORM + 1
                && !ACTIVE.containsKey(player.getUUID())) stop(player);
    }

    public static boolean matches(int magicId, int spellId) {
        // Silver Guardian is matched by slot 5 of mercury, not by spell name.
        return "mercury".equals(CloverMagicData.magicId(magicId)) && spellId == 5;
    }

    public static boolean active(ServerPlayer player) {
        Guard guard = ACTIVE.get(player.getUUID());
        // Every condition must hold; the time limit comes from durationTicks for this form with
        // mastery value 4, measured from the Guard's start tick.
        return guard != null && player.isAlive() && !player.hasDisconnected() && !player.isSpectator() && !CloverRestraintGate.blocked(player)
                && CloverTransformationServerHandler.activeTransformationId(player) == FORM
                && player.level().getGameTime() - guard.started < CloverTransformationData.durationTicks(FORM,
                CloverProgressionData.masteryValue(player, 4)) && CloverTransformationDiscoveryData.isUnlocked(player, FORM);
    }

    public static void cast(ServerPlayer player, float output) {
        // Nothing is written if the elf reincarnation already takes the transformation slot.
        if (CloverElfReincarnation.occupiesTransformationSlot(player, true)) return;
        // Stored as FORM + 1, which is 16, so it never equals the 0 that getInt returns for a
        // missing key.
        player.getPersistentData().putInt("ixnetix_active_transformation", FORM + 1);
        player.getPersistentData().putLong("ixnetix_effect_transformation_start_tick", player.level().getGameTime());
        ACTIVE.put(player.getUUID(), new Guard(player, output));
        send(player, true);
        CloverTransformationServerHandler.syncTransformationState(player);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    public static void stop(ServerPlayer player) {
        // A cooldown starts only if a Guard was recorded or persistent data marked this form, so
        // stopping an inactive player changes nothing.
        boolean stopped = ACTIVE.remove(player.getUUID()) != null;
        if (player.getPersistentData().getInt("ixnetix_active_transformation") == FORM + 1) {
            player.getPersistentData().remove("ixnetix_active_transformation");
            player.getPersistentData().remove("ixnetix_effect_transformation_start_tick");
            stopped = true;
        }
        if (stopped) {
            // Cooldown end tick is current game time plus cooldownTicks for this form.
            player.getPersistentData().putLong(COOLDOWN, player.level().getGameTime() + CloverTransformationData.cooldownTicks(FORM));
            send(player, false);
            CloverTransformationServerHandler.syncTransformationState(player);
        }
    }

    private static void send(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloverGuardianPayload(player.getUUID(), active));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Guard guard = ACTIVE.get(player.getUUID());
        if (guard == null) return;
        // Ends the form when any check in active fails, including running past its duration.
        if (!active(player)) {
            stop(player);
            return;
        }
        long elapsed = player.level().getGameTime() - guard.started;
        // Resends the active state at elapsed 0, 20, 40 and so on.
        if (elapsed % 20L == 0L) send(player, true);
    }

    /** Sends the active guardian state to a client that starts tracking this player. */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer player && active(player))
            PacketDistributor.sendToPlayer(viewer, new CloverGuardianPayload(player.getUUID(), true));
    }

    private static void clear(ServerPlayer player) {
        // Dimension change, logout and death all go through stop, so each starts the cooldown when
        // the form was active.
        stop(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only the map is cleared; persisted keys remain until the login handler removes them.
        ACTIVE.clear();
    }

    /**
     * FORM is the transformation id; the cooldown key carries the same number.
     */
    private static final int FORM = 15;
    private static final String COOLDOWN = "ixnetix_transformation_cooldown_15";

    private static final Map<UUID, Guard> ACTIVE = new HashMap<>();
    private static final class Guard {
        final ServerPlayer owner;
        final long started;
        /**
         * The start tick is read at construction; the output value is not stored.
         */
        Guard(ServerPlayer owner, float ignoredOutput) {
            this.owner = owner;
            this.started = owner.level().getGameTime();
        }
    }
}
