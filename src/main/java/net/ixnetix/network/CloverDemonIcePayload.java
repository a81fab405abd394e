/*
 * Carries one demon ice visual to clients, in the same way as the fire payload but with six fields
 * and no subject. The codec writes and reads caster, kind, base, tip, width and ticks in matching
 * order, with kind as a signed byte. handle() queues work on the game thread and calls the client
 * effects class's static receive by name. Reflection failures, including exceptions thrown inside
 * receive, are logged and the visual is dropped.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDemonIcePayload(int caster, int kind, Vec3 base, Vec3 tip, float width, int ticks) implements CustomPacketPayload {
    public static final int REMOVE = -1, NEEDLE = 0, BRANCH = 1, FROST = 2, ERUPTION = 3, STREAM = 4, FORMING = 5;
    public static final CustomPacketPayload.Type<CloverDemonIcePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:demon_ice"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDemonIcePayload> CODEC = StreamCodec.ofMember((p, b) -> {
        b.writeVarInt(p.caster); b.writeByte(p.kind); b.writeVec3(p.base); b.writeVec3(p.tip); b.writeFloat(p.width); b.writeVarInt(p.ticks); }, b -> new CloverDemonIcePayload(b.readVarInt(), b.readByte(), b.readVec3(), b.readVec3(), b.readFloat(), b.readVarInt()));
    @Override public Type<CloverDemonIcePayload> type() { return TYPE; }
    public static void handle(CloverDemonIcePayload packet, IPayloadContext context) { context.enqueueWork(() -> {
        try { Class.forName("net.ixnetix.client.CloverDemonIceEffects").getMethod("receive", CloverDemonIcePayload.class).invoke(null, packet); }
        catch (ReflectiveOperationException error) { IxnetixMod.LOGGER.warn("Demon ice visual", error); }
    }); }
}
