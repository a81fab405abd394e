/*
 * Carries a quest number and an action code from client to server as two var-ints, written and
 * read in that order. On receipt, the game thread runs CloverQuestServerHandler.handleAction with
 * the sending player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverQuestActionPayload(int quest, int action) implements CustomPacketPayload {
    public static final Type<CloverQuestActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_quest_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverQuestActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverQuestActionPayload::write, CloverQuestActionPayload::read);

    @Override
    public Type<CloverQuestActionPayload> type() { return TYPE; }
    /**
     * read must take fields in the same order write puts them, or quest and action would swap
     * silently.
     */
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeVarInt(quest); buffer.writeVarInt(action); }
    private static CloverQuestActionPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverQuestActionPayload(buffer.readVarInt(), buffer.readVarInt());
    }
    /**
     * enqueueWork moves the call to the game thread, so the handler can change player progression
     * state there; context.player() is passed as is, and the handler checks its type.
     */
    public static void handle(CloverQuestActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CloverQuestServerHandler.handleAction(context.player(), payload.quest(), payload.action()));
    }
}
