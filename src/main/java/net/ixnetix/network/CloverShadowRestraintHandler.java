/*
 * Holds living targets in place with shadow tendrils on the server, tracking each capture in one
 * static map keyed by target UUID that every handler here shares. A capture starts from cast,
 * which spends mana, sets a cooldown and deals an opening hit, or from bind, which checks only the
 * target. Each server tick then ends captures that expired, lost their owner or target, or became
 * mounted. Surviving captures are pinned to their anchor, earn binding XP and let mobs struggle.
 * Damage taken and attacks made wear down a 30-point tendril pool, and clients follow the state
 * through sync and clear payloads.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverShadowRestraintHandler {
    /**
     * Keyed by target UUID, so a target holds at most one capture; entries keep live entity
     * references and are wiped when the server stops.
     */
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();
    /**
     * Look range in blocks handed to findLookedAtTarget.
     */
    private static final int SHORT_RANGE = 24;
    /**
     * Capture length in ticks; non-player casters get it unchanged, which is five seconds at 20
     * ticks per second.
     */
    private static final int BASE_LIFETIME = 100;
    /**
     * Base cooldown in ticks, scaled per player by spellCooldownTicks.
     */
    private static final int COOLDOWN = 160;
    /**
     * Starting tendril health, also shown as the denominator in the player's break-free message.
     */
    private static final float MAX_HEALTH = 30.0F;

    public static boolean restrained(LivingEntity target) {
        return CAPTURES.containsKey(target.getUUID());
    }

    /**
     * Returns false and changes nothing when the target is already held, riding, or groundPath
     * refuses; no mana, cooldown or damage is involved.
     */
    public static boolean bind(LivingEntity caster, LivingEntity target) {
        if (restrained(target)
                || target.isPassenger()
                || !CloverShadowServerHandler.groundPath(caster, target)) {
            return false;
        }
        Capture capture = new Capture(caster, target);
        CAPTURES.put(target.getUUID(), capture);
        sync(capture);
        return true;
    }

    public static void cast(ServerPlayer player) {
        int magic = CloverMagicData.findMagicType("shadow");
        if (!CloverMagicServerHandler.canChargeSpell(player, magic, 2, true, false)) {
            return;
        }
        LivingEntity target = CloverManaZoneProjectilePlacement.findLookedAtTarget(player, SHORT_RANGE);
        // Every target check runs before mana is spent, so a bad target costs nothing.
        if (!CloverShadowServerHandler.validTarget(player, target)
                || !CloverShadowServerHandler.groundPath(player, target)
                || restrained(target)) {
            return;
        }
        int cost = CloverProgressionData.spellManaCost(player, CloverMagicBalance.cost("shadow", 2));
        if (!CloverMagicServerHandler.trySpendSpellMana(player, cost, "Shadow Restraint")) {
            return;
        }
        CAPTURES.put(target.getUUID(), new Capture(player, target));
        CloverMagicServerHandler.setSpellCooldown(player, magic, 2, CloverProgressionData.spellCooldownTicks(player, COOLDOWN));
        CloverMagicServerHandler.syncState(player);
        sync(CAPTURES.get(target.getUUID()));
        // Health plus absorption is measured around the hit so XP matches damage actually dealt,
        // e.g. 24 before and 18 after gives 6. Because the capture is already stored, this hit
        // also reaches hit and weakens the tendrils by that amount.
        float before = target.getHealth() + target.getAbsorptionAmount();
        if (target.hurt(CloverDarkDamage.source(player, player), 4.0F * CloverDarkDamage.strength(player, magic, 2, 1.0D))) {
            float after = target.getHealth() + target.getAbsorptionAmount();
            CloverSpellProgressionData.addDamageXp(player, magic, 2, Math.max(0.0F, before - after));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because clear and struggle remove entries during the loop.
        for (Capture capture : List.copyOf(CAPTURES.values())) {
            long now = capture.target.level().getGameTime();
            // The owner is looked up by UUID in the target's level, so an owner in another
            // dimension comes back null and ends the capture.
            Entity owner = ((ServerLevel) capture.target.level()).getEntity(capture.owner);
            if (!capture.target.isAlive()
                    || capture.target.isRemoved()
                    || now >= capture.expires
                    || owner == null
                    || !owner.isAlive()
                    || owner.level() != capture.target.level()
                    || capture.target.isPassenger()) {
                clear(capture);
                continue;
            }
            pin(capture);
            // Once per second a player owner gains 20 binding XP.
            if (now % 20L == 0L && owner instanceof ServerPlayer player) {
                CloverSpellProgressionData.addBindingXp(player, "Shadow Restraint", 20L);
            }
            // Mobs struggle once a second on their own; players break free only by attacking,
            // through attack.
            if (capture.target instanceof Mob && now % 20L == 0L) {
                struggle(capture.target);
            }
            // struggling may have broken the capture
            if (CAPTURES.containsKey(capture.target.getUUID()) && now % 3L == 0L) {
                // Refreshing every third tick keeps the age field on clients current.
                sync(capture);
            }
        }
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        // Pins again after each captured entity's own tick, undoing movement applied during it.
        if (event.getEntity().level().isClientSide) return;
        Capture capture = CAPTURES.get(event.getEntity().getUUID());
        if (capture != null) pin(capture);
    }

    private static void pin(Capture capture) {
        capture.target.setDeltaMovement(Vec3.ZERO);
        // Marks the velocity change so it is sent to clients.
        capture.target.hurtMarked = true;
        // Teleports only when the target drifted more than 0.01 blocks from the anchor.
        if (capture.target.position().distanceToSqr(capture.anchor) > 0.0001D) {
            capture.target.teleportTo(capture.anchor.x, capture.anchor.y, capture.anchor.z);
        }
        if (capture.target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    public static void struggle(LivingEntity target) {
        Capture capture = CAPTURES.get(target.getUUID());
        if (capture == null) {
            return;
        }
        long now = target.level().getGameTime();
        // Limits struggles to one per 8 ticks; lastStruggle starts at -100, so the first always
        // counts.
        if (now - capture.lastStruggle < 8L) {
            return;
        }
        capture.lastStruggle = now;
        // Struggle strength is attack damage clamped to 2..10, or 2 without the attribute; attack
        // damage 1 gives 2, 15 gives 10.
        double damage = target.getAttribute(Attributes.ATTACK_DAMAGE) == null
                ? 2.0D
                : target.getAttributeValue(Attributes.ATTACK_DAMAGE);
        weaken(capture, (float) Math.max(2.0D, Math.min(10.0D, damage)));
    }

    @SubscribeEvent
    public static void attack(LivingIncomingDamageEvent event) {
        // Damage dealt by a restrained entity counts as a struggle, still under the 8-tick limit.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && restrained(attacker)) {
            struggle(attacker);
        }
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post event) {
        Capture capture = CAPTURES.get(event.getEntity().getUUID());
        // Uses damage after reductions, so fully blocked hits leave the tendrils untouched.
        if (capture != null && event.getNewDamage() > 0.0F) {
            weaken(capture, event.getNewDamage());
        }
    }

    /**
     * Returns 0 for a free target, the same value a broken capture would reach.
     */
    public static float health(LivingEntity target) {
        Capture capture = CAPTURES.get(target.getUUID());
        return capture == null ? 0.0F : capture.health;
    }

    private static void weaken(Capture capture, float damage) {
        capture.health -= damage;
        // At zero or below the capture ends at once, with no message or sync.
        if (capture.health <= 0.0F) {
            clear(capture);
            return;
        }
        if (capture.target instanceof ServerPlayer player) {
            // Shown rounded up, e.g. 22.5 left reads "23 / 30".
            player.displayClientMessage(Component.literal(
                    "Shadow tendrils: "
                            + (int) Math.ceil(capture.health)
                            + " / " + (int) MAX_HEALTH + " - attack to break free"),
                    true);
        }
        sync(capture);
    }

    private static void sync(Capture capture) {
        // The 2 pairs with the -2 sent by clear; age is ticks since the capture started.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(capture.target,
                new CloverShadowStatePayload(capture.target.getUUID(),
                        2,
                        capture.target.getId(),
                        (int)(capture.target.level().getGameTime() - capture.started),
                        capture.target.getBbWidth(),
                        capture.target.getBbHeight(),
                        capture.health));
    }

    /**
     * Removing first means later lookups in the same tick no longer find the target.
     */
    private static void clear(Capture capture) {
        CAPTURES.remove(capture.target.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                capture.target,
                new CloverShadowStatePayload(capture.target.getUUID(), -2, 0, 0, 0.0D, 0.0D, 0.0D)
        );
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        for (Capture capture : List.copyOf(CAPTURES.values())) {
            // Ends captures owned by or holding the leaving player.
            if (capture.owner.equals(event.getEntity().getUUID())
                    || capture.target == event.getEntity()) {
                clear(capture);
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        CAPTURES.clear();
    }

    /**
     * Restraint state for one target, created on bind or cast.
     */
    private static final class Capture {
        final UUID owner;
        final LivingEntity target;
        /**
         * Position fixed at creation that pin keeps returning the target to.
         */
        final Vec3 anchor;
        final long started;
        final long expires;
        long lastStruggle = -100L;
        float health = MAX_HEALTH;

        Capture(LivingEntity caster, LivingEntity target) {
            this.owner = caster.getUUID();
            this.target = target;
            this.anchor = target.position();
            this.started = target.level().getGameTime();
            // Player casters pass the base length through CloverRuneSpell.duration; the sum is
            // compared against the target level's game time.
            this.expires = started
                    + (caster instanceof ServerPlayer player
                    ? new CloverRuneSpell(player).duration(BASE_LIFETIME)
                    : BASE_LIFETIME);
        }
    }
}
