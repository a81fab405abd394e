/*
 * Tells clients that the festival countdown has just passed one of the server's notice thresholds;
 * its single field is that threshold in ticks, sent as a VarInt. handle defers to the game thread
 * and, only on the client, reaches CloverStarFestivalNoticeClientHandler by reflection.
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

public record CloverStarFestivalNoticePayload(int ticksRemaining) implements CustomPacketPayload {
	public static final Type<CloverStarFestivalNoticePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_star_festival_notice"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverStarFestivalNoticePayload> STREAM_CODEC = StreamCodec.ofMember(
		CloverStarFestivalNoticePayload::write,
		CloverStarFestivalNoticePayload::read
	);

	@Override
	public Type<CloverStarFestivalNoticePayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(ticksRemaining);
	}

	private static CloverStarFestivalNoticePayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverStarFestivalNoticePayload(buffer.readVarInt());
	}

	/**
	 * The handler class is named as a string, so this record has no compile-time link to client
	 * code. Renaming or moving that class shows up only at run time, as a logged warning, and an
	 * exception inside it is logged the same way.
	 */
	public static void handle(CloverStarFestivalNoticePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			try {
				Class.forName("net.ixnetix.network.CloverStarFestivalNoticeClientHandler")
					.getMethod("handle", CloverStarFestivalNoticePayload.class)
					.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover star festival notice packet", exception);
			}
		});
	}
}
