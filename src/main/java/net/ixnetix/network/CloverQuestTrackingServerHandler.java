/*
 * Stores per-player quest tracking flags in persistent data and turns each quest's state into a
 * tracking payload sent to that player. tracked clears a flag once its quest counts as complete.
 * setTracked applies quest-specific side effects before syncing. snapshot picks a target per quest
 * id and delegates several quests to their own handlers. All quests are resent 20 ticks after
 * login, then every 20 server ticks for every online player.
 */
package net.ixnetix.network;

import java.util.Random;

import net.ixnetix.IxnetixMod;
import net.ixnetix.dungeon.DungeonRewards;
import net.ixnetix.dungeon.GravitoRock;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverSkillQuestData;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverQuestTrackingServerHandler {
    /**
     * Every key starts with this prefix; per-quest flags append the quest id, so quest 4 uses the
     * prefix followed by 4.
     */
    private static final String PREFIX = "ixnetix_story_quest_tracking_";
    private static final TagKey<Structure> EXAMS = TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("ixnetix", "entrance_exam"));
    public static final String REGION_REVEALED = PREFIX + "region_revealed";
    public static final String FOREST_REVEALED = PREFIX + "forest_revealed";
    public static boolean supports(int quest) { return CloverQuestData.trackable(quest); }
    public static boolean tracked(ServerPlayer player, int quest) {
        if (!supports(quest)) return false;
        // Quest 10 skips the completion check, so its flag is never cleared here.
        if (quest == 10) return player.getPersistentData().getBoolean(PREFIX + quest);
        // Skill quests count as done when their snapshot reports complete; other quests count as
        // done once their status reaches 2.
        boolean done = CloverSkillQuestData.valid(quest) ? CloverSkillQuestData.snapshot(player, quest, false).complete() : CloverQuestData.status(player, quest) >= 2;
        // Completion resets the stored flag, so tracking stays off until setTracked turns it on
        // again.
        if (done) player.getPersistentData().putBoolean(PREFIX + quest, false);
        return !done && player.getPersistentData().getBoolean(PREFIX + quest);
    }
    public static void setTracked(ServerPlayer player, int quest, boolean value) {
        if (!supports(quest)) return;
        // Quest 9 can only be switched on while its status is exactly 1; switching it off is not
        // restricted.
        if (value && quest == 9 && CloverQuestData.status(player, quest) != 1) return;
        player.getPersistentData().putBoolean(PREFIX + quest, value);
        // Starting quest 3 also sets the dungeon quest timer flag, saves persistent data and syncs
        // squad data.
        if (value && quest == 3) { player.getPersistentData().putBoolean("ixnetix_dungeon_quest_timer", true); CloverPlayerPersistentData.save(player); net.ixnetix.network.CloverSquadServerHandler.sync(player); }
        if (value && quest == 1) locateExam(player);
        sync(player, quest);
    }
    private static void locateExam(ServerPlayer player) {
        CompoundTag d = player.getPersistentData();
        long now = player.server.overworld().getGameTime();
        // Throttles the structure search: after one lookup, no new search runs for 1200 overworld
        // ticks.
        if (d.contains(PREFIX + "locate_after") && now < d.getLong(PREFIX + "locate_after")) return;
        d.putLong(PREFIX + "locate_after", now + 20L * 60L);
        // The result is cached as a found flag plus a packed position. A failed search stores
        // false, so no exam target is shown.
        BlockPos p = player.server.overworld().findNearestMapStructure(EXAMS, player.blockPosition(), 256, false);
        d.putBoolean(PREFIX + "exam_found", p != null);
        if (p != null) d.putLong(PREFIX + "exam_pos", p.asLong());
    }
    public static CloverQuestTrackingPayload snapshot(ServerPlayer player, int quest) {
        boolean active = tracked(player, quest);
        if (quest == 9) {
            BlockPos entrance = GravitoRock.entrance(player.server.overworld());
            if (active && entrance != null) {
                // Seeding Random with the packed entrance gives the same angle on every sync, so
                // the search centre stays put 110 blocks from the entrance. For example, angle 0
                // puts it at entrance X plus 110, same Z.
                Random random = new Random(entrance.asLong()); double a = random.nextDouble() * Math.PI * 2.0D;
                int x = entrance.getX() + (int)(110.0D * Math.cos(a)), z = entrance.getZ() + (int)(110.0D * Math.sin(a));
                return new CloverQuestTrackingPayload(quest, true, 1, x, entrance.getY(), z, "Search within 150 blocks of the lead", "Search center: X " + x + "  Z " + z, false);
            }
            // When the quest is untracked or no entrance is known, state 2 is sent with zero
            // coordinates.
            return new CloverQuestTrackingPayload(quest, active, 2, 0, 0, 0, "Find the Eye of the Midnight Sun", "", false);
        }
        if (quest == 8) return CloverCapitalAttack.tracker(player, active);
        if (quest == 10) return CloverElfReincarnation.tracker(player, active);
        if (quest == 3) return DungeonRewards.snapshot(player, active);
        if (CloverSkillQuestData.valid(quest)) return CloverSkillQuestData.snapshot(player, quest, active);
        BlockPos target = null; int state = 2; CompoundTag d = player.getPersistentData();
        if (quest == 4) {
            // Any stored Mereoleona interaction cooldown permanently marks the region as revealed.
            if (d.contains("ixnetix_mereoleona_interact_cooldown_until")) d.putBoolean(REGION_REVEALED, true);
            // Any of these four flags unlocks the volcano destination; otherwise state 0 is sent
            // with no target.
            if (d.getBoolean(REGION_REVEALED) || d.getBoolean("ixnetix_mereoleona_region_trial_complete") || d.getBoolean("ixnetix_mereoleona_mana_zone_trial_active") || d.getBoolean("ixnetix_mereoleona_mana_zone_trial_complete")) target = CloverYultimVolcanoServerHandler.trackingDestination(player); else state = 0;
        } else if (quest == 7) return CloverForestAttack.tracker(player, active);
        else if (quest == 1 && d.getBoolean(PREFIX + "exam_found")) target = BlockPos.of(d.getLong(PREFIX + "exam_pos"));
        // The state is 1 whenever a target exists. Otherwise it is the fallback: 2 by default, or
        // 0 for unrevealed quest 4.
        return new CloverQuestTrackingPayload(quest, active, target == null ? state : 1, target == null ? 0 : target.getX(), target == null ? 0 : target.getY(), target == null ? 0 : target.getZ());
    }
    public static void sync(ServerPlayer player, int quest) { PacketDistributor.sendToPlayer(player, snapshot(player, quest)); }
    private static void syncAll(ServerPlayer p) {
        // Forest progress is updated before quest 7 is synced, so that snapshot sees the fresh
        // progress.
        sync(p, 8); sync(p, 3); sync(p, 1); sync(p, 4); sync(p, 9); sync(p, 10); CloverForestAttack.updateProgress(p); sync(p, 7);
        // Skill quest ids start at 100 and run for count() consecutive ids.
        for (int id = 100; id < 100 + CloverSkillQuestData.count(); id++) sync(p, id);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer p) IxnetixMod.queueServerWork(20, () -> syncAll(p)); }
    /**
     * Every 20 server ticks, every online player gets a full resync.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) { if (event.getServer().getTickCount() % 20 != 0) return; for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) syncAll(p); }
}
