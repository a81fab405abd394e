/*
 * Runs a set of player skills on the server. It checks each skill use against locks, progression
 * unlocks and cooldowns, sets per-player state flags, charges mana every 20 ticks for the skills
 * with upkeep, and sends the resulting state to clients in sync payloads. Nearly all state lives
 * in the player's persistent NBT under fixed string keys, so handleUse, the tick hooks and the
 * public query methods all read and write those keys. The one exception is a thread-local used
 * while a melee hit resolves. Player events drive the lifecycle: each server tick advances every
 * active skill, while login, logout, clone and respawn turn skills off or re-send their state.
 * Cooldowns are stored as absolute game-time deadlines, and the remaining time is that deadline
 * minus the current game time.
 */
package net.ixnetix.network;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DrouotEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneDirection;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSkillCooldownServerHandler {
    /**
     * Skill indices. Each one selects the matching entry of SKILL_NAMES, COOLDOWN_KEYS and
     * COOLDOWN_TICKS, so those three arrays must keep this order. handleUse rejects any index at
     * or beyond SKILL_NAMES.length.
     */
    public static final int MANA_SKIN = 0;
    public static final int MANA_ZONE = 1;
    public static final int MANA_METHOD = 2;
    public static final int KI = 3;
    public static final int ZETTEN = 4;
    public static final int LEG_STRENGTH_BOOST = 5;
    public static final int MANA_SENSE = 6;
    public static final int REINFORCEMENT = 7;
    /**
     * Zetten mode indices, in the same order as ZETTEN_MODE_NAMES; the stored mode is always
     * wrapped with floorMod over that array's length before use.
     */
    public static final int ZETTEN_SINGLE_STRIKE = 0;
    public static final int ZETTEN_FIVE_PUNCHES = 1;
    public static final int ZETTEN_FLYING_SLASH = 2;
    /**
     * Mana Method mode indices, matching MANA_METHOD_MODE_NAMES position by position.
     */
    public static final int MANA_METHOD_GROW_BIGGER = 0;
    public static final int MANA_METHOD_PURSUE_TARGET = 1;
    public static final int MANA_METHOD_GO_FASTER = 2;
    public static final int MANA_METHOD_PIERCE = 3;
    public static final int MANA_METHOD_EXPLODE = 4;
    public static final int MANA_METHOD_LAST_LONGER = 5;

    /**
     * Mana Skin keys: the on flag, a tick counter toward the next mana charge, and the magic type
     * that goes into the sync payload.
     */
    private static final String MANA_SKIN_ACTIVE_KEY = "ixnetix_mana_skin_active";
    private static final String MANA_SKIN_DRAIN_TICK_KEY = "ixnetix_mana_skin_drain_tick";
    private static final String MANA_SKIN_MAGIC_KEY = "ixnetix_mana_skin_magic";
    private static final int MANA_SKIN_MANA_PER_SECOND = 3;
    /**
     * Top-tier defense reductions, returned only when skill node 23 is unlocked; lower tiers use
     * the literal values written in the two reduction methods.
     */
    private static final double MANA_SKIN_PHYSICAL_REDUCTION = 0.08D;
    private static final double MANA_SKIN_MAGIC_REDUCTION = 0.22D;
    /**
     * Mana Zone keys: on flag, air walk setting, drain counter, latched jump input, held descend
     * input, locked target UUID and sanitized direction mask.
     */
    private static final String MANA_ZONE_ACTIVE_KEY = "ixnetix_mana_zone_active";
    private static final String MANA_ZONE_AIR_WALK_KEY = "ixnetix_mana_zone_air_walk";
    private static final String MANA_ZONE_DRAIN_TICK_KEY = "ixnetix_mana_zone_drain_tick";
    private static final String MANA_ZONE_AIR_WALK_JUMP_KEY = "ixnetix_mana_zone_air_walk_jump";
    private static final String MANA_ZONE_AIR_WALK_DESCEND_KEY = "ixnetix_mana_zone_air_walk_descend";
    private static final String MANA_ZONE_TARGET_KEY = "ixnetix_mana_zone_target";
    private static final String MANA_ZONE_DIRECTION_MASK_KEY = "ixnetix_mana_zone_direction_mask";
    private static final int MANA_ZONE_MANA_PER_SECOND = 8;
    /**
     * Vertical velocities that air walk writes straight into the player's motion when jumping and
     * when descending.
     */
    private static final double MANA_ZONE_AIR_WALK_JUMP_MOTION = 0.42D;
    private static final double MANA_ZONE_AIR_WALK_DESCEND_MOTION = -0.372D;
    /**
     * Mana Method keys. The mode and its version key survive setManaMethod(false), while the rune
     * and drain counters are removed.
     */
    private static final String MANA_METHOD_ACTIVE_KEY = "ixnetix_mana_method_active";
    private static final String MANA_METHOD_MAGIC_KEY = "ixnetix_mana_method_magic";
    private static final String MANA_METHOD_MODE_KEY = "ixnetix_mana_method_mode";
    private static final String MANA_METHOD_RUNE_COUNT_KEY = "ixnetix_mana_method_runes";
    private static final String MANA_METHOD_RUNE_TICK_KEY = "ixnetix_mana_method_rune_tick";
    private static final String MANA_METHOD_DRAIN_TICK_KEY = "ixnetix_mana_method_drain_tick";
    private static final String MANA_METHOD_MODE_VERSION_KEY = "ixnetix_mana_method_mode_version";
    /**
     * A stored mode whose version key reads lower than this (an absent key reads as 0) is remapped
     * once by normalizedManaMethodMode, which then writes this version.
     */
    private static final int MANA_METHOD_MODE_VERSION = 2;
    private static final String[] MANA_METHOD_MODE_NAMES = new String[] {
        "Grow Bigger", "Pursue Target", "Go Faster", "Pierce", "Explode", "Last Longer"
    };
    /**
     * Zetten keys: chosen mode, ready flag, remaining and starting charges, and the absolute game
     * time at which the ready state lapses.
     */
    private static final String ZETTEN_MODE_KEY = "ixnetix_zetten_mode";
    private static final String ZETTEN_ACTIVE_KEY = "ixnetix_zetten_active";
    private static final String ZETTEN_CHARGES_KEY = "ixnetix_zetten_charges";
    private static final String ZETTEN_MAX_CHARGES_KEY = "ixnetix_zetten_max_charges";
    private static final String ZETTEN_EXPIRES_KEY = "ixnetix_zetten_expires";
    private static final int ZETTEN_READY_TICKS = 200;
    private static final double ZETTEN_SINGLE_STRIKE_MULTIPLIER = 2.5D;
    private static final double ZETTEN_SPLIT_STRIKE_MULTIPLIER = 1.5D;
    /**
     * Zetten mode display names, indexed by ZETTEN_SINGLE_STRIKE, ZETTEN_FIVE_PUNCHES and
     * ZETTEN_FLYING_SLASH.
     */
    private static final String[] ZETTEN_MODE_NAMES = new String[] {"Single Strike", "Five Hits", "Flying Slash"};
    private static final String KI_SENSE_ACTIVE_KEY = "ixnetix_ki_sense_active";
    /**
     * Leg Strength Boost keys, laid out like the Mana Skin trio: on flag, drain counter and
     * recorded magic type.
     */
    private static final String LEG_STRENGTH_ACTIVE_KEY = "ixnetix_leg_strength_boost_active";
    private static final String LEG_STRENGTH_DRAIN_TICK_KEY = "ixnetix_leg_strength_boost_drain_tick";
    private static final String LEG_STRENGTH_MAGIC_KEY = "ixnetix_leg_strength_boost_magic";
    private static final int LEG_STRENGTH_MANA_PER_SECOND = 4;
    private static final int LEG_STRENGTH_EFFECT_AMPLIFIER = 3;
    /**
     * Display names per skill index, used in chat messages; their length also bounds the skill
     * indices accepted by handleUse.
     */
    private static final String[] SKILL_NAMES = new String[] {
        "Mana Skin", "Mana Zone", "Mana Method", "Ki", "Zetten", "Leg Strength Boost", "Mana Sense", "Reinforcement Magic"
    };
    /**
     * Per-skill cooldown deadlines in absolute game time. A missing key reads as 0, which
     * remainingTicks clamps to no cooldown.
     */
    private static final String[] COOLDOWN_KEYS = new String[] {
        "ixnetix_mana_skin_cooldown_until",
        "ixnetix_mana_zone_cooldown_until",
        "ixnetix_mana_method_cooldown_until",
        "ixnetix_ki_cooldown_until",
        "ixnetix_zetten_cooldown_until",
        "ixnetix_leg_strength_boost_cooldown_until",
        "ixnetix_mana_sense_cooldown_until",
        "ixnetix_reinforcement_cooldown_until"
    };
    /**
     * Base cooldown lengths in ticks per skill index. start() replaces the Zetten entry unless
     * node 11 is unlocked, and Flash Step writes its own 600-tick deadline without using this
     * table.
     */
    private static final int[] COOLDOWN_TICKS = new int[] {200, 200, 200, 200, 240, 200, 0, 0};
    /**
     * Counter key that throttles the cooldown sync in onPlayerTick to once every 10 ticks.
     */
    private static final String SYNC_TICK_KEY = "ixnetix_skill_cooldown_sync_tick";

    /**
     * Private constructor; only the static members are used.
     */
    private CloverSkillCooldownServerHandler() {
    }

    /**
     * Primary use of a skill; same as passing alternate as false.
     */
    public static void handleUse(Player player, int skillIndex) {
        handleUse(player, skillIndex, false);
    }

    /**
     * Gates run in order: the power lock, a non-server player, restraint, black-hole freeze, then
     * an index outside 0..7. Each of these returns with no message. After the gates, the unlock
     * check runs, and then alternate selects each skill's secondary action.
     */
    public static void handleUse(Player player, int skillIndex, boolean alternate) {
        if (LiebePowerLock.active(player)) return;
        if (!(player instanceof ServerPlayer serverPlayer) || CloverRestraintGate.blocked(serverPlayer) || CloverBlackHoleServerHandler.isFrozen(serverPlayer) || skillIndex < 0 || skillIndex >= SKILL_NAMES.length) {
            return;
        }

        // Locked skills stop here; checkManaTreeUnlock has already shown the reason on the action
        // bar.
        if (!checkManaTreeUnlock(serverPlayer, skillIndex, alternate)) {
            return;
        }

        // Mana Skin has no alternate action, and its toggle does not consult the cooldown table.
        if (skillIndex == MANA_SKIN) {
            toggleManaSkin(serverPlayer);
            return;
        }

        // Alternate opens the Mana Zone config editor; primary toggles the zone.
        if (skillIndex == MANA_ZONE) {
            if (alternate) {
                openManaZoneEditor(serverPlayer);
            } else {
                toggleManaZone(serverPlayer);
            }
            return;
        }

        // Alternate steps to the next Mana Method mode; primary toggles the method.
        if (skillIndex == MANA_METHOD) {
            if (alternate) {
                cycleManaMethodMode(serverPlayer);
            } else {
                toggleManaMethod(serverPlayer);
            }
            return;
        }

        // Ki ignores alternate and toggles sensing.
        if (skillIndex == KI) {
            toggleKiSense(serverPlayer);
            return;
        }

        // Alternate cycles the Zetten mode; primary readies Zetten or, while a flying slash timing
        // is pending, finishes it.
        if (skillIndex == ZETTEN) {
            if (alternate) {
                cycleZettenMode(serverPlayer);
            } else {
                activateZetten(serverPlayer);
            }
            return;
        }

        // Alternate is Flash Step, which itself requires the boost to already be on.
        if (skillIndex == LEG_STRENGTH_BOOST) {
            if (alternate) {
                activateFlashStep(serverPlayer);
            } else {
                toggleLegStrengthBoost(serverPlayer);
            }
            return;
        }

        // Both actions are delegated: alternate toggles Mana Pressure, primary toggles Mana Sense.
        if (skillIndex == MANA_SENSE) {
            if (alternate) {
                CloverManaPressureServerHandler.toggle(serverPlayer);
            } else {
                CloverManaSenseServerHandler.toggle(serverPlayer);
            }
            return;
        }

        // Reinforcement handles both actions itself, receiving the alternate flag.
        if (skillIndex == REINFORCEMENT) {
            CloverReinforcementServerHandler.handleUse(serverPlayer, alternate);
            return;
        }

        if (!checkReady(serverPlayer, skillIndex)) {
            return;
        }

        start(serverPlayer, skillIndex);
        serverPlayer.displayClientMessage(Component.literal("Skill: " + SKILL_NAMES[skillIndex]), true);
    }

    /**
     * Returns whether the player may use the skill, and creative mode bypasses every check. Ki
     * depends on progression flags, Zetten needs node 5 of skill branch 3, and the rest map to
     * mana tree nodes. Each failure shows an action-bar message and returns false.
     */
    private static boolean checkManaTreeUnlock(ServerPlayer player, int skillIndex, boolean alternate) {
        if (player.isCreative()) return true;
        // The Ki message differs depending on whether the training has already been started.
        if (skillIndex == KI && !CloverProgressionData.kiUnlocked(player)) {
            player.displayClientMessage(Component.literal(CloverProgressionData.kiTrainingStarted(player)
                ? "Complete your Ki training by surviving projectile attacks"
                : "Pay Yami 500 Yul and complete his Ki training"), true);
            return false;
        }
        // Zetten's unlock reads the same branch-3 ranks that hasSkillsNode reads.
        if (skillIndex == ZETTEN && CloverProgressionData.skillNodeRank(player, 3, 5) <= 0) {
            player.displayClientMessage(Component.literal("Unlock Zetten at the end of the Ki branch"), true);
            return false;
        }
        // Mana skill tree node each skill needs
        int requiredNode = switch (skillIndex) {
            case MANA_SKIN -> 1;
            case MANA_ZONE -> 5;
            case MANA_METHOD -> 6;
            case LEG_STRENGTH_BOOST -> 8;
            case MANA_SENSE -> 2;
            case REINFORCEMENT -> 3;
            // Ki and Zetten map to -1, which skips the mana tree check, since they were handled
            // above.
            default -> -1;
        };
        if (requiredNode >= 0 && !CloverProgressionData.manaSkillUnlocked(player, requiredNode)) {
            player.displayClientMessage(Component.literal("Unlock " + SKILL_NAMES[skillIndex] + " in the Mana Skill Tree"), true);
            return false;
        }
        // Mana Pressure, the alternate Mana Sense action, additionally needs mana node 7 after
        // node 2 has already passed.
        if (skillIndex == MANA_SENSE && alternate
            && !CloverProgressionData.manaSkillUnlocked(player, 7)) {
            player.displayClientMessage(Component.literal("Unlock Mana Pressure in the Mana Skill Tree"), true);
            return false;
        }
        return true;
    }

    /**
     * Sends the remaining cooldown ticks of the first six skill indices, each clamped to at least
     * 0. Mana Sense and Reinforcement have a 0 base cooldown and are not part of the payload.
     */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(
            player,
            new CloverSkillCooldownSyncPayload(
                remainingTicks(player, MANA_SKIN),
                remainingTicks(player, MANA_ZONE),
                remainingTicks(player, MANA_METHOD),
                remainingTicks(player, KI),
                remainingTicks(player, ZETTEN),
                remainingTicks(player, LEG_STRENGTH_BOOST)
            )
        );
    }

    /**
     * Full reset run on respawn. It clears the pressure burst, deletes every cooldown deadline and
     * turns every skill off. The local skills are switched off with sync false and then synced
     * once each below, so clients get one packet per skill.
     */
    public static void resetAll(ServerPlayer player) {
        CloverPressureBurst.reset(player);
        CompoundTag data = player.getPersistentData();
        // With the keys gone, remainingTicks reads 0, so every skill is ready at once.
        for (String key : COOLDOWN_KEYS) {
            data.remove(key);
        }
        setManaSkin(player, false, false);
        setManaZone(player, false, false);
        setManaMethod(player, false, false);
        setKiSense(player, false, false);
        setZetten(player, false, false);
        setLegStrengthBoost(player, false, false);
        CloverManaSenseServerHandler.setActive(player, false, true);
        CloverManaPressureServerHandler.setActive(player, false, true);
        CloverReinforcementServerHandler.setActive(player, false, true);
        // The cooldown payload goes out after the removal so the client display shows every skill
        // as ready.
        sync(player);
        syncManaSkin(player);
        syncManaZone(player);
        syncManaMethod(player);
        syncKiSense(player);
        syncZetten(player);
        syncLegStrengthBoost(player);
        DashMessage.sync(player);
    }

    /**
     * Turns off one skill by name without touching cooldowns. The id is lowercased with
     * Locale.ROOT and stripped of underscores and spaces, so "Leg_Strength Boost" becomes
     * "legstrengthboost". Ids that match no case are ignored.
     */
    public static void deactivateRemovedSkill(ServerPlayer p, String id) {
        switch (id.toLowerCase(java.util.Locale.ROOT).replace("_", "").replace(" ", "")) {
            case "manaskin" -> { setManaSkin(p, false, false); syncManaSkin(p); }
            case "manazone" -> { setManaZone(p, false, false); syncManaZone(p); }
            case "manamethod" -> { setManaMethod(p, false, false); syncManaMethod(p); }
            case "ki" -> { setKiSense(p, false, false); syncKiSense(p); }
            case "zetten" -> { setZetten(p, false, false); syncZetten(p); }
            case "legstrengthboost" -> { setLegStrengthBoost(p, false, false); syncLegStrengthBoost(p); }
            case "manasense" -> CloverManaSenseServerHandler.setActive(p, false, true);
            // Turning Mana Pressure off also calls CloverPressureBurst.clear, whereas the separate
            // burst id calls reset and leaves Mana Pressure itself on.
            case "manapressure" -> {
                CloverManaPressureServerHandler.setActive(p, false, true);
                CloverPressureBurst.clear(p);
            }
            case "manapressureburst" -> CloverPressureBurst.reset(p);
            case "reinforcementmagic" -> CloverReinforcementServerHandler.setActive(p, false, true);
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            setManaSkin(player, false, false);
            setManaZone(player, false, false);
            setManaMethod(player, false, false);
            setKiSense(player, false, false);
            setZetten(player, false, false);
            setLegStrengthBoost(player, false, false);
            CloverManaSenseServerHandler.setActive(player, false, true);
            sync(player);
            syncManaSkin(player);
            syncManaZone(player);
            syncManaMethod(player);
            syncKiSense(player);
            syncZetten(player);
            syncLegStrengthBoost(player);
            DashMessage.sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetAll(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            disableLockedManaSkills(player);
            sync(player);
            syncManaSkin(player);
            syncManaZone(player);
            syncManaMethod(player);
            syncKiSense(player);
            syncZetten(player);
            syncLegStrengthBoost(player);
            CloverManaSenseServerHandler.sync(player);
            DashMessage.sync(player);

            // syncManaSkinTo(viewer, target) sends the target's state to the viewer, so here the
            // joining player is the viewer of each other player.
            for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
                syncManaSkinTo(player, other);
                syncLegStrengthBoostTo(player, other);
            }
        }
    }

    /**
     * Turns off Mana Skin, Zone and Method when mana nodes 1, 5 and 6 are locked, syncing each
     * one. It then drops the natural-mana marker if neither Zone nor Method is still on. Unlike
     * disableLockedManaSkills, creative players are not exempt.
     */
    public static void finishPuppetSkills(ServerPlayer player) {
        if (!CloverProgressionData.manaSkillUnlocked(player, 1)) {
            setManaSkin(player, false, true);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 5)) {
            setManaZone(player, false, true);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 6)) {
            setManaMethod(player, false, true);
        }
        if (!isManaZoneActive(player) && !isManaMethodActive(player)) {
            player.getPersistentData().remove("ixnetix_mana_method_natural");
        }
    }

    /**
     * Login-time check that skips creative players and covers every mana-tree skill. It uses sync
     * false because onLogin re-sends the local skills right afterwards.
     */
    private static void disableLockedManaSkills(ServerPlayer player) {
        if (player.isCreative()) return;
        if (!CloverProgressionData.manaSkillUnlocked(player, 1)) {
            setManaSkin(player, false, false);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 5)) {
            setManaZone(player, false, false);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 6)) {
            setManaMethod(player, false, false);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 8)) {
            setLegStrengthBoost(player, false, false);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 2)) {
            CloverManaSenseServerHandler.setActive(player, false, false);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 7)) {
            CloverManaPressureServerHandler.setActive(player, false, false);
        }
        if (!CloverProgressionData.manaSkillUnlocked(player, 3)) {
            CloverReinforcementServerHandler.setActive(player, false, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            setManaSkin(player, false, true);
            setManaZone(player, false, true);
            setManaMethod(player, false, true);
            setKiSense(player, false, true);
            setZetten(player, false, true);
            setLegStrengthBoost(player, false, true);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
            syncManaSkinTo(viewer, target);
            syncLegStrengthBoostTo(viewer, target);
        }
    }

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide()) {
            if (player.getPersistentData().getBoolean(MANA_ZONE_ACTIVE_KEY)
                && player.getPersistentData().getBoolean(MANA_ZONE_AIR_WALK_KEY)) {
                applyManaZoneAirWalk(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        tickManaSkin(player);
        tickManaZone(player);
        tickManaMethod(player);
        tickKiSense(player);
        tickZetten(player);
        tickLegStrengthBoost(player);
        DashMessage.tickPlayer(player);

        CompoundTag data = player.getPersistentData();
        // A missing key reads 0. When the stored 9 becomes 10, the sync is sent and 0 is stored,
        // so the payload goes out once every 10 ticks.
        int syncTick = data.getInt(SYNC_TICK_KEY) + 1;
        if (syncTick >= 10) {
            sync(player);
            syncTick = 0;
        }

        data.putInt(SYNC_TICK_KEY, syncTick);
    }

    public static boolean isManaSkinActive(Player player) {
        return player != null && player.getPersistentData().getBoolean(MANA_SKIN_ACTIVE_KEY);
    }

    /**
     * The highest node wins: 23 gives 5, 22 gives 4, 20 or 21 gives 3, 18 or 19 gives 2, and
     * anything else gives 1. The result is 0 for a null player or when mana node 1 is locked.
     */
    public static int manaSkinLevel(Player player) {
        if (player == null || !CloverProgressionData.manaSkillUnlocked(player, 1)) return 0;
        if (hasSkillsNode(player, 23)) return 5;
        if (hasSkillsNode(player, 22)) return 4;
        if (hasSkillsNode(player, 20)
            || hasSkillsNode(player, 21)) return 3;
        if (hasSkillsNode(player, 19)
            || hasSkillsNode(player, 18)) return 2;
        return 1;
    }

    /**
     * Nonzero only while Mana Skin is on. Node 23 gives 0.08, 22 gives 0.06, 19 gives 0.05, and
     * anything else gives 0.02; for example, a player with only nodes 18 and 21 gets 0.02.
     */
    public static double manaSkinPhysicalDefenseReduction(Player player) {
        if (!isManaSkinActive(player)) return 0D;
        if (hasSkillsNode(player, 23)) return MANA_SKIN_PHYSICAL_REDUCTION;
        if (hasSkillsNode(player, 22)) return 0.06D;
        if (hasSkillsNode(player, 19)) return 0.05D;
        return 0.02D;
    }

    /**
     * Nonzero only while Mana Skin is on. Node 23 gives 0.22, 22 gives 0.18, 20 gives 0.14, and
     * anything else gives 0.06.
     */
    public static double manaSkinMagicDefenseReduction(Player player) {
        if (!isManaSkinActive(player)) return 0D;
        if (hasSkillsNode(player, 23)) return MANA_SKIN_MAGIC_REDUCTION;
        if (hasSkillsNode(player, 22)) return 0.18D;
        if (hasSkillsNode(player, 20)) return 0.14D;
        return 0.06D;
    }

    /**
     * Turning off is free and needs no magic. Turning on needs a valid active magic type and pays
     * the first drain up front; if the spend fails, this method returns without a message of its
     * own.
     */
    private static void toggleManaSkin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(MANA_SKIN_ACTIVE_KEY)) {
            setManaSkin(player, false, true);
            player.displayClientMessage(Component.literal("Skill: Mana Skin Off"), true);
            return;
        }

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            player.displayClientMessage(Component.literal("No magic equipped"), true);
            return;
        }
        if (!CloverMagicServerHandler.trySpendManaDrain(player, manaSkinDrainBase(player), "Mana Skin")) return;

        // Restarting the counter puts the next periodic charge 20 ticks after this upfront one.
        data.putInt(MANA_SKIN_DRAIN_TICK_KEY, 0);
        // The recorded type goes into the sync payload sent by setManaSkin.
        data.putInt(MANA_SKIN_MAGIC_KEY, magicType);
        setManaSkin(player, true, true);
        player.displayClientMessage(Component.literal("Skill: Mana Skin On"), true);
    }

    /**
     * Each tick while on: stops if no valid magic is equipped, re-broadcasts when the magic type
     * changes, and charges mana every 20 ticks.
     */
    private static void tickManaSkin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(MANA_SKIN_ACTIVE_KEY)) return;

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            setManaSkin(player, false, true);
            player.displayClientMessage(Component.literal("Mana Skin stopped: no magic equipped"), true);
            return;
        }
        // Switching magic while the skin is on updates the stored type and broadcasts it, without
        // turning the skin off.
        if (data.getInt(MANA_SKIN_MAGIC_KEY) != magicType) {
            data.putInt(MANA_SKIN_MAGIC_KEY, magicType);
            syncManaSkin(player);
        }

        // A stored 19 becomes 20, triggers a charge and resets to 0. A failed charge turns the
        // skin off and returns before the counter is written, because setManaSkin already removed
        // the key.
        int drainTick = data.getInt(MANA_SKIN_DRAIN_TICK_KEY) + 1;
        if (drainTick >= 20) {
            drainTick = 0;
            if (!CloverMagicServerHandler.trySpendManaDrain(player, manaSkinDrainBase(player), "Mana Skin")) {
                setManaSkin(player, false, true);
                player.displayClientMessage(Component.literal("Mana Skin Off"), true);
                return;
            }
        }

        data.putInt(MANA_SKIN_DRAIN_TICK_KEY, drainTick);
    }

    private static int manaSkinDrain(Player player) {
        return CloverProgressionData.spellManaCost(player, manaSkinDrainBase(player));
    }

    /**
     * Mana charged per drain: node 23 gives 3, 22 gives 4, 21 gives 5, and anything else gives 6.
     * Nodes 18 to 20 do not lower it.
     */
    private static int manaSkinDrainBase(Player player) {
        if (hasSkillsNode(player, 23)) {
            return 3;
        }
        if (hasSkillsNode(player, 22)) {
            return 4;
        }
        if (hasSkillsNode(player, 21)) {
            return 5;
        }
        return 6;
    }

    /**
     * Turning off removes all three keys, so the next activation starts with a fresh counter. The
     * sync flag lets callers such as resetAll send one batched sync afterwards.
     */
    private static void setManaSkin(ServerPlayer player, boolean active, boolean sync) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(MANA_SKIN_ACTIVE_KEY, true);
        } else {
            data.remove(MANA_SKIN_ACTIVE_KEY);
            data.remove(MANA_SKIN_DRAIN_TICK_KEY);
            data.remove(MANA_SKIN_MAGIC_KEY);
        }

        if (sync) {
            syncManaSkin(player);
        }
    }

    private static void syncManaSkin(ServerPlayer player) {
        // Sends to everyone tracking the player and to the player, so nearby players see the
        // change as well.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, manaSkinPayload(player));
    }

    private static void syncManaSkinTo(ServerPlayer viewer, ServerPlayer target) {
        // Sends the target's state to a single viewer only.
        PacketDistributor.sendToPlayer(viewer, manaSkinPayload(target));
    }

    private static CloverManaSkinSyncPayload manaSkinPayload(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean active = data.getBoolean(MANA_SKIN_ACTIVE_KEY);
        // Reports -1 as the magic type whenever the skin is off, whatever value the magic key
        // holds.
        int magicType = active ? data.getInt(MANA_SKIN_MAGIC_KEY) : -1;
        return new CloverManaSkinSyncPayload(player.getUUID(), active, magicType);
    }

    public static boolean isManaZoneActive(Player player) {
        return player != null && player.getPersistentData().getBoolean(MANA_ZONE_ACTIVE_KEY);
    }

    /**
     * Receives air walk input, behind the same gates as handleUse. When the zone or air walk is
     * off, both input flags are cleared so a stale jump cannot fire after re-enabling. Jump is
     * latched: it is only set true here and is cleared by applyManaZoneAirWalk when used. Descend
     * is overwritten by every packet and follows the held key.
     */
    public static void handleManaZoneInput(Player player, boolean jumpPressed, boolean descending) {
        if (LiebePowerLock.active(player)) return;
        if (!(player instanceof ServerPlayer serverPlayer) || CloverRestraintGate.blocked(serverPlayer) || CloverBlackHoleServerHandler.isFrozen(serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        if (!data.getBoolean(MANA_ZONE_ACTIVE_KEY) || !data.getBoolean(MANA_ZONE_AIR_WALK_KEY)) {
            data.remove(MANA_ZONE_AIR_WALK_JUMP_KEY);
            data.remove(MANA_ZONE_AIR_WALK_DESCEND_KEY);
            return;
        }

        if (jumpPressed) {
            data.putBoolean(MANA_ZONE_AIR_WALK_JUMP_KEY, true);
        }
        data.putBoolean(MANA_ZONE_AIR_WALK_DESCEND_KEY, descending);
    }

    private static void toggleManaZone(ServerPlayer player) {
        // The natural mana gate blocks only turning on; an active zone can always be turned off.
        if (!CloverNaturalMana.allowed(player) && !isManaZoneActive(player)) {
            player.displayClientMessage(Component.literal("Mana Zone is unavailable right now"), true);
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(MANA_ZONE_ACTIVE_KEY)) {
            setManaZone(player, false, true);
            player.displayClientMessage(Component.literal("Skill: Mana Zone Off"), true);
            return;
        }

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            player.displayClientMessage(Component.literal("No magic equipped"), true);
            return;
        }
        // Pays the first drain up front, as Mana Skin does.
        if (!CloverMagicServerHandler.trySpendManaDrain(player, manaZoneDrainBase(player), "Mana Zone")) return;

        data.putInt(MANA_ZONE_DRAIN_TICK_KEY, 0);
        setManaZone(player, true, true);
        player.displayClientMessage(Component.literal("Skill: Mana Zone On"), true);
    }

    private static void openManaZoneEditor(ServerPlayer player) {
        // Syncing first means the client holds the current config before the open payload arrives.
        syncManaZone(player);
        PacketDistributor.sendToPlayer(player, new CloverManaZoneOpenPayload());
    }

    /**
     * Air walk is stored as true only with node 14, and the mask is sanitized before storing.
     * setManaZone(false) does not remove these keys, so the config survives toggling.
     */
    public static void updateManaZoneConfig(ServerPlayer player, boolean airWalk, int directionMask) {
        CompoundTag data = player.getPersistentData();
        data.putBoolean(MANA_ZONE_AIR_WALK_KEY, airWalk && hasSkillsNode(player, 14));
        data.putInt(MANA_ZONE_DIRECTION_MASK_KEY, CloverManaZoneDirection.sanitize(directionMask));
        syncManaZone(player);
    }

    public static int manaZoneDirectionMask(Player player) {
        // Defaults to mask 1 for a null player or when no mask was ever configured; stored masks
        // are sanitized again on read.
        if (player == null) return 1;
        CompoundTag data = player.getPersistentData();
        if (!data.contains(MANA_ZONE_DIRECTION_MASK_KEY)) return 1;
        return CloverManaZoneDirection.sanitize(data.getInt(MANA_ZONE_DIRECTION_MASK_KEY));
    }

    /**
     * Resolves the stored UUID in the player's level on every call. It returns null when the zone
     * is off, no UUID is stored, or the entity is missing, not living, dead, a spectator, out of
     * range or out of sight. Range is compared squared, for example 30 blocks against 900. The
     * UUID stays stored, so a target that comes back into view counts again.
     */
    public static LivingEntity manaZoneLockedTarget(ServerPlayer player) {
        if (player == null || !isManaZoneActive(player)) return null;
        CompoundTag data = player.getPersistentData();
        if (!data.hasUUID(MANA_ZONE_TARGET_KEY)) return null;
        Entity entity = player.serverLevel().getEntity(data.getUUID(MANA_ZONE_TARGET_KEY));
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
            || player.distanceToSqr(living) > Math.pow(manaZoneTargetRange(player), 2D)
            || !player.hasLineOfSight(living)) return null;
        return living;
    }

    /**
     * Requires an active zone and picks the looked-at target within the current range, replacing
     * any earlier lock. The failure message truncates the range to whole blocks.
     */
    public static void lockManaZoneTarget(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!isManaZoneActive(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Turn Mana Zone on before locking a target"), true);
            return;
        }
        double range = manaZoneTargetRange(serverPlayer);
        LivingEntity target = CloverManaZoneProjectilePlacement.findLookedAtTarget(serverPlayer, range);
        if (target == null) {
            serverPlayer.displayClientMessage(Component.literal("No target in sight within " + (int) range + " blocks"), true);
            return;
        }
        serverPlayer.getPersistentData().putUUID(MANA_ZONE_TARGET_KEY, target.getUUID());
        syncManaZone(serverPlayer);
        serverPlayer.displayClientMessage(Component.literal("Mana Zone locked: " + target.getDisplayName().getString()), true);
    }

    private static void tickManaZone(ServerPlayer player) {
        // The release tick, the cast preview and the 10-tick sync run even while the zone is off.
        // The steps after the active check run only while it is on.
        CloverManaZoneRelease.tick(player);
        CloverZoneCasting.preview(player);
        if (player.tickCount % 10 == 0) syncManaZone(player);
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(MANA_ZONE_ACTIVE_KEY)) return;

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        // A missing magic type and disallowed natural mana both stop the zone with the same
        // message.
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount() || !CloverNaturalMana.allowed(player)) {
            setManaZone(player, false, true);
            player.displayClientMessage(Component.literal("Mana Zone stopped: no magic equipped"), true);
            return;
        }

        // Node 14 is checked again here, so losing it stops the post-tick air walk even with the
        // stored flag still set.
        if (data.getBoolean(MANA_ZONE_AIR_WALK_KEY) && hasSkillsNode(player, 14)) {
            applyManaZoneAirWalk(player);
        }

        // Same 20-tick drain counter as tickManaSkin, using the zone's own drain base.
        int drainTick = data.getInt(MANA_ZONE_DRAIN_TICK_KEY) + 1;
        if (drainTick >= 20) {
            drainTick = 0;
            if (!CloverMagicServerHandler.trySpendManaDrain(player, manaZoneDrainBase(player), "Mana Zone")) {
                setManaZone(player, false, true);
                player.displayClientMessage(Component.literal("Mana Zone Off"), true);
                return;
            }
        }

        data.putInt(MANA_ZONE_DRAIN_TICK_KEY, drainTick);
    }

    private static void applyManaZoneAirWalk(ServerPlayer player) {
        // Air walk is skipped in water, bubbles, lava, elytra flight and ability flight, so those
        // movement modes stay unchanged. Descend takes priority, then a latched jump, then
        // hovering.
        if (player.isInWaterOrBubble() || player.isInLava() || player.isFallFlying() || player.getAbilities().flying) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        CompoundTag data = player.getPersistentData();
        // While descend is held, any latched jump stays set and fires on the first tick after
        // descend is released.
        if (data.getBoolean(MANA_ZONE_AIR_WALK_DESCEND_KEY)) {
            player.setDeltaMovement(motion.x, MANA_ZONE_AIR_WALK_DESCEND_MOTION, motion.z);
            player.fallDistance = 0.0F;
            player.hasImpulse = true;
            return;
        }

        // The latch is removed before the jump is applied, so one press gives exactly one 0.42
        // upward push.
        if (data.getBoolean(MANA_ZONE_AIR_WALK_JUMP_KEY)) {
            data.remove(MANA_ZONE_AIR_WALK_JUMP_KEY);
            player.setDeltaMovement(motion.x, MANA_ZONE_AIR_WALK_JUMP_MOTION, motion.z);
            player.setOnGround(false);
            player.fallDistance = 0.0F;
            player.hasImpulse = true;
            return;
        }

        // Hovering cancels downward speed and marks the player grounded, so it stands on air.
        // Upward speed up to 0.01 also counts as standing, while faster rising, such as after a
        // jump, is left alone and marked airborne.
        if (motion.y < 0.0D) {
            player.setDeltaMovement(motion.x, 0.0D, motion.z);
            player.setOnGround(true);
        } else if (motion.y <= 0.01D) {
            player.setOnGround(true);
        } else {
            player.setOnGround(false);
        }
        // Fall distance is cleared on every branch, so time spent air walking adds no fall damage.
        player.fallDistance = 0.0F;
        player.hasImpulse = true;
    }

    private static int manaZoneDrain(Player player) {
        return CloverProgressionData.spellManaCost(player, manaZoneDrainBase(player));
    }

    /**
     * Mana charged per drain: node 17 gives 8, 16 gives 9, 15 gives 10, and anything else gives
     * 12.
     */
    private static int manaZoneDrainBase(Player player) {
        if (hasSkillsNode(player, 17)) return 8;
        if (hasSkillsNode(player, 16)) return 9;
        if (hasSkillsNode(player, 15)) return 10;
        return 12;
    }

    /**
     * An active release overrides every node and gives 75. Otherwise node 17 gives 50, 16 gives
     * 40, 13 gives 30, and anything else gives 20. The same range is used for locking, target
     * validity and the payload.
     */
    public static double manaZoneTargetRange(Player player) {
        if (CloverManaZoneRelease.active(player)) return 75.0D;
        if (hasSkillsNode(player, 17)) {
            return 50.0D;
        }
        if (hasSkillsNode(player, 16)) {
            return 40.0D;
        }
        if (hasSkillsNode(player, 13)) {
            return 30.0D;
        }
        return 20.0D;
    }

    /**
     * Returns baseTicks unchanged; the player is not read.
     */
    public static int manaZoneSpellCooldownTicks(ServerPlayer player, int baseTicks) {
        return baseTicks;
    }

    /**
     * Turning off stops the release and clears the runtime keys, including the locked target,
     * while the air walk setting and direction mask are kept. DashMessage is refreshed on every
     * call, both on and off.
     */
    private static void setManaZone(ServerPlayer player, boolean active, boolean sync) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(MANA_ZONE_ACTIVE_KEY, true);
        } else {
            CloverManaZoneRelease.stop(player);
            data.remove(MANA_ZONE_ACTIVE_KEY);
            data.remove(MANA_ZONE_DRAIN_TICK_KEY);
            data.remove(MANA_ZONE_AIR_WALK_JUMP_KEY);
            data.remove(MANA_ZONE_AIR_WALK_DESCEND_KEY);
            data.remove(MANA_ZONE_TARGET_KEY);
        }
        DashMessage.refreshForManaZoneChange(player);
        if (sync) {
            syncManaZone(player);
        }
    }

    /**
     * Sent only to the owner. Air walk is reported on only with node 14, and the target is sent as
     * its entity network id, or -1 when manaZoneLockedTarget rejects it. The range is truncated to
     * an int.
     */
    public static void syncManaZone(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean active = data.getBoolean(MANA_ZONE_ACTIVE_KEY);
        LivingEntity target = manaZoneLockedTarget(player);
        int lockedTargetId = target == null ? -1 : target.getId();
        PacketDistributor.sendToPlayer(
            player,
            new CloverManaZoneSyncPayload(
                active,
                data.getBoolean(MANA_ZONE_AIR_WALK_KEY) && hasSkillsNode(player, 14),
                manaZoneDirectionMask(player),
                lockedTargetId,
                CloverManaZoneRelease.remaining(player),
                CloverManaZoneRelease.recovery(player),
                (int) manaZoneTargetRange(player)
            )
        );
    }

    public static boolean isManaMethodActive(Player player) {
        return player != null && player.getPersistentData().getBoolean(MANA_METHOD_ACTIVE_KEY);
    }

    /**
     * Returns -1 when the method is off; otherwise returns the normalized mode, which may write a
     * remapped value back.
     */
    public static int manaMethodMode(Player player) {
        if (!isManaMethodActive(player)) return -1;
        return normalizedManaMethodMode(player);
    }

    public static String manaMethodModeName(Player player) {
        int mode = manaMethodMode(player);
        return mode < 0 ? "None" : manaMethodModeName(mode);
    }

    /**
     * Only Go Faster and Pursue Target change speed. Node 35 raises Pursue Target from 1.25 to 1.5
     * and Go Faster from 1.5 to 1.75. Every other mode, and the inactive -1, gives 1.
     */
    public static double manaMethodProjectileSpeedMultiplier(Player player) {
        int mode = manaMethodMode(player);
        if (mode != MANA_METHOD_GO_FASTER && mode != MANA_METHOD_PURSUE_TARGET) return 1D;
        boolean master = hasSkillsNode(player, 35);
        if (mode == MANA_METHOD_PURSUE_TARGET) {
            return master ? 1.5D : 1.25D;
        }
        return master ? 1.75D
            : 1.5D;
    }

    /**
     * Returns baseCost unchanged; the player is not read.
     */
    public static int manaMethodSpellManaCost(ServerPlayer player, int baseCost) {
        return baseCost;
    }

    /**
     * Returns baseTicks unchanged; neither the player nor runeConsumed is read.
     */
    public static int manaMethodSpellCooldownTicks(ServerPlayer player, int baseTicks, boolean runeConsumed) {
        return baseTicks;
    }

    /**
     * Returns false when the method is off or natural mana is disallowed. Otherwise it shows the
     * rune visuals and returns whether natural mana is mastered; spellIndex is not read.
     */
    public static boolean consumeManaMethodRuneForSpell(ServerPlayer player, int magicType, int spellIndex) {
        if (!isManaMethodActive(player) || !CloverNaturalMana.allowed(player)) return false;
        spawnManaMethodRunes(player, magicType);
        return CloverNaturalMana.mastered(player);
    }

    /**
     * Turning off is unconditional. Turning on needs a magic type and allowed natural mana, and a
     * natural-mana refusal returns with no message here. The counters are zeroed before
     * setManaMethod normalizes the mode, so the message shows the normalized mode.
     */
    private static void toggleManaMethod(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(MANA_METHOD_ACTIVE_KEY)) {
            setManaMethod(player, false, true);
            player.displayClientMessage(Component.literal("Skill: Mana Method Off"), true);
            return;
        }

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            player.displayClientMessage(Component.literal("No magic equipped"), true);
            return;
        }

        if (!CloverNaturalMana.allowed(player)) return;
        data.putInt(MANA_METHOD_MAGIC_KEY, magicType);
        data.putInt(MANA_METHOD_RUNE_COUNT_KEY, 0);
        data.putInt(MANA_METHOD_RUNE_TICK_KEY, 0);
        data.putInt(MANA_METHOD_DRAIN_TICK_KEY, 0);
        setManaMethod(player, true, true);
        spawnManaMethodRunes(player, magicType);
        player.displayClientMessage(Component.literal("Skill: Mana Method On - " + manaMethodModeName(data.getInt(MANA_METHOD_MODE_KEY))), true);
    }

    private static void cycleManaMethodMode(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Works whether or not the method is on. Normalizing first remaps old data before
        // stepping, and the step wraps, so 5 (Last Longer) goes to 0 (Grow Bigger).
        int mode = Math.floorMod(normalizedManaMethodMode(player) + 1, MANA_METHOD_MODE_NAMES.length);
        data.putInt(MANA_METHOD_MODE_KEY, mode);
        syncManaMethod(player);
        player.displayClientMessage(Component.literal("Mana Method: " + manaMethodModeName(mode)), true);
    }

    /**
     * Natural mana advances every tick, and an active method is turned off as soon as natural mana
     * is disallowed. The method state is re-sent every 10 ticks.
     */
    private static void tickManaMethod(ServerPlayer player) {
        CloverNaturalMana.tick(player);
        if (isManaMethodActive(player) && !CloverNaturalMana.allowed(player)) {
            setManaMethod(player, false, true);
        }
        if (player.tickCount % 10 == 0) syncManaMethod(player);
    }

    /**
     * Turning on stores the normalized mode. Turning off removes only the runtime keys, so the
     * chosen mode persists.
     */
    private static void setManaMethod(ServerPlayer player, boolean active, boolean sync) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(MANA_METHOD_ACTIVE_KEY, true);
            data.putInt(MANA_METHOD_MODE_KEY, normalizedManaMethodMode(player));
        } else {
            data.remove(MANA_METHOD_ACTIVE_KEY);
            data.remove(MANA_METHOD_MAGIC_KEY);
            data.remove(MANA_METHOD_RUNE_COUNT_KEY);
            data.remove(MANA_METHOD_RUNE_TICK_KEY);
            data.remove(MANA_METHOD_DRAIN_TICK_KEY);
        }
        if (sync) syncManaMethod(player);
    }

    /**
     * Sent only to the owner. The mode is sent even while the method is off, so the client can
     * show the current selection.
     */
    public static void syncManaMethod(ServerPlayer player) {
        PacketDistributor.sendToPlayer(
            player,
            new CloverManaMethodSyncPayload(
                isManaMethodActive(player),
                normalizedManaMethodMode(player),
                CloverNaturalMana.stored(player),
                CloverNaturalMana.capacity(player),
                CloverNaturalMana.refillTicks(player)
            )
        );
    }

    /**
     * Even a plain read writes the normalized mode and version back.
     */
    private static int normalizedManaMethodMode(Player player) {
        CompoundTag data = player.getPersistentData();
        int mode = data.getInt(MANA_METHOD_MODE_KEY);
        // Remaps a mode saved under an older mode version
        if (data.getInt(MANA_METHOD_MODE_VERSION_KEY) < MANA_METHOD_MODE_VERSION) {
            // For example, with no version key, a stored 4 becomes 0 and a stored 5 becomes 4,
            // while a stored 2 stays 2.
            mode = mode == MANA_METHOD_EXPLODE ? MANA_METHOD_GROW_BIGGER : mode > MANA_METHOD_EXPLODE ? mode - 1 : mode;
            data.putInt(MANA_METHOD_MODE_VERSION_KEY, MANA_METHOD_MODE_VERSION);
        }
        // Wraps out-of-range values, so -1 becomes 5 and 7 becomes 1.
        mode = Math.floorMod(mode, MANA_METHOD_MODE_NAMES.length);
        data.putInt(MANA_METHOD_MODE_KEY, mode);
        return mode;
    }

    private static String manaMethodModeName(int mode) {
        return MANA_METHOD_MODE_NAMES[Math.floorMod(mode, MANA_METHOD_MODE_NAMES.length)];
    }

    /**
     * Reduces value by the given percent, rounds up and never returns below 1. For example, 7
     * reduced by 30% is 4.9, giving 5, and 2 reduced by 100% is 0, raised to 1.
     */
    private static int reduceByPercent(int value, int percent) {
        return Math.max(1, (int) Math.ceil(value * (100D - percent) / 100D));
    }

    /**
     * Every node check made through this helper reads skill branch 3 and needs a rank above 0; a
     * null player gives false.
     */
    private static boolean hasSkillsNode(Player player, int node) {
        return player != null && CloverProgressionData.skillNodeRank(player, 3, node) > 0;
    }

    /**
     * magicType is not read. The rune is shown through the Keraunos handler, and a null player
     * argument makes the sound play for every nearby player, this one included.
     */
    private static void spawnManaMethodRunes(ServerPlayer player, int magicType) {
        CloverKeraunosServerHandler.showManaMethodRune(player);
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.35F, 1.45F);
    }

    /**
     * Ki costs no mana and needs no magic, and pressing the key toggles it.
     */
    private static void toggleKiSense(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(KI_SENSE_ACTIVE_KEY)) {
            setKiSense(player, false, true);
            player.displayClientMessage(Component.literal("Skill: Ki Off"), true);
            return;
        }

        setKiSense(player, true, true);
        player.displayClientMessage(Component.literal("Skill: Ki On"), true);
    }

    /**
     * While Ki is on, this runs projectile defense and re-sends the sensed list every tick,
     * without the 10-tick throttle the other skills use.
     */
    private static void tickKiSense(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(KI_SENSE_ACTIVE_KEY)) {
            return;
        }
        CloverKiProjectileDefense.tickPlayer(player);
        syncKiSense(player);
    }

    private static void setKiSense(ServerPlayer player, boolean active, boolean sync) {
        if (active) {
            player.getPersistentData().putBoolean(KI_SENSE_ACTIVE_KEY, true);
        } else {
            player.getPersistentData().remove(KI_SENSE_ACTIVE_KEY);
        }

        if (sync) {
            syncKiSense(player);
        }
    }

    /**
     * When Ki is off, sends active false with empty arrays so the client clears its list. When on,
     * sends parallel arrays where index i pairs an entity id with its category.
     */
    private static void syncKiSense(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(KI_SENSE_ACTIVE_KEY)) {
            PacketDistributor.sendToPlayer(player, new CloverKiSenseSyncPayload(false, new int[0], new int[0]));
            return;
        }

        int tier = kiTier(player);
        List<LivingEntity> sensed = sensedKiEntities(player);
        int[] entityIds = new int[sensed.size()];
        int[] categories = new int[sensed.size()];
        for (int i = 0; i < sensed.size(); i++) {
            LivingEntity entity = sensed.get(i);
            entityIds[i] = entity.getId();
            categories[i] = kiCategory(player, entity, tier);
        }
        PacketDistributor.sendToPlayer(player, new CloverKiSenseSyncPayload(true, entityIds, categories));
    }

    /**
     * Returns an empty list when Ki is off. The range is kiRange times the release perception
     * multiplier times the reinforcement sense multiplier. The box is inflated by that range and
     * then filtered by true distance, so tier 2 with both multipliers at 1 gives 15 blocks,
     * compared squared as 225. Tier 0 also needs line of sight, while tier 1 and up sense through
     * walls.
     */
    public static List<LivingEntity> sensedKiEntities(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(KI_SENSE_ACTIVE_KEY)) return List.of();
        int tier = kiTier(player);
        double range = kiRange(tier) * CloverManaZoneRelease.perceptionMultiplier(player)
            * CloverReinforcementServerHandler.senseRangeMultiplier(player);
        return player.serverLevel().getEntitiesOfClass(
            LivingEntity.class,
            player.getBoundingBox().inflate(range),
            entity -> entity != player
                && entity.isAlive()
                && !entity.isSpectator()
                && player.distanceToSqr(entity) <= range * range
                && (tier >= 1 || player.hasLineOfSight(entity))
        );
    }

    // Highest unlocked Ki node from 5 down to 1, or 0 when none is unlocked
    private static int kiTier(ServerPlayer player) {
        for (int node = 5; node >= 1; node--) {
            if (CloverProgressionData.skillNodeRank(player, 3, node) > 0) {
                return node;
            }
        }
        return 0;
    }

    /**
     * Tier 0 gives 5 blocks, 1 gives 10, 2 gives 15 and 3 gives 20, while tiers 4 and 5 share the
     * default 25.
     */
    private static double kiRange(int tier) {
        return switch (tier) {
            case 0 -> 5.0D;
            case 1 -> 10.0D;
            case 2 -> 15.0D;
            case 3 -> 20.0D;
            default -> 25.0D;
        };
    }

    /**
     * Category codes sent to the client. Below tier 2 every entity is 5, and from tier 2 up
     * DrouotEntity and BroomEntityEntity are always 0. At tier 2, players, Enemy entities and mobs
     * with any target are 1, and everything else is 0. At tier 3 and up, a mob targeting this
     * player is 3, a mob with another target is 4, a player is 2, an Enemy is 1, and the rest are
     * 0. The mob target is checked first, so a hostile mob hunting this player reports 3.
     */
    private static int kiCategory(ServerPlayer player, LivingEntity entity, int tier) {
        if (tier < 2) return 5;
        if (entity instanceof DrouotEntity || entity instanceof BroomEntityEntity) return 0;
        if (tier < 3) {
            return entity instanceof Player || entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() != null
                ? 1
                : 0;
        }
        if (entity instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            if (target == player) return 3;
            if (target != null) return 4;
        }
        if (entity instanceof Player) return 2;
        if (entity instanceof Enemy) return 1;
        if (entity instanceof NeutralMob) return 0;
        return 0;
    }

    /**
     * Holds, per thread, the melee hit currently being resolved, so applyZettenMeleeDamage can
     * tell whether a damage call belongs to the hit started by meleeContact.
     */
    private static final ThreadLocal<MeleeContact> MELEE_CONTACT = new ThreadLocal<>();

    /**
     * source is compared by identity, and empowered is set once the single strike multiplier has
     * been applied to this hit.
     */
    private static final class MeleeContact {
        final DamageSource source;
        boolean empowered;
        MeleeContact(DamageSource source) { this.source = source; }
    }

    /**
     * Runs hit with a fresh contact installed. If the hit lands and the damage code marked it
     * empowered, Zetten is turned off and the hit effect plays, so a single strike charge is used
     * up only when the hit lands. The finally block restores the previous contact, so nested calls
     * unwind correctly and no contact stays on the thread after the outermost call.
     */
    public static boolean meleeContact(ServerPlayer player, DamageSource source, BooleanSupplier hit) {
        MeleeContact previous = MELEE_CONTACT.get();
        MeleeContact contact = new MeleeContact(source);
        MELEE_CONTACT.set(contact);
        try {
            boolean landed = hit.getAsBoolean();
            if (landed && contact.empowered) {
                setZetten(player, false, true);
                spawnZettenHit(player, ZETTEN_SINGLE_STRIKE);
            }
            return landed;
        } finally {
            if (previous == null) MELEE_CONTACT.remove();
            else MELEE_CONTACT.set(previous);
        }
    }

    /**
     * Returns amount unchanged when Zetten is not ready, and clears a ready state that has lapsed
     * or run out of charges. Flying Slash adds nothing to melee damage.
     */
    public static float applyZettenMeleeDamage(ServerPlayer player, DamageSource source, float amount) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(ZETTEN_ACTIVE_KEY)) return amount;
        if (player.serverLevel().getGameTime() >= data.getLong(ZETTEN_EXPIRES_KEY) || data.getInt(ZETTEN_CHARGES_KEY) <= 0) {
            setZetten(player, false, true);
            return amount;
        }
        int mode = Math.floorMod(data.getInt(ZETTEN_MODE_KEY), ZETTEN_MODE_NAMES.length);
        if (mode == ZETTEN_FLYING_SLASH) return amount;
        if (mode == ZETTEN_SINGLE_STRIKE) {
            // Single strike multiplies only inside meleeContact, with the very same DamageSource
            // object and a positive amount, and leaves the charge for meleeContact to consume. For
            // example, 4 damage with node 10 becomes 9.
            MeleeContact contact = MELEE_CONTACT.get();
            if (contact != null && contact.source == source && !(amount <= 0F)) {
                contact.empowered = true;
                return (float) (amount * zettenSingleStrikeMultiplier(player));
            }
            return amount;
        }
        // Five Hits uses one charge on each call and multiplies the damage, and the last charge
        // turns Zetten off. For example, with 5 charges, 6 damage at node 8 returns 7.2 and leaves
        // 4 charges.
        double multiplier = zettenSplitStrikeMultiplier(player);
        int charges = Math.max(0, data.getInt(ZETTEN_CHARGES_KEY) - 1);
        if (charges <= 0) {
            setZetten(player, false, true);
        } else {
            data.putInt(ZETTEN_CHARGES_KEY, charges);
            syncZetten(player);
        }
        spawnZettenHit(player, mode);
        return (float) (amount * multiplier);
    }

    /**
     * Pressing while a flying slash timing is pending completes the timing instead. Otherwise the
     * press is refused while a ready state is still running, and then the cooldown is checked. The
     * cooldown starts at activation, not when the charge is used.
     */
    private static void activateZetten(ServerPlayer player) {
        if (CloverZettenTiming.pending(player)) { CloverZettenTiming.finish(player); return; }
        CompoundTag data = player.getPersistentData();
        int mode = Math.floorMod(data.getInt(ZETTEN_MODE_KEY), ZETTEN_MODE_NAMES.length);
        if (data.getBoolean(ZETTEN_ACTIVE_KEY) && player.serverLevel().getGameTime() < data.getLong(ZETTEN_EXPIRES_KEY)) {
            player.displayClientMessage(Component.literal("Zetten already ready: " + zettenModeName(mode)), true);
            return;
        }
        if (!checkReady(player, ZETTEN)) {
            return;
        }
        // Flying Slash starts its timing and the cooldown but sets no ready flag or charges, so
        // applyZettenMeleeDamage has nothing to apply for it.
        if (mode == ZETTEN_FLYING_SLASH) {
            CloverZettenTiming.begin(player);
            start(player, ZETTEN);
            syncZetten(player);
            return;
        }
        // Five Hits gets 5 charges and the other melee mode gets 1. The ready state lapses at the
        // current game time plus zettenReadyTicks.
        int charges = mode == ZETTEN_FIVE_PUNCHES ? 5 : 1;
        data.putBoolean(ZETTEN_ACTIVE_KEY, true);
        data.putInt(ZETTEN_CHARGES_KEY, charges);
        data.putInt(ZETTEN_MAX_CHARGES_KEY, charges);
        data.putLong(ZETTEN_EXPIRES_KEY, player.serverLevel().getGameTime() + zettenReadyTicks(player));
        start(player, ZETTEN);
        syncZetten(player);
        spawnZettenReady(player);
        player.displayClientMessage(Component.literal("Zetten Ready: " + zettenModeName(mode)), true);
    }

    /**
     * Changing mode is blocked while a timing is pending or a ready state is running; the mode
     * wraps over the three names.
     */
    private static void cycleZettenMode(ServerPlayer player) {
        if (CloverZettenTiming.pending(player)) {
            player.displayClientMessage(Component.literal("Finish your Zetten timing first"), true);
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(ZETTEN_ACTIVE_KEY) && player.serverLevel().getGameTime() < data.getLong(ZETTEN_EXPIRES_KEY)) {
            player.displayClientMessage(Component.literal("Use your current Zetten first"), true);
            return;
        }
        int mode = Math.floorMod(data.getInt(ZETTEN_MODE_KEY) + 1, ZETTEN_MODE_NAMES.length);
        data.putInt(ZETTEN_MODE_KEY, mode);
        syncZetten(player);
        player.displayClientMessage(Component.literal("Zetten: " + zettenModeName(mode)), true);
    }

    /**
     * Clears the ready state once its deadline has passed or its charges are used up.
     */
    private static void tickZetten(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(ZETTEN_ACTIVE_KEY)) {
            return;
        }
        if (player.serverLevel().getGameTime() >= data.getLong(ZETTEN_EXPIRES_KEY) || data.getInt(ZETTEN_CHARGES_KEY) <= 0) {
            setZetten(player, false, true);
            player.displayClientMessage(Component.literal("Zetten faded"), true);
        }
    }

    /**
     * Turning off cancels any flying slash timing and removes the ready keys, while the chosen
     * mode is kept.
     */
    private static void setZetten(ServerPlayer player, boolean active, boolean sync) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(ZETTEN_ACTIVE_KEY, true);
        } else {
            CloverZettenTiming.cancel(player);
            data.remove(ZETTEN_ACTIVE_KEY);
            data.remove(ZETTEN_CHARGES_KEY);
            data.remove(ZETTEN_MAX_CHARGES_KEY);
            data.remove(ZETTEN_EXPIRES_KEY);
        }
        if (sync) {
            syncZetten(player);
        }
    }

    /**
     * Reports ready only when active, with charges above 0 and time left. When inactive, charges
     * are 0 and max charges shows the chosen mode's maximum, 5 or 1. Ready ticks are the expiry
     * minus now, clamped at 0.
     */
    private static void syncZetten(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean active = data.getBoolean(ZETTEN_ACTIVE_KEY);
        int mode = Math.floorMod(data.getInt(ZETTEN_MODE_KEY), ZETTEN_MODE_NAMES.length);
        int charges = active ? Math.max(0, data.getInt(ZETTEN_CHARGES_KEY)) : 0;
        int maxCharges = active ? Math.max(1, data.getInt(ZETTEN_MAX_CHARGES_KEY)) : maxZettenCharges(mode);
        int readyTicks = active ? Math.max(0, (int) (data.getLong(ZETTEN_EXPIRES_KEY) - player.serverLevel().getGameTime())) : 0;
        PacketDistributor.sendToPlayer(
            player,
            new CloverZettenSyncPayload(
                active && charges > 0 && readyTicks > 0,
                mode,
                charges,
                maxCharges,
                readyTicks,
                zettenDamageMultiplier(player, mode)
            )
        );
    }

    private static int maxZettenCharges(int mode) {
        return mode == ZETTEN_FIVE_PUNCHES ? 5 : 1;
    }

    /**
     * Five Hits uses the split multiplier, while Single Strike and Flying Slash share the same
     * values.
     */
    private static double zettenDamageMultiplier(Player player, int mode) {
        return mode == ZETTEN_FIVE_PUNCHES ? zettenSplitStrikeMultiplier(player) : zettenSingleStrikeMultiplier(player);
    }

    /**
     * Node 11 gives 2.5, 10 gives 2.25, 8 gives 2, and anything else gives 1.5.
     */
    public static double zettenFlyingSlashDamageMultiplier(Player player) {
        if (hasSkillsNode(player, 11)) return 2.5D;
        if (hasSkillsNode(player, 10)) return 2.25D;
        if (hasSkillsNode(player, 8)) return 2D;
        return 1.5D;
    }

    private static double zettenSingleStrikeMultiplier(Player player) {
        return zettenFlyingSlashDamageMultiplier(player);
    }

    /**
     * Node 11 gives 1.5, 10 gives 1.35, 8 gives 1.2, and anything else gives 1.1.
     */
    private static double zettenSplitStrikeMultiplier(Player player) {
        if (hasSkillsNode(player, 11)) return 1.5D;
        if (hasSkillsNode(player, 10)) return 1.35D;
        if (hasSkillsNode(player, 8)) return 1.2D;
        return 1.1D;
    }

    /**
     * Node 11 gives 200 ticks, 10 gives 180, 7 gives 140, and anything else gives 100; at 20 ticks
     * a second that is 10, 9, 7 and 5 seconds.
     */
    private static int zettenReadyTicks(Player player) {
        if (hasSkillsNode(player, 11)) return 200;
        if (hasSkillsNode(player, 10)) return 180;
        if (hasSkillsNode(player, 7)) return 140;
        return 100;
    }

    private static String zettenModeName(int mode) {
        return ZETTEN_MODE_NAMES[Math.floorMod(mode, ZETTEN_MODE_NAMES.length)];
    }

    private static void spawnZettenReady(ServerPlayer player) {
        // Particles are sent only when the level is a ServerLevel, and the sound plays for all
        // nearby players.
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 1.0D, player.getZ(), 28, 0.45D, 0.55D, 0.45D, 0.18D);
            serverLevel.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0D, player.getZ(), 18, 0.55D, 0.45D, 0.55D, 0.12D);
        }
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.55F, 1.65F);
    }

    private static void spawnZettenHit(ServerPlayer player, int mode) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Five Hits uses a lighter effect, 12 particles and a higher pitch, against 26
            // particles for the other modes.
            double count = mode == ZETTEN_FIVE_PUNCHES ? 12D : 26D;
            serverLevel.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 1.1D, player.getZ(), (int) count, 0.35D, 0.35D, 0.35D, 0.24D);
        }
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.7F, mode == ZETTEN_FIVE_PUNCHES ? 1.35F : 0.95F);
    }

    /**
     * Requires node 29, the boost on, a clear cooldown, CloverFlashStep.canStart and 20 mana. The
     * mana is spent last, so any earlier refusal costs nothing.
     */
    private static void activateFlashStep(ServerPlayer player) {
        if (!hasSkillsNode(player, 29)) {
            player.displayClientMessage(Component.literal("Unlock Flash Step in the Leg Strength branch first"), true);
            return;
        }
        if (!player.getPersistentData().getBoolean(LEG_STRENGTH_ACTIVE_KEY)) {
            player.displayClientMessage(Component.literal("Activate Leg Strength Boost before using Flash Step"), true);
            return;
        }
        if (!checkReady(player, LEG_STRENGTH_BOOST)) return;
        if (!CloverFlashStep.canStart(player)) return;
        if (!CloverMagicServerHandler.trySpendManaDrain(player, 20D, "Flash Step")) return;
        // Writes a 600-tick deadline, 30 seconds, straight into the Leg Strength cooldown key.
        // toggleLegStrengthBoost never reads this key, so it only delays later Flash Steps.
        player.getPersistentData().putLong(COOLDOWN_KEYS[LEG_STRENGTH_BOOST], player.serverLevel().getGameTime() + 600L);
        CloverFlashStep.start(player);
        sync(player);
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6F, 1.6F);
    }

    /**
     * Turning off is free. Turning on needs a magic type and an upfront drain, and applies the
     * attribute levels at once rather than on the next tick.
     */
    private static void toggleLegStrengthBoost(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(LEG_STRENGTH_ACTIVE_KEY)) {
            setLegStrengthBoost(player, false, true);
            player.displayClientMessage(Component.literal("Skill: Leg Strength Boost Off"), true);
            return;
        }

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            player.displayClientMessage(Component.literal("No magic equipped"), true);
            return;
        }

        if (!CloverMagicServerHandler.trySpendManaDrain(player, legStrengthDrainBase(player), "Leg Strength Boost")) return;
        data.putInt(LEG_STRENGTH_DRAIN_TICK_KEY, 0);
        data.putInt(LEG_STRENGTH_MAGIC_KEY, magicType);
        setLegStrengthBoost(player, true, true);
        applyLegStrengthEffects(player);
        player.displayClientMessage(Component.literal("Skill: Leg Strength Boost On"), true);
    }

    /**
     * While the boost is on: stops if no magic is equipped, re-broadcasts on a magic change, and
     * advances Flash Step. It also reapplies the attribute levels every tick, so newly unlocked
     * nodes take effect, and charges mana every 20 ticks.
     */
    private static void tickLegStrengthBoost(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(LEG_STRENGTH_ACTIVE_KEY)) return;

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            setLegStrengthBoost(player, false, true);
            player.displayClientMessage(Component.literal("Leg Strength Boost stopped: no magic equipped"), true);
            return;
        }
        if (data.getInt(LEG_STRENGTH_MAGIC_KEY) != magicType) {
            data.putInt(LEG_STRENGTH_MAGIC_KEY, magicType);
            syncLegStrengthBoost(player);
        }

        CloverFlashStep.tick(player);
        applyLegStrengthEffects(player);

        int drainTick = data.getInt(LEG_STRENGTH_DRAIN_TICK_KEY) + 1;
        if (drainTick >= 20) {
            drainTick = 0;
            if (!CloverMagicServerHandler.trySpendManaDrain(player, legStrengthDrainBase(player), "Leg Strength Boost")) {
                setLegStrengthBoost(player, false, true);
                player.displayClientMessage(Component.literal("Leg Strength Boost Off"), true);
                return;
            }
        }

        data.putInt(LEG_STRENGTH_DRAIN_TICK_KEY, drainTick);
    }

    /**
     * Speed: node 29 gives 3, 28 gives 2, 25 gives 1, and anything else gives 0. Jump uses node 26
     * in place of 25. Both are passed plus one, so levels run from 1 to 4; for example, node 25
     * alone gives apply(player, 2, 1).
     */
    private static void applyLegStrengthEffects(ServerPlayer player) {
        int speedAmplifier = hasSkillsNode(player, 29) ? 3
            : hasSkillsNode(player, 28) ? 2
            : hasSkillsNode(player, 25) ? 1 : 0;
        int jumpAmplifier = hasSkillsNode(player, 29) ? 3
            : hasSkillsNode(player, 28) ? 2
            : hasSkillsNode(player, 26) ? 1 : 0;
        CloverLegStrengthAttributes.apply(player, speedAmplifier + 1, jumpAmplifier + 1);
    }

    private static int legStrengthDrain(Player player) {
        return CloverProgressionData.spellManaCost(player, legStrengthDrainBase(player));
    }

    /**
     * Mana charged per drain: node 29 gives 4, 28 gives 5, 27 gives 6, and anything else gives 8.
     */
    private static int legStrengthDrainBase(Player player) {
        if (hasSkillsNode(player, 29)) return 4;
        if (hasSkillsNode(player, 28)) return 5;
        if (hasSkillsNode(player, 27)) return 6;
        return 8;
    }

    /**
     * Turning off cancels Flash Step, removes the keys, releases the leg_strength skill effects
     * and removes the attributes.
     */
    private static void setLegStrengthBoost(ServerPlayer player, boolean active, boolean sync) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(LEG_STRENGTH_ACTIVE_KEY, true);
        } else {
            CloverFlashStep.cancel(player);
            data.remove(LEG_STRENGTH_ACTIVE_KEY);
            data.remove(LEG_STRENGTH_DRAIN_TICK_KEY);
            data.remove(LEG_STRENGTH_MAGIC_KEY);
            CloverSkillEffects.release(player, "leg_strength");
            CloverLegStrengthAttributes.remove(player);
        }

        if (sync) {
            syncLegStrengthBoost(player);
        }
    }

    private static void syncLegStrengthBoost(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, legStrengthBoostPayload(player));
    }

    private static void syncLegStrengthBoostTo(ServerPlayer viewer, ServerPlayer target) {
        PacketDistributor.sendToPlayer(viewer, legStrengthBoostPayload(target));
    }

    private static CloverLegStrengthBoostSyncPayload legStrengthBoostPayload(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean active = data.getBoolean(LEG_STRENGTH_ACTIVE_KEY);
        // Reports -1 as the magic type whenever the boost is off.
        int magicType = active ? data.getInt(LEG_STRENGTH_MAGIC_KEY) : -1;
        return new CloverLegStrengthBoostSyncPayload(player.getUUID(), active, magicType);
    }

    /**
     * While on cooldown, shows the formatted remaining time and re-sends cooldowns so the client
     * display matches the server.
     */
    private static boolean checkReady(ServerPlayer player, int skillIndex) {
        int remaining = remainingTicks(player, skillIndex);
        if (remaining <= 0) {
            return true;
        }

        player.displayClientMessage(Component.literal(SKILL_NAMES[skillIndex] + " cooldown: " + formatTicks(remaining)), true);
        sync(player);
        return false;
    }

    /**
     * Stores the deadline as now plus the length. For Zetten, node 11 gives 240 ticks, node 9
     * gives 300, and anything else gives 360; for example, node 9 at game time 1000 gives a
     * deadline of 1300.
     */
    private static void start(ServerPlayer player, int skillIndex) {
        int cooldownTicks = COOLDOWN_TICKS[skillIndex];
        if (skillIndex == ZETTEN) {
            if (hasSkillsNode(player, 11)) {
                cooldownTicks = COOLDOWN_TICKS[ZETTEN];
            } else if (hasSkillsNode(player, 9)) {
                cooldownTicks = 300;
            } else {
                cooldownTicks = 360;
            }
        }
        player.getPersistentData().putLong(COOLDOWN_KEYS[skillIndex], player.serverLevel().getGameTime() + cooldownTicks);
        sync(player);
    }

    /**
     * An index outside the table gives 0. Otherwise the result is the deadline minus now, clamped
     * at 0, and a missing key reads 0, which also gives 0.
     */
    private static int remainingTicks(ServerPlayer player, int skillIndex) {
        if (skillIndex < 0 || skillIndex >= COOLDOWN_KEYS.length) {
            return 0;
        }

        long until = player.getPersistentData().getLong(COOLDOWN_KEYS[skillIndex]);
        return Math.max(0, (int) (until - player.serverLevel().getGameTime()));
    }

    /**
     * Converts ticks to seconds at 20 per second. At 9.95 seconds and above it prints whole
     * seconds, so 240 ticks shows "12s" and 199 shows "10s" rather than "10.0s". Below that it
     * prints one decimal, so 198 shows "9.9s". A negative input shows "0.0s".
     */
    private static String formatTicks(int ticks) {
        float seconds = Math.max(0, ticks) / 20.0F;
        if (seconds >= 9.95F) {
            return String.format(Locale.ROOT, "%.0fs", seconds);
        }

        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}
