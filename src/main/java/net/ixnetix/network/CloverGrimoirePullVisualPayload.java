/*
 * Describes a pull visual as a raw item id plus a double-precision position, and hands it to the
 * client handler once the work runs on the main thread. The handler class is named as a string and
 * found by reflection, so its client-only imports load only when the game runs on the client.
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

public record CloverGrimoirePullVisualPayload(int itemId, double x, double y, double z) implements CustomPacketPayload {
	public static final Type<CloverGrimoirePullVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_pull_visual"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoirePullVisualPayload> STREAM_CODEC = StreamCodec.of((buf, msg) -> msg.write(buf), CloverGrimoirePullVisualPayload::read);

	@Override
	public Type<CloverGrimoirePullVisualPayload> type() {
		return TYPE;
	}

	/**
	 * The encoded size is the var-int id (1 byte below 128, at most 5) plus 24 bytes for the three
	 * doubles, and read must follow the same order.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(itemId);
		buf.writeDouble(x);
		buf.writeDouble(y);
		buf.writeDouble(z);
	}

	private static CloverGrimoirePullVisualPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverGrimoirePullVisualPayload(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	public static void handle(CloverGrimoirePullVisualPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				Class<?> client = Class.forName("net.ixnetix.network.CloverGrimoirePullVisualClientHandler");
				client.getMethod("handle", CloverGrimoirePullVisualPayload.class).invoke(null, message);
			} catch (ReflectiveOperationException ex) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover grimoire pull visual packet", ex);
			}
		});
	}
}
