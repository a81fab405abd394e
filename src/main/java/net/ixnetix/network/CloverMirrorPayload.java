/*
 * Carries a mirror's shape and state from server to client: id, caster, center, facing normal,
 * size, duration, charge and two flags. The codec writes the fields in a fixed order that read
 * takes back in the same order, and handle passes the decoded payload to client effect code on the
 * main thread.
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

public record CloverMirrorPayload(UUID id, UUID caster, Vec3 center, Vec3 normal,
	float width, float height, int ticks, float charge, boolean rectangular,
	boolean infused) implements CustomPacketPayload {
	public static final Type<CloverMirrorPayload> TYPE = new Type<>(
		ResourceLocation.parse("ixnetix:mirror_model"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverMirrorPayload> CODEC =
		StreamCodec.ofMember(CloverMirrorPayload::write, CloverMirrorPayload::read);

	/**
	 * The shorter constructors set rectangular and infused to false.
	 */
	public CloverMirrorPayload(UUID id, UUID caster, Vec3 center, Vec3 normal,
		float width, float height, int ticks, float charge) {
		this(id, caster, center, normal, width, height, ticks, charge, false, false);
	}

	public CloverMirrorPayload(UUID id, UUID caster, Vec3 center, Vec3 normal,
		float width, float height, int ticks, float charge, boolean rectangular) {
		this(id, caster, center, normal, width, height, ticks, charge, rectangular, false);
	}

	public Type<CloverMirrorPayload> type() {
		return TYPE;
	}

	/**
	 * A vector travels as three doubles: x, y, z.
	 */
	private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
		b.writeDouble(v.x);
		b.writeDouble(v.y);
		b.writeDouble(v.z);
	}

	private static Vec3 vec(RegistryFriendlyByteBuf b) {
		return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
	}

	/**
	 * The field order here must match read exactly; changing one without the other corrupts every
	 * later field.
	 */
	private void write(RegistryFriendlyByteBuf b) {
		b.writeUUID(id);
		b.writeUUID(caster);
		vec(b, center);
		vec(b, normal);
		b.writeFloat(width);
		b.writeFloat(height);
		b.writeVarInt(ticks);
		b.writeFloat(charge);
		b.writeBoolean(rectangular);
		b.writeBoolean(infused);
	}

	private static CloverMirrorPayload read(RegistryFriendlyByteBuf b) {
		// Java evaluates arguments left to right, so the reads follow the order used in write.
		// Incoming values are clamped: width and height to 0.1 to 40, ticks to 0 to 1200, charge
		// to 0 to 1.
		return new CloverMirrorPayload(b.readUUID(), b.readUUID(), vec(b), vec(b),
			Math.clamp(b.readFloat(), .1F, 40), Math.clamp(b.readFloat(), .1F, 40),
			Math.clamp(b.readVarInt(), 0, 1200), Math.clamp(b.readFloat(), 0, 1),
			b.readBoolean(), b.readBoolean());
	}

	public static void handle(CloverMirrorPayload p, IPayloadContext c) {
		// The client handler is looked up by name at run time, so this class holds no direct
		// reference to it; if the lookup or the call fails, a warning is logged and the payload is
		// dropped.
		c.enqueueWork(() -> {
			try {
				Class.forName("net.ixnetix.client.CloverMirrorEffects")
					.getMethod("handle", CloverMirrorPayload.class).invoke(null, p);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.warn("Mirror sync failed", e);
			}
		});
	}
}
