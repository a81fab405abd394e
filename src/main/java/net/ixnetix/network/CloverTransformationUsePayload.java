/*
 * Carries a client request to use a clover transformation, as an int transformation number and a
 * flag asking for its animation to be replayed, to the server. The codec writes the number as a
 * VarInt followed by the flag. The handler passes both values to
 * CloverTransformationServerHandler.handleUse on the game thread.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTransformationUsePayload(int transformation, boolean replayAnimation) implements CustomPacketPayload {
    /**
     * Shorthand for a use without an animation replay.
     */
    public CloverTransformationUsePayload(int transformation) {
        this(transformation, false);
    }

    public static final Type<CloverTransformationUsePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_transformation_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTransformationUsePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverTransformationUsePayload::write, CloverTransformationUsePayload::read);

    @Override
    public Type<CloverTransformationUsePayload> type() {
        return TYPE;
    }

    /**
     * Field order here must match read: the VarInt first, then the boolean.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(transformation);
        buffer.writeBoolean(replayAnimation);
    }

    private static CloverTransformationUsePayload read(RegistryFriendlyByteBuf buffer) {
        int transformation = buffer.readVarInt();
        // If the buffer ends after the VarInt, the flag reads as false instead of throwing, so a
        // payload without the trailing byte still decodes.
        return new CloverTransformationUsePayload(transformation, buffer.isReadable() && buffer.readBoolean());
    }

    /**
     * enqueueWork moves the call off the network thread, so handleUse runs where it may touch the
     * player and world.
     */
    public static void handle(CloverTransformationUsePayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                CloverTransformationServerHandler.handleUse(context.player(), payload.transformation(), payload.replayAnimation()));
    }
}
