/*
 * Keeps a damage-absorbing seal on a wounded living entity. prepare picks the target for a player
 * cast and sizes its protection, castNpc does the same for a mob, and cast stores a Seal in the
 * shared ACTIVE map keyed by target and broadcasts START. While the seal lasts, absorbDamage takes
 * incoming damage out of its remaining pool and sends HIT. Each server tick drops seals whose
 * target fails CloverBarrierCaster.present, and sends END for expired ones. Players who start
 * tracking a sealed entity get START, and a stopped server's seals are removed.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Faint Omen: seals a wounded target, absorbing incoming damage up to its missing health.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverFaintOmen {
    public static final int SPELL = 3;
    public static final int MANA = 185;
    public static final int COOLDOWN = 6 * 60;
    public static final int CAST_TICKS = 18;
    /**
     * 120 game ticks, measured against level game time in Seal.active().
     */
    public static final int DURATION = 6 * 20;

    private static final double RANGE = 3.5;
    /**
     * Keyed by entity instance and static across servers, so tick and stop compare each seal's
     * server before touching it.
     */
    private static final Map<LivingEntity, Seal> ACTIVE = new HashMap<>();

    private CloverFaintOmen() {
    }

    record Plan(LivingEntity target, float protection) {
    }

    private static final class Seal {
        final UUID caster;
        final ServerLevel level;
        final long start;
        float remaining;

        Seal(UUID caster, ServerLevel level, float protection) {
            this.caster = caster;
            this.level = level;
            this.start = level.getGameTime();
            this.remaining = protection;
        }

        /**
         * Ends on time or on an empty pool: with start 1000, the seal is inactive from game time
         * 1120, or earlier once remaining reaches 0.
         */
        boolean active() {
            return level.getGameTime() - start < DURATION && remaining > 0;
        }

        CloverFaintOmenPayload packet(LivingEntity target, CloverFaintOmenPayload.Phase phase) {
            return new CloverFaintOmenPayload(caster, target.getId(), start, phase);
        }
    }

    public static boolean matches(int magic, int spell) {
        return spell == SPELL && "sealing".equals(CloverMagicData.magicId(magic));
    }

    static Plan prepare(ServerPlayer caster, boolean selfCast, double output) {
        // Output is clamped to 1..2.25, so scale runs from 1 to 1.5; at output 2.25 the reach is
        // 5.25 and an ally's cap is 27.
        float scale = (float) Math.sqrt(Math.clamp(output, 1, 2.25));
        var hit = selfCast ? null : CloverClosedSorrow.findWoundedAlly(caster, RANGE * scale);
        // A self cast needs the caster to be wounded; otherwise the target is the entity from the
        // wounded-ally search, or null.
        LivingEntity target = selfCast && CloverClosedSorrow.wounded(caster, caster)
                ? caster : hit != null ? (LivingEntity) hit.getEntity() : null;
        if (target == null) {
            caster.displayClientMessage(Component.literal(selfCast
                    ? "You have no wounds to seal" : "Aim at an injured ally for Faint Omen"), true);
            return null;
        }

        Seal seal = ACTIVE.get(target);
        // An expired seal still in the map does not block a recast; cast simply overwrites it.
        if (seal != null && seal.active()) {
            caster.displayClientMessage(Component.literal("Faint Omen is already protecting this target"), true);
            return null;
        }
        float missing = target.getMaxHealth() - target.getHealth();
        // Protection never exceeds missing health: max 20, health 8, scale 1 on an ally gives
        // min(12, 18) = 12.
        float protection = Math.min(missing, (selfCast ? 12 : 18) * scale);
        return new Plan(target, protection);
    }

    public static boolean protecting(LivingEntity target) {
        var seal = ACTIVE.get(target);
        return seal != null && seal.active() && target.level() == seal.level;
    }

    public static boolean castNpc(Mob caster, LivingEntity target) {
        if (!CloverClosedSorrow.canTreatNpc(caster, target, RANGE) || protecting(target)) return false;
        // An NPC's seal is 20% of max health kept within 8..30, e.g. max 100 gives 20, then capped
        // by missing health.
        float protection = Math.clamp(target.getMaxHealth() * 0.2f, 8, 30);
        cast(caster, new Plan(target, Math.min(target.getMaxHealth() - target.getHealth(), protection)));
        return true;
    }

    static void cast(LivingEntity caster, Plan plan) {
        LivingEntity target = plan.target();
        // The seal takes its level and start time from the caster's level.
        Seal seal = new Seal(caster.getUUID(), (ServerLevel) caster.level(), plan.protection());
        ACTIVE.put(target, seal);
        send(target, seal, CloverFaintOmenPayload.Phase.START);

        seal.level.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.64f, 1.24f);
        seal.level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.52f);
        caster.swing(InteractionHand.MAIN_HAND, true);
        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Faint Omen is protecting your wounds"), true);
        }
    }

    /**
     * Low priority lets normal-priority listeners change the damage first, so the seal absorbs the
     * adjusted amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void absorbDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        Seal seal = ACTIVE.get(target);
        float incoming = event.getNewDamage();
        // Damage that bypasses invulnerability, or a target now in another level, is left
        // untouched.
        if (seal == null || !seal.active() || target.level() != seal.level
                || incoming <= 0 || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // With 10 incoming and 6 remaining, 6 is absorbed, 4 goes through and the pool hits 0,
        // ending the seal.
        float absorbed = Math.min(incoming, seal.remaining);
        seal.remaining -= absorbed;
        event.setNewDamage(incoming - absorbed);
        send(target, seal, CloverFaintOmenPayload.Phase.HIT);
        seal.level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.72f, 1.45f);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ACTIVE.entrySet().removeIf(entry -> {
            LivingEntity target = entry.getKey();
            Seal seal = entry.getValue();
            // Returning false keeps seals owned by other servers.
            if (seal.level.getServer() != event.getServer()) return false;
            // Targets that fail the presence check are removed without an END packet or sound.
            if (!CloverBarrierCaster.present(target, seal.level)) return true;
            if (seal.active()) return false;
            // Expired seals send END and play a lower chime before removal.
            send(target, seal, CloverFaintOmenPayload.Phase.END);
            seal.level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 0.88f);
            return true;
        });
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof LivingEntity target)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        Seal seal = ACTIVE.get(target);
        if (seal != null && seal.active() && target.level() == seal.level) {
            // Late trackers get START with the seal's original start time.
            PacketDistributor.sendToPlayer(player, seal.packet(target, CloverFaintOmenPayload.Phase.START));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears only this server's seals, keeping the static map from holding entities of a
        // stopped server.
        ACTIVE.values().removeIf(seal -> seal.level.getServer() == event.getServer());
    }

    private static void send(LivingEntity target, Seal seal, CloverFaintOmenPayload.Phase phase) {
        // Reaches every player tracking the target, plus the target itself when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, seal.packet(target, phase));
    }
}
