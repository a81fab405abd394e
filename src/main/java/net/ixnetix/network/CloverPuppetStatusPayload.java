/*
 * Packet handled on the client that carries a puppet spell status snapshot. It holds the spell and
 * magic names, a remaining count, a details string, cast progress, mana against its maximum, an
 * anti-magic flag, charge ticks, and an output value with its cap. The codec writes the fields in
 * a fixed order, and the reader lambda reads them back in that same order.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverPuppetBloodflowClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverPuppetStatusPayload(String spell, String magic, int remaining, String details,
                                        int castRemaining, int castTotal, int mana, int maximum,
                                        boolean antiMagic, int chargeTicks, double output, double outputCap) implements CustomPacketPayload {
    public static final Type<CloverPuppetStatusPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:puppet_status"));
    /**
     * The reader must mirror this write order exactly. writeUtf rejects strings longer than the
     * given limit, so a spell or details string over 256 characters, or a magic name over 128,
     * fails encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverPuppetStatusPayload> STREAM_CODEC = StreamCodec.ofMember((p, b) -> {
        b.writeUtf(p.spell, 256);
        b.writeUtf(p.magic, 128);
        b.writeVarInt(p.remaining);
        b.writeUtf(p.details, 256);
        b.writeVarInt(p.castRemaining);
        b.writeVarInt(p.castTotal);
        b.writeVarInt(p.mana);
        b.writeVarInt(p.maximum);
        b.writeBoolean(p.antiMagic);
        b.writeVarInt(p.chargeTicks);
        b.writeDouble(p.output);
        b.writeDouble(p.outputCap);
    }, b -> new CloverPuppetStatusPayload(b.readUtf(256), b.readUtf(128), b.readVarInt(), b.readUtf(256),
            b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readVarInt(),
            b.readDouble(), b.readDouble()));
    @Override public Type<CloverPuppetStatusPayload> type() { return TYPE; }
    /**
     * enqueueWork defers the client status update to the main game thread instead of running it on
     * the network thread.
     */
    public static void handle(CloverPuppetStatusPayload p, IPayloadContext c) { c.enqueueWork(() -> CloverPuppetBloodflowClient.status(p)); }
}
