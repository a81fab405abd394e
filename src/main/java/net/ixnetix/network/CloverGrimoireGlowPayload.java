/*
 * Carries one on/off flag. On receipt, handle queues work that applies it as the four-leaf glow
 * setting of the player taken from the handling context.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverGrimoireGlowPayload(boolean enabled) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverGrimoireGlowPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_glow"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireGlowPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverGrimoireGlowPayload::write, CloverGrimoireGlowPayload::read);

    @Override public CustomPacketPayload.Type<CloverGrimoireGlowPayload> type() { return TYPE; }
    /**
     * The only field is one boolean, written as one byte.
     */
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeBoolean(enabled); }
    private static CloverGrimoireGlowPayload read(RegistryFriendlyByteBuf buffer) { return new CloverGrimoireGlowPayload(buffer.readBoolean()); }

    public static void handle(CloverGrimoireGlowPayload payload, IPayloadContext context) {
        // enqueueWork moves the change off the network thread. Without it, player state would be
        // changed from that thread.
        context.enqueueWork(() -> CloverGrimoireSlotHandler.setFourLeafGlowEnabled(context.player(), payload.enabled()));
    }
}
