/*
 * Carries the network ids of a target and a caster, written in that order as var-ints. On receipt,
 * the handler queues CloverSoulRecallEffects.start with both ids as work for the game thread.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverSoulRecallEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSoulRecallPayload(int target, int caster) implements CustomPacketPayload {

    public static final Type<CloverSoulRecallPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "recall_soul"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSoulRecallPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CloverSoulRecallPayload::target,
            ByteBufCodecs.VAR_INT, CloverSoulRecallPayload::caster,
            CloverSoulRecallPayload::new);

    @Override
    public Type<CloverSoulRecallPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork hands the call to the main thread instead of running it on the network thread.
     */
    public static void handle(CloverSoulRecallPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CloverSoulRecallEffects.start(
                payload.target(), payload.caster()));
    }
}
