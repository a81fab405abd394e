/*
 * Carries a player's yes or no answer to a cloak offer, identified by UUID, from client to server,
 * where the merchant's respond method handles it on the main thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.merchant.CloverVanessaShop;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCloakReplyPayload(UUID offer, boolean accepted) implements CustomPacketPayload {
    public static final Type<CloverCloakReplyPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:cloak_offer_reply"));
    /**
     * The encoder writes the UUID and then the boolean, and the decoder reads them back in that
     * same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCloakReplyPayload> STREAM_CODEC =
        StreamCodec.of((buf, reply) -> { buf.writeUUID(reply.offer); buf.writeBoolean(reply.accepted); },
            buf -> new CloverCloakReplyPayload(buf.readUUID(), buf.readBoolean()));
    @Override public Type<CloverCloakReplyPayload> type() { return TYPE; }
    /**
     * Acts only when the sender is a ServerPlayer; otherwise the reply is dropped.
     */
    public static void handle(CloverCloakReplyPayload p, IPayloadContext c) { c.enqueueWork(() -> { Player sender = c.player(); if (sender instanceof ServerPlayer player) CloverVanessaShop.respond(player, p.offer, p.accepted); }); }
}
