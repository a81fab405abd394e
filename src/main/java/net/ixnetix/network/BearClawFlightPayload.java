/*
 * Sends one bear-claw flight to clients: an id plus start, end and heading vectors, which CODEC
 * writes and reads in that fixed order. register adds the payload as play-to-client under protocol
 * version "1". Each received payload is passed to BearClawFlightRenderer.update inside
 * enqueueWork, so the renderer is updated on the client's main thread and not on the network
 * thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.BearClawFlightRenderer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public record BearClawFlightPayload(UUID id, Vec3 start, Vec3 end, Vec3 heading) implements CustomPacketPayload {
    public static final Type<BearClawFlightPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:bear_claw_flight"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BearClawFlightPayload> CODEC =
            StreamCodec.of((buf, swipe) -> {
                buf.writeUUID(swipe.id);
                buf.writeVec3(swipe.start);
                buf.writeVec3(swipe.end);
                buf.writeVec3(swipe.heading);
            }, buf -> new BearClawFlightPayload(buf.readUUID(), buf.readVec3(), buf.readVec3(),
                    buf.readVec3()));

    @Override
    public Type<BearClawFlightPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, CODEC, (swipe, ctx) -> ctx.enqueueWork(() -> BearClawFlightRenderer.update(swipe)));
    }
}
