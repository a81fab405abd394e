/*
 * Carries a player's entity id, active flag and flight speed from server to clients. The codec
 * writes varint, boolean, then double and reads them back in that same order. The handler stores
 * the speed and flag in that player's persistent data, where CloverPoweredFlight.velocity and
 * active read them, then starts or stops fall-flying.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverPoweredFlightPayload(
        int entityId,
        boolean active,
        double speed
) implements CustomPacketPayload {
    public static final Type<CloverPoweredFlightPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:powered_flight"));

    /**
     * The encoder and decoder must keep the same field order, or every field after a mismatch
     * reads garbage.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverPoweredFlightPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.entityId);
                buffer.writeBoolean(payload.active);
                buffer.writeDouble(payload.speed);
            }, buffer -> new CloverPoweredFlightPayload(
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readDouble()));

    @Override
    public Type<CloverPoweredFlightPayload> type() {
        return TYPE;
    }

    public static void handle(CloverPoweredFlightPayload payload, IPayloadContext context) {
        // enqueueWork moves the level access onto the game thread.
        context.enqueueWork(() -> {
            Entity entity = context.player().level().getEntity(payload.entityId);
            // If the id does not resolve to a player in this client's level, the packet is dropped
            // with no effect.
            if (!(entity instanceof Player player)) return;
            player.getPersistentData().putDouble(
                    "ixnetix_sprint_flight_speed", payload.speed);
            player.getPersistentData().putBoolean(
                    CloverPoweredFlight.ACTIVE, payload.active);
            if (payload.active) player.startFallFlying();
            else player.stopFallFlying();
        });
    }
}
