/*
 * Carries a flame-rope snapshot to the other side as a custom payload: caster and target ids, a
 * centre point, radius, height, duration, age, an active flag and up to twelve anchor points.
 * write emits the fields in declaration order and read consumes them in that same order, so the
 * two must change together. On receipt, handle queues work onto the main thread and calls a static
 * update method on a client class found by reflection, logging rather than throwing if the lookup
 * or the call fails.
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

public record CloverFlameRopePayload(UUID caster, UUID target, double x, double y, double z, double radius,
		double height, int duration, int age, boolean active, List<Vec3> anchors) implements CustomPacketPayload {
	public static final Type<CloverFlameRopePayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:flame_rope"));
	/**
	 * ofMember pairs the instance writer with the static reader, so encoding needs a built payload
	 * and decoding needs only the buffer.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverFlameRopePayload> STREAM_CODEC = StreamCodec
			.ofMember(CloverFlameRopePayload::write, CloverFlameRopePayload::read);

	@Override
	public Type<CloverFlameRopePayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeUUID(caster);
		b.writeUUID(target);
		b.writeDouble(x);
		b.writeDouble(y);
		b.writeDouble(z);
		b.writeDouble(radius);
		b.writeDouble(height);
		// VarInts keep small non-negative counts short; a negative duration or age still
		// round-trips but costs five bytes.
		b.writeVarInt(duration);
		b.writeVarInt(age);
		b.writeBoolean(active);
		// The receiver rejects any count outside 0..12 in readAnchors, so a snapshot with thirteen
		// anchors encodes here but fails to decode.
		b.writeVarInt(anchors.size());
		for (Vec3 anchor : anchors) {
			b.writeDouble(anchor.x);
			b.writeDouble(anchor.y);
			b.writeDouble(anchor.z);
		}
	}

	private static CloverFlameRopePayload read(RegistryFriendlyByteBuf b) {
		// Java evaluates constructor arguments left to right, which is what makes these reads line
		// up with the order in write.
		return new CloverFlameRopePayload(b.readUUID(), b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(),
				b.readDouble(), b.readDouble(), b.readVarInt(), b.readVarInt(), b.readBoolean(), readAnchors(b));
	}

	private static List<Vec3> readAnchors(RegistryFriendlyByteBuf b) {
		int count = b.readVarInt();
		if (count < 0 || count > 12)
			throw new IllegalArgumentException("Invalid flame source count");
		ArrayList<Vec3> result = new ArrayList<>();
		for (int i = 0; i < count; i++)
			result.add(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
		// List.copyOf makes the decoded anchor list unmodifiable.
		return List.copyOf(result);
	}

	public static void handle(CloverFlameRopePayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			try {
				// InvocationTargetException is a ReflectiveOperationException, so an exception
				// thrown inside update is logged here too.
				Class.forName("net.ixnetix.client.CloverFlameRopeEffects").getMethod("update",
						CloverFlameRopePayload.class).invoke(null, p);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.error("Flame Rope sync failed", e);
			}
		});
	}
}
