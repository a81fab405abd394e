/*
 * Defines three payloads: one carries a regalia form to the client, where CloverBarrierForms
 * receives it. The other two are client requests, a numeric choice and a pickup by UUID, each
 * passed to server logic on the main thread when the sender is a ServerPlayer.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverBarrierForms;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Regalia form state sent to the client, plus the pickup and choice requests sent to the server. */
public record CloverRegaliaPayload(CloverRegalia.Form form) implements CustomPacketPayload {
    public static final Type<CloverRegaliaPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:regalia_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverRegaliaPayload> CODEC =
            StreamCodec.ofMember((p, b) -> { b.writeEnum(p.form); b.writeBoolean(false); }, b -> {
                CloverRegalia.Form form = b.readEnum(CloverRegalia.Form.class); b.readBoolean();
                return new CloverRegaliaPayload(form); });

    @Override public Type<CloverRegaliaPayload> type() { return TYPE; }
    public static void handle(CloverRegaliaPayload p, IPayloadContext c) {
        // Applied on the main thread rather than the network thread.
        c.enqueueWork(() -> CloverBarrierForms.receive(p));
    }

    public record Choose(int choice) implements CustomPacketPayload {
        public static final Type<Choose> TYPE = new Type<>(ResourceLocation.parse("ixnetix:regalia_choose"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choose> CODEC =
                StreamCodec.ofMember((p, b) -> b.writeVarInt(p.choice), b -> new Choose(b.readVarInt()));
        @Override public Type<Choose> type() { return TYPE; }
        public static void handle(Choose p, IPayloadContext c) {
            // Acts only for a ServerPlayer sender and passes the choice value through unchanged.
            c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) CloverRegalia.choose(player, p.choice); });
        }
    }

    public record Pickup(UUID id) implements CustomPacketPayload {
        public static final Type<Pickup> TYPE = new Type<>(ResourceLocation.parse("ixnetix:regalia_pickup"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Pickup> CODEC =
                StreamCodec.ofMember((p, b) -> b.writeUUID(p.id), b -> new Pickup(b.readUUID()));
        @Override public Type<Pickup> type() { return TYPE; }
        public static void handle(Pickup p, IPayloadContext c) {
            // Passes the UUID as sent to CloverRegaliaWeapons.pickup for the sending player.
            c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) CloverRegaliaWeapons.pickup(player, p.id); });
        }
    }
}
