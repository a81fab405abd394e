/*
 * Implements a timed speed buff for spell 2 of the magic whose id is "beast". cast stores an
 * expiry game time 160 ticks ahead in ACTIVE, adds movement-speed and step-height modifiers under
 * one shared id, and notifies the caster and everyone tracking them. Each player tick ends the
 * buff once it expires, the player dies or switches away from beast magic, or CloverRestraintGate
 * blocks them. While the buff lasts, the tick re-sends the on state and spawns trail particles.
 * Dimension change, logout and death clear the buff as well, and server stop empties the map
 * without touching attributes.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCheetahCharge {
    private static final ResourceLocation BONUS = ResourceLocation.parse("ixnetix:cheetah_charge");
    /**
     * Maps a player's UUID to the game time at which their charge ends. Only players with an entry
     * are processed by tick.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    public static boolean matches(int magic, int spell) {
        return "beast".equals(CloverMagicData.magicId(magic))
                && spell == 2;
    }

    /**
     * A missing entry defaults to 0, so a player who never cast is never active. Any game time at
     * or past the stored expiry counts as expired.
     */
    public static boolean active(ServerPlayer p) {
        return p.isAlive()
                && ACTIVE.getOrDefault(p.getUUID(), 0L) > p.level().getGameTime()
                && "beast".equals(CloverMagicData.magicId(
                CloverMagicServerHandler.getActiveMagicType(p)));
    }

    public static void cast(ServerPlayer p) {
        // Recasting overwrites the expiry, so the 160-tick duration restarts rather than stacking.
        ACTIVE.put(p.getUUID(), p.level().getGameTime() + 160L);

        AttributeInstance m = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // The old modifier is removed first so a recast replaces it instead of colliding with the
        // modifier already under the same id. ADD_MULTIPLIED_TOTAL with 1.0 doubles the final
        // speed, for example 0.1 becomes 0.2.
        m.removeModifier(BONUS);
        m.addTransientModifier(new AttributeModifier(
                BONUS, 1.00D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

        AttributeInstance s = p.getAttribute(Attributes.STEP_HEIGHT);
        s.removeModifier(BONUS);
        // ADD_VALUE adds 0.4 to step height, which raises the vanilla player value of 0.6 to 1.0,
        // a full block.
        s.addTransientModifier(new AttributeModifier(
                BONUS, 0.40D,
                AttributeModifier.Operation.ADD_VALUE));

        send(p, true);
    }

    private static void send(ServerPlayer p, boolean on) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                p, new CloverCheetahChargePayload(p.getId(), on));
    }

    /**
     * Clearing is safe to call when no charge is active. It still sends an off payload, which is
     * why dimension change, logout and death can call it unconditionally.
     */
    private static void clear(ServerPlayer p) {
        ACTIVE.remove(p.getUUID());
        p.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(BONUS);
        p.getAttribute(Attributes.STEP_HEIGHT).removeModifier(BONUS);
        send(p, false);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !ACTIVE.containsKey(p.getUUID())) return;

        if (!active(p)) {
            clear(p);
            return;
        }

        if (CloverRestraintGate.blocked(p)) {
            clear(p);
            return;
        }

        // Re-sending the on state every 20 ticks keeps viewers' client-side state refreshed while
        // the charge lasts.
        if (p.tickCount % 20 == 0) {
            send(p, true);
        }

        // Particles appear only while the player is grounded and moving faster than 0.015 in
        // squared horizontal speed, about 0.12 blocks per tick. They are emitted every third tick.
        if (p.onGround() && p.getDeltaMovement().horizontalDistanceSqr() > 0.015
                && p.tickCount % 3 == 0) {
            p.serverLevel().sendParticles(
                    new DustParticleOptions(
                            new Vector3f(1.0F, 0.45F, 0.06F), 0.8F),
                    p.getX(), p.getY() + 0.12, p.getZ(),
                    3, 0.18, 0.08, 0.18, 0.0);
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // A player who starts tracking an active target gets the on state immediately instead of
        // waiting for the next periodic re-send.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target
                && active(target)) {
            PacketDistributor.sendToPlayer(viewer,
                    new CloverCheetahChargePayload(target.getId(), true));
        }
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { ACTIVE.clear(); }
}
