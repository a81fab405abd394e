package net.ixnetix.progression;

import java.util.Locale;

import net.ixnetix.item.CloverWandData;
import net.ixnetix.network.CloverManaZoneRelease;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.network.CloverPuppetAvatar;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player's progression state and its rules: level and XP, point pools, the twelve stats and the
 * values derived from them, masteries, the skill trees, Ki, race, reputation, merit and Magic
 * Knight rank, and Yul. Everything is kept in the player's persistent data under ixnetix_ keys,
 * which CloverPlayerPersistentData copies across death and saves world-wide. Race keys are the
 * ones CloverMagicServerHandler writes; anti-magic tree nodes stay in CloverAntiMagicTree.
 */
public final class CloverProgressionData {
    public static final int MAX_LEVEL = 100;
    public static final int STAT_MAX = 100;
    public static final int MASTERY_MAX = 5;
    public static final int STARTING_STAT_POINTS = 10;
    public static final int STAT_POINTS_PER_LEVEL = 5;
    /**
     * One skill point every 5 levels and one mastery point every 10, as the starter guide says.
     */
    public static final int SKILL_POINT_LEVEL_INTERVAL = 5;
    public static final int MASTERY_POINT_LEVEL_INTERVAL = 10;

    /**
     * Pool ids accepted by addPointPool and setPointPool, and suggested by the set points command.
     */
    public static final String[] POINT_POOL_IDS = {"stat", "mastery", "skill"};

    private static final String LEVEL_KEY = "ixnetix_level";
    private static final String REWARDED_LEVEL_KEY = "ixnetix_rewarded_level";
    private static final String XP_KEY = "ixnetix_xp";
    private static final String STAT_POINTS_KEY = "ixnetix_stat_points";
    private static final String MASTERY_POINTS_KEY = "ixnetix_mastery_points";
    private static final String SKILL_POINTS_KEY = "ixnetix_skill_points";
    private static final String YUL_KEY = "ixnetix_yul";
    private static final String REPUTATION_KEY = "ixnetix_reputation";
    private static final String STARTING_REPUTATION_KEY = "ixnetix_starting_reputation";
    private static final String MERIT_KEY = "ixnetix_merit";
    private static final String MERIT_XP_REMAINDER_KEY = "ixnetix_merit_xp_remainder";
    private static final String RACE_KEY = "ixnetix_race";
    private static final String HUMAN_CLASS_KEY = "ixnetix_human_class";
    private static final String HYBRID_RACE_ONE_KEY = "ixnetix_hybrid_race_one";
    private static final String HYBRID_RACE_TWO_KEY = "ixnetix_hybrid_race_two";
    private static final String HYBRID_HUMAN_CLASS_KEY = "ixnetix_hybrid_human_class";
    private static final String KI_TRAINING_STARTED_KEY = "ixnetix_ki_training_started";
    private static final String KI_UNLOCKED_KEY = "ixnetix_ki_unlocked";
    private static final String STAT_KEY_PREFIX = "ixnetix_stat_";
    private static final String BASE_STAT_KEY_PREFIX = "ixnetix_stat_base_";
    private static final String MASTERY_KEY_PREFIX = "ixnetix_mastery_";
    private static final String SKILL_TREE_KEY_PREFIX = "ixnetix_skill_tree_";

    /**
     * Indices are the stat numbers the screens and handlers use (4 is max mana, 6 mana control,
     * 10 magic damage...). IDS and NAMES are parallel.
     */
    private static final String[] STAT_IDS = {
        "strength", "speed", "physical_defense", "magic_defense", "max_mana", "mana_regen_speed",
        "mana_control", "mana_output", "mana_sense", "health", "magic_damage", "mana_regen"
    };
    private static final String[] STAT_NAMES = {
        "Strength", "Speed", "Physical Defense", "Magic Defense", "Max Mana", "Mana Regen Speed",
        "Mana Control", "Mana Output", "Mana Sense", "Health", "Magic Damage", "Mana Regen"
    };
    /**
     * The stats the grimoire's stat menu offers for points. Regen speed (5) and output (7) are
     * only set by command.
     */
    private static final int[] UPGRADABLE_STATS = {0, 1, 2, 3, 4, 6, 8, 9, 10, 11};

    private static final String[] MASTERY_IDS = {
        "luck", "willpower", "mana_efficiency", "spell_insight", "transformation"
    };
    private static final String[] MASTERY_NAMES = {
        "Luck", "Willpower", "Mana Efficiency", "Spell Insight", "Transformation Mastery"
    };

    /**
     * Ordered from the highest rank to the lowest: the last index is the rank a new squad member
     * holds, and a lower index is a higher rank. THRESHOLDS[i] is the merit rank i needs.
     */
    private static final String[] MAGIC_KNIGHT_RANKS = {
        "Wizard King",
        "Grand Magic Knight",
        "Senior Magic Knight 1st Class",
        "Senior Magic Knight 2nd Class",
        "Senior Magic Knight 3rd Class",
        "Senior Magic Knight 4th Class",
        "Senior Magic Knight 5th Class",
        "Intermediate Magic Knight 1st Class",
        "Intermediate Magic Knight 2nd Class",
        "Intermediate Magic Knight 3rd Class",
        "Intermediate Magic Knight 4th Class",
        "Intermediate Magic Knight 5th Class",
        "Junior Magic Knight 1st Class",
        "Junior Magic Knight 2nd Class",
        "Junior Magic Knight 3rd Class",
        "Junior Magic Knight 4th Class",
        "Junior Magic Knight 5th Class"
    };
    private static final int[] MAGIC_KNIGHT_RANK_THRESHOLDS = {
        25000, 15000, 10000, 8200, 6600, 5200, 4000, 3000, 2300, 1700, 1200, 800, 500, 300, 150, 50, 0
    };

    /**
     * Skill trees 0 mana, 1 combat, 2 race, 3 skills (six branches of six nodes) and 4
     * anti-magic. Trees 0 to 3 keep one rank per node here; tree 4 lives in CloverAntiMagicTree.
     * The node tables mirror the skill tree screen: parent and extra parent indexes (-1 none) and
     * the cost in skill points (0 cannot be bought). Node 9 of the mana tree (Mana Pressure
     * Burst) has no screen node and is only granted by command.
     */
    private static final int MANA_TREE = 0;
    private static final int RACE_TREE = 2;
    private static final int SKILLS_TREE = 3;
    private static final int[] TREE_SIZES = {10, 9, 10, 36, CloverAntiMagicTree.NODES.length};
    private static final int[] MANA_PARENTS = {-1, 3, 0, 0, 0, 1, 4, 2, 3, 7};
    private static final int[] MANA_EXTRA_PARENTS = {-1, -1, -1, -1, -1, 2, -1, -1, -1, -1};
    private static final int[] MANA_COSTS = {0, 1, 1, 1, 1, 2, 2, 1, 1, 0};
    private static final int[] RACE_PARENTS = {-1, 0, 0, 0, 1, 2, 3, 5, 7, 5};
    private static final int[] RACE_EXTRA_PARENTS = {-1, -1, -1, -1, -1, -1, -1, -1, 9, -1};
    private static final int SKILLS_BRANCH_SIZE = 6;

    /**
     * Reward XP also earns Magic Knights one merit per this much XP; the rest carries over.
     */
    private static final int XP_PER_MERIT = 20;
    /**
     * Willpower's bonuses apply at or below this share of max health.
     */
    private static final double WILLPOWER_HEALTH_THRESHOLD = 0.30D;

