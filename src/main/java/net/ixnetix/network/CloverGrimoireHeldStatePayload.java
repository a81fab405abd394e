/*
 * Carries one flag saying whether the virtual grimoire is selected. On receipt, handle queues work
 * that stores the flag on the player taken from the handling context, through the slot handler.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverGrimoireHeldStatePayload(boolean selected) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverGrimoireHeldStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_held_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireHeldStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverGrimoireHeldStatePayload::write, CloverGrimoireHeldStatePayload::read);

    @Override public CustomPacketPayload.Type<CloverGrimoireHeldStatePayload> type() { return TYPE; }
    /**
     * The whole payload is one boolean byte, so write and read only need to agree on that one
     * field.
     */
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeBoolean(selected); }
    private static CloverGrimoireHeldStatePayload read(RegistryFriendlyByteBuf buffer) { return new CloverGrimoireHeldStatePayload(buffer.readBoolean()); }
    public static void handle(CloverGrimoireHeldStatePayload payload, IPayloadContext context) {
        // The setter runs on the main thread through enqueueWork, never on the network thread that
        // decoded the packet.
        context.enqueueWork(() -> CloverGrimoireSlotHandler.setVirtualGrimoireSelected(context.player(), payload.selected()));
    }
}
