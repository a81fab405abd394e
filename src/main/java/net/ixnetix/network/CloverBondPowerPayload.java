/*
 * Carries the bond power a client selects to the server: a key of up to 32 characters and a
 * percentage. STREAM_CODEC writes the key and then the varint in that order, and reads them back
 * in the same order. handle sends the pair to CloverBondPower.select on the main thread, and only
 * if the sender is a ServerPlayer.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverBondPower;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverBondPowerPayload(String key, int percent) implements CustomPacketPayload {

	public static final Type<CloverBondPowerPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:bond_power"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverBondPowerPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, value) -> {
				// writeUtf throws for keys longer than 32 characters, and readUtf uses the same
				// limit.
				buffer.writeUtf(value.key, 32);
				buffer.writeVarInt(value.percent);
			},
			buffer -> new CloverBondPowerPayload(buffer.readUtf(32), buffer.readVarInt()));

	@Override
	public Type<CloverBondPowerPayload> type() {
		return TYPE;
	}

	public static void handle(CloverBondPowerPayload p, IPayloadContext c) {
		// enqueueWork moves the update off the network thread onto the main game thread.
		c.enqueueWork(() -> {
			Player sender = c.player();
			if (sender instanceof ServerPlayer player)
				CloverBondPower.select(player, p.key, p.percent);
		});
	}
}
