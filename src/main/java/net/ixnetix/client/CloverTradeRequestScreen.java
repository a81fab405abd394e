/*
 * Shows a prompt for an incoming trade request from a named player, with a countdown, and sends
 * the player's answer to the server. Accept, Decline, closing the screen and the countdown
 * reaching zero all go through respond. Its responded flag lets only the first of these send a
 * payload, after which the screen closes.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverTradeActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverTradeRequestScreen extends Screen {
    private static final int PANEL_WIDTH = 270;
    private static final int PANEL_HEIGHT = 104;
    private final String senderName;
    private int expiresInTicks;
    private boolean responded;

    public CloverTradeRequestScreen(String senderName, int expiresInTicks) {
        super(Component.literal("Trade Request"));
        // A null sender is shown as "Player". A negative time is clamped to 0, which makes the
        // first tick decline.
        this.senderName = senderName == null ? "Player" : senderName;
        this.expiresInTicks = Math.max(0, expiresInTicks);
    }

    @Override
    protected void init() {
        int left = width / 2 - PANEL_WIDTH / 2;
        int top = height / 2 - PANEL_HEIGHT / 2;
        addRenderableWidget(Button.builder(Component.literal("Accept"), button -> respond(true))
                .bounds(left + 20, top + 66, 108, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Decline"), button -> respond(false))
                .bounds(left + 142, top + 66, 108, 20)
                .build());
    }

    @Override
    public void tick() {
        super.tick();
        if (expiresInTicks > 0) {
            expiresInTicks--;
        }
        // This check runs after the decrement, so a request with 1 tick left declines on the next
        // tick.
        if (expiresInTicks <= 0 && !responded) {
            respond(false);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x99000000);
        int left = width / 2 - PANEL_WIDTH / 2;
        int top = height / 2 - PANEL_HEIGHT / 2;
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xF0171410);
        graphics.fill(left + 2, top + 2, left + PANEL_WIDTH - 2, top + PANEL_HEIGHT - 2, 0xF02A241B);
        graphics.fill(left + 12, top + 29, left + PANEL_WIDTH - 12, top + 31, 0xFF8A682E);
        graphics.drawCenteredString(font, "Trade Request", width / 2, top + 11, 0xFFFFD45A);
        graphics.drawCenteredString(font, senderName + " wants to trade", width / 2, top + 42, 0xFFF2E5CA);
        // Rounds ticks up to whole seconds at 20 ticks per second: 21 ticks show (21 + 19) / 20 =
        // 2s, 20 ticks show 1s, and 0 ticks show 0s.
        graphics.drawCenteredString(font, Math.max(0, (expiresInTicks + 19) / 20) + "s", width / 2, top + 54, 0xFFBCA982);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty because super.render calls renderBackground, which would otherwise draw over the
     * panel already filled in render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Pressing Escape leads here, so dismissing the prompt counts as a decline.
        if (!responded) {
            respond(false);
        } else {
            Minecraft.getInstance().setScreen(null);
        }
    }

    private void respond(boolean accept) {
        if (responded) {
            return;
        }
        // The flag is set before sending, so a later tick or close cannot send a second answer.
        responded = true;
        // action 0 accepts, 1 declines
        PacketDistributor.sendToServer(new CloverTradeActionPayload(
                accept ? 0 : 1,
                0,
                0,
                ""));
        Minecraft.getInstance().setScreen(null);
    }
}
