/*
 * Sends the server's rolled origin, remaining rerolls and four weight tables to a client, which
 * opens the roll screen. Eight VarInts, a boolean and four VarInt arrays are written in a fixed
 * order that read must mirror exactly. handle runs on the main thread, returns early when not on
 * the physical client, and reaches the client handler only by class name.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverOriginRollStartPayload(
		int raceIndex,
		int magicType,
		int secondMagicType,
		int humanClassIndex,
		int hybridRaceOne,
		int hybridRaceTwo,
		int hybridHumanClassIndex,
		int rerollsRemaining,
		boolean magicLocked,
		int[] weights,
		int[] raceWeights,
		int[] statusWeights,
		int[] secondaryWeights) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CloverOriginRollStartPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_origin_roll_start"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverOriginRollStartPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverOriginRollStartPayload::write, CloverOriginRollStartPayload::read);

	@Override
	public Type<CloverOriginRollStartPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(raceIndex);
		buffer.writeVarInt(magicType);
		buffer.writeVarInt(secondMagicType);
		buffer.writeVarInt(humanClassIndex);
		buffer.writeVarInt(hybridRaceOne);
		buffer.writeVarInt(hybridRaceTwo);
		buffer.writeVarInt(hybridHumanClassIndex);
		buffer.writeVarInt(rerollsRemaining);
		buffer.writeBoolean(magicLocked);
		buffer.writeVarIntArray(weights);
		buffer.writeVarIntArray(raceWeights);
		buffer.writeVarIntArray(statusWeights);
		buffer.writeVarIntArray(secondaryWeights);
	}

	/**
	 * Each array read is capped at a length taken from the magic or race data, and a longer array
	 * from the sender makes readVarIntArray throw during decoding. weights and secondaryWeights
	 * share the same cap.
	 */
	private static CloverOriginRollStartPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverOriginRollStartPayload(
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readBoolean(),
				buffer.readVarIntArray(CloverMagicData.playableOriginMagicTypeCount()),
				buffer.readVarIntArray(CloverRaceData.raceCount()),
				buffer.readVarIntArray(CloverRaceData.humanClassCount()),
				buffer.readVarIntArray(CloverMagicData.playableOriginMagicTypeCount()));
	}

	public static void handle(CloverOriginRollStartPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			// Loading the handler by name keeps client-only types out of this class's direct
			// references. Failures are logged as warnings, not rethrown, and this includes
			// exceptions thrown inside the handler, which arrive wrapped as
			// InvocationTargetException.
			try {
				Class.forName("net.ixnetix.network.CloverOriginRollStartClientHandler")
						.getMethod("handle", CloverOriginRollStartPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover origin roll start packet", exception);
			}
		});
	}
}
