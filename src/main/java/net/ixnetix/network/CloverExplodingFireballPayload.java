/*
 * Carries one exploding fireball's state to the client: id, owner, position, direction, age,
 * phase, scale, fuse length and a volley flag. The shorter constructors default the fuse to 60
 * ticks and volley to false. write and read use the same field order, and handle resolves the
 * client effect class by name at run time and calls its static update method on the game thread.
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

public record CloverExplodingFireballPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale, int fuseTicks, boolean volley) implements CustomPacketPayload {

	/**
	 * Used when neither fuse nor volley is given: fuse 60, volley false.
	 */
	public CloverExplodingFireballPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale) {
		this(id, owner, position, direction, age, phase, scale, 60, false);
	}

		/**
		 * Sets a custom fuse while keeping volley false.
		 */
		public CloverExplodingFireballPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale, int fuseTicks) {
		this(id, owner, position, direction, age, phase, scale, fuseTicks, false);
	}

public static final CustomPacketPayload.Type<CloverExplodingFireballPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:exploding_fireball"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverExplodingFireballPayload> STREAM_CODEC = StreamCodec.ofMember(
			(payload, buf) -> payload.write(buf),
			buf -> read(buf)
	);

	public CustomPacketPayload.Type<CloverExplodingFireballPayload> type() { return TYPE; }
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(id); buf.writeUUID(owner);
		// Each vector goes as three raw doubles, which read rebuilds in x, y, z order.
		buf.writeDouble(position.x); buf.writeDouble(position.y); buf.writeDouble(position.z);
		buf.writeDouble(direction.x); buf.writeDouble(direction.y); buf.writeDouble(direction.z);
		// This order must match read exactly; age, phase and fuse are VarInts, so small values
		// take a single byte.
		buf.writeVarInt(age); buf.writeVarInt(phase); buf.writeFloat(scale); buf.writeVarInt(fuseTicks); buf.writeBoolean(volley);
	}
	private static CloverExplodingFireballPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverExplodingFireballPayload(buf.readUUID(), buf.readUUID(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readBoolean());
	}
	public static void handle(CloverExplodingFireballPayload packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			// The effect class is looked up by name only when a packet is handled, so this record
			// holds no direct reference to it; any lookup or call failure is logged and that
			// update is dropped.
			try { Class.forName("net.ixnetix.client.CloverExplodingFireballEffects").getMethod("update", CloverExplodingFireballPayload.class).invoke(null, packet); }
			catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.error("Exploding Fireball sync failed", e); }
		});
	}
}
