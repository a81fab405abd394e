/*
 * Carries one Base Run state snapshot: id, owner, position, direction, age, phase and scale. write
 * serializes the fields in declaration order and read rebuilds them in that same order, so any
 * change to a field must touch both methods. handle queues work that looks up CloverBaseRunEffects
 * by name and calls its static update method with the payload.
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

public record CloverBaseRunPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale) implements CustomPacketPayload {
    public static final Type<CloverBaseRunPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:base_run"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBaseRunPayload> STREAM_CODEC = StreamCodec.ofMember(CloverBaseRunPayload::write, CloverBaseRunPayload::read);
    public Type<CloverBaseRunPayload> type() { return TYPE; }
    /**
     * Each vector is sent as three doubles, so coordinates keep full precision. Age and phase go
     * as VarInts and scale as a float.
     */
    private void write(RegistryFriendlyByteBuf b) { b.writeUUID(id); b.writeUUID(owner); b.writeDouble(position.x); b.writeDouble(position.y); b.writeDouble(position.z); b.writeDouble(direction.x); b.writeDouble(direction.y); b.writeDouble(direction.z); b.writeVarInt(age); b.writeVarInt(phase); b.writeFloat(scale); }
    private static CloverBaseRunPayload read(RegistryFriendlyByteBuf b) { return new CloverBaseRunPayload(b.readUUID(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readVarInt(), b.readFloat()); }
    // The client effects class is looked up by name
    public static void handle(CloverBaseRunPayload m, IPayloadContext c) { c.enqueueWork(() -> { try { Class.forName("net.ixnetix.client.CloverBaseRunEffects").getMethod("update", CloverBaseRunPayload.class).invoke(null, m); } catch (ReflectiveOperationException x) { IxnetixMod.LOGGER.error("Base Run sync failed", x); } }); }
}
