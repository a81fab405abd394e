/*
 * Sends the two temporal buff values, acceleration then sight, to a client as varints. On receipt
 * it forwards them on the game thread to the static handle method of a client class found by name.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Syncs the temporal buff values (acceleration and sight) to the client. */
public record CloverTemporalBuffPayload(int acceleration, int sight) implements CustomPacketPayload {

	public static final Type<CloverTemporalBuffPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:temporal_buff"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverTemporalBuffPayload> STREAM_CODEC = StreamCodec
			.ofMember(CloverTemporalBuffPayload::write, CloverTemporalBuffPayload::read);

	@Override
	public Type<CloverTemporalBuffPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(this.acceleration);
		buf.writeVarInt(this.sight);
	}

	/**
	 * Must read in the same order write writes, acceleration before sight.
	 */
	private static CloverTemporalBuffPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverTemporalBuffPayload(buf.readVarInt(), buf.readVarInt());
	}

	public static void handle(CloverTemporalBuffPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// A lookup or invocation failure is logged and the values are not applied.
				Class.forName("net.ixnetix.client.CloverFutureSight")
						.getMethod("handle", CloverTemporalBuffPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.error("Temporal buff sync failed", e);
			}
		});
	}
}
