package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Devil binding ritual scene on the client: action 1 starts the scene, 0 ends it and 2 opens the
 * bond screen once the contract is made.
 */
public record CloverRitualScenePayload(int action) implements CustomPacketPayload {
    public static final Type<CloverRitualScenePayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:ritual_scene"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverRitualScenePayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> b.writeVarInt(p.action), b -> new CloverRitualScenePayload(b.readVarInt()));

    @Override
    public Type<CloverRitualScenePayload> type() {
        return TYPE;
    }

    public static void handle(CloverRitualScenePayload payload, IPayloadContext context) {
        // The client class is found by name, so this record never refers to it directly.
        context.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverRitualScene")
                        .getMethod("receive", int.class)
                        .invoke(null, payload.action);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Ritual scene sync failed", e);
            }
        });
    }
}
