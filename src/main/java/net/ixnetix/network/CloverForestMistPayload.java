/*
 * Carries a single mist strength float from server to client, where it is stored in
 * CloverForestMist.target.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverForestMist;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public record CloverForestMistPayload(float strength) implements CustomPacketPayload {
	public static final Type<CloverForestMistPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:forest_mist"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverForestMistPayload> CODEC = StreamCodec.of((b, p) -> b.writeFloat(p.strength), b -> new CloverForestMistPayload(b.readFloat()));
	public Type<CloverForestMistPayload> type() { return TYPE; }
	/**
	 * Registered under protocol version "1" as a client-bound play payload; the handler enqueues
	 * the write so it runs on the client's main thread rather than the network thread.
	 */
	@SubscribeEvent public static void register(RegisterPayloadHandlersEvent e) { e.registrar("1").playToClient(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> CloverForestMist.target = p.strength)); }
}
