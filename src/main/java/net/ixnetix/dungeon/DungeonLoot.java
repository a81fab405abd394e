/*
 * Places and fills reward containers in generated dungeons and tracks each player's progress
 * through each dungeon run. At generation time placeRewards picks chests, barrels or new seats in
 * each piece and tags them through mark with a loot table name and a per-position seed. initialize
 * later reads those same tag keys to fill a container, or, for the "personal" table, leaves it
 * empty and flags it so that right-clicks are routed to claim. register stores a run's room boxes
 * in the level's saved data under the instance id, and the once-a-second tick adds each player's
 * time and visited rooms to it. claim rolls a personal reward from the run seed and the player's
 * UUID, checks that it fits the inventory, and only then records the claim.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.CloverMarketItemData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.progression.CloverAdvancements;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Natural dungeon caches, personal vault rewards, and per-player claim persistence. */
@EventBusSubscriber(modid = "ixnetix")
public final class DungeonLoot {
	/**
	 * Key written into the marker tag by mark and read by initialize. It is also the boolean flag
	 * in a block entity's persistent data that makes interact and claim treat the container as a
	 * personal vault.
	 */
	public static final String MARKER = "ixnetix_dungeon_reward";
	/** Scales player luck down to the loot table luck value, capped at 5. */
	public static double effectiveLuck(double value) {
		// Non-finite input gives 0, negatives clamp to 0, and the rest is scaled by a tenth.
		// Example: luck 30 gives 3, while luck 80 gives 8, which is capped to 5. roll runs its
		// luck argument through this, so callers pass raw luck.
		return Double.isFinite(value) ? Math.min(5, Math.max(0, value) * 0.1) : 0;
	}

