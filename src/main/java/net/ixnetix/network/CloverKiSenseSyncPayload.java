/*
 * Syncs a Ki sense state to the client: an active flag plus parallel arrays that pair entity ids
 * with category codes. The pairs are written as a count followed by interleaved id and category
 * VarInts, and read back with a clamped count. On a physical client the payload is then passed
 * reflectively, on the main thread, to CloverKiSenseSyncClientHandler.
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

public record CloverKiSenseSyncPayload(boolean active, int[] entityIds, int[] categories) implements CustomPacketPayload {
	/**
	 * Category codes carried in categories; read does not check values against this range.
	 */
	public static final int PASSIVE_NEUTRAL = 0;
	public static final int HOSTILE = 1;
	public static final int PLAYER = 2;
	public static final int TARGETING_YOU = 3;
	public static final int TARGETING_OTHERS = 4;
	public static final int WHITE = 5;
	/**
	 * Upper bound on the number of pairs read accepts, which limits the size of the arrays it
	 * allocates.
	 */
	private static final int MAX_ENTITIES = 256;

	public static final Type<CloverKiSenseSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_ki_sense_sync")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverKiSenseSyncPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverKiSenseSyncPayload::write, CloverKiSenseSyncPayload::read);

	@Override
	public Type<CloverKiSenseSyncPayload> type() {
		return TYPE;
	}

	private void write(final RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(this.active);
		// Only the shorter array's length is sent, so with 3 ids and 2 categories the third id is
		// dropped.
		int length = Math.min(this.entityIds.length, this.categories.length);
		buffer.writeVarInt(length);
		for (int i = 0; i < length; i++) {
			buffer.writeVarInt(this.entityIds[i]);
			buffer.writeVarInt(this.categories[i]);
		}
	}

	private static CloverKiSenseSyncPayload read(final RegistryFriendlyByteBuf buffer) {
		final boolean active = buffer.readBoolean();
		// The incoming count is clamped to the range 0 to MAX_ENTITIES: a negative count becomes
		// 0, and a count of 300 yields two arrays of 256.
		final int length = Math.min(MAX_ENTITIES, Math.max(0, buffer.readVarInt()));
		final int[] entityIds = new int[length];
		final int[] categories = new int[length];
		for (int i = 0; i < length; i++) {
			entityIds[i] = buffer.readVarInt();
			categories[i] = buffer.readVarInt();
		}
		return new CloverKiSenseSyncPayload(active, entityIds, categories);
	}

	public static void handle(final CloverKiSenseSyncPayload payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			try {
				Class.forName("net.ixnetix.network.CloverKiSenseSyncClientHandler")
						.getMethod("handle", CloverKiSenseSyncPayload.class)
						.invoke(null, payload);
			} catch (final ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover Ki sense sync packet", exception);
			}
		});
	}
}
