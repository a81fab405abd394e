/*
 * Packet carrying a single integer action code, written as a var-int. Its handler is queued onto
 * the main thread and passes the code to LiebeContract.action, but only when the context player is
 * a ServerPlayer.
 */
package net.ixnetix.network;

import net.ixnetix.ritual.LiebeContract;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLiebeBondAction(int action) implements CustomPacketPayload {
	public static final Type<CloverLiebeBondAction> TYPE = new Type<>(ResourceLocation.parse("ixnetix:liebe_bond_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverLiebeBondAction> STREAM_CODEC = StreamCodec.of(
			(b, p) -> b.writeVarInt(p.action), b -> new CloverLiebeBondAction(b.readVarInt()));

	@Override public Type<CloverLiebeBondAction> type() { return TYPE; }

	public static void handle(CloverLiebeBondAction p, IPayloadContext c) {
		c.enqueueWork(() -> {
			Player sender = c.player();
			// Any other sender type, including null, is ignored.
			if (sender instanceof ServerPlayer player) LiebeContract.action(player, p.action);
		});
	}
}