	/**
	 * Opening any chest-style menu while standing inside an instance's vault box counts only while
	 * the instance has no deadline (negative) or still has time left.
	 */
	@SubscribeEvent public static void vaultContainer(PlayerContainerEvent.Open event) { if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getContainer() instanceof ChestMenu)) return; DungeonCollapse.Instance inst = DungeonCollapse.instanceAt(player.serverLevel(), player.position()); if (inst != null && inst.vault.contains(player.position()) && (inst.deadline < 0 || inst.remaining(player.serverLevel().getGameTime()) > 0)) DungeonRewards.qualify(player); }

	/**
	 * Per-player state within one run. ticks is capped at 1200 by tick, and rooms holds indices
	 * into Run.rooms. specialReward stays -1 until claim rolls it once, and afterwards bit 1 marks
	 * anti-magic and bits 2, 4, 8 and 16 mark the four scrolls.
	 */
	public static class Progress {
		public int ticks; public final Set<Integer> rooms = new HashSet<>();
		public boolean claimed, mars, vault, escaped; public boolean eligible() { return true; }
		public int rewardTier;
		public int specialReward = -1;
	}
	/**
	 * One dungeon instance: the layout seed used for reward rolls, the world-space room boxes
	 * whose list positions are the indices stored in Progress.rooms, and progress keyed by player
	 * UUID.
	 */
	public static class Run {
		public long seed; public final List<AABB> rooms = new ArrayList<>();
		public final Map<UUID, Progress> players = new HashMap<>();
	}
	/**
	 * Level-wide saved data holding every registered run, keyed by the instance id that
	 * DungeonCollapse reports. Every mutation must call setDirty or it is not written out.
	 */
	public static class Data extends SavedData {
		public final Map<Long, Run> runs = new HashMap<>();
		/**
		 * Loads from or creates the "ixnetix_dungeon_loot" entry in the level's data storage, so
		 * all callers on one level share a single instance.
		 */
		public static Data get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(new Factory<>(Data::new, (tag, p) -> load(tag), null), "ixnetix_dungeon_loot"); }
		public static Data load(CompoundTag tag) {
			// List type 10 is compound tags. Each run entry carries its id, seed, rooms and
			// players.
			Data data = new Data(); ListTag runs = tag.getList("runs", 10);
			for (int i = 0; i < runs.size(); i++) { CompoundTag r = runs.getCompound(i); Run run = new Run(); run.seed = r.getLong("seed");
				// Type 11 is int arrays. Any entry without exactly six values is skipped rather
				// than producing a malformed box.
				ListTag rooms = r.getList("rooms", 11); for (int j = 0; j < rooms.size(); j++) { int[] b = rooms.getIntArray(j); if (b.length == 6) run.rooms.add(new AABB(b[0], b[1], b[2], b[3], b[4], b[5])); }
				// A player entry without specialReward loads as -1, so its special roll happens on
				// the next claim. The vault field is stored under the key "vaultReward".
				ListTag players = r.getList("players", 10); for (int j = 0; j < players.size(); j++) { CompoundTag p = players.getCompound(j); Progress pr = new Progress(); pr.ticks = p.getInt("ticks"); pr.claimed = p.getBoolean("claimed"); pr.mars = p.getBoolean("mars"); pr.vault = p.getBoolean("vaultReward"); pr.escaped = p.getBoolean("escaped"); pr.rewardTier = p.getInt("rewardTier"); pr.specialReward = p.contains("specialReward") ? p.getInt("specialReward") : -1; for (int v : p.getIntArray("rooms")) pr.rooms.add(v); run.players.put(p.getUUID("uuid"), pr); }
				data.runs.put(r.getLong("id"), run); } return data; }
		@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			// Box corners are written as truncated ints. This round-trips exactly for the
			// whole-block boxes built by register.
			ListTag list = new ListTag(); for (Map.Entry<Long, Run> entry : runs.entrySet()) { CompoundTag r = new CompoundTag(); Run run = entry.getValue(); r.putLong("id", entry.getKey()); r.putLong("seed", run.seed); ListTag rooms = new ListTag(); for (AABB b : run.rooms) rooms.add(new IntArrayTag(new int[] { (int) b.minX, (int) b.minY, (int) b.minZ, (int) b.maxX, (int) b.maxY, (int) b.maxZ })); r.put("rooms", rooms);
				ListTag players = new ListTag(); for (Map.Entry<UUID, Progress> p : run.players.entrySet()) { CompoundTag c = new CompoundTag(); c.putUUID("uuid", p.getKey()); c.putInt("ticks", p.getValue().ticks); c.putBoolean("claimed", p.getValue().claimed); c.putBoolean("mars", p.getValue().mars); c.putBoolean("vaultReward", p.getValue().vault); c.putBoolean("escaped", p.getValue().escaped); c.putInt("rewardTier", p.getValue().rewardTier); c.putInt("specialReward", p.getValue().specialReward); c.putIntArray("rooms", p.getValue().rooms.stream().mapToInt(Integer::intValue).toArray()); players.add(c); } r.put("players", players); list.add(r); } tag.put("runs", list); return tag; }
	}
	/**
	 * Each room piece except the treasure vault becomes a box shifted by the origin in X and Z
	 * only, with Y kept as is. Its max corner gets +1 so the inclusive block range covers whole
	 * blocks. Example: x0=0, x1=4 at origin x=100 gives 100 to 105. Reusing an id replaces the
	 * earlier run and its progress.
	 */
	public static void register(ServerLevel level, long id, BlockPos origin, DungeonLayout.Plan plan) { Run run = new Run(); run.seed = plan.seed(); for (DungeonLayout.Piece piece : plan.pieces()) if (piece.spec().room() && !piece.spec().id().equals("treasure_vault")) { DungeonLayout.Box b = piece.box(); run.rooms.add(new AABB(b.x0() + origin.getX(), b.y0(), b.z0() + origin.getZ(), b.x1() + origin.getX() + 1, b.y1() + 1, b.z1() + origin.getZ() + 1)); } Data data = Data.get(level); data.runs.put(id, run); data.setDirty(); }
	/**
	 * Runs only on the dungeon dimension and only on game times divisible by 20, so each pass adds
	 * 20 ticks. The 1200 cap is reached after 60 such passes. Dead players, spectators, players
	 * outside an instance, expired instances and unregistered runs are skipped.
	 */
	@SubscribeEvent public static void tick(ServerTickEvent.Post event) { ServerLevel level = event.getServer().getLevel(CloverDungeon.DIMENSION); if (level == null || level.getGameTime() % 20 != 0) return; Data data = Data.get(level); for (ServerPlayer player : level.players()) { if (!player.isAlive() || player.isSpectator()) continue; DungeonCollapse.Instance inst = DungeonCollapse.instanceAt(level, player.position()); if (inst == null || inst.deadline >= 0 && inst.remaining(level.getGameTime()) == 0) continue; Run run = data.runs.get(inst.id); if (run == null) continue; Progress p = run.players.computeIfAbsent(player.getUUID(), u -> new Progress()); p.ticks = Math.min(1200, p.ticks + 20); for (int i = 0; i < run.rooms.size(); i++) if (run.rooms.get(i).contains(player.position())) p.rooms.add(i); DungeonRewards.visit(player, inst, p); data.setDirty(); } }

	/**
	 * Same as the full overload with zero luck.
	 */
	public static List<ItemStack> roll(ServerLevel level, BlockPos pos, String table, long seed) { return roll(level, pos, table, seed, 0D); }
	/**
	 * Rolls the loot table ixnetix:dungeon/<table> with the chest parameter set, using pos's block
	 * centre as the origin. Fixing the random seed makes the same seed, table and luck give the
	 * same stacks, which claim relies on for retries. Oversized stacks are split, and each stack
	 * then gets CloverMarketItemData.ensureRolled with its own Random derived from the seed.
	 */
	public static List<ItemStack> roll(ServerLevel level, BlockPos pos, String table, long seed, double effectiveLuck) {
		ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("ixnetix", "dungeon/" + table));
		LootTable loot = level.getServer().reloadableRegistries().getLootTable(key);
		LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).withLuck((float) effectiveLuck(effectiveLuck)).create(LootContextParamSets.CHEST);
		LootContext ctx = new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty()); List<ItemStack> out = new ArrayList<>(); loot.getRandomItemsRaw(ctx, LootTable.createStackSplitter(level, out::add)); Random r = new Random(seed ^ 0xBDCA771); for (ItemStack stack : out) CloverMarketItemData.ensureRolled(stack, 2, r); return out;
	}
	/**
	 * Same as the full overload with zero luck.
	 */
	public static void initialize(ServerLevel level, BlockPos pos, BlockEntity tile, CompoundTag marker) { initialize(level, pos, tile, marker, 0D); }
	/**
	 * Does nothing unless the tag names a table and the block entity is a Container. The contents
	 * are always cleared first. A personal container stays empty and is only flagged. Otherwise
	 * rewards go into slots shuffled with the same seed as the roll, and any rewards beyond the
	 * slot count are dropped. DungeonVault.addKey runs last, after the rewards are placed.
	 */
	public static void initialize(ServerLevel level, BlockPos pos, BlockEntity tile, CompoundTag marker, double effectiveLuck) { if (!marker.contains(MARKER) || !(tile instanceof Container c)) return; String table = marker.getString(MARKER); c.clearContent(); if (table.equals("personal")) { tile.getPersistentData().putBoolean(MARKER, true); return; } List<ItemStack> rewards = roll(level, pos, table, marker.getLong("DungeonLootSeed"), effectiveLuck); List<Integer> slots = new ArrayList<>(); for (int i = 0; i < c.getContainerSize(); i++) slots.add(i); Collections.shuffle(slots, new Random(marker.getLong("DungeonLootSeed"))); for (int i = 0; i < Math.min(slots.size(), rewards.size()); i++) c.setItem(slots.get(i), rewards.get(i)); DungeonVault.addKey(c, pos, marker); tile.setChanged(); }
	/**
	 * Any right-click on a flagged block entity is cancelled with a SUCCESS result, so the
	 * container never opens. Only the server-side player goes on to claim.
	 */
	@SubscribeEvent public static void interact(PlayerInteractEvent.RightClickBlock event) { BlockEntity be = event.getLevel().getBlockEntity(event.getPos()); if (be == null || !be.getPersistentData().getBoolean(MARKER)) return; event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); if (event.getEntity() instanceof ServerPlayer player) claim(player, event.getPos()); }
	/**
	 * Refuses spectators, players more than 8 blocks away (squared distance over 64), unflagged
	 * blocks, players outside a live instance and runs that were never registered. A second claim
	 * only shows a message.
	 */
	public static boolean claim(ServerPlayer player, BlockPos pos) { ServerLevel level = player.serverLevel(); if (player.isSpectator() || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64) return false; BlockEntity be = level.getBlockEntity(pos); if (be == null || !be.getPersistentData().getBoolean(MARKER)) return false; DungeonCollapse.Instance inst = DungeonCollapse.instanceAt(level, player.position()); if (inst == null || inst.deadline >= 0 && inst.remaining(level.getGameTime()) == 0) return false; Data data = Data.get(level); Run run = data.runs.get(inst.id); if (run == null) return false; Progress p = run.players.computeIfAbsent(player.getUUID(), u -> new Progress()); if (p.claimed) { player.displayClientMessage(Component.literal("You have already claimed your reward from this dungeon."), true); return false; }
		// The seed depends only on the run and the player, so a retried claim rolls the same reward. Preview all items before changing claim state.
		long seed = run.seed ^ player.getUUID().getMostSignificantBits() ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 17); List<ItemStack> reward = roll(level, pos, "personal", seed, player.getAttributeValue(Attributes.LUCK)); if (p.specialReward < 0) { p.specialReward = rollSpecial(player, seed); data.setDirty(); }
		// The anti-magic bit adds the item only while CloverAntiMagicTree.hasSword(player, 1) is
		// false, and this check is repeated on every claim attempt rather than stored.
		boolean antiMagicAward = (p.specialReward & 1) != 0 && !CloverAntiMagicTree.hasSword(player, 1); if (antiMagicAward) reward.add(new ItemStack(IxnetixModItems.DEMON_DWELLER.get()));
		// Bits 2, 4, 8 and 16 line up with the spirit order in rollSpecial (SYLPH, SALAMANDER,
		// UNDINE, GNOME), giving wind, fire, water and earth scrolls.
		if ((p.specialReward & 2) != 0) reward.add(new ItemStack(IxnetixModItems.WIND_SCROLL.get())); if ((p.specialReward & 4) != 0) reward.add(new ItemStack(IxnetixModItems.FIRE_SCROLL.get())); if ((p.specialReward & 8) != 0) reward.add(new ItemStack(IxnetixModItems.WATER_SCROLL.get())); if ((p.specialReward & 16) != 0) reward.add(new ItemStack(IxnetixModItems.EARTH_SCROLL.get()));
		// Simulates the insert on copies of the 36 main inventory slots. If anything is left over,
		// it returns before claimed is set, so a later attempt can claim the same roll.
		SimpleContainer probe = new SimpleContainer(36); for (int i = 0; i < 36; i++) probe.setItem(i, player.getInventory().getItem(i).copy()); for (ItemStack stack : reward) if (!probe.addItem(stack.copy()).isEmpty()) { player.displayClientMessage(Component.literal("Make room in your inventory, then claim again. Your reward is saved."), true); return false; }
		// State changes happen only after the probe passes. A stack that still fails to enter the
		// real inventory is dropped at the player.
		p.claimed = true; CloverAdvancements.award(player, "take_what_you_can_carry"); player.getPersistentData().putBoolean("adv_dungeon_chest", true); data.setDirty(); DungeonRewards.qualify(player); if (antiMagicAward) CloverSpellDiscoveryData.unlockSpell(player, CloverMagicData.findMagicType("anti_magic"), 1); for (ItemStack stack : reward) if (!player.getInventory().add(stack)) player.drop(stack, false); player.sendSystemMessage(Component.literal("Personal vault reward claimed! Escape before the dungeon collapses.")); return true; }
	/**
	 * A player who has already unlocked anti_magic gets only bit 1. Otherwise, for each of the
	 * four spirits, the best tier among compatible unlocked spells is 100 with a four-leaf
	 * grimoire and 1 without. That tier divided by 400 (0.25 or 0.0025) is the base chance passed
	 * to acquisitionChance, and a success sets bit 2<<i. Each spirit uses its own Random derived
	 * from the seed and its index, so the result is reproducible.
	 */
	public static int rollSpecial(ServerPlayer player, long seed) { long unlocked = CloverMagicServerHandler.getUnlockedMagicMask(player); int anti = CloverMagicData.findMagicType("anti_magic"); if (CloverMagicData.isUnlocked(unlocked, anti)) return 1; int mask = 0; CloverSpiritData.Spirit[] spirits = {CloverSpiritData.Spirit.SYLPH, CloverSpiritData.Spirit.SALAMANDER, CloverSpiritData.Spirit.UNDINE, CloverSpiritData.Spirit.GNOME}; for (int i = 0; i < spirits.length; i++) { int bestTier = 0; for (int spell = 0; spell < CloverMagicData.magicTypeCount(); spell++) if (CloverMagicData.isUnlocked(unlocked, spell) && spirits[i].compatible(CloverMagicData.magicId(spell))) bestTier = Math.max(bestTier, CloverGrimoireSlotHandler.hasFourLeafGrimoire(player, spell) ? 100 : 1); if (bestTier > 0 && new Random(seed ^ 0x53594C50484CL ^ i * 0x9E3779B97F4A7C15L).nextDouble() < CloverSpiritServerHandler.acquisitionChance(player, bestTier / 400D)) mask |= 2 << i; } return mask; }

	/**
	 * Mutates the edit map in place and uses one Random from the plan seed, so the same plan
	 * always yields the same placements. secondary counts containers placed in non-room pieces and
	 * stops at 6.
	 */
	public static void placeRewards(Map<BlockPos, DungeonBuild.Edit> placed, DungeonLayout.Plan plan) {
		Random random = new Random(plan.seed() ^ 0x1007BEEFL); int secondary = 0;
		// Every existing chest and barrel starts out as a low-tier cache.
		for (DungeonBuild.Edit edit : new ArrayList<>(placed.values())) if (edit.state().is(Blocks.CHEST) || edit.state().is(Blocks.BARREL)) mark(placed, edit.pos(), "cache", plan.seed());
		// Pieces are handled in plan order. This order matters because the cache roll and the
		// container picks all draw from the shared Random.
		for (DungeonLayout.Piece piece : plan.pieces()) {
			// Piece 0 and the arrival piece never get rewards.
			if (piece.index() == 0 || piece.index() == plan.arrivalPiece()) continue; boolean vault = piece.spec().id().equals("treasure_vault");
			// A non-room piece is considered only if its index is past the hub's port count, fewer
			// than 6 extra caches exist and a 1-in-7 roll passes. The roll is drawn only when the
			// first two checks pass.
			boolean room = piece.spec().room(); if (!room && (piece.index() <= DungeonLayout.HUB.ports().size() || secondary >= 6 || random.nextInt(7) != 0)) continue;
			// Inverted halls mirror the placement, seating new containers below a block rather
			// than on top of it.
			boolean inverted = piece.spec().id().equals("inverted_hall"); DungeonLayout.Box box = piece.box(); List<BlockPos> chests = new ArrayList<>(); List<BlockPos> slots = new ArrayList<>();
			// Only edits inside the piece's inclusive box count.
			for (DungeonBuild.Edit edit : new ArrayList<>(placed.values())) { BlockPos pos = edit.pos(); if (pos.getX() < box.x0() || pos.getX() > box.x1() || pos.getY() < box.y0() || pos.getY() > box.y1() || pos.getZ() < box.z0() || pos.getZ() > box.z1()) continue;
				// Existing containers are gathered separately and never serve as a seat base.
				if (edit.state().is(Blocks.CHEST) || edit.state().is(Blocks.BARREL)) { chests.add(pos); continue; }
				// A candidate seat is the space directly above a placed block, or below it in
				// inverted halls.
				BlockPos seat = inverted ? pos.below() : pos.above();
				// The seat must lie within one block of the floor level of some port of the piece.
				boolean supported = piece.spec().ports().stream().anyMatch(port -> Math.abs(piece.world(port.pos()).getY() + (inverted ? port.height() - 1 : 0) - seat.getY()) <= 1);
				// Besides port-floor support, a seat must lie below y1-2 and be free, with the
				// block beyond it also free. Its base must be a full collision block, it must be
				// at least 4 blocks from the arrival point (squared distance 16), and no port may
				// be within 6 blocks (squared distance 36).
				if (seat.getY() < box.y1() - 2 && supported && !placed.containsKey(seat) && !placed.containsKey(inverted ? seat.below() : seat.above())
						&& edit.state().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, pos) && seat.distSqr(plan.arrival()) >= 16
						&& piece.spec().ports().stream().noneMatch(port -> piece.world(port.pos()).distSqr(seat) < 36)
						// At least three horizontal neighbours must be open with a floor beneath them.
						&& Direction.Plane.HORIZONTAL.stream().filter(direction -> { BlockPos open = seat.relative(direction); return !placed.containsKey(open) && !placed.containsKey(inverted ? open.below() : open.above()) && placed.containsKey(inverted ? open.above() : open.below()); }).count() >= 3) slots.add(seat);
			}
			// Sorting by packed position first removes the map's iteration order, so the seeded
			// shuffle and the random container pick are reproducible.
			chests.sort(Comparator.comparingLong(BlockPos::asLong)); slots.sort(Comparator.comparingLong(BlockPos::asLong)); Collections.shuffle(slots, random);
			// Every container in the vault is marked. Index 1 is personal, even indices get
			// vault_supplies and the other odd ones get vault_gear; for four chests that gives
			// supplies, personal, supplies, gear. Vault pieces never count toward secondary.
			if (vault) { for (int i = 0; i < chests.size(); i++) mark(placed, chests.get(i), i == 1 ? "personal" : (i % 2 == 0 ? "vault_supplies" : "vault_gear"), plan.seed()); continue; }
			// Parkour and maze rooms give "challenge", other rooms give "room" and non-room pieces
			// give "cache". A challenge's distance sort replaces the shuffle. Only a new container
			// placed on a seat increments secondary, and only for a non-room piece.
			String stakes = room ? ((piece.spec().id().equals("parkour") || piece.spec().id().equals("maze_room")) ? "challenge" : "room") : "cache";
			// Challenge prizes go at the spot farthest from the piece's first port.
			if (stakes.equals("challenge")) slots.sort(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(piece.port(0).pos())).reversed());
			// Prefer an existing container over placing a new one.
			if (!chests.isEmpty()) { mark(placed, chests.get(random.nextInt(chests.size())), stakes, plan.seed()); if (!room) secondary++; }
			else if (!slots.isEmpty()) { BlockPos pos = slots.getFirst(); placed.put(pos, new DungeonBuild.Edit(pos, inverted ? Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.DOWN) : Blocks.CHEST.defaultBlockState(), null, false)); mark(placed, pos, stakes, plan.seed()); if (!room) secondary++; }
		}
	}
	/**
	 * Requires an edit already at pos and keeps its block state. XORing the seed with the packed
	 * position gives each container its own reproducible roll. The display name follows the table:
	 * personal, vault_*, challenge, and everything else.
	 */
	private static void mark(Map<BlockPos, DungeonBuild.Edit> placed, BlockPos pos, String table, long seed) { DungeonBuild.Edit old = placed.get(pos); CompoundTag data = new CompoundTag(); data.putString(MARKER, table); data.putLong("DungeonLootSeed", seed ^ pos.asLong()); data.putString("CustomName", Component.Serializer.toJson(Component.literal(table.equals("personal") ? "Personal Vault Reward" : table.startsWith("vault") ? "Vault Treasure" : table.equals("challenge") ? "Explorer's Cache" : "Dungeon Supplies"), RegistryAccess.EMPTY)); placed.put(pos, new DungeonBuild.Edit(pos, old.state(), data, false)); }
}
