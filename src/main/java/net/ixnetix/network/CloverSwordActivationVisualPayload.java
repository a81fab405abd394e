/*
 * Carries an item's numeric registry id to the client in a custom payload encoded as a single
 * VarInt, and on receipt shows an activation visual for that item. The handler defers its work
 * with enqueueWork, stops on non-client distributions, and reaches the client handler through
 * reflection, so this class holds no direct reference to client-only code.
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

public record CloverSwordActivationVisualPayload(int itemId) implements CustomPacketPayload {
	public static final Type<CloverSwordActivationVisualPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "sword_activation_visual"));

	/**
	 * write and read must stay mirrored, each using one VarInt, or decoding breaks.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSwordActivationVisualPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverSwordActivationVisualPayload::write, CloverSwordActivationVisualPayload::read);

	@Override
	public Type<CloverSwordActivationVisualPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.itemId);
	}

	private static CloverSwordActivationVisualPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverSwordActivationVisualPayload(buffer.readVarInt());
	}

	public static void handle(CloverSwordActivationVisualPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			try {
				Class<?> clientHandler = Class.forName(
						"net.ixnetix.network.CloverSwordActivationVisualClientHandler");
				// The null receiver works because the target handle method is static; a missing
				// class or method only logs a warning.
				clientHandler.getMethod("handle", CloverSwordActivationVisualPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to show the sword activation visual", exception);
			}
		});
	}
}
