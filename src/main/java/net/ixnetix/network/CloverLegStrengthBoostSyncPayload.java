/*
 * Carries one player's leg strength boost status (player id, active flag, magic type) as a custom
 * network payload. The codec writes and reads the fields in one fixed order. handle queues work
 * that, on the client distribution only, reaches the client handler by reflection, and failures
 * are logged, not thrown.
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

public record CloverLegStrengthBoostSyncPayload(UUID playerId, boolean active, int magicType) implements CustomPacketPayload {
	public static final Type<CloverLegStrengthBoostSyncPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_leg_strength_boost_sync")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverLegStrengthBoostSyncPayload> STREAM_CODEC =
		StreamCodec.ofMember(CloverLegStrengthBoostSyncPayload::write, CloverLegStrengthBoostSyncPayload::read);

	@Override
	public Type<CloverLegStrengthBoostSyncPayload> type() {
		return TYPE;
	}

	/**
	 * Field order here must match the argument order in read, or values would be decoded into the
	 * wrong fields.
	 */
	private void write(final RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(this.playerId);
		buffer.writeBoolean(this.active);
		// Variable-length encoding stores magic type values from 0 to 127 in a single byte.
		buffer.writeVarInt(this.magicType);
	}

	private static CloverLegStrengthBoostSyncPayload read(final RegistryFriendlyByteBuf buffer) {
		return new CloverLegStrengthBoostSyncPayload(buffer.readUUID(), buffer.readBoolean(), buffer.readVarInt());
	}

	public static void handle(final CloverLegStrengthBoostSyncPayload payload, final IPayloadContext context) {
		// The work is deferred to the game's main thread rather than run on the network thread.
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			try {
				// Looking the handler up by name means it is only loaded once the client check has
				// passed.
				final Class<?> handlerClass = Class.forName("net.ixnetix.network.CloverLegStrengthBoostSyncClientHandler");
				handlerClass.getMethod("handle", CloverLegStrengthBoostSyncPayload.class).invoke(null, payload);
			} catch (final ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover leg strength boost sync packet", exception);
			}
		});
	}
}
