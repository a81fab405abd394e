/*
 * Carries a player's magic pick as two var-ints, magicType and context, and on receipt routes it
 * on the main thread either to the pending origin choice or to the Drouot grimoire choice. The
 * codec writes magicType before context and read takes them in the same order, so the two methods
 * must change together.
 */
package net.ixnetix.network;

import net.ixnetix.entity.DrouotEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverGrimoireMagicChoicePayload(int magicType, int context) implements CustomPacketPayload {
	public static final Type<CloverGrimoireMagicChoicePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_magic_choice"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireMagicChoicePayload> STREAM_CODEC = StreamCodec.of((buf, msg) -> msg.write(buf), CloverGrimoireMagicChoicePayload::read);

	/**
	 * These are the context codes compared in handle, but only CONTEXT_ORIGIN is tested there, so
	 * 0 and any unknown value both take the Drouot path.
	 */
	public static final int CONTEXT_DROUOT = 0;
	public static final int CONTEXT_ORIGIN = 1;

	@Override
	public Type<CloverGrimoireMagicChoicePayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(magicType);
		buf.writeVarInt(context);
	}

	private static CloverGrimoireMagicChoicePayload read(RegistryFriendlyByteBuf buf) {
		return new CloverGrimoireMagicChoicePayload(buf.readVarInt(), buf.readVarInt());
	}

	public static void handle(CloverGrimoireMagicChoicePayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			// Only a server-side player is acted on; on the client, context.player() is not a
			// ServerPlayer, so the message is dropped.
			if (player instanceof ServerPlayer serverPlayer) {
				if (message.context() == CONTEXT_ORIGIN)
					CloverMagicServerHandler.choosePendingOriginMagic(serverPlayer, message.magicType());
				else
					DrouotEntity.chooseGrimoireMagic(serverPlayer, message.magicType());
			}
		});
	}
}
