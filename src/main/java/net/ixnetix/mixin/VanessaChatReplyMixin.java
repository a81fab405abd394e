/*
 * Intercepts chat clicks whose CHANGE_PAGE value starts with the cloak-offer prefix. A valid yes
 * or no answer with a UUID token becomes a reply payload sent to the server. All other clicks are
 * left to vanilla handling.
 */
package net.ixnetix.mixin;

import java.util.UUID;

import net.ixnetix.network.CloverCloakReplyPayload;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class VanessaChatReplyMixin {
    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void ixnetix$cloakReply(Style style, CallbackInfoReturnable<Boolean> ci) {
        if (style == null) {
            return;
        }
        ClickEvent click = style.getClickEvent();
        if (click == null || click.getAction() != ClickEvent.Action.CHANGE_PAGE
                || !click.getValue().startsWith("ixnetix:cloak_offer:")) {
            return;
        }
        // The click is claimed before parsing, so even a malformed prefixed value never falls
        // through to vanilla page-change handling.
        ci.setReturnValue(true);
        // The limit of 4 keeps any further colons in the token part. Example:
        // "ixnetix:cloak_offer:yes:<uuid>" splits into ixnetix, cloak_offer, yes, <uuid>.
        String[] parts = click.getValue().split(":", 4);
        // A third part other than yes or no, or too few parts, sends nothing.
        if (parts.length != 4 || (!parts[2].equals("yes") && !parts[2].equals("no"))) {
            return;
        }
        try {
            // UUID.fromString throws IllegalArgumentException for a bad token, so the payload is
            // only sent when the token parses.
            UUID token = UUID.fromString(parts[3]);
            PacketDistributor.sendToServer(
                    new CloverCloakReplyPayload(token, parts[2].equals("yes")));
        } catch (IllegalArgumentException ignored) {
            // Malformed chat events are harmless and deliberately inert.
        }
    }
}
