/*
 * Sends an entity id and an on/off flag from server to client. It registers itself as a
 * play-to-client payload during mod-bus setup, and on receipt passes the flag to a client layer on
 * the game thread.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverBearClawLayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Synchronizes whether a player's bear claw is active to tracking clients. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public record CloverBearClawPayload(int entity, boolean active) implements CustomPacketPayload {
    /**
     * Reuses the id string of the attribute modifier key in CloverBearClaw; payload types and
     * modifier ids are looked up separately.
     */
    public static final Type<CloverBearClawPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:bear_claw"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBearClawPayload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeInt(p.entity); b.writeBoolean(p.active); },
            b -> new CloverBearClawPayload(b.readInt(), b.readBoolean()));
    @Override public Type<CloverBearClawPayload> type() { return TYPE; }
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler defers the client layer update to the game thread through enqueueWork.
        event.registrar("1").playToClient(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> CloverBearClawLayer.update(p.entity, p.active)));
    }
}
