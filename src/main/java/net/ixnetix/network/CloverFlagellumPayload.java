/*
 * Carries the state of a whip effect from server to client: an owner UUID, a polyline of points,
 * an age and two flags. The codec writes and reads the fields in record order through write and
 * read. The handler runs on the main thread and passes the payload to the static update method of
 * a client effects class found by name, logging any reflection failure.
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

public record CloverFlagellumPayload(UUID owner, List<Vec3> points, int age, boolean ended, boolean atrum)
		implements CustomPacketPayload {
	public CloverFlagellumPayload {
		// List.copyOf makes points immutable and separate from the caller's list; it throws on a
		// null list or a null point.
		points = List.copyOf(points);
	}

	public static final Type<CloverFlagellumPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:flagellum"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverFlagellumPayload> STREAM_CODEC = StreamCodec
			.ofMember((payload, buf) -> payload.write(buf), buf -> read(buf));

	public Type<CloverFlagellumPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeUUID(owner);
		b.writeVarInt(points.size());
		for (Vec3 p : points) {
			b.writeDouble(p.x);
			b.writeDouble(p.y);
			b.writeDouble(p.z);
		}
		b.writeVarInt(age);
		b.writeBoolean(ended);
		b.writeBoolean(atrum);
	}

	private static CloverFlagellumPayload read(RegistryFriendlyByteBuf b) {
		UUID owner = b.readUUID();
		int count = b.readVarInt();
		// Counts outside 0 to 49 are rejected before any point is read, which caps the allocation
		// for a malformed packet.
		if (count < 0 || count > 49)
			throw new IllegalArgumentException("Invalid whip point count");
		List<Vec3> points = new ArrayList<>();
		for (int i = 0; i < count; i++)
			points.add(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
		// Java evaluates arguments left to right, so age, ended and atrum are read in the order
		// write put them.
		return new CloverFlagellumPayload(owner, points, b.readVarInt(), b.readBoolean(), b.readBoolean());
	}

	public static void handle(CloverFlagellumPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			// The client effects class is looked up by name
			try {
				Class.forName("net.ixnetix.client.CloverFlagellumEffects")
						.getMethod("update", CloverFlagellumPayload.class).invoke(null, p);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.error("Flagellum sync failed", e);
			}
		});
	}
}
