/*
 * Runs server-side trading for travelling merchants, from stocking each merchant to spawning
 * groups near players. A fixed catalog of offers is indexed by position. Each merchant's
 * persistent data holds its kind, the catalog ids it offers, per-row stock, a Yul budget and
 * cached rolled stacks. prepare and selectTrades fill and migrate that data, and offerStack builds
 * the item for a row. A player opens a session with open, then sends actions that refresh or trade
 * through transact, and each result goes back as a JSON snapshot; static session and trade-time
 * maps are cleared on attack, logout and server stop.
 */
package net.ixnetix.merchant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.ixnetix.entity.WanderingMerchantEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverCloakItems;
import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.item.CloverBroomData;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.item.CloverWandData;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.social.CloverEarnedTitles;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMerchantService {
	/**
	 * Merchant gives the item for Yul; buy below is the reverse, where the player hands items over
	 * and is paid.
	 */
	private static Offer sell(final Item item, final int count, final int price, final int stock) {
		return new Offer(item, count, price, false, stock);
	}

	private static Offer buy(final Item item, final int count, final int price, final int stock) {
		return new Offer(item, count, price, true, stock);
	}

	/**
	 * Read-only view over CatalogHolder.VALUES. The holder class initialises on the first get or
	 * size, so build() and its registry lookups run then rather than when this class loads.
	 * AbstractList's inherited mutators throw.
	 */
	public static final List<Offer> CATALOG = new AbstractList<>() {
		@Override
		public Offer get(final int index) {
			return CatalogHolder.VALUES.get(index);
		}

		@Override
		public int size() {
			return CatalogHolder.VALUES.size();
		}
	};

	// Offer ids are catalog indices and are stored on merchants, so entries must keep their order.
	private static final class CatalogHolder {
		static final List<Offer> VALUES = build();

		private static List<Offer> build() {
			// Rows 0-15 are everyday sells, 16-23 basic buy offers and 24-37 higher-priced sells,
			// all drawn by id in selectTrades.
			ArrayList<Offer> o = new ArrayList<>(List.of(
					sell(Items.BREAD, 8, 60, 8),
					sell(Items.COOKED_BEEF, 4, 80, 6),
					sell(Items.TORCH, 16, 30, 10),
					sell(Items.ARROW, 16, 65, 8),
					sell(Items.LEAD, 1, 110, 3),
					sell(Items.SADDLE, 1, 450, 1),
					sell(Items.COMPASS, 1, 140, 2),
					sell(Items.GOLDEN_CARROT, 4, 140, 3),
					sell(Items.IRON_SWORD, 1, 280, 2),
					sell(Items.IRON_PICKAXE, 1, 320, 2),
					sell(Items.IRON_CHESTPLATE, 1, 620, 1),
					sell(Items.SHIELD, 1, 220, 2),
					sell(Items.BOW, 1, 180, 2),
					sell(Items.IRON_INGOT, 4, 160, 4),
					sell(Items.ANVIL, 1, 1350, 1),
					sell(Items.DIAMOND, 1, 1100, 1),
					buy(Items.LEATHER, 4, 48, 8),
					buy(Items.WHEAT, 16, 40, 8),
					buy(Items.WHITE_WOOL, 8, 48, 6),
					buy(Items.COAL, 8, 50, 8),
					buy(Items.IRON_INGOT, 4, 80, 5),
					buy(Items.COPPER_INGOT, 8, 48, 6),
					buy(Items.GOLD_INGOT, 4, 120, 4),
					buy(Items.STRING, 8, 48, 6),
					sell(Items.GOLDEN_APPLE, 2, 240, 1),
					sell(Items.ENDER_PEARL, 4, 180, 1),
					sell(Items.EXPERIENCE_BOTTLE, 8, 220, 1),
					sell(Items.DIAMOND, 1, 650, 1),
					sell(IxnetixModItems.UNCOMMON_RING.get(), 1, 900, 1),
					sell(IxnetixModItems.BROOM_ITEM.get(), 1, 1600, 1),
					sell(IxnetixModItems.KIKONGAN.get(), 1, 9_000, 1),
					sell(IxnetixModItems.EPIC_RING.get(), 1, 14_000, 1),
					sell(IxnetixModItems.EPIC_BRACELET.get(), 1, 14_000, 1),
					sell(IxnetixModItems.RARE_NECKLACE.get(), 1, 7_500, 1),
					sell(Items.NETHERITE_SCRAP, 1, 6_500, 1),
					sell(Items.TOTEM_OF_UNDYING, 1, 30_000, 1),
					sell(Items.ECHO_SHARD, 2, 4_500, 1),
					sell(Items.BLAZE_ROD, 4, 2_400, 2)));
			// Adds rows 38-53 tier by tier, four slots per tier: rare 38-41, epic 42-45, legendary
			// 46-49, mythic 50-53. selectTrades computes ids from this layout.
			String[] tiers = { "rare", "epic", "legendary", "mythic" };
			int[] pricesT = { 7_500, 14_000, 40_000, 120_000 };
			for (int j = 0; j < 4; j++)
				for (String k : new String[] { "ring", "earrings", "bracelet", "necklace" })
					o.add(sell(BuiltInRegistries.ITEM.get(ResourceLocation.parse("ixnetix:" + tiers[j] + "_" + k)), 1, pricesT[j], 1));
			for (String c : new String[] { "white", "green", "yellow", "red", "orange", "cyan", "blue", "pink", "magenta", "lavender", "grey" })
				o.add(sell(BuiltInRegistries.ITEM.get(ResourceLocation.parse("ixnetix:" + c + "_magic_stone")), 1, 30_000, 1));
			// Rows 65-76 are single sells such as wands, brooms, diamond gear at two price levels,
			// and bulk goods; rows 77-84 below are bulk buys.
			o.add(sell(IxnetixModItems.WAND.get(), 1, 8_500, 1));
			o.add(sell(IxnetixModItems.BROOM_ITEM.get(), 1, 6_500, 1));
			o.add(sell(Items.DIAMOND_SWORD, 1, 280, 1));
			o.add(sell(Items.DIAMOND_PICKAXE, 1, 320, 1));
			o.add(sell(Items.DIAMOND_CHESTPLATE, 1, 620, 1));
			o.add(sell(IxnetixModItems.WAND.get(), 1, 1_800, 1));
			o.add(sell(Items.DIAMOND_SWORD, 1, 4_200, 2));
			o.add(sell(Items.DIAMOND_PICKAXE, 1, 4_600, 2));
			o.add(sell(Items.DIAMOND_CHESTPLATE, 1, 7_200, 2));
			o.add(sell(Items.OBSIDIAN, 16, 800, 8));
			o.add(sell(Items.COOKED_BEEF, 16, 280, 16));
			o.add(sell(Items.GOLDEN_CARROT, 16, 500, 8));
			o.add(buy(Items.DIAMOND, 1, 400, 16));
			o.add(buy(Items.EMERALD, 4, 350, 24));
			o.add(buy(Items.BLAZE_ROD, 4, 700, 16));
			o.add(buy(Items.ENDER_PEARL, 4, 90, 24));
			o.add(buy(Items.ROTTEN_FLESH, 32, 60, 32));
			o.add(buy(Items.BONE, 16, 90, 24));
			o.add(buy(Items.GUNPOWDER, 16, 150, 24));
			o.add(buy(Items.GOLD_INGOT, 16, 600, 16));
			// Buy-back offers for the magic stones at rows 54-64.
			for (int i = 54; i < 65; i++)
				o.add(buy(o.get(i).item(), 1, 10_000, 4));
			// Rows 96-119 are buy offers laid out tier by tier, so common and uncommon are 96-103
			// and rare to mythic 104-119; buy holds the price for each tier.
			String[] crest = { "common", "uncommon", "rare", "epic", "legendary", "mythic" };
			int[] buy = { 100, 300, 2_000, 5_000, 14_000, 45_000 };
			for (int t = 0; t < crest.length; t++)
				for (String k : new String[] { "ring", "earrings", "bracelet", "necklace" })
					o.add(buy(BuiltInRegistries.ITEM.get(ResourceLocation.parse("ixnetix:" + crest[t] + "_" + k)), 1, buy[t], 8));
			// Rows 120-125 end the list. prepare and selectTrades refer to 124 (crystal shard buy)
			// and 125 (cloak sell) by number.
			o.add(buy(Items.NETHERITE_SCRAP, 1, 2_200, 8));
			o.add(buy(Items.ECHO_SHARD, 1, 700, 16));
			o.add(buy(Items.AMETHYST_SHARD, 16, 120, 24));
			o.add(buy(Items.PRISMARINE_SHARD, 16, 180, 24));
			o.add(buy(CloverCrystalBlocks.SHARD.get(), 1, 100, 128));
			o.add(sell(CloverCloakItems.YOU_BE_GONE.get(), 1, 12_000, 1));
			return List.copyOf(o);
		}
	}

	/**
	 * One open trade window: the merchant, its level and the game time of the player's last valid
	 * request. A window older than 100 ticks counts as closed.
	 */
	private record Session(UUID merchant, ServerLevel level, long touched) {}

	/**
	 * Keyed by player UUID, so a player has at most one session, and opening another merchant
	 * replaces it.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Game time of each player's last trade attempt, which action uses to drop trades fewer than 4
	 * ticks apart.
	 */
	private static final Map<UUID, Long> LAST_TRADE = new HashMap<>();

	/**
	 * Returns 2 (black market) with a chance of 8 in 100; otherwise it returns 0 or 1 evenly,
	 * about 46% each.
	 */
	public static int randomMerchantKind(final RandomSource random) {
		return random.nextInt(100) < 8 ? 2 : random.nextInt(2);
	}

	/**
	 * Called on open, on every tick of a non-guard, and before trades and snapshots. Data at trade
	 * version 5 or above only gets small migrations. Older data is fully restocked by
	 * selectTrades, which writes version 6, so later calls take the short path.
	 */
	public static void prepare(final WanderingMerchantEntity merchant) {
		CompoundTag data = merchant.getPersistentData();
		if (data.getInt("MerchantTradeVersion") >= 5) {
			if (data.getInt("MerchantTradeVersion") == 5) {
				int[] ids = data.getIntArray("MerchantOffers");
				int[] stock = data.getIntArray("MerchantStock");
				// Version 5 to 6: non-black-market merchants gain row 124 at its catalog stock.
				// The row is appended so existing row numbers and their MerchantItem tags stay
				// valid.
				if (data.getInt("MerchantKind") != 2 && Arrays.stream(ids).noneMatch(id -> id == 124)) {
					ids = Arrays.copyOf(ids, ids.length + 1);
					stock = Arrays.copyOf(stock, ids.length);
					ids[ids.length - 1] = 124;
					stock[ids.length - 1] = CATALOG.get(124).stock();
					data.putIntArray("MerchantOffers", ids);
					data.putIntArray("MerchantStock", stock);
				}
				data.putInt("MerchantTradeVersion", 6);
			}
			// Runs on every call, not only during migration, so a black market merchant missing
			// row 125 gets it appended with stock 1.
			if (data.getInt("MerchantKind") == 2) {
				int[] ids = data.getIntArray("MerchantOffers");
				int[] stock = data.getIntArray("MerchantStock");
				if (Arrays.stream(ids).noneMatch(id -> id == 125)) {
					int[] nextIds = Arrays.copyOf(ids, ids.length + 1);
					int[] nextStock = Arrays.copyOf(stock, nextIds.length);
					nextIds[nextIds.length - 1] = 125;
					nextStock[nextStock.length - 1] = 1;
					data.putIntArray("MerchantOffers", nextIds);
					data.putIntArray("MerchantStock", nextStock);
				}
			}
			return;
		}
		// A merchant marked ready or carrying version 2 or later keeps its saved budget when one
		// exists.
		boolean existing = data.getBoolean("MerchantReady") || data.getInt("MerchantTradeVersion") >= 2;
		// A stored kind wins, so create can set MerchantKind before calling prepare.
		int kind = data.contains("MerchantKind") ? data.getInt("MerchantKind") : randomMerchantKind(merchant.getRandom());
		data.putInt("MerchantKind", kind);
		selectTrades(merchant);
		// Starting budgets are 100,000 for the black market, 25,000 for kind 0 and 40,000 for kind
		// 1.
		if (!existing || !data.contains("MerchantBudget")) data.putInt("MerchantBudget", kind == 2 ? 100_000 : kind == 0 ? 25_000 : 40_000);
		data.putBoolean("MerchantReady", true);
		merchant.setCustomName(Component.literal(kind == 2 ? "Black Market Dealer" : kind == 0 ? "Travelling Supply Merchant" : "Travelling Equipment Merchant"));
		merchant.setCustomNameVisible(true);
		merchant.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(kind == 2 ? Items.ENDER_EYE : kind == 0 ? Items.BUNDLE : Items.IRON_PICKAXE));
		merchant.setDropChance(EquipmentSlot.MAINHAND, 0);
	}

	private static List<Integer> range(final int from, final int to) {
		return IntStream.range(from, to).boxed().toList();
	}

	/**
	 * Adds up to count shuffled pool entries. The set ignores ids already chosen, so fewer may be
	 * added, and a pool smaller than count is added whole.
	 */
	private static void choose(final Set<Integer> selected, final List<Integer> pool, final int count, final Random random) {
		ArrayList<Integer> values = new ArrayList<>(pool);
		Collections.shuffle(values, random);
		selected.addAll(values.subList(0, Math.min(count, values.size())));
	}

	/**
	 * Rebuilds a merchant's rows: a capped primary pool by kind, draws from fixed pools, and one
	 * fixed row. Offers kept from before retain their stock and cached stacks.
	 */
	private static void selectTrades(final WanderingMerchantEntity merchant) {
		CompoundTag data = merchant.getPersistentData();
		int[] ids = data.getIntArray("MerchantOffers"), oldStock = data.getIntArray("MerchantStock");
		// Seeded from the merchant's UUID, so the same merchant gets the same shuffles each time
		// this runs.
		Random random = new Random(merchant.getUUID().getMostSignificantBits() ^ merchant.getUUID().getLeastSignificantBits() ^ 0x54595045_35L);
		int kind = data.getInt("MerchantKind");
		LinkedHashSet<Integer> selected = new LinkedHashSet<>();
		ArrayList<Integer> primary = new ArrayList<>();
		// Kind 0 has 11 primary candidates, kind 1 has 18 and the black market 20. At most 8 are
		// taken, or 10 for the black market.
		if (kind == 0) {
			primary.addAll(range(0, 8));
			primary.addAll(List.of(24, 75, 76));
		} else if (kind == 1) {
			primary.addAll(range(8, 16));
			primary.addAll(List.of(28, 29, 67, 68, 69, 70, 71, 72, 73, 74));
		} else {
			primary.addAll(range(30, 46));
			primary.addAll(List.of(25, 26, 65, 66));
		}
		// Offers the merchant already had are kept before new ones are drawn.
		for (int id : ids) if (primary.contains(id) && selected.size() < (kind == 2 ? 10 : 8)) selected.add(id);
		Collections.shuffle(primary, random);
		for (int id : primary) if (selected.size() < (kind == 2 ? 10 : 8)) selected.add(id);
		// Kind 0 adds 6 of the 8 basic buy offers.
		if (kind == 0) choose(selected, List.of(16, 17, 18, 19, 23, 81, 82, 83), 6, random);
		else if (kind != 1) {
			// Black market extras: 3 magic stone sells, one premium accessory, 3 of 5 high-value
			// buys, 3 stone buy-backs (85-95) and 2 rare-or-better accessory buys (104-119).
			choose(selected, range(54, 65), 3, random);
			// premiumTier 2-5 maps to base 38, 42, 46 or 50, plus a slot from 0 to 3. For example,
			// tier 3 and slot 2 give 38 + 4 + 2 = 44, an epic row. Both draws happen before the
			// scan below, so the later random sequence does not depend on it.
			int rare = 38 + (premiumTier(random) - 2) * 4 + random.nextInt(4);
			// A legendary or mythic accessory row (46-53) the merchant already had is kept instead
			// of the new pick.
			for (int id : ids) if (id >= 46 && id < 54) {
				rare = id;
				break;
			}
			selected.add(rare);
			choose(selected, List.of(79, 80, 120, 121, 123), 3, random);
			choose(selected, range(85, 96), 3, random);
			choose(selected, range(104, 120), 2, random);
		} else {
			// Kind 1 adds 4 buy offers and 2 common or uncommon accessory buys (96-103).
			choose(selected, List.of(19, 20, 21, 22, 77, 78, 84, 122), 4, random);
			choose(selected, range(96, 104), 2, random);
		}
		// Every merchant ends with one fixed row: the shard buy, or the cloak sell for the black
		// market.
		if (kind != 2) selected.add(124);
		else selected.add(125);
		ArrayList<Integer> nextIds = new ArrayList<>();
		ArrayList<Integer> nextStock = new ArrayList<>();
		HashMap<Integer, Tag> cached = new HashMap<>();
		// Keeps old rows that are still selected, in their old order with their old stock.
		// MerchantItem tags are keyed by row, so each kept tag is copied and remembered under its
		// new row number. A repeated id keeps only its first row.
		for (int i = 0; i < Math.min(ids.length, oldStock.length); i++) {
			int id = ids[i];
			if (!selected.contains(id) || nextIds.contains(id)) continue;
			int row = nextIds.size();
			nextIds.add(id);
			nextStock.add(oldStock[i]);
			if (data.contains("MerchantItem" + i)) cached.put(row, data.get("MerchantItem" + i).copy());
		}
		// New ids are appended after the kept rows and start at the catalog's stock.
		for (int id : selected) if (!nextIds.contains(id)) {
			nextIds.add(id);
			nextStock.add(CATALOG.get(id).stock);
		}
		// All cached stacks are removed before the remapped ones are written back, so no tag stays
		// on a row that now holds another offer. The key set is copied so removal doesn't run over
		// the set being iterated.
		for (String key : new HashSet<>(data.getAllKeys())) if (key.matches("MerchantItem[0-9]+")) data.remove(key);
		cached.forEach((i, tag) -> data.put("MerchantItem" + i, tag));
		data.putIntArray("MerchantOffers", nextIds.stream().mapToInt(Integer::intValue).toArray());
		data.putIntArray("MerchantStock", nextStock.stream().mapToInt(Integer::intValue).toArray());
		data.putInt("MerchantTradeVersion", 6);
	}

	/**
	 * Accessories and any item in this mod's namespace whose path ends in _magic_stone count as
	 * rolled items, and buy offers for them accept any roll.
	 */
	public static boolean acceptsLootRoll(final ItemStack stack) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return CloverRingData.isAccessory(stack) || (id.getNamespace().equals("ixnetix") && id.getPath().endsWith("_magic_stone"));
	}

	/**
	 * A slot must hold the wanted item and, unless it is a rolled item, the same components. For
	 * example, a rare ring with any stats matches a rare ring buy, but renamed wheat does not
	 * match a wheat buy.
	 */
	private static boolean matchesWanted(final ItemStack slot, final ItemStack wanted) {
		return !slot.isEmpty() && slot.is(wanted.getItem()) && (acceptsLootRoll(wanted) || ItemStack.isSameItemSameComponents(slot, wanted));
	}

	/**
	 * Roll 0-999: below 700 gives tier 2 (70%), below 950 tier 3 (25%), below 998 tier 4 (4.8%),
	 * else tier 5 (0.2%).
	 */
	public static int premiumTier(final Random random) {
		int roll = random.nextInt(1000);
		return roll < 700 ? 2 : roll < 950 ? 3 : roll < 998 ? 4 : 5;
	}

	/**
	 * Returns the stack a row gives or wants and caches it under MerchantItem plus the row number,
	 * so the roll the snapshot shows is the one handed over. row must index MerchantOffers.
	 */
	public static ItemStack offerStack(final WanderingMerchantEntity merchant, final int row) {
		CompoundTag data = merchant.getPersistentData();
		int[] ids = data.getIntArray("MerchantOffers");
		Offer offer = CATALOG.get(ids[row]);
		String key = "MerchantItem" + row;
		if (data.contains(key)) {
			ItemStack saved = ItemStack.parseOptional(merchant.registryAccess(), data.getCompound(key));
			// A cached stack is reused only while it still matches the offer's item and count.
			if (saved.is(offer.item) && saved.getCount() == offer.count) return saved;
		}
		ItemStack stack = new ItemStack(offer.item, offer.count);
		if (!offer.buys) {
			// The seed mixes the UUID with row times 7919, so rebuilding a lost cache repeats the
			// same roll. Buy rows are not rolled.
			Random random = new Random(merchant.getUUID().getMostSignificantBits() ^ merchant.getUUID().getLeastSignificantBits() ^ row * 7919L);
			if (CloverRingData.isAccessory(stack)) CloverRingData.ensureRolled(stack, random);
			// Black market sells take premiumTier (2-5). Others get 2 with a chance of 10 in 100
			// and 1 otherwise. Every sell stack goes through the wand and broom roll calls.
			int rarity = data.getInt("MerchantKind") == 2 ? premiumTier(random) : random.nextInt(100) < 10 ? 2 : 1;
			CloverWandData.ensureRolled(stack, rarity, random);
			CloverBroomData.ensureRolled(stack, rarity, random);
		}
		// Saving here means later calls, including repeat purchases on a multi-stock row, return
		// the same roll.
		data.put(key, stack.save(merchant.registryAccess()));
		return stack;
	}

	/**
	 * True while any session on this merchant, in its level, was renewed within the last 100
	 * ticks; tick uses it to delay despawning.
	 */
	public static boolean trading(final WanderingMerchantEntity m) {
		return SESSIONS.values().stream().anyMatch(s -> s.merchant.equals(m.getUUID()) && s.level == m.level()
				&& m.level().getGameTime() - s.touched < 100);
	}

	/**
	 * Guards follow MerchantLeader and a second caravan merchant follows CaravanLeader. Returns
	 * null off the server, without a link, or when the linked entity is not a living merchant in
	 * this level.
	 */
	public static WanderingMerchantEntity leader(final WanderingMerchantEntity guard) {
		if (!(guard.level() instanceof ServerLevel level) || (!guard.isGuard() && !guard.getPersistentData().hasUUID("CaravanLeader"))) return null;
		return level.getEntity(guard.getPersistentData().getUUID(guard.isGuard() ? "MerchantLeader" : "CaravanLeader"))
				instanceof WanderingMerchantEntity m && m.isAlive() ? m : null;
	}

	/**
	 * Guards refuse to trade. Otherwise the merchant is prepared, a session is stamped with the
	 * current game time, the merchant stops walking and the first snapshot is sent with open set.
	 */
	public static void open(final ServerPlayer player, final WanderingMerchantEntity merchant) {
		if (merchant.isGuard()) {
			player.displayClientMessage(Component.literal("I'm guarding this caravan. Speak to the merchant."), true);
			return;
		}
		if (!eligible(player, merchant)) return;
		prepare(merchant);
		SESSIONS.put(player.getUUID(), new Session(merchant.getUUID(), player.serverLevel(), player.level().getGameTime()));
		merchant.getNavigation().stop();
		sync(player, merchant, true, "");
	}

	/**
	 * The player must be alive, not spectating, within 6 blocks (36 squared) and in sight. The
	 * merchant must not have been hurt by a mob in its last 100 ticks.
	 */
	private static boolean eligible(final ServerPlayer p, final WanderingMerchantEntity m) {
		return p.isAlive() && !p.isSpectator() && m.isAlive() && !m.isGuard() && p.level() == m.level()
				&& p.distanceToSqr(m) <= 36 && p.hasLineOfSight(m) && (m.getLastHurtByMob() == null
				|| m.getLastHurtByMobTimestamp() + 100 < m.tickCount);
	}

	/**
	 * Row -2 closes the session, -1 refreshes and any other row attempts a trade. Every request
	 * except close checks the session again first.
	 */
	public static void action(final ServerPlayer p, final int entityId, final int row) {
		Session session = SESSIONS.get(p.getUUID());
		if (row == -2) {
			SESSIONS.remove(p.getUUID());
			LAST_TRADE.remove(p.getUUID());
			return;
		}
		// A missing, expired, other-level or other-merchant session, or a failed eligibility
		// check, ends the session and sends an empty payload with its last flag set.
		if (!(p.serverLevel().getEntity(entityId) instanceof WanderingMerchantEntity m)
				|| session == null || session.level != p.level() || !session.merchant.equals(m.getUUID())
				|| !eligible(p, m) || p.level().getGameTime() - session.touched > 100) {
			SESSIONS.remove(p.getUUID());
			PacketDistributor.sendToPlayer(p, new CloverMerchantPayload("", false, true));
			return;
		}
		// Each valid request renews the 100-tick window, so refreshes keep a session alive.
		SESSIONS.put(p.getUUID(), new Session(m.getUUID(), p.serverLevel(), p.level().getGameTime()));
		if (row == -1) {
			sync(p, m, false, "");
			return;
		}
		long now = p.level().getGameTime();
		// Trades within 4 ticks of the last attempt are dropped silently. The -100 default lets a
		// first trade through, and the time is recorded even when the trade then fails.
		if (now - LAST_TRADE.getOrDefault(p.getUUID(), -100L) < 4) return;
		LAST_TRADE.put(p.getUUID(), now);
		String result = transact(p, m, row);
		sync(p, m, false, result);
		// Other players with sessions on this merchant get a fresh snapshot, so their view of
		// stock and budget stays current.
		for (ServerPlayer other : p.server.getPlayerList().getPlayers())
			if (other != p && SESSIONS.containsKey(other.getUUID()) && SESSIONS.get(other.getUUID()).merchant.equals(m.getUUID()))
				sync(other, m, false, "");
	}

	/**
	 * Runs one trade and returns the player's message. Each failure returns before any change to
	 * inventory, wallet, budget or stock.
	 */
	public static String transact(final ServerPlayer p, final WanderingMerchantEntity m, final int row) {
		if (!eligible(p, m)) return "Move closer, or wait until the merchant feels safe.";
		prepare(m);
		CompoundTag data = m.getPersistentData();
		int[] ids = data.getIntArray("MerchantOffers"), stock = data.getIntArray("MerchantStock");
		// Rejects rows outside either array and ids outside the catalog.
		if (row < 0 || row >= ids.length || row >= stock.length || ids[row] < 0 || ids[row] >= CATALOG.size()) return "Offer unavailable.";
		Offer offer = CATALOG.get(ids[row]);
		if (stock[row] <= 0) return "This offer is sold out.";
		int wallet = CloverProgressionData.yul(p), budget = data.getInt("MerchantBudget");
		ItemStack stack = offerStack(m, row);
		if (offer.buys) {
			if (budget < offer.price) return "The merchant has no buying budget left.";
			// Keeps the wallet sum from overflowing int. With price 80, the wallet may be at most
			// Integer.MAX_VALUE - 80.
			if (wallet > Integer.MAX_VALUE - offer.price) return "Your Yul wallet is full.";
			int found = 0;
			// Counts matches first, so items are taken only when the whole count is present. For
			// example, slots of 3 and 5 ingots for a 4-ingot offer give up 3 and then 1.
			for (ItemStack slot : p.getInventory().items) if (matchesWanted(slot, stack)) found += slot.getCount();
			if (found < offer.count) return "Not enough matching items in your inventory.";
			int need = offer.count;
			for (ItemStack slot : p.getInventory().items) {
				if (!matchesWanted(slot, stack)) continue;
				int take = Math.min(need, slot.getCount());
				slot.shrink(take);
				need -= take;
				if (need == 0) break;
			}
			CloverProgressionData.setYul(p, wallet + offer.price);
			data.putInt("MerchantBudget", budget - offer.price);
		} else {
			if (wallet < offer.price) return "Not enough Yul.";
			int room = 0;
			// Free room is a full stack per empty slot plus the space left in slots holding an
			// identical stack. For 16 torches, a slot with 60 torches adds 4 and each empty slot
			// adds 64.
			for (ItemStack slot : p.getInventory().items) {
				if (slot.isEmpty()) room += stack.getMaxStackSize();
				else if (ItemStack.isSameItemSameComponents(slot, stack)) room += Math.max(0, slot.getMaxStackSize() - slot.getCount());
			}
			if (room < offer.count) return "Make room in your inventory first.";
			p.getInventory().add(stack);
			CloverProgressionData.setYul(p, wallet - offer.price);
			// Sales raise the budget, summed in long and capped at Integer.MAX_VALUE.
			data.putInt("MerchantBudget", (int) Math.min(Integer.MAX_VALUE, (long) budget + offer.price));
			CloverEarnedTitles.purchase(p, data.getInt("MerchantKind") == 2, offer.item);
		}
		// One stock is used in either direction. At zero the row reports sold out but stays
		// listed.
		stock[row]--;
		data.putIntArray("MerchantStock", stock);
		// Broadcasts the inventory change, then syncs progression data so the client sees the new
		// wallet.
		p.getInventory().setChanged();
		p.inventoryMenu.broadcastChanges();
		CloverProgressionServerHandler.sync(p);
		p.serverLevel().playSound(null, m.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1, 1);
		return offer.buys ? "Sold for " + offer.price + " Yul." : "Purchased for " + offer.price + " Yul.";
	}

	/**
	 * Builds the JSON the client shows: header fields, then one object per row with a valid id.
	 * Skipped rows keep their numbers, because the row number is what action receives back.
	 */
	public static String snapshot(final ServerPlayer p, final WanderingMerchantEntity m, final String message) {
		prepare(m);
		JsonObject root = new JsonObject();
		CompoundTag data = m.getPersistentData();
		root.addProperty("blackMarket", m.getPersistentData().getInt("MerchantKind") == 2);
		root.addProperty("entity", m.getId());
		root.addProperty("name", m.getName().getString());
		root.addProperty("wallet", CloverProgressionData.yul(p));
		root.addProperty("budget", data.getInt("MerchantBudget"));
		root.addProperty("message", message);
		JsonArray offers = new JsonArray();
		int[] ids = data.getIntArray("MerchantOffers"), stock = data.getIntArray("MerchantStock");
		for (int i = 0; i < Math.min(ids.length, stock.length); i++) {
			if (ids[i] < 0 || ids[i] >= CATALOG.size()) continue;
			Offer offer = CATALOG.get(ids[i]);
			JsonObject row = new JsonObject();
			row.addProperty("row", i);
			row.addProperty("item", BuiltInRegistries.ITEM.getKey(offer.item).toString());
			row.addProperty("name", offer.item.getDescription().getString());
			row.addProperty("count", offer.count);
			row.addProperty("price", offer.price);
			row.addProperty("buys", offer.buys);
			row.addProperty("stock", stock[i]);
			// Labels take the first match in this order: rolled-item buys, ids 67-69, row 7, any
			// black market row, then ids 24-29.
			row.addProperty("special", offer.buys && acceptsLootRoll(new ItemStack(offer.item)) ? "Any roll accepted" : ids[i] >= 67 && ids[i] <= 69 ? "Lucky upgrade" : i == 7 ? "Rare deal" : data.getInt("MerchantKind") == 2 ? "Black market" : ids[i] >= 24 && ids[i] < 30 ? "Rare deal" : "");
			// offerStack rolls and caches any row not yet cached.
			row.addProperty("stack", offerStack(m, i).save(m.registryAccess()).toString());
			offers.add(row);
		}
		root.add("offers", offers);
		return root.toString();
	}

	/**
	 * Sends one player a snapshot; open is set only when the window first opens.
	 */
	private static void sync(final ServerPlayer p, final WanderingMerchantEntity m, final boolean open, final String message) {
		PacketDistributor.sendToPlayer(p, new CloverMerchantPayload(snapshot(p, m, message), open, false));
	}

	/**
	 * Hits from the merchant itself or from another merchant are ignored.
	 */
	public static void attacked(final WanderingMerchantEntity m, final LivingEntity attacker) {
		if (attacker == m || attacker instanceof WanderingMerchantEntity) return;
		if (m.isGuard()) m.setTarget(attacker);
		// Guards within 20 blocks join in if they serve this merchant or share its leader, so
		// hitting any caravan member rallies the guards.
		for (WanderingMerchantEntity guard : m.level().getEntitiesOfClass(WanderingMerchantEntity.class, m.getBoundingBox().inflate(20), WanderingMerchantEntity::isGuard))
			if (leader(guard) == m || (leader(m) != null && leader(guard) == leader(m))) guard.setTarget(attacker);
		// Ends every session open on this merchant.
		SESSIONS.entrySet().removeIf(e -> e.getValue().merchant.equals(m.getUUID()));
	}

	public static void tick(final WanderingMerchantEntity m) {
		if (m.isGuard()) {
			WanderingMerchantEntity leader = leader(m);
			LivingEntity target = m.getTarget();
			// Guards drop a target that is dead, more than 24 blocks (576 squared) from the
			// leader, or a creative or spectator player. They drop any target once leaderless.
			if (target != null && (!target.isAlive() || leader == null || target.distanceToSqr(leader) > 576 || target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
				m.setTarget(null);
				m.setLastHurtByMob(null);
				m.getNavigation().stop();
			}
			// Every 40 ticks, an idle guard with a leader takes the first monster within 12 blocks
			// of the leader that targets the leader or this guard.
			if (leader != null && m.tickCount % 40 == 0 && m.getTarget() == null) {
				List<Monster> hostiles = m.level().getEntitiesOfClass(Monster.class, leader.getBoundingBox().inflate(12),
						hostile -> hostile.getTarget() == leader || hostile.getTarget() == m);
				if (!hostiles.isEmpty()) m.setTarget(hostiles.getFirst());
			}
		} else prepare(m);
		CompoundTag data = m.getPersistentData();
		// Only naturally spawned members age. After 48,000 ticks they are removed unless trading
		// or with a player within 32 blocks.
		if (!data.getBoolean("MerchantNatural")) return;
		int age = data.getInt("MerchantAge") + 1;
		data.putInt("MerchantAge", age);
		if (age > 48_000 && !trading(m) && m.level().getNearestPlayer(m, 32) == null) m.discard();
	}

	@SubscribeEvent
	public static void spawn(final ServerTickEvent.Post event) {
		if (event.getServer().getTickCount() % 6_000 != 0) return;
		ServerLevel level = event.getServer().overworld();
		// Runs every 6,000 server ticks in the overworld, by day with mob spawning on, and then 1
		// time in 4.
		if (!level.isDay() || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING) || level.random.nextInt(4) != 0) return;
		List<ServerPlayer> players = level.players().stream().filter(p -> !p.isSpectator()).toList();
		if (players.isEmpty()) return;
		ServerPlayer player = players.get(level.random.nextInt(players.size()));
		// No spawn if a merchant is already within 160 blocks of the chosen player.
		if (!level.getEntitiesOfClass(WanderingMerchantEntity.class, player.getBoundingBox().inflate(160)).isEmpty()) return;
		// Up to 12 tries, each at a random angle 40-64 blocks away, in a loaded chunk, on the top
		// non-leaf surface. The first safe spot gets the group.
		for (int i = 0; i < 12; i++) {
			double angle = level.random.nextDouble() * Math.PI * 2;
			int distance = 40 + level.random.nextInt(25);
			int x = player.getBlockX() + (int) (Math.cos(angle) * distance), z = player.getBlockZ() + (int) (Math.sin(angle) * distance);
			if (!level.hasChunk(x >> 4, z >> 4)) continue;
			BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
			if (!safe(level, pos)) continue;
			// Roll 0-99: below 60 spawns a lone merchant, 60-89 adds two guards, and 90 or more
			// also adds a second merchant unless the first is black market.
			spawnGroup(level, pos, level.random.nextInt(100));
			return;
		}
	}

	/**
	 * Needs no nearby hot spring, a spot inside the border, a sturdy floor top, no fluid, and air
	 * at the spot and above.
	 */
	private static boolean safe(final ServerLevel level, final BlockPos pos) {
		return !CloverYultimVolcanoServerHandler.nearHotSpring(Vec3.atCenterOf(pos)) && level.getWorldBorder().isWithinBounds(pos) && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
				&& level.getFluidState(pos).isEmpty() && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
	}

	/**
	 * Spawns the named kind 4 blocks ahead of the player at the first safe height. Returns the
	 * number of entities spawned, or 0.
	 */
	public static int spawnCommand(final CommandSourceStack source, final String kind) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.serverLevel();
		// Looking straight up or down leaves a near-zero horizontal vector, so facing falls back
		// to +Z.
		Vec3 facing = player.getLookAngle().multiply(1, 0, 1).normalize();
		if (facing.lengthSqr() < 0.01) facing = new Vec3(0, 0, 1);
		BlockPos wanted = BlockPos.containing(player.position().add(facing.scale(4)));
		// Try the target height first, then alternate one block up and down.
		for (int offset = 0; offset <= 8; offset++) {
			// Offsets 0 to 8 give dy 0, 1, -1, 2, -2, 3, -3, 4, -4.
			int dy = offset == 0 ? 0 : (offset + 1) / 2 * (offset % 2 == 1 ? 1 : -1);
			BlockPos pos = wanted.offset(0, dy, 0);
			if (!safe(level, pos)) continue;
			// caravan uses roll 95 and kind -1, so prepare draws the leader's kind. black_market,
			// supply and any other text give a single merchant of kind 2, 0 or 1. An empty result
			// tries the next height.
			List<WanderingMerchantEntity> group = kind.equals("caravan") ? spawnGroup(level, pos, 95, -1)
					: java.util.Optional.ofNullable(create(level, pos, false, null, kind.equals("black_market") ? 2 : kind.equals("supply") ? 0 : 1)).map(List::of).orElseGet(List::of);
			if (group.isEmpty()) continue;
			// Command spawns are exempt from ageing in tick.
			for (WanderingMerchantEntity member : group) member.getPersistentData().putBoolean("MerchantNatural", false);
			source.sendSuccess(() -> Component.literal("Spawned " + kind + " merchant" + (group.size() > 1 ? " group (" + group.size() + " members)" : "") + "."), true);
			return group.size();
		}
		source.sendFailure(Component.literal("No safe space in front of you. Stand near open, solid ground."));
		return 0;
	}

	public static List<WanderingMerchantEntity> spawnGroup(final ServerLevel level, final BlockPos pos, final int roll) {
		return spawnGroup(level, pos, roll, randomMerchantKind(level.random));
	}

	private static List<WanderingMerchantEntity> spawnGroup(final ServerLevel level, final BlockPos pos, final int roll, final int kind) {
		ArrayList<WanderingMerchantEntity> result = new ArrayList<>();
		WanderingMerchantEntity merchant = create(level, pos, false, null, kind);
		if (merchant == null) return result;
		result.add(merchant);
		// Guards go 2 blocks to either side and 2 forward, at surface height, and are skipped
		// where the spot is unsafe.
		if (roll >= 60) for (int i = 0; i < 2; i++) {
			BlockPos place = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.offset(i == 0 ? -2 : 2, 0, 2));
			if (safe(level, place)) {
				WanderingMerchantEntity guard = create(level, place, true, merchant, 0);
				if (guard != null) result.add(guard);
			}
		}
		// The second merchant takes the other ordinary kind (1 - 0 = 1, 1 - 1 = 0) and links back
		// through CaravanLeader.
		if (roll >= 90 && merchant.getPersistentData().getInt("MerchantKind") != 2) {
			BlockPos place = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.offset(0, 0, -3));
			if (safe(level, place)) {
				WanderingMerchantEntity second = create(level, place, false, null, 1 - merchant.getPersistentData().getInt("MerchantKind"));
				if (second != null) {
					second.getPersistentData().putUUID("CaravanLeader", merchant.getUUID());
					result.add(second);
				}
			}
		}
		return result;
	}

	/**
	 * Places one merchant centred on pos. Returns null if the type creates nothing, the spot
	 * collides or the level rejects the entity.
	 */
	private static WanderingMerchantEntity create(final ServerLevel level, final BlockPos pos, final boolean guard, final WanderingMerchantEntity leader, final int kind) {
		WanderingMerchantEntity m = IxnetixModEntities.WANDERING_MERCHANT.get().create(level);
		if (m == null) return null;
		m.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
		if (!level.noCollision(m)) return null;
		CompoundTag data = m.getPersistentData();
		data.putBoolean("MerchantNatural", true);
		// Guards get a leader link, a sword and 60 health, but no kind and no prepare.
		if (guard) {
			data.putUUID("MerchantLeader", leader.getUUID());
			m.setCustomName(Component.literal("Caravan Guard"));
			m.setCustomNameVisible(true);
			m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
			m.setDropChance(EquipmentSlot.MAINHAND, 0);
			m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60);
			m.setHealth(60);
		} else {
			// A negative kind leaves MerchantKind unset, so prepare draws one before the entity is
			// added.
			if (kind >= 0) data.putInt("MerchantKind", kind);
			prepare(m);
		}
		if (!level.addFreshEntity(m)) return null;
		return m;
	}

	@SubscribeEvent
	public static void stop(final ServerStoppingEvent ignored) {
		SESSIONS.clear();
		LAST_TRADE.clear();
	}

	@SubscribeEvent
	public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
		SESSIONS.remove(event.getEntity().getUUID());
		LAST_TRADE.remove(event.getEntity().getUUID());
	}

	/**
	 * One catalog row: the item and count per trade, the Yul price, buys true when the player
	 * sells, and the stock a merchant's row starts with.
	 */
	public record Offer(Item item, int count, int price, boolean buys, int stock) {}
}
