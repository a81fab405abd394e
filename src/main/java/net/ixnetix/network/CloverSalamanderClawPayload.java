/*
 * Carries one claw blade's state from server to client: its id, position, direction, scale, slot
 * and state, plus windup ticks. The codec writes the fields in a fixed order and reads them back
 * in the same order, clamping the numbers as it reads. handle queues work on the main thread and
 * calls the client effect class, which it finds by name at run time.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSalamanderClawPayload(UUID id, Vec3 position, Vec3 direction, float scale, int index,
                                          int state, int ticks) implements CustomPacketPayload {
	/**
	 * The state field holds one of these three values. read clamps any other number into the range
	 * 0 to 2.
	 */
	public static final int FLIGHT = 0;
	public static final int WINDUP = 1;
	public static final int REMOVE = 2;

	public static final Type<CloverSalamanderClawPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:salamander_claw"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSalamanderClawPayload> CODEC =
			StreamCodec.ofMember(CloverSalamanderClawPayload::write, CloverSalamanderClawPayload::read);

	@Override
	public Type<CloverSalamanderClawPayload> type() {
		return TYPE;
	}

	private static void vec(RegistryFriendlyByteBuf buf, Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	private static Vec3 vec(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(id);
		vec(buf, position);
		vec(buf, direction);
		buf.writeFloat(scale);
		// VarInt keeps the small slot, state and tick values short on the wire.
		buf.writeVarInt(index);
		buf.writeVarInt(state);
		buf.writeVarInt(ticks);
	}

	private static CloverSalamanderClawPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverSalamanderClawPayload(buf.readUUID(), vec(buf), vec(buf),
				Math.clamp(buf.readFloat(), 0.1F, 3), Math.clamp(buf.readVarInt(), 0, 4),
				Math.clamp(buf.readVarInt(), 0, 2), Math.clamp(buf.readVarInt(), 0, 100));
	}

	public static void handle(CloverSalamanderClawPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is found by name. If it or its method cannot be found or
				// called, a warning is logged and nothing is thrown.
				Class.forName("net.ixnetix.client.CloverSalamanderClawEffects")
						.getMethod("handle", CloverSalamanderClawPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException ex) {
				IxnetixMod.LOGGER.warn("Salamander claw sync failed", ex);
			}
		});
	}
}
