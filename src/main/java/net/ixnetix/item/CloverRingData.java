/*
 * Recognises the mod's accessories by registry path, where the text before the first underscore
 * names a rarity and the ending names a ring, earrings, bracelet or necklace. Rolling draws random
 * stat affixes for that rarity, encodes them as one text string and saves it in the stack's custom
 * data. The encoded, affixes and bonus methods read that string back, so they return nothing until
 * roll or ensureRolled has run.
 */
package net.ixnetix.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.ixnetix.workbench.ReforgeRules;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CloverRingData {
	public static final int TYPE_RING = 0;
	public static final int TYPE_EARRINGS = 1;
	public static final int TYPE_BRACELET = 2;
	public static final int TYPE_NECKLACE = 3;
	public static final int ACCESSORY_TYPE_COUNT = 4;

	public static final String MAX_MANA = "max_mana";
	public static final String HEALTH = "health";
	public static final String MELEE_DAMAGE = "melee_damage";
	public static final String MOVEMENT_SPEED = "movement_speed";
	public static final String PHYSICAL_DEFENSE = "physical_defense";
	public static final String MAGIC_DEFENSE = "magic_defense";
	public static final String LUCK = "luck";

	private static final String AFFIX_DATA_KEY = "ixnetix_ring_affixes";
	private static final int MAX_AFFIXES = 5;

	/**
	 * Each entry gives the first rarity the stat can roll at, then minimums and maximums indexed
	 * by rarity 0 (common) to 5 (mythic); luck starts at rarity 2, so its zero entries are never
	 * used.
	 */
	private static final List<AffixType> AFFIX_TYPES = List.of(
			new AffixType(MAX_MANA, 0, new int[] {20, 40, 75, 130, 220, 350}, new int[] {40, 75, 130, 220, 350, 500}),
			new AffixType(HEALTH, 0, new int[] {1, 2, 4, 7, 10, 15}, new int[] {3, 5, 8, 12, 18, 25}),
			new AffixType(MELEE_DAMAGE, 0, new int[] {2, 3, 5, 8, 12, 18}, new int[] {4, 6, 10, 15, 22, 30}),
			new AffixType(MOVEMENT_SPEED, 0, new int[] {1, 2, 3, 5, 7, 10}, new int[] {2, 4, 6, 9, 12, 16}),
			new AffixType(PHYSICAL_DEFENSE, 0, new int[] {1, 3, 5, 8, 12, 18}, new int[] {3, 6, 10, 15, 22, 25}),
			new AffixType(MAGIC_DEFENSE, 0, new int[] {1, 3, 5, 8, 12, 18}, new int[] {3, 6, 10, 15, 22, 25}),
			new AffixType(LUCK, 2, new int[] {0, 0, 5, 8, 15, 25}, new int[] {0, 0, 8, 15, 30, 50}));

	private CloverRingData() {
	}

	public static boolean isRing(ItemStack stack) {
		return isAccessory(stack);
	}

	/**
	 * Both the type ending and the rarity prefix must match, so "rare_ring" qualifies while
	 * "rare_gem" or a ring from another namespace does not.
	 */
	public static boolean isAccessory(ItemStack stack) {
		return stack != null
				&& !stack.isEmpty()
				&& accessoryType(stack.getItem()) >= 0
				&& rarityIndex(stack.getItem()) >= 0;
	}

	public static int accessoryType(ItemStack stack) {
		return stack == null || stack.isEmpty() ? -1 : accessoryType(stack.getItem());
	}

	public static int accessoryType(Item item) {
		String path = accessoryPath(item);
		if (path.endsWith("_ring")) {
			return TYPE_RING;
		}
		if (path.endsWith("_earrings")) {
			return TYPE_EARRINGS;
		}
		if (path.endsWith("_bracelet")) {
			return TYPE_BRACELET;
		}
		if (path.endsWith("_necklace")) {
			return TYPE_NECKLACE;
		}
		return -1;
	}

	public static String accessoryTypeName(int type) {
		return switch (type) {
			case TYPE_RING -> "Ring";
			case TYPE_EARRINGS -> "Earrings";
			case TYPE_BRACELET -> "Bracelet";
			case TYPE_NECKLACE -> "Necklace";
			default -> "Accessory";
		};
	}

	/**
	 * Takes the text before the first underscore, or the whole path if there is none:
	 * "legendary_necklace" gives 4, and the empty path of a foreign item gives -1.
	 */
	public static int rarityIndex(Item item) {
		String path = accessoryPath(item);
		int separator = path.indexOf('_');
		String rarity = separator < 0 ? path : path.substring(0, separator);
		return switch (rarity) {
			case "common" -> 0;
			case "uncommon" -> 1;
			case "rare" -> 2;
			case "epic" -> 3;
			case "legendary" -> 4;
			case "mythic" -> 5;
			default -> -1;
		};
	}

	public static boolean hasRoll(ItemStack stack) {
		return !encoded(stack).isBlank();
	}

	/**
	 * Rarity comes from the item path, falling back to the clamped argument only if that lookup
	 * fails; any stored roll is replaced.
	 */
	public static String roll(ItemStack stack, int fallbackRarity, Random random) {
		if (!isAccessory(stack)) {
			return "";
		}
		int itemRarity = rarityIndex(stack.getItem());
		int rarity = itemRarity >= 0 ? itemRarity : Math.max(0, Math.min(fallbackRarity, 5));
		String encoded = rollEncoded(rarity, random);
		applyEncoded(stack, encoded);
		return encoded;
	}

	public static String ensureRolled(ItemStack stack, Random random) {
		if (!isAccessory(stack)) {
			return "";
		}
		String existing = encoded(stack);
		return existing.isBlank() ? roll(stack, rarityIndex(stack.getItem()), random) : existing;
	}

	/**
	 * Rarities 0 and 1 get six stats, rarity 2 and up get all seven, in table order.
	 */
	public static List<String> statIds(int rarity) {
		return AFFIX_TYPES.stream()
				.filter(type -> rarity >= type.minimumRarity)
				.map(AffixType::id)
				.toList();
	}

	public static String rollEncoded(int rarity, Random random) {
		rarity = Math.max(0, Math.min(rarity, 5));
		// One affix is certain and each extra one has a 1 in 20 chance, stopping at the first miss
		// or at five, so about 5% of rolls get two or more.
		int affixCount = 1;
		while (affixCount < MAX_AFFIXES && random.nextInt(20) == 0) {
			affixCount++;
		}
		ArrayList<String> pool = new ArrayList<>(statIds(rarity));
		List<Affix> rolled = new ArrayList<>();
		while (rolled.size() < affixCount && !pool.isEmpty()) {
			// Weights come from ReforgeRules for the stats still in the pool; removing the picked
			// id stops a stat repeating, and an empty pool ends the loop early.
			Map<String, Double> rules = ReforgeRules.probabilities(pool, 4);
			String id = ReforgeRules.pick(rules, random.nextDouble());
			pool.remove(id);
			AffixType type = AFFIX_TYPES.stream()
					.filter(candidate -> candidate.id.equals(id))
					.findFirst()
					.orElseThrow();
			// The amount is uniform over the inclusive range, such as 75 to 130 for rare max_mana;
			// taking the larger bound keeps nextInt's argument at least 1.
			int minimum = type.minimumValues[rarity];
			int maximum = Math.max(minimum, type.maximumValues[rarity]);
			rolled.add(new Affix(type.id, minimum + random.nextInt(maximum - minimum + 1)));
		}
		return encode(rolled);
	}

	/**
	 * A null or blank string is ignored, so this never clears a roll; the tag is edited as a copy
	 * and set back, which keeps other custom data keys.
	 */
	public static void applyEncoded(ItemStack stack, String encoded) {
		if (!isAccessory(stack) || encoded == null || encoded.isBlank()) {
			return;
		}
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putString(AFFIX_DATA_KEY, encoded);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
	}

	public static String encoded(ItemStack stack) {
		if (!isAccessory(stack)) {
			return "";
		}
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(AFFIX_DATA_KEY);
	}

	public static List<Affix> affixes(ItemStack stack) {
		return decode(encoded(stack));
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

	public static String displayText(Affix affix) {
		return switch (affix.id) {
			case MAX_MANA -> "+" + affix.amount + " Max Mana";
			case HEALTH -> "+" + affix.amount + " Max Health";
			case MELEE_DAMAGE -> "+" + affix.amount + "% Melee Damage";
			case MOVEMENT_SPEED -> "+" + affix.amount + "% Movement Speed";
			case PHYSICAL_DEFENSE -> "+" + affix.amount + "% Physical Defense";
			case MAGIC_DEFENSE -> "+" + affix.amount + "% Magic Defense";
			case LUCK -> "+" + affix.amount + "% Luck";
			default -> "+" + affix.amount + " " + affix.id;
		};
	}

	/**
	 * Writes semicolon-joined id=amount pairs, such as "max_mana=80;luck=10", with negative
	 * amounts written as 0.
	 */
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
	 * Skips entries without an id before '=', with a non-numeric, zero or negative amount, or with
	 * an unknown id, and ignores everything after the fifth kept entry; the list returned is
	 * unmodifiable.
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
		for (AffixType type : AFFIX_TYPES) {
			if (type.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Foreign or null items give "", which matches no type ending and no rarity name.
	 */
	private static String accessoryPath(Item item) {
		if (item == null) {
			return "";
		}
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		return id != null && "ixnetix".equals(id.getNamespace()) ? id.getPath() : "";
	}

	public record Affix(String id, int amount) {
	}

	private record AffixType(String id, int minimumRarity, int[] minimumValues, int[] maximumValues) {
	}

	/**
	 * Returns {minimum, maximum} for the tier clamped to 0..5 and raised to the stat's first
	 * rarity, so luck at tier 0 gives {5, 8}; unknown ids give {0, 0}.
	 */
	public static int[] reforgeRange(String id, int tier) {
		for (AffixType type : AFFIX_TYPES) {
			if (type.id.equals(id)) {
				int t = Math.max(type.minimumRarity, Math.clamp(tier, 0, 5));
				return new int[] {type.minimumValues[t], type.maximumValues[t]};
			}
		}
		return new int[] {0, 0};
	}
}
