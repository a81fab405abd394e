/*
 * Sends one step of a client-side visual sequence to clients. Each payload holds an action code,
 * caster and target UUIDs, three world positions, a duration, a hit index and a seed. The codec
 * writes the fields in order, and handle moves to the game thread before calling a client handler
 * by reflection.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverThunderFiendVisualPayload(
	int action,
	UUID casterId,
	UUID targetId,
	double centerX,
	double centerY,
	double centerZ,
	double startX,
	double startY,
	double startZ,
	double endX,
	double endY,
	double endZ,
	int durationTicks,
	int hitIndex,
	int seed
) implements CustomPacketPayload {
	/**
	 * The action field is meant to hold one of these five codes, but neither write nor read checks
	 * the range, so any int passes through.
	 */
	public static final int OPENING_DASH = 0;
	public static final int START_CINEMATIC = 1;
	public static final int BLITZ = 2;
	public static final int FINISH = 3;
	public static final int CANCEL = 4;

	public static final Type<CloverThunderFiendVisualPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_thunder_fiend_visual")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverThunderFiendVisualPayload> STREAM_CODEC =
		StreamCodec.ofMember(
			(payload, buffer) -> payload.write(buffer),
			CloverThunderFiendVisualPayload::read
		);

	@Override
	public Type<CloverThunderFiendVisualPayload> type() {
		return TYPE;
	}

	/**
	 * The write order must match read's argument order exactly. With action, durationTicks and
	 * hitIndex each below 128, every varint is one byte, so the payload is 1 + 32 + 72 + 1 + 1 + 4
	 * = 111 bytes.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(action);
		buffer.writeUUID(casterId);
		buffer.writeUUID(targetId);
		buffer.writeDouble(centerX);
		buffer.writeDouble(centerY);
		buffer.writeDouble(centerZ);
		buffer.writeDouble(startX);
		buffer.writeDouble(startY);
		buffer.writeDouble(startZ);
		buffer.writeDouble(endX);
		buffer.writeDouble(endY);
		buffer.writeDouble(endZ);
		buffer.writeVarInt(durationTicks);
		buffer.writeVarInt(hitIndex);
		buffer.writeInt(seed);
	}

	private static CloverThunderFiendVisualPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverThunderFiendVisualPayload(
			buffer.readVarInt(), buffer.readUUID(), buffer.readUUID(), buffer.readDouble(),
			buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
			buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
			buffer.readVarInt(), buffer.readVarInt(), buffer.readInt()
		);
	}

	public static void handle(CloverThunderFiendVisualPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// On a non-client distribution the work ends here and the handler class is never
			// looked up.
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			try {
				// The handler is found by its name, so a missing class or method is only logged.
				// An exception thrown inside the handler comes back wrapped by invoke and is
				// logged too.
				Class.forName("net.ixnetix.network.CloverThunderFiendVisualClientHandler")
					.getMethod("handle", CloverThunderFiendVisualPayload.class)
					.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Thunder Fiend visual packet", exception);
			}
		});
	}
}
