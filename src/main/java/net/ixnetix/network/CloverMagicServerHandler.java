/*
 * Handles spell input, charging, delayed casting, mana and origin rolls for each server player.
 * Lasting state lives in the player's persistent NBT under ixnetix_ keys. Three UUID-keyed maps
 * hold the charge in progress, the cast waiting to fire and any queued Black Slash shots. Client
 * input enters handleSpellUse, which sends special spells to their own handlers and otherwise
 * grows an ActiveSpellCharge through updateActiveSpellCharge. Release, or a heavy hit, turns that
 * charge into a PendingSpellCast via beginPendingSpellCast. onPlayerTick fires the cast through
 * castSpell and executeCast once its completion tick passes, and it also regenerates mana and
 * resends cooldowns.
 */
package net.ixnetix.network;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.ixnetix.IxnetixMod;
import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.No0MichaelCaesarEntity;
import net.ixnetix.entity.No1CarlEntity;
import net.ixnetix.entity.No2AlfredEntity;
import net.ixnetix.entity.No3DavidEntity;
import net.ixnetix.entity.No4JimmyEntity;
import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.item.CopiedSwordItem;
import net.ixnetix.magic.CloverBoneData;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverPhoenixFeatherRobe;
import net.ixnetix.magic.CloverPhoenixWings;
import net.ixnetix.magic.CloverProjectileStats;
import net.ixnetix.magic.CloverSpellCastingSlowdown;
import net.ixnetix.procedures.CloverSpellProcedureContext;
import net.ixnetix.procedures.UseSpellProcedureProcedure;
import net.ixnetix.progression.CloverLiebeProgression;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.transformation.CloverHellfireData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
    /**
     * The two base races of a Hybrid origin, plus the human class used when one of them is race 0.
     * The code treats race 4 as the Hybrid race throughout and stores -1 in any field that does
     * not apply.
     */
    private record HybridHeritage(int raceOne, int raceTwo, int humanClassIndex) {
        /**
         * Placeholder for every non-Hybrid result. All three fields are -1, so
         * pendingOriginResult, raceResultName and the roll payload can pass it without null
         * checks.
         */
        private static final HybridHeritage NONE = new HybridHeritage(-1, -1, -1);
    }
    /**
     * Charge held while the spell key is down. chargeTicks is the accepted charge (1 to 40 for
     * charged spells, 0 for instant ones) and manaSpent is the extra mana already withdrawn for
     * it. startedAtTick limits how fast ticks may grow, and lastUpdateTick lets
     * tickActiveSpellCharge drop a charge the client stopped refreshing for more than 5 ticks.
     * alternateUse records whether sneak was held when the charge began.
     */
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
    /**
     * Cast queued after charging ends; tickPendingSpellCast fires it at completeAt, an absolute
     * game tick. chargedManaCost carries the charge's extra mana so spendManaWithOutput can record
     * it, and totalTicks is the full cast time echoed to the client. fireArray is the prepared
     * Profound Spiral Flames or Crimson Eruption array, or null.
     */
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

    /**
     * Follow-up shots of a sneak-cast Black Slash. The mana method modifiers and mana zone
     * placement are captured at cast time, so tickBlackSlashBurst can reinstall the same context
     * for each later shot. damage is the per-shot projectile damage, already multiplied by
     * Anti-Magic strength.
     */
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
	 * One origin roll: race, first magic, the second magic used only by Hybrids (race 4), the
	 * human class used only by race 0, and the Hybrid heritage. Unused fields hold -1 or
	 * HybridHeritage.NONE, and record equality over all fields is what rerollOrigin compares.
	 */
	private record OriginRollResult(int raceIndex, int magicType, int secondMagicType, int humanClassIndex,
			HybridHeritage heritage) {
	}

	/**
	 * Result of reserveChargedMana: the scaled base cost, the extra charge mana and the output
	 * multiplier derived from both.
	 */
	private record ChargedSpellCost(int baseCost, int extraMana, double outputMultiplier) {
	}

    /**
     * Bitmask of unlocked magic types stored as a long; bit n set means magic type n is unlocked.
     * CloverMagicData.readMagicMask reads it, and unlock and lock set and clear single bits.
     */
    private static final String UNLOCKED_MAGIC_KEY = "ixnetix_unlocked_magic_mask";
    /**
     * Index of the equipped magic type. A missing key is reported as -1 by activeMagicType, the
     * same value removeAllMagic writes for no magic.
     */
    private static final String ACTIVE_MAGIC_KEY = "ixnetix_active_magic_type";
    private static final String SELECTED_MAGIC_KEY = "ixnetix_selected_magic_type";
    private static final String SELECTED_SPELL_KEY = "ixnetix_selected_spell_index";
    /**
     * Per-player counter that onPlayerTick increments. When it reaches 10 it triggers
     * syncSpellCooldowns and starts again from 0.
     */
    private static final String SPELL_SYNC_TICK_KEY = "ixnetix_spell_cooldown_sync_tick";
    /**
     * Set once the player has accepted an origin. Every origin-roll entry point returns early when
     * it is true, so a confirmed origin cannot be rerolled or re-picked except by
     * debugStartOriginRoll.
     */
    private static final String ORIGIN_CONFIRMED_KEY = "ixnetix_origin_confirmed";
    private static final String RACE_KEY = "ixnetix_race";
    private static final String HUMAN_CLASS_KEY = "ixnetix_human_class";
    private static final String HYBRID_RACE_ONE_KEY = "ixnetix_hybrid_race_one";
    private static final String HYBRID_RACE_TWO_KEY = "ixnetix_hybrid_race_two";
    private static final String HYBRID_HUMAN_CLASS_KEY = "ixnetix_hybrid_human_class";
    /**
     * The PENDING_ keys hold the rolled but not yet confirmed origin. ensurePendingOriginRoll
     * repairs them, sendPendingOriginRoll shows them, and confirmOriginRoll or setRace clear them.
     */
    private static final String PENDING_RACE_KEY = "ixnetix_pending_origin_race";
    private static final String PENDING_MAGIC_KEY = "ixnetix_pending_origin_magic";
    private static final String PENDING_SECOND_MAGIC_KEY = "ixnetix_pending_origin_second_magic";
    private static final String PENDING_HUMAN_CLASS_KEY = "ixnetix_pending_origin_human_class";
    private static final String PENDING_HYBRID_RACE_ONE_KEY = "ixnetix_pending_origin_hybrid_race_one";
    private static final String PENDING_HYBRID_RACE_TWO_KEY = "ixnetix_pending_origin_hybrid_race_two";
    private static final String PENDING_HYBRID_HUMAN_CLASS_KEY = "ixnetix_pending_origin_hybrid_human_class";
    /**
     * Number of rerolls already taken. remainingOriginRerolls subtracts it from the
     * BC_REROLL_TOKENS game rule.
     */
    private static final String ORIGIN_REROLLS_USED_KEY = "ixnetix_origin_rerolls_used";
    /**
     * Current mana, or Anti-Magic for Anti-Magic users, stored as an int. ensureMana clamps it to
     * 0..maxMana.
     */
    private static final String MANA_KEY = "ixnetix_mana";
    /**
     * Maximum mana last sent by syncMana. onPlayerTick compares it with the live maximum to decide
     * whether a fresh sync is needed.
     */
    private static final String MANA_MAX_SYNC_KEY = "ixnetix_mana_max_sync";
    /**
     * Regeneration bookkeeping. Progress accumulates regen speed each tick and pays out each time
     * it reaches manaRegenTicks; the tick key stores the floor of the leftover progress.
     */
    private static final String MANA_REGEN_TICK_KEY = "ixnetix_mana_regen_tick";
    private static final String MANA_REGEN_PROGRESS_KEY = "ixnetix_mana_regen_progress";
    /**
     * Charge data written when the cast's mana is paid: the extra charge mana and the output
     * multiplier, never stored below 0.75. The general cast path in executeCast reads the
     * multiplier back as chargeMultiplier.
     */
    private static final String SPELL_CHARGE_MANA_KEY = "ixnetix_spell_charge_mana";
    private static final String SPELL_CHARGE_MULTIPLIER_KEY = "ixnetix_spell_charge_multiplier";
    /**
     * Suffix of the key that holds a spell's normal cooldown while a longer effect cooldown runs.
     * finishDeferredSpellCooldown applies the stored value later.
     */
    private static final String DEFERRED_COOLDOWN_SUFFIX = "_after_effect";
    /**
     * Charge ceiling in ticks. updateActiveSpellCharge and the charge multiplier calls work with
     * the same figure of 40, and castSpell treats 40 or more as a full charge.
     */
    private static final int MAX_SPELL_CHARGE_TICKS = 40;
    /**
     * Ticks between a grimoire pull starting and the item arriving, matching the delay queued in
     * startGrimoirePull.
     */
    private static final int GRIMOIRE_PULL_GRANT_DELAY_TICKS = 18;
    /**
     * Ticks before an animated sword summon grants the item, matching the delay in
     * startAnimatedSwordSummon.
     */
    private static final int SWORD_ACTIVATION_GRANT_DELAY_TICKS = 40;
    /**
     * Length of the Infinite Slash Equinox visual, matching the 100 sent in beginPendingSpellCast.
     */
    private static final int INFINITE_SLASH_VISUAL_TICKS = 100;
    /**
     * Anti-Magic regeneration as a percent of normal speed, set by the sword held, mirroring
     * antiMagicRegenPercent: 25 with none, 50 for Demon-Slayer class swords, 75 for Demon Dweller
     * and 100 for Demon Destroyer.
     */
    private static final int ANTI_MAGIC_BASE_REGEN_PERCENT = 25;
    private static final int ANTI_MAGIC_DEMON_SLAYER_REGEN_PERCENT = 50;
    private static final int ANTI_MAGIC_DEMON_DWELLER_REGEN_PERCENT = 75;
    private static final int ANTI_MAGIC_DEMON_DESTROYER_REGEN_PERCENT = 100;
    /**
     * Mana drained per tick for each Anti-Magic sword carried by a player who does not use
     * Anti-Magic, mirroring antiMagicWeaponDrain.
     */
    private static final int DEMON_SLAYER_FOREIGN_DRAIN = 1;
    private static final int DEMON_DWELLER_FOREIGN_DRAIN = 2;
    private static final int DEMON_DESTROYER_FOREIGN_DRAIN = 3;
    private static final int DEMON_SLASHER_FOREIGN_DRAIN = 2;
    /**
     * Black Slash burst timing: three extra shots, six ticks apart, as scheduled in executeCast
     * and tickBlackSlashBurst.
     */
    private static final int BLACK_SLASH_BURST_INTERVAL_TICKS = 6;
    private static final int BLACK_SLASH_BURST_EXTRA_SHOTS = 3;
    /**
     * Fraction of maximum health a single hit must reach to break concentration, as checked in
     * breaksConcentration.
     */
    private static final float CONCENTRATION_BREAK_FRACTION = 0.15F;
    /**
     * Marker for a pending origin whose magic has not been chosen yet; the pending magic keys are
     * set to -1 for this state.
     */
    private static final int PENDING_MAGIC_UNCHOSEN = -1;
    /**
     * Item tag ixnetix:weapons. Outside Anti-Magic, any main-hand stack in this tag satisfies a
     * spell that needs a held weapon.
     */
    private static final TagKey<Item> DARK_WEAPONS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("ixnetix", "weapons"));
    /**
     * Near-white dust that spawnWindCastParticles uses for non-dark wind.
     */
    private static final DustParticleOptions WHITE_WIND_CAST_DUST = new DustParticleOptions(new Vector3f(0.96F, 1.0F,
            1.0F), 1.25F);
    /**
     * Warm gold dust that spawnLightCastParticles uses.
     */
    private static final DustParticleOptions GOLD_LIGHT_CAST_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.9F,
            0.3F), 1.3F);
    /**
     * Cast waiting for its completion tick, at most one per player. While an entry exists, a new
     * charge or cast is refused.
     */
    private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();
    /**
     * Charge in progress, at most one per player. While an entry exists, onPlayerTick skips mana
     * regeneration for non-creative players.
     */
    private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();
    /**
     * Queued Black Slash follow-up shots. They are cleared on death, respawn, login and logout,
     * and whenever a new Black Slash is cast.
     */
    private static final Map<UUID, BlackSlashBurst> BLACK_SLASH_BURSTS = new HashMap<>();

    private CloverMagicServerHandler() {}

    /**
     * Command path that grants one magic type. It rejects out-of-range indexes, the copied_swords
     * type (which comes from grimoire pages instead), claims that CloverMagicClaims refuses and
     * types disabled for the release. It then sets the bit, equips the new type only when the
     * current one is not unlocked, and syncs magic state and cooldowns to the client.
     */
    public static void unlockMagic(Player player, int magicType) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            serverPlayer.sendSystemMessage(Component.literal("Unknown magic type. Try: " + CloverMagicData.acceptedMagicTypes()));
            return;
        }

        if ("copied_swords".equals(CloverMagicData.magicId(magicType))) {
            serverPlayer.sendSystemMessage(Component.literal("Touch an Anti-Magic grimoire with Copy Magic to collect weapon pages."));
            return;
        }
        if (!CloverMagicClaims.check(serverPlayer, magicType)) {
            return;
        }

        if (!CloverMagicData.isReleaseEnabled(magicType)) {
            serverPlayer.sendSystemMessage(Component.literal("This magic is disabled for this release."));
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        // unlockedMask already strips bits outside RELEASE_MAGIC_MASK, so any such bits in the
        // stored value are dropped when the updated mask is written back.
        long updatedMask = CloverMagicData.unlock(unlockedMask(serverPlayer), magicType);
        data.putLong(UNLOCKED_MAGIC_KEY, updatedMask);

        // Equips the new magic only when the current active type is missing from the mask, for
        // example -1 after removeAllMagic. An existing valid choice is kept.
        if (!CloverMagicData.isUnlocked(updatedMask, activeMagicType(serverPlayer))) {
            data.putInt(ACTIVE_MAGIC_KEY, magicType);
        }
        // A magic's starter spell is granted only while the player has a grimoire; without one it
        // is left to later discovery.
        if (CloverGrimoireSlotHandler.hasGrimoire(serverPlayer)) {
            CloverSpellDiscoveryData.grantStarterSpell(serverPlayer, magicType);
        }

        serverPlayer.sendSystemMessage(Component.literal("Unlocked " + CloverMagicData.magicName(magicType)));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    /**
     * Command form that includes both Copy Magic and the command-only magic.
     */
    public static void unlockAllMagic(Player player) {
        unlockAllMagic(player, true, true);
    }

    /**
     * Grants every magic type that is in ALL_GRANTABLE_MAGIC and allowed by claims. With
     * includeCopyMagic false, the copy bit is cleared even if it was already unlocked. With
     * includeCommandOnlyMagic false, fire_fana is skipped and left as it was.
     */
    static void unlockAllMagic(Player player, boolean includeCopyMagic, boolean includeCommandOnlyMagic) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        long updatedMask = unlockedMask(serverPlayer);
        int copyMagic = CloverMagicData.findMagicType("copy");

        if (!includeCopyMagic) {
            updatedMask = CloverMagicData.lock(updatedMask, copyMagic);
        }

        // Each index tests its own bit of ALL_GRANTABLE_MAGIC; for example, magic type 3 checks 1L
        // << 3 = 8.
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            if ((!includeCommandOnlyMagic && "fire_fana".equals(CloverMagicData.magicId(magicType)))
                    || (!includeCopyMagic && magicType == copyMagic)) {
                continue;
            }
            if ((CloverMagicData.ALL_GRANTABLE_MAGIC & 1L << magicType) != 0L
                    && CloverMagicClaims.allowed(serverPlayer, magicType)) {
                updatedMask = CloverMagicData.unlock(updatedMask, magicType);
            }
        }

        data.putLong(UNLOCKED_MAGIC_KEY, updatedMask);

        // If the previous active type is not in the new mask, the lowest unlocked type becomes
        // active.
        if (!CloverMagicData.isUnlocked(updatedMask, activeMagicType(serverPlayer))) {
            data.putInt(ACTIVE_MAGIC_KEY, CloverMagicData.firstUnlocked(updatedMask));
        }
        if (CloverGrimoireSlotHandler.hasGrimoire(serverPlayer)) {
            // The starter spell goes to the resulting active magic only, not to every newly
            // unlocked one.
            CloverSpellDiscoveryData.grantStarterSpell(serverPlayer, activeMagicType(serverPlayer));
        }

        serverPlayer.sendSystemMessage(Component.literal("Unlocked all magic types"));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    /**
     * Clears one magic bit. When the active type was that magic, it falls back to the first
     * still-unlocked type, or -1 if none remain.
     */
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
        // Removing the Spirit Dive magic also clears a fixed group of bits from the discovered
        // transformation mask, so those transformations stop counting as discovered.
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

    /**
     * Clears every unlocked magic, clears the same transformation bits as removeMagic and leaves
     * no active type (-1).
     */
    public static void removeAllMagic(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putLong(UNLOCKED_MAGIC_KEY, 0L);
        data.putInt("ixnetix_discovered_transformation_mask",
                data.getInt("ixnetix_discovered_transformation_mask") & ~0x3080);
        data.putInt(ACTIVE_MAGIC_KEY, -1);

        serverPlayer.sendSystemMessage(Component.literal("Removed all magic types"));
        syncState(serverPlayer);
        syncSpellCooldowns(serverPlayer);
    }

    /**
     * Refills mana to the current maximum and restarts regeneration. The message names Anti-Magic
     * when that is the active magic.
     */
    public static void resetMana(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putInt(MANA_KEY, CloverProgressionData.maxMana(serverPlayer));
        data.putInt(MANA_REGEN_TICK_KEY, 0);
        data.putDouble(MANA_REGEN_PROGRESS_KEY, 0.0D);

        serverPlayer.sendSystemMessage(Component.literal(usesAntiMagic(serverPlayer) ? "Anti-Magic reset" : "Mana reset"));
        syncMana(serverPlayer);
    }

    /**
     * Same refill as resetMana but without a chat message; a null player is ignored.
     */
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

    /**
     * Clears the spell cooldowns stored here, asks the skill and transformation handlers to clear
     * theirs, then pushes the new timers to the client.
     */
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

    /**
     * Command that sets a race directly and confirms the origin. Race 0 gets human class 0 and no
     * heritage, race 4 draws a random Hybrid heritage, and other races drop both. Starting
     * reputation and mana are recomputed afterwards, because the mana maximum is read only after
     * the race is written.
     */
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
        // Confirming here and clearing the pending keys stops an open origin roll from later
        // overwriting the race set by command.
        data.putBoolean(ORIGIN_CONFIRMED_KEY, true);
        clearPendingOriginData(data);
        CloverProgressionData.applyStartingReputation(serverPlayer);
        data.putInt(MANA_KEY, CloverProgressionData.maxMana(serverPlayer));
        data.putDouble(MANA_REGEN_PROGRESS_KEY, 0.0D);

        serverPlayer.sendSystemMessage(Component.literal("Race: " + confirmedRaceResultName(serverPlayer)));
        CloverProgressionServerHandler.sync(serverPlayer);
        CloverRaceServerHandler.syncRace(serverPlayer);
        syncMana(serverPlayer);
    }

    /**
     * Sets the human class for race 0, or the Hybrid human class when a race 4 heritage includes
     * race 0. Any other race gets a message and false. Reputation and the mana maximum are
     * refreshed because they depend on the class.
     */
    public static boolean setStatus(Player player, int statusIndex) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (!CloverRaceData.isValidHumanClass(statusIndex)) {
            serverPlayer.sendSystemMessage(Component.literal("Unknown status. Try: " + CloverRaceData.acceptedHumanClasses()));
            return false;
        }

        int race = CloverProgressionData.race(serverPlayer);
        // Allowed when the race is 0, or when the race is 4 and one of its two heritage races is
        // 0.
        if (race != 0 && (race != 4
                || !CloverRaceData.hybridContains(CloverProgressionData.hybridRaceOne(serverPlayer),
                        CloverProgressionData.hybridRaceTwo(serverPlayer), 0))) {
            serverPlayer.sendSystemMessage(Component.literal("Peasant, Commoner, Noble, and Royal status only applies to Humans."));
            return false;
        }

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

    /**
     * Equips an unlocked magic. Twin Union, the Final Slash last stand and Spirit Dive
     * restrictions reject the change by resending state, so the client's selection snaps back. A
     * locked magic is refused the same way, with an action-bar message.
     */
    public static void selectMagic(Player player, int magicType) {
        if (player instanceof ServerPlayer twins && CloverTwinUnion.active(twins)) {
            syncState(twins);
            return;
        }
        if (player instanceof ServerPlayer lastStand && CloverFinalSlashLastStand.active(lastStand)) {
            syncState(lastStand);
            return;
        }
        if (player instanceof ServerPlayer candidate
                && !CloverSpiritDiveAccess.canUse(candidate, magicType)) {
            syncState(candidate);
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // getUnlockedMagicMask also includes copied types and the Evil Eye bit, so those can be
        // equipped even though they are not in the stored mask.
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) {
            serverPlayer.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
            syncState(serverPlayer);
            return;
        }
        // Copy Magic owners get the switch hook only on an actual change; reselecting the same
        // type does not trigger it.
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

    /**
     * Result of the grimoire choice screen. It unlocks and equips an origin-roll magic after the
     * claims check, without touching the pending origin data or granting a starter spell.
     */
    public static void chooseGrimoireMagic(ServerPlayer player, int magicType) {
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

    /**
     * Challenge start: replaces the whole unlocked mask with the single chosen magic and equips
     * it.
     */
    public static void setChallengeMagic(ServerPlayer player, int magicType) {
        if (player == null || magicType < 0
                || magicType >= CloverMagicData.magicTypeCount()) {
            return;
        }
        if (!CloverMagicClaims.allowed(player, magicType)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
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

    /**
     * Keeps a challenge player at exactly one unlocked magic, the active one. If the stored mask
     * already equals that single bit, nothing is written or synced, so repeated calls stay quiet.
     */
    public static void enforceChallengeMagicOnly(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int magicType = activeMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            return;
        }
        // For active type 2 the required mask is 1L << 2 = 4; any other unlocked bits are dropped.
        long required = CloverMagicData.unlock(0L, magicType);
        CompoundTag data = player.getPersistentData();
        if (CloverMagicData.readMagicMask(data) == required) {
            return;
        }
        data.putLong(UNLOCKED_MAGIC_KEY, required);
        syncState(player);
        syncSpellCooldowns(player);
    }

    /**
     * The player's own magic pick on the origin screen before confirmation. It is ignored once the
     * origin is confirmed, and refused when the game rule makes magic random. Anti-Magic forces
     * the pending race to 0 with class 3, a pending Hybrid also draws a different second magic,
     * and a pick the race cannot roll reopens the choice screen.
     */
    public static void choosePendingOriginMagic(ServerPlayer player, int magicType) {
        if (player == null) {
            return;
        }
        if (!CloverMagicClaims.check(player, magicType)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(ORIGIN_CONFIRMED_KEY)) {
            return;
        }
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
        ensurePendingOriginRoll(player);
        int pendingRace = data.getInt(PENDING_RACE_KEY);
        // A pending Hybrid accepts only magics in hybridChoiceMask, that is, ones that can be
        // paired with some other allowed magic.
        if (pendingRace == 4
                && !CloverMagicData.isUnlocked(hybridChoiceMask(player), magicType)) {
            player.displayClientMessage(Component.literal(
                    "That magic cannot form a Hybrid pair in this world."), true);
            openOriginChoice(player);
            return;
        }
        // Anti-Magic can only be rolled by race 0 with class 3 (see canRollOriginMagic), so the
        // pending race is rewritten to that before the checks below.
        if (isAntiMagic(magicType)) {
            data.putInt(PENDING_RACE_KEY, 0);
            data.putInt(PENDING_HUMAN_CLASS_KEY, 3);
            clearPendingHybridData(data);
        }

        // Re-read after the possible Anti-Magic rewrite above, so the class and heritage follow
        // the new race.
        int raceIndex = data.getInt(PENDING_RACE_KEY);
        int humanClassIndex = raceIndex == 0 ? data.getInt(PENDING_HUMAN_CLASS_KEY) : -1;
        HybridHeritage hybridHeritage = raceIndex == 4
                ? pendingHybridHeritage(data) : HybridHeritage.NONE;
        int secondaryMagic = raceIndex == 4
                ? randomOtherPlayableMagic(player, magicType) : -1;
        // For Hybrids both the chosen and the second magic must pass. The second is -1 when no
        // other magic can be drawn, and -1 fails isPlayableOriginMagic.
        if (!canRollOriginMagic(player, magicType, raceIndex, humanClassIndex, hybridHeritage)
                || (raceIndex == 4 && !canRollOriginMagic(
                        player, secondaryMagic, raceIndex, humanClassIndex, hybridHeritage))) {
            player.displayClientMessage(Component.literal("Anti-Magic can only be rolled by a Human Peasant"), true);
            openOriginChoice(player);
            return;
        }
        // Stores the pick. confirmOriginRoll later checks the client's echo against these keys.
        data.putInt(PENDING_MAGIC_KEY, magicType);
        data.putInt(PENDING_SECOND_MAGIC_KEY, secondaryMagic);
        sendPendingOriginRoll(player);
    }

    /**
     * Entry point for spell input packets. Branches run in a fixed order and the first that
     * applies returns, so spells with their own input handlers, dismiss gestures and blocking
     * states are settled before generic charging. The generic actions at the end are 0 (starts a
     * charge), 1 (refreshes it), 2 (release, queues the cast) and 3 (cancel).
     */
    public static void handleSpellUse(Player player, int action, int magicType, int spellIndex, int chargeTicks) {
        // Twin Union consumes any input it claims; its return value decides whether anything else
        // runs.
        if (player instanceof ServerPlayer twinCaster
                && CloverTwinUnion.input(twinCaster, action, magicType, spellIndex)) {
            return;
        }
        if (player instanceof ServerPlayer copyPlayer) {
            // Spell 0 of Copy Magic is handled entirely by CloverCopyMagic. Action 6 goes no
            // further for server players, and spells that Copy Magic currently blocks are dropped
            // silently.
            if ("copy".equals(CloverMagicData.magicId(magicType)) && spellIndex == 0) {
                CloverCopyMagic.input(copyPlayer, action);
                return;
            }
            if (action == 6 || CloverCopyMagic.blocksSpell(copyPlayer, magicType, spellIndex)) {
                return;
            }
        }
        // Puppet Bloodflow while disabled by config: clears any charge and tells the client
        // charging stopped. The explanation is shown only on action 0, so holding the key does not
        // repeat it.
        if (player instanceof ServerPlayer puppetConfigCaster
                && CloverPuppetBloodflow.matches(magicType, spellIndex)
                && !CloverPuppetBloodflow.enabled()) {
            cancelActiveSpellCharge(puppetConfigCaster);
            PacketDistributor.sendToPlayer(puppetConfigCaster, new CloverSpellChargeSyncPayload(false, 0));
            if (action == 0) {
                puppetConfigCaster.displayClientMessage(
                        Component.literal("Puppet Bloodflow is WIP and currently disabled"), true);
            }
            return;
        }
        // A player under Puppet Bloodflow control sends no spells of their own.
        if (CloverPuppetBloodflow.controlled(player)) {
            return;
        }
        // While the caster's own Puppet Bloodflow is active, every input is swallowed; sneaking
        // releases the puppet.
        if (player instanceof ServerPlayer bloodflowStop
                && CloverPuppetBloodflow.active(bloodflowStop)) {
            if (bloodflowStop.isShiftKeyDown()) {
                CloverPuppetBloodflow.release(bloodflowStop);
            }
            return;
        }
        // Restrained casters lose any charge in progress.
        if (player instanceof ServerPlayer frozenCaster && CloverRestraintGate.blocked(frozenCaster)) {
            cancelActiveSpellCharge(frozenCaster);
            return;
        }
        // Sneaking with Red Thread of Fate opens target selection on action 0 instead of charging;
        // any held charge is cancelled.
        if (player instanceof ServerPlayer redThreadCancelCaster
                && CloverRedThreadOfFate.matches(magicType, spellIndex)
                && redThreadCancelCaster.isShiftKeyDown()) {
            cancelActiveSpellCharge(redThreadCancelCaster);
            if (action == 0) {
                CloverFateTargets.open(redThreadCancelCaster);
            }
            PacketDistributor.sendToPlayer(redThreadCancelCaster,
                    new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Using Red Thread again while it is active ends it rather than recasting.
        if (player instanceof ServerPlayer redThreadCaster
                && CloverRedThreadOfFate.matches(magicType, spellIndex)
                && CloverRedThreadOfFate.active(redThreadCaster)) {
            if (action == 0) {
                CloverRedThreadOfFate.stop(redThreadCaster, "Rouge dismissed");
            }
            cancelActiveSpellCharge(redThreadCaster);
            PacketDistributor.sendToPlayer(redThreadCaster, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Sneaking with Dancing Doll before it is active picks a doll target on action 0.
        if (player instanceof ServerPlayer dancingDollSelectCaster
                && CloverDancingDoll.matches(magicType, spellIndex)
                && !CloverDancingDoll.active(dancingDollSelectCaster)
                && dancingDollSelectCaster.isShiftKeyDown()) {
            if (action == 0) {
                CloverDancingDoll.select(dancingDollSelectCaster);
            }
            cancelActiveSpellCharge(dancingDollSelectCaster);
            PacketDistributor.sendToPlayer(dancingDollSelectCaster,
                    new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // While Dancing Doll is active, action 0 issues a command and action 3 releases it; no
        // charge is kept either way.
        if (player instanceof ServerPlayer dancingDollCaster
                && CloverDancingDoll.matches(magicType, spellIndex)
                && CloverDancingDoll.active(dancingDollCaster)) {
            if (action == 0) {
                CloverDancingDoll.command(dancingDollCaster);
            } else if (action == 3) {
                CloverDancingDoll.release(dancingDollCaster);
            }
            cancelActiveSpellCharge(dancingDollCaster);
            return;
        }
        // Active Puppet Bloodflow with the same magic equipped: action 0 commands the puppet
        // instead of charging.
        if (player instanceof ServerPlayer bloodflowCommandCaster
                && CloverPuppetBloodflow.matches(magicType, spellIndex)
                        && getActiveMagicType(bloodflowCommandCaster) == magicType
                && CloverPuppetBloodflow.active(bloodflowCommandCaster)) {
            if (action == 0) {
                CloverPuppetBloodflow.command(bloodflowCommandCaster);
            }
            cancelActiveSpellCharge(bloodflowCommandCaster);
            PacketDistributor.sendToPlayer(bloodflowCommandCaster,
                    new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Final Slash never charges: action 0 casts the last stand directly. While last stand or
        // Severing Rush is active, every other spell input is ignored.
        if (player instanceof ServerPlayer lastStandCaster) {
            if (CloverMagicData.isFinalSlash(magicType, spellIndex)) {
                if (action == 0) {
                    CloverFinalSlashLastStand.cast(lastStandCaster);
                }
                PacketDistributor.sendToPlayer(lastStandCaster,
                        new CloverSpellChargeSyncPayload(false, 0));
                return;
            }
            if (CloverFinalSlashLastStand.active(lastStandCaster)
                    || CloverSeveringRush.active(lastStandCaster)) {
                return;
            }
        }
        // Liebe power lock blocks all further spell input.
        if (LiebePowerLock.active(player)) {
            return;
        }
        // Sneaking with Mirror's Shift selects a mirror instead of charging.
        if (player instanceof ServerPlayer mirrorCaster
                && CloverMirrorsShift.matches(magicType, spellIndex)
                && mirrorCaster.isShiftKeyDown()) {
            cancelActiveSpellCharge(mirrorCaster);
            if (action == 0) {
                CloverMirrorsShift.select(mirrorCaster);
            }
            PacketDistributor.sendToPlayer(mirrorCaster, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Action 0 on Ignis Columna dismisses a live column. dismiss returns false when nothing
        // was active, and input then continues to the normal path.
        if (player instanceof ServerPlayer ignisPlayer
                && action == 0
                && getActiveMagicType(ignisPlayer) == magicType
                && CloverIgnisColumna.matches(magicType, spellIndex)
                && CloverIgnisColumna.dismiss(ignisPlayer)) {
            return;
        }
        // Silver Shields, and Silver Eagle below, follow the same pattern: action 0 dismisses the
        // live one, and input stops only if dismiss succeeded.
        if (player instanceof ServerPlayer shieldDismissPlayer
                && CloverSilverShields.matches(magicType, spellIndex)
                && action == 0
                && CloverSilverShields.dismiss(shieldDismissPlayer)) {
            cancelActiveSpellCharge(shieldDismissPlayer);
            return;
        }
        if (player instanceof ServerPlayer silverEagleDismissPlayer
                && CloverSilverEagle.matches(magicType, spellIndex)
                && action == 0
                && CloverSilverEagle.dismiss(silverEagleDismissPlayer)) {
            cancelActiveSpellCharge(silverEagleDismissPlayer);
            return;
        }
        // Kingdom wall spells can be dismissed on action 0 or 4 while their magic is equipped,
        // with spell index 0 passed to CloverKingdom.dismiss as a flag. Sea Nest can be stopped on
        // action 0 only. Input stops only when something was actually dismissed.
        if (player instanceof ServerPlayer defenderDismissPlayer
                && (action == 0 || action == 4)
             && getActiveMagicType(defenderDismissPlayer) == magicType) {
            boolean dismissed = CloverKingdom.playerWallSpell(magicType, spellIndex)
                    && CloverKingdom.dismiss(defenderDismissPlayer, spellIndex == 0);
            if (action == 0
                    && CloverSeaNestHandler.matches(magicType, spellIndex)
                    && CloverSeaNestHandler.active(defenderDismissPlayer)) {
                CloverSeaNestHandler.stop(defenderDismissPlayer, false);
                dismissed = true;
            }
            if (dismissed) {
                cancelActiveSpellCharge(defenderDismissPlayer);
                PacketDistributor.sendToPlayer(defenderDismissPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }
        }
        // Silver Guardian input never reaches charging from here.
        if (CloverSilverGuardian.matches(magicType, spellIndex)) {
            return;
        }
        // Sneak with the flapping spell by an authorized caster opens the saved locations screen
        // instead of charging.
        if (player instanceof ServerPlayer finralCancelPlayer
                && CloverFinralFlappingHandler.matches(magicType, spellIndex)
                && action == 0
                && finralCancelPlayer.isShiftKeyDown()
                && CloverFinralLocations.authorized(finralCancelPlayer)
                && getActiveMagicType(finralCancelPlayer) == magicType) {
            cancelActiveSpellCharge(finralCancelPlayer);
            CloverFinralLocations.open(finralCancelPlayer);
            PacketDistributor.sendToPlayer(finralCancelPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Sneak with the teleport spell by an authorized caster opens destination selection
        // instead of charging.
        if (player instanceof ServerPlayer finralSelectPlayer
                && CloverFinralTeleportHandler.matches(magicType, spellIndex)
                && action == 0
                && finralSelectPlayer.isShiftKeyDown()
                && CloverFinralTeleportHandler.authorized(finralSelectPlayer)) {
            cancelActiveSpellCharge(finralSelectPlayer);
            CloverFinralTeleportHandler.select(finralSelectPlayer);
            PacketDistributor.sendToPlayer(finralSelectPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Gate spell: sneaking opens the locations screen. Without sneak, a pending gate is
        // cancelled if one exists; otherwise input falls through to normal charging.
        if (player instanceof ServerPlayer finralCancelGatePlayer
                && CloverFinralGateHandler.matches(magicType, spellIndex)
                && action == 0
                && getActiveMagicType(finralCancelGatePlayer) == magicType) {
            if (finralCancelGatePlayer.isShiftKeyDown()
                    && CloverFinralLocations.authorized(finralCancelGatePlayer)) {
                cancelActiveSpellCharge(finralCancelGatePlayer);
                CloverFinralLocations.open(finralCancelGatePlayer);
                return;
            }
            // Pressing the gate spell again cancels a pending gate.
            if (CloverFinralGateHandler.cancel(finralCancelGatePlayer)) {
                cancelActiveSpellCharge(finralCancelGatePlayer);
                PacketDistributor.sendToPlayer(finralCancelGatePlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }
        }
        // Action 77 goes straight to the fangs strike, whatever magic or spell the packet names.
        if (player instanceof ServerPlayer fangsClockPlayer
                && action == 77) {
            CloverFangsHandler.strike(fangsClockPlayer);
            return;
        }
        // Only the first bone spell uses the fangs input handler.
        if (player instanceof ServerPlayer fangsPlayer
                && CloverBoneData.matches(magicType, spellIndex)
                && spellIndex == 0) {
            CloverFangsHandler.input(fangsPlayer, action);
            return;
        }
        // Action 0 on an active titan releases it instead of casting.
        if (player instanceof ServerPlayer releaseTitanPlayer
                && action == 0
                && CloverTitanSpell.matches(magicType, spellIndex)
                && CloverTitanSpell.dismiss(releaseTitanPlayer)) {
            cancelActiveSpellCharge(releaseTitanPlayer);
            PacketDistributor.sendToPlayer(releaseTitanPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Action 0 on an active Future Sight ends the sight instead of recasting.
        if (player instanceof ServerPlayer futureStopPlayer
                && action == 0
                && getActiveMagicType(futureStopPlayer) == magicType
                && CloverTemporalBuffs.matches(magicType, spellIndex)
                && "Future Sight".equals(CloverMagicData.spellName(magicType, spellIndex))
                && CloverTemporalBuffs.stopSight(futureStopPlayer)) {
            cancelActiveSpellCharge(futureStopPlayer);
            PacketDistributor.sendToPlayer(futureStopPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Gravity spell 4 used during flight stops the flight.
        if (player instanceof ServerPlayer gravityStopPlayer
                && action == 0
                && CloverGravityData.matches(magicType, spellIndex)
                && spellIndex == 4
                && CloverGravityHandler.stopFlight(gravityStopPlayer)) {
            cancelActiveSpellCharge(gravityStopPlayer);
            PacketDistributor.sendToPlayer(gravityStopPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Magic that Spirit Dive does not allow is ignored before any charging.
        if (player instanceof ServerPlayer ghost
                && !(CloverSpiritDiveAccess.canUse(ghost, magicType))) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Soul Abductor only toggles party rescue on action 0 while its magic is equipped; it
            // never charges.
            if (CloverSoulAbductor.matches(magicType, spellIndex)) {
                if (action == 0 && getActiveMagicType(serverPlayer) == magicType) {
                    CloverSoulAbductor.togglePartyRescue(serverPlayer);
                }
                return;
            }
            // Star spells 0 to 8 each go to a dedicated handler. The boolean tells the handler
            // which of its paired spells was used: 5, 6, 8 and 7 respectively; spell 0 has its own
            // handler.
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 4 || spellIndex == 5)) {
                CloverNeverlandServerHandler.input(serverPlayer, action, spellIndex == 5);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 3 || spellIndex == 6)) {
                CloverFlagellumServerHandler.input(serverPlayer, action, spellIndex == 6);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 2 || spellIndex == 8)) {
                CloverHastaServerHandler.input(serverPlayer, action, spellIndex == 8);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 1 || spellIndex == 7)) {
                CloverScutumServerHandler.input(serverPlayer, action, spellIndex == 7);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && spellIndex == 0) {
                CloverConjunctionServerHandler.input(serverPlayer, action);
                return;
            }
            // Spirit Storm input is forwarded whole to its handler.
            if (CloverMagicData.isSpiritStorm(magicType, spellIndex)) {
                CloverSpiritStormServerHandler.input(serverPlayer, action);
                return;
            }
            // Restrained casters cannot use spells.
            if (CloverRestraintGate.blocked(serverPlayer)) {
                return;
            }
            // While Second Sight is open, spell input is ignored.
            if (CloverSecondSightHandler.active(serverPlayer)) {
                return;
            }
            // Nacht paralysis, shadow movement, Shadow Corridor casting and Monument binding each
            // block input silently, without cancelling a charge.
            if (CloverNachtDevilHandler.paralyzed(serverPlayer)) {
                return;
            }
            // No spells while shadow movement is active.
            if (CloverShadowServerHandler.active(serverPlayer)) {
                return;
            }
            if (CloverShadowCorridorHandler.casting(serverPlayer)) {
                return;
            }
            if (CloverMonumentHandler.bound(serverPlayer)) {
                return;
            }
            // Shadow spells 0-7 are not handled through this input.
            if ("shadow".equals(CloverMagicData.magicId(magicType))
                    && spellIndex >= 0
                    && spellIndex <= 7) {
                return;
            }
            // Action 0 on a cancelable spell that is still active dismisses it before any new
            // charge starts. Cooldowns are resent because dismissal can change them.
            if (action == 0
                    && getActiveMagicType(serverPlayer) == magicType
                    && CloverCancelableSpells.active(serverPlayer, magicType, spellIndex)
                    && CloverCancelableSpells.dismissBeforeCharge(serverPlayer, magicType, spellIndex)) {
                cancelActiveSpellCharge(serverPlayer);
                syncSpellCooldowns(serverPlayer);
                return;
            }
            // Fortress Development input goes to its own handler.
            if ("barrier".equals(CloverMagicData.magicId(magicType))
                    && spellIndex == 2
                    && (action == 4
                            || CloverFortressCharge.active(serverPlayer))) {
                CloverFortressCharge.input(serverPlayer, magicType, action);
                return;
            }
            // Voodoo Regalia weapon spell: an ongoing channel takes the input first. Otherwise the
            // current Regalia form decides: action 5 dismisses a summoned Regalia or, with nothing
            // summoned, quick-casts it, and the projectile form ignores further input here.
            if (CloverRegaliaWeapons.matches(magicType, spellIndex)) {
                if (CloverRegaliaWeapons.channeling(serverPlayer)) {
                    CloverRegaliaWeapons.input(serverPlayer, action);
                    return;
                }
                // Action 5 dismisses Voodoo Regalia, or quick-casts it when it is not summoned.
                CloverRegalia.Form form = CloverRegalia.form(serverPlayer);
                if (action == 5) {
                    if (getActiveMagicType(serverPlayer) != magicType
                            || !isSpellSelected(serverPlayer, "Voodoo Regalia")) {
                        return;
                    }
                    if (CloverRegalia.dismiss(serverPlayer)) {
                        return;
                    }
                    if (form == CloverRegalia.Form.TWIN_SWORDS) {
                        return;
                    }
                    // The quick cast skips charging and the pending-cast queue and calls castSpell
                    // directly with zero charge ticks, no extra mana, output 1.0 and alternate use
                    // on.
                    if (!chargingOrCasting(serverPlayer)
                            && canChargeSpell(
                            serverPlayer,
                            magicType,
                            spellIndex,
                            true,
                            false)) {
                        // The base cost passes through progression scaling and then the mana
                        // method adjustment, the same order used when a normal charge starts.
                        int quickBaseCost = adjustedBaseSpellManaCost(serverPlayer, magicType, spellIndex, false);
                        quickBaseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(serverPlayer, quickBaseCost);
                        castSpell(
                                serverPlayer,
                                magicType,
                                spellIndex,
                                0,
                                quickBaseCost,
                                0,
                                1.0,
                                true,
                                null
                        );
                    }
                    return;
                }
                if (form == CloverRegalia.Form.PROJECTILE) {
                    return;
                }
            }
            // Shift-pressing Chrono Stasis releases a frozen crosshair target.
            if (action == 0
                    && isChronoStasis(magicType, spellIndex)
                    && serverPlayer.isShiftKeyDown()
                    && CloverChronoStasisServerHandler.releaseFrozenCrosshairTarget(serverPlayer)) {
                cancelActiveSpellCharge(serverPlayer);

                PacketDistributor.sendToPlayer(
                        serverPlayer,
                        new CloverSpellChargeSyncPayload(false, 0)
                );

                // Only this release path swings the arm; the cast path below does its own swing
                // when it releases a target.
                serverPlayer.swing(InteractionHand.MAIN_HAND, true);

                serverPlayer.displayClientMessage(
                        Component.literal("Chrono Stasis released"),
                        true
                );

                return;
            }

            // Action 3 cancels the current charge.
            if (action == 3) {
                // The client is told charging stopped so its charge bar clears immediately.
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Undiscovered or otherwise unusable spells stop any charge. The last argument asks
            // for a message only on action 0.
            if (!CloverSpellDiscoveryData.canUseSpell(serverPlayer, magicType, spellIndex, action == 0)) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Black Divider is not charged while the blade is held.
            if (action == 0
                    && activeMagicType(serverPlayer) == magicType
                    && isBlackDivider(magicType, spellIndex)
                    && serverPlayer.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get())) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Recasting a weapon spell recalls a thrown weapon instead of casting.
            if (action == 0
                    && activeMagicType(serverPlayer) == magicType
                    && CloverAntiMagicSwordThrowHandler.tryRecallForWeaponSpell(
                serverPlayer,
                magicType,
                spellIndex
            )) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Spells that do not support charging are queued at once on action 0. A zero-tick
            // ActiveSpellCharge with output 1.0 goes to beginPendingSpellCast, with alternate use
            // taken from sneak at that moment.
            if (!CloverMagicData.supportsSpellCharging(magicType, spellIndex)) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                if (action == 0
                        && canChargeSpell(serverPlayer, magicType, spellIndex, true, serverPlayer.isShiftKeyDown())) {
                    boolean alternateInstantUse = serverPlayer.isShiftKeyDown();
                    int quickBaseCost = adjustedBaseSpellManaCost(serverPlayer, magicType, spellIndex, alternateInstantUse);
                    quickBaseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(serverPlayer, quickBaseCost);
                    long quickTick = serverPlayer.serverLevel().getGameTime();
                    beginPendingSpellCast(
                            serverPlayer,
                            new ActiveSpellCharge(
                                    magicType,
                                    spellIndex,
                                    0,
                                    0,
                                    quickBaseCost,
                                    1.0,
                                    quickTick,
                                    quickTick,
                                    alternateInstantUse
                            )
                    );
                }
                return;
            }

            // Actions 0 and 1 both feed the charge. updateActiveSpellCharge decides whether it was
            // accepted, and the map entry is read back to learn that.
            if (action == 0 || action == 1) {
                updateActiveSpellCharge(
                        serverPlayer,
                        magicType,
                        spellIndex,
                        chargeTicks,
                        action == 0
                );
                ActiveSpellCharge accepted = ACTIVE_SPELL_CHARGES.get(serverPlayer.getUUID());
                // charging is true only if the accepted entry is for this exact spell; a refused
                // charge leaves no entry.
                boolean charging = accepted != null
                        && accepted.magicType() == magicType
                        && accepted.spellIndex() == spellIndex;
                if (charging && isCalidusBrachiumPunch(magicType, spellIndex)) {
                    CloverCalidusBrachiumServerHandler.updateChargeVisual(
                            serverPlayer,
                            (float) accepted.outputMultiplier(),
                            action == 0
                    );
                }
                if (charging && isChronoAnastasis(magicType, spellIndex)) {
                    CloverChronoAnastasisServerHandler.updateCastingVisual(
                            serverPlayer,
                            (float) accepted.outputMultiplier(),
                            action == 0
                    );
                }
                // The charge state is sent on action 0 and whenever charging failed, not on every
                // refresh, which keeps packets down while the client tracks time itself. The tick
                // count is raised to at least 1 so the client sees an active charge.
                if (action == 0 || !charging) {
                    PacketDistributor.sendToPlayer(
                            serverPlayer,
                            new CloverSpellChargeSyncPayload(
                                    charging,
                                    charging ? Math.max(1, accepted.chargeTicks()) : 0,
                                    CloverProgressionData.manaOutputMultiplier(serverPlayer)
                            )
                    );
                }
                return;
            }

            if (action == 2) {
                // On release, the accepted charge is cast if it matches the released spell.
                ActiveSpellCharge activeCharge = ACTIVE_SPELL_CHARGES.remove(serverPlayer.getUUID());
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                // A missing or mismatched charge (cancelled, timed out or for another spell) ends
                // in an interruption message instead of a cast.
                if (activeCharge == null
                        || activeCharge.magicType() != magicType
                        || activeCharge.spellIndex() != spellIndex) {
                    serverPlayer.displayClientMessage(Component.literal("Spell charge interrupted"), true);
                    CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
                    return;
                }
                // If queuing fails, the charge visuals and aims of the matching spells are torn
                // down here, since no cast will follow.
                if (!beginPendingSpellCast(serverPlayer, activeCharge)) {
                    CloverFinralFlappingHandler.cancelCharge(serverPlayer);
                    if (isGaleWhiteBow(activeCharge.magicType(), activeCharge.spellIndex())) {
                        CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
                    }
                    if (isCalidusBrachiumPunch(activeCharge.magicType(), activeCharge.spellIndex())) {
                        CloverCalidusBrachiumServerHandler.cancelChargeVisual(serverPlayer);
                    }
                }
                return;
            }
        }

    }

    /**
     * Validates a finished charge and queues it as a PendingSpellCast. It returns false without
     * queuing when the caster is frozen, bound or busy with another cast, lacks the magic, is on
     * cooldown, lacks the weapon or has no valid target. On success it starts the spell's wind-up
     * effects and tells the client the cast time.
     */
    private static boolean beginPendingSpellCast(ServerPlayer serverPlayer, ActiveSpellCharge activeCharge) {
        int magicType = activeCharge.magicType();
        int spellIndex = activeCharge.spellIndex();
        if (CloverBlackHoleServerHandler.isFrozen(serverPlayer)) return false;

        if (CloverDarkBindingServerHandler.isBound(serverPlayer)) {
            // Dark Binding's bound state covers several sources; the message names the first one
            // that matches, in this order.
            String reason = CloverDancingDoll.controlled(serverPlayer)
                    ? "Dancing Doll prevents magic"
                    : CloverArrestingDarkWeave.bound(serverPlayer)
                    ? "Thread web prevents magic"
                    : CloverFlameRopeHandler.isBound(serverPlayer)
                    ? "Flame Rope prevents magic"
                    : "Dark Binding prevents magic";
            serverPlayer.displayClientMessage(Component.literal(reason), true);
            return false;
        }
        // Only one pending cast per player: a second is refused rather than replacing the first.
        if (PENDING_SPELL_CASTS.containsKey(serverPlayer.getUUID())) {
            serverPlayer.displayClientMessage(Component.literal("A spell is already being cast"), true);
            return false;
        }
        if (CloverBlackMeteoriteServerHandler.isActive(serverPlayer) || CloverBullThrustServerHandler.isActive(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("A spell is already being cast"), true);
            return false;
        }
        if (CloverIaiSlashServerHandler.isBusy(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Iai Slash is still active"), true);
            return false;
        }
        if (CloverBluntStrikeServerHandler.isBusy(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Blunt Strike is still active"), true);
            return false;
        }
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) {
            serverPlayer.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
            syncState(serverPlayer);
            return false;
        }
        if (activeMagicType(serverPlayer) != magicType) {
            serverPlayer.displayClientMessage(Component.literal("Equip " + CloverMagicData.magicName(magicType) + " first"), true);
            syncState(serverPlayer);
            return false;
        }
        if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) return false;
        if (!CloverSpellDiscoveryData.canUseSpell(serverPlayer, magicType, spellIndex, true)) return false;

        // The selection is stored before the cooldown check, so the spell becomes the selected one
        // even when it then fails as not ready.
        handleSpellSelection(serverPlayer, magicType, spellIndex);
        if (!checkSpellReady(serverPlayer, magicType, spellIndex)) return false;
        if (!hasRequiredSpellWeapon(serverPlayer, magicType, spellIndex, true)) return false;
        if (CloverStarArts.matches(magicType, spellIndex)
                && !CloverStarArts.ready(serverPlayer, spellIndex, true)) return false;
        if (CloverLuciusTimeSpells.binding(magicType, spellIndex)
                && CloverLuciusTimeSpells.findTarget(serverPlayer) == null) {
            serverPlayer.displayClientMessage(
                    Component.literal("Aim at an unbound enemy within 24 blocks"),
                    true);
            return false;
        }
        grimoirePullStack(magicType, spellIndex);
        int clampedChargeTicks = activeCharge.chargeTicks();
        // Cast time starts from the spell's base, which alternate use may change, and is scaled by
        // progression. completeAt is an absolute game tick: if the scaled time is 16 at game time
        // 1000, completeAt is 1016.
        int baseCastTicks = CloverMagicData.baseSpellCastTicks(
                magicType,
                spellIndex,
                activeCharge.alternateUse());
        int castTicks = CloverProgressionData.spellCastTicks(serverPlayer, baseCastTicks);
        long completeAt = serverPlayer.serverLevel().getGameTime() + castTicks;
        CloverFireArray fireArray = null;
        // Both fire array spells prepare their array now, so the wind-up and the later fire use
        // the same one. If a spell matched both, the Crimson Eruption array would be kept.
        if (CloverProfoundSpiralFlames.matches(magicType, spellIndex)) {
            fireArray = CloverProfoundSpiralFlames.prepare(
                    serverPlayer, activeCharge.outputMultiplier());
        }
        if (CloverCrimsonEruption.matches(magicType, spellIndex)) {
            fireArray = CloverCrimsonEruption.prepare(
                    serverPlayer, activeCharge.outputMultiplier());
        }

        // activeCharge.manaSpent is stored as chargedManaCost: that mana was withdrawn during
        // charging and is only recorded again when the cast pays its base cost.
        PENDING_SPELL_CASTS.put(serverPlayer.getUUID(), new PendingSpellCast(
                magicType,
                spellIndex,
                clampedChargeTicks,
                activeCharge.baseCost(),
                activeCharge.manaSpent(),
                activeCharge.outputMultiplier(),
                completeAt,
                castTicks,
                activeCharge.alternateUse(),
                fireArray));
        // Movement slowdown scales with the total mana put into the spell and lasts for the cast
        // time; tickPendingSpellCast reapplies it every tick.
        CloverSpellCastingSlowdown.apply(
                serverPlayer,
                activeCharge.baseCost() + activeCharge.manaSpent(),
                castTicks);
        if (CloverConqueringEon.matches(magicType, spellIndex)) {
            CloverConqueringEon.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        // These wind-ups exclude each other: a prepared fire array comes first, and the else-if
        // chain then picks at most one. The independent if statements below can add further
        // wind-ups for the same spell.
        if (fireArray != null) {
            fireArray.windup(serverPlayer, castTicks);
        } else if (CloverWildBurstingFlame.matches(magicType, spellIndex)) {
            CloverWildBurstingFlame.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        } else if (CloverSpiralFlame.matches(magicType, spellIndex)) {
            CloverSpiralFlame.windup(
                    serverPlayer,
                    castTicks,
                    activeCharge.outputMultiplier(),
                    clampedChargeTicks);
        } else if (CloverLeoRugiens.matches(magicType, spellIndex)) {
            CloverLeoRugiens.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        } else if (CloverLionsRay.matches(magicType, spellIndex)) {
            // Lion's Ray reuses the Lamp of Avior wind-up, with an extra argument of 10.
            CloverLampOfAvior.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier(), 10);
        } else if (CloverSolLinea.matches(magicType, spellIndex)) {
            CloverSolLinea.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (CloverLampOfAvior.matches(magicType, spellIndex)) {
            CloverLampOfAvior.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (CloverAviorGloria.matches(magicType, spellIndex)) {
            CloverAviorGloria.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (!activeCharge.alternateUse()
                && CloverLemielLightSword.matches(magicType, spellIndex)) {
            CloverLemielLightSword.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (CloverTravellingArrow.matches(magicType, spellIndex)) {
            CloverTravellingArrow.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        // The three demon beast spells use a shared wind-up two ticks longer than the cast itself.
        if (CloverChimerasRoar.matches(magicType, spellIndex)
                || CloverHydrasRegrowth.matches(magicType, spellIndex)
                || CloverDemonPorcupinesStingers.matches(magicType, spellIndex)) {
            CloverDemonBeastCasting.windup(
                    serverPlayer, castTicks + 2);
        }
        if (CloverDemonPorcupinesStingers.matches(magicType, spellIndex)) {
            CloverDemonPorcupinesStingers.windup(serverPlayer, castTicks);
        }
        if (CloverSalamanderClaw.matches(magicType, spellIndex)) {
            CloverSalamanderClaw.windup(serverPlayer, castTicks);
        }
        if (CloverSalamanderBreath.matches(magicType, spellIndex)) {
            CloverSalamanderBreath.windup(serverPlayer, castTicks);
        }
        if (CloverReflectRay.matches(magicType, spellIndex)) {
            CloverReflectRay.windup(serverPlayer, castTicks);
        }
        if (CloverLargeReflectRay.matches(magicType, spellIndex)) {
            CloverLargeReflectRay.windup(
                    serverPlayer,
                    castTicks,
                    (float) activeCharge.outputMultiplier());
        }
        if (CloverReflectRefrain.matches(magicType, spellIndex)) {
            CloverReflectRefrain.windup(serverPlayer, castTicks);
        }
        if (CloverLargeReflectRefrain.matches(magicType, spellIndex)) {
            CloverLargeReflectRefrain.windup(serverPlayer, castTicks);
        }
        if (CloverDoubleReflectRefrain.matches(magicType, spellIndex)) {
            CloverDoubleReflectRefrain.windup(serverPlayer, castTicks);
        }
        if (CloverMirrorsShift.matches(magicType, spellIndex)) {
            CloverMirrorsShift.windup(serverPlayer, castTicks);
        }
        if (CloverMirrorsBrigade.matches(magicType, spellIndex)) {
            CloverMirrorsBrigade.windup(serverPlayer, castTicks);
        }
        if (CloverFullReflection.matches(magicType, spellIndex)) {
            CloverFullReflection.windup(serverPlayer, castTicks);
        }
        if (isGaleWhiteBow(magicType, spellIndex)) {
            CloverGaleWhiteBowServerHandler.beginCasting(serverPlayer);
        }
        if (isLightSwordsOfJudgement(magicType, spellIndex)) {
            CloverLightSwordsJudgementServerHandler.beginCasting(
                    serverPlayer, castTicks);
        }
        if (isLightShaftOfDivinePunishment(magicType, spellIndex)) {
            CloverLightSpellServerHandler.beginLightShaftCasting(
                    serverPlayer, castTicks);
        }
        if (isArrowsOfJudgment(magicType, spellIndex)) {
            CloverLightSpellServerHandler.beginJudgmentArrowsCasting(
                    serverPlayer, castTicks);
        }
        if (isBrightJudgmentWhip(magicType, spellIndex)) {
            CloverLightSpellServerHandler.beginBrightJudgmentWhipCasting(
                    serverPlayer, castTicks);
        }
        if (isKeraunos(magicType, spellIndex)) {
            CloverKeraunosServerHandler.beginCasting(serverPlayer, castTicks);
        }
        if (isEquinox(magicType, spellIndex)) {
            CloverEquinoxServerEffects.start(serverPlayer, castTicks);
        }
        // The Infinite Slash Equinox visual goes to the caster and everyone tracking them, for 100
        // ticks.
        if (isInfiniteSlashEquinox(magicType, spellIndex)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    serverPlayer,
                    new CloverInfiniteSlashVisualPayload(
                            serverPlayer.getUUID(),
                            100));
        }

        // Tells the client the cast has started, with its full duration; tickPendingSpellCast or
        // cancelPendingSpellCast sends the matching stop.
        PacketDistributor.sendToPlayer(
                serverPlayer,
                new CloverSpellCastSyncPayload(true, castTicks, castTicks));
        return true;
    }

    /**
     * Records the selected magic and spell in persistent data. Under Twin Union only the spell
     * variables are updated, for the union's magic. During the last stand only Final Slash may be
     * selected. Otherwise the magic must be active and unlocked, the index in range and the spell
     * discovered, with creative players skipping the discovery check.
     */
    public static void handleSpellSelection(Player player, int magicType, int spellIndex) {
        if (player instanceof ServerPlayer serverPlayer && CloverTwinUnion.active(serverPlayer)) {
            if (magicType == CloverTwinUnion.magic(serverPlayer)
                    && spellIndex >= 0
                    && spellIndex < CloverMagicData.spellCount(magicType)) {
                updateCurrentSpellVariables(serverPlayer, magicType, spellIndex);
            }
            return;
        }
        if (player instanceof ServerPlayer serverPlayer
                && CloverFinalSlashLastStand.active(serverPlayer)
                && !CloverMagicData.isFinalSlash(magicType, spellIndex)) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || activeMagicType(serverPlayer) != magicType) return;
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) return;
        if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) return;
        if (!serverPlayer.isCreative()
                && !CloverSpellDiscoveryData.isDiscovered(
                serverPlayer,
                magicType,
                spellIndex)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putInt("ixnetix_selected_magic_type", magicType);
        data.putInt("ixnetix_selected_spell_index", spellIndex);
    }

    /**
     * True when the stored selection is for the active magic and its spell has the given name;
     * missing selection keys give false.
     */
    public static boolean isSpellSelected(ServerPlayer player, String spellName) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("ixnetix_selected_magic_type")
                || !data.contains("ixnetix_selected_spell_index")) return false;

        int magicType = data.getInt("ixnetix_selected_magic_type");
        int spellIndex = data.getInt("ixnetix_selected_spell_index");
        return activeMagicType(player) == magicType
                && spellName.equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Damage multiplier of a cast: charge output times outgoing magic damage, transformation magic
     * damage and per-spell progression. For example, output 1.5, outgoing 1.2, transformation 1.0
     * and spell 1.1 give about 1.98.
     */
    static float castDamageMultiplier(ServerPlayer player, int magic, int spell, double output) {
        return (float) (output * CloverProgressionData.outgoingMagicDamageMultiplier(player)
                * CloverTransformationStats.forPlayer(player).magicDamageMultiplier()
                * CloverSpellProgressionData.damageMultiplier(player, magic, spell));
    }

    // Runs the cast inside the budget, wind/light damage and shared-cast scopes, which close afterwards.
    private static void castSpell(ServerPlayer serverPlayer, int magicType, int spellIndex, int chargeTicks, int baseManaCost, int chargedManaCost,
                                  double outputMultiplier, boolean alternateUse, CloverFireArray fireArray) {
        // The resources close in reverse order after executeCast, so the shared-cast scope ends
        // first and the spell budget last. A charge of 40 ticks or more counts as full for the
        // shared cast.
        try (var spellBudget = CloverSpellBudget.begin(serverPlayer, magicType, spellIndex, outputMultiplier);
             var windLight = CloverWindLightDamage.begin(serverPlayer, magicType, spellIndex, outputMultiplier);
             var shared = CloverSharedCast.begin(
                     serverPlayer, magicType, spellIndex, chargeTicks >= 40)) {
            executeCast(serverPlayer, magicType, spellIndex, chargeTicks, baseManaCost, chargedManaCost, outputMultiplier, alternateUse, fireArray);
        }
    }

	/**
	 * Performs a queued or quick cast. It first rejects casts that became invalid during wind-up
	 * and lets recasts end toggled spells. Each spell's prepare step then checks targets and
	 * resources without spending, mana is paid next, and finally the first matching branch runs
	 * the spell, sets its cooldown, records the cast and syncs. A failed prepare returns before
	 * any mana is spent.
	 */
	private static void executeCast(ServerPlayer serverPlayer, int magicType, int spellIndex, int chargeTicks,
			int baseManaCost, int chargedManaCost, double outputMultiplier, boolean altOutput,
			CloverFireArray fireArray) {
		// A fire array is tied to the level it was prepared in; after a dimension change the cast
		// is dropped.
		if (fireArray != null && fireArray.level() != serverPlayer.serverLevel())
			return;
		if (CloverTravellingArrow.active(serverPlayer))
			return;
		if (CloverMagicData.isValkyrieSpear(magicType, spellIndex) && !CloverValkyrieSpearServerHandler.allowed(serverPlayer))
			return;
		if (CloverRestraintGate.blocked(serverPlayer))
			return;
		// Recasting the active spatial defense ends it.
		if ((CloverSpatialDefense.matches(magicType, spellIndex) || CloverSpatialDefense.zoneSpell(magicType, spellIndex))
				&& CloverSpatialDefense.sameActive(serverPlayer, CloverSpatialDefense.zoneSpell(magicType, spellIndex))) {
			CloverSpatialDefense.end(serverPlayer);
			return;
		}
		if (CloverSpatialDefense.zoneSpell(magicType, spellIndex)
				&& !CloverSkillCooldownServerHandler.isManaZoneActive(serverPlayer)) {
			serverPlayer.displayClientMessage(Component.literal("Spatial Barrier requires active Mana Zone"), true);
			return;
		}
		if (CloverMagicData.isFinalSlash(magicType, spellIndex)) {
			CloverFinalSlashLastStand.cast(serverPlayer);
			return;
		}
		if (CloverFinalSlashLastStand.active(serverPlayer) || CloverSeveringRush.active(serverPlayer))
			return;
		if (LiebePowerLock.active(serverPlayer))
			return;
		if (CloverFlameRopeHandler.isBound(serverPlayer))
			return;
		if (CloverMagicData.isSeveringBlades(magicType, spellIndex) && !CloverSeveringBlades.canSummon(serverPlayer)) {
			serverPlayer.displayClientMessage(Component.literal(
					CloverSlashArmorHands.armorVisible(serverPlayer)
							? "Slash Armor already supplies both Death Scythes"
							: "Make room in your inventory for your held items first"), true);
			return;
		}
		// Casting Valkyrie while it is active ends it without spending mana.
		if (CloverValkyrieHandler.matches(magicType, spellIndex)
				&& CloverValkyrieHandler.active(serverPlayer)) {
			CloverValkyrieHandler.stop(serverPlayer);
			return;
		}
		if (!CloverSpiritDiveAccess.canUse(serverPlayer, magicType))
			return;
		if (CloverBlackCrescentHandler.matches(magicType, spellIndex) && !CloverBlackCrescentHandler.eligible(serverPlayer, true))
			return;
		if (CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex) && !CloverBlackTornadoFangServerHandler.eligible(serverPlayer, true))
			return;
		if (CloverBlackWindShowerHandler.matches(magicType, spellIndex) && !CloverBlackWindShowerHandler.eligible(serverPlayer, true))
			return;
		// Gale White Bow holds an aim that must be cancelled on each early exit below.
		boolean galeBowMagic = isGaleWhiteBow(magicType, spellIndex);
		if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			serverPlayer.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
			syncState(serverPlayer);
			return;
		}
		if (activeMagicType(serverPlayer) != magicType) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			serverPlayer.displayClientMessage(Component.literal("Equip " + CloverMagicData.magicName(magicType) + " first"), true);
			syncState(serverPlayer);
			return;
		}
		if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (!CloverSpellDiscoveryData.canUseSpell(serverPlayer, magicType, spellIndex, true)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (!checkSpellReady(serverPlayer, magicType, spellIndex)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (!hasRequiredSpellWeapon(serverPlayer, magicType, spellIndex, true)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (CloverDragonVortexHandler.matches(magicType, spellIndex)
				&& !CloverDragonVortexHandler.prepare(serverPlayer, true))
			return;
		if (CloverDragonTailHandler.matches(magicType, spellIndex)
				&& !CloverDragonTailHandler.prepare(serverPlayer, true))
			return;
		if (CloverLifebloodScythe.matches(magicType, spellIndex)
				&& !CloverLifebloodScythe.prepare(serverPlayer, true))
			return;
		// Puppet Bloodflow needs a target from prepare; the same target is passed to the cast
		// branch later.
		LivingEntity puppetTarget =
				CloverPuppetBloodflow.matches(magicType, spellIndex)
						? CloverPuppetBloodflow.prepare(serverPlayer, true) : null;
		if (CloverPuppetBloodflow.matches(magicType, spellIndex) && puppetTarget == null)
			return;
		if (CloverStarArts.matches(magicType, spellIndex)
				&& !CloverStarArts.ready(serverPlayer, spellIndex, true))
			return;
		if (CloverLuciusTimeSpells.binding(magicType, spellIndex)
				&& CloverLuciusTimeSpells.findTarget(serverPlayer) == null) {
			serverPlayer.displayClientMessage(Component.literal("Aim at an unbound enemy within 24 blocks"), true);
			return;
		}
		// For Anti-Magic sword spells this is the sword to hand over. The owned grimoire is only
		// looked up when there is a sword.
		ItemStack grimoireReward = grimoirePullStack(magicType, spellIndex);
		Optional<GrimoireEntity> grimoire = Optional.empty();
		if (!grimoireReward.isEmpty()) {
			grimoire = findOwnedGrimoire(serverPlayer);
		}
		if (isFlashOfLight(magicType, spellIndex)
				&& CloverFlashOfLightServerHandler.findSafeDestination(serverPlayer.level(), serverPlayer).isEmpty()) {
			serverPlayer.displayClientMessage(Component.literal("No safe place is available for Flash of Light"), true);
			return;
		}
		boolean thunderFiendMagic = isThunderFiend(magicType, spellIndex);
		if (thunderFiendMagic && !CloverThunderFiendServerHandler.prepare(serverPlayer))
			return;
		boolean chronoStasisMagic = isChronoStasis(magicType, spellIndex);
		// Chrono Stasis with alternate use or sneak first tries to release a frozen target. On
		// success nothing else is cast and no mana is spent.
		if (chronoStasisMagic && (altOutput || serverPlayer.isShiftKeyDown())
				&& CloverChronoStasisServerHandler.releaseFrozenCrosshairTarget(serverPlayer)) {
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			serverPlayer.displayClientMessage(Component.literal("Chrono Stasis released"), true);
			return;
		}
		if (chronoStasisMagic && !CloverChronoStasisServerHandler.prepare(serverPlayer, altOutput))
			return;
		// Time Reversal needs preparation only in its alternate form.
		boolean timeReversalMagic = isTimeReversal(magicType, spellIndex) && altOutput;
		if (timeReversalMagic && !CloverTimeReversalServerHandler.prepare(serverPlayer))
			return;
		LivingEntity liableTarget =
				CloverMagicData.isLiableTempest(magicType, spellIndex)
						? CloverLiableTempestServerHandler.findTarget(serverPlayer) : null;
		if (CloverMagicData.isLiableTempest(magicType, spellIndex) && liableTarget == null) {
			serverPlayer.displayClientMessage(Component.literal("Aim at a visible target within 24 blocks"), true);
			return;
		}
		if (CloverTitanSpell.matches(magicType, spellIndex) && !CloverTitanSpell.prepare(serverPlayer))
			return;
		// Mineral spell 3 is refused while the titan is active.
		if ("mineral".equals(CloverMagicData.magicId(magicType)) && spellIndex == 3
				&& CloverTitanSpell.active(serverPlayer)) {
			serverPlayer.displayClientMessage(Component.literal("Heavy Armored Titan already provides stronger armor"), true);
			return;
		}
		if (CloverSeaCradleHandler.matches(magicType, spellIndex)
				&& !CloverSeaCradleHandler.prepare(serverPlayer, (float) outputMultiplier))
			return;
		if (CloverValkyrieHandler.matches(magicType, spellIndex)
				&& !CloverValkyrieHandler.prepare(serverPlayer))
			return;
		if (CloverSilverGuardian.matches(magicType, spellIndex)
				&& CloverElfReincarnation.occupiesTransformationSlot(serverPlayer, true))
			return;
		if (CloverSoulChainHandler.matches(magicType, spellIndex)
				&& !CloverSoulChainHandler.prepare(serverPlayer))
			return;
		if (CloverFlameRopeHandler.matches(magicType, spellIndex)
				&& !CloverFlameRopeHandler.prepare(serverPlayer))
			return;
		if (CloverBaseRunHandler.matches(magicType, spellIndex)
				&& !CloverBaseRunHandler.prepare(serverPlayer))
			return;
		if (CloverGrandSlamHandler.matches(magicType, spellIndex)
				&& !CloverGrandSlamHandler.prepare(serverPlayer))
			return;
		if (CloverExplosiveReheatingHandler.matches(magicType, spellIndex)
				&& altOutput && !CloverExplosiveReheatingHandler.prepareCooking(serverPlayer))
			return;
		if (CloverGravityData.matches(magicType, spellIndex)
				&& !CloverGravityHandler.prepare(serverPlayer, spellIndex))
			return;
		if (CloverBoneData.matches(magicType, spellIndex)
				&& !CloverBoneHandler.prepare(serverPlayer, spellIndex))
			return;
		if (CloverCounterTrapHandler.matches(magicType, spellIndex)
				&& !CloverCounterTrapHandler.prepare(serverPlayer))
			return;
		if (CloverBodyCounterHandler.matches(magicType, spellIndex)
				&& !CloverBodyCounterHandler.prepare(serverPlayer))
			return;
		if (CloverParalysisTrapHandler.matches(magicType, spellIndex)
				&& !CloverParalysisTrapHandler.prepare(serverPlayer))
			return;
		if (CloverPitfallTrapHandler.matches(magicType, spellIndex)
				&& !CloverPitfallTrapHandler.prepare(serverPlayer))
			return;
		if (CloverSecretCounterHandler.matches(magicType, spellIndex)
				&& !CloverSecretCounterHandler.prepare(serverPlayer))
			return;
		if (CloverFinralGateHandler.matches(magicType, spellIndex)
				&& !CloverFinralGateHandler.prepare(serverPlayer))
			return;
		if (CloverFinralFlappingHandler.matches(magicType, spellIndex)
				&& !CloverFinralFlappingHandler.prepare(serverPlayer))
			return;
		if (CloverFinralTeleportHandler.matches(magicType, spellIndex)
				&& !CloverFinralTeleportHandler.prepare(serverPlayer))
			return;
		if (altOutput && CloverTemporalBuffs.matches(magicType, spellIndex)
				&& "Time Acceleration".equals(CloverMagicData.spellName(magicType, spellIndex))
				&& CloverTemporalBuffs.blockTarget(serverPlayer) == null) {
			serverPlayer.displayClientMessage(Component.literal("Aim at a ticking block, such as a furnace"), true);
			return;
		}
		// Mirror and reflect spells cancel their wind-up visual when prepare fails, because that
		// wind-up already started in beginPendingSpellCast.
		if (CloverMirrorsShift.matches(magicType, spellIndex)
				&& !CloverMirrorsShift.prepare(serverPlayer, true)) {
			CloverMirrorsShift.cancelWindup(serverPlayer);
			return;
		}
		if (CloverDoubleReflectRefrain.matches(magicType, spellIndex)
				&& !CloverDoubleReflectRefrain.prepare(serverPlayer, true)) {
			CloverDoubleReflectRefrain.cancelWindup(serverPlayer);
			return;
		}
		if (CloverLargeReflectRefrain.matches(magicType, spellIndex)
				&& !CloverLargeReflectRefrain.prepare(serverPlayer, true)) {
			CloverLargeReflectRefrain.cancelWindup(serverPlayer);
			return;
		}
		if (CloverReflectRefrain.matches(magicType, spellIndex)
				&& !CloverReflectRefrain.prepare(serverPlayer, true)) {
			CloverReflectRefrain.cancelWindup(serverPlayer);
			return;
		}
		if (CloverMirrorsBrigade.matches(magicType, spellIndex)
				&& !CloverMirrorsBrigade.prepare(serverPlayer, true)) {
			CloverMirrorsBrigade.cancelWindup(serverPlayer);
			return;
		}
		if (CloverFullReflection.matches(magicType, spellIndex)
				&& !CloverFullReflection.prepare(serverPlayer, true)) {
			CloverFullReflection.cancelWindup(serverPlayer);
			return;
		}
		if (CloverRealDouble.matches(magicType, spellIndex)
				&& !CloverRealDouble.prepare(serverPlayer, true))
			return;
		if (CloverLargeReflectRay.matches(magicType, spellIndex)
				&& !CloverLargeReflectRay.prepare(serverPlayer, true, (float) outputMultiplier)) {
			CloverLargeReflectRay.cancelWindup(serverPlayer);
			return;
		}
		if (CloverRedThreadOfFate.matches(magicType, spellIndex)
				&& !CloverRedThreadOfFate.prepare(serverPlayer, true))
			return;
		if (CloverDancingDoll.matches(magicType, spellIndex)
				&& !CloverDancingDoll.prepare(serverPlayer, true))
			return;
		if (CloverArrestingDarkWeave.matches(magicType, spellIndex)
				&& !CloverArrestingDarkWeave.prepare(serverPlayer, altOutput,
						(float) outputMultiplier, true))
			return;
		if (CloverSalamanderClaw.matches(magicType, spellIndex)
				&& !CloverSalamanderClaw.prepare(serverPlayer, true))
			return;
		if (CloverSalamanderBreath.matches(magicType, spellIndex)
				&& !CloverSalamanderBreath.prepare(serverPlayer, true))
			return;
		if (CloverReflectRay.matches(magicType, spellIndex)
				&& !CloverReflectRay.prepare(serverPlayer, true)) {
			CloverReflectRay.cancelWindup(serverPlayer);
			return;
		}
		Vec3 wildBurstingFlameTarget = null;
		if (CloverWildBurstingFlame.matches(magicType, spellIndex)) {
			// Wild Bursting Flame needs a ground point near the caster; the point found now is the
			// one the cast uses.
			wildBurstingFlameTarget = CloverWildBurstingFlame.ground(serverPlayer);
			if (wildBurstingFlameTarget == null) {
				serverPlayer.displayClientMessage(
						Component.literal("Move closer to the ground for Wild Bursting Flame"), true);
				return;
			}
		}
		Vec3 smokeGardenPlacement = null;
		LivingEntity smokeBindingTarget = null;
		boolean smokePrison = CloverSmokePrison.matches(magicType, spellIndex);
		boolean smokeVeil = CloverSmokeVeil.matches(magicType, spellIndex);
		boolean duxLeo = CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spellIndex);
		// Dux Leo and the smoke cart prepare their wind ark entity now. A null means the entity
		// could not be made, and the cast stops before spending.
		HeavenlyWindArkEntity lion = duxLeo
				? CloverHeavenlyWindArkServerHandler.prepareLion(serverPlayer) : null;
		if (duxLeo && lion == null)
			return;
		boolean smokeVehicle = CloverHeavenlyWindArkServerHandler.matchesSmokeCart(magicType, spellIndex);
		HeavenlyWindArkEntity smokeCart = smokeVehicle
				? CloverHeavenlyWindArkServerHandler.prepareSmokeCart(serverPlayer) : null;
		if (smokeVehicle && smokeCart == null)
			return;
		// Smoke Garden and Smoke Prison share the same ground placement.
		if (CloverSmokeGarden.matches(magicType, spellIndex) || smokePrison) {
			smokeGardenPlacement = CloverSmokeGarden.placement(serverPlayer);
			if (smokeGardenPlacement == null) {
				serverPlayer.displayClientMessage(Component.literal("Aim at nearby ground for "
						+ CloverMagicData.spellName(magicType, spellIndex)), true);
				return;
			}
		}
		boolean leoPalmaBinding = CloverSmokeBinding.isLeoPalma(magicType, spellIndex);
		if (leoPalmaBinding || CloverSmokeBinding.matches(magicType, spellIndex)) {
			// Leo Palma searches up to 18 blocks; the other binding uses the default range, which
			// its message gives as 9 blocks.
			smokeBindingTarget = leoPalmaBinding
					? CloverSmokeBinding.target(serverPlayer, 18.0D)
					: CloverSmokeBinding.target(serverPlayer);
			if (smokeBindingTarget == null) {
				serverPlayer.displayClientMessage(Component.literal(leoPalmaBinding
						? "Aim at an enemy within 18 blocks for Leo Palma"
						: "Aim at an enemy within 9 blocks for Binding Cross Prison"), true);
				return;
			}
		}
		CloverEclipsePattern eclipsePattern = null;
		// Barrier spell 6 builds an eclipse pattern aimed now; null stops the cast.
		if (spellIndex == 6 && "barrier".equals(CloverMagicData.magicId(magicType))) {
			eclipsePattern = CloverVoodooEclipse.aim(serverPlayer, outputMultiplier);
			if (eclipsePattern == null)
				return;
		}
		CloverAviorGloria.Formation aviorFormation = null;
		if (CloverAviorGloria.matches(magicType, spellIndex)) {
			aviorFormation = CloverAviorGloria.prepare(serverPlayer, outputMultiplier);
			if (aviorFormation == null)
				return;
		}
		boolean judgmentLightSword = CloverLemielLightSword.judgmentBlade(magicType, spellIndex);
		boolean lightSwordMagic = judgmentLightSword || CloverLemielLightSword.matches(magicType, spellIndex);
		// The judgment blade always needs prepare; the ordinary light sword needs it only in its
		// alternate form.
		if (lightSwordMagic && (judgmentLightSword || altOutput)
				&& !CloverLemielLightSword.prepare(serverPlayer, true))
			return;
		CloverTravellingArrow.Plan travellingArrow = null;
		if (CloverTravellingArrow.matches(magicType, spellIndex)) {
			travellingArrow = CloverTravellingArrow.prepare(serverPlayer, altOutput, outputMultiplier);
			if (travellingArrow == null) {
				// Without a travelling arrow plan, the wind-up is reset to 0 ticks before
				// returning.
				CloverTravellingArrow.windup(serverPlayer, 0, 1.0D);
				return;
			}
		}
		StickySalamanderEntity plannedGel = null;
		// Gel spells 0 and 1 raise one sticky salamander through the corpse helper. Spell 1 makes
		// it huge with a 9.0 argument, and spell 0 gives it the charge ticks with 2.5. An empty
		// list means nothing could be placed.
		if ("gel".equals(CloverMagicData.magicId(magicType)) && (spellIndex == 0 || spellIndex == 1)) {
			List<StickySalamanderEntity> raised = CloverOrdinaryCorpses.prepare(serverPlayer, 1,
					IxnetixModEntities.STICKY_SALAMANDER.get(), mob -> {
						if (spellIndex == 1)
							mob.setHuge();
						else
							mob.setCharge(chargeTicks);
					}, spellIndex == 1 ? 9.0D : 2.5D);
			if (raised.isEmpty())
				return;
			plannedGel = raised.getFirst();
		}
		No0MichaelCaesarEntity plannedMichael = null;
		if (CloverMichaelCaesar.matches(magicType, spellIndex)) {
			plannedMichael = CloverMichaelCaesar.prepare(serverPlayer);
			if (plannedMichael == null)
				return;
		}
		No1CarlEntity plannedCarl = null;
		if (CloverCarl.matches(magicType, spellIndex)) {
			plannedCarl = CloverCarl.prepare(serverPlayer);
			if (plannedCarl == null)
				return;
		}
		No2AlfredEntity plannedAlfred = null;
		if (CloverAlfred.matches(magicType, spellIndex)) {
			plannedAlfred = CloverAlfred.prepare(serverPlayer);
			if (plannedAlfred == null)
				return;
		}
		No3DavidEntity plannedDavid = null;
		if (CloverDavid.matches(magicType, spellIndex)) {
			plannedDavid = CloverDavid.prepare(serverPlayer);
			if (plannedDavid == null)
				return;
		}
		No4JimmyEntity plannedJimmy = null;
		if (CloverJimmy.matches(magicType, spellIndex)) {
			plannedJimmy = CloverJimmy.prepare(serverPlayer);
			if (plannedJimmy == null)
				return;
		}
		List<OrdinaryCorpseEntity> plannedCorpses = null;
		if (CloverOrdinaryCorpses.matches(magicType, spellIndex)) {
			// The corpse count follows the charge ticks and is then cut to what mana covers; fewer
			// than three refuses the cast. The base cost is replaced by the group cost for the
			// corpses actually prepared.
			int corpseCount = CloverOrdinaryCorpses.countForCharge(chargeTicks);
			int manaLimitedCount = CloverOrdinaryCorpses.affordable(
					serverPlayer, corpseCount, baseManaCost);
			if (manaLimitedCount < 3) {
				serverPlayer.displayClientMessage(Component.literal(
						"Not enough mana to raise three corpses."), true);
				return;
			}
			plannedCorpses = CloverOrdinaryCorpses.prepare(serverPlayer, manaLimitedCount);
			baseManaCost = CloverOrdinaryCorpses.groupCost(
					baseManaCost, plannedCorpses.size());
			if (plannedCorpses.isEmpty())
				return;
		}
		CloverMyriadBlack.Volley plannedMyriadBlack = null;
		if (CloverMyriadBlack.matches(magicType, spellIndex)) {
			plannedMyriadBlack = CloverMyriadBlack.prepare(serverPlayer);
			if (plannedMyriadBlack == null)
				return;
		}
		CloverBlackout.Plan plannedBlackout = null;
		if (CloverBlackout.matches(magicType, spellIndex)) {
			// Alternate Blackout only places a mark and returns: no mana is spent and no cooldown
			// is set.
			if (altOutput) {
				CloverBlackout.mark(serverPlayer);
				return;
			}
			plannedBlackout = CloverBlackout.prepare(serverPlayer);
			if (plannedBlackout == null)
				return;
		}
		CloverFaintOmen.Plan faintOmen = null;
		if (CloverFaintOmen.matches(magicType, spellIndex)) {
			faintOmen = CloverFaintOmen.prepare(serverPlayer, altOutput, outputMultiplier);
			if (faintOmen == null)
				return;
		}
		CloverClosedSorrow.Treatment closedSorrow = null;
		if (CloverClosedSorrow.matches(magicType, spellIndex)) {
			closedSorrow = CloverClosedSorrow.prepare(serverPlayer, altOutput, outputMultiplier);
			if (closedSorrow == null)
				return;
		}
		CloverEternalPrison.Plan eternalPrison = null;
		if (CloverEternalPrison.matches(magicType, spellIndex)) {
			eternalPrison = CloverEternalPrison.prepare(serverPlayer, outputMultiplier);
			if (eternalPrison == null)
				return;
		}
		CloverInverseRelease.Plan inverseRelease = null;
		if (CloverInverseRelease.matches(magicType, spellIndex)) {
			inverseRelease = CloverInverseRelease.prepare(serverPlayer, outputMultiplier, altOutput);
			if (inverseRelease == null)
				return;
		}
		CloverLightSwordBinding.Plan lightSwordBinding = null;
		if (CloverLightSwordBinding.matches(magicType, spellIndex)) {
			lightSwordBinding = CloverLightSwordBinding.prepare(serverPlayer, outputMultiplier);
			if (lightSwordBinding == null)
				return;
		}
		CloverGiantLightSword.Plan giantLightSword = null;
		if (CloverGiantLightSword.matches(magicType, spellIndex)) {
			giantLightSword = CloverGiantLightSword.prepare(serverPlayer, outputMultiplier);
			if (giantLightSword == null)
				return;
		}
		// Valkyrie pays its flat base cost through trySpendMana, giving -1 on failure. Every other
		// spell pays through spendManaWithOutput, which also stores the charge mana and
		// multiplier. -1 means unpaid.
		int spentMana = CloverValkyrieHandler.matches(magicType, spellIndex)
				? trySpendMana(serverPlayer, baseManaCost, "Valkyrie Dress") ? baseManaCost : -1
				: spendManaWithOutput(serverPlayer, baseManaCost, chargedManaCost, outputMultiplier);
		// Valkyrie writes the charge keys itself, since trySpendMana does not.
		if (spentMana >= 0 && CloverValkyrieHandler.matches(magicType, spellIndex)) {
			serverPlayer.getPersistentData().putInt("ixnetix_spell_charge_mana", chargedManaCost);
			serverPlayer.getPersistentData().putDouble("ixnetix_spell_charge_multiplier",
					Math.max(0.75D, outputMultiplier));
		}
		// Unpaid casts undo what prepare and wind-up set up for spells that hold state:
		// formations, arrows, prepared targets, aims and light casting.
		if (spentMana < 0) {
			if (aviorFormation != null)
				CloverAviorGloria.cancel(serverPlayer);
			if (travellingArrow != null)
				CloverTravellingArrow.windup(serverPlayer, 0, 1.0D);
			if (thunderFiendMagic)
				CloverThunderFiendServerHandler.clearPrepared(serverPlayer);
			if (chronoStasisMagic)
				CloverChronoStasisServerHandler.clearPrepared(serverPlayer);
			if (timeReversalMagic)
				CloverTimeReversalServerHandler.clearPrepared(serverPlayer);
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			if (isLightSwordsOfJudgement(magicType, spellIndex))
				CloverLightSwordsJudgementServerHandler.cancelCasting(serverPlayer);
			if (isLightShaftOfDivinePunishment(magicType, spellIndex)
					|| isArrowsOfJudgment(magicType, spellIndex)
					|| isBrightJudgmentWhip(magicType, spellIndex))
				CloverLightSpellServerHandler.cancelLightCasting(serverPlayer);
			if (isKeraunos(magicType, spellIndex))
				CloverKeraunosServerHandler.cancelCasting(serverPlayer);
			return;
		}
		// Smoke and wind ark spells. A failed wind ark launch returns before any cooldown is set.
		// Each successful branch sets the progression-scaled base cooldown and records an entrance
		// exam cast.
		if (smokeGardenPlacement != null || smokeBindingTarget != null || smokeVeil || smokeVehicle
				|| duxLeo) {
			if (duxLeo) {
				if (!CloverHeavenlyWindArkServerHandler.launch(serverPlayer, lion,
						outputMultiplier))
					return;
			} else if (smokeVehicle) {
				if (!CloverHeavenlyWindArkServerHandler.launch(serverPlayer,
						smokeCart, outputMultiplier))
					return;
			} else if (smokeVeil) {
				CloverSmokeVeil.cast(serverPlayer, outputMultiplier);
			} else if (smokePrison) {
				CloverSmokePrison.cast(serverPlayer, smokeGardenPlacement, outputMultiplier,
					castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			} else if (smokeGardenPlacement != null)
				CloverSmokeGarden.cast(serverPlayer, smokeGardenPlacement, outputMultiplier);
			else
				CloverSmokeBinding.cast(serverPlayer, smokeBindingTarget, outputMultiplier,
						leoPalmaBinding);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
							CloverProgressionData.spellCooldownTicks(serverPlayer,
									CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Barrier spells 0, 2, 3 and 5 and the eclipse go to their own handlers, and spell 4
		// reaches the final else, the buzz saw. Only spell 0 also receives alternate use and
		// charge ticks.
		if ("barrier".equals(CloverMagicData.magicId(magicType))
				&& (spellIndex == 0 || spellIndex == 2 || spellIndex == 3 || spellIndex == 4
				|| spellIndex == 5 || eclipsePattern != null)) {
			if (spellIndex == 0)
				CloverKingdom.castSanctuary(serverPlayer, altOutput, chargeTicks, outputMultiplier);
			else if (spellIndex == 2)
				CloverKingdom.cast(serverPlayer, outputMultiplier);
			else if (spellIndex == 3)
				CloverVoodooArtillery.cast(serverPlayer,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier),
						outputMultiplier);
			else if (spellIndex == 5)
				CloverRegaliaHammer.cast(serverPlayer,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			else if (eclipsePattern != null)
				CloverVoodooEclipse.cast(serverPlayer, eclipsePattern,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			else
				CloverRegaliaWeapons.buzzSaw(serverPlayer,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Regalia weapons act by current form: the projectile form begins the weapon, the barrage
		// form fires a barrage with alternate use or rain without it, and the twin swords form
		// summons with dark damage strength. Other forms do nothing but still start the cooldown.
		if (CloverRegaliaWeapons.matches(magicType, spellIndex)) {
			CloverRegalia.Form regaliaForm = CloverRegalia.form(serverPlayer);
			float regaliaDamage = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			switch (regaliaForm) {
				case PROJECTILE -> CloverRegaliaWeapons.begin(serverPlayer, regaliaDamage);
				case BARRAGE -> {
					if (altOutput)
						CloverRegaliaWeapons.barrage(serverPlayer, regaliaDamage);
					else
						CloverRegaliaWeapons.rain(serverPlayer, regaliaDamage);
				}
				case TWIN_SWORDS -> CloverRegalia.summon(serverPlayer,
						CloverDarkDamage.strength(
								serverPlayer, magicType, spellIndex, outputMultiplier));
				default -> {
				}
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Planned summons and the fire or light spells share one branch. The first non-null plan
		// in the else-if order is cast with the damage multiplier, and the cooldown uses the
		// alternate-aware base.
		if (plannedGel != null || plannedMichael != null || plannedCarl != null
				|| plannedAlfred != null || plannedDavid != null || plannedJimmy != null
				|| plannedCorpses != null || plannedMyriadBlack != null
				|| plannedBlackout != null || faintOmen != null
				|| closedSorrow != null || eternalPrison != null
				|| inverseRelease != null
				|| giantLightSword != null || lightSwordBinding != null || travellingArrow != null
				|| lightSwordMagic || aviorFormation != null || fireArray != null
				|| wildBurstingFlameTarget != null || CloverSpiralFlame.matches(magicType, spellIndex)
				|| CloverIgnisColumna.matches(magicType, spellIndex)
				|| CloverLeoRugiens.matches(magicType, spellIndex)
				|| CloverLionsRay.matches(magicType, spellIndex)
				|| CloverSolLinea.matches(magicType, spellIndex)
				|| CloverLampOfAvior.matches(magicType, spellIndex)) {
			float multiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (plannedGel != null) {
				// The gel entity is set up with its target and multiplier before addFreshEntity
				// puts it in the world.
				plannedGel.conjure(serverPlayer, CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
				serverPlayer.serverLevel().addFreshEntity(plannedGel);
				serverPlayer.level().playSound(null, plannedGel.blockPosition(), SoundEvents.SLIME_BLOCK_PLACE,
						SoundSource.PLAYERS, 1.0F, 0.72F);
			} else if (plannedMichael != null) {
				CloverMichaelCaesar.raise(serverPlayer, plannedMichael,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedCarl != null) {
				CloverCarl.raise(serverPlayer, plannedCarl,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedAlfred != null) {
				CloverAlfred.raise(serverPlayer, plannedAlfred,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedDavid != null) {
				CloverDavid.raise(serverPlayer, plannedDavid,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedJimmy != null) {
				CloverJimmy.raise(serverPlayer, plannedJimmy,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedCorpses != null) {
				CloverOrdinaryCorpses.raise(serverPlayer, plannedCorpses,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer));
			} else if (plannedMyriadBlack != null) {
				CloverMyriadBlack.cast(serverPlayer, plannedMyriadBlack, outputMultiplier);
			} else if (plannedBlackout != null) {
				CloverBlackout.cast(serverPlayer, plannedBlackout);
			} else if (faintOmen != null)
				CloverFaintOmen.cast(serverPlayer, faintOmen);
			else if (closedSorrow != null)
				CloverClosedSorrow.cast(serverPlayer, closedSorrow);
			else if (eternalPrison != null)
				CloverEternalPrison.cast(serverPlayer, eternalPrison);
			else if (inverseRelease != null)
				CloverInverseRelease.cast(serverPlayer, inverseRelease);
			else if (giantLightSword != null)
				CloverGiantLightSword.cast(serverPlayer, giantLightSword, multiplier);
			else if (lightSwordBinding != null)
				CloverLightSwordBinding.cast(
						serverPlayer, lightSwordBinding, outputMultiplier);
			else if (travellingArrow != null)
				CloverTravellingArrow.cast(serverPlayer, travellingArrow);
			else if (lightSwordMagic) {
				if (judgmentLightSword || altOutput) {
					CloverLemielLightSword.summon(serverPlayer,
									CloverDarkDamage.strength(serverPlayer, magicType, spellIndex, outputMultiplier),
									judgmentLightSword);
				} else {
					CloverLemielLightSword.thrust(serverPlayer, multiplier, outputMultiplier);
				}
			} else if (CloverIgnisColumna.matches(magicType, spellIndex)) {
				CloverIgnisColumna.cast(serverPlayer, outputMultiplier);
			} else if (fireArray != null) {
				fireArray.fire(serverPlayer, multiplier);
			} else if (wildBurstingFlameTarget != null)
				CloverWildBurstingFlame.cast(serverPlayer, wildBurstingFlameTarget,
						multiplier, outputMultiplier);
			else if (CloverSpiralFlame.matches(magicType, spellIndex)) {
				CloverSpiralFlame.cast(serverPlayer, multiplier, outputMultiplier, chargeTicks);
			} else if (CloverLeoRugiens.matches(magicType, spellIndex)) {
				CloverLeoRugiens.cast(serverPlayer, multiplier, outputMultiplier);
			} else if (CloverLionsRay.matches(magicType, spellIndex)) {
				CloverLionsRay.cast(serverPlayer, multiplier, outputMultiplier);
			} else if (CloverSolLinea.matches(magicType, spellIndex)) {
				CloverSolLinea.cast(serverPlayer, multiplier, outputMultiplier);
			} else if (aviorFormation != null)
				CloverAviorGloria.cast(aviorFormation, multiplier);
			else
				CloverLampOfAvior.cast(serverPlayer, multiplier, outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex, altOutput)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Evil Eye uses a fixed 4800-tick cooldown that progression does not scale, and it records
		// no entrance exam cast.
		if ("Evil Eye".equals(CloverMagicData.spellName(magicType, spellIndex))) {
			CloverEvilEye.awaken(serverPlayer, magicType);
			setSpellCooldown(serverPlayer, magicType, spellIndex, 4800);
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverConqueringEon.matches(magicType, spellIndex)) {
			CloverConqueringEon.cast(serverPlayer,
					castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier),
					outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("sword".equals(CloverMagicData.magicId(magicType))
				&& (spellIndex == 3 || spellIndex == 4)) {
			// Sword spells 3 and 4 fire an origin flash. Spell 4 is a barrage whose first flash
			// gets shot index 0; spell 3 passes -1.
			boolean originBarrage = spellIndex == 4;
			float originPower = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (!LightlessSlashEntity.castOriginFlash(serverPlayer, originPower, originBarrage ? 0 : -1))
				return;
			InteractionHand swingHand = CloverOriginFlashBladePayload.swing(serverPlayer);
			if (originBarrage) {
				ServerLevel castLevel = serverPlayer.serverLevel();
				// Follow-up flashes are queued four ticks apart while the caster stays valid.
				for (int i = 1; i < LightlessSlashEntity.BARRAGE_COUNT; i++) {
					int shot = i;
					// Shot i runs 4*i ticks later (4, 8 and 12 for three follow-ups) and is
					// skipped if the caster died, left, changed level or became a spectator. Its
					// sweep sound pitch rises by 0.1 per shot.
					IxnetixMod.queueServerWork(4 * i, () -> {
						if (!serverPlayer.isRemoved() && serverPlayer.isAlive()
								&& serverPlayer.serverLevel() == castLevel
								&& !serverPlayer.isSpectator()) {
							if (LightlessSlashEntity.castOriginFlash(serverPlayer, originPower, shot)) {
								serverPlayer.swing(swingHand, true);
								castLevel.playSound(null, serverPlayer.blockPosition(),
										SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.85F,
										1.25F + shot * 0.1F);
							}
						}
					});
				}
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("sword".equals(CloverMagicData.magicId(magicType))) {
			// Sword spells 0 to 2 hand out a Licht sword; other indexes return without setting a
			// cooldown. Spell 1 first swaps the grimoire reserve. A matching sword already in the
			// inventory is removed as a toggle; otherwise it is pulled from the owned grimoire or
			// given directly. The cooldown base is a fixed 40 ticks before scaling.
			ItemStack lichtSword = switch (spellIndex) {
				case 0 -> new ItemStack(IxnetixModItems.DEMON_SLAYER_LICHT.get());
				case 1 -> new ItemStack(IxnetixModItems.DEMON_DWELLER_LICHT.get());
				case 2 -> new ItemStack(IxnetixModItems.DEMON_DESTROYER_LICHT.get());
				default -> ItemStack.EMPTY;
			};
			if (lichtSword.isEmpty())
				return;
			if (spellIndex == 1)
				CloverLichtSwords.swapGrimoireReserve(serverPlayer, lichtSword);
			if (!CloverAntiMagicSwordThrowHandler.removeMatchingSwordFromInventory(serverPlayer,
					lichtSword.getItem())) {
				findOwnedGrimoire(serverPlayer)
						.ifPresentOrElse(book -> startGrimoirePull(serverPlayer, book, lichtSword),
								() -> givePulledItem(serverPlayer, lichtSword));
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer, 40));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("copied_swords".equals(CloverMagicData.magicId(magicType))) {
			// Copied sword replicas always come from the grimoire or straight into the inventory;
			// there is no toggle-off in this branch.
			ItemStack replica = CopiedSwordItem.stack(spellIndex);
			findOwnedGrimoire(serverPlayer)
					.ifPresentOrElse(book -> startGrimoirePull(serverPlayer, book, replica),
							() -> givePulledItem(serverPlayer, replica));
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverMirrorsShift.matches(magicType, spellIndex)) {
			if (!CloverMirrorsShift.cast(serverPlayer))
				return;
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverReflectRefrain.matches(magicType, spellIndex)
				|| CloverDoubleReflectRefrain.matches(magicType, spellIndex)
				|| CloverLargeReflectRefrain.matches(magicType, spellIndex)) {
			float refrainMultiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverLargeReflectRefrain.matches(magicType, spellIndex))
				CloverLargeReflectRefrain.cast(serverPlayer, refrainMultiplier, (float) outputMultiplier);
			else if (CloverDoubleReflectRefrain.matches(magicType, spellIndex))
				CloverDoubleReflectRefrain.cast(serverPlayer, refrainMultiplier, (float) outputMultiplier);
			else
				CloverReflectRefrain.cast(serverPlayer, refrainMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverFullReflection.matches(magicType, spellIndex)) {
			CloverFullReflection.cast(serverPlayer);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverMirrorsBrigade.matches(magicType, spellIndex)) {
			CloverMirrorsBrigade.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverRealDouble.matches(magicType, spellIndex)) {
			float doubleMultiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			CloverRealDouble.cast(serverPlayer, doubleMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverRedThreadOfFate.matches(magicType, spellIndex)) {
			// Red Thread records the cast only when it succeeds, and this branch sets no cooldown.
			if (CloverRedThreadOfFate.cast(serverPlayer, (float) outputMultiplier))
				recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverDancingDoll.matches(magicType, spellIndex)) {
			CloverDancingDoll.cast(serverPlayer, (float) outputMultiplier, altOutput);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverArrestingDarkWeave.matches(magicType, spellIndex)) {
			CloverArrestingDarkWeave.cast(serverPlayer, altOutput, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("fire_fana".equals(CloverMagicData.magicId(magicType))
				&& (spellIndex == 0 || spellIndex == 2)) {
			// fire_fana spell 2 casts the feather robe and spell 0 the wings.
			if (spellIndex == 2)
				CloverPhoenixFeatherRobe.cast(serverPlayer);
			else
				CloverPhoenixWings.cast(serverPlayer);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSalamanderClaw.matches(magicType, spellIndex)
				|| CloverSalamanderBreath.matches(magicType, spellIndex)) {
			float salamanderDamage = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverSalamanderClaw.matches(magicType, spellIndex))
				CloverSalamanderClaw.cast(serverPlayer, salamanderDamage, (float) outputMultiplier);
			else
				CloverSalamanderBreath.cast(serverPlayer, salamanderDamage, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverReflectRay.matches(magicType, spellIndex)
				|| CloverLargeReflectRay.matches(magicType, spellIndex)) {
			float rayMultiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverLargeReflectRay.matches(magicType, spellIndex))
				CloverLargeReflectRay.cast(serverPlayer, rayMultiplier, (float) outputMultiplier);
			else
				CloverReflectRay.cast(serverPlayer, rayMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("demon_beast".equals(CloverMagicData.magicId(magicType))) {
			// Every demon beast spell runs the shared cast. Hydra's Regrowth adds its regrowth,
			// and Porcupine or Chimera add their attacks with the damage multiplier.
			CloverDemonBeastCasting.cast(serverPlayer);
			if (CloverHydrasRegrowth.matches(magicType, spellIndex))
				CloverHydrasRegrowth.cast(serverPlayer, (float) outputMultiplier);
			if (CloverChimerasRoar.matches(magicType, spellIndex)
					|| CloverDemonPorcupinesStingers.matches(magicType, spellIndex)) {
				float beastMultiplier = castDamageMultiplier(
						serverPlayer, magicType, spellIndex, outputMultiplier);
				if (CloverDemonPorcupinesStingers.matches(magicType, spellIndex))
					CloverDemonPorcupinesStingers.cast(
							serverPlayer, beastMultiplier, (float) outputMultiplier);
				else
					CloverChimerasRoar.cast(
							serverPlayer, beastMultiplier, (float) outputMultiplier);
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverLifebloodScythe.matches(magicType, spellIndex)) {
			CloverLifebloodScythe.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverPuppetBloodflow.matches(magicType, spellIndex)) {
			CloverPuppetBloodflow.cast(serverPlayer, puppetTarget, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSilverShields.matches(magicType, spellIndex)) {
			CloverSilverShields.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSilverEagle.matches(magicType, spellIndex)) {
			CloverSilverEagle.cast(serverPlayer);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSilverGuardian.matches(magicType, spellIndex)) {
			CloverSilverGuardian.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverRegalSpear.matches(magicType, spellIndex)
				|| CloverSilverStar.matches(magicType, spellIndex)
				|| CloverSilverRain.matches(magicType, spellIndex)) {
			float royalMultiplier = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverSilverStar.matches(magicType, spellIndex))
				CloverSilverStar.cast(serverPlayer, royalMultiplier, (float) outputMultiplier);
			else if (CloverRegalSpear.matches(magicType, spellIndex))
				CloverRegalSpear.cast(serverPlayer, royalMultiplier, (float) outputMultiplier);
			else
				CloverSilverRain.cast(serverPlayer, spellIndex, royalMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverDragonTailHandler.matches(magicType, spellIndex)
				|| CloverDragonVortexHandler.matches(magicType, spellIndex)) {
			// Dragon spells floor the attack multiplier at 1.0, so an under-charged cast is never
			// weaker than a plain one.
			float attackMultiplier = (float) Math.max(1.0D, outputMultiplier);
			float attackPower = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverDragonVortexHandler.matches(magicType, spellIndex))
				CloverDragonVortexHandler.cast(serverPlayer, attackPower, attackMultiplier);
			else
				CloverDragonTailHandler.cast(serverPlayer, attackPower, attackMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverBloodScaffold.matches(magicType, spellIndex)) {
			CloverBloodScaffold.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverBloodCocoon.matches(magicType, spellIndex)) {
			CloverBloodCocoon.cast(serverPlayer,
					CloverBloodCocoon.target(serverPlayer, altOutput || serverPlayer.isShiftKeyDown()),
					(float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSpatialDefense.matches(magicType, spellIndex)
				|| CloverSpatialDefense.zoneSpell(magicType, spellIndex)) {
			CloverSpatialDefense.cast(serverPlayer,
					CloverSpatialDefense.zoneSpell(magicType, spellIndex));
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSpatialErasure.matches(magicType, spellIndex)
				|| CloverSpatialErasure.barrage(magicType, spellIndex)
				|| CloverSpatialErasure.destruction(magicType, spellIndex)) {
			// Spatial erasure uses the same 1.0 floor for its base multiplier; the barrage form
			// also receives the charge ticks.
			float baseAntiMagicMultiplier = (float) Math.max(1.0D, outputMultiplier);
			float antiMagic = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverSpatialErasure.destruction(magicType, spellIndex)) {
				CloverSpatialErasure.destruction(serverPlayer, antiMagic,
						baseAntiMagicMultiplier);
			} else if (CloverSpatialErasure.barrage(magicType, spellIndex)) {
				CloverSpatialErasure.shootdown(
						serverPlayer, antiMagic, baseAntiMagicMultiplier, chargeTicks);
			} else {
				CloverSpatialErasure.cast(
						serverPlayer, antiMagic, baseAntiMagicMultiplier);
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverMagicData.isMagicBullet(magicType, spellIndex)) {
			// Magic bullets floor output at 0.75 and use dark damage strength, and their cooldown
			// honours alternate use.
			float baseBulletMultiplier = (float) Math.max(0.75D, outputMultiplier);
			float bulletMultiplier = CloverDarkDamage.strength(
					serverPlayer, magicType, spellIndex, baseBulletMultiplier);
			CloverMagicBulletHandler.cast(serverPlayer, magicType,
					bulletMultiplier, baseBulletMultiplier, altOutput);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex, altOutput)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			syncSpellCooldowns(serverPlayer);
			return;
		} else {
			// General path for every other spell: it sets the spell variables, runs scripted and
			// projectile spells, and computes a cooldown that a script may override.
			int cooldownTicks;
				// The mana method rune applies only when mana method mode supports the spell and
				// natural mana is both allowed and mastered.
				boolean manaMethodRune = manaMethodModeSupportsSpell(serverPlayer, magicType, spellIndex)
						&& CloverNaturalMana.allowed(serverPlayer)
						&& CloverNaturalMana.mastered(serverPlayer);
				boolean equinoxBinding = isEquinox(magicType, spellIndex);
				if (equinoxBinding)
					CloverEquinoxServerEffects.prepareRelease(serverPlayer);
				// Spell variables are set and the script cooldown reset before any procedure runs,
				// so a script can write its own cooldown for procedureCooldownTicks to read
				// afterwards.
				updateCurrentSpellVariables(serverPlayer, magicType, spellIndex);
				CloverSpellProgressionData.markRecentCast(serverPlayer, magicType, spellIndex);
				CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
				resetProcedureCooldown(serverPlayer);
				CloverSpellProcedureContext.beginSpellUse();
				boolean dimensionSlash = isDimensionSlash(magicType, spellIndex);
				boolean infiniteSlash = "anti_magic".equals(CloverMagicData.magicId(magicType))
								&& "Infinite Slash".equals(CloverMagicData.spellName(magicType, spellIndex));
						boolean infiniteSlashEquinox = isInfiniteSlashEquinox(magicType, spellIndex);
						boolean deathThrust = isDeathThrust(magicType, spellIndex);
						boolean blackBlade = isBlackBlade(magicType, spellIndex);
						boolean lightlessSlash = isLightlessSlash(magicType, spellIndex);
						boolean blackSlash = isBlackSlash(magicType, spellIndex);
				boolean blackSlashBurst = blackSlash && altOutput;
						boolean lightlessStorm = isLightlessBladeStorm(magicType, spellIndex);
				boolean iaiSlash = isIaiSlash(magicType, spellIndex);
				boolean bluntStrike = isBluntStrike(magicType, spellIndex);
				boolean bluntSlash = isBluntSlash(magicType, spellIndex);
				boolean darkBinding = isDarkBinding(magicType, spellIndex);
				boolean blackHole = isBlackHole(magicType, spellIndex);
				boolean blackCocoon = isBlackCocoon(magicType, spellIndex);
				boolean blackMoon = isBlackMoon(magicType, spellIndex);
				boolean blackMeteorite = isBlackMeteorite(magicType, spellIndex);
				boolean bullThrust = isBullThrust(magicType, spellIndex);
				boolean blackDivider = isBlackDivider(magicType, spellIndex);
				boolean toweringTornado = isToweringTornado(magicType, spellIndex);
				boolean swiftWhiteHawk = isSwiftWhiteHawk(magicType, spellIndex);
				boolean windBladesShower = isWindBladesShower(magicType, spellIndex);
				boolean crescentKamaitachi = isCrescentKamaitachi(magicType, spellIndex);
				boolean tornadoFang = isTornadoFang(magicType, spellIndex);
				boolean galeWhiteBow = isGaleWhiteBow(magicType, spellIndex);
				boolean windTrident = isWindTrident(magicType, spellIndex);
				boolean windArk = isHeavenlyWindArk(magicType, spellIndex);
				boolean lightSwordsJudgementMagic = isLightSwordsOfJudgement(magicType, spellIndex);
				boolean heavenSplittingMagic = isHeavenSplittingFlash(magicType, spellIndex);
				boolean lightShaftMagic = isLightShaftOfDivinePunishment(magicType, spellIndex);
				boolean arrowsJudgmentMagic = isArrowsOfJudgment(magicType, spellIndex);
				boolean healingRayMagic = isHealingRayOfLight(magicType, spellIndex);
				boolean brightWhipMagic = isBrightJudgmentWhip(magicType, spellIndex);
				boolean flashOfLightMagic = isFlashOfLight(magicType, spellIndex);
				boolean thunderclapMagic = isThunderclapCrumblingOrb(magicType, spellIndex);
				boolean thunderFiendCast = isThunderFiend(magicType, spellIndex);
				boolean keraunosCast = isKeraunos(magicType, spellIndex);
				boolean thunderGodBootsMagic = isThunderGodBoots(magicType, spellIndex);
				boolean thunderGodGlovesMagic = isThunderGodGloves(magicType, spellIndex);
				boolean chronoStasisCast = isChronoStasis(magicType, spellIndex);
				boolean chronoStasisGrigoraCast = isChronoStasisGrigora(magicType, spellIndex);
				boolean chronoAnastasisCast = isChronoAnastasis(magicType, spellIndex);
				boolean chronoProjectileCast = isChronoProjectile(magicType, spellIndex);
				boolean timeReversalCast = isTimeReversal(magicType, spellIndex);
				boolean calidusBrachiumCast = isCalidusBrachium(magicType, spellIndex);
				boolean calidusBrachiumBarrageCast =
						isCalidusBrachiumBarrage(magicType, spellIndex);
				boolean calidusBrachiumPurgatoryCast =
						isCalidusBrachiumPurgatory(magicType, spellIndex);
				int projectileCooldownDelay = 0;

				// Screen shake has radius 96 for Infinite Slash Equinox and Dimension Slash, and
				// 72 for Death Thrust. Equinox binding raises Dimension Slash intensity from 1.0
				// to 1.25.
				if (infiniteSlashEquinox)
					sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 96.0F, 16, 1.0F, 4);
				else if (dimensionSlash)
					sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 96.0F, 16, equinoxBinding ? 1.25F : 1.0F, 10);
				else if (deathThrust)
					sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 72.0F, 14, 1.42F, 8);

				// Projectile speed combines the darkness and transformation speed multipliers.
				float spellSpeed = darkProjectileSpeedMultiplier(serverPlayer)
						* (float) CloverTransformationStats.forPlayer(serverPlayer).projectileSpeedMultiplier();
				// chargeMultiplier comes from the key spendManaWithOutput just wrote, so it is the
				// paid output floored at 0.75; an output of 0.6 becomes 0.75.
				float chargeMultiplier = (float) Math.max(0.75D, serverPlayer.getPersistentData().getDouble("ixnetix_spell_charge_multiplier"));
				float multiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, chargeMultiplier);
				// Anti-Magic strength is computed only for anti_magic casts. 0 marks other magic
				// and lets Black Meteorite fall back to dark damage strength.
				float antiMagicMultiplier = "anti_magic".equals(CloverMagicData.magicId(magicType))
						? CloverAntiMagicDamage.strength(serverPlayer, spellIndex, chargeMultiplier)
						: 0.0F;
				// Soul Flame raises fire_mereoleona damage by half: 2.0 becomes 3.0.
				if ("fire_mereoleona".equals(CloverMagicData.magicId(magicType))
						&& CloverCalidusBrachiumServerHandler.isSoulFlame(serverPlayer)) {
					multiplier *= 1.5F;
				}
				CloverManaMethodProjectileModifiers projectileMethod =
						CloverManaMethodProjectileModifiers.forCast(serverPlayer, manaMethodRune);
				// Mana zone placement applies only to these slash and thrust projectiles; every
				// other spell gets NONE.
				boolean projectileLifetimeApplicable = deathThrust || blackBlade
						|| lightlessSlash || blackSlash || lightlessStorm || crescentKamaitachi;
				CloverManaZoneProjectilePlacement zonePlacement =
						projectileLifetimeApplicable
								? CloverManaZoneProjectilePlacement.forCast(serverPlayer)
								: CloverManaZoneProjectilePlacement.NONE;
				// Projectile modifiers are installed as a static cast context that spawned
				// projectiles read. The finally block below clears them even if a cast throws.
				CloverManaMethodProjectileModifiers.beginCast(projectileMethod);
				CloverManaZoneProjectilePlacement.beginCast(zonePlacement);
				if (dimensionSlash) {
					DimensionSlashEntity.prepareSpawn(serverPlayer,
							multiplier, equinoxBinding, spellSpeed);
				}
				if (infiniteSlashEquinox)
					DimensionSlashEntity.prepareInfiniteSlashEquinox(serverPlayer, multiplier, spellSpeed);
				if (infiniteSlash)
					DimensionSlashEntity.prepareInfiniteSlash(serverPlayer, multiplier, spellSpeed);
				if (deathThrust)
					DeathThrustEntity.prepareSpawn(serverPlayer, multiplier, spellSpeed);
				if (blackBlade)
					BlackBladeEntity.prepareSpawn(serverPlayer, multiplier,
							isDeepBlackBlade(magicType, spellIndex), spellSpeed);
				if (lightlessSlash)
					LightlessSlashEntity.prepareSpawn(serverPlayer, multiplier, spellSpeed);
				if (crescentKamaitachi) {
					if (CloverBlackCrescentHandler.matches(magicType, spellIndex))
						LightlessSlashEntity.prepareBlackWindSlash(serverPlayer, multiplier, spellSpeed);
					else
						LightlessSlashEntity.prepareWindSlash(serverPlayer, multiplier, spellSpeed);
				}
				// Any older burst is dropped so shots from two Black Slashes never interleave; a
				// new one is stored after the cast when alternate use is on.
				if (blackSlash) {
					BLACK_SLASH_BURSTS.remove(serverPlayer.getUUID());
					if (blackSlashBurst)
						LightlessSlashEntity.prepareBlackSlashBurst(serverPlayer, multiplier, spellSpeed);
					else
						LightlessSlashEntity.prepareBlackSlash(serverPlayer, multiplier, spellSpeed);
				}
				if (lightlessStorm)
					LightlessSlashEntity.prepareStorm(serverPlayer, multiplier, 9, spellSpeed);
				if (iaiSlash)
					CloverIaiSlashServerHandler.activate(serverPlayer,
							CloverDarkDamage.strength(serverPlayer, spellIndex, chargeMultiplier));
				if (bluntStrike)
					CloverBluntStrikeServerHandler.activate(serverPlayer,
							CloverDarkDamage.strength(serverPlayer, spellIndex, chargeMultiplier));
				if (bluntSlash)
					CloverBluntSlashServerHandler.activate(serverPlayer,
							CloverDarkDamage.strength(serverPlayer, spellIndex, chargeMultiplier));
				// Dark Binding, Black Hole, Black Cocoon and Black Moon delay the cooldown by
				// their effect time. The binding reports its own; the others use 200, 400 and 500
				// ticks.
				if (darkBinding)
					projectileCooldownDelay = CloverDarkBindingServerHandler.activate(serverPlayer);
				if (blackHole) {
					CloverBlackHoleServerHandler.prepareSpawn(serverPlayer);
					projectileCooldownDelay = 200;
				}
				if (blackCocoon) {
					CloverBlackCocoonServerHandler.spawn(serverPlayer);
					projectileCooldownDelay = 400;
				}
				if (blackMoon) {
					CloverBlackHoleServerHandler.spawnBlackMoon(serverPlayer);
					projectileCooldownDelay = 500;
				}
				if (blackMeteorite)
					CloverBlackMeteoriteServerHandler.activate(serverPlayer,
							antiMagicMultiplier > 0.0F ? antiMagicMultiplier
									: CloverDarkDamage.strength(serverPlayer, magicType,
											spellIndex, chargeMultiplier),
							CloverMagicData.isYunoMeteorite(magicType, spellIndex));
				if (bullThrust)
					CloverBullThrustServerHandler.activate(serverPlayer, antiMagicMultiplier);
				if (blackDivider)
					BlackDividerItem.activate(serverPlayer);
				if (toweringTornado)
					CloverToweringTornadoServerHandler.cast(serverPlayer, multiplier);
				if (swiftWhiteHawk)
					CloverSwiftWhiteHawkServerHandler.cast(serverPlayer, multiplier, altOutput);
				if (windBladesShower) {
					if (CloverBlackWindShowerHandler.matches(magicType, spellIndex))
						CloverBlackWindShowerHandler.cast(serverPlayer, multiplier);
					else
						CloverWindBladesShowerServerHandler.cast(serverPlayer, multiplier);
				}
				if (tornadoFang) {
					if (CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex))
						CloverBlackTornadoFangServerHandler.cast(serverPlayer, multiplier,
								chargeMultiplier);
					else
						CloverTornadoFangServerHandler.cast(serverPlayer, multiplier);
				}
				if (galeWhiteBow)
					CloverGaleWhiteBowServerHandler.release(serverPlayer, multiplier);
				if (windTrident)
					CloverWindTridentServerHandler.cast(serverPlayer, multiplier);
				if (CloverBearClaw.matches(magicType, spellIndex))
					CloverBearClaw.cast(serverPlayer,
							CloverDarkDamage.strength(
									serverPlayer, magicType, spellIndex, chargeMultiplier));
				if (CloverRhinocerosArmor.matches(magicType, spellIndex))
					CloverRhinocerosArmor.cast(serverPlayer);
				if (CloverWhalePassage.matches(magicType, spellIndex))
					CloverWhalePassage.cast(serverPlayer);
				if (CloverMagicData.isSpiritOfBoreas(magicType, spellIndex))
					CloverSpiritOfZephyrServerHandler.summon(
							serverPlayer, IxnetixModItems.SPIRIT_OF_BOREAS.get());
				if (CloverCheetahCharge.matches(magicType, spellIndex))
					CloverCheetahCharge.cast(serverPlayer);
				if (CloverValkyrieHandler.matches(magicType, spellIndex))
					CloverValkyrieHandler.cast(serverPlayer, multiplier);
				if (CloverSeaCradleHandler.matches(magicType, spellIndex))
					CloverSeaCradleHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (CloverBaseRunHandler.matches(magicType, spellIndex))
					CloverBaseRunHandler.cast(serverPlayer, chargeMultiplier);
				if (CloverGrandSlamHandler.matches(magicType, spellIndex))
					CloverGrandSlamHandler.summon(serverPlayer, multiplier, chargeMultiplier);
				if (CloverFlameRopeHandler.matches(magicType, spellIndex))
					CloverFlameRopeHandler.cast(serverPlayer);
				if (CloverGravityData.matches(magicType, spellIndex))
					CloverGravityHandler.cast(serverPlayer, spellIndex, multiplier,
						chargeMultiplier);
				if (CloverMineralSpells.matches(magicType, spellIndex))
					CloverMineralSpells.cast(serverPlayer, spellIndex, multiplier,
							chargeMultiplier);
				if (CloverBoneData.matches(magicType, spellIndex))
					CloverBoneHandler.cast(serverPlayer, spellIndex, multiplier, chargeMultiplier);
				if (CloverCounterTrapHandler.matches(magicType, spellIndex))
					CloverCounterTrapHandler.cast(serverPlayer);
				if (CloverBodyCounterHandler.matches(magicType, spellIndex))
					CloverBodyCounterHandler.cast(serverPlayer);
				if (CloverParalysisTrapHandler.matches(magicType, spellIndex))
					CloverParalysisTrapHandler.cast(serverPlayer);
				if (CloverPitfallTrapHandler.matches(magicType, spellIndex))
					CloverPitfallTrapHandler.cast(serverPlayer);
				if (CloverTrapRevealHandler.matches(magicType, spellIndex))
					CloverTrapRevealHandler.cast(serverPlayer);
				if (CloverSecretCounterHandler.matches(magicType, spellIndex))
					CloverSecretCounterHandler.cast(serverPlayer);
				if (CloverFinralGateHandler.matches(magicType, spellIndex))
					CloverFinralGateHandler.cast(serverPlayer);
				if (CloverFinralFlappingHandler.matches(magicType, spellIndex))
					CloverFinralFlappingHandler.cast(serverPlayer, chargeTicks, chargeMultiplier);
				if (CloverFinralTeleportHandler.matches(magicType, spellIndex))
					CloverFinralTeleportHandler.cast(serverPlayer);
				if (CloverSoulChainHandler.matches(magicType, spellIndex))
					CloverExplodingFireballHandler.castSoul(serverPlayer);
				if (CloverExplodingFireballHandler.isMaximum(magicType, spellIndex)) {
					if (altOutput)
						CloverExplodingFireballHandler.primeMaximum(
							serverPlayer, multiplier, chargeMultiplier);
					else
						CloverExplodingFireballHandler.castMaximum(
						serverPlayer, multiplier, chargeMultiplier);
				} else if (CloverExplodingFireballHandler.isTimed(magicType, spellIndex)) {
					CloverExplodingFireballHandler.castTimed(
							serverPlayer, multiplier, chargeMultiplier, chargeTicks);
				} else if (CloverExplodingFireballHandler.isVanishingScattershot(
						magicType, spellIndex)) {
					CloverExplodingFireballHandler.castVanishingScattershot(
							serverPlayer, multiplier, chargeMultiplier);
				}
				if (CloverExplodingFireballHandler.isVanishing(magicType, spellIndex))
					CloverExplodingFireballHandler.castVanishing(
							serverPlayer, multiplier, chargeMultiplier);
				if (CloverExplosiveReheatingHandler.matches(magicType, spellIndex)) {
					if (altOutput)
						CloverExplosiveReheatingHandler.cookHands(serverPlayer);
					else
						CloverExplosiveReheatingHandler.cast(
							serverPlayer, multiplier, chargeMultiplier);
				}
				if (CloverExplodingFireballHandler.isPrison(magicType, spellIndex))
					CloverExplodingFireballHandler.castPrison(
						serverPlayer, multiplier, chargeMultiplier);
				if (CloverExplodingFireballHandler.isBuckshot(magicType, spellIndex))
					CloverExplodingFireballHandler.castBuckshot(
							serverPlayer, multiplier, chargeMultiplier);
				if (CloverExplodingFireballHandler.matches(magicType, spellIndex))
					CloverExplodingFireballHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (CloverSeaDragonHandler.isWaterball(magicType, spellIndex)) {
					if (altOutput)
						CloverSeaDragonHandler.castWaterballVolley(
							serverPlayer, multiplier, chargeMultiplier);
					else
						CloverSeaDragonHandler.castWaterball(
							serverPlayer, multiplier, chargeMultiplier);
				}
				if (CloverSeaNestHandler.matches(magicType, spellIndex))
					CloverSeaNestHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (CloverSeaDragonHandler.matches(magicType, spellIndex)
						|| CloverSeaDragonHandler.isPointBlank(magicType, spellIndex))
					CloverSeaDragonHandler.cast(serverPlayer, multiplier, chargeMultiplier,
							CloverSeaDragonHandler.isPointBlank(magicType, spellIndex));
				if (CloverMagicData.isSylphBreath(magicType, spellIndex))
					CloverSylphBreathServerHandler.cast(serverPlayer, multiplier);
				if (CloverMagicData.isHushedDance(magicType, spellIndex))
					CloverHushedDanceServerHandler.cast(serverPlayer);
				if (liableTarget != null)
					CloverLiableTempestServerHandler.cast(serverPlayer, liableTarget);
				if (windArk)
					CloverHeavenlyWindArkServerHandler.cast(serverPlayer);
				if (CloverMagicData.isValkyrieSpear(magicType, spellIndex))
					CloverValkyrieSpearServerHandler.cast(serverPlayer);
				if (CloverMagicData.isSpiritOfZephyr(magicType, spellIndex))
					CloverSpiritOfZephyrServerHandler.cast(serverPlayer,
							CloverMagicData.isSaintSpiritOfZephyr(magicType, spellIndex));
				if (lightSwordsJudgementMagic)
					CloverLightSwordsJudgementServerHandler.release(serverPlayer, multiplier);
				if (heavenSplittingMagic)
					CloverLightSpellServerHandler.castHeavenSplittingFlash(serverPlayer, multiplier);
				if (lightShaftMagic)
					CloverLightSpellServerHandler.castLightShaftOfDivinePunishment(serverPlayer, multiplier);
				if (arrowsJudgmentMagic)
					CloverLightSpellServerHandler.castArrowsOfJudgment(serverPlayer, multiplier);
				if (healingRayMagic)
					CloverLightSpellServerHandler.castHealingRay(serverPlayer, altOutput,
							(float) outputMultiplier);
				if (brightWhipMagic)
					CloverLightSpellServerHandler.castBrightJudgmentWhip(serverPlayer, multiplier);
				if (flashOfLightMagic)
					CloverFlashOfLightServerHandler.cast(serverPlayer);
				if (thunderclapMagic)
					CloverThunderclapCrumblingOrbServerHandler.cast(serverPlayer, multiplier, altOutput);
				if (thunderFiendCast)
					CloverThunderFiendServerHandler.activate(serverPlayer, multiplier);
				if (keraunosCast)
					CloverKeraunosServerHandler.release(serverPlayer, multiplier);
				if (thunderGodBootsMagic)
					CloverThunderGodBootsServerHandler.toggle(serverPlayer);
				if (thunderGodGlovesMagic)
					CloverThunderGodGlovesServerHandler.toggle(serverPlayer);
				if (chronoStasisCast)
						CloverChronoStasisServerHandler.cast(serverPlayer, chargeMultiplier, altOutput);
					if (chronoStasisGrigoraCast)
						CloverChronoStasisGrigoraServerHandler.cast(serverPlayer, altOutput);
					if (chronoAnastasisCast)
						CloverChronoAnastasisServerHandler.cast(serverPlayer, chargeMultiplier);
					if (chronoProjectileCast)
						CloverChronoProjectileServerHandler.cast(serverPlayer, multiplier, chargeMultiplier, altOutput);
					if (timeReversalCast)
						CloverTimeReversalServerHandler.cast(serverPlayer, altOutput, chargeMultiplier);
				if (calidusBrachiumCast)
					CloverCalidusBrachiumServerHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (calidusBrachiumBarrageCast)
					CloverCalidusBrachiumServerHandler.startBarrage(serverPlayer, multiplier, chargeMultiplier);
				if (CloverMagicData.isExercitus(magicType, spellIndex))
					CloverExercitusServerHandler.cast(serverPlayer,
							CloverDarkDamage.strength(
									serverPlayer, magicType, spellIndex, chargeMultiplier));
				if (CloverMagicData.requiresHellfire(magicType, spellIndex))
					CloverHellfireSpellServerHandler.cast(serverPlayer, spellIndex == 4, multiplier, chargeMultiplier);
				if (calidusBrachiumPurgatoryCast)
					CloverCalidusPurgatoryServerHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				// Crescent Kamaitachi spawns its slash directly. Base damage is 12 for Black
				// Crescent and 5 otherwise, times dark damage strength. Black Crescent also
				// consumes 40 star infusion and turns on black wind.
				if (crescentKamaitachi) {
					LightlessSlashEntity slash = IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(
							serverPlayer.serverLevel(), BlockPos.containing(serverPlayer.position()),
							MobSpawnType.MOB_SUMMONED);
					if (slash != null) {
						float baseDamage = CloverBlackCrescentHandler.matches(magicType, spellIndex)
								? 12.0F : 5.0F;
						CloverDarkDamage.markSpell(slash, baseDamage
								* CloverDarkDamage.strength(serverPlayer, magicType, spellIndex, chargeMultiplier));
					}
					if (slash != null && CloverBlackCrescentHandler.matches(magicType, spellIndex)) {
						CloverStarInfusion.consume(serverPlayer, 40.0F);
						slash.enableBlackWind();
					}
				}
				// These spells swing the main hand as part of the cast.
				if (blackBlade || lightlessSlash || lightlessStorm || infiniteSlash
						|| infiniteSlashEquinox || blackSlash || swiftWhiteHawk || windBladesShower
						|| crescentKamaitachi || tornadoFang || galeWhiteBow || windTrident
						|| windArk || lightSwordsJudgementMagic || heavenSplittingMagic
						|| lightShaftMagic || arrowsJudgmentMagic || healingRayMagic
						|| brightWhipMagic || flashOfLightMagic || thunderclapMagic
						|| thunderGodBootsMagic || thunderGodGlovesMagic
						|| thunderFiendCast || keraunosCast
						|| chronoStasisCast || chronoStasisGrigoraCast
						|| chronoAnastasisCast || chronoProjectileCast || timeReversalCast)
					serverPlayer.swing(InteractionHand.MAIN_HAND, true);
				// The first matching spell runs, and scripts fall back to
				// UseSpellProcedureProcedure. Mineral spells already ran above and are kept out of
				// that fallback.
				try {
						if (CloverStarArts.matches(magicType, spellIndex))
							CloverStarArts.cast(serverPlayer, spellIndex, multiplier);
						else if (CloverTemporalBuffs.matches(magicType, spellIndex))
							CloverTemporalBuffs.cast(serverPlayer, spellIndex, altOutput);
						else if (CloverLuciusTimeSpells.matches(magicType, spellIndex)) {
							CloverLuciusTimeSpells.cast(
									serverPlayer, spellIndex, multiplier, chargeMultiplier);
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
						} else if ("lightning".equals(CloverMagicData.magicId(magicType))
								&& "Thunder Arrow".equals(CloverMagicData.spellName(magicType, spellIndex))) {
							CloverThunderArrow.cast(serverPlayer, multiplier, spellSpeed);
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
						} else if (CloverMagicData.isSeveringBlades(magicType, spellIndex)) {
							CloverSeveringBlades.summon(serverPlayer);
						} else if (CloverMagicData.isSeveringRush(magicType, spellIndex)) {
							CloverSeveringRush.cast(serverPlayer, multiplier);
						} else if (CloverMagicData.isSpinningSlash(magicType, spellIndex)) {
							CloverSpinningSlash.cast(serverPlayer, multiplier);
						} else if (CloverMagicData.isFinalSlash(magicType, spellIndex)) {
							// Final Slash spawns a dimension slash at 36 times dark damage
							// strength and shakes screens within 96 blocks.
							DimensionSlashEntity.prepareFinalSlash(serverPlayer, multiplier, spellSpeed);
							CloverDarkDamage.withProjectileDamage(
									IxnetixModEntities.DIMENSION_SLASH.get(), 36.0F
											* CloverDarkDamage.strength(
													serverPlayer, magicType, spellIndex, chargeMultiplier),
									false,
									() -> IxnetixModEntities.DIMENSION_SLASH.get().spawn(
											serverPlayer.serverLevel(), BlockPos.containing(serverPlayer.position()),
											MobSpawnType.MOB_SUMMONED));
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
							sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 96.0F, 0, 1.0F, 10);
						} else if (CloverMagicData.isDeathScythe(magicType, spellIndex)) {
							LightlessSlashEntity.prepareDeathScythe(serverPlayer, multiplier, spellSpeed, chargeMultiplier);
							CloverDarkDamage.withProjectileDamage(
									IxnetixModEntities.LIGHTLESS_SLASH.get(), 10.0F
											* CloverDarkDamage.strength(
													serverPlayer, magicType, spellIndex, chargeMultiplier),
									false,
									() -> IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(
											serverPlayer.serverLevel(), BlockPos.containing(serverPlayer.position()),
											MobSpawnType.MOB_SUMMONED));
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
						} else if (CloverMagicData.isLunaticSlash(magicType, spellIndex)) {
							CloverLunaticSlashHandler.cast(serverPlayer, multiplier, spellSpeed, chargeMultiplier);
						} else if (blackSlash || infiniteSlashEquinox || infiniteSlash) {
							// Base slash damage is 8 for Black Slash (4 per shot in burst form),
							// 24 for Infinite Slash and 36 for Infinite Slash Equinox, each times
							// Anti-Magic strength; a Black Slash at strength 1.5 deals 12.
							float slashDamage = blackSlash ? (blackSlashBurst ? 4.0F : 8.0F)
									: (infiniteSlash ? 24.0F : 36.0F);
							EntityType<? extends Monster> darkProjectile =
									blackSlash ? IxnetixModEntities.LIGHTLESS_SLASH.get()
											: IxnetixModEntities.DIMENSION_SLASH.get();
							CloverDarkDamage.withProjectileDamage(
									darkProjectile, slashDamage * antiMagicMultiplier, true,
									() -> UseSpellProcedureProcedure.execute(
											serverPlayer.level(), serverPlayer.getX(), serverPlayer.getY(),
											serverPlayer.getZ(), serverPlayer));
						} else if (antiMagicMultiplier > 0.0F && "Black Hurricane".equals(CloverMagicData.spellName(magicType, spellIndex))) {
							CloverBlackHurricaneServerHandler.cast(serverPlayer, antiMagicMultiplier);
						} else if (dimensionSlash || deathThrust || lightlessSlash || lightlessStorm || blackBlade) {
							EntityType<? extends Monster> projectile =
									dimensionSlash ? IxnetixModEntities.DIMENSION_SLASH.get()
											: (deathThrust ? IxnetixModEntities.DEATH_THRUST.get()
											: (blackBlade ? IxnetixModEntities.BLACK_BLADE.get()
											: IxnetixModEntities.LIGHTLESS_SLASH.get()));
							CloverDarkDamage.useProjectileProcedure(
									serverPlayer, spellIndex, chargeMultiplier, projectile);
						} else if (!CloverMineralSpells.matches(magicType, spellIndex)) {
							UseSpellProcedureProcedure.execute(serverPlayer.level(), serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer);
						}
				} finally {
					// Each spawn context prepared above is cleared here, so a later spawn outside
					// this cast does not pick up its damage or speed.
					if (dimensionSlash || infiniteSlashEquinox || infiniteSlash
							|| CloverMagicData.isFinalSlash(magicType, spellIndex))
						DimensionSlashEntity.clearSpawnContext();
					if (deathThrust)
						DeathThrustEntity.clearSpawnContext();
					if (blackBlade)
						BlackBladeEntity.clearSpawnContext();
					if (lightlessSlash || lightlessStorm || blackSlash || crescentKamaitachi
							|| CloverMagicData.isDeathScythe(magicType, spellIndex))
						LightlessSlashEntity.clearSpawnContext();
					if (blackHole)
						CloverBlackHoleServerHandler.clearSpawnContext();
					CloverManaMethodProjectileModifiers.clearCast();
					CloverManaZoneProjectilePlacement.clearCast();
				}
				// The burst form schedules three more shots starting 6 ticks from now, each at 4
				// times Anti-Magic strength with the same modifiers.
				if (blackSlashBurst)
					BLACK_SLASH_BURSTS.put(serverPlayer.getUUID(), new BlackSlashBurst(3,
							serverPlayer.serverLevel().getGameTime() + 6L, multiplier, spellSpeed,
							projectileMethod, zonePlacement, 4.0F * antiMagicMultiplier));
					// A spell script may request a grimoire pull. Its item replaces the sword from
					// grimoirePullStack, and the grimoire is looked up if it is not yet known.
					ItemStack spellGrimoirePull = CloverSpellProcedureContext.consumeGrimoirePullItem()
							.orElse(ItemStack.EMPTY);
					boolean scriptRequestedGrimoirePull = !spellGrimoirePull.isEmpty();
					if (scriptRequestedGrimoirePull)
						grimoireReward = spellGrimoirePull;
					if (!grimoireReward.isEmpty() && grimoire.isEmpty())
						grimoire = findOwnedGrimoire(serverPlayer);
					// Cooldown pipeline: the alternate-aware base, replaced by a script cooldown
					// unless the spell has custom balance, then scaled by progression, mana method
					// and mana zone, in that order.
					cooldownTicks = CloverMagicData.baseSpellCooldownTicks(magicType,
							spellIndex, altOutput);
					if (!CloverMagicData.hasCustomSpellBalance(magicType, spellIndex)) {
						int scriptedCooldownTicks = procedureCooldownTicks(serverPlayer);
						if (scriptedCooldownTicks >= 0)
							cooldownTicks = scriptedCooldownTicks;
					}
					cooldownTicks = CloverProgressionData.spellCooldownTicks(serverPlayer, cooldownTicks);
					cooldownTicks = CloverSkillCooldownServerHandler
							.manaMethodSpellCooldownTicks(serverPlayer, cooldownTicks, manaMethodRune);
					cooldownTicks = CloverSkillCooldownServerHandler
							.manaZoneSpellCooldownTicks(serverPlayer, cooldownTicks);
					// With an effect delay the spell stays on cooldown for delay plus cooldown
					// (Black Hole: 200 + 600 = 800 ticks), and the plain cooldown is kept under
					// the deferred key for finishDeferredSpellCooldown. Without a delay, any
					// leftover deferred value is removed.
					if (projectileCooldownDelay > 0) {
						serverPlayer.getPersistentData().putInt(
								deferredCooldownKey(magicType, spellIndex), cooldownTicks);
						setSpellCooldown(serverPlayer, magicType, spellIndex, projectileCooldownDelay + cooldownTicks);
					} else {
						serverPlayer.getPersistentData().remove(deferredCooldownKey(magicType, spellIndex));
						setSpellCooldown(serverPlayer, magicType, spellIndex, cooldownTicks);
					}
					// Sword delivery: the union sword ring may equip it; otherwise a copy already
					// held is removed as a toggle; otherwise the sword is summoned with an
					// animation when no grimoire is near, pulled with an animation, or pulled
					// plainly when the animation cannot play.
					if (!grimoireReward.isEmpty()) {
					boolean equippedFromRing = CloverUnionSwordRing
							.equipSwordForSpell(serverPlayer, grimoireReward.getItem());
					if (!equippedFromRing) {
						boolean toggledOffExistingSword =
								CloverAntiMagicSwordThrowHandler.removeMatchingSwordFromInventory(
										serverPlayer, grimoireReward.getItem());
						if (!toggledOffExistingSword) {
							if (grimoire.isEmpty()) {
								if (!startAnimatedSwordSummon(serverPlayer, grimoireReward, "demonslayer"))
									givePulledItem(serverPlayer, grimoireReward.copy());
							} else if (scriptRequestedGrimoirePull) {
								if (!startAnimatedGrimoirePull(
										serverPlayer, grimoire.get(), grimoireReward, "demonslayer")) {
									startGrimoirePull(serverPlayer, grimoire.get(), grimoireReward);
								}
							} else if (!startSpellSpecificGrimoirePull(
									serverPlayer, magicType, spellIndex, grimoire.get(), grimoireReward)) {
								startGrimoirePull(serverPlayer, grimoire.get(), grimoireReward);
							}
						}
					}
				}
				recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
				serverPlayer.displayClientMessage(
						Component.literal("Spell: " + CloverMagicData.spellName(magicType, spellIndex)),
						true);
					syncSpellCooldowns(serverPlayer);
		}
	}

	/**
	 * Damage taken while charging or casting. Death cancels both. A hit that breaks concentration
	 * forces an active charge into a cast at its current output (the flapping spell is simply
	 * cancelled), while a pending cast is interrupted instead.
	 */
	@SubscribeEvent
	public static void onDamageApplied(LivingDamageEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (!ACTIVE_SPELL_CHARGES.containsKey(player.getUUID()) && !PENDING_SPELL_CASTS.containsKey(player.getUUID()))
			return;
		if (player.getHealth() <= 0.0F || !player.isAlive()) {
			cancelActiveSpellCharge(player);
			cancelPendingSpellCast(player, true);
			return;
		}
		float damage = Math.max(0.0F, event.getNewDamage());
		if (!breaksConcentration(player, damage))
			return;
		ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.remove(player.getUUID());
		if (charge != null) {
			if (CloverFinralFlappingHandler.matches(charge.magicType(), charge.spellIndex())) {
				CloverFinralFlappingHandler.cancelCharge(player);
				PacketDistributor.sendToPlayer(player, new CloverSpellChargeSyncPayload(false, 0));
				return;
			}
			if (beginPendingSpellCast(player, charge))
				player.displayClientMessage(Component.literal("Damage forced the spell to cast at its current output"), true);
			else if (isGaleWhiteBow(charge.magicType(), charge.spellIndex())) {
				CloverGaleWhiteBowServerHandler.cancelAim(player);
			}
			return;
		}
		if (PENDING_SPELL_CASTS.containsKey(player.getUUID())) {
			cancelPendingSpellCast(player, true);
			player.displayClientMessage(Component.literal("Casting interrupted"), true);
		}
	}

	// A hit of at least 15% of max health breaks concentration.
	private static boolean breaksConcentration(ServerPlayer player, float damage) {
		if (damage <= 0.0F)
			return false;
		// Max health is floored at 1 so the threshold is never zero. At 20 health, a hit of 3.0 or
		// more breaks concentration.
		float maxHealth = Math.max(1.0F, player.getMaxHealth());
		float requiredDamage = maxHealth * 0.15F;
		return damage >= requiredDamage;
	}

	/**
	 * Bookkeeping after a cast: shared-cast success, mana method rune use, a Smoke Veil reveal for
	 * any other spell, player XP of base 5 (not for magic bullets), spell mastery XP, discovery
	 * and mission progress with the mana spent.
	 */
	public static void recordSuccessfulCast(ServerPlayer player, int magicType, int spellIndex, int manaSpent) {
		CloverSharedCast.success(player, magicType, spellIndex);
		if (manaMethodModeSupportsSpell(player, magicType, spellIndex))
			CloverSkillCooldownServerHandler.consumeManaMethodRuneForSpell(player, magicType, spellIndex);
		if (!CloverSmokeVeil.matches(magicType, spellIndex))
			CloverSmokeVeil.reveal(player);
		CloverSpellProgressionData.markRecentCast(player, magicType, spellIndex);
		if (!CloverMagicData.isMagicBullet(magicType, spellIndex))
			CloverProgressionServerHandler.addXp(player, CloverProgressionData.spellPracticeXp(player, 5));
		CloverSpellProgressionData.addCastXp(player, magicType, spellIndex);
		CloverSpellDiscoveryData.tryDiscoverFromCast(player);
		CloverMissionServerHandler.recordSpellCast(player, manaSpent, !CloverMagicData.isMagicBullet(magicType, spellIndex));
	}

	/**
	 * Client confirmation of the shown roll. A pending result that became invalid is rerolled or
	 * cleared and shown again. A confirmation whose values differ from the stored result is
	 * ignored by resending it. Only an exact match is applied: race, class or heritage, unlocked
	 * magic, mana and the follow-up missions.
	 */
	public static void confirmOriginRoll(Player player, int raceIndex, int magicType, int secondMagicType,
			int humanClassIndex, int hybridRaceOne, int hybridRaceTwo, int hybridHumanClassIndex) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		CompoundTag data = serverPlayer.getPersistentData();
		if (data.getBoolean("ixnetix_origin_confirmed")) {
			return;
		}
		ensurePendingOriginRoll(serverPlayer);
		int pendingRace = data.getInt("ixnetix_pending_origin_race");
		int pendingMagic = data.getInt("ixnetix_pending_origin_magic");
		int pendingSecondMagic = pendingRace == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1;
		int pendingHumanClass = pendingRace == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1;
		HybridHeritage pendingHeritage = pendingRace == 4 ? pendingHybridHeritage(data) : HybridHeritage.NONE;
		// With no playable pending magic: if nothing can be claimed at all, the player is
		// confirmed as race 0 class 3 with no magic and flagged as waiting; otherwise the roll is
		// resent.
		if (!isPlayableOriginMagic(pendingMagic)) {
			if (!CloverMagicClaims.hasOrigin(serverPlayer)) {
				data.putBoolean("ixnetix_origin_confirmed", true);
				data.putBoolean("ixnetix_waiting_for_magic", true);
				data.putInt("ixnetix_race", 0);
				data.putInt("ixnetix_human_class", 3);
				data.putLong("ixnetix_unlocked_magic_mask", 0L);
				data.putInt("ixnetix_active_magic_type", -1);
				clearPendingOriginData(data);
				syncState(serverPlayer);
				serverPlayer.sendSystemMessage(Component.literal("No starting magic is available. You can play without an attribute; a new origin roll will open when magic becomes available."));
				return;
			}
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// Claims may have changed since the roll was made, so every part is checked again here.
		if (!CloverMagicClaims.allowed(serverPlayer, pendingMagic)
				|| pendingRace == 4 && !CloverMagicClaims.allowed(serverPlayer, pendingSecondMagic)
				|| !canRollOriginMagic(serverPlayer, pendingMagic, pendingRace, pendingHumanClass, pendingHeritage)
				|| pendingRace == 4 && (!isPlayableOriginMagic(pendingSecondMagic) || pendingSecondMagic == pendingMagic
				|| !canRollOriginMagic(serverPlayer, pendingSecondMagic, pendingRace, pendingHumanClass, pendingHeritage))) {
			boolean randomMagic = serverPlayer.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
			if (randomMagic)
				setPendingOriginResult(data, randomPlayableOrigin(serverPlayer));
			else {
				data.putInt("ixnetix_pending_origin_magic", -1);
				data.putInt("ixnetix_pending_origin_second_magic", -1);
			}
			serverPlayer.displayClientMessage(Component.literal("That origin result is no longer available"), true);
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// The Hybrid human class is normalized before comparing, so any class sent matches -1 when
		// the heritage has no race 0.
		if (raceIndex != pendingRace || magicType != pendingMagic || secondMagicType != pendingSecondMagic
				|| pendingRace == 0 && humanClassIndex != pendingHumanClass
				|| pendingRace == 4 && (hybridRaceOne != pendingHeritage.raceOne() || hybridRaceTwo != pendingHeritage.raceTwo()
				|| normalizedHybridHumanClass(hybridRaceOne, hybridRaceTwo, hybridHumanClassIndex) != pendingHeritage.humanClassIndex())) {
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// Confirmation adds to the existing mask rather than replacing it; Hybrids get both
		// magics.
		long unlockedMask = CloverMagicData.unlock(unlockedMask(serverPlayer), magicType);
		if (pendingRace == 4)
			unlockedMask = CloverMagicData.unlock(unlockedMask, pendingSecondMagic);
		data.putBoolean("ixnetix_origin_confirmed", true);
		data.putInt("ixnetix_race", raceIndex);
		if (raceIndex == 0) {
			data.putInt("ixnetix_human_class", pendingHumanClass);
			clearHybridData(data);
		} else if (raceIndex == 4) {
			data.remove("ixnetix_human_class");
			putHybridData(data, pendingHeritage);
		} else {
			data.remove("ixnetix_human_class");
			clearHybridData(data);
		}
		data.putLong("ixnetix_unlocked_magic_mask", unlockedMask);
		data.putInt("ixnetix_active_magic_type", magicType);
		clearPendingOriginData(data);
		CloverProgressionData.applyStartingReputation(serverPlayer);
		data.putInt("ixnetix_mana", CloverProgressionData.maxMana(serverPlayer));
		data.putDouble("ixnetix_mana_regen_progress", 0.0D);
		String magicResult = CloverMagicData.magicName(magicType);
		if (raceIndex == 4)
			magicResult = magicResult + " / " + CloverMagicData.magicName(pendingSecondMagic);
		serverPlayer.sendSystemMessage(Component.literal("Race: " + raceResultName(raceIndex, pendingHumanClass, pendingHeritage) + " | Magic: " + magicResult));
		syncState(serverPlayer);
		syncSpellCooldowns(serverPlayer);
		CloverProgressionServerHandler.sync(serverPlayer);
		CloverRaceServerHandler.syncRace(serverPlayer);
		syncMana(serverPlayer);
		CloverGrimoireTowerMissionServerHandler.startAfterAwakening(serverPlayer);
		CloverDiscordReminder.acceptedAwakening(serverPlayer);
	}

	/**
	 * Spends one reroll token on a new pending result. With random magic the magic is redrawn;
	 * otherwise the current magic is kept and only race, class and heritage change. It tries up to
	 * 12 times for a result different from the old one, then keeps whatever the last try gave.
	 */
	public static void rerollOrigin(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		CompoundTag data = serverPlayer.getPersistentData();
		if (data.getBoolean("ixnetix_origin_confirmed")) {
			return;
		}
		ensurePendingOriginRoll(serverPlayer);
		if (!CloverMagicClaims.hasOrigin(serverPlayer)) {
			// No reroll is counted when no origin magic can be claimed.
			serverPlayer.sendSystemMessage(Component.literal("No starting magic is available. No reroll token was spent."));
			return;
		}
		if (remainingOriginRerolls(serverPlayer) <= 0) {
			serverPlayer.displayClientMessage(Component.literal("No rerolls left"), true);
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		boolean randomMagic = serverPlayer.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		OriginRollResult oldResult = pendingOriginResult(data);
		int oldMagic = oldResult.magicType();
		if (!randomMagic && !isPlayableOriginMagic(oldMagic)) {
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		int rolledMagic = randomMagic ? CloverMagicClaims.randomOrigin(serverPlayer, -1) : oldMagic;
		OriginRollResult newResult = oldResult;
		for (int tries = 0; tries < 12 && sameOriginRoll(oldResult, newResult); tries++)
			newResult = randomOriginForMagic(serverPlayer, rolledMagic);
		setPendingOriginResult(data, newResult);
		data.putInt("ixnetix_origin_rerolls_used", data.getInt("ixnetix_origin_rerolls_used") + 1);
		sendPendingOriginRoll(serverPlayer);
	}

	/**
	 * Restarts the origin roll even for a confirmed player. Without random magic only the race
	 * side is rolled, and magic is left at -1 for the player to choose.
	 */
	public static void debugStartOriginRoll(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		CompoundTag data = serverPlayer.getPersistentData();
		boolean randomMagic = serverPlayer.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		OriginRollResult result;
		if (randomMagic) {
			result = randomPlayableOrigin(serverPlayer);
		} else {
			int raceIndex = randomOriginRace(serverPlayer);
			int humanClassIndex = raceIndex == 0 ? randomHumanClass(serverPlayer) : -1;
			HybridHeritage heritage = raceIndex == 4 ? randomHybridHeritage(serverPlayer) : HybridHeritage.NONE;
			result = new OriginRollResult(raceIndex, -1, -1, humanClassIndex, heritage);
		}
		data.remove("ixnetix_origin_confirmed");
		setPendingOriginResult(data, result);
		sendPendingOriginRoll(serverPlayer);
	}

	/**
	 * Sends the magic state packet and keeps the active magic valid. Under Twin Union the union's
	 * magic is shown unlocked with all its spells visible. Otherwise the claim is recorded, an
	 * active magic that Spirit Dive forbids or that is locked is replaced, and the grimoire slot
	 * and spell variable follow.
	 */
	public static void syncState(ServerPlayer player) {
		if (CloverTwinUnion.active(player)) {
			int magic = CloverTwinUnion.magic(player);
			int[] visible = CloverSpellDiscoveryData.visibleMasks(player);
			// All spells of the union magic become visible: with 5 spells, (1 << 5) - 1 = 31 sets
			// bits 0 to 4.
			visible[magic] = (1 << CloverMagicData.spellCount(magic)) - 1;
			updateCurrentMagicVariable(player, magic);
			PacketDistributor.sendToPlayer(player, new CloverMagicStateSyncPayload(getUnlockedMagicMask(player) | (1L << magic), CloverCopyMagic.copiedTypes(player), magic, CloverTransformationDiscoveryData.unlockedMaskForClient(player), CloverTransformationDiscoveryData.visibleMask(player), visible));
			return;
		}
		if (CloverRegaliaWeapons.matches(getActiveMagicType(player), 1))
			CloverRegalia.sync(player);
		// Claims are recorded from the stored mask except while a puppet avatar or its backup is
		// present, when the stored mask may not be the player's own.
		if (!CloverPuppetAvatar.active(player) && !player.getPersistentData().contains("ixnetix_puppet_avatar_backup"))
			CloverMagicClaims.get(player.server).record(player.getUUID(), CloverMagicData.readMagicMask(player.getPersistentData()));
		long unlockedMask = getUnlockedMagicMask(player);
		int activeMagicType = activeMagicType(player);
		// When Spirit Dive forbids the active magic, wind_yuno is chosen if unlocked; otherwise
		// the lowest unlocked magic Spirit Dive allows; otherwise -1.
		if (!CloverSpiritDiveAccess.canUse(player, activeMagicType)) {
			activeMagicType = -1;
			int wind = CloverMagicData.findMagicType("wind_yuno");
			if (!CloverMagicData.isUnlocked(unlockedMask, wind)) {
				for (int i = 0; i < CloverMagicData.magicTypeCount(); i++)
					if (CloverMagicData.isUnlocked(unlockedMask, i) && CloverSpiritDiveAccess.canUse(player, i)) {
						activeMagicType = i;
						break;
					}
			} else
				activeMagicType = wind;
			player.getPersistentData().putInt("ixnetix_active_magic_type", activeMagicType);
		}
		// A locked active magic falls back to the lowest unlocked one that Spirit Dive allows, or
		// -1.
		if (!CloverMagicData.isUnlocked(unlockedMask, activeMagicType)) {
			activeMagicType = -1;
			for (int i = 0; i < CloverMagicData.magicTypeCount(); i++)
				if (CloverMagicData.isUnlocked(unlockedMask, i) && CloverSpiritDiveAccess.canUse(player, i)) {
					activeMagicType = i;
					break;
				}
			player.getPersistentData().putInt("ixnetix_active_magic_type", activeMagicType);
		}
		CloverGrimoireSlotHandler.syncActiveGrimoire(player, activeMagicType);
		CloverGrimoireSlotHandler.sync(player);
		updateCurrentMagicVariable(player, activeMagicType);
		PacketDistributor.sendToPlayer(player, new CloverMagicStateSyncPayload(unlockedMask, CloverCopyMagic.copiedTypes(player), activeMagicType, CloverTransformationDiscoveryData.unlockedMaskForClient(player), CloverTransformationDiscoveryData.visibleMask(player), CloverSpellDiscoveryData.visibleMasks(player)));
	}

	/**
	 * Writes the current magic id and spell variable name into the synced player variables that
	 * spell scripts read.
	 */
	public static void updateCurrentSpellVariables(ServerPlayer player, int magicType, int spellIndex) {
		IxnetixModVariables.PlayerVariables variables = (IxnetixModVariables.PlayerVariables) player.getData(IxnetixModVariables.PLAYER_VARIABLES);
		variables.currentmagic = CloverMagicData.magicId(magicType);
		variables.currentspell = CloverMagicData.spellVariableName(magicType, spellIndex);
		variables.markSyncDirty();
	}

	private static void updateCurrentMagicVariable(ServerPlayer player, int magicType) {
		IxnetixModVariables.PlayerVariables variables = (IxnetixModVariables.PlayerVariables) player.getData(IxnetixModVariables.PLAYER_VARIABLES);
		variables.currentmagic = CloverMagicData.magicId(magicType);
		variables.markSyncDirty();
	}

	/**
	 * Builds one flat array per field in magic-then-spell order, so entry n matches the client's
	 * nth spell. Twin Union temporary magics report the union's timers, and active cancelable
	 * spells go out as a bitset.
	 */
	public static void syncSpellCooldowns(ServerPlayer player) {
		BitSet activeSpells = new BitSet();
		int[] ticks = new int[CloverMagicData.totalSpellCount()];
		int[] maxTicks = new int[CloverMagicData.totalSpellCount()];
		int[] levels = new int[CloverMagicData.totalSpellCount()];
		int[] masteryXp = new int[CloverMagicData.totalSpellCount()];
		int[] masteryXpNeeded = new int[CloverMagicData.totalSpellCount()];
		int cursor = 0;
		for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
			for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
				// If magic 0 has 3 spells, magic 1 spell 0 sits at cursor 3.
				ticks[cursor] = CloverTwinUnion.temporaryMagic(magicType) ? CloverTwinUnion.remaining(player, magicType, spell) : remainingSpellTicks(player, magicType, spell);
				maxTicks[cursor] = CloverTwinUnion.temporaryMagic(magicType) ? CloverTwinUnion.cooldown(spell) : spellCooldownMaxTicks(player, magicType, spell, ticks[cursor]);
				levels[cursor] = CloverSpellProgressionData.level(player, magicType, spell);
				masteryXp[cursor] = CloverSpellProgressionData.xp(player, magicType, spell);
				masteryXpNeeded[cursor] = CloverSpellProgressionData.xpNeeded(levels[cursor]);
				if (CloverCancelableSpells.active(player, magicType, spell)) activeSpells.set(cursor);
				cursor++;
			}
		}
		PacketDistributor.sendToPlayer(player, new CloverSpellCooldownSyncPayload(ticks, maxTicks, levels, masteryXp, masteryXpNeeded, activeSpells.toByteArray()));
	}

	/**
	 * Called when a delayed effect ends. It finds the dark magic spell with the given name and, if
	 * a deferred cooldown is stored, restarts that spell's cooldown from now with that value.
	 * Unknown names, offline casters and missing or zero values do nothing.
	 */
	public static void finishDeferredSpellCooldown(ServerLevel level, UUID casterUuid, String spellName) {
		if (level == null || casterUuid == null || spellName == null)
			return;
		ServerPlayer caster = level.getServer().getPlayerList().getPlayer(casterUuid);
		if (caster == null)
			return;
		int magicType = CloverMagicData.findMagicType("dark");
		int spellIndex = -1;
		for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++)
			if (spellName.equals(CloverMagicData.spellName(magicType, spell))) {
				spellIndex = spell;
				break;
			}
		if (spellIndex < 0)
			return;
		CompoundTag data = caster.getPersistentData();
		String deferredKey = deferredCooldownKey(magicType, spellIndex);
		int cooldownTicks = data.getInt(deferredKey);
		if (cooldownTicks <= 0)
			return;
		data.remove(deferredKey);
		setSpellCooldown(caster, magicType, spellIndex, cooldownTicks);
		syncSpellCooldowns(caster);
	}

	/**
	 * Death resets mana and cooldowns through resetAfterDeath.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			resetAfterDeath(player);
	}

    /**
     * Copies origin, magic, pending roll and reroll data from the old player to the new one. Death
     * clones get full mana and no cooldowns; other clones keep mana, regeneration state and every
     * cooldown key.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        cancelPendingSpellCast(player, true);
        cancelActiveSpellCharge(player);
        CompoundTag oldData = event.getOriginal().getPersistentData();
        CompoundTag newData = player.getPersistentData();
        // Fractional drain accumulators from trySpendManaDrain are carried over so partial mana is
        // not lost.
        for (String key : oldData.getAllKeys()) {
            if (key.startsWith("ixnetix_mana_drain_fraction_")) {
                newData.putDouble(key, oldData.getDouble(key));
            }
        }
        newData.putLong("ixnetix_unlocked_magic_mask", CloverMagicData.readMagicMask(oldData));
        copyInt(oldData, newData, "ixnetix_active_magic_type");
        copyBoolean(oldData, newData, "ixnetix_origin_confirmed");
        copyInt(oldData, newData, "ixnetix_race");
        copyInt(oldData, newData, "ixnetix_human_class");
        copyInt(oldData, newData, "ixnetix_hybrid_race_one");
        copyInt(oldData, newData, "ixnetix_hybrid_race_two");
        copyInt(oldData, newData, "ixnetix_hybrid_human_class");
        copyInt(oldData, newData, "ixnetix_pending_origin_race");
        copyInt(oldData, newData, "ixnetix_pending_origin_magic");
        copyInt(oldData, newData, "ixnetix_pending_origin_second_magic");
        copyInt(oldData, newData, "ixnetix_pending_origin_human_class");
        copyInt(oldData, newData, "ixnetix_pending_origin_hybrid_race_one");
        copyInt(oldData, newData, "ixnetix_pending_origin_hybrid_race_two");
        copyInt(oldData, newData, "ixnetix_pending_origin_hybrid_human_class");
        copyInt(oldData, newData, "ixnetix_origin_rerolls_used");
        CloverSpellProgressionData.copyFrom(oldData, player);
        if (event.isWasDeath()) {
            newData.putInt("ixnetix_mana", CloverProgressionData.maxMana(player));
            newData.putInt("ixnetix_mana_regen_tick", 0);
            newData.putDouble("ixnetix_mana_regen_progress", 0.0D);
            clearSpellCooldownData(player);
            CloverSkillCooldownServerHandler.resetAll(player);
            return;
        }
        copyInt(oldData, newData, "ixnetix_mana");
        copyInt(oldData, newData, "ixnetix_mana_regen_tick");
        copyDouble(oldData, newData, "ixnetix_mana_regen_progress");
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            for (int spellIndex = 0; spellIndex < CloverMagicData.spellCount(magicType); spellIndex++) {
                copyLong(oldData, newData, spellCooldownKey(magicType, spellIndex));
                copyInt(oldData, newData, spellCooldownMaxKey(magicType, spellIndex));
                copyInt(oldData, newData, deferredCooldownKey(magicType, spellIndex));
            }
        }
    }

    /**
     * Respawn clears in-memory casting state and resyncs magic, cooldowns and mana.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BLACK_SLASH_BURSTS.remove(player.getUUID());
            cancelPendingSpellCast(player, true);
            cancelActiveSpellCharge(player);
            ensureMana(player);
            syncState(player);
            syncSpellCooldowns(player);
            syncMana(player);
        }
    }

    /**
     * Login clears casting state and the busy dark sword states left from before, refreshes
     * reputation for confirmed origins and syncs. Any pending origin roll is shown 20 ticks later.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BLACK_SLASH_BURSTS.remove(player.getUUID());
            cancelPendingSpellCast(player, true);
            cancelActiveSpellCharge(player);
            CloverIaiSlashServerHandler.cancel(player, false);
            CloverBluntStrikeServerHandler.cancel(player);
            CloverBluntSlashServerHandler.cancel(player);
            CloverDarkBindingServerHandler.cancel(player);
            if (player.getPersistentData().getBoolean("ixnetix_origin_confirmed")) {
                CloverProgressionData.applyStartingReputation(player);
            }
            ensureMana(player);
            syncState(player);
            syncSpellCooldowns(player);
            syncMana(player);
            CloverProgressionServerHandler.sync(player);
            IxnetixMod.queueServerWork(20, () -> sendPendingOriginRoll(player));
        }
    }

    /**
     * Logout cleanup runs without a client sync, since the player is leaving; it keeps the static
     * maps from holding entries for absent players.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BLACK_SLASH_BURSTS.remove(player.getUUID());
            cancelPendingSpellCast(player, false);
            cancelActiveSpellCharge(player);
            CloverIaiSlashServerHandler.cancel(player, false);
            CloverBluntStrikeServerHandler.cancel(player);
            CloverBluntSlashServerHandler.cancel(player);
            CloverDarkBindingServerHandler.cancel(player);
        }
    }

    /**
     * Per-tick upkeep: charge and pending-cast ticks (only when Puppet Bloodflow authorizes them),
     * busy spell states, Black Slash bursts, mana regeneration, the drain from foreign Anti-Magic
     * swords and the periodic cooldown sync.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        CloverPuppetBloodflow.authorized(player, () -> {
            tickActiveSpellCharge(player);
            tickPendingSpellCast(player);
        });
        CloverIaiSlashServerHandler.tick(player);
        CloverBluntStrikeServerHandler.tick(player);
        CloverBluntSlashServerHandler.tick(player);
        tickBlackSlashBurst(player);
        BlackDividerItem.tickPlayerInventory(player);
        // Maximum mana is read before regeneration. A sync goes out when it differs from the
        // stored ixnetix_mana_max_sync value, or when that key is missing.
        int maxManaBeforeTick = CloverProgressionData.maxMana(player);
        boolean manaMaximumChanged = !data.contains("ixnetix_mana_max_sync")
                || data.getInt("ixnetix_mana_max_sync") != maxManaBeforeTick;
        // Survival players do not regenerate while charging.
        if (player.isCreative() || !ACTIVE_SPELL_CHARGES.containsKey(player.getUUID())) {
            regenerateMana(player);
        }
        // regenerateMana may already have called syncMana, which updates the stored maximum; the
        // second test avoids a repeat sync in that case.
        if (manaMaximumChanged && (!data.contains("ixnetix_mana_max_sync")
                || data.getInt("ixnetix_mana_max_sync") != maxManaBeforeTick)) {
            syncMana(player);
        }
        drainForeignAntiMagicWeapons(player);
        // Cooldown timers are resent every 10 ticks.
        int syncTick = data.getInt("ixnetix_spell_cooldown_sync_tick") + 1;
        if (syncTick >= 10) {
            syncSpellCooldowns(player);
            syncTick = 0;
        }
        data.putInt("ixnetix_spell_cooldown_sync_tick", syncTick);
    }

    /**
     * Adds foresight markers for other casters within 64 blocks (4096 squared) in the viewer's
     * level. Charges not yet queued get a Charging label, and pending casts get a countdown label.
     * Markers sit at the mana zone origin, or 1.5 blocks in front of the caster's eyes.
     */
    public static void forecastPending(ServerPlayer viewer, List<CloverForesightPayload.Shape> shapes) {
        for (Map.Entry<UUID, ActiveSpellCharge> entry : ACTIVE_SPELL_CHARGES.entrySet()) {
            ServerPlayer caster = viewer.server.getPlayerList().getPlayer(entry.getKey());
            ActiveSpellCharge charge = entry.getValue();
            if (caster == null
                    || caster == viewer
                    || caster.level() != viewer.level()
                    || !caster.isAlive()
                    || caster.distanceToSqr(viewer) > 4096.0D
                    || PENDING_SPELL_CASTS.containsKey(entry.getKey())) {
                continue;
            }
            CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.forCast(caster);
            Vec3 at = zone.originOr(caster.getEyePosition().add(caster.getLookAngle().scale(1.5D)));
            shapes.add(new CloverForesightPayload.Shape(
                    -1,
                    at,
                    0.55F,
                    false,
                    List.of(),
                    "Charging: " + CloverMagicData.spellName(charge.magicType(), charge.spellIndex())
            ));
        }
        for (Map.Entry<UUID, PendingSpellCast> entry : PENDING_SPELL_CASTS.entrySet()) {
            ServerPlayer caster = viewer.serverLevel().getServer().getPlayerList().getPlayer(entry.getKey());
            PendingSpellCast cast = entry.getValue();
            if (caster == null
                    || !caster.isAlive()
                    || caster.level() != viewer.level()
                    || caster.distanceToSqr(viewer) > 4096.0D) {
                continue;
            }
            long left = cast.completeAt() - viewer.level().getGameTime();
            if (caster == viewer || left < 0L) {
                continue;
            }
            CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.forCast(caster);
            Vec3 origin = zone.originOr(caster.getEyePosition().add(caster.getLookAngle().scale(1.5D)));
            // left / 20 turns ticks into seconds: 30 ticks shows 1.5s.
            String label = CloverMagicData.spellName(cast.magicType(), cast.spellIndex())
                    + " - " + String.format(Locale.ROOT, "%.1fs", left / 20.0D);
            shapes.add(new CloverForesightPayload.Shape(
                    -1,
                    origin,
                    0.55F,
                    false,
                    List.of(),
                    label
            ));
            // Gravity spell 1 adds a 20-block area marker once 8 or fewer ticks remain (left + 12
            // <= 20).
            if ("gravity".equals(CloverMagicData.magicId(cast.magicType()))
                    && cast.spellIndex() == 1
                    && left >= 0L
                    && left + 12L <= 20L) {
                shapes.add(new CloverForesightPayload.Shape(-1, caster.position(), 20.0F, true));
            }
        }
    }

    /**
     * Fires the pending cast once its tick arrives. Until then it shows particles, keeps the
     * slowdown and ticks the Equinox effect. The entry is removed before castSpell runs, so a new
     * charge can start from inside the cast.
     */
    private static void tickPendingSpellCast(ServerPlayer player) {
        if (CloverRestraintGate.blocked(player)) {
            cancelPendingSpellCast(player, true);
            return;
        }
        PendingSpellCast cast = PENDING_SPELL_CASTS.get(player.getUUID());
        if (cast == null) {
            return;
        }
        if (CloverBlackHoleServerHandler.isFrozen(player)) {
            cancelPendingSpellCast(player, true);
            return;
        }
        if (player.serverLevel().getGameTime() < cast.completeAt()) {
            CloverSpellChargeParticles.tick(player, cast.magicType(), cast.outputMultiplier(), true);
            CloverSpellCastingSlowdown.apply(player, cast.baseManaCost() + cast.chargedManaCost(), cast.totalTicks());
            if (isEquinox(cast.magicType(), cast.spellIndex())) {
                CloverEquinoxServerEffects.tick(player);
            }
            return;
        }
        PENDING_SPELL_CASTS.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new CloverSpellCastSyncPayload(false, 0, cast.totalTicks()));
        // Dead or spectating players lose the cast without it running; the client is still told it
        // ended.
        if (player.isAlive() && !player.isSpectator()) {
            castSpell(
                    player,
                    cast.magicType(),
                    cast.spellIndex(),
                    cast.chargeTicks(),
                    cast.baseManaCost(),
                    cast.chargedManaCost(),
                    cast.outputMultiplier(),
                    cast.alternateUse(),
                    cast.fireArray()
            );
        }
        if (CloverFinralFlappingHandler.matches(cast.magicType(), cast.spellIndex())) {
            CloverFinralFlappingHandler.cancelCharge(player);
        }
        if (isEquinox(cast.magicType(), cast.spellIndex())) {
            CloverEquinoxServerEffects.cancel(player);
        }
    }

    /**
     * Cancels the charge if the player is restrained, dead, spectating, frozen or bound, or has
     * not refreshed it in over 5 ticks (last update at 100 and now 106). Otherwise it shows
     * particles and keeps the slowdown.
     */
    private static void tickActiveSpellCharge(ServerPlayer player) {
        if (CloverRestraintGate.blocked(player)) {
            cancelActiveSpellCharge(player);
            return;
        }
        ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.get(player.getUUID());
        if (charge == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (!player.isAlive()
                || player.isSpectator()
                || CloverBlackHoleServerHandler.isFrozen(player)
                || CloverDarkBindingServerHandler.isBound(player)
                || now - charge.lastUpdateTick() > 5L) {
            cancelActiveSpellCharge(player);
            return;
        }

        CloverSpellChargeParticles.tick(player, charge.magicType(), charge.outputMultiplier(), false);
        CloverSpellCastingSlowdown.apply(
                player,
                charge.baseCost() + charge.manaSpent(),
                CloverProgressionData.spellCastTicks(
                        player,
                        CloverMagicData.baseSpellCastTicks(
                                charge.magicType(),
                                charge.spellIndex(),
                                charge.alternateUse()
                        )
                )
        );
    }

    /**
     * Grows or starts the charge for action 0 (starting) or action 1. A new start, a missing
     * charge or a different spell begins again from zero. It takes the smaller of the client's
     * ticks and the ticks actually elapsed, never goes below the accepted charge, withdraws extra
     * mana for each newly reached tick and stores the resulting output multiplier.
     */
    private static void updateActiveSpellCharge(
            ServerPlayer player,
            int magicType,
            int spellIndex,
            int requestedTicks,
            boolean starting
    ) {
        ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.get(player.getUUID());
        if (starting
                || charge == null
                || charge.magicType() != magicType
                || charge.spellIndex() != spellIndex) {
            cancelActiveSpellCharge(player);
            charge = null;
            starting = true;
        }

        // Alternate use is sneak at the start, except for Regalia weapons; later updates keep the
        // original value.
        boolean alternateUse = charge == null
                ? player.isShiftKeyDown() && !CloverRegaliaWeapons.matches(magicType, spellIndex)
                : charge.alternateUse();
        if (!canChargeSpell(player, magicType, spellIndex, starting, alternateUse)) {
            cancelActiveSpellCharge(player);
            return;
        }
        handleSpellSelection(player, magicType, spellIndex);
        ensureMana(player);
        long now = player.serverLevel().getGameTime();
        if (charge == null) {
            int baseCost = adjustedBaseSpellManaCost(player, magicType, spellIndex, alternateUse);
            baseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(player, baseCost);
            // A fresh charge starts at 0 ticks, 0 mana and a 0.75 multiplier.
            charge = new ActiveSpellCharge(
                    magicType,
                    spellIndex,
                    0,
                    0,
                    baseCost,
                    0.75D,
                    now,
                    now,
                    alternateUse
            );
        }

        // Client ticks are clamped to 1..40. The server allows elapsed ticks plus one, capped at
        // 40: a charge started at 100 and updated at 110 allows 11, so a client claim of 30
        // becomes 11, and with 8 already accepted the target is 11.
        int clientTicks = MthClamp(
                requestedTicks,
                1,
                40
        );
        int serverAllowedTicks = Math.min(
                40,
                (int) Math.max(
                        1L,
                        now - charge.startedAtTick() + 1L
                )
        );
        int targetTicks = Math.max(
                charge.chargeTicks(),
                Math.min(clientTicks, serverAllowedTicks)
        );
        // Corpses, sticky salamanders and timed fireballs charge only for count or timing: no
        // extra mana and a fixed 1.0 multiplier. Corpses show the affordable count and cost
        // whenever that count changes.
        boolean raising = CloverOrdinaryCorpses.matches(magicType, spellIndex);
        if (raising || StickySalamanderEntity.matches(magicType, spellIndex) || CloverExplodingFireballHandler.isTimed(magicType, spellIndex)) {
            if (raising && (starting || CloverOrdinaryCorpses.countForCharge(targetTicks) != CloverOrdinaryCorpses.countForCharge(charge.chargeTicks()))) {
                int count = CloverOrdinaryCorpses.affordable(player, CloverOrdinaryCorpses.countForCharge(targetTicks), charge.baseCost());
                player.displayClientMessage(Component.literal("Ordinary Corpses • " + count + " • "
                        + CloverOrdinaryCorpses.groupCost(charge.baseCost(), count) + " mana"), true);
            }
            ACTIVE_SPELL_CHARGES.put(
                    player.getUUID(),
                    new ActiveSpellCharge(
                            magicType,
                            spellIndex,
                            targetTicks,
                            0,
                            charge.baseCost(),
                            1.0D,
                            charge.startedAtTick(),
                            now,
                            charge.alternateUse()
                    )
            );
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Creative or infinite-challenge players charge without limit unless Soul Chain is active.
        boolean unlimitedMana = (player.isCreative() || CloverChallengeRules.infinite(player))
                && !CloverSoulChainHandler.active(player);
        // The extra mana budget is what is already spent plus natural mana beyond the base cost,
        // so the base stays reserved for the cast.
        int maximumExtraMana = unlimitedMana
                ? Integer.MAX_VALUE
                : charge.manaSpent() + Math.max(0, CloverNaturalMana.total(player) - charge.baseCost());
        int affordableTicks = charge.chargeTicks();
        // Steps one tick at a time from the accepted charge and stops at the first tick whose
        // total extra cost exceeds the budget, or, for Purgatory, whose multiplier would pass 3.0.
        for (int tick = charge.chargeTicks() + 1; tick <= targetTicks; tick++) {
            if (isCalidusBrachiumPurgatory(magicType, spellIndex) && CloverProgressionData.spellChargeMultiplierForTicks(player, tick, 40) > 3.0D) {
                break;
            }
            int desiredExtraMana = CloverProgressionData.spellChargeExtraMana(
                    player,
                    charge.baseCost(),
                    Integer.MAX_VALUE,
                    tick,
                    40
            );
            if (desiredExtraMana > maximumExtraMana) {
                break;
            }
            affordableTicks = tick;
        }
        int totalManaSpent = CloverProgressionData.spellChargeExtraMana(
                player,
                charge.baseCost(),
                Integer.MAX_VALUE,
                affordableTicks,
                40
        );
        // spellChargeExtraMana gives a running total, so only the difference from what was already
        // withdrawn is taken now.
        int newlySpentMana = Math.max(0, totalManaSpent - charge.manaSpent());
        if (newlySpentMana > 0 && !unlimitedMana) {
            data.putInt(
                    "ixnetix_mana",
                    data.getInt("ixnetix_mana") - CloverNaturalMana.withdrawForSpell(player, newlySpentMana)
            );
            syncMana(player);
        }
        // The multiplier for the affordable ticks is stored with the charge and later becomes the
        // cast's output.
        double outputMultiplier = CloverProgressionData.spellChargeMultiplierForTicks(
                player,
                affordableTicks,
                40
        );
        ACTIVE_SPELL_CHARGES.put(
                player.getUUID(),
                new ActiveSpellCharge(
                        magicType,
                        spellIndex,
                        affordableTicks,
                        totalManaSpent,
                        charge.baseCost(),
                        outputMultiplier,
                        charge.startedAtTick(),
                        now,
                        charge.alternateUse()
                )
        );
        // Charge-progress hooks for spells with their own visuals; the bow begins aiming on every
        // accepted update.
        if (CloverMagicData.isMagicBullet(magicType, spellIndex)) {
            CloverMagicBulletHandler.charging(player, magicType, (float) outputMultiplier);
        }
        if (CloverFinralFlappingHandler.matches(magicType, spellIndex)) {
            CloverFinralFlappingHandler.charging(player, affordableTicks);
        }
        if (CloverSpatialErasure.barrage(magicType, spellIndex)) {
            CloverSpatialErasure.charging(player, affordableTicks);
        }
        if (CloverSpatialErasure.destruction(magicType, spellIndex)) {
            CloverSpatialErasure.chargeDestruction(player, affordableTicks, (float) outputMultiplier);
        }
        if (isGaleWhiteBow(magicType, spellIndex)) {
            CloverGaleWhiteBowServerHandler.beginAim(player);
        }
    }

    /**
     * Shorthand that does not let owned transformations bypass the Valkyrie rule.
     */
    public static boolean canChargeSpell(
            ServerPlayer player,
            int magicType,
            int spellIndex,
            boolean showMessage,
            boolean alternateUse
    ) {
        return canChargeSpell(player, magicType, spellIndex, showMessage, alternateUse, false);
    }

    /**
     * Checks whether a spell may start charging or casting now, showing a reason when sendAction
     * is true. Order matters: Final Slash uses only its own test, an active Valkyrie is always
     * allowed, and most prepare checks run before the mana test. Creative players skip mana, and
     * so do infinite challenge players.
     */
    public static boolean canChargeSpell(ServerPlayer player, int magicType, int spellIndex, boolean sendAction, boolean alternateUse, boolean allowOwnedTransformation) {
        if (CloverTravellingArrow.active(player)) return false;
        if (CloverTravellingArrow.matches(magicType, spellIndex) && !CloverTravellingArrow.canStart(player, sendAction)) return false;
        if (CloverCopyMagic.blocksSpell(player, magicType, spellIndex)) return false;
        if (CloverMagicData.isValkyrieSpear(magicType, spellIndex) && !CloverValkyrieSpearServerHandler.allowed(player)) {
            if (sendAction) player.displayClientMessage(Component.literal("Transform into Valkyrie Dress or Dragon Form first"), true);
            return false;
        }
        if (CloverMagicData.isFinalSlash(magicType, spellIndex)) return CloverFinalSlashLastStand.canCast(player);
        if (CloverFinalSlashLastStand.active(player)) return false;
        if (CloverValkyrieHandler.matches(magicType, spellIndex) && !allowOwnedTransformation) return false;
        if (CloverValkyrieHandler.matches(magicType, spellIndex) && CloverValkyrieHandler.active(player)) return true;
        if (!CloverSpiritDiveAccess.canUse(player, magicType)) return false;
        if (CloverBlackCrescentHandler.matches(magicType, spellIndex) && !CloverBlackCrescentHandler.eligible(player, sendAction)) return false;
        if (CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex) && !CloverBlackTornadoFangServerHandler.eligible(player, sendAction)) return false;
        if (CloverBlackWindShowerHandler.matches(magicType, spellIndex) && !CloverBlackWindShowerHandler.eligible(player, sendAction)) return false;
        if (CloverSecondSightHandler.active(player) || CloverNachtDevilHandler.paralyzed(player) || CloverBlackHoleServerHandler.isFrozen(player) || !player.isAlive() || player.isSpectator()) return false;
        if (CloverDarkBindingServerHandler.isBound(player)) {
            if (sendAction) player.displayClientMessage(Component.literal(CloverDancingDoll.controlled(player) ? "Dancing Doll prevents magic"
                    : CloverArrestingDarkWeave.bound(player) ? "Thread web prevents magic"
                    : CloverFlameRopeHandler.isBound(player) ? "Flame Rope prevents magic"
                    : "Dark Binding prevents magic"), true);
            return false;
        }
        if (PENDING_SPELL_CASTS.containsKey(player.getUUID()) || CloverIaiSlashServerHandler.isBusy(player) || CloverBluntStrikeServerHandler.isBusy(player) || CloverBlackMeteoriteServerHandler.isActive(player) || CloverBullThrustServerHandler.isActive(player)) {
            if (sendAction) player.displayClientMessage(Component.literal("A spell is already active"), true);
            return false;
        }
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount() || spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) return false;
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(player), magicType)) {
            if (sendAction) player.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
            return false;
        }
        // Parsed as (allowOwnedTransformation && Valkyrie) ? !unlocked : !canUseSpell, so an
        // owned-transformation Valkyrie checks the transformation unlock and everything else
        // checks spell discovery.
        if (allowOwnedTransformation && CloverValkyrieHandler.matches(magicType, spellIndex) ? !CloverValkyrieHandler.unlocked(player) :
                !CloverSpellDiscoveryData.canUseSpell(player, magicType, spellIndex, sendAction)) return false;
        if (activeMagicType(player) != magicType && !(allowOwnedTransformation && CloverValkyrieHandler.matches(magicType, spellIndex))) {
            if (sendAction) player.displayClientMessage(Component.literal("Equip " + CloverMagicData.magicName(magicType) + " first"), true);
            return false;
        }
        // On cooldown, the message comes from checkSpellReady, which also resyncs the timers.
        if (remainingSpellTicks(player, magicType, spellIndex) > 0) {
            if (sendAction) checkSpellReady(player, magicType, spellIndex);
            return false;
        }
        if (!hasRequiredSpellWeapon(player, magicType, spellIndex, sendAction)) return false;
        if (CloverDragonVortexHandler.matches(magicType, spellIndex) && !CloverDragonVortexHandler.prepare(player, sendAction)) return false;
        if (CloverDragonTailHandler.matches(magicType, spellIndex) && !CloverDragonTailHandler.prepare(player, sendAction)) return false;
        if (CloverLifebloodScythe.matches(magicType, spellIndex) && !CloverLifebloodScythe.prepare(player, sendAction)) return false;
        if ((CloverLemielLightSword.judgmentBlade(magicType, spellIndex) || (alternateUse && CloverLemielLightSword.matches(magicType, spellIndex))) && !CloverLemielLightSword.prepare(player, sendAction)) return false;
        if (CloverPuppetBloodflow.matches(magicType, spellIndex) && !CloverPuppetBloodflow.active(player) && CloverPuppetBloodflow.prepare(player, sendAction) == null) return false;
        if (CloverMirrorsShift.matches(magicType, spellIndex) && !CloverMirrorsShift.prepare(player, sendAction)) return false;
        if (CloverDoubleReflectRefrain.matches(magicType, spellIndex) && !CloverDoubleReflectRefrain.prepare(player, sendAction)) return false;
        if (CloverLargeReflectRefrain.matches(magicType, spellIndex) && !CloverLargeReflectRefrain.prepare(player, sendAction)) return false;
        if (CloverReflectRefrain.matches(magicType, spellIndex) && !CloverReflectRefrain.prepare(player, sendAction)) return false;
        if (CloverMirrorsBrigade.matches(magicType, spellIndex) && !CloverMirrorsBrigade.prepare(player, sendAction)) return false;
        if (CloverFullReflection.matches(magicType, spellIndex) && !CloverFullReflection.prepare(player, sendAction)) return false;
        if (CloverRealDouble.matches(magicType, spellIndex) && !CloverRealDouble.prepare(player, sendAction)) return false;
        if (CloverLargeReflectRay.matches(magicType, spellIndex) && !CloverLargeReflectRay.prepare(player, sendAction)) return false;
        if (CloverRedThreadOfFate.matches(magicType, spellIndex) && !CloverRedThreadOfFate.prepare(player, sendAction)) return false;
        if (CloverDancingDoll.matches(magicType, spellIndex) && !CloverDancingDoll.prepare(player, sendAction)) return false;
        if (CloverArrestingDarkWeave.matches(magicType, spellIndex) && !CloverArrestingDarkWeave.prepare(player, alternateUse, 1f, sendAction)) return false;
        if (CloverSalamanderClaw.matches(magicType, spellIndex) && !CloverSalamanderClaw.prepare(player, sendAction)) return false;
        if (CloverSalamanderBreath.matches(magicType, spellIndex) && !CloverSalamanderBreath.prepare(player, sendAction)) return false;
        if (CloverReflectRay.matches(magicType, spellIndex) && !CloverReflectRay.prepare(player, sendAction)) return false;

        ensureMana(player);
        int baseCost = adjustedBaseSpellManaCost(player, magicType, spellIndex, alternateUse);
        baseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(player, baseCost);
        // Creative returns before the mana test. Other players need natural mana of at least the
        // scaled base cost, though the message shows only the stored personal mana.
        if (player.isCreative()) return true;
        if (!CloverChallengeRules.infinite(player) && CloverNaturalMana.total(player) < baseCost) {
            // The message shows the stored "ixnetix_mana" value alongside the computed cost.
            if (sendAction) player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + ": " + player.getPersistentData().getInt("ixnetix_mana") + "/" + baseCost), true);
            return false;
        }
        return true;
    }

    /**
     * Scaled base cost. Blackout and Red Thread stay free at a base of 0 instead of going through
     * spellManaCost.
     */
    private static int adjustedBaseSpellManaCost(ServerPlayer p, int magic, int spell, boolean alternate) {
        int base = baseSpellManaCost(p, magic, spell, alternate);
        if (base == 0 && (CloverBlackout.matches(magic, spell) || CloverRedThreadOfFate.matches(magic, spell)))
            return 0;
        return CloverProgressionData.spellManaCost(p, base);
    }

    /**
     * Red Thread costs 600, or 0 in alternate use. Purgatory during Mana Zone release costs half
     * again, rounded up, so 101 becomes 152. Bull Thrust with both swords is a flat 750.
     */
    private static int baseSpellManaCost(ServerPlayer player, int magicType, int spellIndex, boolean alternateUse) {
        int cost = CloverMagicData.baseSpellManaCost(magicType, spellIndex, alternateUse);
        if (CloverRedThreadOfFate.matches(magicType, spellIndex))
            cost = alternateUse ? 0 : 600;
        if (CloverManaZoneRelease.active(player) && isCalidusBrachiumPurgatory(magicType, spellIndex))
            cost = (int) Math.ceil(cost * 1.5D);
        if ("anti_magic".equals(CloverMagicData.magicId(magicType)) && "Bull Thrust".equals(CloverMagicData.spellName(magicType, spellIndex)) && hasBothBullThrustSwords(player)) {
            return 750;
        }
        return cost;
    }

    /**
     * True for Demon-Slayer in one hand and Demon Dweller in the other, either way round.
     */
    private static boolean hasBothBullThrustSwords(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return (main.is(IxnetixModItems.DEMON_SLAYER.get()) && off.is(IxnetixModItems.DEMON_DWELLER.get()))
                || (main.is(IxnetixModItems.DEMON_DWELLER.get()) && off.is(IxnetixModItems.DEMON_SLAYER.get()));
    }

    /**
     * True while either a charge or a pending cast exists for the player.
     */
    public static boolean chargingOrCasting(ServerPlayer p) {
        return ACTIVE_SPELL_CHARGES.containsKey(p.getUUID()) || PENDING_SPELL_CASTS.containsKey(p.getUUID());
    }

    /**
     * Drops the charge and tears down its visuals. Mana already withdrawn for the charge is not
     * given back here.
     */
    public static void cancelActiveSpellCharge(ServerPlayer player) {
        CloverFinralFlappingHandler.cancelCharge(player);
        ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.remove(player.getUUID());
        if (charge != null && isCalidusBrachiumPunch(charge.magicType(), charge.spellIndex()))
            CloverCalidusBrachiumServerHandler.cancelChargeVisual(player);
        if (charge != null && isChronoAnastasis(charge.magicType(), charge.spellIndex()))
            CloverChronoAnastasisServerHandler.cancelCastingVisual(player);
        if (charge != null && isGaleWhiteBow(charge.magicType(), charge.spellIndex()))
            CloverGaleWhiteBowServerHandler.cancelAim(player);
    }

    /**
     * The spell predicates match by magic id and exact spell name, so renaming a spell in
     * CloverMagicData changes which branch it takes. Dimension Slash covers the Equinox form too.
     */
    private static boolean isDimensionSlash(int magicType, int spellIndex) {
        if (!"dark".equals(CloverMagicData.magicId(magicType))) return false;
        String spellName = CloverMagicData.spellName(magicType, spellIndex);
        return "Dark Cloaked Dimension Slash".equals(spellName)
                || "Dark Cloaked Dimension Slash: Equinox".equals(spellName);
    }

    private static boolean isInfiniteSlashEquinox(int magicType, int spellIndex) {
        return "anti_magic".equals(CloverMagicData.magicId(magicType))
                && "Infinite Slash Equinox".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Only the Equinox form; isDimensionSlash is also true for it.
     */
    private static boolean isEquinox(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Dimension Slash: Equinox".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isDeathThrust(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Death Thrust".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Also covers the Deep Black Blade; isDeepBlackBlade tells the two apart.
     */
    private static boolean isBlackBlade(int magicType, int spellIndex) {
        if (!"dark".equals(CloverMagicData.magicId(magicType))) return false;
        String spellName = CloverMagicData.spellName(magicType, spellIndex);
        return "Dark Cloaked Black Blade".equals(spellName)
                || "Dark Cloaked Deep Black Blade".equals(spellName);
    }

    private static boolean isDeepBlackBlade(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Deep Black Blade".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightlessSlash(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Lightless Slash".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isBlackSlash(int magicType, int spellIndex) {
        return "anti_magic".equals(CloverMagicData.magicId(magicType))
                && "Black Slash".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightlessBladeStorm(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Lightless Blade Storm".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isToweringTornado(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Towering Tornado".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isSwiftWhiteHawk(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Swift White Hawk".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Includes the black wind variant; CloverBlackWindShowerHandler.matches later picks which
     * handler casts.
     */
    private static boolean isWindBladesShower(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && ("Wind Blades Shower".equals(CloverMagicData.spellName(magicType, spellIndex))
                || CloverBlackWindShowerHandler.matches(magicType, spellIndex));
    }

    /**
     * Includes Black Crescent, which executeCast gives higher base damage and black wind.
     */
    private static boolean isCrescentKamaitachi(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && ("Crescent Kamaitachi".equals(CloverMagicData.spellName(magicType, spellIndex))
                || CloverBlackCrescentHandler.matches(magicType, spellIndex));
    }

    /**
     * Includes the black variant, cast by its own handler with the charge multiplier.
     */
    private static boolean isTornadoFang(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && ("Tornado Fang".equals(CloverMagicData.spellName(magicType, spellIndex))
                || CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex));
    }

    private static boolean isGaleWhiteBow(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Gale White Bow".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isWindTrident(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Wind Trident".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isHeavenlyWindArk(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Heavenly Wind Ark".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightSwordsOfJudgement(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Light Swords of Judgement".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isHeavenSplittingFlash(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Heaven-Splitting Flash".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightShaftOfDivinePunishment(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Light Shaft of Divine Punishment".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isArrowsOfJudgment(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Arrows of Judgment".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isHealingRayOfLight(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Healing Ray of Light".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isBrightJudgmentWhip(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Bright Judgment Whip".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isFlashOfLight(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Flash of Light".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    static boolean isThunderGodBoots(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunder God's Boots".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isThunderclapCrumblingOrb(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunderclap Crumbling Orb".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isThunderFiend(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunder Fiend".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isKeraunos(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Keraunos".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isCalidusBrachium(int magicType, int spellIndex) {
        return "fire_mereoleona".equals(CloverMagicData.magicId(magicType))
                && "Calidus Brachium".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isCalidusBrachiumBarrage(int magicType, int spellIndex) {
        return "fire_mereoleona".equals(CloverMagicData.magicId(magicType))
                && "Calidus Brachium Barrage".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isCalidusBrachiumPurgatory(int magicType, int spellIndex) {
        return "fire_mereoleona".equals(CloverMagicData.magicId(magicType))
                && "Calidus Brachium Purgatory".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Spells that show the Calidus Brachium charge visual: the punch, the barrage and every spell
     * that requires Hellfire.
     */
    private static boolean isCalidusBrachiumPunch(int magicType, int spellIndex) {
        return isCalidusBrachium(magicType, spellIndex)
                || isCalidusBrachiumBarrage(magicType, spellIndex)
                || CloverMagicData.requiresHellfire(magicType, spellIndex);
    }

    static boolean isThunderGodGloves(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunder God's Gloves".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isChronoStasis(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Chrono Stasis".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isChronoStasisGrigora(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Chrono Stasis Grigora".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isChronoAnastasis(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Chrono Anastasis".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isTimeReversal(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Time Reversal".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

	private static boolean isChronoProjectile(int type, int spell) {
		return "time_julius".equals(CloverMagicData.magicId(type)) && "Chrono Projectile".equals(CloverMagicData.spellName(type, spell));
	}

	/**
	 * Mana method applies to every active magic except Anti-Magic.
	 */
	private static boolean manaMethodModeSupportsSpell(final ServerPlayer player, final int type, final int spell) {
		return CloverSkillCooldownServerHandler.isManaMethodActive(player) && !"anti_magic".equals(CloverMagicData.magicId(type));
	}

	private static boolean isIaiSlash(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Cloaked Iai Slash".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBluntStrike(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Cloaked Lightless Blunt Strike".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBluntSlash(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Cloaked Black Blade Blunt Slash".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isDarkBinding(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Binding".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackHole(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Black Hole".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackCocoon(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Black Cocoon".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackMoon(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Black Moon".equals(CloverMagicData.spellName(type, spell));
	}

	/**
	 * Covers Yuno's meteorite as well as the Anti-Magic Black Meteorite.
	 */
	private static boolean isBlackMeteorite(int type, int spell) {
		return CloverMagicData.isYunoMeteorite(type, spell)
				|| "anti_magic".equals(CloverMagicData.magicId(type)) && "Black Meteorite".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBullThrust(int type, int spell) {
		return "anti_magic".equals(CloverMagicData.magicId(type)) && "Bull Thrust".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackDivider(int type, int spell) {
		return "anti_magic".equals(CloverMagicData.magicId(type)) && "Black Divider".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean requiresHeldWeapon(int magicType, int spellIndex) {
		return CloverMagicData.requiresHeldWeapon(magicType, spellIndex);
	}

	/**
	 * Weapon check for spells. Conquering Eon and Death Scythe spells have their own tests.
	 * Anti-Magic spells need a specific sword in the main hand, and Black Divider also needs an
	 * active transformation. Other magic accepts any main-hand item tagged ixnetix:weapons.
	 */
	private static boolean hasRequiredSpellWeapon(ServerPlayer player, int magicType, int spellIndex, boolean notify) {
		if (CloverConqueringEon.matches(magicType, spellIndex)) {
			return CloverConqueringEon.checkSword(player, notify);
		}
		if (CloverMagicData.requiresDeathScythe(magicType, spellIndex)) {
			final boolean held = CloverMagicData.holdsDeathScythe(player);
			if (!held && notify) {
				player.displayClientMessage(Component.literal("Hold a Death Scythe in either hand to cast this spell"), true);
			}
			return held;
		}
		if (!requiresHeldWeapon(magicType, spellIndex)) {
			return true;
		}
		final ItemStack heldStack = player.getMainHandItem();
		final String spellName = CloverMagicData.spellName(magicType, spellIndex);
		if ("anti_magic".equals(CloverMagicData.magicId(magicType))) {
			final boolean validWeapon = switch (spellName) {
				case "Bull Thrust" -> heldStack.is(IxnetixModItems.DEMON_SLAYER.get())
						|| heldStack.is(IxnetixModItems.DEMON_DWELLER.get());
				case "Black Meteorite" -> heldStack.is(IxnetixModItems.DEMON_SLAYER.get());
				case "Black Divider" -> heldStack.is(IxnetixModItems.DEMON_SLAYER.get())
						|| heldStack.is(IxnetixModItems.BLACK_DIVIDER.get());
				case "Black Slash" -> heldStack.is(IxnetixModItems.DEMON_DWELLER.get());
				// Both Infinite Slash forms need the Demon Slasher; unlisted Anti-Magic spells
				// pass.
				case "Infinite Slash", "Infinite Slash Equinox" -> heldStack.is(IxnetixModItems.DEMON_SLASHER.get());
				default -> true;
			};
			if (validWeapon && "Black Divider".equals(spellName)
					&& CloverTransformationServerHandler.activeTransformationId(player) < 0) {
				if (notify) {
					player.displayClientMessage(Component.literal("Black Divider requires an active Anti-Magic transformation"), true);
				}
				return false;
			}
			if (validWeapon) {
				return true;
			}
			if (notify) {
				final String requirement = switch (spellName) {
					case "Bull Thrust" -> "Demon-Slayer Sword or Demon Dweller";
					case "Black Meteorite" -> "Demon-Slayer Sword";
					case "Black Divider" -> "Demon-Slayer Sword";
					case "Black Slash" -> "Demon Dweller";
					case "Infinite Slash", "Infinite Slash Equinox" -> "Demon Slasher Katana";
					default -> "the required weapon";
				};
				player.displayClientMessage(Component.literal("Hold " + requirement + " to cast " + spellName), true);
			}
			return false;
		}
		// Outside anti_magic, any item in the ixnetix:weapons tag satisfies a weapon-requiring
		// spell.
		if (!heldStack.isEmpty() && heldStack.is(DARK_WEAPONS)) {
			return true;
		}
		if (notify) {
			player.displayClientMessage(Component.literal("Hold a weapon to cast " + CloverMagicData.spellName(magicType, spellIndex)), true);
		}
		return false;
	}

	/**
	 * Dark weapon speed for the active magic times the mana method projectile speed.
	 */
	private static float darkProjectileSpeedMultiplier(final ServerPlayer player) {
		return (float) (CloverProjectileStats.darkWeaponSpeedMultiplier(
				player,
				activeMagicType(player)
		) * CloverSkillCooldownServerHandler.manaMethodProjectileSpeedMultiplier(player));
	}

	/**
	 * Sends one shake payload to each player within radius of the position, comparing squared
	 * distances; radius 96 accepts squared distances up to 9216.
	 */
	public static void sendSpellScreenShake(
			final ServerLevel level,
			final Vec3 position,
			final float radius,
			final int ticks,
			final float intensity,
			final int interval
	) {
		final double radiusSq = radius * radius;
		final CloverSpellScreenShakePayload payload = new CloverSpellScreenShakePayload(
				position.x,
				position.y,
				position.z,
				radius,
				ticks,
				intensity,
				interval
		);
		for (final ServerPlayer spectator : level.players()) {
			if (spectator.distanceToSqr(position) <= radiusSq) {
				PacketDistributor.sendToPlayer(spectator, payload, new CustomPacketPayload[0]);
			}
		}
	}

	/**
	 * Ink particles rising around the feet. tickCount & 1 skips odd ticks, halving the rate.
	 */
	private static void spawnDimensionSlashCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		for (int particle = 0; particle < 6; particle++) {
			final double radius = 0.18 + player.getRandom().nextDouble() * 0.72;
			final double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			final double x = player.getX() + Math.cos(angle) * radius;
			final double z = player.getZ() + Math.sin(angle) * radius;
			final double rise = 0.06 + player.getRandom().nextDouble() * 0.11;
			level.sendParticles(ParticleTypes.SQUID_INK, x, player.getY() + 0.08, z, 0, 0.0, rise, 0.0, 1.0);
		}
	}

	/**
	 * Cloud particles drawn inward toward a point in front of the eyes on even ticks, with extra
	 * poof on every fourth tick.
	 */
	private static void spawnDeathThrustCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 look = player.getLookAngle();
		final Vec3 focus = player.getEyePosition().subtract(0.0, 0.18, 0.0).add(look.scale(1.15));
		for (int particle = 0; particle < 2; particle++) {
			final double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			final double radius = 0.32 + player.getRandom().nextDouble() * 0.72;
			final double x = focus.x + Math.cos(angle) * radius;
			final double y = focus.y + (player.getRandom().nextDouble() - 0.5) * 1.2;
			final double z = focus.z + Math.sin(angle) * radius;
			level.sendParticles(ParticleTypes.CLOUD, x, y, z, 0, (focus.x - x) * 0.11, (focus.y - y) * 0.11, (focus.z - z) * 0.11, 1.0);
			if ((player.tickCount & 3) == 0) {
				level.sendParticles(ParticleTypes.POOF, x, y, z, 0, (focus.x - x) * 0.075, (focus.y - y) * 0.075, (focus.z - z) * 0.075, 1.0);
			}
		}
	}

	/**
	 * Ink and smoke near a point ahead of the chest, drifting back against the look direction on
	 * even ticks.
	 */
	private static void spawnLightlessSlashCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 look = player.getLookAngle();
		final Vec3 focus = player.getEyePosition().subtract(0.0, 0.22, 0.0).add(look.scale(0.9));
		for (int index = 0; index < 3; index++) {
			final double spread = player.getRandom().nextDouble() * 0.42;
			final double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			final double x = focus.x + Math.cos(angle) * spread;
			final double y = focus.y + (player.getRandom().nextDouble() - 0.5) * 0.75;
			final double z = focus.z + Math.sin(angle) * spread;
			level.sendParticles(
					ParticleTypes.SQUID_INK,
					x,
					y,
					z,
					0,
					-look.x * 0.025,
					0.015 - look.y * 0.025,
					-look.z * 0.025,
					1.0
			);
			level.sendParticles(
					ParticleTypes.SMOKE,
					x,
					y,
					z,
					0,
					-look.x * 0.04,
					0.02 - look.y * 0.04,
					-look.z * 0.04,
					1.0
			);
		}
	}

	/**
	 * Eight points on a rotating ring. Dark wind uses black dust and no clouds; light wind uses
	 * white dust, with clouds on half the points (index & 2 == 0 picks 0, 1, 4 and 5).
	 */
	private static void spawnWindCastParticles(final ServerPlayer player, final boolean dark) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 look = player.getLookAngle();
		final Vec3 focus = player.getEyePosition().subtract(0.0, 0.15, 0.0).add(look.scale(0.95));
		for (int index = 0; index < 8; index++) {
			// The ring angle advances 0.34 per tick and the points sit 45 degrees apart (PI *
			// 0.25).
			final double angle = player.tickCount * 0.34 + index * Math.PI * 0.25;
			final double radius = 0.32 + (index % 3) * 0.18;
			final double x = focus.x + Math.cos(angle) * radius;
			final double y = focus.y + ((index % 4) - 1.5) * 0.22;
			final double z = focus.z + Math.sin(angle) * radius;
			final Vec3 velocity = focus.subtract(x, y, z).scale(0.055).subtract(look.scale(0.018));
			level.sendParticles(
					dark ? new DustParticleOptions(new Vector3f(0.0F, 0.0F, 0.0F), 1.25F) : WHITE_WIND_CAST_DUST,
					x,
					y,
					z,
					0,
					velocity.x,
					velocity.y,
					velocity.z,
					1.0
			);
			if (!dark && (index & 2) == 0) {
				level.sendParticles(
						ParticleTypes.CLOUD,
						x,
						y,
						z,
						0,
						velocity.x * 0.75,
						velocity.y * 0.75,
						velocity.z * 0.75,
						1.0
				);
			}
		}
	}

	/**
	 * Three gold dust points 120 degrees apart orbit 1.25 blocks ahead of the eyes, with an end
	 * rod every fourth tick.
	 */
	private static void spawnLightCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 focus = player.getEyePosition().add(player.getLookAngle().scale(1.25));
		for (int index = 0; index < 3; index++) {
			final double angle = player.tickCount * 0.38 + index * Math.PI * 2.0 / 3.0;
			final double radius = 0.22 + (index & 1) * 0.14;
			final double x = focus.x + Math.cos(angle) * radius;
			final double y = focus.y + Math.sin(angle * 1.7) * 0.25;
			final double z = focus.z + Math.sin(angle) * radius;
			final Vec3 velocity = focus.subtract(x, y, z).scale(0.07);
			level.sendParticles(GOLD_LIGHT_CAST_DUST, x, y, z, 0, velocity.x, velocity.y, velocity.z, 1.0);
			if (index == 0 && (player.tickCount & 3) == 0) {
				level.sendParticles(
						ParticleTypes.END_ROD,
						x,
						y,
						z,
						0,
						velocity.x * 0.55,
						velocity.y * 0.55,
						velocity.z * 0.55,
						1.0
				);
			}
		}
	}

	/**
	 * Particles along a line at the right hip, gathering toward it. The look is flattened to
	 * horizontal and falls back to +Z when looking straight up or down, so the cross product stays
	 * defined.
	 */
	private static void spawnIaiSlashCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
		if (look.lengthSqr() < 1.0E-6) {
			look = new Vec3(0.0, 0.0, 1.0);
		}
		look = look.normalize();
		final Vec3 rightHand = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
		final Vec3 focus = player.position()
				.add(0.0, player.getBbHeight() * 0.55, 0.0)
				.add(rightHand.scale(0.50));
		for (int index = 0; index < 3; index++) {
			final Vec3 position = focus
					.add(rightHand.scale((player.getRandom().nextDouble() - 0.5) * 0.70))
					.add(0.0, (player.getRandom().nextDouble() - 0.5) * 1.0, 0.0);
			final Vec3 velocity = focus.subtract(position).scale(0.075);
			level.sendParticles(
					index == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE,
					position.x,
					position.y,
					position.z,
					0,
					velocity.x,
					velocity.y,
					velocity.z,
					1.0
			);
		}
	}

	/**
	 * Removes the pending cast and undoes that spell's wind-up effects. Some cancels run whatever
	 * the cast was; the rest run only for the matching spell. syncClient tells the client the cast
	 * stopped, with 20 as the total when there was no cast.
	 */
	private static void cancelPendingSpellCast(ServerPlayer player, boolean syncClient) {
		CloverSalamanderClaw.cancelWindup(player);
		CloverSalamanderBreath.cancelWindup(player);
		CloverFinralFlappingHandler.cancelCharge(player);
		final PendingSpellCast cancelled = PENDING_SPELL_CASTS.remove(player.getUUID());
		if (cancelled != null && (
				CloverChimerasRoar.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverHydrasRegrowth.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverDemonPorcupinesStingers.matches(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverDemonBeastCasting.clear(player);
		}
		CloverDemonPorcupinesStingers.cancelWindup(player);
		CloverMirrorsBrigade.cancelWindup(player);
		CloverFullReflection.cancelWindup(player);
		if (cancelled != null && (
				CloverReflectRay.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverLargeReflectRay.matches(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverReflectRay.cancelWindup(player);
		}
		if (cancelled != null && (
				CloverReflectRefrain.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverDoubleReflectRefrain.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverLargeReflectRefrain.matches(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverReflectRefrain.cancelWindup(player);
		}
		if (cancelled != null && CloverMirrorsShift.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverMirrorsShift.cancelWindup(player);
		}
		if (cancelled != null && isCalidusBrachiumPunch(cancelled.magicType(), cancelled.spellIndex())) {
			CloverCalidusBrachiumServerHandler.cancelChargeVisual(player);
		}
		if (cancelled != null && isGaleWhiteBow(cancelled.magicType(), cancelled.spellIndex())) {
			CloverGaleWhiteBowServerHandler.cancelAim(player);
		}
		if (cancelled != null && isLightSwordsOfJudgement(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLightSwordsJudgementServerHandler.cancelCasting(player);
		}
		if (cancelled != null && (
				isLightShaftOfDivinePunishment(cancelled.magicType(), cancelled.spellIndex())
						|| isArrowsOfJudgment(cancelled.magicType(), cancelled.spellIndex())
						|| isBrightJudgmentWhip(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverLightSpellServerHandler.cancelLightCasting(player);
		}
		if (cancelled != null && isKeraunos(cancelled.magicType(), cancelled.spellIndex())) {
			CloverKeraunosServerHandler.cancelCasting(player);
		}
		if (cancelled != null && CloverConqueringEon.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverConqueringEon.windup(player, 0, 1.0);
		}
		if (cancelled != null && cancelled.fireArray() != null) {
			cancelled.fireArray().windup(player, 0);
		}
		if (cancelled != null && CloverWildBurstingFlame.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverWildBurstingFlame.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverSpiralFlame.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverSpiralFlame.windup(player, 0, 1.0, cancelled.chargeTicks());
		}
		if (cancelled != null && CloverLeoRugiens.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLeoRugiens.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverLionsRay.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLampOfAvior.windup(player, 0, 1.0, 10);
		}
		if (cancelled != null && CloverSolLinea.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverSolLinea.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverLampOfAvior.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLampOfAvior.cancelWindup(player);
		}
		if (cancelled != null && CloverAviorGloria.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverAviorGloria.cancel(player);
		}
		if (cancelled != null && !cancelled.alternateUse()
				&& CloverLemielLightSword.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLemielLightSword.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverTravellingArrow.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverTravellingArrow.windup(player, 0, 1.0);
		}
		CloverEquinoxServerEffects.cancel(player);
		if (syncClient) {
			PacketDistributor.sendToPlayer(player, new CloverSpellCastSyncPayload(false, 0, cancelled == null ? 20 : cancelled.totalTicks()),
					new CustomPacketPayload[0]);
		}
	}

	/**
	 * Binding cancels both the pending cast and the charge, with a client sync.
	 */
	public static void cancelPendingCastForBinding(ServerPlayer player) {
		cancelPendingSpellCast(player, true);
		cancelActiveSpellCharge(player);
	}

	/**
	 * Stored mask limited to magic enabled for the release.
	 */
	private static long unlockedMask(ServerPlayer player) {
		return CloverMagicData.readMagicMask(player.getPersistentData()) & CloverMagicData.RELEASE_MAGIC_MASK;
	}

	/**
	 * Mask used for permission checks: release-enabled stored magic, copied magic, and the
	 * mythical bit while Evil Eye grants beast spells. Non-server players get 0.
	 */
	public static long getUnlockedMagicMask(Player player) {
		return player instanceof ServerPlayer serverPlayer
				? unlockedMask(serverPlayer)
				| CloverCopyMagic.copiedTypes(serverPlayer)
				| (CloverEvilEye.grantsBeastSpells(serverPlayer)
				? (1L << CloverEvilEye.MYTHICAL)
				: 0L)
				: 0L;
	}

	/**
	 * Only stored magic counts here, not copied or Evil Eye bits.
	 */
	public static boolean hasUnlockedMagic(Player player) {
		return player instanceof ServerPlayer serverPlayer && unlockedMask(serverPlayer) != 0L;
	}

	/**
	 * Empties mana and returns what was there; under Liebe lock that is 0.
	 */
	public static int consumeFinalSlashMana(ServerPlayer player) {
		final int mana = getCurrentMana(player);
		player.getPersistentData().putInt("ixnetix_mana", 0);
		syncMana(player);
		return mana;
	}

	/**
	 * Reads mana after ensureMana clamps it. Under Liebe lock, and for non-server players, the
	 * result is 0.
	 */
	public static int getCurrentMana(Player player) {
		if (LiebePowerLock.active(player)) {
			return 0;
		}
		if (player instanceof ServerPlayer serverPlayer) {
			ensureMana(serverPlayer);
			return serverPlayer.getPersistentData().getInt("ixnetix_mana");
		}
		return 0;
	}

	/**
	 * Sends current and maximum mana and remembers the maximum for onPlayerTick. Under Liebe lock
	 * 0/0 is sent and nothing is stored.
	 */
	public static void syncMana(ServerPlayer player) {
		if (LiebePowerLock.active(player)) {
			PacketDistributor.sendToPlayer(player, new CloverManaSyncPayload(0, 0));
			return;
		}
		ensureMana(player);
		int maxMana = CloverProgressionData.maxMana(player);
		player.getPersistentData().putInt("ixnetix_mana_max_sync", maxMana);
		PacketDistributor.sendToPlayer(player, new CloverManaSyncPayload(player.getPersistentData().getInt("ixnetix_mana"), maxMana));
		CloverSkillCooldownServerHandler.syncManaMethod(player);
	}

	/**
	 * Scales a drain by the same ratio spellManaCost applies, with 10000 keeping four digits. If
	 * spellManaCost(10000) is 8000, a base drain of 2.5 costs 2.0.
	 */
	public static double manaDrainCost(ServerPlayer player, double baseAmount) {
		return Math.max(0.0D, baseAmount) * (CloverProgressionData.spellManaCost(player, 10000) / 10000.0D);
	}

	/**
	 * Per-tick drains are fractional: each source keeps its remainder under its own key and only
	 * whole points are paid. A drain of 0.4 per tick pays 0, 0 and 1 over three ticks (0.4, 0.8,
	 * 1.2). At 0 mana it asks for 1, which fails and ends the drain.
	 */
	public static boolean trySpendManaDrain(ServerPlayer player, double baseAmount, String sourceName) {
		if (LiebePowerLock.active(player)) {
			return false;
		}
		if (player == null || baseAmount <= 0.0D || ((player.isCreative() || CloverChallengeRules.infinite(player))
				&& !CloverSoulChainHandler.active(player))) {
			return true;
		}
		if (getCurrentMana(player) <= 0) {
			return trySpendMana(player, 1, sourceName);
		}
		String key = "ixnetix_mana_drain_fraction_" + sourceName;
		CompoundTag data = player.getPersistentData();
		double total = data.getDouble(key) + manaDrainCost(player, baseAmount);
		// The 1e-9 nudge stops float error such as 2.9999999999 from flooring to 2.
		int whole = (int) Math.floor(total + 0.000000001D);
		if (!trySpendMana(player, whole, sourceName)) {
			return false;
		}
		data.putDouble(key, Math.max(0.0D, total - whole));
		return true;
	}

	/**
	 * Spell-style payment. It first checks total natural mana; withdrawForSpell then returns the
	 * part left for personal mana, which trySpendMana pays. When that part is 0, trySpendMana
	 * returns without syncing, so a sync is sent here.
	 */
	public static boolean trySpendSpellMana(ServerPlayer player, int amount, String sourceName) {
		if (player == null || amount <= 0) {
			return true;
		}
		if (LiebePowerLock.active(player)) {
			return false;
		}
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			return true;
		}
		if (CloverNaturalMana.total(player) < amount) {
			player.displayClientMessage(Component.literal("Not enough mana for " + sourceName + ": " + CloverNaturalMana.total(player)
					+ "/" + amount), true);
			return false;
		}
		int personal = CloverNaturalMana.withdrawForSpell(player, amount);
		boolean paid = trySpendMana(player, personal, sourceName);
		if (personal == 0) {
			syncMana(player);
		}
		return paid;
	}

	public static boolean trySpendMana(ServerPlayer player, int amount, String sourceName) {
		return trySpendMana(player, amount, sourceName, true);
	}

	/**
	 * Deducts personal mana or reports failure. Liebe lock refuses; zero or negative amounts and
	 * unlimited players succeed without any change. On a shortage nothing is deducted, and when
	 * notifying, a message and a sync follow.
	 */
	static boolean trySpendMana(ServerPlayer player, int amount, String sourceName, boolean notifyFailure) {
		if (LiebePowerLock.active(player)) {
			return false;
		}
		if (player == null || amount <= 0) {
			return true;
		}
		ensureMana(player);
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			return true;
		}
		CompoundTag data = player.getPersistentData();
		int mana = data.getInt("ixnetix_mana");
		if (mana < amount) {
			if (notifyFailure) {
				player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + " for "
						+ (sourceName == null || sourceName.isBlank() ? "ability" : sourceName) + ": " + mana + "/" + amount), true);
			}
			if (notifyFailure) {
				syncMana(player);
			}
			return false;
		}
		data.putInt("ixnetix_mana", mana - amount);
		CloverLiebeProgression.recordSpent(player, amount);
		syncMana(player);
		return true;
	}

	/**
	 * Transformation upkeep. On a shortage it takes what is left, sets mana to 0 and returns false
	 * so the caller can end the transformation. The Final Slash last stand and unlimited players
	 * always pass.
	 */
	public static boolean tryDrainTransformationResource(ServerPlayer player, int amount) {
		if (CloverFinalSlashLastStand.active(player)) {
			return true;
		}
		if (player == null || amount <= 0) {
			return true;
		}
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			return true;
		}
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		int mana = data.getInt("ixnetix_mana");
		if (mana < amount) {
			data.putInt("ixnetix_mana", 0);
			CloverLiebeProgression.recordSpent(player, mana);
			syncMana(player);
			return false;
		}
		data.putInt("ixnetix_mana", mana - amount);
		CloverLiebeProgression.recordSpent(player, amount);
		syncMana(player);
		return true;
	}

	/**
	 * Normalizes stored mana. It is skipped during the last stand and when challenge rules set
	 * mana themselves. Unlimited players are held at maximum, a missing key starts at maximum, and
	 * otherwise the value is clamped to 0..maxMana.
	 */
	private static void ensureMana(ServerPlayer player) {
		if (CloverFinalSlashLastStand.active(player)) {
			return;
		}
		if (CloverChallengeRules.enforceMana(player)) {
			return;
		}
		CloverSoulChainHandler.recover(player);
		CompoundTag data = player.getPersistentData();
		int maxMana = CloverProgressionData.maxMana(player);
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)
				&& !CloverSoulChainHandler.active(player)) {
			data.putInt("ixnetix_mana", maxMana);
			data.putInt("ixnetix_mana_regen_tick", 0);
			data.putDouble("ixnetix_mana_regen_progress", 0.0D);
			return;
		}
		if (!data.contains("ixnetix_mana")) {
			data.putInt("ixnetix_mana", maxMana);
			data.putInt("ixnetix_mana_regen_tick", 0);
			data.putDouble("ixnetix_mana_regen_progress", 0.0D);
			return;
		}
		int mana = MthClamp(data.getInt("ixnetix_mana"), 0, maxMana);
		if (mana != data.getInt("ixnetix_mana")) {
			data.putInt("ixnetix_mana", mana);
		}
	}

	/**
	 * Checks and withdraws the extra charge mana for a given charge up front, and returns cost and
	 * multiplier, or null with a message when mana is short. The base cost itself is not withdrawn
	 * here.
	 */
	private static ChargedSpellCost reserveChargedMana(ServerPlayer player, int baseCost, int chargeTicks) {
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		int cost = CloverProgressionData.spellManaCost(player, baseCost);
		cost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(player, cost);
		int mana = CloverNaturalMana.total(player);
		int extraMana = CloverProgressionData.spellChargeExtraMana(player, cost, Integer.MAX_VALUE, chargeTicks, 40);
		int totalCost = cost + extraMana;
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			double outputMultiplier = CloverProgressionData.spellChargeMultiplier(player, cost, extraMana, chargeTicks, 40);
			syncMana(player);
			return new ChargedSpellCost(cost, extraMana, outputMultiplier);
		}
		if (mana < totalCost) {
			player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + ": " + mana + "/" + totalCost), true);
			syncMana(player);
			return null;
		}
		double outputMultiplier = CloverProgressionData.spellChargeMultiplier(player, cost, extraMana, chargeTicks, 40);
		if (extraMana > 0) {
			data.putInt("ixnetix_mana", data.getInt("ixnetix_mana") - CloverNaturalMana.withdrawForSpell(player, extraMana));
		}
		syncMana(player);
		return new ChargedSpellCost(cost, extraMana, outputMultiplier);
	}

	/**
	 * Pays the base cost at cast time, since the charge's extra mana was taken while charging, and
	 * stores the charge mana and multiplier for the general cast path. Returns the cost paid, or
	 * -1.
	 */
	private static int spendManaWithOutput(ServerPlayer player, int cost, int chargedManaCost, double outputMultiplier) {
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			data.putInt("ixnetix_spell_charge_mana", chargedManaCost);
			data.putDouble("ixnetix_spell_charge_multiplier", Math.max(0.75D, outputMultiplier));
			syncMana(player);
			return cost;
		}
		int mana = CloverNaturalMana.total(player);
		if (mana < cost) {
			player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + ": " + mana + "/" + cost), true);
			syncMana(player);
			return -1;
		}
		data.putInt("ixnetix_mana", data.getInt("ixnetix_mana") - CloverNaturalMana.withdrawForSpell(player, cost));
		// Liebe progress counts base plus charge mana, because the charge part was not recorded
		// when updateActiveSpellCharge withdrew it.
		CloverLiebeProgression.recordSpent(player, cost + Math.max(0, chargedManaCost));
		data.putInt("ixnetix_spell_charge_mana", chargedManaCost);
		data.putDouble("ixnetix_spell_charge_multiplier", Math.max(0.75D, outputMultiplier));
		syncMana(player);
		return cost;
	}

	/**
	 * Adds mana over time. It is skipped during the last stand, enforced challenge mana, Soul
	 * Chain, shadow movement and active Nacht masks. Hellfire stops regeneration and ends at 0
	 * mana. Progress grows by regen speed each tick and pays manaRegenAmount each time it passes
	 * manaRegenTicks.
	 */
	private static void regenerateMana(ServerPlayer player) {
		if (CloverFinalSlashLastStand.active(player)) {
			return;
		}
		if (CloverChallengeRules.enforceMana(player)) {
			return;
		}
		if (CloverSoulChainHandler.active(player)) {
			return;
		}
		if (CloverShadowServerHandler.active(player) || CloverNachtDevilHandler.mask(player) != 0) {
			return;
		}
		CompoundTag data = player.getPersistentData();
		// Remembered so unlimited players resync only when ensureMana changed the value.
		int previousMana = data.contains("ixnetix_mana") ? data.getInt("ixnetix_mana") : -1;
			ensureMana(player);
			int maxMana = CloverProgressionData.maxMana(player);
			if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
				if (previousMana != maxMana) {
					syncMana(player);
				}
				return;
			}
			int mana = data.getInt("ixnetix_mana");
			if (mana >= maxMana) {
				data.putInt("ixnetix_mana_regen_tick", 0);
				data.putDouble("ixnetix_mana_regen_progress", 0.0D);
				return;
			}
			if (mana <= 0 && CloverHellfireData.active(player)) {
				CloverTransformationServerHandler.endTransformation(player, 6, " ended: no Mana", false);
				return;
			}
			if (CloverHellfireData.active(player)) {
				data.putDouble("ixnetix_mana_regen_progress", 0.0D);
				return;
			}
			int regenTicks = CloverProgressionData.manaRegenTicks(player);
		double regenSpeed = CloverProgressionData.manaRegenSpeedMultiplier(player) * CloverNeverlandServerHandler.manaMultiplier(player);
		// Anti-Magic regenerates at a percent of normal speed set by held swords: speed 1.0 with a
		// Demon Dweller becomes 0.75.
		if (usesAntiMagic(player)) {
			regenSpeed *= antiMagicRegenPercent(player) / 100.0D;
		}
		double regenProgress = data.getDouble("ixnetix_mana_regen_progress") + regenSpeed;
		int newMana = mana;
		// With 20 regen ticks and speed 1.0, progress 19.5 becomes 20.5, pays once and leaves 0.5.
		// Fractional regen amounts build up in ixnetix_regen_fraction.
		while (regenProgress >= regenTicks && newMana < maxMana) {
			double amount = CloverProgressionData.manaRegenAmount(player) + data.getDouble("ixnetix_regen_fraction");
			int whole = (int) Math.floor(amount + 0.000000001D);
			data.putDouble("ixnetix_regen_fraction", Math.max(0.0D, amount - whole));
			newMana = Math.min(maxMana, newMana + whole);
			regenProgress -= regenTicks;
		}
		if (newMana != mana) {
			data.putInt("ixnetix_mana", newMana);
			// Mission progress counts regenerated mana only for players who do not use Anti-Magic.
			if (!usesAntiMagic(player)) {
				CloverMissionServerHandler.addProgress(player, -1, newMana - mana);
			}
			syncMana(player);
		}
		data.putInt("ixnetix_mana_regen_tick", Math.max(0, (int) Math.floor(regenProgress)));
		data.putDouble("ixnetix_mana_regen_progress", regenProgress);
	}

	/**
	 * The strongest sword held in either hand decides: Destroyer 100, Dweller 75, Slayer, Divider
	 * or Slasher 50, none 25.
	 */
	private static int antiMagicRegenPercent(ServerPlayer player) {
		ItemStack mainHand = player.getMainHandItem();
		ItemStack offHand = player.getOffhandItem();
		if (mainHand.is(IxnetixModItems.DEMON_DESTROYER.get()) || offHand.is(IxnetixModItems.DEMON_DESTROYER.get())) {
			return 100;
		}
		if (mainHand.is(IxnetixModItems.DEMON_DWELLER.get()) || offHand.is(IxnetixModItems.DEMON_DWELLER.get())) {
			return 75;
		}
		if (mainHand.is(IxnetixModItems.DEMON_SLAYER.get()) || offHand.is(IxnetixModItems.DEMON_SLAYER.get())
				|| mainHand.is(IxnetixModItems.BLACK_DIVIDER.get()) || offHand.is(IxnetixModItems.BLACK_DIVIDER.get())
				|| mainHand.is(IxnetixModItems.DEMON_SLASHER.get()) || offHand.is(IxnetixModItems.DEMON_SLASHER.get())) {
			return 50;
		}
		return 25;
	}

	/**
	 * Each tick, every Anti-Magic sword in any inventory slot drains mana from a player who does
	 * not use Anti-Magic; a Slayer plus a Destroyer drain 4 per tick. Creative and infinite
	 * players are exempt.
	 */
	private static void drainForeignAntiMagicWeapons(ServerPlayer player) {
		if (player.isCreative() || CloverChallengeRules.infinite(player) || usesAntiMagic(player)) {
			return;
		}
		int drain = 0;
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			drain += antiMagicWeaponDrain(player.getInventory().getItem(slot));
		}
		if (drain <= 0) {
			return;
		}
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		int mana = data.getInt("ixnetix_mana");
		if (mana <= 0) {
			return;
		}
		data.putInt("ixnetix_mana", Math.max(0, mana - drain));
		syncMana(player);
	}

	/**
	 * Fires the next burst shot when its tick comes, using the modifiers captured at cast. The
	 * last shot removes the entry, and others reschedule 6 ticks later. A dead, spectating or
	 * removed player loses the burst.
	 */
	private static void tickBlackSlashBurst(ServerPlayer player) {
		BlackSlashBurst burst = BLACK_SLASH_BURSTS.get(player.getUUID());
		if (burst == null) {
			return;
		}
		if (!player.isAlive() || player.isSpectator() || player.isRemoved()) {
			BLACK_SLASH_BURSTS.remove(player.getUUID());
			return;
		}
		long now = player.serverLevel().getGameTime();
		if (now < burst.nextShotAt()) {
			return;
		}
		CloverManaMethodProjectileModifiers.beginCast(burst.manaMethodModifiers());
		CloverManaZoneProjectilePlacement.beginCast(burst.manaZonePlacement());
		try {
			CloverDarkDamage.withProjectileDamage(IxnetixModEntities.LIGHTLESS_SLASH.get(), burst.damage(), true,
					() -> LightlessSlashEntity.spawnBlackSlashBurstShot(player, burst.damageMultiplier(), burst.speedMultiplier()));
		} finally {
			CloverManaMethodProjectileModifiers.clearCast();
			CloverManaZoneProjectilePlacement.clearCast();
		}
		player.swing(InteractionHand.MAIN_HAND, true);
		if (burst.remainingShots() <= 1) {
			BLACK_SLASH_BURSTS.remove(player.getUUID());
		} else {
			BLACK_SLASH_BURSTS.put(player.getUUID(), new BlackSlashBurst(burst.remainingShots() - 1, now + 6L,
					burst.damageMultiplier(), burst.speedMultiplier(), burst.manaMethodModifiers(), burst.manaZonePlacement(),
					burst.damage()));
		}
	}

	/**
	 * Drain per stack: Slayer or Divider 1, Dweller 2, Destroyer 3, Slasher 2, anything else 0.
	 * Stack size is not counted.
	 */
	private static int antiMagicWeaponDrain(ItemStack stack) {
		if (stack.is(IxnetixModItems.DEMON_SLAYER.get()) || stack.is(IxnetixModItems.BLACK_DIVIDER.get())) {
			return 1;
		}
		if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
			return 2;
		}
		if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
			return 3;
		}
		if (stack.is(IxnetixModItems.DEMON_SLASHER.get())) {
			return 2;
		}
		return 0;
	}

	/**
	 * Judged from the active magic id; resourceName then calls the resource Anti-Magic.
	 */
	public static boolean usesAntiMagic(ServerPlayer player) {
		return "anti_magic".equals(CloverMagicData.magicId(activeMagicType(player)));
	}

	private static String resourceName(ServerPlayer player) {
		return usesAntiMagic(player) ? "Anti-Magic" : "mana";
	}

	/**
	 * Clamps value into min..max.
	 */
	private static int MthClamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The copy helpers only write keys present in the source, so absent keys stay absent in the
	 * clone.
	 */
	private static void copyInt(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putInt(key, from.getInt(key));
		}
	}

	private static void copyLong(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putLong(key, from.getLong(key));
		}
	}

	private static void copyDouble(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putDouble(key, from.getDouble(key));
		}
	}

	private static void copyBoolean(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putBoolean(key, from.getBoolean(key));
		}
	}

	/**
	 * Death reset: clears casting state, refills mana, and clears every spell and skill cooldown.
	 */
	private static void resetAfterDeath(ServerPlayer player) {
		BLACK_SLASH_BURSTS.remove(player.getUUID());
		cancelPendingSpellCast(player, true);
		cancelActiveSpellCharge(player);
		CompoundTag data = player.getPersistentData();
		data.putInt("ixnetix_mana", CloverProgressionData.maxMana(player));
		data.putInt("ixnetix_mana_regen_tick", 0);
		data.putDouble("ixnetix_mana_regen_progress", 0.0D);
		clearSpellCooldownData(player);
		CloverSkillCooldownServerHandler.resetAll(player);
	}

	/**
	 * Removes each spell's until, max and deferred keys and resets the script cooldown.
	 */
	private static void clearSpellCooldownData(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
			for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
				data.remove(spellCooldownKey(magicType, spell));
				data.remove(spellCooldownMaxKey(magicType, spell));
				data.remove(deferredCooldownKey(magicType, spell));
			}
		}
		resetProcedureCooldown(player);
	}

	/**
	 * Magics that can be the first magic of a Hybrid. At least one other magic must have positive
	 * origin weight, and the magic must be allowed for Hybrids by game rule and claimable. If only
	 * magic 3 has weight, magic 3 is not a choice, because secondary without its own bit is 0.
	 */
	private static long hybridChoiceMask(ServerPlayer player) {
		GameRules rules = player.server.overworld().getGameRules();
		int[] weights = CloverMagicClaims.originWeights(player, -1, true);
		long secondary = 0L;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] > 0) {
				secondary = CloverMagicData.unlock(secondary, CloverMagicData.playableOriginMagicTypeAt(i));
			}
		}
		long choices = 0L;
		for (int i = 0; i < weights.length; i++) {
			int magic = CloverMagicData.playableOriginMagicTypeAt(i);
			if ((secondary & ~(1L << magic)) != 0L && CloverMagicChances.hybridAllowed(rules, magic)
					&& CloverMagicClaims.allowed(player, magic)) {
				choices = CloverMagicData.unlock(choices, magic);
			}
		}
		return choices;
	}

	/**
	 * Opens the magic choice screen for the origin. A pending Hybrid limits choices to
	 * hybridChoiceMask; if none exist, a non-Hybrid race is rolled instead and every bit is
	 * allowed (-1).
	 */
	private static void openOriginChoice(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		long choices = -1L;
		// Race 4 is the hybrid origin; with no possible hybrid choices, a non-hybrid race is rolled instead
		if (data.getInt("ixnetix_pending_origin_race") == 4) {
			choices = hybridChoiceMask(player);
			if (choices == 0L) {
				int race = rollRace(player, true);
				int status = race == 0 ? randomHumanClass(player) : -1;
				setPendingOriginResult(data, new OriginRollResult(race, -1, -1, status, HybridHeritage.NONE));
				choices = -1L;
			}
		}
		PacketDistributor.sendToPlayer(player, new CloverGrimoireMagicChoiceOpenPayload(1, choices));
	}

	/**
	 * Shows the pending roll, or the choice screen when magic is not random and none is chosen
	 * yet. Race and status weights are sent for the animation: Anti-Magic shows only race 0 and
	 * class 3, Hybrid weight is zeroed during the magic change challenge or when no pair exists,
	 * and all-zero tables fall back to index 0.
	 */
	private static void sendPendingOriginRoll(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (data.getBoolean("ixnetix_origin_confirmed")) {
			return;
		}
		ensurePendingOriginRoll(player);
		boolean randomMagic = player.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		int magicType = data.getInt("ixnetix_pending_origin_magic");
		if (!randomMagic && !isPlayableOriginMagic(magicType) && CloverMagicClaims.hasOrigin(player)) {
			openOriginChoice(player);
			return;
		}
		OriginRollResult result = pendingOriginResult(data);
		GameRules rules = player.server.overworld().getGameRules();
		boolean hybrid = result.raceIndex() == 4;
		int[] races = new int[CloverMagicChances.Group.RACE.size()];
		int[] statuses = new int[CloverMagicChances.Group.STATUS.size()];
		if (isAntiMagic(magicType)) {
			races[0] = 1;
			statuses[3] = 1;
		} else {
			for (int i = 0; i < races.length; i++) {
				races[i] = CloverMagicChances.weight(rules, CloverMagicChances.Group.RACE, i);
			}
			if (magicChangeChallengeActive(player) || hybridChoiceMask(player) == 0L) {
				races[4] = 0;
			}
			for (int i = 0; i < statuses.length; i++) {
				statuses[i] = CloverMagicChances.weight(rules, CloverMagicChances.Group.STATUS, i);
			}
			if (Arrays.stream(races).sum() == 0) {
				races[0] = 1;
			}
			if (Arrays.stream(statuses).sum() == 0) {
				statuses[0] = 1;
			}
		}
		PacketDistributor.sendToPlayer(player, new CloverOriginRollStartPayload(result.raceIndex(), result.magicType(),
				result.secondMagicType(), result.humanClassIndex(), result.heritage().raceOne(),
				result.heritage().raceTwo(), result.heritage().humanClassIndex(),
				remainingOriginRerolls(player), !randomMagic,
				CloverMagicClaims.originWeights(player, -1, hybrid),
				races, statuses,
				hybrid ? CloverMagicClaims.originWeights(player, magicType) : new int[0]));
	}

	/**
	 * Repairs the pending roll. With random magic, an invalid or missing result is replaced whole.
	 * Otherwise race, class and heritage are fixed one by one, and magic the race cannot roll is
	 * reset to -1 so the player chooses again.
	 */
	private static void ensurePendingOriginRoll(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		int raceIndex = data.getInt("ixnetix_pending_origin_race");
		int magicType = data.getInt("ixnetix_pending_origin_magic");
		boolean randomMagic = player.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		if (randomMagic) {
			if (!data.contains("ixnetix_pending_origin_race")
					|| !validOriginResult(player, pendingOriginResult(data))) {
				setPendingOriginResult(data, randomPlayableOrigin(player));
			}
			return;
		}
		if (!data.contains("ixnetix_pending_origin_race") || !CloverRaceData.isValidRace(raceIndex)
				|| magicChangeChallengeActive(player) && raceIndex == 4) {
			data.putInt("ixnetix_pending_origin_race", randomOriginRace(player));
		}
		raceIndex = data.getInt("ixnetix_pending_origin_race");
		if (raceIndex == 0) {
			int humanClassIndex = data.getInt("ixnetix_pending_origin_human_class");
			if (!data.contains("ixnetix_pending_origin_human_class")
					|| !CloverRaceData.isValidHumanClass(humanClassIndex)) {
				data.putInt("ixnetix_pending_origin_human_class", randomHumanClass(player));
			}
			clearPendingHybridData(data);
		} else if (raceIndex == 4) {
			data.remove("ixnetix_pending_origin_human_class");
			HybridHeritage heritage = pendingHybridHeritage(data);
			if (!validHeritage(heritage)) {
				putPendingHybridData(data, randomHybridHeritage(player));
			}
		} else {
			data.remove("ixnetix_pending_origin_human_class");
			clearPendingHybridData(data);
		}
		int humanClassIndex = raceIndex == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1;
		HybridHeritage heritage = raceIndex == 4 ? pendingHybridHeritage(data) : HybridHeritage.NONE;
		magicType = data.getInt("ixnetix_pending_origin_magic");
		int secondMagic = raceIndex == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1;
		if (!data.contains("ixnetix_pending_origin_magic") || !isPlayableOriginMagic(magicType)
				|| !canRollOriginMagic(player, magicType, raceIndex, humanClassIndex, heritage)
				|| raceIndex == 4
						&& (!data.contains("ixnetix_pending_origin_second_magic")
								|| !isPlayableOriginMagic(secondMagic)
								|| secondMagic == magicType
								|| !canRollOriginMagic(player, secondMagic, raceIndex, humanClassIndex, heritage))) {
			data.putInt("ixnetix_pending_origin_magic", -1);
			data.putInt("ixnetix_pending_origin_second_magic", -1);
		} else if (raceIndex != 4) {
			data.putInt("ixnetix_pending_origin_second_magic", -1);
		}
	}

	/**
	 * Draws an origin magic from claims, then builds the rest of the result around it.
	 */
	private static OriginRollResult randomPlayableOrigin(ServerPlayer player) {
		int magicType = CloverMagicClaims.randomOrigin(player, -1);
		return randomOriginForMagic(player, magicType);
	}

	/**
	 * No magic gives race 0 class 3 without magic, and Anti-Magic forces race 0 class 3. A Hybrid
	 * needs a first magic allowed for Hybrids (redrawn when magic is random) and a different
	 * second; failing that, a non-Hybrid race is rolled.
	 */
	private static OriginRollResult randomOriginForMagic(ServerPlayer player, int magicType) {
		if (magicType < 0) {
			return new OriginRollResult(0, -1, -1, 3, HybridHeritage.NONE);
		}
		if (isAntiMagic(magicType)) {
			return new OriginRollResult(0, magicType, -1, 3, HybridHeritage.NONE);
		}
		int raceIndex = randomOriginRace(player);
		int secondMagic = -1;
		if (raceIndex == 4) {
			boolean random = player.server.overworld().getGameRules()
					.getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
			int first = CloverMagicChances.hybridAllowed(player.server.overworld().getGameRules(), magicType)
					? magicType
					: random ? CloverMagicClaims.randomOrigin(player, -1, true) : -1;
			secondMagic = first < 0 ? -1 : randomOtherPlayableMagic(player, first);
			if (secondMagic < 0) {
				raceIndex = rollRace(player, true);
			} else {
				magicType = first;
			}
		}
		int humanClassIndex = raceIndex == 0 ? randomHumanClass(player) : -1;
		HybridHeritage heritage = raceIndex == 4 ? randomHybridHeritage(player) : HybridHeritage.NONE;
		return new OriginRollResult(raceIndex, magicType, secondMagic, humanClassIndex, heritage);
	}

	private static int randomOriginRace(ServerPlayer player) {
		return rollRace(player, magicChangeChallengeActive(player));
	}

	/**
	 * Draws a race by weight, optionally excluding race 4; a failed draw (negative) gives 0.
	 */
	private static int rollRace(ServerPlayer player, boolean excludeHybrid) {
		int race = CloverMagicChances.draw(player, CloverMagicChances.Group.RACE,
				excludeHybrid ? 4 : -1);
		return race < 0 ? 0 : race;
	}

	/**
	 * True when the server's active challenge index is 0; Hybrid races are excluded then.
	 */
	private static boolean magicChangeChallengeActive(ServerPlayer player) {
		return player != null && CloverChallengeData.get(player.server).activeChallenge() == 0;
	}

	/**
	 * Writes a result, keeping only the fields its race uses and removing the rest.
	 */
	private static void setPendingOriginResult(CompoundTag data, OriginRollResult result) {
		data.putInt("ixnetix_pending_origin_race", result.raceIndex());
		data.putInt("ixnetix_pending_origin_magic", result.magicType());
		data.putInt("ixnetix_pending_origin_second_magic",
				result.raceIndex() == 4 ? result.secondMagicType() : -1);
		if (result.raceIndex() == 0) {
			data.putInt("ixnetix_pending_origin_human_class", result.humanClassIndex());
			clearPendingHybridData(data);
		} else if (result.raceIndex() == 4) {
			data.remove("ixnetix_pending_origin_human_class");
			putPendingHybridData(data, result.heritage());
		} else {
			data.remove("ixnetix_pending_origin_human_class");
			clearPendingHybridData(data);
		}
	}

	private static OriginRollResult pendingOriginResult(CompoundTag data) {
		int raceIndex = data.getInt("ixnetix_pending_origin_race");
		return new OriginRollResult(raceIndex, data.getInt("ixnetix_pending_origin_magic"),
				raceIndex == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1,
				raceIndex == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1,
				raceIndex == 4 ? pendingHybridHeritage(data) : HybridHeritage.NONE);
	}

	/**
	 * A full result is valid only with a valid race and playable magic, a valid class for race 0,
	 * and for Hybrids a valid heritage and a distinct playable second magic; every magic must also
	 * be rollable.
	 */
	private static boolean validOriginResult(ServerPlayer player, OriginRollResult result) {
		if (!CloverRaceData.isValidRace(result.raceIndex()) || !isPlayableOriginMagic(result.magicType())) {
			return false;
		}
		if (result.raceIndex() == 0 && !CloverRaceData.isValidHumanClass(result.humanClassIndex())) {
			return false;
		}
		if (result.raceIndex() == 4) {
			if (!validHeritage(result.heritage()) || !isPlayableOriginMagic(result.secondMagicType())
					|| result.secondMagicType() == result.magicType()) {
				return false;
			}
			if (!canRollOriginMagic(player, result.secondMagicType(), result.raceIndex(), result.humanClassIndex(),
					result.heritage())) {
				return false;
			}
		}
		return canRollOriginMagic(player, result.magicType(), result.raceIndex(), result.humanClassIndex(),
				result.heritage());
	}

	private static boolean isPlayableOriginMagic(int magicType) {
		return CloverMagicData.isPlayableOriginMagicType(magicType);
	}

	private static boolean isAntiMagic(int magicType) {
		return "anti_magic".equals(CloverMagicData.magicId(magicType));
	}

	/**
	 * Hybrid magics depend only on the Hybrid game rule. Otherwise Anti-Magic needs race 0 with
	 * class 3, which the choice message calls a Human Peasant.
	 */
	private static boolean canRollOriginMagic(ServerPlayer player, int magicType, int raceIndex, int humanClassIndex,
			HybridHeritage heritage) {
		if (!isPlayableOriginMagic(magicType)) {
			return false;
		}
		if (raceIndex == 4) {
			return CloverMagicChances.hybridAllowed(player.server.overworld().getGameRules(), magicType);
		}
		return !isAntiMagic(magicType)
				|| raceIndex == 0 && humanClassIndex == 3;
	}

	/**
	 * A failed draw gives class 0.
	 */
	private static int randomHumanClass(ServerPlayer player) {
		return Math.max(0, CloverMagicChances.draw(player, CloverMagicChances.Group.STATUS, -1));
	}

	private static int randomOtherPlayableMagic(ServerPlayer player, int magicType) {
		return CloverMagicClaims.randomOrigin(player, magicType);
	}

	/**
	 * The second race index is drawn from one fewer race and shifted past the first: a first race
	 * of 2 with a draw of 2 gives 3, while a draw of 1 stays 1. A class is added only when one of
	 * the races is 0.
	 */
	private static HybridHeritage randomHybridHeritage(ServerPlayer player) {
		int raceOne = player.getRandom().nextInt(CloverRaceData.baseRaceCount());
		// Second race is drawn from the remaining races so it never equals the first.
		int raceTwo = player.getRandom().nextInt(CloverRaceData.baseRaceCount() - 1);
		if (raceTwo >= raceOne) {
			raceTwo++;
		}
		int humanClass = CloverRaceData.hybridContains(raceOne, raceTwo, 0)
				? randomHumanClass(player)
				: -1;
		return new HybridHeritage(raceOne, raceTwo, humanClass);
	}

	/**
	 * Valid when both are distinct base races, and the class is a valid class when race 0 is
	 * included, or exactly -1 otherwise.
	 */
	private static boolean validHeritage(HybridHeritage heritage) {
		if (heritage == null || !CloverRaceData.isValidBaseRace(heritage.raceOne())
				|| !CloverRaceData.isValidBaseRace(heritage.raceTwo()) || heritage.raceOne() == heritage.raceTwo()) {
			return false;
		}
		boolean containsHuman = CloverRaceData.hybridContains(heritage.raceOne(), heritage.raceTwo(), 0);
		return containsHuman ? CloverRaceData.isValidHumanClass(heritage.humanClassIndex())
				: heritage.humanClassIndex() == -1;
	}

	/**
	 * A missing class key reads as -1, and the class is dropped for heritages without race 0.
	 */
	private static HybridHeritage pendingHybridHeritage(CompoundTag data) {
		int raceOne = data.getInt("ixnetix_pending_origin_hybrid_race_one");
		int raceTwo = data.getInt("ixnetix_pending_origin_hybrid_race_two");
		int humanClass = data.contains("ixnetix_pending_origin_hybrid_human_class")
				? data.getInt("ixnetix_pending_origin_hybrid_human_class")
				: -1;
		return new HybridHeritage(raceOne, raceTwo, normalizedHybridHumanClass(raceOne, raceTwo, humanClass));
	}

	private static int normalizedHybridHumanClass(int raceOne, int raceTwo, int humanClass) {
		return CloverRaceData.hybridContains(raceOne, raceTwo, 0) ? humanClass : -1;
	}

	/**
	 * Writes the heritage, storing the class only when race 0 is part of it so no old class
	 * remains.
	 */
	private static void putPendingHybridData(CompoundTag data, HybridHeritage heritage) {
		data.putInt("ixnetix_pending_origin_hybrid_race_one", heritage.raceOne());
		data.putInt("ixnetix_pending_origin_hybrid_race_two", heritage.raceTwo());
		if (CloverRaceData.hybridContains(heritage.raceOne(), heritage.raceTwo(), 0)) {
			data.putInt("ixnetix_pending_origin_hybrid_human_class", heritage.humanClassIndex());
		} else {
			data.remove("ixnetix_pending_origin_hybrid_human_class");
		}
	}

	/**
	 * Same rule as putPendingHybridData, for the confirmed keys.
	 */
	private static void putHybridData(CompoundTag data, HybridHeritage heritage) {
		data.putInt("ixnetix_hybrid_race_one", heritage.raceOne());
		data.putInt("ixnetix_hybrid_race_two", heritage.raceTwo());
		if (CloverRaceData.hybridContains(heritage.raceOne(), heritage.raceTwo(), 0)) {
			data.putInt("ixnetix_hybrid_human_class", heritage.humanClassIndex());
		} else {
			data.remove("ixnetix_hybrid_human_class");
		}
	}

	private static void clearPendingHybridData(CompoundTag data) {
		data.remove("ixnetix_pending_origin_hybrid_race_one");
		data.remove("ixnetix_pending_origin_hybrid_race_two");
		data.remove("ixnetix_pending_origin_hybrid_human_class");
	}

	private static void clearHybridData(CompoundTag data) {
		data.remove("ixnetix_hybrid_race_one");
		data.remove("ixnetix_hybrid_race_two");
		data.remove("ixnetix_hybrid_human_class");
	}

	private static void clearPendingOriginData(CompoundTag data) {
		data.remove("ixnetix_pending_origin_race");
		data.remove("ixnetix_pending_origin_magic");
		data.remove("ixnetix_pending_origin_second_magic");
		data.remove("ixnetix_pending_origin_human_class");
		clearPendingHybridData(data);
	}

	/**
	 * Record equality compares every field, heritage included.
	 */
	private static boolean sameOriginRoll(OriginRollResult oldResult, OriginRollResult newResult) {
		return oldResult.equals(newResult);
	}

	/**
	 * Display name from race, class and heritage.
	 */
	private static String raceResultName(int raceIndex, int humanClassIndex, HybridHeritage heritage) {
		if (raceIndex == 0) {
			return CloverRaceData.humanRaceName(humanClassIndex);
		}
		if (raceIndex == 4) {
			return CloverRaceData.hybridRaceName(heritage.raceOne(), heritage.raceTwo(),
					heritage.humanClassIndex());
		}
		return CloverRaceData.raceName(raceIndex);
	}

	private static String confirmedRaceResultName(ServerPlayer player) {
		int raceIndex = CloverProgressionData.race(player);
		if (raceIndex == 4) {
			return CloverRaceData.hybridRaceName(CloverProgressionData.hybridRaceOne(player),
					CloverProgressionData.hybridRaceTwo(player),
					CloverProgressionData.hybridHumanClass(player));
		}
		return raceResultName(raceIndex, CloverProgressionData.humanClass(player), HybridHeritage.NONE);
	}

	/**
	 * Reroll tokens from the BC_REROLL_TOKENS rule minus those used, never below 0; 3 tokens with
	 * 1 used leaves 2.
	 */
	private static int remainingOriginRerolls(ServerPlayer player) {
		int total = Math.max(0, player.serverLevel().getGameRules()
				.getInt(IxnetixModGameRules.BC_REROLL_TOKENS));
		return Math.max(0, total - player.getPersistentData().getInt("ixnetix_origin_rerolls_used"));
	}

	/**
	 * Twin Union overrides the stored magic; non-server players give -1.
	 */
	public static int getActiveMagicType(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			if (CloverTwinUnion.active(serverPlayer)) return CloverTwinUnion.magic(serverPlayer);
			return activeMagicType(serverPlayer);
		}
		return -1;
	}

	private static int activeMagicType(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.contains("ixnetix_active_magic_type")) {
			return -1;
		}
		return data.getInt("ixnetix_active_magic_type");
	}

	/**
	 * Ready when Hydra's Regrowth allows it and no cooldown remains; otherwise it shows the
	 * remaining time and resyncs.
	 */
	private static boolean checkSpellReady(ServerPlayer player, int magicType, int spellIndex) {
		if (CloverHydrasRegrowth.matches(magicType, spellIndex) && !CloverHydrasRegrowth.ready(player, true)) {
			CloverDemonBeastCasting.clear(player);
			return false;
		}
		int remaining = remainingSpellTicks(player, magicType, spellIndex);
		if (remaining <= 0) {
			return true;
		}
		player.displayClientMessage(Component
				.literal(CloverMagicData.spellName(magicType, spellIndex) + " cooldown: "
						+ CloverMagicData.format(remaining)),
				true);
		syncSpellCooldowns(player);
		return false;
	}

	/**
	 * Charge ticks, output and mana output multiplier for a possessed player; with no charge the
	 * first two are 0 and 1.
	 */
	public static double[] possessedCharge(ServerPlayer p) {
		ActiveSpellCharge c = ACTIVE_SPELL_CHARGES.get(p.getUUID());
		return new double[] { c == null ? 0 : c.chargeTicks(), c == null ? 1 : c.outputMultiplier(),
				CloverProgressionData.manaOutputMultiplier(p) };
	}

	/**
	 * Cost, cooldown, total cast time and ticks left for a spell, for the puppet display; the
	 * total comes from the pending cast when one exists.
	 */
	public static CloverPuppetSpellInfo possessedSpellInfo(ServerPlayer p, int spell) {
		int magic = getActiveMagicType(p);
		PendingSpellCast pending = PENDING_SPELL_CASTS.get(p.getUUID());
		int total = pending == null ? CloverProgressionData.spellCastTicks(p, CloverMagicData.baseSpellCastTicks(magic, spell)) : pending.totalTicks();
		return new CloverPuppetSpellInfo(CloverProgressionData.spellManaCost(p, baseSpellManaCost(p, magic, spell, false)), remainingSpellTicks(p, magic, spell), total, pending == null ? 0 : Math.max(0, (int) (pending.completeAt() - p.serverLevel().getGameTime())));
	}

	/**
	 * Remaining cooldown is the largest of the Copy Magic switch delay, the Chrono Stasis lock and
	 * the spell's own end tick minus now. Out-of-range indexes give 0.
	 */
	private static int remainingSpellTicks(ServerPlayer player, int magicType, int spellIndex) {
		if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
			return 0;
		}
		if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) {
			return 0;
		}
		long until = player.getPersistentData().getLong(spellCooldownKey(magicType, spellIndex));
		return Math.max(Math.max(CloverCopyMagic.switchTicks(player), CloverChronoStasisServerHandler.remainingTicks(player)), Math.max(0, (int) (until - player.serverLevel().getGameTime())));
	}

	/**
	 * Sets the script cooldown to -1 in both the player variables and persistent data, meaning no
	 * script cooldown.
	 */
	private static void resetProcedureCooldown(ServerPlayer player) {
		IxnetixModVariables.PlayerVariables variables = player
				.getData(IxnetixModVariables.PLAYER_VARIABLES);
		variables.cooldown = -1.0D;
		player.getPersistentData().putDouble("cooldown", -1.0D);
	}

	/**
	 * Reads the script cooldown, using persistent data when the variable is negative. Negative
	 * means none; otherwise the value is rounded, so 59.6 gives 60.
	 */
	private static int procedureCooldownTicks(ServerPlayer player) {
		double cooldown = player.getData(IxnetixModVariables.PLAYER_VARIABLES).cooldown;
		if (cooldown < 0.0D && player.getPersistentData().contains("cooldown")) {
			cooldown = player.getPersistentData().getDouble("cooldown");
		}
		return cooldown < 0.0D ? -1 : Math.max(0, (int) Math.round(cooldown));
	}

	/**
	 * Anti-Magic spells named after a sword give that sword; every other spell gives an empty
	 * stack.
	 */
	private static ItemStack grimoirePullStack(int magicType, int spellIndex) {
		if (!"anti_magic".equals(CloverMagicData.magicId(magicType))) {
			return ItemStack.EMPTY;
		}
		return switch (CloverMagicData.spellName(magicType, spellIndex)) {
		case "Demon-Slayer Sword" -> new ItemStack(IxnetixModItems.DEMON_SLAYER.get());
		case "Demon-Destroyer Sword" -> new ItemStack(IxnetixModItems.DEMON_DESTROYER.get());
		case "Demon Dweller" -> new ItemStack(IxnetixModItems.DEMON_DWELLER.get());
		case "Demon Slasher Katana" -> new ItemStack(IxnetixModItems.DEMON_SLASHER.get());
		default -> ItemStack.EMPTY;
		};
	}

    // Nearest grimoire within 16 blocks that belongs to the player.
    private static Optional<GrimoireEntity> findOwnedGrimoire(ServerPlayer player) {
        Level level = player.level();
        // Searches the player's bounding box grown by 16, so range is counted from the box edges.
        // Ownership filters first, then the smallest squared distance wins; the result is empty
        // when none is found.
        return level.getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(16.0D),
                        grimoire -> grimoire.isOwnedBy(player)).stream()
                .min((first, second) -> Double.compare(first.distanceToSqr(player), second.distanceToSqr(player)));
    }

    /**
     * Plays the pull from the grimoire and grants a copy of the stack 18 ticks later, unless the
     * player is gone or dead by then.
     */
    private static void startGrimoirePull(ServerPlayer player, GrimoireEntity grimoire, ItemStack stack) {
        ItemStack grantStack = stack.copy();
        Vec3 start = grimoire.position().add(0.0D, 0.25D, 0.0D);

        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, start.x, start.y, start.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.35F);

        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ENCHANT, start.x, start.y, start.z, 34, 0.42D, 0.32D, 0.42D, 0.08D);
        }

        PacketDistributor.sendToPlayer(player, new CloverGrimoirePullVisualPayload(
                BuiltInRegistries.ITEM.getId(grantStack.getItem()), start.x, start.y, start.z));
        IxnetixMod.queueServerWork(18, () -> {
            if (player.isRemoved() || !player.isAlive()) {
                return;
            }

            givePulledItem(player, grantStack.copy());
            player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.7F, 1.7F);
        });
    }

    /**
     * Non-empty Anti-Magic stacks use the animated pull; false tells the caller to use the plain
     * one.
     */
    private static boolean startSpellSpecificGrimoirePull(ServerPlayer player, int magicType, int spellIndex, GrimoireEntity grimoire, ItemStack stack) {
        if ("anti_magic".equals(CloverMagicData.magicId(magicType)) && !stack.isEmpty()) {
            return startAnimatedGrimoirePull(player, grimoire, stack, "demonslayer");
        }

        return false;
    }

    /**
     * Returns false when the animation does not play. Otherwise it grants the item after the
     * animation's duration, at least 4 ticks.
     */
    private static boolean startAnimatedGrimoirePull(ServerPlayer player, GrimoireEntity grimoire, ItemStack stack, String animationName) {
        int duration = CloverAnimatorServerHandler.playAnimation(player, animationName, stack, false);
        if (duration < 0) {
            return false;
        }

        ItemStack grantStack = stack.copy();
        Vec3 start = grimoire.position().add(0.0D, 0.25D, 0.0D);

        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, start.x, start.y, start.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.2F);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ENCHANT, start.x, start.y, start.z, 42, 0.48D, 0.32D, 0.48D, 0.07D);
        }

        IxnetixMod.queueServerWork(Math.max(4, duration), () -> {
            if (player.isRemoved() || !player.isAlive()) {
                return;
            }

            givePulledItem(player, grantStack.copy());
            player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.7F, 1.7F);
        });
        return true;
    }

    /**
     * Summon without a grimoire: visual, totem sound and particles now, and the item granted 40
     * ticks later.
     */
    private static boolean startAnimatedSwordSummon(ServerPlayer player, ItemStack stack, String animationName) {
        if (stack.isEmpty()) {
            return false;
        }

        ItemStack grantStack = stack.copy();
        PacketDistributor.sendToPlayer(player, new CloverSwordActivationVisualPayload(
                BuiltInRegistries.ITEM.getId(grantStack.getItem())));
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        player.level().playSound(null, center.x, center.y, center.z, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.2F);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, center.x, center.y, center.z,
                    34, 0.5D, 0.75D, 0.5D, 0.11D);
            serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z,
                    26, 0.38D, 0.55D, 0.38D, 0.07D);
        }

        IxnetixMod.queueServerWork(40, () -> {
            if (player.isRemoved() || !player.isAlive()) {
                return;
            }

            givePulledItem(player, grantStack.copy());
            player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8F, 1.5F);
        });
        return true;
    }

    // Puts the item in the selected slot if free, else the inventory, else drops it.
    private static void givePulledItem(ServerPlayer player, ItemStack stack) {
        int selectedSlot = player.getInventory().selected;
        ItemStack selectedStack = player.getInventory().getItem(selectedSlot);
        if (selectedStack.isEmpty()) {
            player.getInventory().setItem(selectedSlot, stack);
        } else if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        // broadcastChanges pushes the slot changes to the client right away.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Stores the cooldown as an absolute end tick plus its length; 0 or less clears both. 100
     * ticks at game time 5000 stores 5100 and 100.
     */
    public static void setSpellCooldown(ServerPlayer player, int magicType, int spellIndex, int cooldownTicks) {
        CompoundTag data = player.getPersistentData();
        if (cooldownTicks <= 0) {
            data.remove(spellCooldownKey(magicType, spellIndex));
            data.remove(spellCooldownMaxKey(magicType, spellIndex));
            return;
        }

        data.putLong(spellCooldownKey(magicType, spellIndex), player.serverLevel().getGameTime() + cooldownTicks);
        data.putInt(spellCooldownMaxKey(magicType, spellIndex), cooldownTicks);
    }

    /**
     * Length used for the client's bar: the stored max, or the scaled base when none is stored,
     * and never below the remaining ticks or 1.
     */
    private static int spellCooldownMaxTicks(ServerPlayer player, int magicType, int spellIndex, int remainingTicks) {
        int maxTicks = player.getPersistentData().getInt(spellCooldownMaxKey(magicType, spellIndex));
        if (maxTicks <= 0) {
            int baseTicks = CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex);
            maxTicks = CloverProgressionData.spellCooldownTicks(player, baseTicks);
        }

        return Math.max(1, Math.max(maxTicks, remainingTicks));
    }

    /**
     * Per-spell keys are ixnetix_spell_<spellKey>_until, _max and _after_effect.
     */
    private static String spellCooldownKey(int magicType, int spellIndex) {
        return "ixnetix_spell_" + CloverMagicData.spellKey(magicType, spellIndex) + "_until";
    }

    private static String spellCooldownMaxKey(int magicType, int spellIndex) {
        return "ixnetix_spell_" + CloverMagicData.spellKey(magicType, spellIndex) + "_max";
    }

    private static String deferredCooldownKey(int magicType, int spellIndex) {
        return "ixnetix_spell_" + CloverMagicData.spellKey(magicType, spellIndex) + "_after_effect";
    }
}
