/*
 * Fires a volley of Lightless Slash blades on a server timer. `cast` stores one Volley record per
 * player and fires the first blade at once. The server tick then calls `tickVolley` for each
 * active volley; it fires when game time reaches `nextTick` and replaces the record with the next
 * shot index and a time three ticks later. After shot index 11 the record is removed, and it is
 * dropped early when the player becomes invalid, leaves slash magic or is power-locked.
 */
package net.ixnetix.network;

import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-timed volley of twelve Lightless Slash blades, one every three ticks. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverLunaticSlashHandler {
    /**
     * The record never changes, so each shot puts a new one in the map; `hit` is 2.5 × dark
     * strength, computed once at cast.
     */
    private record Volley(net.minecraft.server.level.ServerPlayer player,
            net.minecraft.server.level.ServerLevel level,
            float damage, float speed, float charge, float hit, int nextShot, long nextTick) {}
    private static final java.util.Map<java.util.UUID, Volley> ACTIVE = new java.util.HashMap<>();

    /**
     * Replaces any volley the player already has, restarting at shot 0; `nextTick` is the current
     * time, so the immediate `tickVolley` call fires.
     */
    public static void cast(net.minecraft.server.level.ServerPlayer p, float damage,
            float speed, float charge) {
        ACTIVE.put(p.getUUID(), new Volley(p, p.serverLevel(), damage, speed, charge, 2.5F
                * CloverDarkDamage.strength(p,
                CloverMagicData.findMagicType("slash"), CloverMagicData
                .findSpell(CloverMagicData.findMagicType("slash"),
                        "Death Scythe: Lunatic Slash"), charge), 0, p.serverLevel().getGameTime()));
        tickVolley(p);
    }

    public static boolean active(net.minecraft.server.level.ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    public static void tickVolley(net.minecraft.server.level.ServerPlayer p) {
        Volley v = ACTIVE.get(p.getUUID());
        if (v == null) return;
        // Cancels the volley if the player is dead, removed, disconnected, spectating, in another
        // level, no longer on slash magic, or under the Liebe power lock.
        if (!p.isAlive() || p.isRemoved() || p.hasDisconnected() || p.isSpectator()
                || p.level() != v.level
                || !"slash".equals(
                CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(p)))
                || LiebePowerLock.active(p)) {
            ACTIVE.remove(p.getUUID());
            return;
        }
        if (v.level.getGameTime() < v.nextTick) return;
        LightlessSlashEntity.prepareLunaticSlash(p, v.damage, v.speed, v.charge, v.nextShot);
        // The finally block clears the spawn context set just above, even if the spawn throws.
        try {
            CloverDarkDamage.withProjectileDamage(IxnetixModEntities.LIGHTLESS_SLASH.get(),
                    v.hit, false,
                    () -> IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(
                            v.level, p.blockPosition(), MobSpawnType.MOB_SUMMONED));
            // Even shots swing the main hand and odd shots the off hand.
            p.swing(v.nextShot % 2 == 0 ? InteractionHand.MAIN_HAND
                    : InteractionHand.OFF_HAND, true);
        } finally {
            LightlessSlashEntity.clearSpawnContext();
        }
        // Index 11 is the twelfth blade, which ends the volley.
        if (v.nextShot >= 11) ACTIVE.remove(p.getUUID());
        else ACTIVE.put(p.getUUID(), new Volley(p, v.level, v.damage, v.speed,
                v.charge, v.hit, v.nextShot + 1, v.level.getGameTime() + 3L));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterate a snapshot because active volleys safely clear themselves.
        for (Volley v : java.util.List.copyOf(ACTIVE.values())) tickVolley(v.player);
    }

    @SubscribeEvent
    public static void logout(net.neoforged.neoforge.event.entity.player
            .PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the volley so no further shots are fired for a player who has left.
        ACTIVE.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        ACTIVE.clear();
    }

    private CloverLunaticSlashHandler() {}
}
