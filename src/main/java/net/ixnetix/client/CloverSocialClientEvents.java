/*
 * Shows party and social data received as a JSON object in CloverSocialPanel.state on the client.
 * The state is replaced with an empty object on both login and logout, so data from a previous
 * connection never carries over. Name tags gain a gold bracketed title when the entity's UUID
 * appears under "nameTitles". After the normal GUI renders, a scalable party list is drawn from
 * "members", showing health or "offline" for each member, with an optional "ping" line below.
 */
package net.ixnetix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSocialClientEvents {
    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn e) {
        CloverSocialPanel.state = new JsonObject();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        CloverSocialPanel.state = new JsonObject();
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent e) {
        JsonObject s = CloverSocialPanel.state;
        if (!s.has("nameTitles")) return;
        JsonObject titles = s.getAsJsonObject("nameTitles");
        String id = e.getEntity().getUUID().toString();
        // The title goes in front of a copy of the existing content, so other changes to the name
        // tag are kept.
        if (titles.has(id))
            e.setContent(Component.empty()
                    .append(Component.literal("[" + titles.get(id).getAsString() + "] ")
                            .withStyle(ChatFormatting.GOLD))
                    .append(e.getContent().copy()));
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject s = CloverSocialPanel.state;
        // The list is hidden when there is no player, when the GUI is hidden, or when any screen
        // is open, so it never covers menus.
        if (mc.player == null || mc.options.hideGui || mc.screen != null || !s.has("members")) return;
        JsonArray members = s.getAsJsonArray("members");
        if (members.size() == 0) return;
        GuiGraphics g = e.getGuiGraphics();
        // The default position is 153 px from the right edge and 28 px down; the settings may move
        // or scale it, and drawing then uses local coordinates from (0,0).
        var pos = CloverClientSettings.position(CloverClientSettings.HudElement.PARTY, g.guiWidth() - 153, 28);
        g.pose().pushPose();
        g.pose().translate(pos.x(), pos.y(), 0.0F);
        float scale = CloverClientSettings.scale(CloverClientSettings.HudElement.PARTY);
        g.pose().scale(scale, scale, 1.0F);
        int x = 0, y = 0;
        // The background height is 13 px for the header plus 13 px for each member; for 3 members
        // it spans −4 to 52.
        g.fill(x - 4, y - 4, x + 149, y + 13 + members.size() * 13, 0x990D1722);
        g.drawString(mc.font, "Party", x, y, 0xFFFFD37A);
        y += 14;
        for (JsonElement el : members) {
            JsonObject m = el.getAsJsonObject();
            String clip = m.get("name").getAsString() + (m.get("online").getAsBoolean()
                    ? "  " + m.get("health").getAsString() + "/" + m.get("maxHealth").getAsString()
                    : "  offline");
            // Each row is cut to 143 px so it stays inside the 149 px background.
            g.drawString(mc.font, mc.font.plainSubstrByWidth(clip, 143), x, y, 0xFFAAF0D0);
            y += 13;
        }
        // The ping line is placed 5 px below the last row and may run wider (220 px) than the
        // background.
        if (s.has("ping")) g.drawString(mc.font, mc.font.plainSubstrByWidth(s.get("ping").getAsString(), 220), x, y + 5, 0xFFFFD37A);
        g.pose().popPose();
    }
}
