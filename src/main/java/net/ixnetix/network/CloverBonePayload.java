/*
 * Packages one bone spell's state (its id, owner id, position, direction, age, phase and scale) as
 * a custom network payload and, once it arrives, passes it to a client-side effects class on the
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

public record CloverBonePayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase,
		float scale) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CloverBonePayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:bone_spell"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverBonePayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverBonePayload::write, CloverBonePayload::read);
	@Override public Type<CloverBonePayload> type() { return TYPE; }

	/**
	 * The field order written here must stay exactly the order read() consumes; the buffer has no
	 * field tags, so swapping two writes would silently scramble values on the other side.
	 */
	private void write(RegistryFriendlyByteBuf b) {
		b.writeUUID(id); b.writeUUID(owner); b.writeDouble(position.x); b.writeDouble(position.y);
		b.writeDouble(position.z); b.writeDouble(direction.x); b.writeDouble(direction.y);
		b.writeDouble(direction.z); b.writeVarInt(age); b.writeVarInt(phase); b.writeFloat(scale);
	}
	private static CloverBonePayload read(RegistryFriendlyByteBuf b) {
		return new CloverBonePayload(b.readUUID(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
			new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readVarInt(), b.readFloat());
	}
	/**
	 * The effects class is found by name at run time, so this file has no compile-time reference
	 * to it, and update must be a static method because invoke receives null as its target. If the
	 * lookup or the call fails, the error is logged and the payload is dropped.
	 */
	public static void handle(CloverBonePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try { Class.forName("net.ixnetix.client.CloverBoneEffects").getMethod("update", CloverBonePayload.class).invoke(null, payload); }
			catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.error("Bone spell sync failed", e); }
		});
	}
}
