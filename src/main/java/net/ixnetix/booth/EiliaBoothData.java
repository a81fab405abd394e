/*
 * Stores a booth item's rarity tier (0 to 5) and healing percent in the stack's custom data, and
 * reads them back, always clamped into a fixed per-tier range. roll picks a random percent inside
 * the tier's range, set writes it, and healing falls back to the range minimum when no percent is
 * stored. applyEncoded turns the "N% healing/sec" text that roll returns back into tier and
 * percent. healAmount converts a percent into hit points.
 */
package net.ixnetix.booth;

import java.util.Random;

import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class EiliaBoothData {
	public static final String TIER = "ixnetix_booth_rarity";
	public static final String HEAL = "ixnetix_booth_healing";

	public static boolean matches(ItemStack stack) {
		return !stack.isEmpty() && WorkbenchRules.id(stack).equals("ixnetix:eilias_booth");
	}

	public static int tier(ItemStack s) {
		// A missing key reads as 0, so an untagged stack counts as tier 0.
		return Math.clamp(s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(TIER), 0, 5);
	}

	/**
	 * Ranges are inclusive {min, max}. The tier is clamped first, so 9 gives {15, 18} and -1 gives
	 * {5, 5}.
	 */
	public static int[] range(int t) {
		return switch (Math.clamp(t, 0, 5)) {
			case 1 -> new int[]{6, 7};
			case 2 -> new int[]{8, 9};
			case 3 -> new int[]{10, 11};
			case 4 -> new int[]{12, 14};
			case 5 -> new int[]{15, 18};
			default -> new int[]{5, 5};
		};
	}

	public static int healing(ItemStack s) {
		CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		int[] r = range(tier(s));
		// Example: a tier 4 stack with a stored 20 yields 14, and with nothing stored it yields
		// 12.
		return tag.contains(HEAL) ? Math.clamp(tag.getInt(HEAL), r[0], r[1]) : r[0];
	}

	public static void set(ItemStack s, int t, int pct) {
		// The tag is edited on a copy and only takes effect through CustomData.set at the end.
		CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		t = Math.clamp(t, 0, 5);
		int[] r = range(t);
		tag.putInt(TIER, t);
		tag.putInt(HEAL, Math.clamp(pct, r[0], r[1]));
		tag.putInt("ixnetix_stat_rarity_healing", t);
		CustomData.set(DataComponents.CUSTOM_DATA, s, tag);
	}

	public static String roll(ItemStack s, int t, Random r) {
		int[] a = range(t);
		set(s, t, a[0] + r.nextInt(a[1] - a[0] + 1));
		return healing(s) + "% healing/sec";
	}

	// Reads a market listing's "N% healing/sec" back. The tier ranges don't overlap, so the
	// percent alone gives the tier.
	public static void applyEncoded(ItemStack s, String encoded) {
		if (!matches(s) || encoded == null || !encoded.endsWith("% healing/sec"))
			return;
		try {
			// Scanning down from tier 5, the first tier whose minimum the percent reaches wins.
			// For example, 13 fails 15 and passes 12, giving tier 4. Anything below 6 ends at tier
			// 0, where set clamps it to 5.
			int pct = Integer.parseInt(encoded.substring(0, encoded.indexOf('%'))), t = 5;
			while (t > 0 && pct < range(t)[0])
				t--;
			set(s, t, pct);
		} catch (NumberFormatException ignored) {
		}
	}

	// Percent of max health, treating anything below 40 max health as 40
	public static float healAmount(float max, int pct) {
		// Example: with 20 max health, 5% heals 40 * 5 / 100 = 2.0; with 100 max health it heals
		// 5.0.
		return Math.max(40F, max) * pct / 100F;
	}

	private EiliaBoothData() {
	}
}
