/*
 * Carries a client's request to change the Undine appearance as one of four actions. The server
 * applies it by passing the action to the spirit handler for the player who sent it.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverUndineAppearancePayload(Action action) implements CustomPacketPayload {
	public enum Action { FAMILIAR, REAL, SHOW, HIDE }
	public static final Type<CloverUndineAppearancePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "undine_appearance"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverUndineAppearancePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.idMapper(i -> Action.values()[i], Enum::ordinal), CloverUndineAppearancePayload::action, CloverUndineAppearancePayload::new);
	@Override public Type<CloverUndineAppearancePayload> type() { return TYPE; }
	public static void handle(CloverUndineAppearancePayload request, IPayloadContext context) {
		// The work is queued onto the main thread. The ServerPlayer pattern check means a payload
		// arriving without a server-side player does nothing.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) CloverSpiritServerHandler.setUndineAppearance(player, request.action());
		});
	}
}
