/*
 * Records the bounding boxes of structure sites for each server level and answers whether a box
 * keeps at least GAP blocks from every recorded site and from several fixed landmarks. Sites enter
 * through reserve and reserveNew, which check before they commit, and through remember, which
 * records existing structure starts without any check when a chunk loads and when the server
 * starts. Each site is kept in the sites list and also in a 64-block cell index, so clear only
 * inspects nearby sites; load rebuilds that index through add. The public reserve paths lock the
 * class and then the level's instance, and save takes that same instance lock.
 */
package net.ixnetix.worldgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Keeps structure sites at least GAP blocks apart, indexed in 64-block cells. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverStructureSpacing extends SavedData {
    /**
     * Being a record, a site equals any other site with the same id and an equal box, which lets
     * the seen set in clear count a site listed in several cells only once.
     */
    private record Site(String id, BoundingBox box) {}

    private final List<Site> sites = new ArrayList<>();
    /**
     * Keys are ChunkPos.asLong of 64-block cell coordinates, and a site is listed in every cell
     * its box touches after being widened by GAP.
     */
    private final Map<Long, List<Site>> cells = new HashMap<>();
    public static final int GAP = 8;

    /**
     * Returns one instance per level, created empty or loaded from the level's data storage under
     * a fixed name. It is synchronized on the class, like the other static synchronized methods
     * here.
     */
    private static synchronized CloverStructureSpacing get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(CloverStructureSpacing::new,
            (tag, registries) -> load(tag), null), "ixnetix_structure_spacing");
    }

    /**
     * Entries whose box array does not hold exactly six ints are dropped. The rest go through add
     * so the cell index is rebuilt, and the data is not marked dirty.
     */
    private static CloverStructureSpacing load(CompoundTag tag) {
        CloverStructureSpacing spacing = new CloverStructureSpacing();
        ListTag list = tag.getList("sites", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag site = list.getCompound(i);
            int[] b = site.getIntArray("box");
            if (b.length == 6) spacing.add(new Site(site.getString("id"),
                new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5])));
        }
        return spacing;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Site site : sites) {
            CompoundTag tag2 = new CompoundTag();
            tag2.putString("id", site.id);
            BoundingBox b = site.box;
            tag2.putIntArray("box", new int[] { b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() });
            list.add(tag2);
        }
        tag.put("sites", list);
        return tag;
    }

    /**
     * Choosing cells from the box widened by GAP means any box within GAP of this site shares a
     * cell with it, so clear needs to scan only the query box's own cells. Example: minX 100 and
     * maxX 130 give floorDiv(92, 64) = 1 through floorDiv(138, 64) = 2, so cells 1 and 2 on X.
     */
    private void add(Site site) {
        sites.add(site);
        for (int x = Math.floorDiv(site.box.minX() - GAP, 64); x <= Math.floorDiv(site.box.maxX() + GAP, 64); x++)
            for (int z = Math.floorDiv(site.box.minZ() - GAP, 64); z <= Math.floorDiv(site.box.maxZ() + GAP, 64); z++)
                cells.computeIfAbsent(ChunkPos.asLong(x, z), ignored -> new ArrayList<>()).add(site);
    }

    /**
     * The test is inclusive on all three axes, so boxes exactly GAP apart still count as
     * overlapping. With a.maxX 10 and b.minX 18, 10 + 8 >= 18 is true, while b.minX 19 is clear.
     */
    public static boolean overlaps(BoundingBox a, BoundingBox b) {
        return a.maxX() + GAP >= b.minX() && b.maxX() + GAP >= a.minX()
            && a.maxZ() + GAP >= b.minZ() && b.maxZ() + GAP >= a.minZ()
            && a.maxY() + GAP >= b.minY() && b.maxY() + GAP >= a.minY();
    }

    /**
     * Returns false at the first other site that is too close. A site with the same id and an
     * equal box is skipped, so checking a box already recorded for that id does not reject itself.
     * With no sites in the scanned cells it returns true.
     */
    private boolean clear(String id, BoundingBox box) {
        Set<Site> seen = new HashSet<>();
        for (int x = Math.floorDiv(box.minX(), 64); x <= Math.floorDiv(box.maxX(), 64); x++)
            for (int z = Math.floorDiv(box.minZ(), 64); z <= Math.floorDiv(box.maxZ(), 64); z++)
                for (Site site : cells.getOrDefault(ChunkPos.asLong(x, z), List.of()))
                    if (seen.add(site) && !(site.id.equals(id) && site.box.equals(box)) && overlaps(site.box, box))
                        return false;
        return true;
    }

    /** Checks the box against the recorded sites, as the demon skull. */
    static synchronized boolean existingSitesClear(ServerLevel level, BoundingBox box) {
        // The id matters only for skipping a recorded demon skull site whose box is equal to this
        // one.
        return get(level).clear("ixnetix:demon_skull", box);
    }

    /** Checks landmarks only; recorded sites are not considered here. */
    public static boolean terrainClear(ServerLevel level, BoundingBox box) {
        return otherLandmarksClear(level, box) && (!CloverDemonSkull.enabled(level)
            || !CloverDemonSkull.get(level).overlaps(level, box));
    }

    /**
     * Both box corners must lie inside the world border, and outside the overworld nothing else is
     * checked.
     */
    static boolean otherLandmarksClear(ServerLevel level, BoundingBox box) {
        WorldBorder border = level.getWorldBorder();
        if (!border.isWithinBounds(new BlockPos(box.minX(), box.minY(), box.minZ()))
            || !border.isWithinBounds(new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) return false;
        if (level.dimension() != Level.OVERWORLD) return true;
        // This is a fixed full-height box, and overlaps adds GAP around it.
        BoundingBox castle = new BoundingBox(-600, level.getMinBuildHeight(), 900, 583,
            level.getMaxBuildHeight(), 2083);
        if (overlaps(castle, box) || CloverYultimVolcanoServerHandler.overlapsField(box)) return false;
        CloverWitchesForest forest = CloverWitchesForest.get(level);
        if (!forest.available) return true;
        // Clamping the forest centre into the box gives the box's nearest horizontal point to it.
        // For example, a centre at (0, 0) and a box from X 900 to 950 give x 900 and a distance of
        // 900, which passes the 868 limit.
        double x = Math.clamp(forest.x, box.minX(), box.maxX());
        double z = Math.clamp(forest.z, box.minZ(), box.maxZ());
        return Math.hypot(x - forest.x, z - forest.z) > 868.0;
    }

    /** Checks whether a box that is not yet recorded could be placed, without claiming it. */
    public static synchronized boolean canPlaceNew(ServerLevel level, String id, BoundingBox box) {
        CloverStructureSpacing spacing = get(level);
        // Locking the instance as well as the class keeps save, which synchronizes on the
        // instance, from reading sites in the middle of an update.
        synchronized (spacing) {
            // Any recorded site with an equal box rejects the new one, whatever its id, unlike
            // clear, which skips an equal box with the same id.
            for (Site site : spacing.sites) if (site.box.equals(box)) return false;
            return terrainClear(level, box) && spacing.clear(id, box);
        }
    }

    /** Claim only a brand-new exact box. */
    public static synchronized boolean reserveNew(ServerLevel level, String id, BoundingBox box) {
        CloverStructureSpacing spacing = get(level);
        synchronized (spacing) {
            for (Site site : spacing.sites) if (site.box.equals(box)) return false;
            return reserve(level, id, box);
        }
    }

    /** Atomically check and commit a site; concurrent callers cannot both claim it. */
    public static synchronized boolean reserve(ServerLevel level, String id, BoundingBox box) {
        CloverStructureSpacing spacing = get(level);
        synchronized (spacing) {
            // The check runs before the lookup for an identical site, so an already recorded site
            // still returns false if a landmark now conflicts.
            if (!terrainClear(level, box) || !spacing.clear(id, box)) return false;
            for (Site site : spacing.sites) {
                if (site.id.equals(id) && site.box.equals(box)) return true;
            }
            // The stored box is a fresh copy built from the caller's coordinates.
            spacing.add(new Site(id, new BoundingBox(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())));
            spacing.setDirty();
            return true;
        }
    }

    /** Reserves the footprint of a structure start; invalid or unregistered starts pass. */
    public static boolean reserve(ServerLevel level, StructureStart start) {
        ResourceLocation id = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
            .getKey(start.getStructure());
        // Invalid starts and structures with no registry key return true without being recorded.
        return !start.isValid() || id == null || reserve(level, id.toString(), start.getBoundingBox());
    }

    /**
     * Records an existing start without any spacing or landmark check, skipping it only when an
     * identical id and box are already present.
     */
    private static synchronized void remember(ServerLevel level, StructureStart start) {
        if (!start.isValid()) return;
        ResourceLocation id = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
            .getKey(start.getStructure());
        if (id == null) return;
        CloverStructureSpacing spacing = get(level);
        synchronized (spacing) {
            for (Site site : spacing.sites) {
                if (site.id.equals(id.toString()) && site.box.equals(start.getBoundingBox())) return;
            }
            spacing.add(new Site(id.toString(), start.getBoundingBox()));
            spacing.setDirty();
        }
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Every start the chunk holds is recorded as soon as the chunk loads.
        for (StructureStart start : event.getChunk().getAllStarts().values()) remember(level, start);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Once the server has started, the snapshot from CloverPlacedStructures is recorded for
        // each level.
        for (ServerLevel level : event.getServer().getAllLevels())
            for (StructureStart start : CloverPlacedStructures.snapshot(level)) remember(level, start);
    }
}
