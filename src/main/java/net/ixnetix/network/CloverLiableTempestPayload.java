/*
 * Network payload that syncs a Liable Tempest's state: caster and target UUIDs, centre, radius,
 * height, duration, age, active flag, and up to 12 anchor points. `write` and `read` must keep the
 * same field order. On receipt, the payload is passed by reflection to a static `update` method in
 * a client effects class.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLiableTempestPayload(UUID caster, UUID target, double x, double y, double z, double radius, double height, int duration, int age, boolean active, List<Vec3> anchors) implements CustomPacketPayload {
	public static final Type<CloverLiableTempestPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:liable_tempest"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverLiableTempestPayload> STREAM_CODEC = StreamCodec.ofMember(
			CloverLiableTempestPayload::write,
			CloverLiableTempestPayload::read
	);

	@Override
	public Type<CloverLiableTempestPayload> type() {
		return TYPE;
	}

	/**
	 * Field order must mirror `read` exactly. Anchors are preceded by a varint count so the reader
	 * knows how many xyz triples follow.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(caster);
		buffer.writeUUID(target);
		buffer.writeDouble(x);
		buffer.writeDouble(y);
		buffer.writeDouble(z);
		buffer.writeDouble(radius);
		buffer.writeDouble(height);
		buffer.writeVarInt(duration);
		buffer.writeVarInt(age);
		buffer.writeBoolean(active);
		buffer.writeVarInt(anchors.size());
		for (var anchor : anchors) {
			buffer.writeDouble(anchor.x);
			buffer.writeDouble(anchor.y);
			buffer.writeDouble(anchor.z);
		}
	}

	private static CloverLiableTempestPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverLiableTempestPayload(
				buffer.readUUID(), buffer.readUUID(), buffer.readDouble(), buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readBoolean(), readAnchors(buffer));
	}

	/**
	 * Rejects counts below 0 or above 12 by throwing, which aborts decoding of the packet. The
	 * returned list is an immutable copy.
	 */
	private static List<Vec3> readAnchors(RegistryFriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		if (count < 0 || count > 12) throw new IllegalArgumentException("Invalid wind anchor count");
		ArrayList<Vec3> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			values.add(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
		}
		return List.copyOf(values);
	}

	/**
	 * The reflective call passes null as the receiver, so `update` must be static and take this
	 * payload type. Any lookup or invocation failure is logged and the update is dropped rather
	 * than rethrown.
	 */
	public static void handle(CloverLiableTempestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client effects class is looked up by name instead of referenced directly
				Class<?> client = Class.forName("net.ixnetix.client.CloverLiableTempestEffects");
				client.getMethod("update", CloverLiableTempestPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.error("Liable Tempest sync failed", exception);
			}
		});
	}
}
