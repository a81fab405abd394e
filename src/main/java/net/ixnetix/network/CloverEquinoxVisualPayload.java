/*
 * Carries one network message for a visual step of the Equinox cast: an action code, the caster's
 * id, a position, a direction, a duration in ticks and a seed. The codec writes and reads the
 * fields in one fixed order. On the client only, the handler reaches the client handler through
 * reflection, so this class names no client class directly.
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

public record CloverEquinoxVisualPayload(int action, UUID caster, double x, double y, double z,
		float directionX, float directionY, float directionZ, int durationTicks, int seed) implements CustomPacketPayload {
	/**
	 * Action codes carried in the action field; read does no range check, so any int arrives as
	 * sent.
	 */
	public static final int CAST_START = 0;
	public static final int BLOCK_GROUP = 1;
	public static final int FIRE = 2;
	public static final int CANCEL = 3;

	public static final Type<CloverEquinoxVisualPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_equinox_visual"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverEquinoxVisualPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverEquinoxVisualPayload::write, CloverEquinoxVisualPayload::read);

	@Override
	public Type<CloverEquinoxVisualPayload> type() {
		return TYPE;
	}

	/**
	 * Field order must match read exactly; varints shorten small values like action, while seed
	 * takes a fixed four bytes.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(action);
		buffer.writeUUID(caster);
		buffer.writeDouble(x);
		buffer.writeDouble(y);
		buffer.writeDouble(z);
		buffer.writeFloat(directionX);
		buffer.writeFloat(directionY);
		buffer.writeFloat(directionZ);
		buffer.writeVarInt(durationTicks);
		buffer.writeInt(seed);
	}

	/**
	 * Java evaluates arguments left to right, so reads follow write's order.
	 */
	private static CloverEquinoxVisualPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverEquinoxVisualPayload(buffer.readVarInt(), buffer.readUUID(),
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
				buffer.readVarInt(), buffer.readInt());
	}

	public static void handle(CloverEquinoxVisualPayload payload, IPayloadContext context) {
		// enqueueWork runs the lambda on the main thread, not the network thread.
		context.enqueueWork(() -> {
			// A dedicated server draws nothing, so the payload is dropped there.
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				// A missing class or method, or an exception thrown inside handle, is logged below
				// instead of propagating.
				Class.forName("net.ixnetix.network.CloverEquinoxVisualClientHandler")
						.getMethod("handle", CloverEquinoxVisualPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Equinox visual packet", exception);
			}
		});
	}
}
