/*
 * Turns a qualifying player's death into a timed last stand ending in certain death. lethal
 * cancels the death, stores a Stand in the in-memory ACTIVE map and sets a persistent DOOMED flag.
 * For DURATION ticks the player is held at 1 health, cannot be damaged or healed, is pinned in
 * place and has mana capped, and may cast one Final Slash. When the deadline passes, tick calls
 * finish, which kills the player with the original damage source. FINISHING marks that forced
 * death so lethal and protect let it through. DOOMED lets login finish a stand that a logout
 * interrupted.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFinalSlashLastStand {
    public static final int MIN_LEVEL = 50;
    public static final int MIN_STRENGTH = 50;
    /**
     * In ticks: 200 ticks is the 10 seconds the chat message promises.
     */
    public static final int DURATION = 200;
    private static final String DOOMED = "ixnetix_final_slash_doomed";
    /**
     * Held only in memory; cleared on logout and on server stop.
     */
    private static final Map<UUID, Stand> ACTIVE = new HashMap<>();
    private static final Set<UUID> FINISHING = new HashSet<>();

    /**
     * Snapshot taken at the moment of death: deadline, killing source, mana then held and the
     * horizontal position to pin.
     */
    private static final class Stand {
        final long deadline;
        final DamageSource source;
        final int mana;
        final double x;
        final double z;
        boolean fired;
        Stand(ServerPlayer p, DamageSource source) {
            // Overworld game time gives one clock whatever dimension the player is in.
            deadline = p.server.overworld().getGameTime() + DURATION;
            this.source = source;
            x = p.getX();
            z = p.getZ();
            mana = CloverMagicServerHandler.getCurrentMana(p);
        }
    }

    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }
    public static boolean eligible(ServerPlayer p) {
        return !p.isCreative() && !p.isSpectator() && CloverSlashAdaptation.enabled(p)
                && CloverProgressionData.level(p) >= MIN_LEVEL && CloverProgressionData.statValue(p, 0) >= MIN_STRENGTH;
    }
    public static int remaining(ServerPlayer p) {
        var s = ACTIVE.get(p.getUUID());
        // Returns 0 with no stand, and never goes negative after the deadline.
        return s == null ? 0 : (int) Math.max(0L, s.deadline - p.server.overworld().getGameTime());
    }
    public static boolean canCast(ServerPlayer p) {
        var s = ACTIVE.get(p.getUUID());
        return s != null && !s.fired && CloverMagicData.holdsDeathScythe(p) && remaining(p) > 0 && p.isAlive()
                && CloverMagicServerHandler.getCurrentMana(p) > 0;
    }
    /**
     * sqrt(mana/1200) clamped to [0.2, 3.0]: 1200 mana gives 1.0, 300 gives 0.5, 48 or less gives
     * 0.2, and 10800 or more gives 3.0. The max(1, …) keeps zero or negative mana off the square
     * root.
     */
    public static float sizeForMana(int mana) { return (float) Math.clamp(Math.sqrt(Math.max(1, mana) / 1200.0), 0.2, 3.0); }

    /**
     * Highest priority lets the cancel happen before lower-priority death listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void lethal(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || FINISHING.contains(p.getUUID())) return;
        // Any other death while a stand runs is cancelled too.
        if (active(p)) { e.setCanceled(true); p.setHealth(1.0F); return; }
        // Damage tagged as bypassing invulnerability is never intercepted. DOOMED is cleared only
        // by a death clone, so a new stand needs the player to have actually died since the last
        // one.
        if (p.getPersistentData().getBoolean(DOOMED) || !eligibleAtDeath(p) || e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        e.setCanceled(true);
        p.setHealth(1.0F);
        var s = new Stand(p, e.getSource());
        ACTIVE.put(p.getUUID(), s);
        // Persisting the flag lets login still finish the player if the stand is cut short by
        // logout.
        p.getPersistentData().putBoolean(DOOMED, true);
        CloverMagicServerHandler.cancelPendingCastForBinding(p);
        CloverSpinningSlash.cancel(p);
        lockMovement(p, s);
        int magic = CloverMagicData.findMagicType("slash");
        // Unlocking and selecting slash spell 4 lets the player cast straight away.
        CloverSpellDiscoveryData.unlockSpell(p, magic, 4);
        CloverMagicServerHandler.handleSpellSelection(p, magic, 4);
        CloverMagicServerHandler.syncState(p);
        p.sendSystemMessage(Component.literal("Final Slash — 10 seconds left. Aim and cast once to spend all remaining mana. Death is inevitable.")
                .withStyle(net.minecraft.ChatFormatting.GREEN));
        sync(p, s);
    }
    private static boolean eligibleAtDeath(ServerPlayer p) {
        return !p.isCreative() && !p.isSpectator() && "slash".equals(CloverSlashAdaptation.attribute(p))
                && CloverProgressionData.level(p) >= MIN_LEVEL && CloverProgressionData.statValue(p, 0) >= MIN_STRENGTH;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && active(p) && !FINISHING.contains(p.getUUID())) e.setCanceled(true);
    }
    @SubscribeEvent public static void heal(LivingHealEvent e) { if (e.getEntity() instanceof ServerPlayer p && active(p)) e.setCanceled(true); }

    public static boolean cast(ServerPlayer p) {
        if (!canCast(p)) {
            p.displayClientMessage(Component.literal("Final Slash requires your last stand and a Death Scythe in either hand."), true);
            return false;
        }
        var s = ACTIVE.get(p.getUUID());
        // Mana gained after the stand began does not count; the smaller of the snapshot and
        // current mana is used.
        int mana = Math.min(s.mana, CloverMagicServerHandler.getCurrentMana(p));
        if (mana <= 0) return false;
        float damage = (float) (CloverProgressionData.outgoingMagicDamageMultiplier(p)
                * CloverTransformationStats.forPlayer(p).magicDamageMultiplier()
                * CloverSpellProgressionData.damageMultiplier(p, CloverMagicData.findMagicType("slash"), 4));
        DimensionSlashEntity slash;
        // prepareFinalSlash sets static spawn context for the spawned entity. The finally clears
        // it even if spawning throws, so it cannot leak into later spawns.
        try {
            DimensionSlashEntity.prepareFinalSlash(p, damage, 1.0F, sizeForMana(mana));
            slash = IxnetixModEntities.DIMENSION_SLASH.get().spawn(p.serverLevel(), p.blockPosition(), net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED);
        } finally {
            DimensionSlashEntity.clearSpawnContext();
        }
        // A failed spawn leaves fired false, so the player can try again before the deadline.
        if (slash == null) return false;
        // Share of max mana still held. 600 of 1200 gives 0.5, so the mark is 39 times the
        // strength computed with factor 3.0.
        float reserve = (float) Math.clamp((double) mana / Math.max(1, CloverProgressionData.maxMana(p)), 0.0, 1.0);
        CloverDarkDamage.markSpell(slash, (28.0F + 22.0F * reserve)
                * CloverDarkDamage.strength(p, CloverMagicData.findMagicType("slash"), 4, 1.0F + 4.0F * reserve));
        // Once fired, tick caps mana at 0 and canCast refuses further casts.
        s.fired = true;
        CloverMagicServerHandler.consumeFinalSlashMana(p);
        p.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        sync(p, s);
        return true;
    }

    public static void lockMovement(ServerPlayer p) {
        var s = ACTIVE.get(p.getUUID());
        if (s != null) lockMovement(p, s);
    }
    private static void lockMovement(ServerPlayer p, Stand s) {
        p.stopRiding();
        p.stopFallFlying();
        p.getAbilities().flying = false;
        p.setSprinting(false);
        var v = p.getDeltaMovement();
        // Only downward vertical motion is kept, so the player can still fall but not rise or
        // slide.
        p.setDeltaMovement(0.0, Math.min(0.0, v.y), 0.0);
        // Marks the changed velocity to be sent to the client.
        p.hurtMarked = true;
        // Only horizontal drift triggers a teleport; Y is left to falling.
        if (Math.abs(p.getX() - s.x) > 1.0E-5 || Math.abs(p.getZ() - s.z) > 1.0E-5) {
            p.connection.teleport(s.x, p.getY(), s.z, p.getYRot(), p.getXRot());
        }
    }
    private static void sync(ServerPlayer p, Stand s) { PacketDistributor.sendToPlayer(p, new CloverFinalSlashStatePayload(remaining(p), s.fired)); }
    /**
     * Leaving ACTIVE first stops lethal cancelling this death. FINISHING makes lethal return early
     * and lets protect allow damage, and the finally clears it even if die throws.
     */
    private static void finish(ServerPlayer p, DamageSource source) {
        ACTIVE.remove(p.getUUID());
        FINISHING.add(p.getUUID());
        try {
            p.setHealth(0.0F);
            p.die(source);
        } finally {
            FINISHING.remove(p.getUUID());
        }
        // Remaining 0 and fired true tells the client the stand is over.
        PacketDistributor.sendToPlayer(p, new CloverFinalSlashStatePayload(0, true));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        var s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        // At the deadline the player dies from the damage that started the stand.
        if (remaining(p) <= 0) { finish(p, s.source); return; }
        lockMovement(p, s);
        p.setHealth(1.0F);
        // Mana stays capped at the death snapshot until the slash fires, then at 0. The raw NBT
        // value is edited and then resynced.
        int cap = s.fired ? 0 : s.mana;
        if (p.getPersistentData().getInt("ixnetix_mana") > cap) {
            p.getPersistentData().putInt("ixnetix_mana", cap);
            CloverMagicServerHandler.syncMana(p);
        }
        if (p.tickCount % 20 == 0) {
            sync(p, s);
            // (remaining+19)/20 rounds seconds up: 21 ticks shows 2s, 20 ticks shows 1s.
            p.displayClientMessage(Component.literal("Final Slash: " + ((remaining(p) + 19) / 20) + "s — "
                    + (s.fired ? "Released" : "Aim and cast • " + CloverMagicServerHandler.getCurrentMana(p) + " mana"))
                    .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        }
    }

    /**
     * Only the in-memory stand is dropped; DOOMED stays in persistent data for login.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { ACTIVE.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // A still-alive doomed player is killed on arrival with a generic kill source.
        if (e.getEntity() instanceof ServerPlayer p && p.isAlive() && p.getPersistentData().getBoolean(DOOMED)) finish(p, p.damageSources().genericKill());
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        // A real death ends the doom. A non-death clone, such as leaving the End, carries the flag
        // over.
        if (e.isWasDeath()) e.getEntity().getPersistentData().remove(DOOMED);
        else if (e.getOriginal().getPersistentData().getBoolean(DOOMED)) e.getEntity().getPersistentData().putBoolean(DOOMED, true);
    }
    /**
     * Clearing both sets means a later server in the same process starts with no stands.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { ACTIVE.clear(); FINISHING.clear(); }

    private CloverFinalSlashLastStand() {}
}
