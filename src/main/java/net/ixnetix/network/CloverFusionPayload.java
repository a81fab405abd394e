/*
 * Carries a twin fusion visual event to clients: a numeric id, one of the kind codes below, two
 * points and a radius. The codec writes and reads the fields in the same fixed order. On receipt,
 * the client looks up an effects class by name on the main thread and passes it the payload,
 * logging a warning if the lookup or call fails.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Twin fusion visual event, handed on the client to the fusion effects class via reflection. */
public record CloverFusionPayload(int boss, int kind, Vec3 origin, Vec3 destination, float radius)
		implements CustomPacketPayload {
	public static final int CAMERA = 0;
	public static final int CHARGE = 1;
	public static final int FLIGHT = 2;
	public static final int REFLECT = 3;
	public static final int IMPACT = 4;
	public static final int CLEAR = 5;
	public static final int AIM = 6;

	/**
	 * Channel id under which this payload is registered and matched.
	 */
	public static final Type<CloverFusionPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:twin_fusion"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverFusionPayload> CODEC = StreamCodec.ofMember(
			(p, b) -> {
				b.writeVarInt(p.boss);
				// `kind` is sent as one byte, enough for codes 0 to 6.
				b.writeByte(p.kind);
				b.writeVec3(p.origin);
				b.writeVec3(p.destination);
				b.writeFloat(p.radius);
			},
			b -> new CloverFusionPayload(b.readVarInt(), b.readByte(), b.readVec3(), b.readVec3(), b.readFloat()));

	@Override
	public Type<CloverFusionPayload> type() {
		return TYPE;
	}

	public static void handle(CloverFusionPayload payload, IPayloadContext context) {
		// Deferred to the main thread, away from the network thread.
		context.enqueueWork(() -> {
			try {
				// The effects class is found by name at run time, so this class holds no
				// compile-time link to it.
				Class.forName("net.ixnetix.client.CloverFusionEffects")
						.getMethod("receive", CloverFusionPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.warn("Twin fusion visual", e);
			}
		});
	}
}
