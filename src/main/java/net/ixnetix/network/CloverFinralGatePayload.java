/*
 * Network message carrying one gate mouth's state to clients. The codec writes id, kind, position,
 * yaw, age and anchor entity id in that order and reads them back in the same order. Receipt is
 * queued onto the main thread and passed to the client-side receiver looked up by name.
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

public record CloverFinralGatePayload(UUID id, int kind, Vec3 position, float yaw, int age, int anchorEntityId) implements CustomPacketPayload {
    public static final Type<CloverFinralGatePayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:finral_gate"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverFinralGatePayload> STREAM_CODEC = StreamCodec.ofMember((p, b) -> { b.writeUUID(p.id); b.writeInt(p.kind); b.writeDouble(p.position.x); b.writeDouble(p.position.y); b.writeDouble(p.position.z); b.writeFloat(p.yaw); b.writeInt(p.age); b.writeInt(p.anchorEntityId); }, b -> new CloverFinralGatePayload(b.readUUID(), b.readInt(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readInt(), b.readInt()));
    /**
     * Server sends use this form, which sets the anchor entity id to -1.
     */
    public CloverFinralGatePayload(UUID id, int kind, Vec3 position, float yaw, int age) { this(id, kind, position, yaw, age, -1); }
    @Override public Type<CloverFinralGatePayload> type() { return TYPE; }
    /**
     * Looking the receiver up by name keeps client code out of this common class; a missing class
     * or method is logged instead of thrown.
     */
    public static void handle(CloverFinralGatePayload payload, IPayloadContext context) { context.enqueueWork(() -> { try { Class.forName("net.ixnetix.client.CloverFinralGateClient").getMethod("receive", CloverFinralGatePayload.class).invoke(null, payload); } catch (ReflectiveOperationException error) { IxnetixMod.LOGGER.error("Finral gate sync failed", error); } }); }
}
