/*
 * Decides which social-interface titles a player has earned and builds the rows that show them.
 * Titles fall into four groups: spell-mastery titles keyed by magic id, feat titles paired by
 * index with help text, Magic Knight rank titles, and two composite titles. Event hooks for
 * stones, festivals, purchases and duels either call CloverSocialServer.unlock or write a "Title:"
 * flag into the saved profile. unlocked checks a stored flag for feats and recomputes the other
 * titles from live progression data. append walks every group into JSON rows and sends a
 * notification for each row found unlocked.
 */
package net.ixnetix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.item.CloverRingData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.progression.CloverMagicStoneData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Verifiable milestone titles shown in the social interface. */
public final class CloverEarnedTitles {
	/**
	 * Maps magic id to mastery title. Several of these titles also appear in FEATS, and
	 * masteryMagic matches them first, so help and unlocked treat them as mastery titles.
	 */
	private static final Map<String, String> MASTERY = Map.ofEntries(
			Map.entry("dark", "Lights Out"),
			Map.entry("fire_mereoleona", "The Uncrowned Lioness"),
			Map.entry("light", "Let There Be Light"),
			Map.entry("lightning", "Living Thunder"),
			Map.entry("spatial", "Between Worlds"),
			Map.entry("water_noelle", "Sea God's Heir"),
			Map.entry("spirit_wind", "Eye of the Storm"),
			Map.entry("wind_yuno", "Winds of Change"),
			Map.entry("time_julius", "Time Is Mine"),
			Map.entry("shadow", "What Lurks Below"),
			Map.entry("star", "Written in the Stars"),
			Map.entry("gravity", "Walking Calamity"),
			Map.entry("ash", "Architect of Misfortune"));

	/**
	 * Returns null when the magic's id has no mastery entry.
	 */
	public static String masteryTitle(int magic) {
		return MASTERY.get(CloverMagicData.magicId(magic)); }
	/**
	 * Reverse lookup by linear scan; returns null for any title that is not a mastery title.
	 */
	private static String masteryMagic(String title) {
		for (Map.Entry<String, String> e : MASTERY.entrySet()) if (e.getValue().equals(title))
			return e.getKey(); return null; }
	private static String masteryHelp(int magic) {
		return CloverMagicData.magicName(magic) + ": discover every available spell, "
				+ "reach level 4+ with all available spells, and level 10 with at least one"; }

	/**
	 * FEATS and HELP are parallel arrays: HELP[i] describes FEATS[i], so an insertion or
	 * reordering in one needs the same change in the other.
	 */
	public static final String[] FEATS = {
			"Beyond My Limits", "Untouchable", "Royalty Means Nothing",
			"Walking Calamity",
			"Between Worlds",
			"Chosen by the Wind", "Saint of the Storm",
			"A Very Expensive Mistake",
			"Nothing Left to Burn", "Death Was Negotiable", "Devil's Equal",
			"Against All Odds", "Return to Sender", "Architect of Misfortune",
			"Living Thunder", "Sea God's Heir", "Chosen by luck",
			"Time Is Mine", "Written in the Stars", "Lights Out",
			"Trial by Fire", "Out of Your League", "Yin and Yang", "Let There Be Light",
			"Catch These Hands", "Grounded", "Star Chaser",
			"Will of Perfection", "Heaven Splitter",
			"Gotta Catch Them All", "Dungeon Explorer"};
	private static final String[] HELP = {
			"Win a knockout duel after falling below 10% health",
			"Win a knockout duel without taking damage",
			"Win an equalized duel against a royal as a commoner or peasant",
			"Gravity: all spells level 4+, one level 10",
			"Spatial: all spells level 4+, one level 10",
			"Bond with Sylph", "Reach Saint Stage with Sylph",
			"Buy a Mythic accessory from a black-market dealer",
			"Hellfire Incarnate + transformation mastery 5",
			"Win a Soul Chain fight after falling below 10% HP",
			"Devil Union + transformation mastery 5",
			"Win a normal duel against 1.5x starting combat power",
			"Kill a hostile caster with their reflected spell",
			"Ash: all spells level 4+, one level 10",
			"Lightning: all spells level 4+, one level 10",
			"Noelle Water: all spells level 4+, one level 10",
			"Obtain a four-leaf grimoire",
			"Time: all spells level 4+, one level 10",
			"Star: all spells level 4+, one level 10",
			"Dark: all spells level 4+, one level 10",
			"Complete Mereoleona's Mana Skin volcano trial",
			"As a human Peasant, defeat Yami, Mereoleona, or Elf Reincarnation or later Asta/Yuno",
			"Own both Light and Dark Magic", "Light: all spells level 4+, one level 10",
			"Defeat a hostile with 100+ max HP or a captain-level character using only your melee attacks, without other damage or assistance",
			"Kill an airborne hostile with a Gravity spell while it is at least two blocks above ground",
			"Finish one Star Festival period with at least 50 personal net stars (stars minus black stars)",
			"Reach player level 100 and Wizard King rank", "Unlock Zetten",
			"Get each of the 11 magic stones",
			"Defeat Mars, reach the treasure vault, and escape a dungeon alive"};
	public static final int STAR_CHASER_REQUIREMENT = 50;