    private CloverProgressionData() {
    }

    // ---- setup ----

    /**
     * Writes the starting values of a player who has none yet: level 1, no XP, 10 stat points and
     * empty pools. Existing values are left alone, so it is safe to call every tick.
     */
    public static void ensure(Player player) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.contains(LEVEL_KEY)) {
            data.putInt(LEVEL_KEY, 1);
        }
        if (!data.contains(REWARDED_LEVEL_KEY)) {
            data.putInt(REWARDED_LEVEL_KEY, level(player));
        }
        putIfAbsent(data, XP_KEY, 0);
        putIfAbsent(data, STAT_POINTS_KEY, STARTING_STAT_POINTS);
        putIfAbsent(data, MASTERY_POINTS_KEY, 0);
        putIfAbsent(data, SKILL_POINTS_KEY, 0);
        putIfAbsent(data, YUL_KEY, 0);
        putIfAbsent(data, REPUTATION_KEY, 0);
        putIfAbsent(data, MERIT_KEY, 0);
    }

    // ---- level and XP ----

    public static int level(Player player) {
        return Math.clamp(intOr(player, LEVEL_KEY, 1), 1, MAX_LEVEL);
    }

    public static int xp(Player player) {
        return Math.max(0, intOr(player, XP_KEY, 0));
    }

    /**
     * XP needed to go from this level to the next: 100 per level, so level 1 needs 100 and level
     * 99 needs 9900. At the level cap it is 0, which the screens show as Max.
     */
    public static int xpToNext(int level) {
        if (level >= MAX_LEVEL) {
            return 0;
        }
        return 100 * Math.max(1, level);
    }

    /**
     * General XP: the race tree's XP bonus applies, or the general_xp modifier when one is set.
     */
    public static void addXp(Player player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        int gained = CloverStatOverrides.has(player, CloverStatOverrides.GENERAL_XP)
                ? CloverStatOverrides.scaleAmount(amount, CloverStatOverrides.generalXpMultiplier(player, 1.0D))
                : CloverRaceSkillBonuses.adjustedGeneralXp(player, amount);
        gainXp(player, gained);
    }

    /**
     * XP from advancements, bosses and dungeons. Besides the XP, a player who can earn merit
     * gets one merit per 20 XP of the reward, with the rest kept for the next reward.
     */
    public static void addRewardXp(Player player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        addXp(player, amount);
        if (!canEarnMerit(player)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long total = (long) Math.max(0, data.getInt(MERIT_XP_REMAINDER_KEY)) + amount;
        data.putInt(MERIT_XP_REMAINDER_KEY, (int) (total % XP_PER_MERIT));
        int merit = (int) Math.min(Integer.MAX_VALUE, total / XP_PER_MERIT);
        if (merit > 0) {
            addMerit(player, merit);
        }
    }

    /**
     * Sets the XP within the current level. XP at or beyond the requirement levels the player
     * up, as gained XP does.
     */
    public static void setXp(Player player, int xp) {
        if (player == null) {
            return;
        }
        ensure(player);
        player.getPersistentData().putInt(XP_KEY, Math.max(0, xp));
        applyLevelUps(player);
    }

    /**
     * Sets the level within 1..100 and clears the XP toward the next one. Levels above the
     * highest level already rewarded grant their points once; going back down keeps the points.
     */
    public static void setLevel(Player player, int level) {
        if (player == null) {
            return;
        }
        ensure(player);
        CompoundTag data = player.getPersistentData();
        int target = Math.clamp(level, 1, MAX_LEVEL);
        data.putInt(LEVEL_KEY, target);
        data.putInt(XP_KEY, 0);
        int rewarded = data.getInt(REWARDED_LEVEL_KEY);
        for (int reached = rewarded + 1; reached <= target; reached++) {
            grantLevelRewards(player, reached);
        }
        if (target > rewarded) {
            data.putInt(REWARDED_LEVEL_KEY, target);
        }
    }

    private static void gainXp(Player player, int amount) {
        ensure(player);
        CompoundTag data = player.getPersistentData();
        if (level(player) >= MAX_LEVEL) {
            data.putInt(XP_KEY, 0);
            return;
        }
        data.putInt(XP_KEY, (int) Math.min(Integer.MAX_VALUE, (long) xp(player) + amount));
        applyLevelUps(player);
    }

    private static void applyLevelUps(Player player) {
        CompoundTag data = player.getPersistentData();
        int level = level(player);
        int xp = xp(player);
        while (level < MAX_LEVEL && xp >= xpToNext(level)) {
            xp -= xpToNext(level);
            level++;
            data.putInt(LEVEL_KEY, level);
            if (level > data.getInt(REWARDED_LEVEL_KEY)) {
                data.putInt(REWARDED_LEVEL_KEY, level);
                int[] granted = grantLevelRewards(player, level);
                if (player instanceof ServerPlayer serverPlayer) {
                    CloverProgressionPopupServerHandler.showLevelUp(serverPlayer, level, granted[0], granted[1], granted[2]);
                }
            } else if (player instanceof ServerPlayer serverPlayer) {
                CloverProgressionPopupServerHandler.showLevelUp(serverPlayer, level);
            }
        }
        // XP does not build up past the cap.
        data.putInt(XP_KEY, level >= MAX_LEVEL ? 0 : xp);
    }

    /**
     * Every level gives 5 stat points, every 5th a skill point and every 10th a mastery point,
     * plus the race tree's extra points. Returns the stat, mastery and skill points given.
     */
    private static int[] grantLevelRewards(Player player, int level) {
        int stat = STAT_POINTS_PER_LEVEL + CloverRaceSkillBonuses.bonusStatPointsForLevel(player, level);
        int mastery = level % MASTERY_POINT_LEVEL_INTERVAL == 0 ? 1 : 0;
        int skill = (level % SKILL_POINT_LEVEL_INTERVAL == 0 ? 1 : 0)
                + CloverRaceSkillBonuses.bonusSkillPointsForLevel(player, level);
        addToKey(player, STAT_POINTS_KEY, stat);
        addToKey(player, MASTERY_POINTS_KEY, mastery);
        addToKey(player, SKILL_POINTS_KEY, skill);
        return new int[] {stat, mastery, skill};
    }

    // ---- point pools ----

    public static int statPoints(Player player) {
        return Math.max(0, intOr(player, STAT_POINTS_KEY, STARTING_STAT_POINTS));
    }

    public static int masteryPoints(Player player) {
        return Math.max(0, intOr(player, MASTERY_POINTS_KEY, 0));
    }

    public static int skillPoints(Player player) {
        return Math.max(0, intOr(player, SKILL_POINTS_KEY, 0));
    }

    public static void addStatPoints(Player player, int amount) {
        addPointPool(player, "stat", amount);
    }

    /**
     * Adds to the named pool ("stat", "mastery" or "skill"); a pool never drops below 0. Returns
     * false for an unknown pool.
     */
    public static boolean addPointPool(Player player, String pool, int amount) {
        String key = pointPoolKey(pool);
        if (player == null || key == null) {
            return false;
        }
        ensure(player);
        addToKey(player, key, amount);
        return true;
    }

    public static boolean setPointPool(Player player, String pool, int points) {
        String key = pointPoolKey(pool);
        if (player == null || key == null) {
            return false;
        }
        ensure(player);
        player.getPersistentData().putInt(key, Math.max(0, points));
        return true;
    }

    private static String pointPoolKey(String pool) {
        String id = normalize(pool);
        if (id.endsWith("_points")) {
            id = id.substring(0, id.length() - "_points".length());
        } else if (id.endsWith("s")) {
            id = id.substring(0, id.length() - 1);
        }
        return switch (id) {
            case "stat" -> STAT_POINTS_KEY;
            case "mastery", "masterie" -> MASTERY_POINTS_KEY;
            case "skill" -> SKILL_POINTS_KEY;
            default -> null;
        };
    }

    // ---- stats ----

    public static int statCount() {
        return STAT_IDS.length;
    }

    public static String statName(int index) {
        return validStat(index) ? STAT_NAMES[index] : "Unknown";
    }

    public static String statId(int index) {
        return validStat(index) ? STAT_IDS[index] : "";
    }

    /**
     * Returns a copy, so callers cannot change the table.
     */
    public static String[] statCommandIds() {
        return STAT_IDS.clone();
    }

    /**
     * Matches a stat id or display name, ignoring case, spaces and hyphens ("Max Mana",
     * "max_mana" and "max-mana" all give 4). Returns -1 for no match.
     */
    public static int findStat(String input) {
        String normalized = normalize(input);
        for (int i = 0; i < STAT_IDS.length; i++) {
            if (STAT_IDS[i].equals(normalized) || normalize(STAT_NAMES[i]).equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A stat's value is the ranks bought with points (0 to 100) plus its base value, which only
     * the set base command gives.
     */
    public static int statValue(Player player, int index) {
        if (player == null || !validStat(index)) {
            return 0;
        }
        CompoundTag data = player.getPersistentData();
        long value = (long) Math.clamp(data.getInt(statKey(index)), 0, STAT_MAX)
                + Math.max(0, data.getInt(baseStatKey(index)));
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    public static int[] statValues(Player player) {
        int[] values = new int[STAT_IDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = statValue(player, i);
        }
        return values;
    }

    /**
     * Sets the bought ranks of a stat, kept within 0..100.
     */
    public static void setStatValue(Player player, int index, int value) {
        if (player == null || !validStat(index)) {
            return;
        }
        player.getPersistentData().putInt(statKey(index), Math.clamp(value, 0, STAT_MAX));
    }

    public static int baseStatValue(Player player, int index) {
        if (player == null || !validStat(index)) {
            return 0;
        }
        return Math.max(0, player.getPersistentData().getInt(baseStatKey(index)));
    }

    /**
     * Sets the base value added to a stat's bought ranks. It has no cap; negatives become 0.
     * Returns false for an unknown stat.
     */
    public static boolean setBaseStatValue(Player player, int index, int value) {
        if (player == null || !validStat(index)) {
            return false;
        }
        player.getPersistentData().putInt(baseStatKey(index), Math.max(0, value));
        return true;
    }

    /**
     * Costs rise every 20 ranks: ranks 0-19 cost 1 point, 20-39 cost 2, up to 5 for 80-99.
     */
    public static int statCostForNext(int value) {
        return 1 + Math.max(0, value) / 20;
    }

    /**
     * Buys one rank of a stat the stat menu offers. Fails at 100 or without enough stat points.
     */
    public static boolean upgradeStat(ServerPlayer player, int index) {
        if (player == null || !upgradable(index)) {
            return false;
        }
        ensure(player);
        int value = statValue(player, index);
        if (value >= STAT_MAX) {
            return false;
        }
        int cost = statCostForNext(value);
        int points = statPoints(player);
        if (points < cost) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        data.putInt(STAT_POINTS_KEY, points - cost);
        data.putInt(statKey(index), Math.clamp(data.getInt(statKey(index)), 0, STAT_MAX) + 1);
        return true;
    }

    /**
     * One line describing what a stat value gives, as the stat menu and the stat commands show
     * it.
     */
    public static String statEffectText(int index, int value) {
        return switch (index) {
            case 0 -> "+" + value + "% melee damage";
            case 1 -> "+" + percentText(speedBonus(value)) + "% movement speed";
            case 2 -> percentText(physicalDefenseReduction(value)) + "% physical damage reduction";
            case 3 -> percentText(magicDefenseReduction(value)) + "% magic damage reduction";
            case 4 -> "+" + maxManaFromStat(value) + " max mana";
            case 5 -> "regen pulse every " + manaRegenTicksFromStat(value) + " ticks";
            case 6 -> "-" + manaCostReductionPercent(value) + "% cost, -" + cooldownReductionPercent(value)
                    + "% cooldown";
            case 7 -> "+" + decimalText(value / 50.0D) + "x mana output";
            case 8 -> manaSenseRangeFromStat(value) + " block mana sense";
            case 9 -> "+" + decimalText(healthBonusFromStat(value)) + " health";
            case 10 -> "+" + value + "% spell damage";
            case 11 -> decimalText(manaRegenAmountFromStat(value)) + " mana per regen";
            default -> "";
        };
    }

    // ---- values derived from stats ----

    /**
     * Each max mana point adds 10 max mana.
     */
    private static int maxManaFromStat(int stat) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, stat) * 10L);
    }

    /**
     * Race base mana, 10 per max mana point, race tree mana, carried magic stones, accessories and
     * bond reserves. While possessing a body through Puppet Bloodflow the body's mana cap is used.
     */
    public static int maxMana(Player player) {
        if (player == null) {
            return 0;
        }
        int puppet = CloverPuppetAvatar.maximum(player);
        if (puppet >= 0) {
            return puppet;
        }
        long mana = CloverRaceData.baseMaxMana(race(player), humanClass(player), hybridRaceOne(player),
                hybridRaceTwo(player), hybridHumanClass(player))
                + (long) maxManaFromStat(statValue(player, 4))
                + CloverRaceSkillBonuses.bonusMaxMana(player)
                + CloverMagicStoneData.maxManaBonus(player)
                + CloverRingEquipment.bonus(player, "max_mana")
                + CloverBondPower.bonusMana(player);
        return (int) Math.clamp(mana, 0L, Integer.MAX_VALUE);
    }

    /**
     * Ticks between regen pulses: 20 at stat 0, one tick less per 10 points.
     */
    public static int manaRegenTicksFromStat(int stat) {
        return Math.max(5, 20 - Math.max(0, stat) / 10);
    }

    /**
     * The same steps the grimoire shows: the race tree's tick reduction (floored at 5), Mana
     * Recovery 15% shorter rounded up, the wand's regen percent, then willpower at low health.
     */
    public static int manaRegenTicks(Player player) {
        int ticks = Math.max(5, manaRegenTicksFromStat(statValue(player, 5))
                - CloverRaceSkillBonuses.manaRegenTickReduction(player));
        if (skillNodeRank(player, MANA_TREE, 4) > 0) {
            ticks = Math.max(1, (ticks * 85 + 99) / 100);
        }
        ticks = Math.max(1, ticks * (100 - CloverWandData.heldBonus(player, CloverWandData.MANA_REGEN)) / 100);
        double willpower = willpowerRegenSpeedBonus(player, masteryValue(player, 1));
        return Math.max(1, (int) Math.ceil(ticks / (1.0D + willpower)));
    }

    /**
     * Regen progress per tick: the race's base regen, the bond's regen bonus and the anti-magic
     * tree's recovery nodes.
     */
    public static double manaRegenSpeedMultiplier(Player player) {
        return CloverRaceData.baseManaRegenPerSecond(race(player), humanClass(player), hybridRaceOne(player),
                hybridRaceTwo(player), hybridHumanClass(player))
                * CloverBondPower.regenMultiplier(player)
                * CloverAntiMagicTree.recovery(player);
    }

    /**
     * Mana per pulse: 2 at stat 0 and 0.25 more per point.
     */
    public static double manaRegenAmountFromStat(int stat) {
        return 2.0D + Math.max(0, stat) * 0.25D;
    }

    /**
     * Each carried magic stone adds 10% to the regen amount.
     */
    public static double manaRegenAmount(Player player) {
        return manaRegenAmountFromStat(statValue(player, 11))
                * (1.0D + CloverMagicStoneData.carriedStoneCount(player)
                * CloverMagicStoneData.REGEN_BONUS_PERCENT_PER_STONE / 100.0D);
    }

    /**
     * Half a percent of movement speed per point, so 100 gives +50%.
     */
    public static double speedBonus(int stat) {
        return Math.max(0, stat) * 0.005D;
    }

    /**
     * The speed stat plus accessory movement speed. The race tree's speed is applied on its own.
     */
    public static double speedBonus(Player player) {
        return speedBonus(statValue(player, 1)) + CloverRingEquipment.bonus(player, "movement_speed") / 100.0D;
    }

    /**
     * Half a point of max health per health point.
     */
    public static double healthBonusFromStat(int stat) {
        return Math.max(0, stat) * 0.5D;
    }

    /**
     * Max health added to the base 20: the health stat, the race's base health and accessories.
     */
    public static double healthBonus(Player player) {
        return healthBonusFromStat(statValue(player, 9))
                + CloverRaceData.baseHealthBonus(race(player), hybridRaceOne(player), hybridRaceTwo(player))
                + CloverRingEquipment.bonus(player, "health");
    }

    /**
     * Half a percent of damage reduction per point, so 100 gives 50%.
     */
    public static double physicalDefenseReduction(int stat) {
        return Math.max(0, stat) * 0.005D;
    }

    public static double magicDefenseReduction(int stat) {
        return Math.max(0, stat) * 0.005D;
    }

    /**
     * The stat, the race's base and tree reductions, accessories and willpower at low health.
     * Mana Skin and transformations are added by the callers, which also apply the 90% cap.
     */
    public static double physicalDefenseReduction(Player player) {
        return physicalDefenseReduction(statValue(player, 2))
                + CloverRaceData.basePhysicalDefenseReduction(race(player), hybridRaceOne(player), hybridRaceTwo(player))
                + CloverRaceSkillBonuses.physicalDefenseReductionBonus(player)
                + CloverRingEquipment.bonus(player, "physical_defense") / 100.0D
                + willpowerDefenseBonus(player, masteryValue(player, 1));
    }

    public static double magicDefenseReduction(Player player) {
        return magicDefenseReduction(statValue(player, 3))
                + CloverRaceSkillBonuses.magicDefenseReductionBonus(player)
                + CloverRingEquipment.bonus(player, "magic_defense") / 100.0D
                + willpowerDefenseBonus(player, masteryValue(player, 1));
    }

    /**
     * 1 plus strength percent, the race tree's weapon damage, accessory melee damage and
     * willpower; an active Liebe bond multiplies it. Transformations are applied by the callers.
     */
    public static double outgoingPhysicalDamageMultiplier(Player player) {
        double multiplier = 1.0D + statValue(player, 0) / 100.0D
                + CloverRaceSkillBonuses.attackDamageBonus(player)
                + CloverRingEquipment.bonus(player, "melee_damage") / 100.0D
                + willpowerDamageBonus(player, masteryValue(player, 1));
        return CloverLiebeBond.active(player) ? multiplier * CloverBondPower.damageMultiplier(player) : multiplier;
    }

    /**
     * 1 plus magic damage percent, willpower and carried magic stones, times the bond's damage.
     */
    public static double outgoingMagicDamageMultiplier(Player player) {
        return (1.0D + statValue(player, 10) / 100.0D
                + willpowerDamageBonus(player, masteryValue(player, 1))
                + CloverMagicStoneData.magicDamageBonusPercent(player) / 100.0D)
                * CloverBondPower.damageMultiplier(player);
    }

    /**
     * The most a charge can raise a spell's output: race base output, one fiftieth of the output
     * stat and the wand's output percent, times the transformation's output and 1.5 during a Mana
     * Zone Full Release. Never below 0.75.
     */
    public static double manaOutputMultiplier(Player player) {
        double cap = CloverRaceData.baseManaOutput(race(player), humanClass(player), hybridRaceOne(player),
                hybridRaceTwo(player), hybridHumanClass(player))
                + statValue(player, 7) / 50.0D
                + CloverWandData.heldBonus(player, CloverWandData.MANA_OUTPUT) / 100.0D;
        cap *= CloverTransformationStats.forPlayer(player).outputMultiplier();
        if (CloverManaZoneRelease.active(player)) {
            cap *= 1.5D;
        }
        return Math.max(0.75D, cap);
    }

    /**
     * The control stat, the race's base control and the race tree's control, never below 0.
     */
    public static int effectiveManaControl(Player player) {
        return Math.max(0, statValue(player, 6)
                + CloverRaceData.baseMagicControlBonus(race(player), humanClass(player), hybridRaceOne(player),
                hybridRaceTwo(player), hybridHumanClass(player))
                + CloverRaceSkillBonuses.magicControlBonus(player));
    }

    /**
     * Wand cast time percent and the transformation's cast time; never below 0.25.
     */
    public static double castTimeMultiplier(Player player) {
        return Math.max(0.25D, (1.0D - CloverWandData.heldBonus(player, CloverWandData.CAST_TIME) / 100.0D)
                * CloverTransformationStats.forPlayer(player).castTimeMultiplier());
    }

    public static int spellCastTicks(Player player, int baseTicks) {
        if (baseTicks <= 0) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil(baseTicks * castTimeMultiplier(player)));
    }

    /**
     * Each point of control takes 0.4% off spell costs, truncated: control 10 gives 4%.
     */
    private static int manaCostReductionPercent(int control) {
        return Math.max(0, control) * 40 / 100;
    }

    /**
     * Each point of control takes 0.25% off cooldowns, truncated.
     */
    private static int cooldownReductionPercent(int control) {
        return Math.max(0, control) * 25 / 100;
    }

    /**
     * The control step of a spell's cost, rounded up and never below 1.
     */
    public static int spellManaCostFromControl(int control, int baseCost) {
        return reduceByPercent(baseCost, manaCostReductionPercent(control));
    }

    /**
     * Mana Efficiency takes 5% per level off a spell's cost, rounded up and never below 1.
     */
    public static int applyManaEfficiencyToSpellCost(int cost, int masteryLevel) {
        return reduceByPercent(cost, 5 * Math.clamp(masteryLevel, 0, MASTERY_MAX));
    }

    /**
     * A spell's cost in the order the client preview uses: control, then the race's base and
     * tree cost reductions, the wand, Mana Efficiency and the transformation's resource cost;
     * each step rounds up and never goes below 1. Efficient Techniques then takes 10% off active
     * anti-magic. A mana_cost modifier replaces all of this with its own multiplier. Mana Method
     * is applied by the callers.
     */
    public static int spellManaCost(Player player, int baseCost) {
        if (player != null && CloverStatOverrides.has(player, CloverStatOverrides.MANA_COST)) {
            return CloverStatOverrides.scaleAmount(baseCost, CloverStatOverrides.manaCostMultiplier(player, 1.0D));
        }
        int cost = spellManaCostFromControl(effectiveManaControl(player), baseCost);
        cost = reduceByPercent(cost, CloverRaceData.baseManaCostReductionPercent(race(player), humanClass(player),
                hybridRaceOne(player), hybridRaceTwo(player), hybridHumanClass(player))
                + CloverRaceSkillBonuses.manaCostReductionPercent(player));
        cost = reduceByPercent(cost, CloverWandData.heldBonus(player, CloverWandData.MANA_COST));
        cost = applyManaEfficiencyToSpellCost(cost, masteryValue(player, 2));
        cost = Math.max(1, (int) Math.ceil(cost * CloverTransformationStats.forPlayer(player).resourceCostMultiplier()));
        return Math.max(1, (int) Math.ceil(cost * CloverAntiMagicTree.efficiency(player)));
    }

    /**
     * Control's cooldown reduction and the wand's cooldown percent; a cooldown modifier replaces
     * both.
     */
    public static int spellCooldownTicks(Player player, int baseTicks) {
        if (baseTicks <= 0) {
            return 0;
        }
        double multiplier = (100 - cooldownReductionPercent(effectiveManaControl(player))) / 100.0D
                * (100 - CloverWandData.heldBonus(player, CloverWandData.COOLDOWN)) / 100.0D;
        if (player != null) {
            multiplier = CloverStatOverrides.cooldownMultiplier(player, multiplier);
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.round(baseTicks * multiplier)));
    }

    /**
     * A charge raises output linearly from 0.75x at tick 1 to the cap at the last tick, as the
     * charge HUD shows it.
     */
    public static double spellChargeMultiplierForTicks(double cap, int ticks, int maxTicks) {
        double top = Double.isFinite(cap) ? Math.max(0.75D, cap) : 1.25D;
        if (maxTicks <= 1) {
            return ticks >= 1 ? top : 0.75D;
        }
        double progress = Math.clamp((ticks - 1) / (double) (maxTicks - 1), 0.0D, 1.0D);
        return 0.75D + (top - 0.75D) * progress;
    }

    public static double spellChargeMultiplierForTicks(Player player, int ticks, int maxTicks) {
        return spellChargeMultiplierForTicks(manaOutputMultiplier(player), ticks, maxTicks);
    }

    /**
     * Every bit of output above 1.0x costs that share of the base cost again, rounded up, and the
     * result is held to maxExtraMana. 1.5x on a 100 mana spell takes 50 extra.
     */
    public static int spellChargeExtraMana(Player player, int baseCost, int maxExtraMana, int ticks, int maxTicks) {
        double output = spellChargeMultiplierForTicks(player, ticks, maxTicks);
        double extra = Math.ceil(Math.max(0.0D, output - 1.0D) * Math.max(0, baseCost));
        return (int) Math.max(0L, Math.min(Math.max(0, maxExtraMana), (long) Math.min(extra, Integer.MAX_VALUE)));
    }

    /**
     * The output a charge reaches with the extra mana actually paid: the charge's output, held to
     * what the extra mana covers.
     */
    public static double spellChargeMultiplier(Player player, int baseCost, int extraMana, int ticks, int maxTicks) {
        double output = spellChargeMultiplierForTicks(player, ticks, maxTicks);
        if (output <= 1.0D || baseCost <= 0) {
            return output;
        }
        return Math.min(output, 1.0D + Math.max(0, extraMana) / (double) baseCost);
    }

    /**
     * Spell practice XP: Spell Insight adds 10% per level on top of the race tree's bonus, or the
     * spell_xp modifier replaces both.
     */
    public static int spellPracticeXp(Player player, int baseAmount) {
        if (baseAmount <= 0) {
            return 0;
        }
        if (player != null && CloverStatOverrides.has(player, CloverStatOverrides.SPELL_XP)) {
            return CloverStatOverrides.scaleAmount(baseAmount, CloverStatOverrides.spellXpMultiplier(player, 1.0D));
        }
        int raced = CloverRaceSkillBonuses.adjustedSpellPracticeXp(player, baseAmount);
        return CloverStatOverrides.scaleAmount(raced, 1.0D + masteryValue(player, 3) * 10 / 100.0D);
    }

    /**
     * Sense range in blocks: 4 at stat 0 and one more per 5 points.
     */
    public static int manaSenseRangeFromStat(int stat) {
        return 4 + Math.max(0, stat) / 5;
    }

    public static int manaSenseRange(Player player) {
        return manaSenseRangeFromStat(statValue(player, 8));
    }

    /**
     * Willpower gives 5% damage per level while at or below 30% health.
     */
    public static double willpowerDamageBonus(Player player, int willpower) {
        return lowHealth(player) ? 0.05D * Math.clamp(willpower, 0, MASTERY_MAX) : 0.0D;
    }

    /**
     * Willpower gives 3% damage reduction per level while at or below 30% health.
     */
    public static double willpowerDefenseBonus(Player player, int willpower) {
        return lowHealth(player) ? 0.03D * Math.clamp(willpower, 0, MASTERY_MAX) : 0.0D;
    }

    /**
     * Willpower speeds regen 5% per level while at or below 30% health.
     */
    public static double willpowerRegenSpeedBonus(Player player, int willpower) {
        return lowHealth(player) ? 0.05D * Math.clamp(willpower, 0, MASTERY_MAX) : 0.0D;
    }

    /**
     * Willpower takes 10% per level off the mana pressure a player receives.
     */
    public static double manaPressureReceivedMultiplier(Player player) {
        return Math.max(0.0D, 1.0D - 0.10D * masteryValue(player, 1));
    }

    /**
     * Mana Efficiency takes 8% per level off transformation drain.
     */
    public static double transformationDrainMultiplier(int masteryLevel) {
        return Math.max(0.0D, 1.0D - 0.08D * Math.clamp(masteryLevel, 0, MASTERY_MAX));
    }

    /**
     * Efficient Forms takes a further 15% off while anti-magic is active.
     */
    public static double transformationDrainMultiplier(Player player) {
        double multiplier = transformationDrainMultiplier(masteryValue(player, 2));
        if (CloverAntiMagicTree.active(player) && CloverAntiMagicTree.unlocked(player, CloverAntiMagicTree.FORM_EFFICIENCY)) {
            multiplier *= 0.85D;
        }
        return multiplier;
    }

    /**
     * Transformation Mastery adds 5% per level to a transformation's stat gains.
     */
    public static double transformationMasteryStatScale(int masteryLevel) {
        return 1.0D + 0.05D * Math.clamp(masteryLevel, 0, MASTERY_MAX);
    }

    /**
     * Transformation Mastery makes transformations last 10% longer per level.
     */
    public static double transformationDurationMultiplier(int masteryLevel) {
        return 1.0D + 0.10D * Math.clamp(masteryLevel, 0, MASTERY_MAX);
    }

    private static boolean lowHealth(Player player) {
        if (player == null || player.getMaxHealth() <= 0.0F) {
            return false;
        }
        return player.getHealth() / player.getMaxHealth() <= WILLPOWER_HEALTH_THRESHOLD;
    }

    // ---- masteries ----

    public static int masteryCount() {
        return MASTERY_IDS.length;
    }

    public static String masteryName(int index) {
        return index >= 0 && index < MASTERY_NAMES.length ? MASTERY_NAMES[index] : "Unknown";
    }

    public static int masteryValue(Player player, int index) {
        if (player == null || index < 0 || index >= MASTERY_IDS.length) {
            return 0;
        }
        return Math.clamp(player.getPersistentData().getInt(MASTERY_KEY_PREFIX + MASTERY_IDS[index]), 0, MASTERY_MAX);
    }

    public static int[] masteryValues(Player player) {
        int[] values = new int[MASTERY_IDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = masteryValue(player, i);
        }
        return values;
    }

    /**
     * One mastery point buys one level, up to 5.
     */
    public static boolean upgradeMastery(ServerPlayer player, int index) {
        if (player == null || index < 0 || index >= MASTERY_IDS.length) {
            return false;
        }
        ensure(player);
        int value = masteryValue(player, index);
        int points = masteryPoints(player);
        if (value >= MASTERY_MAX || points < 1) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        data.putInt(MASTERY_POINTS_KEY, points - 1);
        data.putInt(MASTERY_KEY_PREFIX + MASTERY_IDS[index], value + 1);
        return true;
    }

    // ---- skill trees ----

    public static int totalSkillNodeCount() {
        int total = 0;
        for (int size : TREE_SIZES) {
            total += size;
        }
        return total;
    }

    /**
     * Position of a node in the synced rank array, trees laid out one after another. Returns -1
     * for an unknown tree or node.
     */
    public static int flattenedSkillIndex(int tree, int node) {
        if (tree < 0 || tree >= TREE_SIZES.length || node < 0 || node >= TREE_SIZES[tree]) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < tree; i++) {
            offset += TREE_SIZES[i];
        }
        return offset + node;
    }

    /**
     * Every node's rank for the client. The anti-magic tree sends its state instead: 1 unlocked,
     * 0 buyable, -1 locked.
     */
    public static int[] flattenedSkillRanks(Player player) {
        int[] ranks = new int[totalSkillNodeCount()];
        for (int tree = 0; tree < CloverAntiMagicTree.TREE; tree++) {
            for (int node = 0; node < TREE_SIZES[tree]; node++) {
                ranks[flattenedSkillIndex(tree, node)] = skillNodeRank(player, tree, node);
            }
        }
        int[] antiMagic = player instanceof ServerPlayer serverPlayer ? CloverAntiMagicTree.state(serverPlayer) : null;
        for (int node = 0; node < TREE_SIZES[CloverAntiMagicTree.TREE]; node++) {
            ranks[flattenedSkillIndex(CloverAntiMagicTree.TREE, node)] = antiMagic != null
                    ? antiMagic[node] : skillNodeRank(player, CloverAntiMagicTree.TREE, node);
        }
        return ranks;
    }

    /**
     * A node's rank, 0 or 1. The roots of the mana, combat and race trees always count as 1.
     */
    public static int skillNodeRank(Player player, int tree, int node) {
        if (player == null || flattenedSkillIndex(tree, node) < 0) {
            return 0;
        }
        if (tree == CloverAntiMagicTree.TREE) {
            return CloverAntiMagicTree.unlocked(player, node) ? 1 : 0;
        }
        if (node == 0 && tree != SKILLS_TREE) {
            return 1;
        }
        return Math.clamp(player.getPersistentData().getInt(skillNodeKey(tree, node)), 0, 1);
    }

    /**
     * Buys one node. Mana and race nodes need their parents and the node's cost in skill points;
     * the combat tree is closed. Skills tree upgrades need the branch's skill, the node before
     * them and 1 point. Anti-magic nodes go through CloverAntiMagicTree.
     */
    public static boolean upgradeSkillNode(ServerPlayer player, int tree, int node) {
        if (player == null || flattenedSkillIndex(tree, node) < 0) {
            return false;
        }
        if (tree == CloverAntiMagicTree.TREE) {
            return CloverAntiMagicTree.purchase(player, node);
        }
        ensure(player);
        if (skillNodeRank(player, tree, node) > 0) {
            return false;
        }
        int cost;
        switch (tree) {
            case MANA_TREE -> {
                cost = MANA_COSTS[node];
                if (!nodeUnlocked(player, tree, MANA_PARENTS[node]) || !nodeUnlocked(player, tree, MANA_EXTRA_PARENTS[node])) {
                    return false;
                }
            }
            case RACE_TREE -> {
                cost = 1;
                if (!CloverRaceSkillBonuses.raceTreeAvailable(player, node)
                        || !nodeUnlocked(player, tree, RACE_PARENTS[node])
                        || !nodeUnlocked(player, tree, RACE_EXTRA_PARENTS[node])) {
                    return false;
                }
            }
            case SKILLS_TREE -> {
                cost = 1;
                if (node % SKILLS_BRANCH_SIZE == 0 || !skillsBranchUnlocked(player, node)
                        || !skillsNodeUnlocked(player, node - 1)) {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        int points = skillPoints(player);
        if (cost <= 0 || points < cost) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        data.putInt(SKILL_POINTS_KEY, points - cost);
        data.putInt(skillNodeKey(tree, node), 1);
        return true;
    }

    /**
     * Mana tree nodes: 1 Mana Skin, 2 Mana Sense, 3 Reinforcement, 4 Mana Recovery, 5 Mana Zone,
     * 6 Mana Method, 7 Mana Pressure, 8 Leg Strength Boost, 9 Mana Pressure Burst. While
     * possessing a body, Mana Skin, Zone and Method come from the body instead.
     */
    public static boolean manaSkillUnlocked(Player player, int node) {
        if (player == null) {
            return false;
        }
        if ((node == 1 || node == 5 || node == 6) && CloverPuppetAvatar.active(player)) {
            return CloverPuppetAvatar.grantsManaSkill(player, node);
        }
        return skillNodeRank(player, MANA_TREE, node) > 0;
    }

    /**
     * Unlocks a skill by its command id (case, spaces and underscores ignored). Returns false for
     * an unknown id or a skill that is already unlocked.
     */
    public static boolean unlockSkillForCommand(ServerPlayer player, String skill) {
        String id = skillCommandId(skill);
        if (player == null || !knownSkill(id) || skillUnlocked(player, id)) {
            return false;
        }
        return setSkillLevelForCommand(player, id, 1);
    }

    /**
     * Locks a skill and its branch upgrades. Returns false for an unknown id or a skill that is
     * already locked.
     */
    public static boolean removeSkillForCommand(ServerPlayer player, String skill) {
        String id = skillCommandId(skill);
        if (player == null || !knownSkill(id) || !skillUnlocked(player, id)) {
            return false;
        }
        return setSkillLevelForCommand(player, id, 0);
    }

    /**
     * Level 0 locks the skill. For the skills with a branch (Mana Skin, Mana Zone, Mana Method,
     * Leg Strength Boost, Zetten) level 1 is the skill alone and 2 to 6 add the branch's five
     * upgrades in order; Ki goes to 5 (its four range upgrades); the other skills are 0 or 1.
     * Returns false for an unknown skill or a level out of its range.
     */
    public static boolean setSkillLevelForCommand(ServerPlayer player, String skill, int level) {
        String id = skillCommandId(skill);
        if (player == null || level < 0) {
            return false;
        }
        ensure(player);
        CompoundTag data = player.getPersistentData();
        if (id.equals("ki")) {
            if (level > 5) {
                return false;
            }
            data.putBoolean(KI_UNLOCKED_KEY, level > 0);
            if (level > 0) {
                data.putBoolean(KI_TRAINING_STARTED_KEY, true);
            }
            setBranch(player, 0, 1, 4, level - 1);
            return true;
        }
        int branch = skillsBranchStart(id);
        if (branch >= 0) {
            if (level > 6) {
                return false;
            }
            if (id.equals("zetten")) {
                setNode(player, SKILLS_TREE, 5, level > 0);
            } else {
                setNode(player, MANA_TREE, manaTreeNodeFor(id), level > 0);
            }
            setBranch(player, branch, 1, 5, level - 1);
            return true;
        }
        int manaNode = manaTreeNodeFor(id);
        if (manaNode < 0 || level > 1) {
            return false;
        }
        setNode(player, MANA_TREE, manaNode, level > 0);
        return true;
    }

    /**
     * Sets nodes start+first .. start+last of the skills tree, the first count of them to 1 and
     * the rest to 0.
     */
    private static void setBranch(Player player, int start, int first, int last, int count) {
        for (int offset = first; offset <= last; offset++) {
            setNode(player, SKILLS_TREE, start + offset, offset - first < count);
        }
    }

    private static void setNode(Player player, int tree, int node, boolean unlocked) {
        if (unlocked) {
            player.getPersistentData().putInt(skillNodeKey(tree, node), 1);
        } else {
            player.getPersistentData().remove(skillNodeKey(tree, node));
        }
    }

    private static boolean nodeUnlocked(Player player, int tree, int node) {
        return node < 0 || skillNodeRank(player, tree, node) > 0;
    }

    /**
     * A skills-tree node counts as unlocked when it has a rank, or for a branch's first node,
     * when that branch's skill is unlocked.
     */
    private static boolean skillsNodeUnlocked(Player player, int node) {
        if (node % SKILLS_BRANCH_SIZE == 0) {
            return skillsBranchUnlocked(player, node);
        }
        return skillNodeRank(player, SKILLS_TREE, node) > 0;
    }

    /**
     * The skill each block of six nodes belongs to: Ki, Zetten, Mana Zone, Mana Skin, Leg
     * Strength Boost, Mana Method. Creative players have every skill, as the screens show.
     */
    private static boolean skillsBranchUnlocked(Player player, int node) {
        if (player.isCreative()) {
            return true;
        }
        return switch (node / SKILLS_BRANCH_SIZE) {
            case 0 -> kiUnlocked(player);
            case 1 -> skillNodeRank(player, SKILLS_TREE, 5) > 0;
            case 2 -> manaSkillUnlocked(player, 5);
            case 3 -> manaSkillUnlocked(player, 1);
            case 4 -> manaSkillUnlocked(player, 8);
            default -> manaSkillUnlocked(player, 6);
        };
    }

    private static String skillCommandId(String skill) {
        return skill == null ? "" : skill.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
    }

    private static boolean knownSkill(String id) {
        return id.equals("ki") || id.equals("zetten") || manaTreeNodeFor(id) >= 0;
    }

    private static boolean skillUnlocked(Player player, String id) {
        if (id.equals("ki")) {
            return kiUnlocked(player);
        }
        if (id.equals("zetten")) {
            return skillNodeRank(player, SKILLS_TREE, 5) > 0;
        }
        return skillNodeRank(player, MANA_TREE, manaTreeNodeFor(id)) > 0;
    }

    private static int manaTreeNodeFor(String id) {
        return switch (id) {
            case "manaskin" -> 1;
            case "manasense" -> 2;
            case "reinforcementmagic" -> 3;
            case "manazone" -> 5;
            case "manamethod" -> 6;
            case "manapressure" -> 7;
            case "legstrengthboost" -> 8;
            case "manapressureburst" -> 9;
            default -> -1;
        };
    }

    /**
     * First node of a skill's branch in the skills tree, or -1 for a skill without one.
     */
    private static int skillsBranchStart(String id) {
        return switch (id) {
            case "zetten" -> 6;
            case "manazone" -> 12;
            case "manaskin" -> 18;
            case "legstrengthboost" -> 24;
            case "manamethod" -> 30;
            default -> -1;
        };
    }

    // ---- Ki ----

    public static boolean kiUnlocked(Player player) {
        return player != null && player.getPersistentData().getBoolean(KI_UNLOCKED_KEY);
    }

    public static boolean kiTrainingStarted(Player player) {
        return player != null && player.getPersistentData().getBoolean(KI_TRAINING_STARTED_KEY);
    }

    /**
     * Starts Yami's training. Returns false when it has already started or Ki is unlocked.
     */
    public static boolean beginKiTraining(Player player) {
        if (player == null || kiUnlocked(player) || kiTrainingStarted(player)) {
            return false;
        }
        player.getPersistentData().putBoolean(KI_TRAINING_STARTED_KEY, true);
        return true;
    }

    /**
     * Returns false when Ki was already unlocked.
     */
    public static boolean unlockKi(Player player) {
        if (player == null || kiUnlocked(player)) {
            return false;
        }
        player.getPersistentData().putBoolean(KI_TRAINING_STARTED_KEY, true);
        player.getPersistentData().putBoolean(KI_UNLOCKED_KEY, true);
        return true;
    }

    // ---- race (stored by CloverMagicServerHandler) ----

    public static int race(Player player) {
        return player == null ? CloverRaceData.HUMAN : player.getPersistentData().getInt(RACE_KEY);
    }

    /**
     * -1 when the player has no human class.
     */
    public static int humanClass(Player player) {
        return intOr(player, HUMAN_CLASS_KEY, CloverRaceData.HUMAN_CLASS_NONE);
    }

    public static int hybridRaceOne(Player player) {
        return intOr(player, HYBRID_RACE_ONE_KEY, -1);
    }

    public static int hybridRaceTwo(Player player) {
        return intOr(player, HYBRID_RACE_TWO_KEY, -1);
    }

    public static int hybridHumanClass(Player player) {
        return intOr(player, HYBRID_HUMAN_CLASS_KEY, CloverRaceData.HUMAN_CLASS_NONE);
    }

    // ---- reputation ----

    public static int reputation(Player player) {
        return Math.max(0, intOr(player, REPUTATION_KEY, 0));
    }

    public static void addReputation(Player player, int amount) {
        if (player == null) {
            return;
        }
        ensure(player);
        addToKey(player, REPUTATION_KEY, amount);
    }

    public static void setReputation(Player player, int amount) {
        if (player == null) {
            return;
        }
        ensure(player);
        player.getPersistentData().putInt(REPUTATION_KEY, Math.max(0, amount));
    }

    /**
     * Gives the reputation the player's race and class start with. The amount given is stored,
     * so calling it again only adds the difference after a race or class change, and repeated
     * calls change nothing.
     */
    public static void applyStartingReputation(Player player) {
        if (player == null) {
            return;
        }
        ensure(player);
        CompoundTag data = player.getPersistentData();
        int starting = CloverRaceData.startingReputation(race(player), humanClass(player), hybridRaceOne(player),
                hybridRaceTwo(player), hybridHumanClass(player));
        int applied = data.getInt(STARTING_REPUTATION_KEY);
        if (starting != applied) {
            addToKey(player, REPUTATION_KEY, starting - applied);
        }
        data.putInt(STARTING_REPUTATION_KEY, starting);
    }

    // ---- merit and Magic Knight rank ----

    public static int merit(Player player) {
        return Math.max(0, intOr(player, MERIT_KEY, 0));
    }

    /**
     * Reaching a higher rank shows the Rank Up popup.
     */
    public static void addMerit(Player player, int amount) {
        if (player == null) {
            return;
        }
        ensure(player);
        int before = magicKnightRankIndex(merit(player));
        addToKey(player, MERIT_KEY, amount);
        int after = magicKnightRankIndex(merit(player));
        if (after < before && player instanceof ServerPlayer serverPlayer) {
            CloverProgressionPopupServerHandler.showRankUp(serverPlayer, magicKnightRankNameByIndex(after));
        }
    }

    public static void setMerit(Player player, int amount) {
        if (player == null) {
            return;
        }
        ensure(player);
        player.getPersistentData().putInt(MERIT_KEY, Math.max(0, amount));
    }

    /**
     * Merit is earned by Magic Knights, that is, members of a squad.
     */
    public static boolean canEarnMerit(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && CloverSquadData.get(serverPlayer.server).snapshotFor(serverPlayer).inSquad();
    }

    public static int magicKnightRankCount() {
        return MAGIC_KNIGHT_RANKS.length;
    }

    public static String magicKnightRankNameByIndex(int index) {
        return index >= 0 && index < MAGIC_KNIGHT_RANKS.length ? MAGIC_KNIGHT_RANKS[index] : "Unknown";
    }

    public static String magicKnightRankName(Player player) {
        return magicKnightRankName(merit(player));
    }

    public static String magicKnightRankName(int merit) {
        return magicKnightRankNameByIndex(magicKnightRankIndex(merit));
    }

    /**
     * The highest rank whose merit the amount reaches. The lowest rank needs none.
     */
    public static int magicKnightRankIndex(int merit) {
        for (int i = 0; i < MAGIC_KNIGHT_RANK_THRESHOLDS.length; i++) {
            if (merit >= MAGIC_KNIGHT_RANK_THRESHOLDS[i]) {
                return i;
            }
        }
        return MAGIC_KNIGHT_RANKS.length - 1;
    }

    public static int magicKnightRankMeritThreshold(int index) {
        return index >= 0 && index < MAGIC_KNIGHT_RANK_THRESHOLDS.length ? MAGIC_KNIGHT_RANK_THRESHOLDS[index] : 0;
    }

    /**
     * Rank names in command form, such as wizard_king.
     */
    public static String[] magicKnightRankCommandIds() {
        String[] ids = new String[MAGIC_KNIGHT_RANKS.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = normalize(MAGIC_KNIGHT_RANKS[i]);
        }
        return ids;
    }

    /**
     * Matches a rank name or command id, ignoring case, spaces and hyphens. Returns -1 for no
     * match.
     */
    public static int findMagicKnightRank(String input) {
        String normalized = normalize(input);
        for (int i = 0; i < MAGIC_KNIGHT_RANKS.length; i++) {
            if (normalize(MAGIC_KNIGHT_RANKS[i]).equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The next rank up, or "" at the top rank.
     */
    public static String nextMagicKnightRankName(int merit) {
        int index = magicKnightRankIndex(merit);
        return index > 0 ? MAGIC_KNIGHT_RANKS[index - 1] : "";
    }

    /**
     * Merit the next rank up needs, or 0 at the top rank.
     */
    public static int nextMagicKnightRankMerit(int merit) {
        int index = magicKnightRankIndex(merit);
        return index > 0 ? MAGIC_KNIGHT_RANK_THRESHOLDS[index - 1] : 0;
    }

    /**
     * Merit still missing for the next rank, or 0 at the top rank.
     */
    public static int meritToNextMagicKnightRank(int merit) {
        int index = magicKnightRankIndex(merit);
        return index > 0 ? Math.max(0, MAGIC_KNIGHT_RANK_THRESHOLDS[index - 1] - merit) : 0;
    }

    // ---- Yul ----

    public static int yul(Player player) {
        return Math.max(0, intOr(player, YUL_KEY, 0));
    }

    public static void setYul(Player player, int amount) {
        if (player == null) {
            return;
        }
        ensure(player);
        player.getPersistentData().putInt(YUL_KEY, Math.max(0, amount));
    }

    public static void addYul(Player player, int amount) {
        if (player == null) {
            return;
        }
        ensure(player);
        addToKey(player, YUL_KEY, amount);
    }

    // ---- Wizard Emperor ----

    /**
     * Raises everything the progression holds to its maximum: level 100, every stat at 100,
     * every mastery at 5, every node of the mana, combat, race and skills trees, and Ki. Points,
     * merit and Yul are left as they are. The Wizard Emperor handler restores the whole
     * persistent data when the power is turned off.
     */
    public static void maxForWizardEmperor(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ensure(player);
        CompoundTag data = player.getPersistentData();
        data.putInt(LEVEL_KEY, MAX_LEVEL);
        data.putInt(XP_KEY, 0);
        data.putInt(REWARDED_LEVEL_KEY, Math.max(MAX_LEVEL, data.getInt(REWARDED_LEVEL_KEY)));
        for (int i = 0; i < STAT_IDS.length; i++) {
            data.putInt(statKey(i), STAT_MAX);
        }
        for (String mastery : MASTERY_IDS) {
            data.putInt(MASTERY_KEY_PREFIX + mastery, MASTERY_MAX);
        }
        for (int tree = 0; tree < CloverAntiMagicTree.TREE; tree++) {
            for (int node = 0; node < TREE_SIZES[tree]; node++) {
                data.putInt(skillNodeKey(tree, node), 1);
            }
        }
        data.putBoolean(KI_TRAINING_STARTED_KEY, true);
        data.putBoolean(KI_UNLOCKED_KEY, true);
    }

    // ---- helpers ----

    private static boolean validStat(int index) {
        return index >= 0 && index < STAT_IDS.length;
    }

    private static boolean upgradable(int index) {
        for (int stat : UPGRADABLE_STATS) {
            if (stat == index) {
                return true;
            }
        }
        return false;
    }

    private static String statKey(int index) {
        return STAT_KEY_PREFIX + STAT_IDS[index];
    }

    private static String baseStatKey(int index) {
        return BASE_STAT_KEY_PREFIX + STAT_IDS[index];
    }

    private static String skillNodeKey(int tree, int node) {
        return SKILL_TREE_KEY_PREFIX + tree + "_" + node;
    }

    private static int intOr(Player player, String key, int fallback) {
        if (player == null) {
            return fallback;
        }
        CompoundTag data = player.getPersistentData();
        return data.contains(key) ? data.getInt(key) : fallback;
    }

    private static void putIfAbsent(CompoundTag data, String key, int value) {
        if (!data.contains(key)) {
            data.putInt(key, value);
        }
    }

    /**
     * Adds to a stored count without overflowing, never going below 0.
     */
    private static void addToKey(Player player, String key, int amount) {
        CompoundTag data = player.getPersistentData();
        long value = (long) Math.max(0, data.getInt(key)) + amount;
        data.putInt(key, (int) Math.clamp(value, 0L, Integer.MAX_VALUE));
    }

    /**
     * Takes a percentage off, rounding up and never going below 1: 10 with 25% off gives 8.
     */
    private static int reduceByPercent(int value, int percent) {
        long reduced = ((long) value * (100 - percent) + 99) / 100;
        return (int) Math.clamp(reduced, 1L, Integer.MAX_VALUE);
    }

    private static String percentText(double fraction) {
        return decimalText(fraction * 100.0D);
    }

    /**
     * Whole numbers without decimals, others with one: 2.0 gives "2" and 2.25 gives "2.3".
     */
    private static String decimalText(double value) {
        return Math.rint(value) == value ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    private static String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }
}
