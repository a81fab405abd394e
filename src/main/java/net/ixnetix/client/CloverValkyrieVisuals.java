/*
 * Tracks, per player UUID, the game time of the last "active" Valkyrie payload. A player counts as
 * active for 30 ticks after that, so the state lapses unless it is refreshed. While active with an
 * empty main hand, a left click on empty air sends a Thrust request to the server. Each client
 * tick draws splash particles around every active player, and logout clears all state.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverValkyriePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverValkyrieVisuals {
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();
    public static boolean seenOverlay;
    /**
     * Mermaid payloads are ignored here. An active payload stamps the current game time, and an
     * inactive one removes the entry at once.
     */
    public static void update(CloverValkyriePayload p) { if (p.mermaid()) return; ClientLevel l = Minecraft.getInstance().level; if (l == null) return; if (p.active()) ACTIVE.put(p.owner(), l.getGameTime()); else ACTIVE.remove(p.owner()); }
    /**
     * A stamp made at game time 200 counts through 229 and lapses at 230. Lapsed entries stay in
     * the map until an inactive payload or logout removes them.
     */
    public static boolean active(UUID id) { ClientLevel l = Minecraft.getInstance().level; return l != null && ACTIVE.containsKey(id) && l.getGameTime() - ACTIVE.get(id) < 30; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { ACTIVE.clear(); seenOverlay = false; }
    @SubscribeEvent public static void click(PlayerInteractEvent.LeftClickEmpty e) { if (active(e.getEntity().getUUID()) && e.getEntity().getMainHandItem().isEmpty()) PacketDistributor.sendToServer(new CloverValkyriePayload.Thrust()); }
    /**
     * On even ticks, two particles sit opposite each other on a 0.45-block circle, their angle
     * advancing 0.19 rad per tick. Their height climbs from 0.2 to about 1.73 blocks over a
     * 24-tick cycle, then restarts.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post e) { Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return; for (AbstractClientPlayer p : mc.level.players()) if (active(p.getUUID()) && p.tickCount % 2 == 0) { double t = p.tickCount * 0.19D; for (int i = 0; i < 2; i++) { double a = t + i * Math.PI; mc.level.addParticle(ParticleTypes.SPLASH, p.getX() + Math.cos(a) * .45D, p.getY() + .2D + (p.tickCount % 24) / 15.0D, p.getZ() + Math.sin(a) * .45D, 0.0D, .035D, 0.0D); } } }
}
