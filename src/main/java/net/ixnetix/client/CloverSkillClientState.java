/*
 * Client-side record of eight skills, numbered 0 to 7, used for display and selection. It holds
 * name, description and hint tables and checks unlock state against the progression trees. It also
 * tracks a selected skill, per-skill active flags and cooldown countdowns. Cooldowns are set from
 * server sync payloads or started locally and are stored as tick counts taken at lastUpdateMillis.
 * Readers get the current value through decayed, which subtracts the wall time elapsed since then.
 * "Visible" indexes count only unlocked skills in ascending index order, and the selection is
 * moved to an unlocked skill whenever it is read.
 */
package net.ixnetix.client;

import java.util.Locale;

import net.ixnetix.network.CloverSkillCooldownSyncPayload;
import net.minecraft.client.Minecraft;

public final class CloverSkillClientState {
    /**
     * Skill indexes; every per-skill array below is positioned by these values, so entries must
     * stay in this order.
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
     * The length of this array sets the size of cooldownTicks and active and the bound of every
     * skill loop.
     */
    public static final String[] SKILL_NAMES = {
            "Mana Skin", "Mana Zone", "Mana Method", "Ki", "Zetten", "Leg Strength Boost", "Mana Sense", "Reinforcement Magic"
    };
    public static final String[] SHORT_NAMES = {
            "SKIN", "ZONE", "METHOD", "KI", "ZET", "LEG", "SENSE", "REIN"
    };

    /**
     * One row per skill index, each with its own number of lines.
     */
    private static final String[][] DESCRIPTION_LINES = {
            {
                    "Mana armor around the body.",
                    "Starts weak at 2% physical / 6% magic.",
                    "The branch restores full 8% / 22% defense."
            },
            {
                    "Controls nearby mana.",
                    "Starts with a 20-block lock range.",
                    "The branch unlocks air walking",
                    "and restores the original 50-block range."
            },
            {
                    "Gather a separate natural-mana pool.",
                    "Apply one order to compatible spells.",
                    "Natural mana regenerates during casting.",
                    "Upkeep still uses personal mana."
            },
            {
                    "Reads motion without mana.",
                    "Held weapons cut arrows and weaker magical shots.",
                    "Ki level, weapon damage and Strength determine cutting power."
            },
            {
                    "Powers melee hits or a flying cut.",
                    "Starts at 1.5x damage / five 1.1x hits.",
                    "The branch restores 2.5x / five 1.5x hits."
            },
            {
                    "Focuses mana into the legs.",
                    "Starts at +20% speed and +0.1 jump strength.",
                    "Mastery: Sneak + Use doubles speed for 5 seconds.",
                    "20 base mana, 30-second cooldown."
            },
            {
                    "Shows visible mana auras.",
                    "Starts at 4 blocks.",
                    "Shift uses Mana Pressure.",
                    "Pressure drains 5 mana/s."
            },
            {
                    "Spend 5 points on the body.",
                    "Boost senses or defense.",
                    "Boost arms or legs.",
                    "Drain: 1/s per used point."
            }
    };
    private static final String[] CONTROL_HINTS = {
            "Use: Toggle",
            "Use Toggle | Shift Air Walk",
            "Use Toggle | Shift Rule",
            "Use: Toggle",
            "Use Ready | Shift Form",
            "Use Toggle | Sneak Flash Step",
            "Use Sense | Shift Pressure",
            "Use Toggle | Shift Setup"
    };
    /**
     * Base maximums in ticks, at 20 ticks per second, so 200 is 10 seconds; cooldownMaxTicks
     * overrides the Leg Strength Boost and Zetten values.
     */
    private static final int[] COOLDOWN_MAX_TICKS = {200, 200, 200, 200, 240, 200, 0, 0};
    /**
     * Read by manaPerSecond only for skills that have no tree-based rule there.
     */
    private static final int[] MANA_PER_SECOND = {6, 8, 5, 0, 0, 4, 0, 0};
    /**
     * Values are snapshots as of lastUpdateMillis, not current counts; read them through decayed.
     */
    private static final int[] cooldownTicks = new int[SKILL_NAMES.length];
    private static final boolean[] active = new boolean[SKILL_NAMES.length];

    private static int selectedSkill = MANA_SKIN;
    /**
     * One shared base time for all entries, so resetting it alone would restart every running
     * countdown.
     */
    private static long lastUpdateMillis = System.currentTimeMillis();

    private CloverSkillClientState() {
    }

    public static int skillCount() {
        return SKILL_NAMES.length;
    }

    /**
     * May return -1 when no skill is unlocked.
     */
    public static int selectedSkillIndex() {
        ensureSelectedSkillAvailable();
        return selectedSkill;
    }

    public static void setSelectedSkill(int index) {
        // Out-of-range or locked indexes are ignored and the previous selection is kept.
        if (index >= 0 && index < SKILL_NAMES.length && isUnlocked(index)) {
            selectedSkill = index;
        }
    }

