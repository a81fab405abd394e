/*
 * Carries one sea dragon's state (ids, position, direction, age, phase, scale) as a custom network
 * payload. STREAM_CODEC pairs write and read, and handle passes each decoded payload to a client
 * effects class found by name.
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

public record CloverSeaDragonPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale) implements CustomPacketPayload {
	public static final Type<CloverSeaDragonPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:sea_dragon"));
	/**
	 * StreamCodec.ofMember uses write to encode and read to decode, so both must keep the same
	 * field order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSeaDragonPayload> STREAM_CODEC = StreamCodec.ofMember(CloverSeaDragonPayload::write, CloverSeaDragonPayload::read);

	@Override public Type<CloverSeaDragonPayload> type() { return TYPE; }
	/**
	 * Order on the wire is two UUIDs, six doubles, two varints and a float; age and phase are
	 * varints, so small values take fewer bytes.
	 */
	private void write(RegistryFriendlyByteBuf b) { b.writeUUID(id); b.writeUUID(owner); b.writeDouble(position.x); b.writeDouble(position.y); b.writeDouble(position.z); b.writeDouble(direction.x); b.writeDouble(direction.y); b.writeDouble(direction.z); b.writeVarInt(age); b.writeVarInt(phase); b.writeFloat(scale); }
	/**
	 * Java evaluates arguments left to right, so each Vec3 gets x, y and z in the order write sent
	 * them.
	 */
	private static CloverSeaDragonPayload read(RegistryFriendlyByteBuf b) { return new CloverSeaDragonPayload(b.readUUID(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readVarInt(), b.readFloat()); }
	// client effects are looked up reflectively so this class stays loadable on the server
	public static void handle(CloverSeaDragonPayload p, IPayloadContext c) { c.enqueueWork(() -> {
		// The lookup runs inside enqueueWork, not on the network thread. A missing class or method
		// is logged and that one update is dropped, without rethrowing.
		try { Class.forName("net.ixnetix.client.CloverSeaDragonEffects").getMethod("update", CloverSeaDragonPayload.class).invoke(null, p); } catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.error("Sea Dragon sync failed", e); } }); }
}
