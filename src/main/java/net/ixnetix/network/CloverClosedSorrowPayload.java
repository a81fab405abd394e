/*
 * A network payload carrying a caster UUID, a target entity id, a wound height, an outward vector
 * and a size. Its codec writes and reads these fields in a fixed order. On receipt, handle queues
 * CloverAviorEffects.receiveTreatment to run on the main thread instead of the network thread.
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

public record CloverClosedSorrowPayload(UUID caster, int target, float woundHeight, Vec3 outward, float size)
		implements CustomPacketPayload {
	public static final Type<CloverClosedSorrowPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:closed_sorrow"));
	/**
	 * The read lambda must consume fields in exactly the order the write lambda emits them;
	 * reordering either side would shift every later field when decoding.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverClosedSorrowPayload> CODEC = StreamCodec.ofMember(
			(payload, buffer) -> {
				buffer.writeUUID(payload.caster);
				buffer.writeVarInt(payload.target());
				buffer.writeFloat(payload.woundHeight());
				buffer.writeVec3(payload.outward());
				buffer.writeFloat(payload.size());
			}, buffer -> new CloverClosedSorrowPayload(buffer.readUUID(), buffer.readVarInt(), buffer.readFloat(),
					buffer.readVec3(), buffer.readFloat()));

	@Override
	public Type<CloverClosedSorrowPayload> type() {
		return TYPE;
	}

	public static void handle(CloverClosedSorrowPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> CloverAviorEffects.receiveTreatment(payload));
	}
}
