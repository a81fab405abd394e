/*
 * Carries the client's Wizard Emperor on/off choice to the server as a one-boolean payload. The
 * server handler then passes it to CloverWizardEmperorServerHandler.menuAction for the sending
 * player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverWizardEmperorAction(boolean enabled) implements CustomPacketPayload {

    public static final Type<CloverWizardEmperorAction> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:wizard_emperor_action")
    );
    /**
     * The wire form is a single boolean, written and read in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverWizardEmperorAction> CODEC = StreamCodec.ofMember(
            (action, buffer) -> buffer.writeBoolean(action.enabled),
            buffer -> new CloverWizardEmperorAction(buffer.readBoolean())
    );

    @Override
    public Type<CloverWizardEmperorAction> type() {
        return TYPE;
    }

    public static void handle(CloverWizardEmperorAction action, IPayloadContext context) {
        // The handler defers the work to the main thread so that the player's data is only changed
        // there; the ServerPlayer pattern check skips contexts with no server-side player.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                CloverWizardEmperorServerHandler.menuAction(player, action.enabled);
            }
        });
    }
}
