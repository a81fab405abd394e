/*
 * Describes the six skill quests, numbered 100 to 105, and turns a player's saved state into the
 * tracking payload sent for one of them. Titles come from an array indexed by id minus SKIN, with
 * Mana Skin renamed while the player is in anti-magic form. snapshot reads persistent-data flags,
 * progression unlocks and mission state to pick an objective, progress text and an optional target
 * position. Once the quest is complete, it overwrites them.
 */
package net.ixnetix.progression;

import net.ixnetix.network.CloverQuestTrackingPayload;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CloverSkillQuestData {
    /**
     * Quest ids start at 100, and valid accepts SKIN through SKIN + count() - 1. TITLES must stay
     * in the same order as these ids.
     */
    public static final int SKIN = 100;
    public static final int ZONE = 101;
    public static final int KI = 102;
    public static final int ZETTEN = 103;
    public static final int METHOD = 104;
    public static final int LEG_STRENGTH = 105;
    private static final String[] TITLES = {
            "Mana Skin", "Mana Zone", "Ki", "Zetten", "Mana Method", "Leg Strength Boost"
    };
    public static int count() { return TITLES.length; }
    public static boolean valid(int id) { return id >= SKIN && id < SKIN + count(); }
    public static String title(Player p, int id) {
        return id == SKIN && CloverYultimVolcanoServerHandler.antiMagic(p) ? "Anti-Magic Training" : title(id);
    }
    /**
     * Out-of-range ids fall back to a generic title instead of indexing the array.
     */
    public static String title(int id) { return valid(id) ? TITLES[id - SKIN] : "Skill Quest"; }

    /**
     * Unknown ids reach the default case and produce empty text, no target and an incomplete
     * quest.
     */
    public static CloverQuestTrackingPayload snapshot(ServerPlayer p, int id, boolean tracked) {
        CompoundTag d = p.getPersistentData(); String objective = ""; String progress = ""; BlockPos target = null; boolean complete = false;
        switch (id) {
            case SKIN -> {
                if (CloverYultimVolcanoServerHandler.antiMagic(p)) {
                    complete = d.getBoolean("ixnetix_anti_magic_heat_trained");
                    objective = "Survive the Strong Magic Region";
                    // Ticks are divided by 20 with integer division, so 610 ticks shows as 30
                    // seconds.
                    progress = d.getInt("ixnetix_anti_magic_heat_training_ticks") / 20 + " / 30 seconds";
                    target = CloverYultimVolcanoServerHandler.trackingDestination(p);
                } else {
                    complete = CloverProgressionData.manaSkillUnlocked(p, 1);
                    // Checks run from furthest along to least. A finished trial leaves only the
                    // tree unlock, and an accepted mission 9 shows its progress and target.
                    // Otherwise the player must speak to Mereoleona.
                    if (CloverYultimVolcanoServerHandler.hasCompletedMereoleonaManaSkinTrial(p)) {
                        objective = "Unlock Mana Skin in the Mana skill tree";
                    } else if (CloverMissionData.accepted(p, 9)) {
                        objective = "Survive the Strong Magic Region";
                        progress = CloverMissionData.progress(p, 9) + " / 30 seconds";
                        target = CloverYultimVolcanoServerHandler.trackingDestination(p);
                    } else {
                        objective = "Speak to Mereoleona to begin training";
                    }
                }
            }
            case ZONE -> {
                if (CloverYultimVolcanoServerHandler.antiMagic(p)) {
                    complete = d.getBoolean("ixnetix_anti_magic_training_debriefed");
                    objective = d.getBoolean("ixnetix_anti_magic_heat_trained")
                            ? "Speak to Mereoleona after your training" : "Complete Anti-Magic Training first";
                    // A debriefed anti-magic player returns here with a fixed message, skipping
                    // the completion override at the end of the method.
                    if (complete) return new CloverQuestTrackingPayload(id, tracked, 0, 0, 0, 0, "Mereoleona has nothing more to teach you", "Completed", true);
                } else {
                    complete = CloverProgressionData.manaSkillUnlocked(p, 5);
                    // Stages are checked in order: finished trial, active trial, Mana Skin
                    // unlocked, Mana Skin level 3, and only then the offer of the hot spring
                    // trial.
                    if (CloverYultimVolcanoServerHandler.hasCompletedMereoleonaManaZoneTrial(p)) {
                        objective = "Unlock Mana Zone in the Mana skill tree";
                    } else if (d.getBoolean("ixnetix_mereoleona_mana_zone_trial_active")) {
                        objective = "Reach the underground hot spring";
                        target = CloverYultimVolcanoServerHandler.hotSpringTrackingDestination(p);
                        progress = "Bathe in the spring at Y: " + target.getY();
                    } else if (!CloverProgressionData.manaSkillUnlocked(p, 1)) {
                        objective = "Unlock Mana Skin first";
                    } else if (CloverSkillCooldownServerHandler.manaSkinLevel(p) < 3) {
                        objective = "Train Mana Skin to Level 3";
                    } else {
                        objective = "Speak to Mereoleona for the hot spring trial";
                    }
                }
            }
            case KI -> {
                complete = CloverProgressionData.kiUnlocked(p);
                objective = CloverProgressionData.kiTrainingStarted(p)
                        ? "Survive projectile hits to awaken Ki" : "Pay Yami 500 Yul to begin Ki training";
                if (CloverProgressionData.kiTrainingStarted(p)) progress = "Spell hits improve your awakening chance";
            }
            case ZETTEN -> {
                // Zetten is complete once node 5 of tree 3 has any rank.
                complete = CloverProgressionData.skillNodeRank(p, 3, 5) > 0;
                objective = CloverProgressionData.kiUnlocked(p)
                        ? "Unlock Zetten in the Ki skill branch" : "Awaken Ki first";
            }
            case METHOD -> {
                complete = CloverProgressionData.manaSkillUnlocked(p, 6);
                objective = GadjahTraining.objective(p);
                progress = GadjahTraining.progress(p);
                target = GadjahTraining.returnLocation(p);
            }
            case LEG_STRENGTH -> {
                complete = CloverProgressionData.manaSkillUnlocked(p, 8);
                objective = "Unlock Leg Strength Boost in the Mana tree";
            }
            default -> {}
        }
        // A completed quest replaces whatever its case set, and clearing the target drops the
        // waypoint. For Mana Skin in anti-magic form the completion message differs.
        if (complete) { objective = id == SKIN && CloverYultimVolcanoServerHandler.antiMagic(p) ? "Volcanic heat protection unlocked while transformed" : "Skill unlocked"; progress = "Completed"; target = null; }
        // The third field flags whether a target exists; without one the coordinates are sent as
        // zero.
        return new CloverQuestTrackingPayload(id, tracked, target == null ? 0 : 1, target == null ? 0 : target.getX(), target == null ? 0 : target.getY(), target == null ? 0 : target.getZ(), objective, progress, complete);
    }
}
