/*
 * Carries saved destinations from server to client and carries edit requests back. The outer
 * record sends the list together with a 0-based selection, where -1 means none. Its handler runs
 * on the main thread and calls the static open method of a client screen class found by name, so
 * this class holds no direct reference to that client class. The nested Action record sends one
 * edit, and CloverFinralLocations.action does all of its validation.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverFinralLocationsPayload(List<CloverFinralLocations.Location> locations, int selected)
		implements CustomPacketPayload {
	public static final Type<CloverFinralLocationsPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:finral_locations"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverFinralLocationsPayload> STREAM_CODEC = StreamCodec
			.ofMember((p, b) -> {
				b.writeVarInt(p.locations.size());
				for (CloverFinralLocations.Location l : p.locations) {
					// The writer and reader use the same length caps: 32 for names, which action
					// also enforces when saving, and 256 for the dimension id; readUtf rejects
					// anything longer.
					b.writeUtf(l.name(), 32);
					b.writeUtf(l.dimension(), 256);
					b.writeDouble(l.feet().x);
					b.writeDouble(l.feet().y);
					b.writeDouble(l.feet().z);
				}
				b.writeInt(p.selected);
			}, b -> {
				int n = b.readVarInt();
				// Counts outside 0 to 10, the slot limit, are rejected before any entry is read.
				if (n < 0 || n > 10)
					throw new IllegalArgumentException("Invalid destination count");
				List<CloverFinralLocations.Location> l = new ArrayList<>();
				for (int i = 0; i < n; i++)
					l.add(new CloverFinralLocations.Location(b.readUtf(32), b.readUtf(256),
							new Vec3(b.readDouble(), b.readDouble(), b.readDouble())));
				return new CloverFinralLocationsPayload(l, b.readInt());
			});

	public Type<CloverFinralLocationsPayload> type() {
		return TYPE;
	}

	public static void handle(CloverFinralLocationsPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			// The client screen class is looked up by name
			try {
				Class.forName("net.ixnetix.client.CloverFinralLocationsScreen")
						.getMethod("open", CloverFinralLocationsPayload.class).invoke(null, p);
			} catch (ReflectiveOperationException e) {
				// A missing class or method is logged instead of thrown, so the update is lost but
				// the game carries on.
				IxnetixMod.LOGGER.error("Finral locations", e);
			}
		});
	}

	public record Action(int action, int index, String name) implements CustomPacketPayload {
		public static final Type<Action> TYPE = new Type<>(
				ResourceLocation.parse("ixnetix:finral_location_action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.ofMember(
				(p, b) -> {
					b.writeInt(p.action);
					b.writeInt(p.index);
					b.writeUtf(p.name, 32);
				}, b -> new Action(b.readInt(), b.readInt(), b.readUtf(32)));

		public Type<Action> type() {
			return TYPE;
		}

		public static void handle(Action p, IPayloadContext c) {
			c.enqueueWork(() -> {
				// Only a server-side player can issue edits; action and index are passed on
				// unchecked because CloverFinralLocations.action bounds them itself.
				if (c.player() instanceof ServerPlayer sp)
					CloverFinralLocations.action(sp, p.action, p.index, p.name);
			});
		}
	}
}
