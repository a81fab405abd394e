/*
 * Sends one demon fire visual from the server to clients and hands it to the client effects class
 * on arrival. The codec writes the seven fields in a fixed order and reads them back in that same
 * order. handle() queues the work on the game thread and then calls a static receive method found
 * by class name. The six-argument constructor sets subject to -1.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Demon fire visual, handed to the client effects class by reflection. */
public record CloverDemonFirePayload(int caster, int kind, Vec3 from, Vec3 to, float width, int life, int subject) implements CustomPacketPayload {
    /**
     * Kind codes go over the wire through writeByte, so each must fit in a signed byte; readByte
     * sign-extends, so REMOVE (-1) arrives as -1.
     */
    public static final int REMOVE = -1, CHARGE = 0, FLOW = 1, CLAW = 2, BURST = 3, BOLT = 4, CORD = 5, SHACKLE = 6, ORB = 7;
    public static final Type<CloverDemonFirePayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:demon_fire"));
    /**
     * The write order and the read order must stay identical: caster, kind, from, to, width, life,
     * subject; any change on one side must be mirrored on the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDemonFirePayload> CODEC = StreamCodec.ofMember((p, b) -> { b.writeVarInt(p.caster); b.writeByte(p.kind); b.writeVec3(p.from); b.writeVec3(p.to); b.writeFloat(p.width); b.writeVarInt(p.life); b.writeVarInt(p.subject); }, b -> new CloverDemonFirePayload(b.readVarInt(), b.readByte(), b.readVec3(), b.readVec3(), b.readFloat(), b.readVarInt(), b.readVarInt()));
    public CloverDemonFirePayload(int caster, int kind, Vec3 from, Vec3 to, float width, int life) { this(caster, kind, from, to, width, life, -1); }
    @Override public Type<CloverDemonFirePayload> type() { return TYPE; }
    public static void handle(CloverDemonFirePayload p, IPayloadContext ctx) { ctx.enqueueWork(() -> {
        // The effects class is named only as a string, so it is resolved when a packet is handled.
        // A missing class, or an exception thrown inside receive (wrapped as
        // InvocationTargetException), is logged and the visual is dropped.
        try { Class.forName("net.ixnetix.client.CloverDemonFireEffects").getMethod("receive", CloverDemonFirePayload.class).invoke(null, p); }
        catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.warn("Demon fire visual", e); }
    }); }
}
