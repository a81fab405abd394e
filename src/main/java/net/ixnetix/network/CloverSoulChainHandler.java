/*
 * Links a caster and a living target into a timed duel that pools their mana, equalizes their
 * combat stats and tethers them together, then gives each side its mana back when the duel ends.
 * linkLiving checks both entities, records one Duel under both member UUIDs and writes a recovery
 * backup into each entity's persistent data. The server tick then runs tickDuel for each duel,
 * which pulls the pair together, reapplies the stats, checkpoints mana and resends the chain
 * packet. stop removes both members before calling recover, because recover does nothing while an
 * entity is still active. Leave, logout, death and server-stop events end duels, and join and
 * login events run recover so that a backup still on a returning entity is applied.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSoulChainHandler {

    /**
     * 2400 ticks, which is two minutes at 20 ticks per second.
     */
    public static final int DURATION = 20 * 120;

    /**
     * Persistent-data key that recover reads as the entity's current mana and that checkpoint
     * overwrites each tick.
     */
    private static final String MANA = "ixnetix_mana";
    /**
     * Key of the backup compound written by save and consumed and removed by recover.
     */
    private static final String RECOVERY = "ixnetix_soul_chain_recovery";
    /**
     * DUELS is keyed by duel id and MEMBERS by each participant's UUID, with both member entries
     * pointing at the same Duel, so a lookup from either side finds it.
     */
    private static final Map<UUID, Duel> DUELS = new HashMap<>();
    private static final Map<UUID, Duel> MEMBERS = new HashMap<>();

    private static final class Duel {
        final UUID id = UUID.randomUUID();
        final LivingEntity caster;
        final LivingEntity target;
        final int maximum;
        int age;
        /**
         * UUIDs of members the opponent brought to 10% health or less; titleVictory reads this
         * set.
         */
        final Set<UUID> nearDeath = new HashSet<>();
        /**
         * Captured once in linkLiving and reapplied to both members on every tick.
         */
        CloverSoulChainStats.Snapshot stats;

        Duel(LivingEntity caster, LivingEntity target, int maximum) {
            this.caster = caster;
            this.target = target;
            this.maximum = maximum;
        }
    }

    public static boolean matches(int magic, int spell) {
        return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 8;
    }

    /**
     * Entities that CloverSocialServer reports as equalized also count as active, so they cannot
     * be linked and recover skips them.
     */
    public static boolean active(Entity entity) {
        return MEMBERS.containsKey(entity.getUUID()) || CloverSocialServer.equalized(entity);
    }

    public static int maximum(Entity entity) {
        Duel duel = MEMBERS.get(entity.getUUID());
        return duel == null ? CloverSocialServer.maximum(entity) : duel.maximum;
    }

    public static CloverSoulChainStats.Snapshot stats(LivingEntity entity) {
        Duel duel = MEMBERS.get(entity.getUUID());
        return duel == null ? CloverSocialServer.stats(entity) : duel.stats;
    }

    public static boolean caster(Entity entity) {
        Duel duel = MEMBERS.get(entity.getUUID());
        return duel != null && duel.caster == entity;
    }

    /**
     * Refuses when the player is already active or when hasSoulShot reports true, and shows the
     * same message in both cases.
     */
    public static boolean prepare(ServerPlayer player) {
        if (active(player) || CloverExplodingFireballHandler.hasSoulShot(player)) {
            player.displayClientMessage(Component.literal("Soul Chain Deathmatch is already active"), true);
            return false;
        }
        return true;
    }

    /**
     * Entities that are neither players nor mobs get a natural maximum of 0.
     */
    private static int naturalMaximum(LivingEntity entity) {
        return entity instanceof Player player
                ? CloverProgressionData.maxMana(player)
                : entity instanceof Mob mob ? CloverMobManaData.maxMana(mob) : 0;
    }

    private static int mana(LivingEntity entity, int max) {
        return CloverLivingMana.current(entity, max);
    }

    /**
     * Returns null when the member is not in a duel.
     */
    public static LivingEntity opponent(LivingEntity member) {
        Duel duel = MEMBERS.get(member.getUUID());
        return duel == null ? null : duel.caster == member ? duel.target : duel.caster;
    }

    public static boolean link(ServerPlayer caster, LivingEntity target) {
        return linkLiving(caster, target);
    }

    /**
     * A raid-entity caster must also pass canDamageTarget before the shared checks run.
     */
    public static boolean link(MagnaSpadeRaidEntity caster, LivingEntity target) {
        return caster.canDamageTarget(target) && linkLiving(caster, target);
    }

    /**
     * The target must be a Mob or a ServerPlayer, and the friendliness check applies only when the
     * caster is a player.
     */
    private static boolean linkLiving(LivingEntity caster, LivingEntity target) {
        if (active(caster)
                || active(target)
                || !caster.isAlive()
                || !target.isAlive()
                || caster.level() != target.level()
                || !(target instanceof Mob || target instanceof ServerPlayer)
                || caster instanceof ServerPlayer
                        && CloverBlackCrescentHandler.friendly(caster, target)
                || !CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID())) {
            return false;
        }

        // Applies any leftover backup first, so the pool is computed from real mana; neither side
        // is active yet, so recover goes ahead.
        recover(caster);
        recover(target);
        int casterMax = naturalMaximum(caster);
        int targetMax = naturalMaximum(target);
        int casterMana = mana(caster, casterMax);
        int targetMana = mana(target, targetMax);
        // Both averages use long arithmetic so the sum cannot overflow an int, and the maximum is
        // at least 1. Example: maxima 100 and 51 give 75, and current mana 80 and 20 give a pool
        // of 50 each.
        int max = (int) Math.max(1L, ((long) casterMax + targetMax) / 2L);
        int pool = (int) (((long) casterMana + targetMana) / 2L);
        Duel duel = new Duel(caster, target, max);
        duel.stats = CloverSoulChainStats.capture(caster, target);
        DUELS.put(duel.id, duel);
        MEMBERS.put(caster.getUUID(), duel);
        MEMBERS.put(target.getUUID(), duel);
        // Must run after the MEMBERS entries exist, so that maximum(entity) inside save stores the
        // duel maximum rather than the social one.
        save(caster, casterMana, pool);
        save(target, targetMana, pool);
        CloverSoulChainStats.begin(caster, duel.stats);
        CloverSoulChainStats.begin(target, duel.stats);
        sync(caster);
        sync(target);
        send(duel, true);

        if (caster instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal("Soul Chain: " + pool + " / " + max + " mana each; combat stats equalized"), true);
        }
        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal("Soul Chain Deathmatch: combat stats divided equally"), true);
        }
        ((ServerLevel) caster.level()).playSound(null, caster.blockPosition(), SoundEvents.CHAIN_PLACE,
                SoundSource.PLAYERS, 1.5F, 0.6F);
        return true;
    }

    /**
     * Return and Checkpoint start equal to Original and Allocated; the current mana is then
     * replaced by the shared pool.
     */
    private static void save(LivingEntity entity, int original, int allocated) {
        CompoundTag backup = new CompoundTag();
        backup.putInt("DuelMaximum", maximum(entity));
        backup.putInt("Original", original);
        backup.putInt("Allocated", allocated);
        backup.putInt("Return", original);
        backup.putInt("Checkpoint", allocated);
        entity.getPersistentData().put(RECOVERY, backup);
        CloverLivingMana.set(entity, allocated);
    }

    // Gives back the pre-duel mana, either scaled from the duel maximum or reduced by what was spent.
    public static void recover(LivingEntity entity) {
        if (active(entity) || !entity.getPersistentData().contains(RECOVERY)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        CompoundTag backup = data.getCompound(RECOVERY);
        // save always writes DuelMaximum, so its backups take this branch and rescale the
        // end-of-duel mana. Example: 30 left of a duel maximum of 75, with a natural maximum of
        // 200, gives a ratio of 0.4 and 80 mana.
        if (backup.contains("DuelMaximum")) {
            CloverSoulChainStats.restore(entity);
            data.remove(RECOVERY);
            int normalMaximum = naturalMaximum(entity);
            double ratio = Math.clamp(
                    data.getInt(MANA) / (double) Math.max(1, backup.getInt("DuelMaximum")), 0.0D, 1.0D);
            CloverLivingMana.set(entity, (int) (ratio * normalMaximum));
            return;
        }
        // For a backup without DuelMaximum, the spend is the checkpoint minus current mana, never
        // below 0. Example: checkpoint 50 and current 20 give a spend of 30, so a return of 90
        // becomes 60, clamped to the natural maximum.
        int spent = Math.max(0,
                (backup.contains("Checkpoint") ? backup.getInt("Checkpoint") : backup.getInt("Allocated"))
                        - Math.max(0, data.getInt(MANA)));
        int returned = backup.contains("Return") ? backup.getInt("Return") : backup.getInt("Original");
        data.remove(RECOVERY);
        CloverLivingMana.set(entity, Math.clamp(returned - spent, 0, naturalMaximum(entity)));
    }

    public static void stop(LivingEntity member) {
        Duel duel = MEMBERS.get(member.getUUID());
        if (duel == null) {
            return;
        }
        // Checkpointing first leaves the final duel mana in MANA for recover to read, and both
        // members leave MEMBERS before recover runs, since recover returns early while they are
        // active.
        checkpoint(duel);
        DUELS.remove(duel.id);
        MEMBERS.remove(duel.caster.getUUID());
        MEMBERS.remove(duel.target.getUUID());
        recover(duel.caster);
        recover(duel.target);
        sync(duel.caster);
        sync(duel.target);
        send(duel, false);
    }

    /**
     * Mana is read against the duel maximum, not the entity's natural one.
     */
    private static void checkpoint(Duel duel) {
        duel.caster.getPersistentData().putInt(MANA, mana(duel.caster, duel.maximum));
        duel.target.getPersistentData().putInt(MANA, mana(duel.target, duel.maximum));
        CloverSoulChainStats.checkpoint(duel.caster);
        CloverSoulChainStats.checkpoint(duel.target);
    }

    private static void sync(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CloverMagicServerHandler.syncMana(player);
        }
    }

    /**
     * Each player in the caster's level receives the packet if they are a member or within 256
     * blocks of either member; squared distances are compared.
     */
    private static void send(Duel duel, boolean active) {
        CloverSoulChainPayload packet = new CloverSoulChainPayload(
                duel.id,
                duel.caster.getId(),
                duel.target.getId(),
                duel.caster.getBoundingBox().getCenter(),
                duel.target.getBoundingBox().getCenter(),
                duel.age,
                active);
        for (ServerPlayer player : ((ServerLevel) duel.caster.level()).players()) {
            if (player == duel.caster
                    || player == duel.target
                    || player.distanceToSqr(duel.caster) < 256.0D * 256.0D
                    || player.distanceToSqr(duel.target) < 256.0D * 256.0D) {
                PacketDistributor.sendToPlayer(player, packet, new CustomPacketPayload[0]);
            }
        }
    }

    /**
     * Because of short-circuit evaluation, age only increases once the death, removal and level
     * checks have passed, and the duel ends when age reaches DURATION.
     */
    public static void tickDuel(LivingEntity member) {
        Duel duel = MEMBERS.get(member.getUUID());
        if (duel == null) {
            return;
        }
        if (!duel.caster.isAlive()
                || !duel.target.isAlive()
                || duel.caster.isRemoved()
                || duel.target.isRemoved()
                || duel.caster.level() != duel.target.level()
                || ++duel.age >= DURATION) {
            stop(member);
            return;
        }

        Vec3 delta = duel.target.position().subtract(duel.caster.position());
        double distance = delta.length();
        // Past 48 blocks the duel ends and both members take 8 magic damage; stop runs first, so
        // the damage lands after the duel has been taken apart.
        if (distance > 48.0D) {
            stop(member);
            duel.caster.hurt(duel.caster.damageSources().magic(), 8.0F);
            duel.target.hurt(duel.target.damageSources().magic(), 8.0F);
        } else if (distance > 16.0D) {
            // The pull grows by 0.035 for each block beyond 16 and is capped at 0.35; at 20 blocks
            // it is 0.14. The caster moves toward the target and the target toward the caster.
            Vec3 pull = delta.normalize().scale(Math.min(0.35D, (distance - 16.0D) * 0.035D));
            pull(duel.caster, pull);
            pull(duel.target, pull.scale(-1.0D));
            CloverSoulChainStats.apply(duel.caster, duel.stats);
            CloverSoulChainStats.apply(duel.target, duel.stats);
            checkpoint(duel);
            // Between the full sends, state goes out on even ticks only, halving packet traffic.
            if (duel.age % 2 == 0) {
                send(duel, true);
            }
        } else {
            CloverSoulChainStats.apply(duel.caster, duel.stats);
            CloverSoulChainStats.apply(duel.target, duel.stats);
            checkpoint(duel);
            if (duel.age % 2 == 0) {
                send(duel, true);
            }
        }
    }

    /**
     * For players, the velocity along the pull axis is replaced by the force and hurtMarked is set
     * so the new motion reaches the client; other entities are moved directly.
     */
    private static void pull(LivingEntity entity, Vec3 force) {
        if (entity instanceof ServerPlayer) {
            Vec3 axis = force.normalize();
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.subtract(axis.scale(motion.dot(axis))).add(force));
            entity.hurtMarked = true;
        } else {
            entity.move(MoverType.SELF, force);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy because tickDuel can call stop, which removes entries from DUELS;
        // each duel is ticked once through its caster.
        for (Duel duel : List.copyOf(DUELS.values())) {
            tickDuel(duel.caster);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living) {
            stop(living);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        stop(event.getEntity());
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living) {
            recover(living);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        recover(event.getEntity());
    }

    /**
     * The title unlocks only if the duel has run at least 20 ticks, the winner was near death from
     * the opponent, the loser is the other member, and the loser is not a DummyEntity.
     */
    public static void titleVictory(ServerPlayer winner, LivingEntity loser) {
        Duel duel = MEMBERS.get(winner.getUUID());
        if (duel != null
                && duel.age >= 20
                && duel.nearDeath.contains(winner.getUUID())
                && (duel.caster == loser || duel.target == loser)
                && !(loser instanceof DummyEntity)) {
            CloverSocialServer.unlock(winner, "Death Was Negotiable");
        }
    }

    @SubscribeEvent
    public static void titleDamage(LivingDamageEvent.Pre event) {
        Duel duel = MEMBERS.get(event.getEntity().getUUID());
        if (duel == null) {
            return;
        }
        LivingEntity other = duel.caster == event.getEntity() ? duel.target : duel.caster;
        // Only hits from the opponent that leave health above 0 and at most 10% of maximum are
        // recorded. Example: with 20 max health, 2 left qualifies and 0 does not.
        float left = event.getEntity().getHealth() - event.getNewDamage();
        if (event.getSource().getEntity() == other
                && event.getNewDamage() > 0.0F
                && left > 0.0F
                && left <= event.getEntity().getMaxHealth() * 0.10F) {
            duel.nearDeath.add(event.getEntity().getUUID());
        }
    }

    /**
     * Runs at lowest priority, after other handlers; the title check needs the killer to be the
     * opposing player, and stop runs for every death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        Duel duel = MEMBERS.get(event.getEntity().getUUID());
        if (duel != null) {
            LivingEntity winner = duel.caster == event.getEntity() ? duel.target : duel.caster;
            if (winner instanceof ServerPlayer player && event.getSource().getEntity() == winner) {
                titleVictory(player, event.getEntity());
            }
        }
        stop(event.getEntity());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Iterates over a copy because stop removes duels from DUELS.
        for (Duel duel : List.copyOf(DUELS.values())) {
            stop(duel.caster);
        }
    }
}
