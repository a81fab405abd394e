/*
 * Shows a yes/no pact prompt whose answer is sent to the server as a CloverPactResponse before the
 * screen closes. The prompt does not pause the game, and it closes itself once the level is gone
 * or game time reaches the expiry tick passed to open.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverPactResponse;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Non-pausing pact prompt that closes itself once the offer expires.
 */
public final class CloverLeviathanPactScreen extends ConfirmScreen {
    private final long expiresAt;

    private CloverLeviathanPactScreen(long expiresAt) {
        // Sends only while a connection exists, so answering after a disconnect just closes the
        // screen.
        super(accepted -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getConnection() != null)
                PacketDistributor.sendToServer(new CloverPactResponse(accepted));
            minecraft.setScreen(null);
        }, Component.literal("Leviathan's Pact").withStyle(ChatFormatting.AQUA),
                Component.literal("The Sea God offers to bond with you. Accept to gain Leviathan's Water Magic. With Valkyrie Dress, the bond also unlocks Dragon Form."),
                Component.literal("Accept pact"), Component.literal("Decline"));
        this.expiresAt = expiresAt;
    }

    public static void open(long expiresAt) {
        Minecraft.getInstance().setScreen(new CloverLeviathanPactScreen(expiresAt));
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xF5081924, 0xF9030D17);
    }

    @Override
    public void tick() {
        super.tick();
        // Checked every tick; closing here sends no response, so an expired offer simply
        // disappears.
        if (minecraft.level == null || minecraft.level.getGameTime() >= expiresAt) minecraft.setScreen(null);
    }
}
