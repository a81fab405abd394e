/*
 * Keeps the client's copy of the player's magic state: unlocked and copied magic types, discovered
 * spells, the selected spell per magic type, cooldowns, spell levels and mastery, and mana. Three
 * `update` overloads overwrite this state from server sync payloads, and local methods predict
 * changes between syncs (spending mana, starting cooldowns, switching magic or spell). Cooldowns
 * are stored as remaining ticks plus one shared timestamp, and reads subtract the time elapsed
 * since then. Changing the active magic type or spell sends a `CloverSpellSelectionPayload` to the
 * server. Mana and spell availability also depend on other client states such as Liebe lock, soul
 * chain, challenges and transformations.
 */
package net.ixnetix.client;

import java.util.Arrays;
import java.util.BitSet;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.CloverWandData;
import net.ixnetix.item.ElsdociaItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicStateSyncPayload;
import net.ixnetix.network.CloverManaSyncPayload;
import net.ixnetix.network.CloverPuppetBloodflow;
import net.ixnetix.network.CloverRedThreadOfFate;
import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverSpellCooldownSyncPayload;
import net.ixnetix.network.CloverSpellSelectionPayload;
import net.ixnetix.network.CloverStarInfusion;
import net.ixnetix.network.CloverTwinUnion;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverMagicClientState {
    public static final int SPELL_MAX_LEVEL = 10;
    public static final int SPELL_COOLDOWN_MAX_TICKS = 100;
    public static final int SPELL_MANA_COST = 5;

    /**
     * Selected spell index for each magic type, or -1 when that type has no selectable spell;
     * indexed by magic type like all the per-type arrays below.
     */
    private static final int[] selectedSpells = new int[CloverMagicData.magicTypeCount()];
    private static final int[][] spellCooldownTicks = new int[CloverMagicData.magicTypeCount()][];
    private static final int[][] spellCooldownMaxTicks = new int[CloverMagicData.magicTypeCount()][];
    private static final int[][] spellLevels = new int[CloverMagicData.magicTypeCount()][];
    private static final int[][] spellMasteryXp = new int[CloverMagicData.magicTypeCount()][];
    private static final int[][] spellMasteryXpNeeded = new int[CloverMagicData.magicTypeCount()][];
    private static final boolean[][] activeSpells = new boolean[CloverMagicData.magicTypeCount()][];
    /**
     * Bit mask of copied magic types, tested through `CloverMagicData.isUnlocked`; copied types
     * only grant the spells set in `discoveredSpellMasks`.
     */
    private static long copiedTypes;
    /**
     * Per magic type bit mask of discovered spells, where bit `spell` is set when the spell is
     * discovered.
     */
    private static final int[] discoveredSpellMasks = new int[CloverMagicData.magicTypeCount()];
    private static long unlockedMask;
    private static int discoveredTransformationMask;
    private static int visibleTransformationMask;
    /**
     * -1 means no magic type is active; every lookup indexed by it checks the range first.
     */
    private static int activeMagicType = -1;
    /**
     * Local defaults that stay in use until the first `CloverManaSyncPayload` arrives.
     */
    private static int mana = 100;
    private static int maxMana = 100;
    /**
     * Common baseline for every entry in `spellCooldownTicks`: stored ticks count as remaining at
     * this instant, and `decayed` subtracts the time since.
     */
    private static long lastCooldownUpdateMillis = System.currentTimeMillis();

    static {
        // Sizes each magic type's rows by its spell count, so later loops can use the row lengths
        // as the spell range.
        for (int i = 0; i < spellCooldownTicks.length; i++) {
            spellCooldownTicks[i] = new int[CloverMagicData.spellCount(i)];
            spellCooldownMaxTicks[i] = new int[CloverMagicData.spellCount(i)];
            spellLevels[i] = new int[CloverMagicData.spellCount(i)];
            spellMasteryXp[i] = new int[CloverMagicData.spellCount(i)];
            spellMasteryXpNeeded[i] = new int[CloverMagicData.spellCount(i)];
            activeSpells[i] = new boolean[CloverMagicData.spellCount(i)];
            // Max cooldowns start at the base cooldown and levels start at 1, so progress displays
            // have valid values before any sync.
            for (int spell = 0; spell < spellCooldownMaxTicks[i].length; spell++)
                spellCooldownMaxTicks[i][spell] = CloverMagicData.baseSpellCooldownTicks(i, spell);
            Arrays.fill(spellLevels[i], 1);
        }
    }

    private CloverMagicClientState() {
    }

    public static long unlockedMask() {
        return unlockedMask;
    }

    public static int discoveredTransformationMask() {
        return discoveredTransformationMask;
    }

    public static int visibleTransformationMask() {
        return visibleTransformationMask;
    }

    public static boolean isTransformationUnlocked(int transformation) {
        // Spirit dive transformations need real discovery; all other transformations are also open
        // to creative players.
        if (CloverTransformationData.isSpiritDive(transformation))
            return CloverTransformationData.isUnlocked(discoveredTransformationMask, transformation);
        Player player = Minecraft.getInstance().player;
        return player != null && player.isCreative() || CloverTransformationData.isUnlocked(discoveredTransformationMask, transformation);
    }

    public static boolean isCopied(int magicType) {
        return CloverMagicData.isUnlocked(copiedTypes, magicType);
    }

    public static boolean isUnlocked(int magicType) {
        if (CloverTwinUnion.temporaryMagic(magicType))
            return (unlockedMask & (1L << magicType)) != 0;
        return CloverMagicData.isUnlocked(unlockedMask, magicType);
    }

    public static int activeMagicType() {
        return activeMagicType;
    }

    public static String activeMagicName() {
        // Possession takes priority over the Liebe lock, which takes priority over the active
        // type's own name.
        if (CloverPuppetBloodflowClient.possessing()) return CloverPuppetBloodflowClient.magicName();
        if (CloverLiebeLock.active()) return "Anti-Magic";
        return CloverMagicData.magicName(activeMagicType);
    }

    public static boolean antiMagicActive() {
        if (CloverLiebeLock.active()) return true;
        return "anti_magic".equals(CloverMagicData.magicId(activeMagicType));
    }

    public static String resourceName() {
        return antiMagicActive() ? "Anti-Magic" : "Mana";
    }

    public static int mana() {
        // Locked players report zero. Creative or infinite-mana players report full mana unless
        // soul-chain linked, because a link makes the real pool count.
        if (CloverLiebeLock.active()) return 0;
        Player player = Minecraft.getInstance().player;
        if (!CloverSoulChainEffects.linked(player) && (infiniteMana() || player != null && player.isCreative()))
            return maxMana();
        return mana;
    }

    public static int maxMana() {
        // Never below 1, even before a sync or if the payload sent 0.
        return Math.max(1, maxMana);
    }

    public static boolean infiniteMana() {
        // Infinite only while the active challenge index is 2 and the player is not soul-chain
        // linked.
        return !CloverSoulChainEffects.linked(Minecraft.getInstance().player)
                && CloverChallengeClientState.activeChallenge() == 2;
    }

    public static String resourceText() {
        if (CloverLiebeLock.active()) return "0";
        return infiniteMana() ? "Infinite" : mana() + "/" + maxMana();
    }

    public static boolean hasManaForSpell() {
        return hasManaForSpell(false);
    }

    public static boolean hasManaForSpell(boolean alternateUse) {
        if (CloverLiebeLock.active()) return false;
        Player player = Minecraft.getInstance().player;
        // Same bypass as `mana()`: creative or infinite players can always cast unless linked.
        if (!CloverSoulChainEffects.linked(player) && (infiniteMana() || player != null && player.isCreative()))
            return true;
        // Compares the cost against the combined pool from `spellManaAvailable`, not just `mana`,
        // so reserves count toward casting.
        return spellManaAvailable() >= spellManaCost(alternateUse);
    }

    public static int spellManaAvailable() {
        // Temporary magic draws only on the plain mana pool, with no reserve or mana-method bonus.
        if (CloverTwinUnion.temporaryMagic(activeMagicType)) return mana();
        Player player = Minecraft.getInstance().player;
        int reserve = 0;
        // A held Elsdocia sword adds its reserve only for a non-anti-magic active type, with no
        // lock, no soul-chain link and an active challenge index other than 1.
        if (!CloverLiebeLock.active() && activeMagicType >= 0
                && !"anti_magic".equals(CloverMagicData.magicId(activeMagicType))
                && !CloverSoulChainEffects.linked(player)
                && CloverChallengeClientState.activeChallenge() != 1) {
            ItemStack sword = ElsdociaItem.heldBy(player);
            if (!sword.isEmpty()) reserve = ElsdociaItem.reserve(sword);
        }
        // Adds in long arithmetic and caps at `Integer.MAX_VALUE`, so large reserves cannot
        // overflow into a negative total.
        return (int) Math.min(Integer.MAX_VALUE, (long) mana() + CloverManaMethodClientState.available() + reserve);
    }

    public static void spendLocalSpellMana() {
        Player player = Minecraft.getInstance().player;
        if (!CloverSoulChainEffects.linked(player) && (infiniteMana() || player != null && player.isCreative()))
            return;
        // Deducts the full cost from `mana` alone and floors it at 0; reserve and mana-method
        // pools are not reduced here.
        mana = Math.max(0, mana - spellManaCost());
    }

    public static int spellManaCost() {
        return spellManaCost(activeMagicType, selectedSpell());
    }

    public static int spellManaCost(boolean alternateUse) {
        return spellManaCost(activeMagicType, selectedSpell(), alternateUse);
    }

    public static int spellManaCost(int magicType, int spell) {
        return spellManaCost(magicType, spell, false);
    }

    public static int spellManaCost(int magicType, int spell, boolean alternateUse) {
        // Temporary magic skips the whole pipeline below and prices spells from max mana through
        // `CloverTwinUnion`.
        if (CloverTwinUnion.temporaryMagic(magicType)) return CloverTwinUnion.cost(maxMana(), spell);
        // The matching Red Thread of Fate spell is free only on its alternate use.
        if (CloverRedThreadOfFate.matches(magicType, spell) && alternateUse) return 0;
        int effectiveControl = CloverProgressionClientState.statValue(6);
        int raceReduction = 0;
        // Race index 2 earns control and percentage reduction from each ranked skill node; all
        // three together give +80 control and a 27% reduction.
        if (CloverProgressionClientState.raceIndex() == 2) {
            if (CloverProgressionClientState.skillNodeRank(2, 5) > 0) {
                effectiveControl += 25;
                raceReduction += 8;
            }
            if (CloverProgressionClientState.skillNodeRank(2, 9) > 0) {
                effectiveControl += 20;
                raceReduction += 7;
            }
            if (CloverProgressionClientState.skillNodeRank(2, 8) > 0) {
                effectiveControl += 35;
                raceReduction += 12;
            }
        }
        int baseCost = CloverMagicData.baseSpellManaCost(magicType, spell, alternateUse);
        if (CloverManaZoneClientState.fullRelease() && "Calidus Brachium Purgatory".equals(CloverMagicData.spellName(magicType, spell)))
            baseCost = (int) Math.ceil(baseCost * 1.5D);
        Player player = Minecraft.getInstance().player;
        if ("anti_magic".equals(CloverMagicData.magicId(magicType))
                && "Bull Thrust".equals(CloverMagicData.spellName(magicType, spell))
                && hasBothBullThrustSwords(player)) baseCost = 750;
        // Reductions run in order: control, race percentage, wand bonus, mana efficiency,
        // transformation multiplier, then the mana method. Each percentage step rounds up and
        // keeps the cost at 1 or more.
        int cost = CloverProgressionData.spellManaCostFromControl(effectiveControl, baseCost);
        // The +99 turns integer division into a ceiling: a cost of 30 with an 8% reduction gives
        // (30*92+99)/100 = 28, where 27.6 rounds up to 28.
        cost = Math.max(1, (cost * (100 - raceReduction) + 99) / 100);
        cost = Math.max(1, (cost * (100 - CloverWandData.heldBonus(player, "mana_cost")) + 99) / 100);
        cost = CloverProgressionData.applyManaEfficiencyToSpellCost(cost,
                CloverProgressionClientState.masteryValue(2));
        int transformation = CloverTransformationStats.activeTransformation(player);
        CloverTransformationStats.Stats transformationStats = CloverTransformationStats.forTransformation(
                transformation, player, CloverProgressionClientState.masteryValue(4)
        );
        // The transformation's resource multiplier can raise or lower the cost; the result is
        // rounded up and floored at 1.
        cost = Math.max(1, (int) Math.ceil(cost * transformationStats.resourceCostMultiplier()));
        return CloverManaMethodClientState.spellManaCost(cost);
    }

    private static boolean hasBothBullThrustSwords(Player player) {
        if (player == null) return false;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // Either arrangement counts: Demon Slayer in the main hand with Demon Dweller in the off
        // hand, or the reverse.
        return main.is(IxnetixModItems.DEMON_SLAYER.get())
                && off.is(IxnetixModItems.DEMON_DWELLER.get()) || main.is(
                IxnetixModItems.DEMON_DWELLER.get()) && off.is(
                IxnetixModItems.DEMON_SLAYER.get());
    }

    public static void setActiveMagicTypeLocal(int magicType) {
        // Switching is refused while temporary magic is active, during Final Slash, or toward a
        // locked type.
        if (CloverTwinUnion.temporaryMagic(activeMagicType)) return;
        if (CloverFinalSlashClient.active()) return;
        if (!isUnlocked(magicType)) return;
        activeMagicType = magicType;
        // Each switch re-picks the spell for the new type and tells the server, even if the old
        // selection was still valid.
        resetSpellForMagic(magicType);
        syncSelectedSpell();
    }

    private static void resetSpellForMagic(int magicType) {
        if (magicType < 0 || magicType >= selectedSpells.length) return;
        int bullet = CloverMagicData.magicBulletIndex(magicType);
        // Prefers the type's magic bullet spell when it exists and is unlocked, otherwise the
        // first unlocked spell, which may be -1.
        selectedSpells[magicType] = bullet >= 0 && isSpellUnlocked(magicType, bullet) ? bullet
                : firstUnlockedSpell(magicType);
    }

    public static int selectedSpell() {
        // During Final Slash the selection is forced to spell index 4 when it can be cast, or to
        // none.
        if (CloverFinalSlashClient.active()) return CloverFinalSlashClient.canCast() ? 4 : -1;
        if (CloverLiebeLock.active()) return -1;
        if (activeMagicType < 0 || activeMagicType >= selectedSpells.length) return -1;
        // Revalidated on every read, because unlock state can change through grimoire, creative
        // mode or links without any sync.
        clampSelectedSpell(activeMagicType);
        return selectedSpells[activeMagicType];
    }

    public static void setSelectedSpell(int spell) {
        // During Final Slash only the Final Slash spell may be chosen.
        if (CloverFinalSlashClient.active() && !CloverMagicData.isFinalSlash(activeMagicType, spell)) return;
        if (activeMagicType < 0 || activeMagicType >= selectedSpells.length) return;
        int spellCount = CloverMagicData.spellCount(activeMagicType);
        if (spell < 0 || spell >= spellCount || !isSpellUnlocked(activeMagicType, spell)) return;
        // Reselecting the current spell returns early, so no redundant packet is sent.
        if (selectedSpells[activeMagicType] == spell) return;
        selectedSpells[activeMagicType] = spell;
        syncSelectedSpell();
    }

    public static String displaySpellName(int magic, int spell) {
        if (CloverPuppetBloodflow.matches(magic, spell)
                && !CloverPuppetBloodflow.enabled())
            return "Puppet Bloodflow (WIP)";
        // Star magic's spell 4 is labelled as cancelling Neverland while that effect is locally
        // active.
        return "star".equals(CloverMagicData.magicId(magic)) && spell == 4
                && CloverNeverlandEffects.localActive() ? "Cancel Neverland" : CloverMagicData.spellName(magic, spell);
    }

    public static String selectedSpellName() {
        if (CloverLiebeLock.active()) return "No Spells";
        if (CloverRegaliaWeapons.matches(activeMagicType, selectedSpell()))
            return "Voodoo Regalia · " + CloverBarrierForms.selected.label;
        return displaySpellName(activeMagicType, selectedSpell());
    }

    public static int selectedSpellCooldownTicks() {
        return spellCooldownTicks(activeMagicType, selectedSpell());
    }

    public static boolean spellActive(int magicType, int spell) {
        return validSpell(magicType, spell) && activeSpells[magicType][spell];
    }

    public static boolean selectedSpellActive() {
        return spellActive(activeMagicType, selectedSpell());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears only the active-spell flags on logout; masks, levels and mana keep their values
        // until the next server sync replaces them.
        for (boolean[] spells : activeSpells) Arrays.fill(spells, false);
    }

    public static int selectedSpellCooldownMaxTicks() {
        return spellCooldownMaxTicks(activeMagicType, selectedSpell());
    }

    public static int selectedSpellCastTicks() {
        return spellCastTicks(activeMagicType, selectedSpell());
    }

    public static int selectedSpellCooldownPreviewTicks(boolean alternateUse) {
        // Preview uses the alternate-use base cooldown and the player's cooldown scaling, but
        // never writes to the stored cooldown arrays.
        int baseTicks = CloverMagicData.baseSpellCooldownTicks(activeMagicType, selectedSpell(), alternateUse);
        Player player = Minecraft.getInstance().player;
        return player == null ? baseTicks : CloverProgressionData.spellCooldownTicks(player, baseTicks);
    }

    public static int spellCastTicks(int magicType, int spell) {
        int baseTicks = CloverMagicData.baseSpellCastTicks(magicType, spell);
        Player player = Minecraft.getInstance().player;
        // The Regalia spell casts instantly when the selected barrier form is reactive for the
        // player's current grounded state.
        if (player != null && CloverRegaliaWeapons.matches(magicType, spell)
                && CloverBarrierForms.selected.reactive(player.onGround())) return 0;
        return player == null ? baseTicks : CloverProgressionData.spellCastTicks(player, baseTicks);
    }

    public static int spellCooldownTicks(int magicType, int spell) {
        // Out-of-range input reports no cooldown rather than throwing.
        if (magicType < 0 || magicType >= spellCooldownTicks.length) return 0;
        if (spell < 0 || spell >= spellCooldownTicks[magicType].length) return 0;
        return decayed(spellCooldownTicks[magicType][spell]);
    }

    public static int spellCooldownMaxTicks(int magicType, int spell) {
        // Out-of-range input falls back to `SPELL_COOLDOWN_MAX_TICKS`, and stored values are
        // floored at 1.
        if (magicType < 0 || magicType >= spellCooldownMaxTicks.length) return SPELL_COOLDOWN_MAX_TICKS;
        if (spell < 0 || spell >= spellCooldownMaxTicks[magicType].length) return SPELL_COOLDOWN_MAX_TICKS;
        return Math.max(1, spellCooldownMaxTicks[magicType][spell]);
    }

    public static int spellLevel(int magicType, int spell) {
        return validSpell(magicType, spell) ? Math.max(1, spellLevels[magicType][spell]) : 1;
    }

    public static int spellMasteryXp(int magicType, int spell) {
        return validSpell(magicType, spell) ? Math.max(0, spellMasteryXp[magicType][spell]) : 0;
    }

    public static int spellMasteryXpNeeded(int magicType, int spell) {
        return validSpell(magicType, spell) ? Math.max(0, spellMasteryXpNeeded[magicType][spell]) : 0;
    }

    public static int spellDamageBonusPercent(int magicType, int spell) {
        // Each level past 1 adds 3%: level 1 gives 0, level 5 gives 12.
        return Math.max(0, spellLevel(magicType, spell) - 1) * 3;
    }

    public static boolean canSeeSpell(int magicType, int spell) {
        // Checks run in order: Final Slash, Liebe lock, the Yuno meteorite spell, then anti-magic
        // ownership; spells without special rules stay visible.
        if (CloverMagicData.isFinalSlash(magicType, spell)) return CloverFinalSlashClient.canCast();
        if (CloverLiebeLock.active()) return false;
        if (CloverMagicData.isYunoMeteorite(magicType, spell)) {
            // Visible only to players who own anti-magic and hold the Dweller sword.
            return isUnlocked(CloverMagicData.findMagicType("anti_magic"))
                    && Minecraft.getInstance().player != null
                    && CloverStarInfusion.holdsDweller(Minecraft.getInstance().player);
        }
        if (!CloverMagicData.requiresAntiMagicOwnership(magicType, spell)) return true;
        return isUnlocked(CloverMagicData.findMagicType("anti_magic"));
    }

    public static boolean discoveredSpell(int magicType, int spell) {
        return validSpell(magicType, spell) && (discoveredSpellMasks[magicType] & (1 << spell)) != 0;
    }

    public static boolean isSpellUnlocked(int magicType, int spell) {
        // Checks run in priority order. Temporary magic opens every valid spell of an unlocked
        // type. Copied types and puppet bodies need the discovery bit. Everyone else passes
        // visibility, then the special spell slots, then the creative bypass, then grimoire
        // ownership, then discovery.
        if (CloverTwinUnion.temporaryMagic(magicType))
            return validSpell(magicType, spell) && isUnlocked(magicType);
        if (CloverMagicData.isUnlocked(copiedTypes, magicType))
            return validSpell(magicType, spell) && (discoveredSpellMasks[magicType] & (1 << spell)) != 0;
        if (CloverPuppetAvatarClient.localBody() != null)
            return validSpell(magicType, spell) && isUnlocked(magicType)
                    && (discoveredSpellMasks[magicType] & (1 << spell)) != 0;
        if (!canSeeSpell(magicType, spell)) return false;
        if (CloverMagicData.isYunoMeteorite(magicType, spell)) return isUnlocked(magicType)
                && (CloverGrimoireSlotClientState.hasGrimoire() || Minecraft.getInstance().player.isCreative());
        // Magic bullet needs only the magic type, not discovery or a grimoire.
        if (CloverMagicData.isMagicBullet(magicType, spell)) return isUnlocked(magicType);
        // Transformation slots are never selectable as spells.
        if (CloverMagicData.isTransformationSpellSlot(magicType, spell)) return false;
        if (!validSpell(magicType, spell)) return false;
        Player player = Minecraft.getInstance().player;
        if (!CloverSoulChainEffects.linked(player) && (infiniteMana() || player != null && player.isCreative())) return true;
        if (!CloverGrimoireSlotClientState.hasGrimoire()) return false;
        return (discoveredSpellMasks[magicType] & (1 << spell)) != 0;
    }

    public static int firstUnlockedSpell(int magicType) {
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++)
            if (isSpellUnlocked(magicType, spell)) return spell;
        // -1 when nothing in the type is unlocked; callers store this as "no selection".
        return -1;
    }

    public static int unlockedSpellCount(int magicType) {
        int count = 0;
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++)
            if (isSpellUnlocked(magicType, spell)) count++;
        return count;
    }

    public static void startLocalSpellCooldown(int magicType, int spell) {
        if (magicType < 0 || magicType >= spellCooldownTicks.length) return;
        if (spell < 0 || spell >= spellCooldownTicks[magicType].length) return;
        // Folds elapsed time into every stored cooldown before the timestamp is reset below;
        // otherwise other spells would lose the time already passed and appear to restart.
        compactCooldowns();
        int baseTicks = CloverMagicData.baseSpellCooldownTicks(magicType, spell);
        Player player = Minecraft.getInstance().player;
        int cooldownTicks = player == null ? baseTicks : CloverProgressionData.spellCooldownTicks(player, baseTicks);
        // A local prediction that the next cooldown sync overwrites.
        spellCooldownTicks[magicType][spell] = cooldownTicks;
        spellCooldownMaxTicks[magicType][spell] = cooldownTicks;
        lastCooldownUpdateMillis = System.currentTimeMillis();
    }

    public static void update(CloverMagicStateSyncPayload payload) {
        // Masks are written before the `isUnlocked` check below, so that check uses the new data.
        unlockedMask = payload.unlockedMask();
        discoveredTransformationMask = payload.discoveredTransformationMask();
        visibleTransformationMask = payload.visibleTransformationMask();
        int previousMagic = activeMagicType;
        activeMagicType = payload.activeMagicType();
        copiedTypes = payload.copiedTypes();
        int[] syncedMasks = payload.discoveredSpellMasks();
        for (int magicType = 0; magicType < discoveredSpellMasks.length; magicType++) {
            // Types missing from the payload get an empty mask.
            discoveredSpellMasks[magicType] = magicType < syncedMasks.length ? syncedMasks[magicType] : 0;
        }
        // An active type the server no longer unlocks is dropped.
        if (activeMagicType >= 0 && !isUnlocked(activeMagicType)) activeMagicType = -1;
        // The selection is re-picked only when the type changed and the previous one was not
        // temporary magic, so returning from temporary magic keeps the old choice.
        if (previousMagic != activeMagicType && !CloverTwinUnion.temporaryMagic(previousMagic))
            resetSpellForMagic(activeMagicType);
        // Every type is revalidated because the new masks may have removed selected spells.
        for (int i = 0; i < selectedSpells.length; i++) clampSelectedSpell(i);
        syncSelectedSpell();
    }

    private static void syncSelectedSpell() {
        if (activeMagicType < 0 || activeMagicType >= selectedSpells.length) return;
        // Without a connection there is no server to tell, so nothing is sent.
        if (Minecraft.getInstance().getConnection() == null) return;
        try {
            PacketDistributor.sendToServer(
                    new CloverSpellSelectionPayload(activeMagicType, selectedSpells[activeMagicType]));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    public static void update(CloverSpellCooldownSyncPayload payload) {
        int[] ticks = payload.ticks();
        int[] maxTicks = payload.maxTicks();
        int[] levels = payload.levels();
        int[] masteryXp = payload.masteryXp();
        int[] masteryXpNeeded = payload.masteryXpNeeded();
        BitSet active = BitSet.valueOf(payload.activeSpells());
        // The payload arrays are flat, in magic type order and then spell order; the cursor walks
        // that layout. Entries beyond an array's length fall back to defaults.
        int cursor = 0;
        for (int magicType = 0; magicType < spellCooldownTicks.length; magicType++) {
            for (int spell = 0; spell < spellCooldownTicks[magicType].length; spell++) {
                spellCooldownTicks[magicType][spell] = cursor < ticks.length
                        ? Math.max(0, ticks[cursor]) : 0;
                spellCooldownMaxTicks[magicType][spell] = cursor < maxTicks.length
                        ? Math.max(1, maxTicks[cursor])
                        : CloverMagicData.baseSpellCooldownTicks(magicType, spell);
                spellLevels[magicType][spell] = cursor < levels.length
                        ? Math.max(1, levels[cursor]) : 1;
                spellMasteryXp[magicType][spell] = cursor < masteryXp.length
                        ? Math.max(0, masteryXp[cursor]) : 0;
                spellMasteryXpNeeded[magicType][spell] = cursor < masteryXpNeeded.length
                        ? Math.max(0, masteryXpNeeded[cursor]) : 0;
                // The active bit for a spell is at the same flat cursor index as its other values.
                activeSpells[magicType][spell] = active.get(cursor);
                cursor++;
            }
        }
        // Synced ticks become the new remaining values as of now, so decay restarts from this
        // moment.
        lastCooldownUpdateMillis = System.currentTimeMillis();
    }

    public static void update(CloverManaSyncPayload payload) {
        maxMana = Math.max(1, payload.maxMana());
        // Mana is clamped into 0..maxMana, so a payload with mana above max shows as full.
        mana = Math.max(0, Math.min(payload.mana(), maxMana));
    }

    private static void clampSelectedSpell(int magicType) {
        if (magicType < 0 || magicType >= selectedSpells.length) return;
        int spellCount = CloverMagicData.spellCount(magicType);
        // Types with no spells cannot select anything.
        if (spellCount <= 0) {
            selectedSpells[magicType] = -1;
        } else if (selectedSpells[magicType] < 0
                || selectedSpells[magicType] >= spellCount
                || !isSpellUnlocked(magicType, selectedSpells[magicType])) {
            selectedSpells[magicType] = firstUnlockedSpell(magicType);
        }
    }

    private static boolean validSpell(int magicType, int spell) {
        // Uses `spellLevels` for the bounds; all the per-spell rows share the same sizes from the
        // static initializer.
        return magicType >= 0 && magicType < spellLevels.length && spell >= 0 && spell < spellLevels[magicType].length;
    }

    private static void compactCooldowns() {
        for (int magicType = 0; magicType < spellCooldownTicks.length; magicType++) {
            for (int spell = 0; spell < spellCooldownTicks[magicType].length; spell++) {
                spellCooldownTicks[magicType][spell] = decayed(spellCooldownTicks[magicType][spell]);
            }
        }
    }

    private static int decayed(int ticks) {
        if (ticks <= 0) return 0;
        // Converts elapsed milliseconds into ticks at 50 ms each: 100 stored ticks with 1200 ms
        // elapsed gives 24 ticks, leaving 76.
        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - lastCooldownUpdateMillis) / 50L);
        return Math.max(0, ticks - (int) elapsedTicks);
    }
}
