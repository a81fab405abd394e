/*
 * Carries one player's remaining armor ticks, as sent by CloverNemeanArmor, encoded as a UUID
 * followed by a VarInt. handle runs on the game thread via enqueueWork and finds that player in
 * the receiving client's level. It then rewrites mineral_armor_until as the local game time plus
 * the ticks, or 0 when the ticks are 0, so the client's active check runs against its own clock.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverNemeanStatePayload(UUID player, int ticks) implements CustomPacketPayload {
	public static final Type<CloverNemeanStatePayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:nemean_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverNemeanStatePayload> STREAM_CODEC = StreamCodec
			.of((buf, p) -> {
				buf.writeUUID(p.player);
				buf.writeVarInt(p.ticks);
			}, buf -> new CloverNemeanStatePayload(buf.readUUID(), buf.readVarInt()));

	@Override
	public Type<CloverNemeanStatePayload> type() {
		return TYPE;
	}

	public static void handle(CloverNemeanStatePayload m, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			Level level = ctx.player().level();
			// Players not present in the receiver's level are ignored.
			Player p = level.getPlayerByUUID(m.player);
			if (p != null) p.getPersistentData().putLong("mineral_armor_until",
					m.ticks > 0 ? level.getGameTime() + m.ticks : 0);
		});
	}
}
