/*
 * Rolls and stores wand affixes. Every roll gets cast time and mana output, plus possibly one of
 * mana regen, mana cost or cooldown, with amounts taken from per-rarity ranges. The affix string
 * and the rarity index live under separate custom data keys, while roll, ensureRolled and the
 * public applyEncoded exchange a combined form "r=<rarity>|<affixes>". Reading goes through
 * affixes, which also turns stored max_mana entries into mana regen; bonus and heldBonus sum what
 * it returns.
 */
package net.ixnetix.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Wands are found by the ixnetix:wands item tag. Affixes and rarity are stored under two
 * separate custom data keys.
 */
public final class CloverWandData {
	public static final String CAST_TIME = "cast_time";
	public static final String MANA_OUTPUT = "mana_output";
	public static final String MANA_REGEN = "mana_regen";
	public static final String MANA_COST = "mana_cost";
	public static final String COOLDOWN = "cooldown";
	/**
	 * This id is accepted when decoding stored strings but is never rolled; affixes maps it to
	 * mana regen.
	 */
	private static final String LEGACY_MAX_MANA = "max_mana";
	private static final TagKey<Item> WANDS = TagKey.create(
			Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ixnetix", "wands"));

	private static final String AFFIX_DATA_KEY = "ixnetix_wand_affixes";
	private static final String RARITY_DATA_KEY = "ixnetix_wand_rarity";
	private static final int MAX_AFFIXES = 3;
	private static final String[] RARITY_NAMES = {"Common", "Uncommon", "Rare", "Epic", "Legendary", "Mythic"};
	/**
	 * Rows are indexed by rarity 0 to 5 and hold an inclusive {minimum, maximum}.
	 */
	private static final int[][] CAST_TIME_RANGES = {{2, 4}, {4, 7}, {7, 11}, {11, 17}, {17, 25}, {25, 35}};
	private static final int[][] MANA_OUTPUT_RANGES = {{3, 6}, {6, 10}, {10, 16}, {16, 25}, {25, 38}, {38, 55}};
	private static final int[][] MANA_REGEN_RANGES = {{3, 6}, {6, 10}, {10, 16}, {16, 24}, {24, 34}, {34, 45}};
	private static final int[][] MANA_COST_RANGES = {{1, 2}, {2, 4}, {4, 7}, {7, 11}, {11, 16}, {16, 23}};
	private static final int[][] COOLDOWN_RANGES = {{1, 2}, {2, 4}, {4, 7}, {7, 11}, {11, 16}, {16, 23}};

	private CloverWandData() {
	}

	public static boolean isWand(ItemStack stack) {
		return stack != null
				&& !stack.isEmpty()
				&& stack.is(WANDS);
	}

	public static boolean hasRoll(ItemStack stack) {
		return !encoded(stack).isBlank();
	}

	public static String roll(ItemStack stack, int rarity, Random random) {
		if (!isWand(stack)) {
			return "";
		}
		rarity = clampRarity(rarity);
		List<Affix> affixes = new ArrayList<>();
		affixes.add(new Affix(CAST_TIME, rollRange(random, CAST_TIME_RANGES[rarity])));
		affixes.add(new Affix(MANA_OUTPUT, rollRange(random, MANA_OUTPUT_RANGES[rarity])));
		// The third affix appears with a chance of 35% at common, rising by 8 points per rarity to
		// 75% at mythic, and is one of the three extra stats chosen evenly.
		if (random.nextInt(100) < 35 + rarity * 8) {
			affixes.add(switch (random.nextInt(3)) {
				case 0 -> new Affix(MANA_REGEN, rollRange(random, MANA_REGEN_RANGES[rarity]));
				case 1 -> new Affix(MANA_COST, rollRange(random, MANA_COST_RANGES[rarity]));
				default -> new Affix(COOLDOWN, rollRange(random, COOLDOWN_RANGES[rarity]));
			});
		}
		String encoded = encode(affixes);
		applyEncoded(stack, encoded, rarity);
		return encodedWithRarity(encoded, rarity);
	}

	/**
	 * A stored roll is returned with its stored rarity, so the fallback rarity only matters when
	 * nothing has been rolled yet.
	 */
	public static String ensureRolled(ItemStack stack, int fallbackRarity, Random random) {
		if (!isWand(stack)) {
			return "";
		}
		String existing = encoded(stack);
		return existing.isBlank()
				? roll(stack, fallbackRarity, random) : encodedWithRarity(existing, rarityIndex(stack));
	}

	public static void applyEncoded(ItemStack stack, String encoded) {
		if (!isWand(stack) || encoded == null || encoded.isBlank()) {
			return;
		}
		// Accepts the combined form: "r=3|cast_time=12" stores rarity 3 and "cast_time=12".
		// Without the prefix, the whole string is stored with rarity 0. An unreadable number also
		// gives rarity 0, while the part after '|' is still used.
		int separator = encoded.indexOf('|');
		int rarity = 0;
		String affixes = encoded;
		if (separator > 0 && encoded.startsWith("r=")) {
			try {
				rarity = clampRarity(Integer.parseInt(encoded.substring(2, separator)));
			} catch (NumberFormatException ignored) {
			}
			affixes = encoded.substring(separator + 1);
		}
		applyEncoded(stack, affixes, rarity);
	}

	public static String encoded(ItemStack stack) {
		if (!isWand(stack)) {
			return "";
		}
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(AFFIX_DATA_KEY);
	}

	/**
	 * A missing key reads as 0 through CompoundTag.getInt, so unrolled wands and non-wands count
	 * as common; the clamp keeps rarityName's array index in range.
	 */
	public static int rarityIndex(ItemStack stack) {
		if (!isWand(stack)) {
			return 0;
		}
		return clampRarity(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getInt(RARITY_DATA_KEY));
	}

	public static String rarityName(ItemStack stack) {
		return RARITY_NAMES[rarityIndex(stack)];
	}

	public static List<Affix> affixes(ItemStack stack) {
		List<Affix> decoded = decode(encoded(stack));
		// Stored data is left unchanged. Each legacy max_mana entry is only replaced in the
		// returned list, by mana regen at the midpoint of the stored rarity's range; for rare that
		// is (10+16)/2 = 13.
		if (decoded.stream().noneMatch(candidate -> LEGACY_MAX_MANA.equals(candidate.id))) {
			return decoded;
		}
		List<Affix> migrated = new ArrayList<>(decoded.size());
		for (Affix affix : decoded) {
			if (LEGACY_MAX_MANA.equals(affix.id)) {
				migrated.add(new Affix(MANA_REGEN, legacyManaRegenAmount(rarityIndex(stack))));
			} else {
				migrated.add(affix);
			}
		}
		return List.copyOf(migrated);
	}

	public static int bonus(ItemStack stack, String id) {
		int total = 0;
		for (Affix affix : affixes(stack)) {
			if (affix.id.equals(id)) {
				total += affix.amount;
			}
		}
		return total;
	}

	/**
	 * Checks the main hand before the off hand, so a wand in the main hand wins; with no wand
	 * held, the sum is 0.
	 */
	public static int heldBonus(Player player, String id) {
		return bonus(activeWand(player), id);
	}

	public static ItemStack activeWand(Player player) {
		if (player == null) {
			return ItemStack.EMPTY;
		}
		if (isWand(player.getMainHandItem())) {
			return player.getMainHandItem();
		}
		return isWand(player.getOffhandItem()) ? player.getOffhandItem() : ItemStack.EMPTY;
	}

	/**
	 * Reductions such as cast time, mana cost and cooldown show a minus sign.
	 */
	public static String displayText(Affix affix) {
		return switch (affix.id) {
			case CAST_TIME -> "-" + affix.amount + "% Cast Time";
			case MANA_OUTPUT -> "+" + affix.amount + "% Mana Output";
			case MANA_REGEN -> "+" + affix.amount + "% Mana Regen";
			case MANA_COST -> "-" + affix.amount + "% Mana Cost";
			case COOLDOWN -> "-" + affix.amount + "% Spell Cooldown";
			default -> "+" + affix.amount + " " + affix.id;
		};
	}

	/**
	 * Overwrites both keys in a copy of the custom data and sets it back, so other keys survive;
	 * the public callers have already checked that the stack is a wand.
	 */
	private static void applyEncoded(ItemStack stack, String encoded, int rarity) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putString(AFFIX_DATA_KEY, encoded);
		tag.putInt(RARITY_DATA_KEY, clampRarity(rarity));
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
	}

