/*
 * Carries a rush's entity UUID and remaining ticks from the server to clients. The handler finds
 * that entity among the client level's rendered entities, then sets its UNTIL key and step height
 * so that CloverSeveringRush.active and step behave the same on the client.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSeveringRushPayload(UUID player, int ticks) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CloverSeveringRushPayload> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.parse("ixnetix:severing_rush"));
	/**
	 * Writes the UUID and then a VarInt, and reads them back in the same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSeveringRushPayload> STREAM_CODEC = StreamCodec
			.ofMember((p, b) -> { b.writeUUID(p.player); b.writeVarInt(p.ticks); },
					b -> new CloverSeveringRushPayload(b.readUUID(), b.readVarInt()));
	@Override public CustomPacketPayload.Type<CloverSeveringRushPayload> type() { return TYPE; }

	public static void handle(CloverSeveringRushPayload p, IPayloadContext context) {
		// Deferred to the main thread because it reads and changes entities in the level.
		context.enqueueWork(() -> {
			Level level = context.player().level();
			LivingEntity target = null;
			// When no rendered living entity has the UUID, the packet does nothing.
			for (Entity entity : ((ClientLevel) level).entitiesForRendering())
				if (entity.getUUID().equals(p.player) && entity instanceof LivingEntity living) {
					target = living; break;
				}
			if (target != null) {
				// When no rush was running here, FALL is reset so a new rush does not inherit an
				// old fall speed.
				if (target.getPersistentData().getLong(CloverSeveringRush.UNTIL) <= level.getGameTime())
					target.getPersistentData().putDouble(CloverSeveringRush.FALL, 0D);
				target.getPersistentData().putLong(CloverSeveringRush.UNTIL,
						p.ticks > 0 ? level.getGameTime() + p.ticks : 0L);
				CloverSeveringRush.step(target, p.ticks > 0);
			}
		});
	}
}
