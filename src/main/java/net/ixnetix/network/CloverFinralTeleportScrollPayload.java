/*
 * Sends one reach-scroll step from client to server; the handler queues it on the main thread and,
 * for a server player, passes it to CloverFinralTeleportHandler.scroll.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverFinralTeleportScrollPayload(int step) implements CustomPacketPayload {
	public static final Type<CloverFinralTeleportScrollPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:finral_tp_scroll"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverFinralTeleportScrollPayload> STREAM_CODEC = StreamCodec
			.ofMember((p, b) -> b.writeInt(p.step), b -> new CloverFinralTeleportScrollPayload(b.readInt()));

	public Type<CloverFinralTeleportScrollPayload> type() {
		return TYPE;
	}

	public static void handle(CloverFinralTeleportScrollPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			if (c.player() instanceof ServerPlayer sp)
				CloverFinralTeleportHandler.scroll(sp, p.step);
		});
	}
}
