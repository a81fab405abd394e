/*
 * Network payload that starts, syncs or stops the awakening cutscene on clients, carrying the
 * player UUID, scene age, yaw, a spirit-dive flag and a glow tint. An age of -1 means the scene
 * has ended.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverBlackFormAwakeningEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverBlackFormAwakeningPayload(UUID player, int age, float yaw,
		boolean spirit, int tint) implements CustomPacketPayload {
	public static final Type<CloverBlackFormAwakeningPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:black_form_awakening"));
	/**
	 * The writer and reader must keep the same field order: UUID, var-int age, float yaw, boolean
	 * spirit, then int tint.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverBlackFormAwakeningPayload> CODEC
			= StreamCodec.of((buffer, packet) -> {buffer.writeUUID(packet.player); buffer.writeVarInt(packet.age);
					buffer.writeFloat(packet.yaw); buffer.writeBoolean(packet.spirit); buffer.writeInt(packet.tint);}, buffer
			-> new CloverBlackFormAwakeningPayload(buffer.readUUID(), buffer.readVarInt(),
					buffer.readFloat(), buffer.readBoolean(), buffer.readInt()));
	public CloverBlackFormAwakeningPayload(UUID player, int age, float yaw) {this(player, age, yaw, false, 0);}
	/**
	 * When no tint is given, this constructor supplies a fixed default tint.
	 */
	public CloverBlackFormAwakeningPayload(UUID player, int age, float yaw, boolean spirit) {this(player, age, yaw, spirit, 0xFF83EDAC);}
	@Override public Type<CloverBlackFormAwakeningPayload> type() {return TYPE;}
	public static void handle(CloverBlackFormAwakeningPayload payload, IPayloadContext context) {
		// Deferred with enqueueWork, so the client effects run on the game thread rather than the
		// network thread.
		context.enqueueWork(() -> CloverBlackFormAwakeningEffects.receive(payload));
	}
}
