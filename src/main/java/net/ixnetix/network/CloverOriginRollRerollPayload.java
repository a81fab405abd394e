/*
 * An empty payload whose arrival alone asks for a new origin roll. handle queues
 * CloverMagicServerHandler.rerollOrigin for the sending player on the game thread.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverOriginRollRerollPayload() implements CustomPacketPayload {
	public static final Type<CloverOriginRollRerollPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_origin_roll_reroll"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverOriginRollRerollPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverOriginRollRerollPayload::write, CloverOriginRollRerollPayload::read);

	@Override
	public Type<CloverOriginRollRerollPayload> type() {
		return TYPE;
	}

	/**
	 * Nothing is written, so the packet body is empty and read consumes no bytes; the registered
	 * type id alone identifies the request.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
	}

	private static CloverOriginRollRerollPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverOriginRollRerollPayload();
	}

	public static void handle(CloverOriginRollRerollPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> CloverMagicServerHandler.rerollOrigin(context.player()));
	}
}
