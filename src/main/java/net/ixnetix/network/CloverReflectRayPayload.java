/*
 * Network payload carrying a ray's id, caster, origin, head, size, state and an infused flag. The
 * codec writes the fields in a fixed order, and read takes them back in that order, clamping size
 * and state. On handling, the work is queued onto the main thread and passed to a handle method
 * found by class name at run time, so this record holds no compile-time link to that class.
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

public record CloverReflectRayPayload(UUID id, UUID caster, Vec3 origin, Vec3 head, float size, int state,
		boolean infused)
		implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CloverReflectRayPayload> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.parse("ixnetix:reflect_ray"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverReflectRayPayload> CODEC = StreamCodec.ofMember(
			CloverReflectRayPayload::write, CloverReflectRayPayload::read);

	/**
	 * Convenience form with infused left false.
	 */
	public CloverReflectRayPayload(UUID id, UUID caster, Vec3 origin, Vec3 head, float size, int state) {
		this(id, caster, origin, head, size, state, false);
	}

	@Override
	public CustomPacketPayload.Type<CloverReflectRayPayload> type() {
		return TYPE;
	}

	private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
		b.writeDouble(v.x);
		b.writeDouble(v.y);
		b.writeDouble(v.z);
	}

	private static Vec3 vec(RegistryFriendlyByteBuf b) {
		return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
	}

	/**
	 * The field order must match read exactly.
	 */
	private void write(RegistryFriendlyByteBuf b) {
		b.writeUUID(id);
		b.writeUUID(caster);
		vec(b, origin);
		vec(b, head);
		b.writeFloat(size);
		b.writeVarInt(state);
		b.writeBoolean(infused);
	}

	private static CloverReflectRayPayload read(RegistryFriendlyByteBuf b) {
		return new CloverReflectRayPayload(b.readUUID(), b.readUUID(), vec(b), vec(b),
				Math.clamp(b.readFloat(), .5F, 12F),
				Math.clamp(b.readVarInt(), 0, 2), b.readBoolean());
	}

	public static void handle(CloverReflectRayPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			try {
				Class.forName("net.ixnetix.client.CloverMirrorEffects")
						.getMethod("handle", CloverReflectRayPayload.class).invoke(null, p);
			} catch (ReflectiveOperationException e) {
				IxnetixMod.LOGGER.warn("Reflect Ray sync failed", e);
			}
		});
	}
}
