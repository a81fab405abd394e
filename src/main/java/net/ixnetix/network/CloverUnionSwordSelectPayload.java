/*
 * Sent from client to server to swap the main hand with one ring slot. The int is a slot position,
 * the value aimedSword returns and swapWithSlot takes.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverUnionSwordSelectPayload(int swordIndex) implements CustomPacketPayload {
    public static final Type<CloverUnionSwordSelectPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "union_sword_select"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverUnionSwordSelectPayload> STREAM_CODEC = StreamCodec.ofMember(CloverUnionSwordSelectPayload::write, CloverUnionSwordSelectPayload::read);

    @Override
    public Type<CloverUnionSwordSelectPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(swordIndex);
    }

    private static CloverUnionSwordSelectPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverUnionSwordSelectPayload(buffer.readVarInt());
    }

    /**
     * Checks run on the main thread in order: server player, active union, range, then aim; any
     * failure drops the request with no reply.
     */
    public static void handle(CloverUnionSwordSelectPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) return;
            if (payload.swordIndex() < 0 || payload.swordIndex() >= CloverUnionSwordRing.SWORD_COUNT) return;
            // The server only accepts the sword the player is actually looking at
            if (CloverUnionSwordRing.aimedSword(player) != payload.swordIndex()) return;
            CloverUnionSwordRing.swapWithSlot(player, payload.swordIndex());
        });
    }
}
