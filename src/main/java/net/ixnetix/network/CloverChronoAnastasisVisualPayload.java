/*
 * Defines a networked payload describing one stage of a cast's visual effect: cast and caster ids,
 * a center point, radius, duration, seed and a phase code. The codec turns it into bytes and back
 * in one fixed field order. Handling is deferred with enqueueWork, skipped outside the client
 * distribution, and then passes the payload to a client effects class found by name at runtime.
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

public record CloverChronoAnastasisVisualPayload(UUID castId, UUID casterId, double centerX, double centerY,
                                                 double centerZ, float radius, int durationTicks, int seed,
                                                 int phase) implements CustomPacketPayload {
	/**
	 * Values for the phase field; nothing here checks that a received phase is one of them.
	 */
	public static final int START = 0;
	public static final int UPDATE = 1;
	public static final int RELEASE = 2;
	public static final int CANCEL = 3;
	public static final Type<CloverChronoAnastasisVisualPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_chrono_anastasis_visual"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverChronoAnastasisVisualPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverChronoAnastasisVisualPayload::write, CloverChronoAnastasisVisualPayload::read);

	@Override
	public Type<CloverChronoAnastasisVisualPayload> type() {
		return TYPE;
	}

	/**
	 * The order must match read exactly. Duration and phase use varints, which are short for small
	 * non-negative values, while seed is a fixed four-byte int.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(castId);
		buffer.writeUUID(casterId);
		buffer.writeDouble(centerX);
		buffer.writeDouble(centerY);
		buffer.writeDouble(centerZ);
		buffer.writeFloat(radius);
		buffer.writeVarInt(durationTicks);
		buffer.writeInt(seed);
		buffer.writeVarInt(phase);
	}

	private static CloverChronoAnastasisVisualPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverChronoAnastasisVisualPayload(buffer.readUUID(), buffer.readUUID(), buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readVarInt(),
				buffer.readInt(), buffer.readVarInt());
	}

	public static void handle(CloverChronoAnastasisVisualPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// On a dedicated server the client effects class is not expected to be loaded, so the
			// handler returns before the lookup.
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			try {
				// invoke(null, ...) only works if add is static. An exception thrown inside add
				// arrives wrapped as a ReflectiveOperationException, so it is logged rather than
				// rethrown.
				Class.forName("net.ixnetix.client.CloverChronoAnastasisEffects")
						.getMethod("add", CloverChronoAnastasisVisualPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Chrono Anastasis visual packet", exception);
			}
		});
	}
}
