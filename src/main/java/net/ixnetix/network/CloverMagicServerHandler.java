package net.ixnetix.network;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
    private record HybridHeritage(int raceOne, int raceTwo, int humanClassIndex) {
        /**
         * -1 in all three fields means there is no hybrid heritage.
         */
        private static final HybridHeritage NONE = new HybridHeritage(-1, -1, -1);
    }
    private record ActiveSpellCharge(
            int magicType,
            int spellIndex,
            int chargeTicks,
            int manaSpent,
            int baseCost,
            double outputMultiplier,
            long startedAtTick,
            long lastUpdateTick,
            boolean alternateUse
    ) {
    }
    private record PendingSpellCast(
            int magicType,
            int spellIndex,
            int chargeTicks,
            int baseManaCost,
            int chargedManaCost,
            double outputMultiplier,
            long completeAt,
            int totalTicks,
            boolean alternateUse,
            CloverFireArray fireArray
    ) {
    }

    private record BlackSlashBurst(
            int remainingShots,
            long nextShotAt,
            float damageMultiplier,
            float speedMultiplier,
            CloverManaMethodProjectileModifiers manaMethodModifiers,
            CloverManaZoneProjectilePlacement manaZonePlacement,
            float damage
    ) {
    }

    /**
     * These keys are stored in player persistent data, so renaming one loses the value already
     * saved under the old name.
     */
    private static final String UNLOCKED_MAGIC_KEY = "ixnetix_unlocked_magic_mask";
    private static final String ACTIVE_MAGIC_KEY = "ixnetix_active_magic_type";
    private static final String SELECTED_MAGIC_KEY = "ixnetix_selected_magic_type";
    private static final String SELECTED_SPELL_KEY = "ixnetix_selected_spell_index";
    private static final String SPELL_SYNC_TICK_KEY = "ixnetix_spell_cooldown_sync_tick";
    private static final String ORIGIN_CONFIRMED_KEY = "ixnetix_origin_confirmed";
    private static final String RACE_KEY = "ixnetix_race";
    private static final String HUMAN_CLASS_KEY = "ixnetix_human_class";
    private static final String HYBRID_RACE_ONE_KEY = "ixnetix_hybrid_race_one";
    private static final String HYBRID_RACE_TWO_KEY = "ixnetix_hybrid_race_two";
    private static final String HYBRID_HUMAN_CLASS_KEY = "ixnetix_hybrid_human_class";
    private static final String PENDING_RACE_KEY = "ixnetix_pending_origin_race";
    private static final String PENDING_MAGIC_KEY = "ixnetix_pending_origin_magic";
    private static final String PENDING_SECOND_MAGIC_KEY = "ixnetix_pending_origin_second_magic";
    private static final String PENDING_HUMAN_CLASS_KEY = "ixnetix_pending_origin_human_class";
    private static final String PENDING_HYBRID_RACE_ONE_KEY = "ixnetix_pending_origin_hybrid_race_one";
    private static final String PENDING_HYBRID_RACE_TWO_KEY = "ixnetix_pending_origin_hybrid_race_two";
    private static final String PENDING_HYBRID_HUMAN_CLASS_KEY = "ixnetix_pending_origin_hybrid_human_class";
    private static final String ORIGIN_REROLLS_USED_KEY = "ixnetix_origin_rerolls_used";
    private static final String MANA_KEY = "ixnetix_mana";
    private static final String MANA_MAX_SYNC_KEY = "ixnetix_mana_max_sync";
    private static final String MANA_REGEN_TICK_KEY = "ixnetix_mana_regen_tick";
    private static final String MANA_REGEN_PROGRESS_KEY = "ixnetix_mana_regen_progress";
    private static final String SPELL_CHARGE_MANA_KEY = "ixnetix_spell_charge_mana";
    private static final String SPELL_CHARGE_MULTIPLIER_KEY = "ixnetix_spell_charge_multiplier";
    private static final String DEFERRED_COOLDOWN_SUFFIX = "_after_effect";
    /**
     * At 20 ticks per second this is 2 seconds.
     */
    private static final int MAX_SPELL_CHARGE_TICKS = 40;
    private static final int GRIMOIRE_PULL_GRANT_DELAY_TICKS = 18;
    private static final int SWORD_ACTIVATION_GRANT_DELAY_TICKS = 40;
    private static final int INFINITE_SLASH_VISUAL_TICKS = 100;
    private static final int ANTI_MAGIC_BASE_REGEN_PERCENT = 25;
    private static final int ANTI_MAGIC_DEMON_SLAYER_REGEN_PERCENT = 50;
    private static final int ANTI_MAGIC_DEMON_DWELLER_REGEN_PERCENT = 75;
    private static final int ANTI_MAGIC_DEMON_DESTROYER_REGEN_PERCENT = 100;
    private static final int DEMON_SLAYER_FOREIGN_DRAIN = 1;
    private static final int DEMON_DWELLER_FOREIGN_DRAIN = 2;
    private static final int DEMON_DESTROYER_FOREIGN_DRAIN = 3;
    private static final int DEMON_SLASHER_FOREIGN_DRAIN = 2;
    /**
     * Three extra shots 6 ticks apart span 18 ticks after the first extra shot.
     */
    private static final int BLACK_SLASH_BURST_INTERVAL_TICKS = 6;
    private static final int BLACK_SLASH_BURST_EXTRA_SHOTS = 3;
    private static final float CONCENTRATION_BREAK_FRACTION = 0.15F;
    /**
     * -1 marks that no pending origin magic has been chosen yet.
     */
    private static final int PENDING_MAGIC_UNCHOSEN = -1;
    private static final TagKey<Item> DARK_WEAPONS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("ixnetix", "weapons"));
    private static final DustParticleOptions WHITE_WIND_CAST_DUST = new DustParticleOptions(new Vector3f(0.96F, 1.0F,
            1.0F), 1.25F);
    private static final DustParticleOptions GOLD_LIGHT_CAST_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.9F,
            0.3F), 1.3F);
    /**
     * These maps are static and keyed by player UUID, shared by every level. A plain HashMap needs
     * all access to stay on the server thread.
     */
    private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();
    private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();
    private static final Map<UUID, BlackSlashBurst> BLACK_SLASH_BURSTS = new HashMap<>();

    private CloverMagicServerHandler() {}

    public static void unlockMagic(Player player, int magicType) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The range is checked before magicId is looked up.
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            serverPlayer.sendSystemMessage(Component.literal("Unknown magic type. Try: " + CloverMagicData.acceptedMagicTypes()));
            return;
        }

        // Copied Swords cannot be unlocked here; it is only gained through Copy Magic.
        if ("copied_swords".equals(CloverMagicData.magicId(magicType))) {
            serverPlayer.sendSystemMessage(Component.literal("Touch an Anti-Magic grimoire with Copy Magic to collect weapon pages."));
            return;
        }
        if (!CloverMagicClaims.check(serverPlayer, magicType)) {
            return;
        }

        // The release check runs after the claim check, so claim refusals are reported first.
        if (!CloverMagicData.isReleaseEnabled(magicType)) {
            serverPlayer.sendSystemMessage(Component.literal("This magic is disabled for this release."));
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        long updatedMask = CloverMagicData.unlock(unlockedMask(serverPlayer), magicType);
        data.putLong(UNLOCKED_MAGIC_KEY, updatedMask);

        // The active magic moves to the new unlock only when the current one is not in the mask,
        // for example when it is -1 after removeAllMagic.
        if (!CloverMagicData.isUnlocked(updatedMask, activeMagicType(serverPlayer))) {
            data.putInt(ACTIVE_MAGIC_KEY, magicType);
        }
        if (CloverGrimoireSlotHandler.hasGrimoire(serverPlayer)) {
            CloverSpellDiscoveryData.grantStarterSpell(serverPlayer, magicType);
        }

        serverPlayer.sendSystemMessage(Component.literal("Unlocked " + CloverMagicData.magicName(magicType)));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    public static void unlockAllMagic(Player player) {
        unlockAllMagic(player, true, true);
    }

    /**
     * includeCopyMagic also decides whether an existing Copy unlock is kept.
     * includeCommandOnlyMagic controls only Fire Fana.
     */
    static void unlockAllMagic(Player player, boolean includeCopyMagic, boolean includeCommandOnlyMagic) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        long updatedMask = unlockedMask(serverPlayer);
        int copyMagic = CloverMagicData.findMagicType("copy");

        if (!includeCopyMagic) {
            // Copy is cleared from the mask before the loop, so an earlier Copy unlock is removed
            // rather than just left in place.
            updatedMask = CloverMagicData.lock(updatedMask, copyMagic);
        }

        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            if ((!includeCommandOnlyMagic && "fire_fana".equals(CloverMagicData.magicId(magicType)))
                    || (!includeCopyMagic && magicType == copyMagic)) {
                continue;
            }
            // A type is granted only if its bit is set in ALL_GRANTABLE_MAGIC and the claim rules
            // allow it for this player. Type 5, for example, tests bit 1L << 5 = 32.
            if ((CloverMagicData.ALL_GRANTABLE_MAGIC & 1L << magicType) != 0L
                    && CloverMagicClaims.allowed(serverPlayer, magicType)) {
                updatedMask = CloverMagicData.unlock(updatedMask, magicType);
            }
        }

        data.putLong(UNLOCKED_MAGIC_KEY, updatedMask);

        if (!CloverMagicData.isUnlocked(updatedMask, activeMagicType(serverPlayer))) {
            data.putInt(ACTIVE_MAGIC_KEY, CloverMagicData.firstUnlocked(updatedMask));
        }
        if (CloverGrimoireSlotHandler.hasGrimoire(serverPlayer)) {
            // Only the active magic gets a starter spell, not every type unlocked by the loop.
            CloverSpellDiscoveryData.grantStarterSpell(serverPlayer, activeMagicType(serverPlayer));
        }

        serverPlayer.sendSystemMessage(Component.literal("Unlocked all magic types"));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    public static void removeMagic(Player player, int magicType) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            serverPlayer.sendSystemMessage(Component.literal("Unknown magic type. Try: " + CloverMagicData.acceptedMagicTypes()));
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        long updatedMask = CloverMagicData.lock(unlockedMask(serverPlayer), magicType);
        // Removing the Spirit Dive magic also clears bits 0x3080 of the discovered transformation
        // mask, the same bits removeAllMagic clears.
        if (magicType == CloverSpiritDiveAccess.magic()) {
            data.putInt("ixnetix_discovered_transformation_mask",
                    data.getInt("ixnetix_discovered_transformation_mask") & ~0x3080);
        }
        data.putLong(UNLOCKED_MAGIC_KEY, updatedMask);

        if (activeMagicType(serverPlayer) == magicType) {
            data.putInt(ACTIVE_MAGIC_KEY, CloverMagicData.firstUnlocked(updatedMask));
        }

        serverPlayer.sendSystemMessage(Component.literal("Removed " + CloverMagicData.magicName(magicType)));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    public static void removeAllMagic(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putLong(UNLOCKED_MAGIC_KEY, 0L);
        data.putInt("ixnetix_discovered_transformation_mask",
                data.getInt("ixnetix_discovered_transformation_mask") & ~0x3080);
        // -1 marks no active magic.
        data.putInt(ACTIVE_MAGIC_KEY, -1);

        serverPlayer.sendSystemMessage(Component.literal("Removed all magic types"));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    public static void resetMana(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putInt(MANA_KEY, CloverProgressionData.maxMana(serverPlayer));
        // The regen tick and fractional progress are zeroed too, so partial regeneration from
        // before the reset does not carry over.
        data.putInt(MANA_REGEN_TICK_KEY, 0);
        data.putDouble(MANA_REGEN_PROGRESS_KEY, 0.0D);

        serverPlayer.sendSystemMessage(Component.literal(usesAntiMagic(serverPlayer) ? "Anti-Magic reset" : "Mana reset"));
        syncMana(serverPlayer);
    }

    public static void fillMana(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        data.putInt(MANA_KEY, CloverProgressionData.maxMana(player));
        data.putInt(MANA_REGEN_TICK_KEY, 0);
        data.putDouble(MANA_REGEN_PROGRESS_KEY, 0.0D);
        syncMana(player);
    }

    public static void resetSpellCooldowns(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        clearSpellCooldownData(serverPlayer);
        CloverSkillCooldownServerHandler.resetAll(serverPlayer);
        CloverTransformationServerHandler.resetCooldowns(serverPlayer);
        serverPlayer.sendSystemMessage(Component.literal("Cooldowns reset"));
        syncSpellCooldowns(serverPlayer);
    }

    public static void setRace(Player player, int raceIndex) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (!CloverRaceData.isValidRace(raceIndex)) {
            serverPlayer.sendSystemMessage(Component.literal("Unknown race. Try: " + CloverRaceData.acceptedRaces()));
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putInt(RACE_KEY, raceIndex);
        // Race 0 always gets class 0. Race 4 draws a fresh random hybrid heritage each time it is
        // set. Every other race drops both class and hybrid data.
        if (raceIndex == 0) {
            data.putInt(HUMAN_CLASS_KEY, 0);
            clearHybridData(data);
        } else if (raceIndex == 4) {
            data.remove(HUMAN_CLASS_KEY);
            HybridHeritage heritage = randomHybridHeritage(serverPlayer);
            putHybridData(data, heritage);
        } else {
            data.remove(HUMAN_CLASS_KEY);
            clearHybridData(data);
        }
        // A direct set counts as a confirmed origin, so any pending origin roll is discarded.
        data.putBoolean(ORIGIN_CONFIRMED_KEY, true);
        clearPendingOriginData(data);
        // Reputation is applied and max mana read only after the race fields are written, so both
        // see the new race.
        CloverProgressionData.applyStartingReputation(serverPlayer);
        data.putInt(MANA_KEY, CloverProgressionData.maxMana(serverPlayer));
        data.putDouble(MANA_REGEN_PROGRESS_KEY, 0.0D);

        serverPlayer.sendSystemMessage(Component.literal("Race: " + confirmedRaceResultName(serverPlayer)));
        CloverProgressionServerHandler.sync(serverPlayer);
        CloverRaceServerHandler.syncRace(serverPlayer);
        syncMana(serverPlayer);
    }

    public static boolean setStatus(Player player, int statusIndex) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (!CloverRaceData.isValidHumanClass(statusIndex)) {
            serverPlayer.sendSystemMessage(Component.literal("Unknown status. Try: " + CloverRaceData.acceptedHumanClasses()));
            return false;
        }

        int race = CloverProgressionData.race(serverPlayer);
        // Status is accepted for race 0, or for race 4 only when one side of the hybrid pair is
        // race 0.
        if (race != 0 && (race != 4
                || !CloverRaceData.hybridContains(CloverProgressionData.hybridRaceOne(serverPlayer),
                        CloverProgressionData.hybridRaceTwo(serverPlayer), 0))) {
            serverPlayer.sendSystemMessage(Component.literal("Peasant, Commoner, Noble, and Royal status only applies to Humans."));
            return false;
        }

        // A hybrid's status goes to the hybrid class key, not the plain human class key.
        serverPlayer.getPersistentData().putInt(race == 4
                ? HYBRID_HUMAN_CLASS_KEY : HUMAN_CLASS_KEY, statusIndex);
        CloverProgressionData.applyStartingReputation(serverPlayer);
        serverPlayer.getPersistentData().putInt(MANA_KEY, CloverProgressionData.maxMana(serverPlayer));
        serverPlayer.getPersistentData().putDouble(MANA_REGEN_PROGRESS_KEY, 0.0D);

        serverPlayer.sendSystemMessage(Component.literal("Status: " + CloverRaceData.humanClassName(statusIndex)));
        CloverProgressionServerHandler.sync(serverPlayer);
        syncMana(serverPlayer);
        return true;
    }

    public static void selectMagic(Player player, int magicType) {
        // Twin Union and the Final Slash last stand both lock the current magic; each early exit
        // resyncs so the client's selection snaps back to the server's value.
        if (player instanceof ServerPlayer twins && CloverTwinUnion.active(twins)) {
            syncState(twins);
            return;
        }
        if (player instanceof ServerPlayer lastStand && CloverFinalSlashLastStand.active(lastStand)) {
            syncState(lastStand);
            return;
        }
        // Spirit Dive access is checked before the unlock mask, so a magic can be refused here
        // even when it is unlocked.
        if (player instanceof ServerPlayer candidate
                && !CloverSpiritDiveAccess.canUse(candidate, magicType)) {
            syncState(candidate);
            return;
        }
        // Only reached by non-server players, because each branch above already returns for a
        // ServerPlayer that fails its check.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) {
            serverPlayer.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
            syncState(serverPlayer);
            return;
        }
        // Copy Magic is told about the switch only when the type actually changes; reselecting the
        // active magic does not trigger it.
        if (CloverCopyMagic.owns(serverPlayer)
                && activeMagicType(serverPlayer) != magicType) {
            CloverCopyMagic.switched(serverPlayer);
        }

        serverPlayer.getPersistentData().putInt(ACTIVE_MAGIC_KEY, magicType);
        if (CloverGrimoireSlotHandler.hasGrimoire(serverPlayer)) {
            CloverSpellDiscoveryData.grantStarterSpell(serverPlayer, magicType);
        }
        serverPlayer.displayClientMessage(Component.literal("Magic: " + CloverMagicData.magicName(magicType)), true);
        syncState(serverPlayer);
    }

    public static void chooseGrimoireMagic(ServerPlayer player, int magicType) {
        // Null players and types that are not origin-roll types are ignored without a message.
        if (player == null || !CloverMagicData.isOriginRollMagicType(magicType)) {
            return;
        }
        if (!CloverMagicClaims.check(player, magicType)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.putLong(UNLOCKED_MAGIC_KEY, CloverMagicData.unlock(unlockedMask(player), magicType));
        data.putInt(ACTIVE_MAGIC_KEY, magicType);
        updateCurrentMagicVariable(player, magicType);
        player.sendSystemMessage(Component.literal("Magic: " + CloverMagicData.magicName(magicType)));
        syncState(player);
        syncSpellCooldowns(player);
    }

    public static void setChallengeMagic(ServerPlayer player, int magicType) {
        if (player == null || magicType < 0
                || magicType >= CloverMagicData.magicTypeCount()) {
            return;
        }
        if (!CloverMagicClaims.allowed(player, magicType)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // The whole mask is replaced with just this type; every other unlock is dropped.
        data.putLong(UNLOCKED_MAGIC_KEY, CloverMagicData.unlock(0L, magicType));
        data.putInt(ACTIVE_MAGIC_KEY, magicType);
        updateCurrentMagicVariable(player, magicType);
        if (CloverGrimoireSlotHandler.hasGrimoire(player)) {
            CloverSpellDiscoveryData.grantStarterSpell(player, magicType);
        }
        player.displayClientMessage(Component.literal(
                "Challenge Magic: " + CloverMagicData.magicName(magicType)), true);
        syncState(player);
        syncSpellCooldowns(player);
    }

    public static void enforceChallengeMagicOnly(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int magicType = activeMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            return;
        }
        long required = CloverMagicData.unlock(0L, magicType);
        CompoundTag data = player.getPersistentData();
        // Returns early when the mask already holds only the active type, so nothing is resynced
        // each time this runs.
        if (CloverMagicData.readMagicMask(data) == required) {
            return;
        }
        data.putLong(UNLOCKED_MAGIC_KEY, required);
        syncState(player);
        syncSpellCooldowns(player);
    }

    public static void choosePendingOriginMagic(ServerPlayer player, int magicType) {
        if (player == null) {
            return;
        }
        if (!CloverMagicClaims.check(player, magicType)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Once the origin is confirmed, later pending choices are ignored.
        if (data.getBoolean(ORIGIN_CONFIRMED_KEY)) {
            return;
        }
        // With the RANDOM_MAGIC game rule on, a manual choice is refused and the existing roll is
        // sent again.
        if (player.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC)) {
            player.displayClientMessage(Component.literal("Magic is random in this world"), true);
            sendPendingOriginRoll(player);
            return;
        }
        if (!isPlayableOriginMagic(magicType)) {
            player.displayClientMessage(Component.literal("That magic is not available"), true);
            openOriginChoice(player);
            return;
        }
        // The pending roll must exist before the pending race is read below.
        ensurePendingOriginRoll(player);
        int pendingRace = data.getInt(PENDING_RACE_KEY);
        // A pending hybrid may only pick a magic that is in the hybrid choice mask.
        if (pendingRace == 4
                && !CloverMagicData.isUnlocked(hybridChoiceMask(player), magicType)) {
            player.displayClientMessage(Component.literal(
                    "That magic cannot form a Hybrid pair in this world."), true);
            openOriginChoice(player);
            return;
        }
        // Choosing Anti-Magic overwrites the pending origin with race 0, class 3 and no hybrid
        // data, before the race is read again below.
        if (isAntiMagic(magicType)) {
            data.putInt(PENDING_RACE_KEY, 0);
            data.putInt(PENDING_HUMAN_CLASS_KEY, 3);
            clearPendingHybridData(data);
        }

        int raceIndex = data.getInt(PENDING_RACE_KEY);
        // The human class is -1 for every race except 0.
        int humanClassIndex = raceIndex == 0 ? data.getInt(PENDING_HUMAN_CLASS_KEY) : -1;
        HybridHeritage hybridHeritage = raceIndex == 4
                ? pendingHybridHeritage(data) : HybridHeritage.NONE;
        // A hybrid also gets a second, different playable magic, and both magics must pass the
        // roll check.
        int secondaryMagic = raceIndex == 4
                ? randomOtherPlayableMagic(player, magicType) : -1;
        if (!canRollOriginMagic(player, magicType, raceIndex, humanClassIndex, hybridHeritage)
                || (raceIndex == 4 && !canRollOriginMagic(
                        player, secondaryMagic, raceIndex, humanClassIndex, hybridHeritage))) {
            // The same message is shown for any failed roll check, not only the Anti-Magic case.
            player.displayClientMessage(Component.literal("Anti-Magic can only be rolled by a Human Peasant"), true);
            openOriginChoice(player);
            return;
        }
        // Pending values are written only after every check has passed; a refused choice leaves
        // the earlier pending state unchanged.
        data.putInt(PENDING_MAGIC_KEY, magicType);
        data.putInt(PENDING_SECOND_MAGIC_KEY, secondaryMagic);
        sendPendingOriginRoll(player);
    }
}
