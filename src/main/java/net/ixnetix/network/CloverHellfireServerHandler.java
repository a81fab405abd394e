/*
 * Runs the server side of the Hellfire form: it raises heat on each tick call, marks the player
 * doomed once heat passes 2000, sets nearby threats on fire, blocks fire damage and spends Mana to
 * survive lethal hits. The static THREATS map ties these steps together. Damage events and the
 * begin and save paths fill it, the ignite step reads it, and clear, logout and server stop empty
 * it. Heat, the doomed mark and the active-transformation key live in the player's persistent
 * data. Each change reaches clients as a CloverHellfireSyncPayload whose heat is -1 when the form
 * is off.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.transformation.CloverHellfireData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHellfireServerHandler {

    /** Per player: recent attackers and victims, mapped to the game time their entry expires. */
    private static final Map<UUID, Map<UUID, Long>> THREATS = new HashMap<>();

    /**
     * Holds only static handlers and state, so it is never instantiated.
     */
    private CloverHellfireServerHandler() {
    }

    /**
     * Starts the form: heat restarts at 0 and the doomed mark is dropped, so each run gets the
     * full 2000-tick margin again.
     */
    public static void begin(ServerPlayer player) {
        player.getPersistentData().putInt("ixnetix_hellfire_heat", 0);
        player.getPersistentData().remove("ixnetix_hellfire_doomed");
        // Seeds the threat list from whoever last hit the player and whoever the player last hit;
        // remember skips null and the player itself.
        remember(player, player.getLastHurtByMob());
        remember(player, player.getLastHurtMob());
        Map<UUID, Long> threats = THREATS.get(player.getUUID());
        if (threats != null) {
            // Expired entries go first, then every survivor is pinned to Long.MAX_VALUE so it is
            // never pruned until the map entry is removed. For example, at game time 6300 an entry
            // due at 6200 is dropped, while one due at 6500 becomes permanent.
            threats.values().removeIf(expiry -> expiry < player.serverLevel().getGameTime());
            threats.replaceAll((id, expiry) -> Long.MAX_VALUE);
        }
        player.clearFire();
        player.level().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.5F, 0.65F);
        player.serverLevel().sendParticles(CloverCalidusBrachiumServerHandler.isSoulFlame(player)
                        ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                player.getX(), player.getY() + 1.0, player.getZ(), 32, 0.5, 0.8, 0.5, 0.04);
        // Pushes the reset heat at once rather than waiting for the every-5-calls sync in tick.
        sync(player);
    }

    /**
     * Heat and the tickCount modulo checks below count in calls to this method.
     */
    public static void tick(ServerPlayer player) {
        if (!CloverHellfireData.active(player)) {
            // The form is off but the doomed mark remains, so it ended after heat passed 2000.
            // State is cleared first, then the player is killed.
            if (CloverHellfireData.doomed(player)) {
                clear(player);
                burnOut(player);
            }
            return;
        }
        // Running out of Mana ends the form. If the doomed mark is still set afterwards, the next
        // call takes the branch above.
        if (CloverMagicServerHandler.getCurrentMana(player) <= 0) {
            CloverTransformationServerHandler.endTransformation(player, 6,
                    " ended: no Mana", false);
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Heat rises by one per call and stops at 3000. For example, 2000 becomes 2001, which
        // passes the check below, and 3000 stays 3000.
        int heat = Math.min(3000, data.getInt("ixnetix_hellfire_heat") + 1);
        data.putInt("ixnetix_hellfire_heat", heat);
        // The flag check makes the warning and sound fire once, on the call where heat first
        // reaches 2001.
        if (heat > 2000 && !data.getBoolean("ixnetix_hellfire_doomed")) {
            data.putBoolean("ixnetix_hellfire_doomed", true);
            player.displayClientMessage(Component.literal("DANGER - Hellfire is irreversible. "
                    + "Ending the form or losing all mana is fatal.").withStyle(ChatFormatting.RED), false);
            player.level().playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN,
                    SoundSource.PLAYERS, 0.7F, 1.6F);
        }
        player.clearFire();

        // A 3 second burn refreshed every 10 ticks keeps a target that stays in range burning.
        if (player.tickCount % 10 == 0) {
            igniteThreats(player);
        }
        if (player.tickCount % 5 == 0) {
            sync(player);
        }
    }

    /**
     * Records target as a threat of player. While the form is active the entry never expires;
     * otherwise it lasts 1200 game ticks, so an entry recorded at game time 5000 expires after
     * 6200.
     */
    private static void remember(ServerPlayer player, net.minecraft.world.entity.LivingEntity target) {
        if (target == null || target == player) {
            return;
        }
        THREATS.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).put(target.getUUID(),
                CloverHellfireData.active(player) ? Long.MAX_VALUE
                        : player.serverLevel().getGameTime() + 1200L);
    }

    /**
     * Lights living entities within 10 blocks that canSpellHit allows and that either are a Mob
     * targeting the player or appear in the player's unexpired threat list.
     */
    private static void igniteThreats(ServerPlayer player) {
        Map<UUID, Long> threats = THREATS.get(player.getUUID());
        if (threats != null) {
            // Pruning here stops entries recorded outside the form from matching after they
            // expire.
            threats.values().removeIf(expiry -> expiry < player.serverLevel().getGameTime());
        }
        for (net.minecraft.world.entity.LivingEntity target : player.serverLevel().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, player.getBoundingBox().inflate(10.0))) {
            // The inflated box is a cube, so the squared-distance test trims it to a 10-block
            // sphere. An entity at offset (8, 0, 8) lies in the box, but its squared distance of
            // 128 gets it skipped.
            if (!target.isAlive() || target == player || target.distanceToSqr(player) > 100.0
                    || !CloverBlackCocoonServerHandler.canSpellHit(target, player.getUUID())) {
                continue;
            }
            boolean hostile = target instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == player;
            // With no threat list, only mobs currently targeting the player are lit.
            if (hostile || threats != null && threats.containsKey(target.getUUID())) {
                target.igniteForSeconds(3.0F);
            }
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Only hits that dealt damage count, so fully blocked hits record no threat.
        if (event.getNewDamage() <= 0.0F) {
            return;
        }
        // Records both directions: a player who hits remembers the victim, and a player who is hit
        // remembers the attacker, so player against player fills both maps.
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            if (attacker instanceof ServerPlayer player) {
                remember(player, event.getEntity());
            }
            if (event.getEntity() instanceof ServerPlayer player) {
                remember(player, attacker);
            }
        }
    }

    /** Cancels fire damage while Hellfire is active. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void fireImmunity(LivingIncomingDamageEvent event) {
        // At HIGHEST priority the cancel lands before later listeners handle the fire damage.
        if (event.getEntity() instanceof ServerPlayer player && CloverHellfireData.active(player)
                && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            event.setCanceled(true);
        }
    }

    /** Spends Mana to survive a lethal hit while Hellfire is active. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void saveFromLethalHit(LivingDamageEvent.Pre event) {
        // At LOWEST priority it sees the damage after other listeners have changed it. Damage that
        // bypasses invulnerability is never saved.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()
                || !CloverHellfireData.active(player)
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Only lethal hits trigger it: with health 6 and absorption 4, a 10 damage hit is saved
        // but a 9.5 hit passes through.
        if (event.getNewDamage() < player.getHealth() + player.getAbsorptionAmount()) {
            return;
        }
        // The base cost of 1000 goes through progression scaling. The balance check runs first, so
        // trySpendMana is only tried when the balance covers the cost.
        int cost = CloverProgressionData.spellManaCost(player, 1000);
        if (CloverMagicServerHandler.getCurrentMana(player) < cost || !CloverMagicServerHandler
                .trySpendMana(player, cost, "Hellfire survival")) {
            return;
        }
        // After damage and absorption are zeroed, health is set to 2, or to max health if that is
        // lower, such as 1 for a max of 1.
        event.setNewDamage(0.0F);
        player.setAbsorptionAmount(0.0F);
        player.setHealth(Math.min(2.0F, player.getMaxHealth()));
        if (event.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker) {
            // The form is active here, so the attacker becomes a threat that never expires.
            remember(player, attacker);
        }
        player.serverLevel().sendParticles(CloverCalidusBrachiumServerHandler.isSoulFlame(player)
                        ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                player.getX(), player.getY() + 1.0, player.getZ(), 25, 0.35, 0.65, 0.35, 0.08);
        player.level().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        player.displayClientMessage(Component.literal("Hellfire endured the hit: -" + cost + " Mana")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Removes all Hellfire state. The active-transformation key is dropped only if it still holds
     * 7, so another form stored there is left alone. The -1 payload tells the player and every
     * watcher that the form is off.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().remove("ixnetix_hellfire_heat");
        player.getPersistentData().remove("ixnetix_hellfire_doomed");
        if (player.getPersistentData().getInt("ixnetix_active_transformation")
                == 7) {
            player.getPersistentData().remove("ixnetix_active_transformation");
        }
        THREATS.remove(player.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CloverHellfireSyncPayload(player.getUUID(), -1));
    }

    public static void burnOut(ServerPlayer player) {
        // Already-dead players are skipped, so the message and death are not repeated.
        if (!player.isAlive()) {
            return;
        }
        player.displayClientMessage(Component.literal("Hellfire consumed your body.")
                .withStyle(ChatFormatting.DARK_RED), false);
        player.setHealth(0.0F);
        player.die(player.damageSources().genericKill());
    }

    /**
     * Heat is sent only while the form is active; otherwise -1, the same value clear sends.
     */
    private static CloverHellfireSyncPayload snapshot(ServerPlayer player) {
        return new CloverHellfireSyncPayload(player.getUUID(), CloverHellfireData.active(player)
                ? player.getPersistentData().getInt("ixnetix_hellfire_heat") : -1);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // When one player starts seeing another, only the viewer gets the subject's state, since
        // earlier watchers already have it.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer subject) {
            PacketDistributor.sendToPlayer(viewer, snapshot(subject));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // sync updates the new player and anyone tracking them. The loop then sends the
            // newcomer every online player's state, including its own a second time.
            sync(player);
            for (ServerPlayer subject : player.server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(player, snapshot(subject));
            }
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the in-memory threat list is dropped; heat and the doomed mark stay in persistent
        // data.
        THREATS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Clearing removes the doomed mark, so the burn-out branch in tick does not fire for a
        // player who already died.
        if (event.getEntity() instanceof ServerPlayer player
                && (CloverHellfireData.active(player) || CloverHellfireData.doomed(player))) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Death clones start without Hellfire. Only non-death clones copy it, and only when the
        // old body held form 7.
        if (event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.getInt("ixnetix_active_transformation") != 7) {
            return;
        }
        player.getPersistentData().putInt("ixnetix_active_transformation", 7);
        player.getPersistentData().putInt("ixnetix_hellfire_heat", old.getInt("ixnetix_hellfire_heat"));
        player.getPersistentData().putBoolean("ixnetix_hellfire_doomed", old.getBoolean("ixnetix_hellfire_doomed"));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The map is static, so it is emptied when the server stops and no UUIDs carry into
        // another server run in the same process.
        THREATS.clear();
    }
}
