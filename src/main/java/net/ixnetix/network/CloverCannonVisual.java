/*
 * Carries a flame-and-lightning cannon visual from server to client. Three ints, a start time, a
 * phase and a hit point are written in a fixed order, read back in that same order, and handed to
 * the client effects on the main game thread.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverCannonEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCannonVisual(int fire, int lightning, int target, long start, int phase,
                                 Vec3 hit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverCannonVisual> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:flame_lightning_cannon"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCannonVisual> CODEC =
            StreamCodec.ofMember(CloverCannonVisual::write, CloverCannonVisual::read);

    /**
     * The phase encodes two flags: 2 and 3 are black, 1 and 3 are impacts, so 0 is a plain,
     * non-black shot.
     */
    public boolean black() { return phase >= 2; }
    public boolean impact() { return phase == 1 || phase == 3; }

    @Override
    public CustomPacketPayload.Type<CloverCannonVisual> type() { return TYPE; }
    /**
     * Field order here must match read exactly. The phase travels as a single byte, so only its
     * low eight bits are sent.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(fire);
        buffer.writeVarInt(lightning);
        buffer.writeVarInt(target);
        buffer.writeLong(start);
        buffer.writeByte(phase);
        buffer.writeVec3(hit);
    }

    private static CloverCannonVisual read(RegistryFriendlyByteBuf buffer) {
        return new CloverCannonVisual(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readLong(), buffer.readByte(), buffer.readVec3());
    }

    public static void handle(CloverCannonVisual payload, IPayloadContext ctx) {
        // enqueueWork moves the hand-off from the network thread to the main game thread.
        ctx.enqueueWork(() -> CloverCannonEffects.receive(payload));
    }
}
