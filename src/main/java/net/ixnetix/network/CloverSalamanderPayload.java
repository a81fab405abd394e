/*
 * Carries a salamander breath projectile's state from server to client: its own id, the caster's
 * id, the head and tail positions, direction, size, state and ticks. write and read must keep the
 * same field order, with the two UUIDs first and then three vectors. read clamps the size and the
 * small integers as it decodes. handle runs on the main thread and calls the client effect class,
 * which it finds by name.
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

public record CloverSalamanderPayload(UUID id, UUID caster, Vec3 position, Vec3 tail, Vec3 direction, float size,
                                      int state, int ticks) implements CustomPacketPayload {
	/**
	 * The four states run from 0 to 3, and read clamps state into that range.
	 */
	public static final int FLIGHT = 0;
	public static final int EXPLOSION = 1;
	public static final int CHARGE = 2;
	public static final int REMOVE = 3;

	public static final Type<CloverSalamanderPayload> TYPE =
			new Type<>(ResourceLocation.parse("ixnetix:salamander_breath"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSalamanderPayload> CODEC =
			StreamCodec.ofMember(CloverSalamanderPayload::write, CloverSalamanderPayload::read);

	@Override
	public Type<CloverSalamanderPayload> type() {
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
		buf.writeUUID(caster);
		vec(buf, position);
		// The tail is written between position and direction, and read takes the three vectors
		// back in that order.
		vec(buf, tail);
		vec(buf, direction);
		buf.writeFloat(size);
		buf.writeVarInt(state);
		buf.writeVarInt(ticks);
	}

	private static CloverSalamanderPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverSalamanderPayload(buf.readUUID(), buf.readUUID(), vec(buf),
				vec(buf), vec(buf), Math.clamp(buf.readFloat(), 0.1F, 32),
				Math.clamp(buf.readVarInt(), 0, 3), Math.clamp(buf.readVarInt(), 0, 200));
	}

	public static void handle(CloverSalamanderPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// A missing client class or method, or a call that fails, is logged as a warning
				// and does not throw.
				Class.forName("net.ixnetix.client.CloverSalamanderEffects")
						.getMethod("handle", CloverSalamanderPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException ex) {
				IxnetixMod.LOGGER.warn("Salamander fireball sync failed", ex);
			}
		});
	}
}