	/** Grants the stone collection title once all 11 magic stones are carried. */
	public static void checkStoneCollection(ServerPlayer player) {
		// Skips the stone count once the profile flag is set; the count must be exactly 11.
		if (!CloverSocialData.get(player.server).profile(player.getUUID())
				.getBoolean("Title:Gotta Catch Them All")
				&& CloverMagicStoneData.carriedStoneCount(player) == 11)
			CloverSocialServer.unlock(player, "Gotta Catch Them All");
	}

	/**
	 * Grants Star Chaser to an online player, or records it in the saved profile
	 * of an offline one.
	 */
	public static void festivalStars(MinecraftServer server, UUID player,
			int stars, int blackStars) {
		// Widening to long keeps the subtraction from overflowing; for example, 60 stars and 12
		// black stars give 48, which is below 50, so the method returns.
		if ((long) stars - blackStars < STAR_CHASER_REQUIREMENT) return;
		ServerPlayer online = server.getPlayerList().getPlayer(player);
		// An offline player gets the profile flag directly, and unlocked later honours that flag
		// because Star Chaser is in FEATS.
		if (online != null) CloverSocialServer.unlock(online, "Star Chaser");
		else {
			CloverSocialData data = CloverSocialData.get(server);
			CompoundTag profile = data.profile(player);
			if (!profile.getBoolean("Title:Star Chaser")) {
				// Marks the data dirty only when the flag actually changes, so the profile is
				// saved without needless writes.
				profile.putBoolean("Title:Star Chaser", true); data.setDirty();
			}
		}
	}

	/** Grants a title for buying a Mythic accessory on the black market. */
	public static void purchase(ServerPlayer p, boolean blackMarket, Item item) {
		// Rarity index 5 is the case the help text calls Mythic; purchases outside the black
		// market never count.
		if (blackMarket && CloverRingData.isAccessory(new ItemStack(item))
				&& CloverRingData.rarityIndex(item) == 5)
			CloverSocialServer.unlock(p, "A Very Expensive Mistake");
	}

	/** Grants the duel-related titles from a duel outcome. */
	public static void duelVictory(ServerPlayer winner, ServerPlayer loser,
			boolean equalized, boolean untouched, boolean nearDeath) {
		// The untouched and nearDeath checks are independent, so one win can grant both titles.
		if (untouched) CloverSocialServer.unlock(winner, "Untouchable");
		if (nearDeath) CloverSocialServer.unlock(winner, "Beyond My Limits");
		int status = CloverProgressionData.humanClass(winner);
		// Both players must be race 0; the winner's class must be 0 or 3 and the loser's 2, the
		// commoner-or-peasant-versus-royal case named in HELP.
		if (equalized && CloverProgressionData.race(winner) == 0
				&& CloverProgressionData.race(loser) == 0
				&& (status == 0
					|| status == 3)
				&& CloverProgressionData.humanClass(loser) == 2)
			CloverSocialServer.unlock(winner, "Royalty Means Nothing");
	}

