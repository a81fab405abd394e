/*
 * Runs a timed speed boost for "fire_magna" spell 11. cast adds a transient movement-speed
 * modifier and stores a Run. Each server tick advances its age and ends it when the player dies,
 * leaves, rides, enters water, is bound or frozen, or runs out of time. Nearby players get a state
 * payload at cast, every third tick and once more when the run stops. stop always strips the
 * modifier and is also called on logout and server shutdown.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBaseRunHandler {
    /**
     * Base length in ticks, adjusted by CloverRuneSpell.duration before being stored.
     */
    public static final int DURATION = 100;
    /**
     * Fixed modifier id: removing it before adding keeps at most one copy on the attribute.
     */
    private static final ResourceLocation SPEED = ResourceLocation.parse(
            "ixnetix:base_run_gamble");
    /**
     * Runs are immutable; each tick stores a new Run with age one higher.
     */
    private record Run(ServerPlayer player, ServerLevel level, float scale, int age, int duration) {}
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    public static boolean matches(int type, int spell) {
        return "fire_magna".equals(CloverMagicData.magicId(type)) && spell == 11;
    }

    public static boolean active(ServerPlayer player) {
        return RUNS.containsKey(player.getUUID());
    }

    /**
     * A cast is refused while a run is already active or the player is riding something.
     */
    public static boolean prepare(ServerPlayer player) {
        return !active(player) && !player.isPassenger();
    }

    public static void cast(ServerPlayer player, float scale) {
        if (!prepare(player)) return;
        float clamped = Math.clamp(scale, 1.0F, 5.0F);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(SPEED);
        // Amount is (1.5 + 0.25 × (clamped − 1)) times the rune speed factor; scale 3 gives 2.0 ×
        // speed. ADD_MULTIPLIED_TOTAL multiplies final speed by one plus that amount.
        speed.addTransientModifier(new AttributeModifier(SPEED,
                (1.5 + 0.25 * (clamped - 1.0F)) * new CloverRuneSpell(player).speed,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        RUNS.put(player.getUUID(), new Run(player, player.serverLevel(), clamped, 0,
                new CloverRuneSpell(player).duration(DURATION)));
        // The start packet goes out only after the run is stored.
        send(RUNS.get(player.getUUID()), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    public static void tickRun(ServerPlayer player) {
        Run run = RUNS.get(player.getUUID());
        if (run == null) return;
        // With duration 100, ages 1 to 99 are stored and the tick that would reach 100 stops the
        // run.
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()
                || player.isPassenger()
                || player.level() != run.level || player.isInWaterOrBubble()
                || CloverDarkBindingServerHandler.isBound(player)
                || CloverBlackHoleServerHandler.isFrozen(player)
                || run.age + 1 >= run.duration) {
            stop(player);
            return;
        }

        Run next = new Run(
                player, run.level, run.scale, run.age + 1, run.duration);
        RUNS.put(player.getUUID(), next);
        // Ages 3, 6, 9 and so on are broadcast, limiting packet traffic.
        if (next.age % 3 == 0) send(next, true);
    }
    /**
     * Goes to the player and to others within 128 blocks (16384 squared) in the same level. The
     * sixth payload field is 0 while active and −1 on the final stop packet.
     */
    private static void send(Run run, boolean active) {
        ServerPlayer player = run.player;
        CloverBaseRunPayload payload = new CloverBaseRunPayload(
                player.getUUID(), player.getUUID(), player.position(),
                player.getDeltaMovement(), run.age, active ? 0 : -1, run.scale);
        for (ServerPlayer viewer : run.level.players()) {
            if (viewer == player || viewer.distanceToSqr(player) < 16384.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    /**
     * Can be called without a run: the modifier is still removed, but the stop packet is sent only
     * if a run existed.
     */
    public static void stop(ServerPlayer player) {
        Run run = RUNS.remove(player.getUUID());
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SPEED);
        if (run != null) send(run, false);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because tickRun may remove the entry.
        for (Run run : List.copyOf(RUNS.values())) tickRun(run.player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        for (Run run : List.copyOf(RUNS.values())) stop(run.player);
    }
}
