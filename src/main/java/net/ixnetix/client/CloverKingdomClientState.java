/*
 * Keeps the latest kingdom payload from the server in a static field and draws a centered label
 * from it on the HUD. Inside the dungeon dimension the dungeon timer replaces the territory label.
 * Logging in or out clears the payload, so a territory from one session never appears in the next.
 */
package net.ixnetix.client;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.network.CloverKingdomPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverKingdomClientState {
    /**
     * Null until the first payload arrives and again after each login or logout.
     */
    private static CloverKingdomPayload state;

    public static void update(CloverKingdomPayload payload) {
        state = payload;
    }

    public static CloverKingdomPayload state() {
        return state;
    }

    public static void clear() {
        state = null;
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.screen != null) {
            return;
        }

        // In the dungeon the timer supplies both text and color. Elsewhere the label is the
        // territory, plus " | region" only when the region is non-empty.
        boolean dungeon = mc.player.level().dimension() == CloverDungeon.DIMENSION;
        String label = dungeon ? CloverDungeonTimer.label()
                : state == null ? null
                : state.territory() + (state.region().isEmpty() ? "" : " | " + state.region());
        if (label == null) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        int x = (g.guiWidth() - mc.font.width(label)) / 2;
        // Moves down to y 38 while the lock overlay is active, apparently to avoid overlapping it.
        int y = CloverLiebeLock.active() ? 38 : 8;
        // Translucent backing box with six pixels of padding on each side and 14 pixels tall.
        g.fill(x - 6, y - 3, x + mc.font.width(label) + 6, y + 11, 0x99000000);
        g.drawString(mc.font, label, x, y, dungeon ? CloverDungeonTimer.color() : 0xFFE8D9AC);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }
}
