/*
 * Sends a player's chosen squad number from client to server as a single varint. On the server it
 * hands the choice to CloverEntranceExamServerHandler on the main thread, together with the
 * sending player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverEntranceExamSquadChoicePayload(int squad) implements CustomPacketPayload {
    public static final Type<CloverEntranceExamSquadChoicePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "entrance_exam_squad_choice")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverEntranceExamSquadChoicePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverEntranceExamSquadChoicePayload::write, CloverEntranceExamSquadChoicePayload::read);

    @Override
    public Type<CloverEntranceExamSquadChoicePayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A varint takes one byte for values 0 to 127, so a small squad index costs one byte on
        // the wire.
        buffer.writeVarInt(squad);
    }

    private static CloverEntranceExamSquadChoicePayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverEntranceExamSquadChoicePayload(buffer.readVarInt());
    }

    public static void handle(CloverEntranceExamSquadChoicePayload payload, IPayloadContext context) {
        // context.player() is read inside the queued task, so the handler runs on the main thread
        // rather than the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // The choice is forwarded only when the sender is a ServerPlayer; for any other player
            // type the payload is dropped silently.
            if (player instanceof ServerPlayer serverPlayer) {
                CloverEntranceExamServerHandler.handleSquadChoice(serverPlayer, payload.squad);
            }
        });
    }
}
