/*
 * Carries a player UUID and union aspect from the server to clients so they can draw or clear that
 * player's form. The codec writes the aspect as one byte and reads it back unsigned, so aspects
 * 0–3 survive the round trip. handle runs on the main thread and reaches the client layer by name
 * through reflection, logging a warning if the call fails.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTwinUnionAppearancePayload(UUID player, int aspect)
		implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CloverTwinUnionAppearancePayload> TYPE =
			new CustomPacketPayload.Type<>(
					ResourceLocation.parse("ixnetix:twin_union_appearance"));
	public static final StreamCodec<RegistryFriendlyByteBuf,
			CloverTwinUnionAppearancePayload> CODEC = StreamCodec.of(
			(buf, payload) -> {
				buf.writeUUID(payload.player);
				buf.writeByte(payload.aspect);
			},
			buf -> new CloverTwinUnionAppearancePayload(buf.readUUID(), buf.readUnsignedByte()));

	@Override
	public Type<CloverTwinUnionAppearancePayload> type() {
		return TYPE;
	}

	public static void handle(CloverTwinUnionAppearancePayload payload,
			IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// Looked up by name so this class never refers to client code directly.
				Class.forName("net.ixnetix.client.CloverTwinUnionLayer")
						.getMethod("receive", CloverTwinUnionAppearancePayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException error) {
				IxnetixMod.LOGGER.warn("Could not display twin devil form", error);
			}
		});
	}
}
