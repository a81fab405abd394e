/*
 * Carries a Shangrila effect update from server to client: an entity UUID, a phase, centre and
 * normal vectors, an age and a weapon index. The codec writes these in a fixed order, and handle
 * queues the payload for the client effects on the main thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverShangrilaEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverShangrilaPayload(UUID id, Phase phase, Vec3 center, Vec3 normal, int age, int weapon) implements CustomPacketPayload {
    /**
     * Sent as an ordinal, so both sides need the same constant order.
     */
    public enum Phase { PRESS, GUARD, FOLD, FLIGHT, SHATTER, GUARD_BREAK, END, GATHER, DIVE_HOLD, EMBEDDED }
    public static final Type<CloverShangrilaPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:shangrila"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverShangrilaPayload> CODEC =
            StreamCodec.ofMember(CloverShangrilaPayload::write, CloverShangrilaPayload::read);

    @Override public Type<CloverShangrilaPayload> type() { return TYPE; }
    /**
     * Weapon is written as one byte and read back unsigned, so only 0..255 survive; 300 arrives as
     * 44.
     */
    private void write(RegistryFriendlyByteBuf buf) { buf.writeUUID(id); buf.writeEnum(phase); buf.writeVec3(center); buf.writeVec3(normal); buf.writeVarInt(age); buf.writeByte(weapon); }
    private static CloverShangrilaPayload read(RegistryFriendlyByteBuf buf) { return new CloverShangrilaPayload(buf.readUUID(), buf.readEnum(Phase.class), buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readUnsignedByte()); }
    /**
     * enqueueWork moves the effect update off the network thread.
     */
    public static void handle(CloverShangrilaPayload payload, IPayloadContext context) { context.enqueueWork(() -> CloverShangrilaEffects.update(payload)); }
}
