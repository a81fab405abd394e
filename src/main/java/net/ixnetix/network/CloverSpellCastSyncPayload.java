/*
 * Carries a spell cast's active flag and its remaining and total tick counts to the client.
 * STREAM_CODEC writes and reads the three fields in a fixed order. handle queues the work on the
 * main thread, does nothing outside the physical client, and reaches the client handler only by
 * looking up its name through reflection, so this class holds no direct reference to client
 * classes.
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

public record CloverSpellCastSyncPayload(boolean active, int remainingTicks, int totalTicks) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CloverSpellCastSyncPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_spell_cast_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpellCastSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
			CloverSpellCastSyncPayload::write, CloverSpellCastSyncPayload::read);

	@Override
	public CustomPacketPayload.Type<CloverSpellCastSyncPayload> type() {
		return TYPE;
	}

	/**
	 * Field order here (boolean, VarInt, VarInt) must match read exactly, or every later field
	 * decodes wrong.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(active);
		buffer.writeVarInt(remainingTicks);
		buffer.writeVarInt(totalTicks);
	}

	private static CloverSpellCastSyncPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverSpellCastSyncPayload(buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt());
	}

	public static void handle(CloverSpellCastSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			try {
				// The class name and method signature must match
				// CloverSpellCastSyncClientHandler.handle; after a rename the lookup throws, and
				// the packet is only logged and dropped.
				Class.forName("net.ixnetix.network.CloverSpellCastSyncClientHandler")
						.getMethod("handle", CloverSpellCastSyncPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle spell cast sync packet", exception);
			}
		});
	}
}
