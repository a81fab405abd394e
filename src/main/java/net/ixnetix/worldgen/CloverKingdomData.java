/*
 * Keeps rectangular kingdom territories and, for each player UUID, the set of location ids that
 * player has found, stored as one SavedData entry on the overworld. get fetches or creates that
 * shared instance. territoryAt answers lookups against the boxes, and discover records finds,
 * marking the data dirty only when something new is added. load rebuilds territories from NBT,
 * falling back to DEFAULTS when none are valid or the stored layout version is below 2, and save
 * writes version 2 back.
 */
package net.ixnetix.worldgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent territory boundaries and per-player discoveries. */
public final class CloverKingdomData extends SavedData {
	/**
	 * The box includes its minimum and excludes its maximum on both axes; nearestX and nearestZ
	 * clamp into the last inside column, so nearestX(3000) on the clover box gives 2499.
	 */
	public record Territory(String id, String name, int minX, int minZ, int maxX, int maxZ, int color) {
		public boolean contains(double x, double z) { return x >= minX && x < maxX && z >= minZ && z < maxZ; }
		public int nearestX(int x) { return Math.clamp(x, minX, maxX - 1); }
		public int nearestZ(int z) { return Math.clamp(z, minZ, maxZ - 1); }
	}

	/**
	 * Four non-overlapping boxes separated by 500-block gaps, so territoryAt returns null between
	 * kingdoms as well as beyond them.
	 */
	public static final List<Territory> DEFAULTS = List.of(
			new Territory("clover", "Clover Kingdom", -2500, -2500, 2500, 2500, 0xFF699952),
			new Territory("spade", "Spade Kingdom", -2500, -8000, 2500, -3000, 0xFF7796B4),
			new Territory("heart", "Heart Kingdom", -8000, -2500, -3000, 2500, 0xFF5BABA3),
			new Territory("diamond", "Diamond Kingdom", 3000, -2500, 8000, 2500, 0xFFB99459));
	private static final Factory<CloverKingdomData> FACTORY = new Factory<>(CloverKingdomData::new, CloverKingdomData::load, null);

	private List<Territory> territories = DEFAULTS;
	private final Map<UUID, Set<String>> discoveries = new HashMap<>();

	/**
	 * New instances are marked dirty so they are written at the next save; load also goes through
	 * this constructor, so loaded data is always written again.
	 */
	public CloverKingdomData() { setDirty(); }
	public static CloverKingdomData get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "ixnetix_kingdoms"); }
	public List<Territory> territories() { return territories; }
	/**
	 * The first box that contains the point wins; returns null when none does.
	 */
	public Territory territoryAt(double x, double z) { for (var territory : territories) if (territory.contains(x, z)) return territory; return null; }
	public boolean discovered(UUID player, String location) { return discoveries.getOrDefault(player, Set.of()).contains(location); }
	public void discover(UUID player, String location) { if (discoveries.computeIfAbsent(player, id -> new HashSet<>()).add(location)) setDirty(); }

	public static CloverKingdomData load(CompoundTag tag, HolderLookup.Provider provider) {
		// Type 10 is the NBT compound tag, so only compound entries are read.
		var data = new CloverKingdomData(); var list = tag.getList("Territories", 10); var saved = new ArrayList<Territory>();
		// Missing ints read as 0, so entries without bounds fail the min < max test and are
		// dropped along with inverted boxes.
		for (int i = 0; i < list.size(); i++) { var t = list.getCompound(i); if (t.getInt("MinX") < t.getInt("MaxX") && t.getInt("MinZ") < t.getInt("MaxZ")) saved.add(new Territory(t.getString("Id"), t.getString("Name"), t.getInt("MinX"), t.getInt("MinZ"), t.getInt("MaxX"), t.getInt("MaxZ"), t.getInt("Color"))); }
		if (!saved.isEmpty()) data.territories = List.copyOf(saved);
		// Older layouts are replaced with DEFAULTS regardless of what was saved.
		if (tag.getInt("LayoutVersion") < 2) { data.territories = DEFAULTS; data.setDirty(); }
		var found = tag.getList("Discoveries", 10);
		// Entries without a Player UUID are skipped.
		for (int i = 0; i < found.size(); i++) { var entry = found.getCompound(i); if (entry.hasUUID("Player")) data.discover(entry.getUUID("Player"), entry.getString("Location")); }
		return data;
	}

	@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		var list = new ListTag(); for (var territory : territories) { var t = new CompoundTag(); t.putString("Id", territory.id()); t.putString("Name", territory.name()); t.putInt("MinX", territory.minX()); t.putInt("MinZ", territory.minZ()); t.putInt("MaxX", territory.maxX()); t.putInt("MaxZ", territory.maxZ()); t.putInt("Color", territory.color()); list.add(t); }
		// Writing version 2 keeps the next load from resetting the saved territories.
		tag.put("Territories", list); tag.putInt("LayoutVersion", 2);
		// Discoveries are flattened into one compound per player and location pair.
		var found = new ListTag(); discoveries.forEach((player, places) -> places.forEach(place -> { var e = new CompoundTag(); e.putUUID("Player", player); e.putString("Location", place); found.add(e); }));
		tag.put("Discoveries", found); return tag;
	}
}
