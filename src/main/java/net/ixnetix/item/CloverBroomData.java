/*
 * Stores a broom's rolled speed percent and rarity tier in the stack's custom data and turns them
 * into a speed multiplier and display text. roll picks a speed from the range for that rarity and
 * returns an encoding of it, which applyEncoded can later write onto another broom. ensureRolled
 * rolls only brooms that have no speed stored yet.
 */
package net.ixnetix.item;

import java.util.Locale;
import java.util.Random;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CloverBroomData {
	private static final String SPEED_PERCENT_KEY = "ixnetix_broom_speed_percent";
	private static final String RARITY_KEY = "ixnetix_broom_rarity";
	/**
	 * One inclusive percent range for each rarity index 0 to 5; rarity 2 rolls 110 to 120, which
	 * is eleven possible values.
	 */
	private static final int[][] SPEED_RANGES = {{90, 100}, {100, 110}, {110, 120}, {120, 130}, {130, 140}, {140, 150}};

	private CloverBroomData() {
	}

	public static boolean isBroom(ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.is(IxnetixModItems.BROOM_ITEM.get());
	}

	public static boolean hasRoll(ItemStack stack) {
		if (!isBroom(stack))
			return false;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return tag.contains(SPEED_PERCENT_KEY);
	}

	/**
	 * Rarity is clamped to 0 to 5 first. A broom rolled at rarity 2 with 117 returns
	 * "r=2|speed=117"; anything else returns an empty string and is not changed.
	 */
	public static String roll(ItemStack stack, int rarity, Random random) {
		if (!isBroom(stack))
			return "";
		int safeRarity = clampRarity(rarity);
		int[] range = SPEED_RANGES[safeRarity];
		int speedPercent = range[0] + random.nextInt(range[1] - range[0] + 1);
		apply(stack, speedPercent, safeRarity);
		return encode(speedPercent, safeRarity);
	}

	public static void ensureRolled(ItemStack stack, int fallbackRarity, Random random) {
		if (isBroom(stack) && !hasRoll(stack))
			roll(stack, fallbackRarity, random);
	}

	// parses "key=value" pairs separated by '|' or ';'
	public static void applyEncoded(ItemStack stack, String encoded) {
		// Missing keys fall back to rarity 0 and speed 100, so any nonblank string rewrites the
		// roll. Entries with no key before '=', unknown keys and non-numeric values are skipped,
		// and "r=9;speed=300" is stored as rarity 5 and speed 250.
		if (!isBroom(stack) || encoded == null || encoded.isBlank())
			return;
		int rarity = 0;
		int speedPercent = 100;
		for (String part : encoded.split("[|;]")) {
			int separator = part.indexOf('=');
			if (separator <= 0)
				continue;
			try {
				int value = Integer.parseInt(part.substring(separator + 1));
				if ("r".equals(part.substring(0, separator)))
					rarity = clampRarity(value);
				else if ("speed".equals(part.substring(0, separator)))
					speedPercent = clampSpeed(value);
			} catch (NumberFormatException ignored) {
			}
		}
		apply(stack, speedPercent, rarity);
	}

	/**
	 * A broom without a roll, or any other item, counts as 1.0; a stored 117 gives 1.17.
	 */
	public static double speedMultiplier(ItemStack stack) {
		if (!isBroom(stack) || !hasRoll(stack))
			return 1D;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return clampSpeed(tag.getInt(SPEED_PERCENT_KEY)) / 100D;
	}

	/**
	 * Does not check that the stack is a broom; a missing key reads as 0.
	 */
	public static int rarityIndex(ItemStack stack) {
		return clampRarity(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(RARITY_KEY));
	}

	/**
	 * Needs WorkbenchRules.RARITIES to have at least six entries, since the index can reach 5.
	 */
	public static String rarityName(ItemStack stack) {
		return WorkbenchRules.RARITIES[rarityIndex(stack)];
	}

	/**
	 * Locale.ROOT keeps '.' as the decimal point, giving for example "1.17x".
	 */
	public static String speedText(ItemStack stack) {
		return String.format(Locale.ROOT, "%.2fx", speedMultiplier(stack));
	}

	private static void apply(ItemStack stack, int speedPercent, int rarity) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putInt(SPEED_PERCENT_KEY, clampSpeed(speedPercent));
		tag.putInt(RARITY_KEY, clampRarity(rarity));
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
	}

	private static String encode(int speedPercent, int rarity) {
		return "r=" + clampRarity(rarity) + "|speed=" + clampSpeed(speedPercent);
	}

	private static int clampRarity(int rarity) {
		return Math.max(0, Math.min(SPEED_RANGES.length - 1, rarity));
	}

	/**
	 * Wider than any roll range, so encoded speeds from 50 to 250 are kept by applyEncoded.
	 */
	private static int clampSpeed(int speedPercent) {
		return Math.max(50, Math.min(250, speedPercent));
	}

	/**
	 * Returns a copy so callers cannot change the shared table; tier is clamped to 0 to 5.
	 */
	public static int[] reforgeRange(String id, int tier) {
		return SPEED_RANGES[Math.clamp(tier, 0, 5)].clone();
	}
}
