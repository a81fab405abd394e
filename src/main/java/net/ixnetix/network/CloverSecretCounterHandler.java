/*
 * Keeps one counter per entity UUID in ACTIVE, created for players through cast or for Zora Spade
 * raid entities through arm. The post-damage handler charges an armed counter with the first
 * hostile hit and restarts its window. The pre-damage handler spends a charged counter on the
 * owner's next direct empty-handed melee hit. The server tick drops expired or orphaned counters
 * and draws hand rings for charged owners, and ring draws every particle circle these steps show.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Counter strike. When the caster takes an enemy hit, the damage taken is
 * recorded; their next bare-handed hit within the window deals twice that
 * much extra.
 *
 * <p>Includes Zora Spade's free counter ({@link #arm}) and Ash's prepared
 * counter ({@link #cast}).
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSecretCounterHandler {
    /**
     * Length in ticks of both windows, 10 seconds at the standard 20 ticks per second: first to
     * get hit after arming, then, restarted on charging, to land the strike.
     */
    private static final int WINDOW_TICKS = 200;

    /**
     * One counter per owner UUID: arm replaces any entry outright, while cast only replaces one
     * that is no longer valid.
     */
    private static final Map<UUID, Counter> ACTIVE = new HashMap<>();

    /**
     * Identifies the spell this handler serves: spell 5 of the magic whose id is ash.
     */
    public static boolean matches(int magicType, int spellType) {
        return "ash".equals(CloverMagicData.magicId(magicType))
                && spellType == 5;
    }

    /**
     * A counter stays usable while its owner is alive, present, not spectating, in the counter's
     * level and before until. A Zora Spade raid owner needs nothing more, while a player must
     * still have ash magic unlocked.
     */
    private static boolean valid(Counter counter) {
        return counter.owner.isAlive()
                && !counter.owner.isRemoved()
                && !counter.owner.isSpectator()
                && counter.owner.level() == counter.level
                && counter.level.getGameTime() < counter.until
                && (counter.owner instanceof ZoraSpadeRaidEntity
                || counter.owner instanceof ServerPlayer peer
                && CloverMagicData.isUnlocked(
                        CloverMagicServerHandler.getUnlockedMagicMask(peer),
                        CloverMagicData.findMagicType("ash")
        ));
    }

    /**
     * Expired counters read as unarmed here even before the tick sweep removes them.
     */
    public static boolean armed(LivingEntity owner) {
        Counter counter = ACTIVE.get(owner.getUUID());
        return counter != null && valid(counter);
    }

    public static void arm(ZoraSpadeRaidEntity owner) {
        ACTIVE.put(owner.getUUID(), new Counter(owner));
    }

    /** Damage banked by the entity's current counter, or 0 if none. */
    public static float stored(LivingEntity entity) {
        Counter counter = ACTIVE.get(entity.getUUID());

        return counter == null || !valid(counter) ? 0.0F : counter.stored;
    }

    /** Whether a new counter can be prepared; reports one already prepared. */
    public static boolean prepare(ServerPlayer player) {
        Counter counter = ACTIVE.get(player.getUUID());

        if (counter != null && valid(counter)) {
            player.displayClientMessage(
                    Component.literal("Your Secret Counter is already prepared"),
                    true
            );

            return false;
        }

        // With no valid counter present, only a living non-spectator may prepare; an expired entry
        // is simply overwritten by cast.
        return player.isAlive() && !player.isSpectator();
    }

    public static void cast(ServerPlayer player) {
        if (!prepare(player)) {
            return;
        }

        // The new counter starts uncharged, with a 200-tick window in which to be hit.
        ACTIVE.put(player.getUUID(), new Counter(player));
        player.displayClientMessage(
                Component.literal(
                        "Secret Counter prepared: survive an enemy hit, "
                                + "then strike bare-handed"
                ),
                true
        );
    }

    @SubscribeEvent
    public static void receive(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();

        // Skips zero and non-finite amounts, so stored only ever takes a finite positive value.
        if (event.getNewDamage() <= 0.0F
                || !Float.isFinite(event.getNewDamage())) {
            return;
        }

        Counter counter = ACTIVE.get(entity.getUUID());

        if (counter == null || !valid(counter) || counter.stored > 0.0F) {
            // No armed counter, or one already charged - the single-use rule
            // means further hits are ignored until it lands.
            return;
        }

        // Only a hit from a living, non-friendly attacker charges it.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
                || CloverBlackCrescentHandler.friendly(entity, attacker)) {
            return;
        }

        // Capped at the victim's max health. For an owner with 20 max health, an 8-damage hit
        // stores 8 and a 30-damage hit stores 20, for a later bonus of 16 or 40.
        counter.stored = Math.min(event.getNewDamage(), entity.getMaxHealth());
        // Charging restarts the window from now, so the strike always gets the full 200 ticks
        // however late the hit came.
        counter.until = counter.level.getGameTime() + WINDOW_TICKS;
        ring(counter, entity.getBoundingBox().getCenter(), 0.7D);
        counter.level.playSound(
                null,
                entity.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS,
                0.8F,
                0.65F
        );

        // The message shows the bonus, twice the stored value, and the window in seconds, 200 / 20
        // = 10.
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal(
                            "Secret Counter charged: +"
                                    + String.format(Locale.ROOT, "%.1f", 2.0F * counter.stored)
                                    + " damage on your next bare-handed hit ("
                                    + (WINDOW_TICKS / 20)
                                    + " seconds)"
                    ),
                    true
            );
        }
    }

    /**
     * Lowest priority, so the bonus is added after other handlers have changed the damage; a true
     * result from punch keeps this counter from firing on the same hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void strike(LivingDamageEvent.Pre event) {
        // Sealed Counter takes the hit first when it applies.
        if (CloverSealedCounter.punch(event)) {
            return;
        }

        // Only the owner's own direct melee hit qualifies. The attacker must also be the direct
        // entity, which excludes projectiles; players need a player-attack damage type, Zora Spade
        // raid entities a mob attack, and the main hand must be empty.
        if (event.getNewDamage() <= 0.0F
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)
                || event.getSource().getDirectEntity() != attacker
                || !(attacker instanceof ServerPlayer
                ? event.getSource().is(DamageTypeTags.IS_PLAYER_ATTACK)
                : attacker instanceof ZoraSpadeRaidEntity
                && event.getSource().is(DamageTypes.MOB_ATTACK))
                || !attacker.getMainHandItem().isEmpty()
                || CloverBlackCrescentHandler.friendly(attacker, event.getEntity())) {
            return;
        }

        Counter counter = ACTIVE.get(attacker.getUUID());

        if (counter == null || !valid(counter) || counter.stored <= 0.0F) {
            return;
        }

        // Removed first, so one qualifying strike always consumes the counter.
        ACTIVE.remove(attacker.getUUID());
        // 2x the stored hit, on top of the damage already in event.getNewDamage().
        float damage = 2.0F * counter.stored;
        // Example: 6 stored on a 1-damage punch makes the hit 1 + 12 = 13.
        event.setNewDamage(event.getNewDamage() + damage);

        LivingEntity target = event.getEntity();
        Vec3 center = target.getBoundingBox().getCenter();

        ring(counter, center, 1.2D);
        counter.level.sendParticles(
                ParticleTypes.CRIT,
                center.x,
                center.y,
                center.z,
                32,
                0.35D,
                0.45D,
                0.35D,
                0.25D
        );
        counter.level.playSound(
                null,
                target.blockPosition(),
                SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS,
                1.3F,
                0.65F
        );

        if (attacker instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal("Secret Counter released!"),
                    true
            );
        }
    }

    private static void ring(
            Counter counter,
            Vec3 center,
            double radius
    ) {
        // The ring lies in the plane perpendicular to the owner's view: side is horizontal and at
        // right angles to the look, and plane completes the pair.
        Vec3 forward = counter.owner.getLookAngle().normalize();
        Vec3 side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));

        // Looking almost straight up or down makes the cross product nearly zero, so the x axis
        // serves as side instead.
        if (side.lengthSqr() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.normalize();
        }

        Vec3 plane = side.cross(forward).normalize();

        // 24 points spaced pi/12 (15 degrees) apart complete the full circle of the given radius.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12.0D;
            Vec3 point = center.add(side.scale(Math.cos(angle) * radius))
                    .add(plane.scale(Math.sin(angle) * radius));
            counter.level.sendParticles(
                    ParticleTypes.END_ROD,
                    point.x,
                    point.y,
                    point.z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Drops counters that fail valid, and player counters whose owner object is no longer the
        // one the player list holds for that UUID, as after a respawn or relog creates a new
        // ServerPlayer.
        ACTIVE.values().removeIf(counter ->
                !valid(counter)
                        || counter.owner instanceof ServerPlayer owner
                        && event.getServer().getPlayerList()
                        .getPlayer(counter.owner.getUUID()) != owner
        );

        for (Counter counter : ACTIVE.values()) {
            // Every 5 server ticks, each charged counter shows two small rings, one on each side
            // of the owner's hands.
            if (counter.stored > 0.0F
                    && event.getServer().getTickCount() % 5 == 0) {
                Vec3 look = counter.owner.getLookAngle();
                // Horizontal vector at right angles to the look, 0.32 blocks long, that offsets
                // the two rings left and right.
                Vec3 side = new Vec3(-look.z, 0.0D, look.x)
                        .normalize()
                        .scale(0.32D);
                // Center point 0.5 blocks ahead of the eyes and 0.55 blocks below them.
                Vec3 center = counter.owner.getEyePosition()
                        .add(look.scale(0.5D))
                        .add(0.0D, -0.55D, 0.0D);

                ring(counter, center.add(side), 0.12D);
                ring(counter, center.subtract(side), 0.12D);
            }
        }
    }

    /**
     * Empties the map so no counter carries its owner and level into a later server run in the
     * same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    /**
     * Mutable per-owner state. The level is fixed at creation, and valid ends the counter if the
     * owner leaves that level.
     */
    private static final class Counter {
        final LivingEntity owner;
        final ServerLevel level;
        /**
         * Game time at which the counter stops being valid: set 200 ticks after creation and reset
         * when it is charged.
         */
        long until;
        /**
         * Damage banked from the charging hit; 0 means armed but not yet charged.
         */
        float stored;

        Counter(LivingEntity owner) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.until = level.getGameTime() + WINDOW_TICKS;
        }
    }
}
