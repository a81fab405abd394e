/*
 * Keeps a client-side map from trap owner UUID to the game time at which that owner's traps stop
 * being shown. Packets set or clear entries through update, visible answers per trap, and the
 * client tick drops lapsed entries. All three first call refresh, so state never outlives the
 * level it was recorded in.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.network.CloverTrapRevealPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverTrapRevealState {
    private static final Map<UUID, Long> EXPIRES = new HashMap<>();
    private static ClientLevel level;
    /**
     * Wipes the map whenever the client level instance changes, including to null, so game times
     * from a previous world are never compared with the new one.
     */
    private static void refresh() { ClientLevel current = Minecraft.getInstance().level; if (level != current) { EXPIRES.clear(); level = current; } }
    /**
     * Zero or negative ticks remove the owner. Otherwise the reveal is capped at 15 ticks: at game
     * time 100, a payload of 40 ticks expires at 115.
     */
    public static void update(CloverTrapRevealPayload p) { refresh(); if (level == null) return; if (p.ticks() <= 0) EXPIRES.remove(p.owner()); else EXPIRES.put(p.owner(), level.getGameTime() + Math.min(15, p.ticks())); }
    /**
     * The local player's own traps are always visible. Any other owner's trap is shown only while
     * its expiry is later than the current game time.
     */
    public static boolean visible(TrapSpellEntity trap) { refresh(); return level != null && trap.ownerUuid().map(id -> (Minecraft.getInstance().player != null && id.equals(Minecraft.getInstance().player.getUUID())) || EXPIRES.getOrDefault(id, 0L) > level.getGameTime()).orElse(false); }
    @SubscribeEvent public static void tick(ClientTickEvent.Post e) { refresh(); if (level != null) EXPIRES.values().removeIf(t -> t <= level.getGameTime()); }
}