    public static int availableSkillCount() {
        int count = 0;
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            if (isUnlocked(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps a position among unlocked skills to a skill index. Example: with only 0, 3 and 4
     * unlocked, input 1 skips 0 (1 becomes 0) and then matches 3.
     */
    public static int availableSkillAt(int visibleIndex) {
        if (visibleIndex < 0) {
            return -1;
        }
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            if (isUnlocked(i) && visibleIndex-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inverse of availableSkillAt; gives -1 when nothing is unlocked.
     */
    public static int selectedAvailableIndex() {
        ensureSelectedSkillAvailable();
        if (selectedSkill < 0) {
            return -1;
        }
        int visibleIndex = 0;
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            if (isUnlocked(i)) {
                if (i == selectedSkill) {
                    return visibleIndex;
                }
                visibleIndex++;
            }
        }
        return 0;
    }

    public static void setSelectedAvailableSkill(int visibleIndex) {
        int skill = availableSkillAt(visibleIndex);
        if (skill >= 0) {
            selectedSkill = skill;
        }
    }

    /**
     * Falls back to the first unlocked skill, or -1 if there is none, which the name and cooldown
     * getters treat as out of range.
     */
    public static void ensureSelectedSkillAvailable() {
        if (isUnlocked(selectedSkill)) {
            return;
        }
        int firstAvailable = availableSkillAt(0);
        selectedSkill = firstAvailable;
    }

    public static String selectedSkillName() {
        // While possessing, the label is replaced regardless of the stored selection.
        if (CloverPuppetBloodflowClient.possessing()) {
            return "Body Control";
        }
        return skillName(selectedSkillIndex());
    }

    public static String skillName(int index) {
        return index >= 0 && index < SKILL_NAMES.length ? SKILL_NAMES[index] : "None";
    }

    public static String shortName(int index) {
        return index >= 0 && index < SHORT_NAMES.length ? SHORT_NAMES[index] : "?";
    }

    public static String[] descriptionLines(int index) {
        return index >= 0 && index < DESCRIPTION_LINES.length ? DESCRIPTION_LINES[index] : new String[0];
    }

    public static String controlHint(int index) {
        return index >= 0 && index < CONTROL_HINTS.length ? CONTROL_HINTS[index] : "";
    }

    public static int cooldownTicks(int index) {
        // Invalid indexes, including -1, report no cooldown.
        return index >= 0 && index < cooldownTicks.length ? decayed(cooldownTicks[index]) : 0;
    }

    public static int selectedCooldownTicks() {
        return cooldownTicks(selectedSkillIndex());
    }

    /**
     * This check comes before the range check: 600 ticks is 30 seconds.
     */
    public static int cooldownMaxTicks(int index) {
        if (index == LEG_STRENGTH_BOOST) {
            return 600;
        }
        if (index < 0 || index >= COOLDOWN_MAX_TICKS.length) {
            // Returns 1 for invalid indexes rather than 0.
            return 1;
        }
        // Node checks run from best to worst: node 11 gives 240 ticks (12 s), node 9 gives 300 (15
        // s), and otherwise 360 (18 s).
        if (index == ZETTEN) {
            if (skillsNodeUnlocked(11)) {
                return COOLDOWN_MAX_TICKS[ZETTEN];
            }
            if (skillsNodeUnlocked(9)) {
                return 300;
            }
            return 360;
        }
        return COOLDOWN_MAX_TICKS[index];
    }

    public static int selectedCooldownMaxTicks() {
        return cooldownMaxTicks(selectedSkillIndex());
    }

    public static boolean isToggleSkill(int index) {
        // Zetten is the only index from 0 to 7 not listed here.
        return index == MANA_SKIN || index == MANA_ZONE || index == MANA_METHOD || index == KI
                || index == LEG_STRENGTH_BOOST || index == MANA_SENSE || index == REINFORCEMENT;
    }

    public static int manaPerSecond(int index) {
        if (index < 0 || index >= MANA_PER_SECOND.length) {
            return 0;
        }
        // Each branch checks the highest node first, so Mana Skin with nodes 21 and 22 unlocked
        // costs 4, not 5.
        if (index == MANA_SKIN) {
            if (skillsNodeUnlocked(23)) {
                return 3;
            }
            if (skillsNodeUnlocked(22)) {
                return 4;
            }
            return skillsNodeUnlocked(21) ? 5 : 6;
        }
        if (index == MANA_ZONE) {
            if (skillsNodeUnlocked(17)) {
                return 8;
            }
            if (skillsNodeUnlocked(16)) {
                return 9;
            }
            return skillsNodeUnlocked(15) ? 10 : 12;
        }
        if (index == MANA_METHOD) {
            return 0;
        }
        if (index == LEG_STRENGTH_BOOST) {
            if (skillsNodeUnlocked(29)) {
                return 4;
            }
            if (skillsNodeUnlocked(28)) {
                return 5;
            }
            return skillsNodeUnlocked(27) ? 6 : 8;
        }
        return MANA_PER_SECOND[index];
    }

    // Nodes of progression tree 3 (the skills tree).
    private static boolean skillsNodeUnlocked(int nodeId) {
        return CloverProgressionClientState.skillNodeUnlocked(3, nodeId);
    }

    public static boolean active(int index) {
        return index >= 0 && index < active.length && active[index];
    }

    public static boolean selectedActive() {
        return active(selectedSkillIndex());
    }

    /**
     * Creative mode bypasses every tree check. Ki uses its own flag, Zetten uses node 5 of the
     * skills tree, and the rest use their mana tree node.
     */
    public static boolean isUnlocked(int index) {
        if (index < 0 || index >= SKILL_NAMES.length) {
            return false;
        }
        if (creativePlayer()) {
            return true;
        }
        if (index == KI) {
            return CloverProgressionClientState.kiUnlocked();
        }
        if (index == ZETTEN) {
            return CloverProgressionClientState.skillNodeUnlocked(3, 5);
        }
        int node = manaTreeNode(index);
        return node < 0 || CloverProgressionClientState.skillNodeUnlocked(0, node);
    }

    public static boolean pressureBurstUnlocked() {
        return creativePlayer()
                || CloverProgressionClientState.skillNodeUnlocked(0, 9);
    }

    public static boolean manaPressureUnlocked() {
        return creativePlayer()
                || CloverProgressionClientState.skillNodeUnlocked(0, 7);
    }

    private static boolean creativePlayer() {
        // With no player loaded this is false, so unlock checks fall through to progression state.
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
    }

    // Node in the mana tree (tree 0) that unlocks the skill, or -1 if none is needed.
    private static int manaTreeNode(int skillIndex) {
        return switch (skillIndex) {
            case MANA_SKIN -> 1;
            case MANA_ZONE -> 5;
            case MANA_METHOD -> 6;
            case REINFORCEMENT -> 3;
            case MANA_SENSE -> 2;
            case LEG_STRENGTH_BOOST -> 8;
            default -> -1;
        };
    }

    public static void setActive(int index, boolean value) {
        if (index >= 0 && index < active.length) {
            active[index] = value;
        }
    }

    /**
     * Compacting first bakes the elapsed time into every entry before the shared base time is
     * reset, so other running cooldowns keep counting down.
     */
    public static void startLocalCooldown(int index) {
        if (index < 0 || index >= cooldownTicks.length) {
            return;
        }
        compactCooldowns();
        // Uses the current tree-dependent maximum, so a Zetten cooldown length depends on nodes
        // held at the moment it starts.
        cooldownTicks[index] = cooldownMaxTicks(index);
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Only six skills are synced; the Mana Sense and Reinforcement entries keep their stored
     * values. Negatives are clamped to 0.
     */
    public static void update(CloverSkillCooldownSyncPayload payload) {
        cooldownTicks[MANA_SKIN] = Math.max(0, payload.manaSkinTicks());
        cooldownTicks[MANA_ZONE] = Math.max(0, payload.manaZoneTicks());
        cooldownTicks[MANA_METHOD] = Math.max(0, payload.manaMethodTicks());
        cooldownTicks[KI] = Math.max(0, payload.kiTicks());
        cooldownTicks[ZETTEN] = Math.max(0, payload.zettenTicks());
        cooldownTicks[LEG_STRENGTH_BOOST] = Math.max(0, payload.legStrengthBoostTicks());
        // Payload values become the new baseline, so local decay restarts from them.
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Converts ticks to seconds at 20 per second; negative input is shown as "0.0s".
     */
    public static String format(int ticks) {
        float seconds = Math.max(0, ticks) / 20.0F;
        if (seconds >= 60.0F) {
            // Rounds up to whole seconds for the minutes form: 1201 ticks gives 1220 / 20 = 61
            // seconds, shown as "1:01".
            int totalSeconds = Math.max(0, (ticks + 19) / 20);
            return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
        }
        // From 9.95 s up, whole seconds are shown (200 ticks gives "10s"), avoiding a "10.0s" from
        // the one-decimal form; 150 ticks gives "7.5s".
        if (seconds >= 9.95F) {
            return String.format(Locale.ROOT, "%.0fs", seconds);
        }
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    private static void compactCooldowns() {
        for (int i = 0; i < cooldownTicks.length; i++) {
            cooldownTicks[i] = decayed(cooldownTicks[i]);
        }
    }

    // Counts stored cooldowns down locally, one tick per 50 ms since the last update.
    private static int decayed(int value) {
        if (value <= 0) {
            return 0;
        }
        // Elapsed time is clamped at 0 if the clock moves backwards. Example: a stored 200 with
        // 1030 ms elapsed gives 20 ticks, so 180 remains.
        long elapsedMillis = Math.max(0L, System.currentTimeMillis() - lastUpdateMillis);
        long elapsedTicks = elapsedMillis / 50L;
        return Math.max(0, value - (int) elapsedTicks);
    }
}
