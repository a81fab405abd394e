/*
 * Awards the mod's advancements to server players from a mix of event hooks and a periodic poll.
 * The player tick handler re-checks state-based conditions every 40 ticks, such as grimoire,
 * level, squad, magic unlocks, spell discovery, spirit bonds and dungeon presence. The craft,
 * block-break, container-open, kill and damage handlers react to single actions, and escaped is
 * called from outside when a player leaves a dungeon instance. Nearly every grant goes through
 * award, which resolves the path, applies magic-type gates and pays reward XP. Dungeon state lives
 * in the player's persistent data under adv_dungeon_run and adv_dungeon_chest, and in the Groups
 * saved data keyed by explorer-group UUID.
 */
package net.ixnetix.progression;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.dungeon.DungeonCollapse;
import net.ixnetix.dungeon.DungeonLoot;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverFinalSlashLastStand;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverPuppetAvatar;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.social.CloverEarnedTitles;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverAdvancements {
    /**
     * Maps short ids to advancement paths, which are read relative to the ixnetix namespace. The
     * folder prefix is the advancement tab. An id that is missing here and does not start with
     * "magic/" is silently ignored by award.
     */
    private static final Map<String, String> IDS = Map.ofEntries(
            Map.entry("your_story_begins", "journey/your_story_begins"), Map.entry("a_new_page", "journey/a_new_page"),
            Map.entry("beyond_your_limits", "journey/beyond_your_limits"), Map.entry("the_first_step", "journey/the_first_step"),
            Map.entry("wear_your_colors", "journey/wear_your_colors"), Map.entry("feathered_friend", "dungeons/feathered_friend"),
            Map.entry("making_a_name", "journey/making_a_name"),
            Map.entry("into_the_unknown", "dungeons/into_the_unknown"), Map.entry("youre_not_alone", "dungeons/youre_not_alone"),
            Map.entry("diamond_in_the_rough", "dungeons/diamond_in_the_rough"), Map.entry("behind_sealed_doors", "dungeons/behind_sealed_doors"),
            Map.entry("take_what_you_can_carry", "dungeons/take_what_you_can_carry"), Map.entry("just_in_time", "dungeons/just_in_time"),
            Map.entry("worth_the_risk", "dungeons/worth_the_risk"), Map.entry("crystal_collector", "dungeons/crystal_collector"),
            Map.entry("empty_handed", "dungeons/empty_handed"), Map.entry("against_the_clock", "dungeons/against_the_clock"),
            Map.entry("standing_together", "dungeons/standing_together"), Map.entry("feel_their_presence", "combat/feel_their_presence"),
            Map.entry("cut_through_it", "combat/cut_through_it"), Map.entry("trial_by_fire", "combat/trial_by_fire"),
            Map.entry("my_territory", "combat/my_territory"),
            Map.entry("practice_makes_power", "combat/practice_makes_power"), Map.entry("an_answer_to_everything", "combat/an_answer_to_everything"),
            Map.entry("one_last_slash", "combat/one_last_slash"), Map.entry("tools_of_the_trade", "tools/tools_of_the_trade"),
            Map.entry("made_by_hand", "tools/made_by_hand"),
            Map.entry("another_chance", "tools/another_chance"), Map.entry("a_legendary_creation", "tools/a_legendary_creation"),
            Map.entry("safe_within_these_walls", "tools/safe_within_these_walls"),
            Map.entry("know_your_way_around", "tools/know_your_way_around"), Map.entry("an_unlikely_partner", "bonds/an_unlikely_partner"),
            Map.entry("in_harmony", "bonds/in_harmony"), Map.entry("saint_stage", "bonds/saint_stage"),
            Map.entry("the_price_of_power", "bonds/the_price_of_power"), Map.entry("an_equal_not_a_servant", "bonds/an_equal_not_a_servant"),
            Map.entry("united_against_fate", "bonds/united_against_fate"), Map.entry("gotta_catch_them_all", "bonds/gotta_catch_them_all")
    );

    /**
     * Ids starting with "magic/" are used as the path unchanged, and all others are looked up in
     * IDS. For example, "a_new_page" resolves to ixnetix:journey/a_new_page. Because callers
     * invoke this every poll, the method must stay idempotent: XP and sync only happen on the
     * first successful grant.
     */
    public static void award(ServerPlayer player, String id) {
        String path = id.startsWith("magic/") ? id : IDS.get(id);
        if (path == null) return;
        // Two ids require the "slash" magic type and three require "anti_magic". If that type is
        // not set in the player's unlock mask, the award is skipped and will be retried on a later
        // call.
        String rank = Set.of("an_answer_to_everything", "one_last_slash").contains(id) ? "slash"
                : Set.of("the_price_of_power", "an_equal_not_a_servant", "united_against_fate").contains(id) ? "anti_magic" : null;
        if (rank != null && !CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), CloverMagicData.findMagicType(rank))) return;
        AdvancementHolder advancement = player.server.getAdvancements().get(ResourceLocation.parse("ixnetix:" + path));
        // The isDone check, plus award returning true only when the criterion is newly granted,
        // keeps repeat calls from paying XP again. A missing advancement file makes the call a
        // no-op.
        if (advancement != null && !player.getAdvancements().getOrStartProgress(advancement).isDone() && player.getAdvancements().award(advancement, "earned")) {
            // The harder advancements in this set pay 100 reward XP; every other id pays 25.
            CloverProgressionData.addRewardXp(player, Set.of("worth_the_risk", "gotta_catch_them_all", "saint_stage",
                    "a_legendary_creation", "an_answer_to_everything", "empty_handed", "against_the_clock", "one_last_slash", "standing_together").contains(id) ? 100 : 25);
            // Pushes the changed progression state to the client after the XP is added.
            CloverProgressionServerHandler.sync(player);
        }
    }

    /**
     * Runs only for server players and only every 40th tick, which is two seconds at 20 ticks per
     * second. It does nothing while the puppet avatar is active. Conditions that stay true are
     * re-awarded harmlessly because award is idempotent.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 0
                || CloverPuppetAvatar.active(player)) return;
        CompoundTag data = player.getPersistentData();
        // The six tab roots are granted directly, bypassing award, so they give no XP. They become
        // visible as soon as a grimoire is held.
        if (CloverGrimoireSlotHandler.hasGrimoire(player)) {
            for (String tab : List.of("journey", "dungeons", "combat", "tools", "bonds", "magic")) {
                AdvancementHolder root = player.server.getAdvancements().get(ResourceLocation.parse("ixnetix:" + tab + "/root"));
                if (root != null) player.getAdvancements().award(root, "earned");
            }
            award(player, "your_story_begins");
        }
        if (CloverProgressionData.level(player) >= 25) award(player, "beyond_your_limits");
        if (data.getBoolean("ixnetix_entrance_exam_completed")) award(player, "the_first_step");
        if (CloverSquadData.get(player.server).snapshotFor(player).inSquad()) award(player, "wear_your_colors");
        if (CloverSquadData.get(player.server).snapshotFor(player).inSquad()) award(player, "making_a_name");
        if (CloverProgressionData.kiUnlocked(player)) award(player, "feel_their_presence");
        if (data.getBoolean("ixnetix_mereoleona_region_trial_complete") || data.getBoolean("ixnetix_anti_magic_heat_trained")) award(player, "trial_by_fire");
        if (CloverProgressionData.manaSkillUnlocked(player, 5)) award(player, "my_territory");
        // Each magic type is evaluated on its own, so the counters below never add up across
        // types.
        for (int type = 0; type < CloverMagicData.magicTypeCount(); type++) {
            String family = CloverMagicData.magicId(type);
            boolean unlocked = CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), type);
            if (unlocked) {
                // The per-family gate advancement is awarded directly, without XP, once that type
                // is unlocked.
                AdvancementHolder gate = player.server.getAdvancements().get(ResourceLocation.parse("ixnetix:magic/" + family));
                if (gate != null) player.getAdvancements().award(gate, "earned");
            }
            // The counters differ in what they count. seen counts non-bullet spells that are
            // implemented and visible under the unlock mask. learned counts the seen spells that
            // are also discovered. discovered counts every non-bullet discovered spell, whatever
            // its visibility.
            int seen = 0;
            int learned = 0;
            boolean mastered = false;
            int discovered = 0;
            for (int spell = 0; spell < CloverMagicData.spellCount(type); spell++) {
                if (!CloverMagicData.isMagicBullet(type, spell) && CloverSpellDiscoveryData.isDiscovered(player, type, spell)) discovered++;
                if (!CloverMagicData.isMagicBullet(type, spell) && CloverMagicData.isCurrentlyImplementedSpell(type, spell)
                        && CloverMagicData.canSeeSpell(type, spell, CloverMagicServerHandler.getUnlockedMagicMask(player))) {
                    seen++;
                    if (CloverSpellDiscoveryData.isDiscovered(player, type, spell)) {
                        learned++;
                        if (CloverSpellProgressionData.level(player, type, spell) >= 10) mastered = true;
                    }
                }
                // Checks every spell index, including magic bullets and unseen spells, so any
                // spell at level 10 or above qualifies.
                if (CloverSpellProgressionData.level(player, type, spell) >= 10) award(player, "practice_makes_power");
            }
            // Needs two discovered spells within a single type. One spell in each of two types
            // does not count.
            if (discovered >= 2) award(player, "a_new_page");
            // The discovery threshold is capped at three. With seen=2 both spells must be learned;
            // with seen=5 any three suffice. A type with seen=0 never qualifies.
            if (unlocked && seen > 0 && learned >= Math.min(3, seen)) award(player, "magic/" + family + "_discovery");
            // mastered is set only by a visible, learned spell at level 10 or above, unlike the
            // broader practice_makes_power check.
            if (unlocked && mastered) award(player, "magic/" + family + "_mastery");
        }
        CloverSpiritData spirits = CloverSpiritData.get(player.server);
        if (spirits.spirit(player.getUUID()) != null) award(player, "an_unlikely_partner");
        // The bond percentage is compared at 25 for in_harmony and at 100 for saint_stage, so a
        // bond at 100 earns both.
        if (spirits.bondPercent(player.getUUID()) >= 25) award(player, "in_harmony");
        if (spirits.bondPercent(player.getUUID()) >= 100) award(player, "saint_stage");
        if (LiebeContract.armBargain(player)) award(player, "the_price_of_power");
        if (LiebeContract.kind(player).equals("equal")) award(player, "an_equal_not_a_servant");
        if (CloverAntiMagicTree.earned(player, 30)) award(player, "united_against_fate");
        if (CloverMagicStoneData.carriedStoneCount(player) >= 11) award(player, "gotta_catch_them_all");
        CloverEarnedTitles.checkStoneCollection(player);
        // Any poll spent in the dungeon dimension grants into_the_unknown. Run tracking only
        // happens when the position lies inside a collapse instance.
        if (player.level().dimension().equals(CloverDungeon.DIMENSION)) {
            award(player, "into_the_unknown");
            DungeonCollapse.Instance run = DungeonCollapse.instanceAt(player.serverLevel(), player.position());
            if (run != null) {
                // Entering a different run stores its id and clears the chest flag. That way
                // escaped judges empty_handed per run, not across earlier runs.
                if (!data.contains("adv_dungeon_run") || data.getLong("adv_dungeon_run") != run.id) {
                    data.putLong("adv_dungeon_run", run.id);
                    data.putBoolean("adv_dungeon_chest", false);
                }
                if (run.vault.contains(player.position())) {
                    award(player, "behind_sealed_doors");
                }
            }
        }
    }

    @SubscribeEvent
    public static void craft(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem()).toString().equals("ixnetix:magic_tool_workbench")) {
            award(player, "tools_of_the_trade");
        }
    }

    /**
     * Lowest priority lets other handlers cancel the break first, and cancelled breaks are
     * ignored. Without the correct tool the crystal would not drop, so that break does not count.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mine(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player
                && CloverCrystalBlocks.isCrystal(event.getState()) && player.hasCorrectToolForDrops(event.getState())) {
            award(player, "crystal_collector");
        }
    }

    /**
     * Opening any ChestMenu in the dungeon dimension sets the chest flag, which blocks
     * empty_handed later. The run id is refreshed only when the player is inside an instance, but
     * the flag is set either way.
     */
    @SubscribeEvent
    public static void chest(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().dimension().equals(CloverDungeon.DIMENSION)
                && event.getContainer() instanceof ChestMenu) {
            DungeonCollapse.Instance run = DungeonCollapse.instanceAt(player.serverLevel(), player.position());
            if (run != null) player.getPersistentData().putLong("adv_dungeon_run", run.id);
            player.getPersistentData().putBoolean("adv_dungeon_chest", true);
        }
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        // Only kills credited to a server player are handled, whether direct or through a
        // projectile or slash entity.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (event.getSource().getDirectEntity() instanceof DimensionSlashEntity slash
                && slash.isFinalSlash() && CloverFinalSlashLastStand.active(player)) {
            award(player, "one_last_slash");
        }
        CompoundTag victim = event.getEntity().getPersistentData();
        // Dungeon mobs carry their explorer-group UUID. The group record stores one boolean per
        // participating player UUID plus a shared kill count.
        if (!victim.hasUUID("DungeonExplorerGroup")) return;
        String runId = victim.getUUID("DungeonExplorerGroup").toString();
        Groups groups = Groups.get(player.serverLevel());
        // A missing key yields an empty compound, so the first kill counts from 0 to 1. The tag is
        // put back below because a fresh empty tag is not attached to data.
        CompoundTag group = groups.data.getCompound(runId);
        group.putBoolean(player.getUUID().toString(), true);
        int kills = group.getInt("kills") + 1;
        group.putInt("kills", kills);
        groups.data.put(runId, group);
        groups.setDirty();
        int expected = victim.getInt("AdvExplorerGroupSize");
        // When the shared kill count reaches the recorded group size, every online participant is
        // awarded. For example, with AdvExplorerGroupSize=3 the third kill triggers it. A size of
        // 0, or no size tag at all, never triggers. Later kills re-award harmlessly.
        if (expected > 0 && kills >= expected) {
            for (ServerPlayer participant : player.server.getPlayerList().getPlayers()) {
                if (group.getBoolean(participant.getUUID().toString())) award(participant, "youre_not_alone");
            }
        }
    }

    /**
     * Saved data holding one compound per explorer group, keyed by the group UUID string. Each
     * compound holds player-UUID booleans and a "kills" int.
     */
    public static final class Groups extends SavedData {
        final CompoundTag data;

        Groups() {
            data = new CompoundTag();
        }

        Groups(CompoundTag source) {
            data = source;
        }

        static Groups get(ServerLevel level) {
            // Loads the stored tag or creates an empty one. The data is per level, and callers
            // pass the player's current level.
            return level.getDataStorage().computeIfAbsent(new Factory<>(Groups::new, (tag, lookup) -> new Groups(tag), null),
                    "ixnetix_advancement_expeditions");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            // A copy is returned so the live data tag is never handed to the save process.
            return data.copy();
        }
    }

    /**
     * Marks a player as a group participant on any damage dealt, not only kills. This lets players
     * who only helped still receive youre_not_alone when the group's kill count completes.
     */
    @SubscribeEvent
    public static void assist(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !event.getEntity().getPersistentData().hasUUID("DungeonExplorerGroup")) return;
        Groups groups = Groups.get(player.serverLevel());
        String runId = event.getEntity().getPersistentData().getUUID("DungeonExplorerGroup").toString();
        CompoundTag group = groups.data.getCompound(runId);
        group.putBoolean(player.getUUID().toString(), true);
        groups.data.put(runId, group);
        groups.setDirty();
    }

    public static void escaped(ServerPlayer player, ServerLevel level, DungeonCollapse.Instance instance) {
        DungeonLoot.Run loot = DungeonLoot.Data.get(level).runs.get(instance.id);
        DungeonLoot.Progress progress = loot == null ? null : loot.players.get(player.getUUID());
        // just_in_time requires a non-negative deadline on the instance. worth_the_risk
        // additionally needs a claimed loot reward and at most 1200 ticks remaining, which is 60
        // seconds at 20 ticks per second.
        if (instance.deadline >= 0) {
            award(player, "just_in_time");
            if (progress != null && progress.claimed && instance.remaining(level.getGameTime()) <= 1200) {
                award(player, "worth_the_risk");
            }
        }
        // empty_handed needs the tracked run id to match this instance, no chest opened during it,
        // and no claimed loot. A player whose data never recorded the run gets nothing.
        if (player.getPersistentData().contains("adv_dungeon_run")
                && player.getPersistentData().getLong("adv_dungeon_run") == instance.id
                && !player.getPersistentData().getBoolean("adv_dungeon_chest")
                && (progress == null || !progress.claimed)) {
            award(player, "empty_handed");
        }
    }
}
