/*
 * Sends a player UUID and an animation JSON string to the client, which plays that animation for
 * that player. write and read mirror each other field for field. handle runs on the main thread
 * only on the client, and looks up and invokes the client handler by name.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDebugAnimationPlayPayload(UUID playerId, String animationJson) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverDebugAnimationPlayPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
            "ixnetix", "clover_debug_animation_play"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDebugAnimationPlayPayload> STREAM_CODEC =
        StreamCodec.ofMember(CloverDebugAnimationPlayPayload::write, CloverDebugAnimationPlayPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverDebugAnimationPlayPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        // The string is capped at 32767 characters; a longer JSON causes an encoding error instead
        // of being truncated.
        buffer.writeUtf(this.animationJson, 32767);
    }

    private static CloverDebugAnimationPlayPayload read(RegistryFriendlyByteBuf buffer) {
        // The read limit matches the write limit, so any string that write accepts is also
        // accepted here.
        return new CloverDebugAnimationPlayPayload(buffer.readUUID(), buffer.readUtf(32767));
    }

    public static void handle(CloverDebugAnimationPlayPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                // The lookup needs a public static handle method that takes exactly this payload
                // type. invoke passes null as its receiver because that method is static.
                Class.forName("net.ixnetix.network.CloverDebugAnimationPlayClientHandler")
                    .getMethod("handle", CloverDebugAnimationPlayPayload.class)
                    .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn(
                    "Failed to handle Black Clover debug animation play packet", exception);
            }
        });
    }
}
