/*
 * Keeps each player's mission board in the player's persistent NBT, where every mission index keys
 * a status, a progress count and a variant that select entries from the fixed tables below. The
 * status, progress, accept, cancel and claim paths first run ensure, which rolls the board to the
 * current rotation of game time and repairs stored values, so callers need no setup step. Accept,
 * cancel, claim and addProgress move a mission between available, accepted and claimed. Claiming
 * pays rewards and counts completions per tier, and ten completions unlock the next tier. Two
 * trial missions sit outside the board: they stay hidden until started and are skipped by
 * rotation.
 */
package net.ixnetix.progression;

import java.util.Random;
import java.util.UUID;

import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.FanaEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.entity.VettoEntity;
import net.ixnetix.network.IxnetixModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CloverMissionData {
	/**
	 * Status values stored per mission; a missing status tag reads as 0 and so counts as
	 * available. HIDDEN is written only for the two trial missions.
	 */
	public static final int STATUS_AVAILABLE = 0;
	public static final int STATUS_ACCEPTED = 1;
	public static final int STATUS_CLAIMED = 2;
	public static final int STATUS_HIDDEN = -1;

	public static final int ACTION_ACCEPT = 0;
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_CLAIM = 2;

	/**
	 * Tier values double as the suffix of the per-tier completion counters; each tier above EASY
	 * is unlocked by completions of the tier below it.
	 */
	public static final int TIER_EASY = 0;
	public static final int TIER_NORMAL = 1;
	public static final int TIER_HARD = 2;
	public static final int TIER_EXTREME = 3;
	public static final int TAB_ACCEPTED = 0;
	public static final int TAB_EASY = 1;
	public static final int TAB_NORMAL = 2;
	public static final int TAB_HARD = 3;
	/**
	 * At most three board missions may be accepted at once, with trial missions not counted. Ten
	 * completions in a tier unlock the next one and pay five stat points once.
	 */
	public static final int MAX_ACCEPTED_MISSIONS = 3;
	public static final int TIER_UNLOCK_REQUIREMENT = 10;
	public static final int TIER_UNLOCK_STAT_POINTS = 5;

	/**
	 * Mission indices into IDS and the parallel tables, so the order of IDS, TITLES, TIERS and the
	 * reward arrays must match these numbers. Names sharing a number address the same stored
	 * entry, and the -1 names fail the valid check.
	 */
	public static final int SPELL_PRACTICE = 0;
	public static final int MONSTER_CLEANUP = 1;
	public static final int COLLECT_SUPPLIES = 2;
	public static final int GUARD_DUTY = 2;
	public static final int COMBAT_PATROL = 3;
	public static final int MANA_CONTROL = 4;
	public static final int BANDIT_SCOUT = 5;
	public static final int BANDIT_HUNT = 6;
	public static final int SIEGE_BREAKER = 7;
	public static final int NIGHT_HUNT = 7;
	public static final int HIGH_TIER_PURGE = 7;
	public static final int DANGEROUS_THREAT = 8;
	public static final int SURVIVE_STRONG_MAGIC_REGION = 9;
	public static final int MANA_ZONE_HOT_SPRING = 10;
	public static final int MANA_CONDITIONING = -1;
	public static final int GRIMOIRE_CONTROL = -1;
	public static final int BOSS_BOUNTY = 11;
	public static final int ELITE_BANDITS = 12;
	public static final int RAVAGER_HUNT = 13;

	/**
	 * Pairs a bounty's display name with the entity class a kill must be an instance of; since
	 * isInstance is used, subclasses match too.
	 */
	private record BountyTarget(String name, Class<? extends LivingEntity> family) {}
	private static final BountyTarget[] BOSSES = {
			new BountyTarget("Yami", CloverYamiEntity.class),
			new BountyTarget("Jack the Ripper", JackTheRipperEntity.class),
			new BountyTarget("Mereoleona", MereoleonaEntity.class),
			new BountyTarget("Patry", PatryEntity.class),
			new BountyTarget("Nozel Silva", NozelSilvaEntity.class),
			new BountyTarget("Vetto", VettoEntity.class),
			new BountyTarget("Fana", FanaEntity.class),
			new BountyTarget("Rhya", RhyaEntity.class),
			new BountyTarget("Nacht Faust", NachtFaustEntity.class)
	};
	/**
	 * Length of one rotation in game ticks; at the standard 20 ticks per second this is ten
	 * minutes.
	 */
	public static final int REFRESH_TICKS = 12000;

	/**
	 * Holds the rotation index last applied to this player; ensureRotation compares it with the
	 * current index to detect a new rotation.
	 */
	private static final String ROTATION_KEY = "ixnetix_mission_rotation";
	private static final String TIER_COMPLETED_PREFIX = "ixnetix_mission_tier_completed_";

	/**
	 * Wraps instead of clamping, so any variant maps to a boss: -1 gives Nacht Faust and 10 gives
	 * Jack the Ripper.
	 */
	private static BountyTarget bountyTarget(int variant) { return BOSSES[Math.floorMod(variant, BOSSES.length)]; }

	/**
	 * True when the defeated entity belongs to the class tied to this bounty variant; the mission
	 * index is not checked here.
	 */
	public static boolean matchesBounty(int variant, net.minecraft.world.entity.LivingEntity defeated) {
		return bountyTarget(variant).family().isInstance(defeated);
	}

	/**
	 * These ids build the NBT keys, so changing one leaves that mission's saved status, progress
	 * and variant under the old key.
	 */
	private static final String[] IDS = {"spell_practice", "monster_cleanup", "collect_supplies",
			"combat_patrol", "mana_control", "bandit_scout", "bandit_hunt", "siege_breaker",
			"dangerous_threat", "survive_strong_magic_region", "mana_zone_hot_spring",
			"boss_bounty", "elite_bandits", "ravager_hunt"};

	private static final String[] TITLES = {"Spell Practice", "Monster Cleanup", "Supply Run",
			"Targeted Combat Patrol", "Mana Control", "Bandit Scout", "Bandit Hunt", "Siege Breaker",
			"Dangerous Threat", "Survive the Strong Magic Region", "Reach the Mana Zone Hot Spring",
			"Boss Bounty", "Elite Bandit Hunt", "Ravager Hunt"};

	/**
	 * The two trial missions are NORMAL, so claiming them counts toward the Hard unlock.
	 */
	private static final int[] TIERS = {TIER_EASY, TIER_EASY, TIER_EASY, TIER_NORMAL,
			TIER_NORMAL, TIER_NORMAL, TIER_HARD, TIER_HARD, TIER_HARD, TIER_NORMAL,
			TIER_NORMAL, TIER_EXTREME, TIER_EXTREME, TIER_EXTREME};

	/**
	 * Rewards per mission index; the hot spring trial pays nothing, but a claim still adds to its
	 * tier's completion count.
	 */
	private static final int[] REWARD_XP = {100, 125, 125, 225, 250, 275, 450, 550, 600, 300, 0,
			1500, 1000, 900};

	private static final int[] REWARD_YUL = {125, 150, 175, 250, 275, 325, 500, 650, 700, 350, 0,
			1600, 1200, 1000};

	private static final int[] REWARD_REPUTATION = {5, 6, 8, 10, 12, 14, 20, 25, 28, 15, 0,
			55, 45, 40};

	/**
	 * Each variant table shares its index with its siblings, so one variant picks the matching
	 * name, count and item: patrol and collection tables have six entries, threat tables four.
	 */
	private static final String[] PATROL_TARGETS = {"Zombies", "Skeletons", "Spiders", "Creepers",
			"Witches", "Endermen"};
	private static final int[] PATROL_COUNTS = {10, 8, 8, 7, 2, 3};
	private static final Item[] COLLECTION_ITEMS = {Items.WHEAT, Items.COAL, Items.IRON_INGOT,
			Items.OAK_LOG, Items.BREAD, Items.COBBLESTONE};
	private static final String[] COLLECTION_NAMES = {"Wheat", "Coal", "Iron Ingots", "Oak Logs",
			"Bread", "Cobblestone"};
	private static final int[] COLLECTION_COUNTS = {16, 16, 8, 12, 8, 32};
	/**
	 * Plural and singular threat names share indices; objective text uses the singular form.
	 */
	private static final String[] THREAT_TARGETS = {"Endermen", "Witches", "Ravagers", "Evokers"};
	private static final String[] THREAT_SINGULAR = {"Enderman", "Witch", "Ravager", "Evoker"};

	private CloverMissionData() {
	}

	/**
	 * Counts every index, the two trial missions included.
	 */
	public static int missionCount() {
		return IDS.length;
	}

	public static int tier(int mission) {
		// Unknown indices fall back to EASY.
		return valid(mission) ? TIERS[mission] : TIER_EASY;
	}

	public static boolean isTier(int mission, int tier) {
		return valid(mission) && TIERS[mission] == tier;
	}

	public static String title(int mission) {
		return title(mission, 0);
	}

	/**
	 * The title comes only from the mission index; the variant changes the objective text, not the
	 * title.
	 */
	public static String title(int mission, int variant) {
		return valid(mission) ? TITLES[mission] : "Unknown Mission";
	}

	/**
	 * Index 4 is MANA_CONTROL; a player using anti-magic gets the alternate wording, and every
	 * other mission falls through.
	 */
	public static String title(int mission, int variant, boolean antiMagic) {
		return mission == 4 && antiMagic ? "Anti-Magic Control" : title(mission, variant);
	}

	/**
	 * Same index-4 check as the title overload, swapping the mana objective for the anti-magic
	 * one.
	 */
	public static String objective(int mission, int variant, boolean antiMagic) {
		return mission == 4 && antiMagic ? "Spend anti-magic." : objective(mission, variant);
	}

	/**
	 * Only the exact string anti_magic in the player's current magic counts.
	 */
	private static boolean usesAntiMagic(Player player) {
		return "anti_magic".equals(player.getData(IxnetixModVariables.PLAYER_VARIABLES).currentmagic);
	}

	public static String objective(int mission) {
		return objective(mission, 0);
	}

	/**
	 * Text is built from the same tables as target: COLLECT_SUPPLIES variant 5 reads "Deliver 32
	 * Cobblestone." plus the consumption note, and DANGEROUS_THREAT variant 0 reads "Defeat an
	 * Enderman.".
	 */
	public static String objective(int mission, int variant) {
		if (!valid(mission)) {
			return "";
		}
		return switch (mission) {
			case SPELL_PRACTICE -> "Successfully cast spells.";
			case MONSTER_CLEANUP -> "Defeat hostile mobs.";
			case COLLECT_SUPPLIES -> "Deliver " + collectionCount(variant) + " "
					+ collectionName(variant) + ". Supplies are consumed when claimed.";
			case COMBAT_PATROL -> "Defeat " + patrolCount(variant) + " " + patrolTarget(variant) + ".";
			case MANA_CONTROL -> "Spend mana.";
			case BANDIT_SCOUT -> "Defeat tier 1-2 Bandits.";
			case BANDIT_HUNT -> "Defeat a tier 3-5 Bandit.";
			case SIEGE_BREAKER -> "Defeat 15 hostiles with no gap over 8 seconds.";
			case DANGEROUS_THREAT -> "Defeat " + articleFor(dangerousTargetSingular(variant))
					+ " " + dangerousTargetSingular(variant) + ".";
			case SURVIVE_STRONG_MAGIC_REGION -> "Remain in the Strong Magic Region for 30 seconds.";
			case MANA_ZONE_HOT_SPRING -> "Reach the underground hot spring beneath the main volcano.";
			case BOSS_BOUNTY -> "Defeat " + bountyTarget(variant).name() + ".";
			case ELITE_BANDITS -> "Defeat 3 Bandits of tier 3 or higher.";
			case RAVAGER_HUNT -> "Defeat 4 Ravagers.";
			default -> "";
		};
	}

	public static int target(int mission) {
		return target(mission, 0);
	}

	/**
	 * Units differ by mission: kills, items, mana spent (750) or seconds in the region (30).
	 * Unknown indices get 1.
	 */
	public static int target(int mission, int variant) {
		if (!valid(mission)) {
			return 1;
		}
		return switch (mission) {
			case SPELL_PRACTICE, MONSTER_CLEANUP -> 5;
			case COLLECT_SUPPLIES -> collectionCount(variant);
			case COMBAT_PATROL -> patrolCount(variant);
			case MANA_CONTROL -> 750;
			case BANDIT_SCOUT -> 2;
			case BANDIT_HUNT, DANGEROUS_THREAT -> 1;
			case SIEGE_BREAKER -> 15;
			case SURVIVE_STRONG_MAGIC_REGION -> 30;
			case MANA_ZONE_HOT_SPRING, BOSS_BOUNTY -> 1;
			case ELITE_BANDITS -> 3;
			case RAVAGER_HUNT -> 4;
			default -> 1;
		};
	}

	/**
	 * Name of the variant's subject, or empty for missions without one.
	 */
	public static String targetLabel(int mission, int variant) {
		if (mission == BOSS_BOUNTY) return bountyTarget(variant).name();
		if (mission == COLLECT_SUPPLIES) return collectionName(variant);
		if (mission == COMBAT_PATROL) return patrolTarget(variant);
		if (mission == DANGEROUS_THREAT) return dangerousTargetSingular(variant);
		return "";
	}

	/**
	 * These helpers clamp out-of-range variants to the nearest end rather than wrapping: patrol
	 * variant 9 gives Endermen, and -3 gives Zombies.
	 */
	public static String patrolTarget(int variant) {
		return PATROL_TARGETS[Math.max(0, Math.min(PATROL_TARGETS.length - 1, variant))];
	}

	public static int patrolCount(int variant) {
		return PATROL_COUNTS[Math.max(0, Math.min(PATROL_COUNTS.length - 1, variant))];
	}

	public static Item collectionItem(int variant) {
		return COLLECTION_ITEMS[Math.max(0, Math.min(COLLECTION_ITEMS.length - 1, variant))];
	}

	public static String collectionName(int variant) {
		return COLLECTION_NAMES[Math.max(0, Math.min(COLLECTION_NAMES.length - 1, variant))];
	}

	public static int collectionCount(int variant) {
		return COLLECTION_COUNTS[Math.max(0, Math.min(COLLECTION_COUNTS.length - 1, variant))];
	}

	public static String dangerousTarget(int variant) {
		return THREAT_TARGETS[Math.max(0, Math.min(THREAT_TARGETS.length - 1, variant))];
	}

	public static String dangerousTargetSingular(int variant) {
		return THREAT_SINGULAR[Math.max(0, Math.min(THREAT_SINGULAR.length - 1, variant))];
	}

	/**
	 * Chooses "an" only for a leading vowel letter, ignoring case: Enderman and Evoker get "an",
	 * Witch and Ravager get "a"; null or empty falls back to "a".
	 */
	private static String articleFor(String word) {
		return word == null || word.isEmpty() || "AEIOU".indexOf(Character.toUpperCase(word.charAt(0))) < 0
				? "a" : "an";
	}

	/**
	 * Unknown indices pay nothing, here and in the two reward readers below.
	 */
	public static int rewardXp(int mission) {
		return valid(mission) ? REWARD_XP[mission] : 0;
	}

	public static int rewardYul(int mission) {
		return valid(mission) ? REWARD_YUL[mission] : 0;
	}

	public static int rewardReputation(int mission) {
		return valid(mission) ? REWARD_REPUTATION[mission] : 0;
	}

	/**
	 * Tiers outside EASY to EXTREME read as 0 without touching the data; stored counts are floored
	 * at zero.
	 */
	public static int completedTierCount(Player player, int tier) {
		if (tier < TIER_EASY || tier > TIER_EXTREME) {
			return 0;
		}
		ensure(player);
		return Math.max(0, player.getPersistentData().getInt(tierCompletedKey(tier)));
	}

	/**
	 * EASY is always fully unlocked. A higher tier reports completions of the tier below, capped
	 * at the requirement: 7 Easy claims give Normal 7 of 10, and 14 give 10.
	 */
	public static int tierUnlockProgress(Player player, int tier) {
		if (tier <= TIER_EASY) {
			return TIER_UNLOCK_REQUIREMENT;
		}
		return Math.min(TIER_UNLOCK_REQUIREMENT, completedTierCount(player, tier - 1));
	}

	public static boolean tierUnlocked(Player player, int tier) {
		return tier <= TIER_EASY || tierUnlockProgress(player, tier) >= TIER_UNLOCK_REQUIREMENT;
	}

	/**
	 * Rolls the rotation first, so repairs see this rotation's variants. Negative tier counts
	 * become 0, unknown statuses become available, and progress is clamped to the target and
	 * zeroed unless the mission is accepted. A trial that is undiscovered or already completed is
	 * forced to hidden with no progress. Once a trial is discovered and still open, its hidden
	 * status becomes available.
	 */
	public static void ensure(Player player) {
		ensureRotation(player);
		CompoundTag data = player.getPersistentData();
		for (int tier = TIER_EASY; tier <= TIER_EXTREME; tier++) {
			data.putInt(tierCompletedKey(tier), Math.max(0, data.getInt(tierCompletedKey(tier))));
		}
		for (int mission = 0; mission < missionCount(); mission++) {
			if (isMereoleonaTrialMission(mission)
					&& (!data.getBoolean(trialDiscoveredKey(mission)) || data.getBoolean(trialCompletedKey(mission)))) {
				data.putInt(statusKey(mission), -1);
				data.putInt(progressKey(mission), 0);
				continue;
			}
			// A missing variant gets the seeded value the current rotation would assign, so a new
			// player's board matches what rotation produces.
			if (!data.contains(variantKey(mission))) {
				data.putInt(variantKey(mission), defaultVariant(player, mission));
			}
			int status = data.getInt(statusKey(mission));
			if (status != STATUS_ACCEPTED && status != STATUS_CLAIMED) {
				status = STATUS_AVAILABLE;
			}
			data.putInt(statusKey(mission), status);
			data.putInt(progressKey(mission), clamp(data.getInt(progressKey(mission)), 0, target(mission, variant(player, mission))));
			// Only accepted missions keep progress; a claimed mission stays claimed at zero until
			// the next rotation resets it.
			if (status == STATUS_AVAILABLE || status == STATUS_CLAIMED) {
				data.putInt(progressKey(mission), 0);
			}
		}
	}

	/**
	 * True only when this call applied a new rotation.
	 */
	public static boolean refreshIfNeeded(ServerPlayer player) {
		return ensureRotation(player);
	}

	/**
	 * Ticks until the next boundary: at game time 30000 elapsed is 6000, leaving 6000. Exactly on
	 * a boundary such as 24000 it returns the full 12000 instead of 0.
	 */
	public static int refreshTicksRemaining(Player player) {
		long time = Math.max(0L, player.level().getGameTime());
		int elapsed = (int) (time % REFRESH_TICKS);
		return elapsed == 0 ? REFRESH_TICKS : REFRESH_TICKS - elapsed;
	}

	/**
	 * Unknown missions report available rather than failing.
	 */
	public static int status(Player player, int mission) {
		if (!valid(mission)) {
			return STATUS_AVAILABLE;
		}
		ensure(player);
		return player.getPersistentData().getInt(statusKey(mission));
	}

	public static int progress(Player player, int mission) {
		if (!valid(mission)) {
			return 0;
		}
		ensure(player);
		// Supply progress is not stored. While the mission is accepted it is the live inventory
		// count of the variant's item, capped at the target, so dropping items lowers it;
		// otherwise it is 0.
		if (mission == COLLECT_SUPPLIES) {
			return player.getPersistentData().getInt(statusKey(mission)) == STATUS_ACCEPTED
					? Math.min(target(player, mission), supplyCount(player, variant(player, mission))) : 0;
		}
		return player.getPersistentData().getInt(progressKey(mission));
	}

	/**
	 * Does not run ensure, so it falls back to the seeded default when no variant is stored yet.
	 */
	public static int variant(Player player, int mission) {
		if (!valid(mission)) {
			return 0;
		}
		CompoundTag data = player.getPersistentData();
		return data.contains(variantKey(mission)) ? data.getInt(variantKey(mission)) : defaultVariant(player, mission);
	}

	/**
	 * Arrays built by this and the readers below are indexed by mission, in IDS order, after a
	 * single ensure.
	 */
	public static int[] variantValues(Player player) {
		ensure(player);
		int[] values = new int[missionCount()];
		for (int mission = 0; mission < values.length; mission++) {
			values[mission] = variant(player, mission);
		}
		return values;
	}

	/**
	 * One count per tier, EASY through EXTREME.
	 */
	public static int[] tierCompletionValues(Player player) {
		ensure(player);
		int[] values = new int[TIER_EXTREME + 1];
		for (int tier = 0; tier < values.length; tier++) {
			values[tier] = completedTierCount(player, tier);
		}
		return values;
	}

	/**
	 * Player overloads feed the stored variant and the player's anti-magic state into the
	 * index-based text.
	 */
	public static String title(Player player, int mission) {
		return title(mission, variant(player, mission), usesAntiMagic(player));
	}

	public static String objective(Player player, int mission) {
		return objective(mission, variant(player, mission), usesAntiMagic(player));
	}

	public static int target(Player player, int mission) {
		return target(mission, variant(player, mission));
	}

	public static boolean accepted(Player player, int mission) {
		return status(player, mission) == STATUS_ACCEPTED;
	}

	/**
	 * Trial missions are skipped, so an accepted trial never blocks the three-mission limit.
	 */
	public static int acceptedCount(Player player) {
		ensure(player);
		int count = 0;
		for (int mission = 0; mission < missionCount(); mission++) {
			if (!isMereoleonaTrialMission(mission)
					&& player.getPersistentData().getInt(statusKey(mission)) == STATUS_ACCEPTED) {
				count++;
			}
		}
		return count;
	}

	public static boolean claimed(Player player, int mission) {
		return status(player, mission) == STATUS_CLAIMED;
	}

	/**
	 * For supplies this follows the current inventory through progress, so the mission stops being
	 * complete if items leave the inventory.
	 */
	public static boolean complete(Player player, int mission) {
		return accepted(player, mission) && progress(player, mission) >= target(player, mission);
	}

	/**
	 * Rejects trial missions, locked tiers, any status but available (claimed missions wait for
	 * the next rotation) and a full board. With three missions already accepted, a fourth returns
	 * false.
	 */
	public static boolean accept(ServerPlayer player, int mission) {
		if (!valid(mission)) {
			return false;
		}
		if (isMereoleonaTrialMission(mission)) {
			return false;
		}
		ensure(player);
		CompoundTag data = player.getPersistentData();
		if (!tierUnlocked(player, tier(mission)) || data.getInt(statusKey(mission)) != STATUS_AVAILABLE
				|| acceptedCount(player) >= MAX_ACCEPTED_MISSIONS) {
			return false;
		}
		data.putInt(statusKey(mission), STATUS_ACCEPTED);
		data.putInt(progressKey(mission), 0);
		return true;
	}

	/**
	 * Returns an accepted mission to available with progress cleared; the variant is kept, so
	 * accepting again in the same rotation gives the same target.
	 */
	public static boolean cancel(ServerPlayer player, int mission) {
		if (!valid(mission)) {
			return false;
		}
		if (isMereoleonaTrialMission(mission)) {
			return false;
		}
		ensure(player);
		CompoundTag data = player.getPersistentData();
		if (data.getInt(statusKey(mission)) != STATUS_ACCEPTED) {
			return false;
		}
		data.putInt(statusKey(mission), STATUS_AVAILABLE);
		data.putInt(progressKey(mission), 0);
		return true;
	}

	/**
	 * complete already confirms acceptance and the target. Supplies are removed before any state
	 * changes, so a failed removal leaves the mission accepted. The claimed status then holds
	 * until the next rotation.
	 */
	public static boolean claim(ServerPlayer player, int mission) {
		if (!valid(mission) || !complete(player, mission)) {
			return false;
		}
		if (mission == COLLECT_SUPPLIES && !consumeSupplies(player, variant(player, mission))) {
			return false;
		}
		CompoundTag data = player.getPersistentData();
		data.putInt(statusKey(mission), STATUS_CLAIMED);
		data.putInt(progressKey(mission), 0);
		awardClaimRewards(player, mission);
		return true;
	}

	/**
	 * Supply progress comes from the inventory, so it is rejected first. Progress is capped at the
	 * target: with target 5, old 4 and amount 3 the stored value becomes 5, and a call that
	 * changes nothing returns false.
	 */
	public static boolean addProgress(ServerPlayer player, int mission, int amount) {
		if (mission == COLLECT_SUPPLIES) {
			return false;
		}
		if (!valid(mission) || amount <= 0 || !accepted(player, mission) || complete(player, mission)) {
			return false;
		}
		CompoundTag data = player.getPersistentData();
		int oldProgress = data.getInt(progressKey(mission));
		int newProgress = clamp(oldProgress + amount, 0, target(player, mission));
		if (newProgress == oldProgress) {
			return false;
		}
		data.putInt(progressKey(mission), newProgress);
		return true;
	}

	/**
	 * Both start helpers run the same trial flow for their fixed index.
	 */
	public static boolean startStrongMagicRegionMission(ServerPlayer player) {
		return startMereoleonaTrialMission(player, SURVIVE_STRONG_MAGIC_REGION);
	}

	public static boolean startManaZoneHotSpringMission(ServerPlayer player) {
		return startMereoleonaTrialMission(player, MANA_ZONE_HOT_SPRING);
	}

	/**
	 * ensure runs before the trial is marked discovered, so a first start sees status hidden and
	 * moves straight to accepted with zero progress. A trial claimed through claim is turned into
	 * a completed one here. An already accepted or finished trial returns false.
	 */
	private static boolean startMereoleonaTrialMission(ServerPlayer player, int mission) {
		if (player == null) return false;
		ensure(player);
		CompoundTag data = player.getPersistentData();
		if (data.getBoolean(trialCompletedKey(mission)) || data.getBoolean(trialMilestoneKey(mission)))
			return false;
		data.putBoolean(trialDiscoveredKey(mission), true);
		int status = data.getInt(statusKey(mission));
		if (status == STATUS_CLAIMED) {
			completeMereoleonaTrialMission(player, mission);
			return false;
		}
		if (status == STATUS_ACCEPTED) return false;
		data.putInt(statusKey(mission), STATUS_ACCEPTED);
		data.putInt(progressKey(mission), 0);
		return true;
	}

	public static boolean isStrongMagicRegionMission(int mission) {
		return mission == SURVIVE_STRONG_MAGIC_REGION;
	}

	public static boolean isMereoleonaTrialMission(int mission) {
		return mission == SURVIVE_STRONG_MAGIC_REGION || mission == MANA_ZONE_HOT_SPRING;
	}

	/**
	 * Sets both completion flags and hides the trial, so later ensure calls keep it hidden and
	 * startMereoleonaTrialMission refuses it. No rewards are paid here.
	 */
	public static void completeMereoleonaTrialMission(ServerPlayer player, int mission) {
		if (player == null || !isMereoleonaTrialMission(mission)) return;
		CompoundTag data = player.getPersistentData();
		data.putBoolean(trialCompletedKey(mission), true);
		data.putBoolean(trialMilestoneKey(mission), true);
		data.putInt(statusKey(mission), STATUS_HIDDEN);
		data.putInt(progressKey(mission), 0);
	}

	/**
	 * Either this milestone key or the per-id completed key makes startMereoleonaTrialMission
	 * refuse the trial. Any index other than the region trial maps to the hot spring key.
	 */
	private static String trialMilestoneKey(int mission) {
		return mission == SURVIVE_STRONG_MAGIC_REGION
				? "ixnetix_mereoleona_region_trial_complete"
				: "ixnetix_mereoleona_mana_zone_trial_complete";
	}

	/**
	 * Clears stored progress of an accepted mission and returns false when there was nothing to
	 * clear.
	 */
	public static boolean resetProgress(ServerPlayer player, int mission) {
		if (!valid(mission) || !accepted(player, mission)) {
			return false;
		}
		CompoundTag data = player.getPersistentData();
		if (data.getInt(progressKey(mission)) <= 0) {
			return false;
		}
		data.putInt(progressKey(mission), 0);
		return true;
	}

	public static int[] stateValues(Player player) {
		ensure(player);
		int[] values = new int[missionCount()];
		for (int mission = 0; mission < values.length; mission++) {
			values[mission] = status(player, mission);
		}
		return values;
	}

	public static int[] progressValues(Player player) {
		ensure(player);
		int[] values = new int[missionCount()];
		for (int mission = 0; mission < values.length; mission++) {
			values[mission] = progress(player, mission);
		}
		return values;
	}


	/**
	 * Rotation is game time divided by REFRESH_TICKS, and a stored match means nothing to do.
	 * Otherwise each board mission is judged with its old variant. Claimed, available and finished
	 * accepted missions reset to available with a fresh variant. Unfinished accepted ones keep
	 * status, progress and variant.
	 */
	private static boolean ensureRotation(Player player) {
		CompoundTag data = player.getPersistentData();
		long rotation = Math.max(0L, player.level().getGameTime()) / REFRESH_TICKS;
		if (data.contains(ROTATION_KEY) && data.getLong(ROTATION_KEY) == rotation) {
			return false;
		}
		// The new index is stored before any payout, so a repeat call in the same rotation returns
		// early.
		data.putLong(ROTATION_KEY, rotation);
		for (int mission = 0; mission < missionCount(); mission++) {
			if (isMereoleonaTrialMission(mission)) continue;
			int status = data.getInt(statusKey(mission));
			int currentVariant = data.contains(variantKey(mission))
					? data.getInt(variantKey(mission))
					: defaultVariant(player, mission);
			// Progress is judged against the old variant's target, with supplies counted live from
			// the inventory.
			int progress = mission == COLLECT_SUPPLIES
					? supplyCount(player, currentVariant)
					: clamp(data.getInt(progressKey(mission)), 0, target(mission, currentVariant));
			// Accepted missions that are still unfinished carry over into the new rotation.
			if (status != STATUS_ACCEPTED || progress >= target(mission, currentVariant)) {
				// A finished accepted mission is paid before the reset, but only for a
				// ServerPlayer; a plain Player is reset without payment. If its supplies can no
				// longer be removed, the mission is skipped and stays accepted with its old
				// variant. Auto-claimed missions go straight to available, not claimed.
				if (status == STATUS_ACCEPTED && progress >= target(mission, currentVariant)
						&& player instanceof ServerPlayer serverPlayer) {
					if (mission == COLLECT_SUPPLIES && !consumeSupplies(serverPlayer, currentVariant)) continue;
					awardClaimRewards(serverPlayer, mission);
					serverPlayer.displayClientMessage(
							Component.literal("Mission automatically claimed: " + title(player, mission)), true);
				}
				data.putInt(statusKey(mission), STATUS_AVAILABLE);
				data.putInt(progressKey(mission), 0);
				// Seeded from this rotation, so it equals what defaultVariant returns until the
				// next boundary.
				data.putInt(variantKey(mission), variantForRotation(
						player.getUUID(), rotation, mission));
			}
		}
		return true;
	}

	private static int supplyCount(Player player, int variant) {
		return player.getInventory().countItem(collectionItem(variant));
	}

	/**
	 * The total is checked first, so a shortfall removes nothing. Matching stacks then shrink slot
	 * by slot until the count is met: for 8 Iron Ingots held as stacks of 5 and 10, it takes 5
	 * then 3, leaving 7.
	 */
	private static boolean consumeSupplies(ServerPlayer player, int variant) {
		int remaining = collectionCount(variant);
		if (supplyCount(player, variant) < remaining) {
			return false;
		}
		for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(collectionItem(variant))) {
				int taken = Math.min(remaining, stack.getCount());
				stack.shrink(taken);
				remaining -= taken;
			}
		}
		player.getInventory().setChanged();
		return true;
	}

	private static int defaultVariant(Player player, int mission) {
		long rotation = Math.max(0L, player.level().getGameTime()) / REFRESH_TICKS;
		return variantForRotation(player.getUUID(), rotation, mission);
	}

	/**
	 * Only the supply, patrol, threat and bounty missions have variants; the others get 0. The
	 * seed mixes both UUID halves, the rotation index times a fixed constant, and the mission
	 * index. Because java.util.Random gives the same value for the same seed, a player keeps one
	 * variant per mission throughout a rotation.
	 */
	private static int variantForRotation(UUID uuid, long rotation, int mission) {
		if (mission != COLLECT_SUPPLIES && mission != COMBAT_PATROL && mission != DANGEROUS_THREAT && mission != BOSS_BOUNTY) {
			return 0;
		}
		long seed = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits() ^ (rotation * 0x9E3779B97F4A7C15L) ^ mission;
		Random random = new Random(seed);
		if (mission == BOSS_BOUNTY) return random.nextInt(BOSSES.length);
		if (mission == COLLECT_SUPPLIES) return random.nextInt(COLLECTION_ITEMS.length);
		return mission == COMBAT_PATROL ? random.nextInt(PATROL_TARGETS.length) : random.nextInt(THREAT_TARGETS.length);
	}

	private static boolean valid(int mission) {
		return mission >= 0 && mission < IDS.length;
	}

	/**
	 * The key helpers index IDS directly, so an out-of-range mission throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	private static String statusKey(int mission) {
		return "ixnetix_mission_" + IDS[mission] + "_status";
	}

	private static String progressKey(int mission) {
		return "ixnetix_mission_" + IDS[mission] + "_progress";
	}

	private static String variantKey(int mission) {
		return "ixnetix_mission_" + IDS[mission] + "_variant";
	}

	/**
	 * Tier 1, for example, maps to ixnetix_mission_tier_completed_1.
	 */
	private static String tierCompletedKey(int tier) {
		return TIER_COMPLETED_PREFIX + tier;
	}

	private static String trialDiscoveredKey(int mission) {
		return "ixnetix_mereoleona_trial_" + IDS[mission] + "_discovered";
	}

	private static String trialCompletedKey(int mission) {
		return "ixnetix_mereoleona_trial_" + IDS[mission] + "_completed";
	}

	/**
	 * Pays the mission's XP, yul and reputation through CloverProgressionData, then adds one to
	 * that tier's completion count. The unlock bonus fires only on the claim that moves the count
	 * from below ten to ten or more, and never for EXTREME. An Easy count going from 9 to 10
	 * unlocks Normal and grants 5 stat points.
	 */
	private static void awardClaimRewards(ServerPlayer player, int mission) {
		CloverProgressionData.addXp(player, rewardXp(mission));
		CloverProgressionData.addYul(player, rewardYul(mission));
		CloverProgressionData.addReputation(player, rewardReputation(mission));
		int completedTier = tier(mission);
		CompoundTag data = player.getPersistentData();
		int previous = Math.max(0, data.getInt(tierCompletedKey(completedTier)));
		int current = previous + 1;
		data.putInt(tierCompletedKey(completedTier), current);
		if (completedTier < TIER_EXTREME && previous < TIER_UNLOCK_REQUIREMENT && current >= TIER_UNLOCK_REQUIREMENT) {
			int unlockedTier = completedTier + 1;
			CloverProgressionData.addStatPoints(player, TIER_UNLOCK_STAT_POINTS);
			String tierName = unlockedTier == TIER_NORMAL ? "Normal"
					: unlockedTier == TIER_HARD ? "Hard" : "Extreme";
			player.displayClientMessage(Component.literal(
							tierName + " missions unlocked! +" + TIER_UNLOCK_STAT_POINTS + " Stat Points"), true);
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
