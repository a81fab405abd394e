package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Syncs a spinning-slash rush to clients; the client visual is looked up by reflection. */
public record CloverSpinningSlashPayload(UUID player, int ticks, float x, float y, float z)
		implements CustomPacketPayload {
	/**
	 * The channel id must be the same on both sides.
	 */
	public static final Type<CloverSpinningSlashPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "spinning_slash"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpinningSlashPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverSpinningSlashPayload::write, CloverSpinningSlashPayload::read);

	@Override public Type<CloverSpinningSlashPayload> type() { return TYPE; }

	/**
	 * The field order must match read() exactly.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(player);
		// A tick count of zero marks the end of the rush.
		buffer.writeVarInt(ticks);
		buffer.writeFloat(x);
		buffer.writeFloat(y);
		buffer.writeFloat(z);
	}

	private static CloverSpinningSlashPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverSpinningSlashPayload(buffer.readUUID(), buffer.readVarInt(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	public static void handle(CloverSpinningSlashPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is named only by string, so this type holds no direct reference
				// to it.
				Class.forName("net.ixnetix.client.CloverSpinningSlashVisual").getMethod("handle",
						CloverSpinningSlashPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.error("Spinning Slash visual sync failed", e);
			}
		});
	}
}
