/*
 * Carries seven integer choices for confirming an origin roll and hands them to
 * CloverMagicServerHandler.confirmOriginRoll along with the sending player. The codec writes every
 * field as a VarInt in declaration order, and read rebuilds the record from the same sequence.
 * handle does not act at once but queues the call through the payload context.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverOriginRollConfirmPayload(
		int raceIndex,
		int magicType,
		int secondMagicType,
		int humanClassIndex,
		int hybridRaceOne,
		int hybridRaceTwo,
		int hybridHumanClassIndex) implements CustomPacketPayload {
	public static final Type<CloverOriginRollConfirmPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_origin_roll_confirm"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverOriginRollConfirmPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverOriginRollConfirmPayload::write, CloverOriginRollConfirmPayload::read);

	@Override
	public Type<CloverOriginRollConfirmPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// The write order here must match the constructor argument order in read, or values land
		// in the wrong fields. VarInt keeps small non-negative indices to one byte, but negatives
		// take five.
		buffer.writeVarInt(raceIndex);
		buffer.writeVarInt(magicType);
		buffer.writeVarInt(secondMagicType);
		buffer.writeVarInt(humanClassIndex);
		buffer.writeVarInt(hybridRaceOne);
		buffer.writeVarInt(hybridRaceTwo);
		buffer.writeVarInt(hybridHumanClassIndex);
	}

	private static CloverOriginRollConfirmPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverOriginRollConfirmPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
	}

	public static void handle(CloverOriginRollConfirmPayload payload, IPayloadContext context) {
		// enqueueWork runs the handler on the main game thread rather than on the network thread
		// that decoded the packet.
		context.enqueueWork(() -> CloverMagicServerHandler.confirmOriginRoll(context.player(), payload.raceIndex(),
				payload.magicType(), payload.secondMagicType(), payload.humanClassIndex(), payload.hybridRaceOne(),
				payload.hybridRaceTwo(), payload.hybridHumanClassIndex()));
	}
}
