/*
 * Tracks per-player Hellfire heat sent by the server and turns it into client visuals: a meter
 * value, body tint and flame colour for renderers, orbiting ember particles each tick, and a HUD
 * bar for the local player. update is the only writer of HEAT. Every reader goes through meter or
 * active, which first map the player id through CloverPuppetAvatarClient.effectOwner. Logging out
 * empties the map.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverCalidusBrachiumServerHandler;
import net.ixnetix.network.CloverHellfireSyncPayload;
import net.ixnetix.transformation.CloverHellfirePalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverHellfireEffects {
    /**
     * Heat per player, clamped to 0..3000; a player counts as active only while present here.
     */
    private static final Map<UUID, Integer> HEAT = new HashMap<>();

    private CloverHellfireEffects() {}

    public static void update(CloverHellfireSyncPayload payload) {
        // A negative heat means the effect ended, so the entry is removed. For the local player,
        // the raw heat is also mirrored into persistent data, with doomed set above 2000 heat.
        if (payload.heat() < 0) HEAT.remove(payload.playerId());
        else HEAT.put(payload.playerId(), Math.clamp(payload.heat(), 0, 3000));
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.getUUID().equals(payload.playerId())) {
            local.getPersistentData().putInt("ixnetix_hellfire_heat", Math.max(0, payload.heat()));
            local.getPersistentData().putBoolean("ixnetix_hellfire_doomed", payload.heat() > 2000);
        }
    }

    public static boolean active(UUID playerId) { return HEAT.containsKey(CloverPuppetAvatarClient.effectOwner(playerId)); }
    /**
     * Dividing heat by 20 gives a 0..150 scale: 2000 heat is 100, the HUD danger point, and 3000
     * is 150.
     */
    public static float meter(UUID playerId) { return HEAT.getOrDefault(CloverPuppetAvatarClient.effectOwner(playerId), 0) / 20.0f; }

    public static int tint(UUID playerId, float ticks) {
        float normalized = meter(playerId) / 150.0f;
        // Alpha example: meter 75 gives normalized 0.5 and alpha 167.5 plus a pulse of up to 14
        // either way, so it stays within 131..204 and fits the top byte.
        int alpha = (int) (145.0f + normalized * 45.0f + Math.sin(ticks * 0.18) * 14.0);
        return (alpha << 24) | flameColor(playerId);
    }

    public static boolean soul(UUID playerId) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && CloverCalidusBrachiumServerHandler.isSoulFlame(level.getPlayerByUUID(playerId));
    }

    public static int flameColor(UUID playerId) { return CloverHellfirePalette.color(meter(playerId)); }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { HEAT.clear(); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        for (AbstractClientPlayer player : mc.level.players()) {
            // Spawns only on every third tick of each player's own tickCount and within 64 blocks
            // of the local player. It skips the local player while the camera is first-person.
            if (!active(player.getUUID()) || !player.isAlive() || player.isInvisible()
                    || player.tickCount % 3 != 0 || mc.player != null && player.distanceToSqr(mc.player) > 64 * 64.0
                        || player == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            float strength = meter(player.getUUID()) / 150.0f;
            // One to four embers: strength 1 at meter 150 gives 1 + 3.
            int count = 1 + (int) (strength * 3.0f);
            for (int i = 0; i < count; i++) {
                // Embers sit on a circle that rotates with tickCount, spaced 2.4 radians apart at
                // a random height along the bounding box, and drift upward faster with strength.
                double angle = player.tickCount * 0.18 + i * 2.4;
                double radius = 0.28 + strength * 0.12;
                mc.level.addParticle(CloverHellfirePalette.embers(meter(player.getUUID())),
                        player.getX() + Math.cos(angle) * radius, player.getY() + mc.level.random.nextDouble() * player.getBbHeight(),
                        player.getZ() + Math.sin(angle) * radius, 0.0, 0.025 + strength * 0.035, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !active(mc.player.getUUID())) return;
        GuiGraphics g = event.getGuiGraphics();
        float meter = meter(mc.player.getUUID());
        boolean doomed = meter > 100.0f;
        int x = Math.max(8, g.guiWidth() - 186), y = 82, color = doomed ? 0xFFFF3535 : 0xFFFF962F;
        g.fill(x - 5, y - 15, x + 175, y + 14, 0xBD140707);
        g.drawString(mc.font, "Hellfire Meter", x, y - 11, color, true);
        String value = (doomed ? "DANGER " : "") + (int) Math.ceil(meter) + "%";
        g.drawString(mc.font, value, x + 170 - mc.font.width(value), y - 11, color, true);
        g.fill(x, y, x + 170, y + 9, 0xFF431619);
        // The bar's 168 inner pixels map to meter 0..150, so meter 100 fills 112 pixels and ends
        // at x+113, where the danger marker is drawn.
        int fill = Math.round(168.0f * meter / 150.0f);
        int flame = CloverHellfirePalette.color(meter);
        g.fill(x + 1, y + 1, x + 1 + fill, y + 8, 0xFF000000 | flame);
        // Marks the 100% danger threshold.
        g.fill(x + 113, y - 1, x + 114, y + 10, doomed ? 0xFFFFFFFF : 0xFFFFAF63);
    }
}
