/*
 * Carries one Sylph's Breath vortex snapshot from server to client: its id, owner, position,
 * direction, age, phase code and rune scale. The stream codec pairs the private write and read
 * methods, and the two must agree field for field. On arrival, handle defers to the game thread
 * and finds the client-side effect class by name, so this record has no compile-time link to
 * client code.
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

/** Broadcasts Sylph's Breath vortices so nearby clients can animate them. */
public record CloverSylphBreathPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age,
		int phase, float scale) implements CustomPacketPayload {

	public static final Type<CloverSylphBreathPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:sylph_breath"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSylphBreathPayload> STREAM_CODEC = StreamCodec
			.ofMember(CloverSylphBreathPayload::write, CloverSylphBreathPayload::read);

	/**
	 * Six-argument form for callers without a rune scale; the scale defaults to 1.
	 */
	public CloverSylphBreathPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age,
			int phase) {
		this(id, owner, position, direction, age, phase, 1F);
	}

	@Override
	public Type<CloverSylphBreathPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(this.id);
		buf.writeUUID(this.owner);
		buf.writeDouble(this.position.x);
		buf.writeDouble(this.position.y);
		buf.writeDouble(this.position.z);
		buf.writeDouble(this.direction.x);
		buf.writeDouble(this.direction.y);
		buf.writeDouble(this.direction.z);
		buf.writeVarInt(this.age);
		buf.writeVarInt(this.phase);
		buf.writeFloat(this.scale);
	}

	/**
	 * Reads two UUIDs, six doubles, two varints and a float, in exactly the order write emits
	 * them. Reordering either method alone shifts every later field.
	 */
	private static CloverSylphBreathPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverSylphBreathPayload(buf.readUUID(), buf.readUUID(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				buf.readVarInt(), buf.readVarInt(), buf.readFloat());
	}

	public static void handle(CloverSylphBreathPayload payload, IPayloadContext context) {
		// enqueueWork runs the update on the main client thread rather than the network thread.
		context.enqueueWork(() -> {
			try {
				// If the class or its static update method cannot be found or invoked, the error
				// is logged and the snapshot is dropped.
				Class.forName("net.ixnetix.client.CloverSylphBreathEffects")
						.getMethod("update", CloverSylphBreathPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.error("Sylph's Breath sync failed", e);
			}
		});
	}
}
