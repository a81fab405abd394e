/*
 * Carries one mana-pressure effect from a source entity to clients as a custom payload: a color,
 * an intensity, a duration, the source's mana and an affected flag. The codec goes through write
 * and read, and both clamp the same fields, so a decoded record stays in range whatever the sender
 * put in. handle queues its work through the payload context, does nothing outside the client
 * dist, and then calls a static handle method on a handler class that it looks up by name.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverManaPressureSyncPayload(int sourceEntityId, int color, float intensity,
		int durationTicks, int sourceMana, boolean affected) implements CustomPacketPayload {
	public static final Type<CloverManaPressureSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_pressure_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaPressureSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
			(payload, buffer) -> payload.write((RegistryFriendlyByteBuf) buffer),
			buffer -> read((RegistryFriendlyByteBuf) buffer));

	/**
	 * For callers that have no mana value, sourceMana defaults to 0.
	 */
	public CloverManaPressureSyncPayload(int sourceEntityId, int color, float intensity,
			int durationTicks, boolean affected) {
		this(sourceEntityId, color, intensity, durationTicks, 0, affected);
	}

	public Type<CloverManaPressureSyncPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(sourceEntityId);
		// Only the low 24 RGB bits are sent, so 0xFFAA3300 goes out as 0xAA3300.
		buffer.writeInt(color & 0xFFFFFF);
		// Intensity is clamped to [0, 1], so 1.7 is sent as 1 and -0.2 as 0.
		buffer.writeFloat(Math.max(0, Math.min(1, intensity)));
		// Duration is capped at 200 ticks, so 350 becomes 200 and a negative value becomes 0.
		buffer.writeVarInt(Math.max(0, Math.min(200, durationTicks)));
		buffer.writeVarInt(Math.max(0, sourceMana));
		buffer.writeBoolean(affected);
	}

	/**
	 * Reads fields in the same order as write and repeats its clamps, so a sender that skips them
	 * still gives values in range.
	 */
	private static CloverManaPressureSyncPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverManaPressureSyncPayload(buffer.readVarInt(),
				buffer.readInt() & 0xFFFFFF,
				Math.max(0, Math.min(1, buffer.readFloat())),
				Math.max(0, Math.min(200, buffer.readVarInt())),
				Math.max(0, buffer.readVarInt()),
				buffer.readBoolean());
	}

	public static void handle(CloverManaPressureSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// On a non-client dist the queued work returns at once and the payload is dropped.
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				// The handler class is named only as a string, so this class has no direct
				// reference to it.
				Class.forName("net.ixnetix.network.CloverManaPressureSyncClientHandler")
						.getMethod("handle", CloverManaPressureSyncPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				// A reflection failure is logged rather than thrown, and the packet is ignored.
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover Mana Pressure sync packet", exception);
			}
		});
	}
}
