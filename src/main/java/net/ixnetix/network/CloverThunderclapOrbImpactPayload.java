/*
 * Carries an orb impact from server to client: the orb's UUID, position, size and a random seed.
 * The codec writes these fields in a fixed order that read must match. On receipt, the work is
 * queued to the main thread. It does nothing outside the client distribution and hands the payload
 * to a client handler looked up by class name.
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

public record CloverThunderclapOrbImpactPayload(UUID caster, double x, double y, double z,
		boolean large, int seed) implements CustomPacketPayload {
	public static final Type<CloverThunderclapOrbImpactPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_thunderclap_orb_impact"));

	/**
	 * Built from the instance write and the static read below, so both must list the fields in the
	 * same order and types.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverThunderclapOrbImpactPayload> STREAM_CODEC = StreamCodec
			.ofMember(CloverThunderclapOrbImpactPayload::write, CloverThunderclapOrbImpactPayload::read);

	@Override
	public Type<CloverThunderclapOrbImpactPayload> type() {
		return TYPE;
	}

	/**
	 * Field order here: UUID, three doubles, boolean, int.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(caster);
		buffer.writeDouble(x);
		buffer.writeDouble(y);
		buffer.writeDouble(z);
		buffer.writeBoolean(large);
		buffer.writeInt(seed);
	}

	private static CloverThunderclapOrbImpactPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverThunderclapOrbImpactPayload(buffer.readUUID(), buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(), buffer.readInt());
	}

	public static void handle(CloverThunderclapOrbImpactPayload payload, IPayloadContext context) {
		// Runs on the main thread rather than the network thread.
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			// Looked up by name so the client-only handler never loads on a dedicated server
			try {
				Class.forName("net.ixnetix.network.CloverThunderclapOrbImpactClientHandler")
						.getMethod("handle", CloverThunderclapOrbImpactPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Thunderclap orb impact packet", exception);
			}
		});
	}
}