	private static String encodedWithRarity(String encoded, int rarity) {
		return "r=" + clampRarity(rarity) + "|" + encoded;
	}

	private static String encode(List<Affix> affixes) {
		StringBuilder encoded = new StringBuilder();
		for (Affix affix : affixes) {
			if (encoded.length() > 0) {
				encoded.append(';');
			}
			encoded.append(affix.id).append('=').append(Math.max(0, affix.amount));
		}
		return encoded.toString();
	}

	/**
	 * Follows the same rules as the ring decoder but keeps at most three entries: a missing id, a
	 * non-numeric, zero or negative amount, or an unknown id drops the entry.
	 */
	private static List<Affix> decode(String encoded) {
		if (encoded == null || encoded.isBlank()) {
			return List.of();
		}
		List<Affix> affixes = new ArrayList<>();
		for (String entry : encoded.split(";")) {
			int separator = entry.indexOf('=');
			if (separator <= 0 || affixes.size() >= MAX_AFFIXES) {
				continue;
			}
			String id = entry.substring(0, separator);
			try {
				int amount = Math.max(0, Integer.parseInt(entry.substring(separator + 1)));
				if (amount > 0 && knownAffix(id)) {
					affixes.add(new Affix(id, amount));
				}
			} catch (NumberFormatException ignored) {
			}
		}
		return List.copyOf(affixes);
	}

	private static boolean knownAffix(String id) {
		return CAST_TIME.equals(id)
				|| MANA_OUTPUT.equals(id)
				|| MANA_REGEN.equals(id)
				|| MANA_COST.equals(id)
				|| COOLDOWN.equals(id)
				|| LEGACY_MAX_MANA.equals(id);
	}

	private static int legacyManaRegenAmount(int rarity) {
		int[] range = MANA_REGEN_RANGES[clampRarity(rarity)];
		return (range[0] + range[1]) / 2;
	}

	/**
	 * Both bounds are inclusive: {4, 7} yields 4, 5, 6 or 7.
	 */
	private static int rollRange(Random random, int[] range) {
		return range[0] + random.nextInt(range[1] - range[0] + 1);
	}

	private static int clampRarity(int rarity) {
		return Math.max(0, Math.min(rarity, RARITY_NAMES.length - 1));
	}

	public record Affix(String id, int amount) {
	}

	/**
	 * Any id not matched falls to the cooldown table; the row is cloned so callers can change the
	 * array without altering the shared ranges.
	 */
	public static int[] reforgeRange(String id, int tier) {
		int[][] ranges = switch (id) {
			case CAST_TIME -> CAST_TIME_RANGES;
			case MANA_OUTPUT -> MANA_OUTPUT_RANGES;
			case MANA_REGEN -> MANA_REGEN_RANGES;
			case MANA_COST -> MANA_COST_RANGES;
			default -> COOLDOWN_RANGES;
		};
		return ranges[Math.clamp(tier, 0, 5)].clone();
	}
}
