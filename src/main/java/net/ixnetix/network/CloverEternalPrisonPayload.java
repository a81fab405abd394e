/*
 * Carries one eternal prison state from server to client: caster UUID, target entity id, center
 * point, a half size, start and end times and a phase whose values are named by FORM, LOCK and
 * END. The codec writes the fields in a fixed order and the reader rebuilds the record in that
 * same order. The handler passes the packet to the client effect code.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverEternalPrisonPayload(UUID caster, int target, Vec3 center, float half, long start, long end, int phase) implements CustomPacketPayload {
	public static final int FORM=0, LOCK=1, END=2;
	public static final CustomPacketPayload.Type<CloverEternalPrisonPayload> TYPE=new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:eternal_prison"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverEternalPrisonPayload> CODEC=StreamCodec.ofMember((packet, buf)->{
		buf.writeUUID(packet.caster);
		buf.writeVarInt(packet.target);
		buf.writeVec3(packet.center);
		buf.writeFloat(packet.half);
		buf.writeLong(packet.start);
		buf.writeLong(packet.end);
		// Phase goes out as a single byte and is read back unsigned, so only values 0 to 255
		// survive the trip; all three phase constants fit.
		buf.writeByte(packet.phase);
	}, buf->new CloverEternalPrisonPayload(buf.readUUID(), buf.readVarInt(), buf.readVec3(), buf.readFloat(), buf.readLong(), buf.readLong(), buf.readUnsignedByte()));

	public CustomPacketPayload.Type<CloverEternalPrisonPayload> type() { return TYPE; }
	public static void handle(CloverEternalPrisonPayload packet, IPayloadContext context) {
		// enqueueWork moves the effect update off the network thread onto the main game thread.
		context.enqueueWork(()->CloverAviorEffects.receivePrison(packet));
	}
}
