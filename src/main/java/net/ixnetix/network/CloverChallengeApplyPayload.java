/*
 * Sends one challenge choice as a single VarInt. On receipt, the handler passes the player from
 * the context and that number to CloverChallengeServerHandler.applyWorldCreationChoice.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverChallengeApplyPayload(int challenge) implements CustomPacketPayload {
    public static final Type<CloverChallengeApplyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_challenge_apply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverChallengeApplyPayload> STREAM_CODEC = StreamCodec.ofMember((pkt, b) -> pkt.write((RegistryFriendlyByteBuf) b), b -> read((RegistryFriendlyByteBuf) b));
    @Override
    public Type<CloverChallengeApplyPayload> type() { return TYPE; }
    /**
     * read takes exactly one VarInt back, so these two methods must change together.
     */
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeVarInt(challenge); }
    private static CloverChallengeApplyPayload read(RegistryFriendlyByteBuf buffer) { return new CloverChallengeApplyPayload(buffer.readVarInt()); }
    public static void handle(CloverChallengeApplyPayload packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main thread. context.player()
        // gives the player tied to the connection that sent the packet.
        context.enqueueWork(() -> CloverChallengeServerHandler.applyWorldCreationChoice(context.player(), packet.challenge()));
    }
}
