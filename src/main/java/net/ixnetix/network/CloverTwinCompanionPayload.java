/*
 * Carries a client request to show, hide or change the form of one of two twin contract
 * companions. aspect chooses the companion and action chooses the change, both sent as VarInts. On
 * the game thread the handler passes the request to CloverTwinContracts, but only for a server
 * player and an aspect of 1 or 2.
 */
package net.ixnetix.network;

import net.ixnetix.ritual.CloverTwinContracts;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTwinCompanionPayload(int aspect, int action) implements CustomPacketPayload {
    /**
     * Action codes. Their values are the wire format, so changing one breaks clients that send the
     * old number.
     */
    public static final int SHOW = 0;
    public static final int HIDE = 1;
    public static final int FAMILIAR = 2;
    public static final int NORMAL = 3;
    public static final Type<CloverTwinCompanionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "twin_companion"));
    /**
     * composite encodes aspect and then action, and rebuilds the record through its canonical
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTwinCompanionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CloverTwinCompanionPayload::aspect,
            ByteBufCodecs.VAR_INT, CloverTwinCompanionPayload::action,
            CloverTwinCompanionPayload::new);

    @Override
    public Type<CloverTwinCompanionPayload> type() {
        return TYPE;
    }

    public static void handle(CloverTwinCompanionPayload request, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The instanceof check skips any context without a server player. Aspects outside 1 to
            // 2 are dropped without a reply.
            if (context.player() instanceof ServerPlayer player &&
                    request.aspect >= 1 && request.aspect <= 2) {
                switch (request.action) {
                    case SHOW -> CloverTwinContracts.setCompanionVisibility(player, request.aspect, true);
                    case HIDE -> CloverTwinContracts.setCompanionVisibility(player, request.aspect, false);
                    // FAMILIAR passes false and NORMAL passes true as the form flag, so the
                    // boolean means normal form.
                    case FAMILIAR -> CloverTwinContracts.setCompanionForm(player, request.aspect, false);
                    case NORMAL -> CloverTwinContracts.setCompanionForm(player, request.aspect, true);
                    // Unknown action codes are ignored, not rejected.
                    default -> {
                    }
                }
            }
        });
    }
}
