/*
 * Carries an int mask in a record payload identified by "ixnetix:demon_slasher_filter", encoded
 * the same way as the open payload. On receipt it stores the mask against the sending server-side
 * player through CloverDemonSlasherFilterData.setMask.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDemonSlasherFilterPayload(int mask) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverDemonSlasherFilterPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "demon_slasher_filter"));
    /**
     * Mask bytes are a single VarInt in both directions, so a change to write needs the matching
     * change to read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDemonSlasherFilterPayload> STREAM_CODEC = StreamCodec.ofMember((message, buffer) -> message.write(buffer), CloverDemonSlasherFilterPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverDemonSlasherFilterPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.mask);
    }

    private static CloverDemonSlasherFilterPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverDemonSlasherFilterPayload(buffer.readVarInt());
    }

    public static void handle(CloverDemonSlasherFilterPayload message, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The player is read inside the queued task, so the store happens on the main game
            // thread.
            Player sender = context.player();
            // When the context player is not a ServerPlayer, for example null, the update is
            // skipped silently.
            if (sender instanceof ServerPlayer player) {
                CloverDemonSlasherFilterData.setMask(player, message.mask());
            }
        });
    }
}
