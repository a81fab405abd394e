/*
 * Carries the client's yes-or-no answer to a pact offer to the server, where handle queues
 * CloverSpiritServerHandler.respondToPact on the main thread for the sending player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverPactResponse(boolean accept) implements CustomPacketPayload {
	public static final Type<CloverPactResponse> TYPE = new Type<>(ResourceLocation.parse("ixnetix:pact_response"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverPactResponse> CODEC =
			StreamCodec.of((buf, response) -> buf.writeBoolean(response.accept), buf -> new CloverPactResponse(buf.readBoolean()));

	@Override public Type<CloverPactResponse> type() { return TYPE; }

	public static void handle(CloverPactResponse packet, IPayloadContext context) {
		// The cast to ServerPlayer assumes the packet arrives on the server, where
		// context.player() is the sender.
		context.enqueueWork(() -> CloverSpiritServerHandler.respondToPact((ServerPlayer) context.player(), packet.accept));
	}
}
