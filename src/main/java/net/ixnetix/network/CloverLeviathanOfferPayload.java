/*
 * Network payload that carries one expiry timestamp and, on receipt, opens the Leviathan pact
 * screen with that value. The codec writes and reads only that long, so both sides must agree on
 * this single-field layout.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverLeviathanPactScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLeviathanOfferPayload(long expiresAt) implements CustomPacketPayload {
	public static final Type<CloverLeviathanOfferPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("ixnetix", "leviathan_offer"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverLeviathanOfferPayload> CODEC = StreamCodec.of((b, p) -> b.writeLong(p.expiresAt), (b) -> new CloverLeviathanOfferPayload(b.readLong()));
	public Type<CloverLeviathanOfferPayload> type() { return TYPE; }
	/**
	 * `enqueueWork` runs the screen opening on the main thread rather than the network thread.
	 */
	public static void handle(CloverLeviathanOfferPayload payload, IPayloadContext context) { context.enqueueWork(() -> CloverLeviathanPactScreen.open(payload.expiresAt)); }
}
