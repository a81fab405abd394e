/*
 * Sends a foresight snapshot to the client as a list of shapes, each holding an entity id,
 * position, radius, area flag, trail points and label. The reader caps a snapshot at 256 shapes
 * and a trail at 21 points, and labels are limited to 160 characters both ways. On receipt, handle
 * queues work onto the main thread and calls a static handle method on a client class found by
 * reflection, logging any reflective failure.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverForesightPayload(List<CloverForesightPayload.Shape> shapes) implements CustomPacketPayload {
	public static final Type<CloverForesightPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:foresight_shapes"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverForesightPayload> STREAM_CODEC = StreamCodec
			.ofMember(CloverForesightPayload::write, CloverForesightPayload::read);

	@Override
	public Type<CloverForesightPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeVarInt(shapes.size());
		for (Shape s : shapes) {
			// The entity id is a fixed four-byte int rather than a VarInt, so negative ids cost no
			// extra.
			b.writeInt(s.entity);
			b.writeDouble(s.position.x);
			b.writeDouble(s.position.y);
			b.writeDouble(s.position.z);
			b.writeFloat(s.radius);
			b.writeBoolean(s.area);
			b.writeVarInt(s.trail.size());
			for (Vec3 v : s.trail) {
				b.writeDouble(v.x);
				b.writeDouble(v.y);
				b.writeDouble(v.z);
			}
			// writeUtf fails to encode a label longer than 160 characters, so the sender must keep
			// labels within that limit.
			b.writeUtf(s.label, 160);
		}
	}

	private static CloverForesightPayload read(RegistryFriendlyByteBuf b) {
		int count = b.readVarInt();
		// Counts are checked before the loop, so an oversized or negative count fails at once
		// instead of reading a flood of entries.
		if (count < 0 || count > 256)
			throw new IllegalArgumentException("Foresight snapshot too large");
		ArrayList<Shape> shapes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int entity = b.readInt();
			Vec3 pos = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
			float radius = b.readFloat();
			boolean area = b.readBoolean();
			int length = b.readVarInt();
			if (length < 0 || length > 21)
				throw new IllegalArgumentException("Foresight trail too large");
			ArrayList<Vec3> trail = new ArrayList<>();
			for (int j = 0; j < length; j++)
				trail.add(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
			// The label is read after the trail, matching its last place in write.
			shapes.add(new Shape(entity, pos, radius, area, List.copyOf(trail), b.readUtf(160)));
		}
		return new CloverForesightPayload(List.copyOf(shapes));
	}

	public static void handle(CloverForesightPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			try {
				Class.forName("net.ixnetix.client.CloverSpellForesight").getMethod("handle", CloverForesightPayload.class)
						.invoke(null, p);
			} catch (ReflectiveOperationException ex) {
				IxnetixMod.LOGGER.error("Foresight sync failed", ex);
			}
		});
	}

	public record Shape(int entity, Vec3 position, float radius, boolean area, List<Vec3> trail, String label) {
		/**
		 * Shapes built without a trail get an empty list and an empty label, which still encode
		 * under the same limits.
		 */
		public Shape(int entity, Vec3 position, float radius, boolean area) {
			this(entity, position, radius, area, List.of(), "");
		}
	}
}
