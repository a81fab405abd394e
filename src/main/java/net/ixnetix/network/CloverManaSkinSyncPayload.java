/*
 * Tells clients whether the player with a given UUID has the mana skin active, and with which
 * magic type. write and read use the same fixed order of UUID, boolean and VarInt, and they clamp
 * nothing. handle queues its work, returns on non-client dists, and reflectively calls
 * CloverManaSkinSyncClientHandler.handle, logging a warning if that call fails.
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

public record CloverManaSkinSyncPayload(UUID playerId, boolean active, int magicType) implements CustomPacketPayload {
	public static final Type<CloverManaSkinSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_skin_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaSkinSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
			(payload, buffer) -> payload.write((RegistryFriendlyByteBuf) buffer),
			buffer -> read((RegistryFriendlyByteBuf) buffer));

	public Type<CloverManaSkinSyncPayload> type() {
		return TYPE;
	}

	/**
	 * This field order must match read exactly, or the later fields decode wrongly.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(playerId);
		buffer.writeBoolean(active);
		// The magic type is sent unchanged. A negative value still round-trips but takes five
		// VarInt bytes.
		buffer.writeVarInt(magicType);
	}

	private static CloverManaSkinSyncPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverManaSkinSyncPayload(buffer.readUUID(), buffer.readBoolean(), buffer.readVarInt());
	}

	public static void handle(CloverManaSkinSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				Class.forName("net.ixnetix.network.CloverManaSkinSyncClientHandler")
						.getMethod("handle", CloverManaSkinSyncPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover mana skin sync packet", exception);
			}
		});
	}
}