	/**
	 * Returns true only if the player owns the magic, every implemented spell visible under their
	 * unlock mask is discovered at level 4 or higher, and at least one reaches 10. Levels 4, 6 and
	 * 10 pass; 4, 9 and 9 fail; any visible spell at 3 fails. With no visible spells, peak stays
	 * false, so the result is false.
	 */
	private static boolean mastered(ServerPlayer p, String id) {
		int magic = CloverMagicData.findMagicType(id);
		// The ownership check rejects unknown ids, since owns returns false for a negative type,
		// before that type is used in the loop.
		if (!owns(p, id)) return false;
		boolean peak = false;
		for (int i = 0; i < CloverMagicData.spellCount(magic); i++) {
			if (!CloverMagicData.isCurrentlyImplementedSpell(magic, i)
					|| !CloverMagicData.canSeeSpell(magic, i, CloverMagicServerHandler.getUnlockedMagicMask(p))) continue;
			int level = CloverSpellProgressionData.level(p, magic, i);
			if (!CloverSpellDiscoveryData.isDiscovered(p, magic, i) || level < 4) return false;
			if (level >= 10) peak = true;
		}
		return peak;
	}

	private static String rank(int i) { return CloverProgressionData.magicKnightRankNameByIndex(i); }
	/**
	 * Checks mastery titles first, so "Walking Calamity" gets the generic mastery text rather than
	 * its HELP entry. The search then tries feats, CloverSocialServer.TITLES, the composite titles
	 * and ranks, and ends with a generic fallback.
	 */
	public static String help(String title) {
		String attribute = masteryMagic(title);
		if (attribute != null) return masteryHelp(CloverMagicData.findMagicType(attribute));
		for (int i = 0; i < FEATS.length; i++) if (FEATS[i].equals(title)) return HELP[i];
		for (int i = 0; i < CloverSocialServer.TITLES.length; i++)
			if (CloverSocialServer.TITLES[i].equals(title)) return CloverSocialServer.TITLE_HELP[i];
		if (title.equals("Prince of Spade")) return "Unlock Wind and Star Magic";
		if (title.equals("Flaw of the World")) return "Discover every Anti Magic spell and all four Asta transformations";
		for (int i = 0; i < CloverProgressionData.magicKnightRankCount(); i++)
			if (rank(i).equals(title)) return i == CloverProgressionData.magicKnightRankCount() - 1 ? "Join a Magic Knight squad" : "Reach " + title;
		return "Earn this title through progression";
	}

