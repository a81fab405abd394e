/*
 * Carries a spell charge confirmation to the client: whether charging is active, the charge tick
 * count and an output cap. STREAM_CODEC serialises the three fields in a fixed order. handle
 * queues the work on the main thread, skips it outside the physical client, and calls the client
 * handler through a reflection lookup by name, so client classes are never referenced directly
 * here.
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

public record CloverSpellChargeSyncPayload(boolean active, int chargeTicks, double outputCap) implements CustomPacketPayload {
	/**
	 * Two-argument form for callers without a cap; the output cap defaults to 1.25.
	 */
	public CloverSpellChargeSyncPayload(boolean active, int chargeTicks) {
		this(active, chargeTicks, 1.25);
	}

	public static final CustomPacketPayload.Type<CloverSpellChargeSyncPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_spell_charge_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpellChargeSyncPayload> STREAM_CODEC = StreamCodec.ofMember(CloverSpellChargeSyncPayload::write, CloverSpellChargeSyncPayload::read);

	@Override
	public CustomPacketPayload.Type<CloverSpellChargeSyncPayload> type() {
		return TYPE;
	}

	/**
	 * Order is boolean, VarInt, then a full 8-byte double; read decodes in the same order, so the
	 * two must change together.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(active);
		buffer.writeVarInt(chargeTicks);
		buffer.writeDouble(outputCap);
	}

	private static CloverSpellChargeSyncPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverSpellChargeSyncPayload(buffer.readBoolean(), buffer.readVarInt(), buffer.readDouble());
	}

	public static void handle(CloverSpellChargeSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			try {
				// Must name CloverSpellChargeSyncClientHandler and its
				// handle(CloverSpellChargeSyncPayload) exactly; a mismatch is only logged as a
				// warning.
				Class.forName("net.ixnetix.network.CloverSpellChargeSyncClientHandler")
						.getMethod("handle", CloverSpellChargeSyncPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle spell charge confirmation", exception);
			}
		});
	}
}
