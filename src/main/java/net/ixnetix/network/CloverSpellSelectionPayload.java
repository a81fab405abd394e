/*
 * Carries a player's spell choice, given as a magic type number and a spell index, to the
 * server-side magic handler. Both ints travel as varints in the order magicType then spellIndex,
 * and read rebuilds the record in that same order.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSpellSelectionPayload(int magicType, int spellIndex) implements CustomPacketPayload {
    public static final Type<CloverSpellSelectionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_spell_selection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpellSelectionPayload> STREAM_CODEC = StreamCodec.ofMember(CloverSpellSelectionPayload::write, CloverSpellSelectionPayload::read);
    @Override
    public Type<CloverSpellSelectionPayload> type() { return TYPE; }
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeVarInt(magicType); buffer.writeVarInt(spellIndex); }
    private static CloverSpellSelectionPayload read(RegistryFriendlyByteBuf buffer) { return new CloverSpellSelectionPayload(buffer.readVarInt(), buffer.readVarInt()); }
    /**
     * The selection is applied inside enqueueWork on the game thread, for the player that the
     * context associates with this packet.
     */
    public static void handle(CloverSpellSelectionPayload payload, IPayloadContext context) { context.enqueueWork(() -> CloverMagicServerHandler.handleSpellSelection(context.player(), payload.magicType(), payload.spellIndex())); }
}
