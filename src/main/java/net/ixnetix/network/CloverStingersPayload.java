/*
 * Carries one stingers cast to clients: ids, origin, direction, size, warmup and up to 21 quills,
 * each with its own id, point and direction. write and read share one field order, with the quill
 * count written before the quills. read bounds every number it receives before building the
 * record, and handle hands the payload on the main thread to a client class located by name.
 */
package net.ixnetix.network;

import io.netty.handler.codec.DecoderException;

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

public record CloverStingersPayload(UUID id, UUID caster, Vec3 origin, Vec3 direction, float size, int warmup, List<Quill> quills) implements CustomPacketPayload {
	/**
	 * One stinger: its id, start point and direction.
	 */
	public record Quill(UUID id, Vec3 point, Vec3 direction) {}

	public static final CustomPacketPayload.Type<CloverStingersPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:demon_porcupines_stingers"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverStingersPayload> CODEC = StreamCodec.ofMember(CloverStingersPayload::write, CloverStingersPayload::read);
	@Override public Type<CloverStingersPayload> type() { return TYPE; }

	private static void vec(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
	private static Vec3 vec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
	/**
	 * Writes the quill count first; write sets no limit, so a list of more than 21 quills fails
	 * when read.
	 */
	private void write(RegistryFriendlyByteBuf b) { b.writeUUID(id); b.writeUUID(caster); vec(b, origin); vec(b, direction); b.writeFloat(size); b.writeVarInt(warmup); b.writeVarInt(quills.size()); for (Quill q : quills) { b.writeUUID(q.id()); vec(b, q.point()); vec(b, q.direction()); } }
	/**
	 * Size is clamped to 0.5..2 (3.0 becomes 2.0) and warmup to -1..1200; a count below 0 or above
	 * 21 throws DecoderException before any quill is read, and the list is returned as an
	 * unmodifiable copy.
	 */
	private static CloverStingersPayload read(RegistryFriendlyByteBuf b) { UUID id=b.readUUID(), caster=b.readUUID(); Vec3 origin=vec(b), direction=vec(b); float size=Math.clamp(b.readFloat(),.5F,2F); int warmup=Math.clamp(b.readVarInt(),-1,1200), count=b.readVarInt(); if(count<0||count>21) throw new DecoderException("Invalid stinger count"); ArrayList<Quill> quills=new ArrayList<>(); for(int i=0;i<count;i++) quills.add(new Quill(b.readUUID(), vec(b), vec(b))); return new CloverStingersPayload(id, caster, origin, direction, size, warmup, List.copyOf(quills)); }
	/**
	 * Failures to find or call the client handler are logged at warn level and the payload is
	 * dropped.
	 */
	public static void handle(CloverStingersPayload payload, IPayloadContext context) { context.enqueueWork(() -> { try { Class.forName("net.ixnetix.client.CloverStingersEffects").getMethod("handle", CloverStingersPayload.class).invoke(null, payload); } catch(ReflectiveOperationException error) { IxnetixMod.LOGGER.warn("Stingers visual sync failed", error); } }); }
}
