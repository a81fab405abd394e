/*
 * Announces a star festival to an online player with its length in ticks and two lists of text
 * lines, squad lines and reward lines. write and read use a VarInt duration followed by two
 * count-prefixed string arrays, in the same order. handle queues work on the game thread and, on
 * the client only, calls CloverStarFestivalClientHandler by reflection, so lookup failures and
 * errors thrown by it are logged as warnings.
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

public record CloverStarFestivalPayload(
	int durationTicks,
	String[] squadLines,
	String[] rewardLines
) implements CustomPacketPayload {
	public static final Type<CloverStarFestivalPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_star_festival"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverStarFestivalPayload> STREAM_CODEC = StreamCodec.ofMember(
		CloverStarFestivalPayload::write,
		CloverStarFestivalPayload::read
	);

	@Override
	public Type<CloverStarFestivalPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(durationTicks);
		writeStringArray(buffer, squadLines);
		writeStringArray(buffer, rewardLines);
	}

	private static CloverStarFestivalPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverStarFestivalPayload(buffer.readVarInt(), readStringArray(buffer), readStringArray(buffer));
	}

	public static void handle(CloverStarFestivalPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			try {
				Class.forName("net.ixnetix.network.CloverStarFestivalClientHandler")
					.getMethod("handle", CloverStarFestivalPayload.class)
					.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover star festival packet", exception);
			}
		});
	}

	/**
	 * A null array is sent as count 0 and null entries as "", so the client never receives nulls.
	 * Example: {null} is written as 1, "".
	 */
	private static void writeStringArray(RegistryFriendlyByteBuf buffer, String[] values) {
		String[] safeValues = values == null ? new String[0] : values;
		buffer.writeVarInt(safeValues.length);
		for (String value : safeValues) {
			buffer.writeUtf(value == null ? "" : value);
		}
	}

	/**
	 * A negative count is clamped to 0 and gives an empty array; otherwise it reads exactly that
	 * many strings.
	 */
	private static String[] readStringArray(RegistryFriendlyByteBuf buffer) {
		String[] values = new String[Math.max(0, buffer.readVarInt())];
		for (int i = 0; i < values.length; i++) {
			values[i] = buffer.readUtf();
		}
		return values;
	}
}
