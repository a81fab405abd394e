/*
 * Asks the server to use the player's virtual grimoire slot, sending only whether shift was held,
 * as a single boolean byte.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverGrimoireSlotUsePayload(boolean shiftDown) implements CustomPacketPayload {
	public static final Type<CloverGrimoireSlotUsePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_slot_use"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireSlotUsePayload> STREAM_CODEC = StreamCodec.of((buf, msg) -> msg.write(buf), CloverGrimoireSlotUsePayload::read);

	@Override
	public Type<CloverGrimoireSlotUsePayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(shiftDown);
	}

	private static CloverGrimoireSlotUsePayload read(RegistryFriendlyByteBuf buf) {
		return new CloverGrimoireSlotUsePayload(buf.readBoolean());
	}

	/**
	 * The context player and shift flag go straight to useVirtualGrimoire inside enqueueWork, so
	 * the call runs on the main thread; unlike the other handlers here, nothing checks the side or
	 * the player's type first.
	 */
	public static void handle(CloverGrimoireSlotUsePayload message, IPayloadContext context) {
		context.enqueueWork(() -> CloverGrimoireSlotHandler.useVirtualGrimoire(context.player(), message.shiftDown()));
	}
}
