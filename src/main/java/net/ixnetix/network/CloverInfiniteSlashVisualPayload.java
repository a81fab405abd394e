/*
 * Carries a player's UUID and a duration in ticks for an infinite-slash visual, written as a UUID
 * followed by a VarInt. On receipt, the work is deferred to the main thread. On a physical client
 * only, it then reflectively calls a static handle method on a client handler class.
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

public record CloverInfiniteSlashVisualPayload(UUID playerId, int durationTicks) implements CustomPacketPayload {
	/**
	 * The network id for this payload; sender and receiver match it to this record's codec.
	 */
	public static final Type<CloverInfiniteSlashVisualPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_infinite_slash_visual")
	);

	/**
	 * Pairs the instance write with the static read, so read must consume the fields in the same
	 * order that write produces them.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverInfiniteSlashVisualPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverInfiniteSlashVisualPayload::write, CloverInfiniteSlashVisualPayload::read);

	@Override
	public Type<CloverInfiniteSlashVisualPayload> type() {
		return TYPE;
	}

	private void write(final RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(this.playerId);
		buffer.writeVarInt(this.durationTicks);
	}

	private static CloverInfiniteSlashVisualPayload read(final RegistryFriendlyByteBuf buffer) {
		return new CloverInfiniteSlashVisualPayload(buffer.readUUID(), buffer.readVarInt());
	}

	public static void handle(final CloverInfiniteSlashVisualPayload payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			// FMLEnvironment.dist is the physical side, so an integrated server running inside the
			// client process still passes this check, while a dedicated server returns here.
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			// The class is resolved by name only after the side check. If the class or its static
			// handle(payload) method cannot be found or throws, the ReflectiveOperationException
			// is logged and the visual is skipped.
			try {
				Class.forName("net.ixnetix.network.CloverInfiniteSlashVisualClientHandler")
						.getMethod("handle", CloverInfiniteSlashVisualPayload.class)
						.invoke(null, payload);
			} catch (final ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover infinite slash visual packet", exception);
			}
		});
	}
}