	/**
	 * Mastery titles and "Chosen by luck" are always recomputed from live data. Any other feat
	 * returns true if its profile flag is set. Otherwise the checks below recompute certain feats,
	 * so those can be true without a flag, and feats with no check below depend on the flag alone.
	 */
	public static boolean unlocked(ServerPlayer p, String title) {
		String attribute = masteryMagic(title);
		if (attribute != null) return mastered(p, attribute);
		if (title.equals("Chosen by luck")) return CloverGrimoireSlotHandler.ownsAnyFourLeaf(p);
		if (Arrays.asList(FEATS).contains(title)
				&& CloverSocialData.get(p.server).profile(p.getUUID()).getBoolean("Title:" + title))
			return true;
		if (title.equals("Nothing Left to Burn"))
			return CloverTransformationDiscoveryData.isUnlocked(p, 6)
					&& CloverProgressionData.masteryValue(p, 4) >= 5;
		if (title.equals("Devil's Equal"))
			return CloverTransformationDiscoveryData.isUnlocked(p, 2)
					&& CloverProgressionData.masteryValue(p, 4) >= 5;
		if (title.equals("Heaven Splitter"))
			return CloverProgressionData.skillNodeRank(p, 3, 5) > 0;
		// The rank index derived from merit must equal the wizard_king index exactly, and player
		// level must be at least 100.
		if (title.equals("Will of Perfection")) return CloverProgressionData.level(p) >= 100
				&& CloverProgressionData.magicKnightRankIndex(CloverProgressionData.merit(p))
					== CloverProgressionData.findMagicKnightRank("wizard_king");
		if (title.equals("Yin and Yang")) return owns(p, "light") && owns(p, "dark");
		if (title.equals("Trial by Fire"))
			return CloverYultimVolcanoServerHandler.hasCompletedMereoleonaManaSkinTrial(p);
		if (title.equals("Chosen by the Wind") || title.equals("Saint of the Storm")) {
			CloverSpiritData d = CloverSpiritData.get(p.server);
			// Sylph alone grants "Chosen by the Wind"; "Saint of the Storm" also needs the saint
			// state.
			return d.spirit(p.getUUID()) == CloverSpiritData.Spirit.SYLPH
					&& (!title.equals("Saint of the Storm") || d.saint(p.getUUID()));
		}
		// The player must be in a squad, and a rank title at index i unlocks when the merit rank
		// index is at most i. Reaching index k therefore unlocks every rank title from k to the
		// last index.
		for (int i = 0; i < CloverProgressionData.magicKnightRankCount(); i++)
			if (rank(i).equals(title)) return CloverSquadData.get(p.server).snapshotFor(p).inSquad()
					&& CloverProgressionData.magicKnightRankIndex(CloverProgressionData.merit(p)) <= i;
		if (title.equals("Prince of Spade"))
			return (owns(p, "wind_yuno") || owns(p, "wind")) && owns(p, "star");
		if (title.equals("Flaw of the World")) {
			int m = CloverMagicData.findMagicType("anti_magic");
			if (!owns(p, "anti_magic")) return false;
			// Unlike mastered, every anti_magic spell index must be discovered, with no filter for
			// implementation or visibility; transformations 0 to 3 must all be unlocked.
			for (int i = 0; i < CloverMagicData.spellCount(m); i++)
				if (!CloverSpellDiscoveryData.isDiscovered(p, m, i)) return false;
			for (int i = 0; i < 4; i++) if (!CloverTransformationDiscoveryData.isUnlocked(p, i)) return false;
			return true;
		}
		return false;
	}

	/**
	 * A negative type from an unknown id yields false.
	 */
	private static boolean owns(ServerPlayer p, String id) { int m = CloverMagicData.findMagicType(id);
		return m >= 0 && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(p), m); }

	public static void append(ServerPlayer p, JsonArray rows) {
		// Mastery titles are skipped here because the loop below adds them, and only for
		// release-enabled magics, which avoids duplicate rows.
		for (int i = 0; i < FEATS.length; i++) if (masteryMagic(FEATS[i]) == null)
			add(p, rows, FEATS[i], HELP[i]);
		for (int m = 0; m < CloverMagicData.magicTypeCount(); m++) {
			String title = masteryTitle(m);
			if (title != null && CloverMagicData.isReleaseEnabled(m))
				add(p, rows, title, masteryHelp(m));
		}
		// Rank rows are listed from the last index down to 0.
		for (int i = CloverProgressionData.magicKnightRankCount() - 1; i >= 0; i--)
			add(p, rows, rank(i), i == CloverProgressionData.magicKnightRankCount() - 1 ? "Join a Magic Knight squad" : "Reach " + rank(i));
		add(p, rows, "Prince of Spade", "Unlock Wind and Star Magic");
		add(p, rows, "Flaw of the World", "Discover every Anti Magic spell and all four Asta transformations");
	}
	private static void add(ServerPlayer p, JsonArray rows, String title, String help) {
		JsonObject o = new JsonObject(); o.addProperty("name", title); o.addProperty("help", help);
		// unlocked runs and a notification is sent for every unlocked row each time the list is
		// built.
		boolean available = unlocked(p, title);
		o.addProperty("unlocked", available);
		if (available) CloverSocialServer.notifyTitleUnlocked(p, title);
		rows.add(o);
	}
}
