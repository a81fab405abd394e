/*
 * Provides the calculations behind reforging: an item's rerollable stats, its tool tier, the
 * crystal minimum, the odds of each replacement stat, and a rerolled copy. Item kinds are checked
 * in a fixed order (booth item, broom, wand, then ring), and each helper dispatches to that kind's
 * data class. The crystal count feeds both the rarity odds that weight stat ids and the chance of
 * a best-of-two value roll, through the same 4-to-64 linear scale. roll writes its result into a
 * copy and leaves the input stack unchanged.
 */
package net.ixnetix.workbench;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixnetix.booth.EiliaBoothData;
import net.ixnetix.item.CloverBroomData;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.item.CloverWandData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ReforgeRules {
	/**
	 * One rerollable stat: its id and current integer amount, listed in the item's own order,
	 * which is the index the menu selects.
	 */
	public record Stat(String id, int value) {}
	public static List<Stat> stats(ItemStack stack) {
		if (EiliaBoothData.matches(stack)) return List.of(new Stat("healing", EiliaBoothData.healing(stack)));
		// Broom speed is stored as a multiplier and reported as a rounded percentage, so 1.25
		// becomes 125.
		if (CloverBroomData.isBroom(stack)) return List.of(new Stat("speed", (int) Math.round(CloverBroomData.speedMultiplier(stack) * 100)));
		if (CloverWandData.isWand(stack)) return CloverWandData.affixes(stack).stream().map(a -> new Stat(a.id(), a.amount())).toList();
		if (CloverRingData.isAccessory(stack)) return CloverRingData.affixes(stack).stream().map(a -> new Stat(a.id(), a.amount())).toList();
		// Any other item has no stats, so nothing can be selected or rerolled.
		return List.of();
	}

	public static int toolTier(ItemStack stack) {
		if (EiliaBoothData.matches(stack)) return EiliaBoothData.tier(stack);
		if (CloverBroomData.isBroom(stack)) return CloverBroomData.rarityIndex(stack);
		if (CloverWandData.isWand(stack)) return CloverWandData.rarityIndex(stack);
		// Fallback for rings and anything else; a negative rarity index is clamped to tier 0.
		return Math.max(0, CloverRingData.rarityIndex(stack.getItem()));
	}

	/**
	 * Ignores the stack and returns the tier of the stat id.
	 */
	public static int tier(ItemStack stack, String id) {
		return statTier(id);
	}

	/**
	 * Maps each known stat id to a tier 0–5, used to index the six-entry odds array. Unknown ids,
	 * including healing and speed, fall in tier 0.
	 */
	public static int statTier(String id) { return switch (id) { case "magic_defense", "mana_cost" -> 3; case "mana_regen", "max_mana" -> 1; case "cooldown", "luck" -> 5; case "cast_time", "physical_defense" -> 2; case "melee_damage", "mana_output" -> 4; default -> 0; }; }

	/**
	 * Each id gets its tier's rarity odds split evenly among the ids sharing that tier. All
	 * weights are then normalised to sum to 1, keeping the ids' order. Example: tier-2 odds of 0.4
	 * shared by cast_time and physical_defense give each 0.2 before normalising. An empty list
	 * yields an empty map.
	 */
	public static Map<String, Double> probabilities(List<String> ids, int crystals) {
		double[] rarityOdds = odds(crystals);
		LinkedHashMap<String, Double> out = new LinkedHashMap<>();
		int[] tierCounts = new int[6];
		for (String id : ids) tierCounts[statTier(id)]++;
		double total = 0;
		for (String id : ids) {
			double weight = rarityOdds[statTier(id)] / tierCounts[statTier(id)];
			out.put(id, weight); total += weight;
		}
		double divisor = total;
		out.replaceAll((ignored, weight) -> weight / divisor);
		return out;
	}
	/**
	 * Subtracts each probability from value, expected in [0,1), and returns the first entry that
	 * drives it negative. Example: {a:0.25, b:0.75} with 0.6 gives 0.35, then -0.4, so b. If
	 * rounding leaves value non-negative the last key is returned; an empty map throws.
	 */
	public static String pick(Map<String, Double> odds, double value) {
		for (Map.Entry<String, Double> entry : odds.entrySet()) if ((value -= entry.getValue()) < 0) return entry.getKey();
		return odds.keySet().stream().reduce((first, second) -> second).orElseThrow();
	}
	/**
	 * Rings draw candidates from the ids for their tool tier, wands from five fixed ids, and other
	 * kinds keep only their current stat. Ids held by the item's other stats are removed, one
	 * occurrence each, so a reroll cannot duplicate a stat; the stat at index stays eligible.
	 */
	public static Map<String, Double> options(ItemStack stack, int index, int crystals) {
		List<Stat> stats = stats(stack);
		List<String> next = CloverRingData.isAccessory(stack) ? CloverRingData.statIds(toolTier(stack))
				: CloverWandData.isWand(stack) ? List.of("cast_time", "mana_output", "mana_regen", "mana_cost", "cooldown")
				: List.of(stats.get(index).id());
		ArrayList<String> available = new ArrayList<>(next);
		for (int i = 0; i < stats.size(); i++) if (i != index) available.remove(stats.get(i).id());
		return probabilities(available, crystals);
	}
	/**
	 * Returns the inclusive {low, high} value bounds for the stat at the given tool tier, taken
	 * from the item kind's data class.
	 */
	public static int[] range(ItemStack stack, String id, int tier) {
		return EiliaBoothData.matches(stack) ? EiliaBoothData.range(tier) : CloverBroomData.isBroom(stack) ? CloverBroomData.reforgeRange(id, tier)
				: CloverWandData.isWand(stack) ? CloverWandData.reforgeRange(id, tier) : CloverRingData.reforgeRange(id, tier);
	}
	/**
	 * Highest per-stat minimum, or 4 when the item has no stats.
	 */
	public static int minimum(ItemStack stack) {
		return stats(stack).stream().mapToInt(stat -> minimum(stack, stat.id())).max().orElse(4);
	}

	/**
	 * The id is not used: every stat costs 4 crystals plus 4 per tool tier, so tier 3 costs 16.
	 */
	public static int minimum(ItemStack stack, String id) {
		return 4 + toolTier(stack) * 4;
	}
	/**
	 * Display label; unlisted ids just lose their underscores, so max_mana becomes "max mana".
	 */
	public static String name(String id) { return switch (id) { case "healing" -> "Healing / second"; case "mana_regen" -> "Mana regen"; case "mana_cost" -> "Mana cost"; case "mana_output" -> "Mana output"; case "cast_time" -> "Cast time"; case "cooldown" -> "Cooldown"; case "speed" -> "Flight speed"; default -> id.replace('_', ' '); }; }
	/**
	 * Speed reads as "125% speed". Reduction stats get a minus sign and flat stats drop the %, so
	 * max_mana 20 gives "+20" and cooldown 10 gives "-10%".
	 */
	public static String value(Stat stat) { return (stat.id.equals("speed") ? stat.value + "% speed" : ((Set.of("cast_time", "mana_cost", "cooldown").contains(stat.id) ? "-" : "+") + stat.value + (Set.of("max_mana", "health").contains(stat.id) ? "" : "%"))); }

	/**
	 * Crystals map linearly to a 0–1 fraction: 4 gives 0, 34 gives 0.5, and 64 or more gives 1.
	 */
	public static double[] odds(int crystals) {
		return WorkbenchRules.rarityOdds(Math.clamp((crystals - 4) / 60.0, 0.0, 1.0));
	}

	/**
	 * Precondition: index must be a valid stat index for stack, since stats.get(index) is read
	 * below.
	 */
	public static ItemStack roll(ItemStack stack, int index, int crystals, RandomSource random) {
		List<Stat> stats = stats(stack);
		String id = pick(options(stack, index, crystals), random.nextDouble());
		int tool = toolTier(stack);
		int[] bounds = range(stack, id, tool);
		int low = bounds[0], high = bounds[1];
		// Draws a uniform value in [low, high] inclusive. With probability equal to the crystal
		// fraction a second draw is taken and the larger kept, so 34 crystals give a 50% chance of
		// best of two.
		int value = low + random.nextInt(high - low + 1);
		if (random.nextDouble() < Math.clamp((crystals - 4) / 60.0, 0.0, 1.0)) value = Math.max(value, low + random.nextInt(high - low + 1));
		ItemStack result = stack.copy();
		if (EiliaBoothData.matches(stack)) {
			// Booth items store tier and value through their own setter and skip the custom-data
			// edit below.
			EiliaBoothData.set(result, tool, value); return result;
		}
		// copyTag returns a copy, so the edited tag has to be written back with CustomData.set at
		// the end.
		CompoundTag tag = result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (CloverBroomData.isBroom(stack)) {
			tag.putInt("ixnetix_broom_speed_percent", value); tag.putInt("ixnetix_broom_rarity", tool);
		} else {
			ArrayList<String> encoded = new ArrayList<>();
			// Re-encodes every stat as id=value joined by ';', such as cooldown=5;luck=3,
			// substituting the new id and value at index.
			for (int i = 0; i < stats.size(); i++) encoded.add((i == index ? id : stats.get(i).id) + "=" + (i == index ? value : stats.get(i).value));
			tag.putString(CloverWandData.isWand(stack) ? "ixnetix_wand_affixes" : "ixnetix_ring_affixes", String.join(";", encoded));
		}
		// Removes the per-stat rarity entry keyed by the replaced stat's old id.
		tag.remove("ixnetix_stat_rarity_" + stats.get(index).id);
		CustomData.set(DataComponents.CUSTOM_DATA, result, tag);
		return result;
	}
	/**
	 * Rerolls each stat in order, each pass working on the previous result so later picks exclude
	 * ids chosen earlier; the number of passes comes from the original stack.
	 */
	public static ItemStack rollAll(ItemStack stack, int crystals, RandomSource random) {
		ItemStack current = stack.copy();
		for (int i = 0; i < stats(stack).size(); i++) current = roll(current, i, crystals, random);
		return current;
	}
}
