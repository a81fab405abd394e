/*
 * Keeps a saved, per-level list of placed structure starts for three ixnetix structures, so later
 * lookups can find which start covers a block position. Starts arrive in one of two ways: schedule
 * queues them per level until that level's next post-tick, and template builds a one-piece start
 * from a directly placed template. Both paths then run register and finish in that order. Records
 * are stored as NBT compounds and decoded into starts lazily, once per loaded instance, with the
 * first starts.size() records matching starts index by index. Each start's mirror is kept beside
 * it in a static weak map rather than in the start itself.
 */
package net.ixnetix.worldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverPlacedStructures extends SavedData {
    /**
     * Holds the starts waiting for their level's next post-tick. Weak keys let an unloaded level's
     * queue be collected, and each LinkedHashSet drops a repeated start while keeping arrival
     * order.
     */
    private static final Map<ServerLevel, java.util.Set<StructureStart>> PENDING = new WeakHashMap<>();
    /**
     * Only starts whose structure id passes supported are queued; any others are dropped without
     * notice.
     */
    public static void schedule(ServerLevel level, StructureStart start) {
        if (supported(level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure())))
            PENDING.computeIfAbsent(level, ignored -> new java.util.LinkedHashSet<>()).add(start);
    }
    @SubscribeEvent
    public static void placedTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The set is taken out of the map before the loop, so a start scheduled while the loop
        // runs goes into a new set and is handled on a later tick.
        var pending = PENDING.remove(level);
        if (pending == null) return;
        for (StructureStart start : pending) {
            // Scheduled starts are always recorded with no mirror.
            register(level, start, Mirror.NONE);
            finish(level, start);
        }
    }
    /**
     * Saved form of each start, plus its mirror name; this is the only list that save writes.
     */
    private final List<CompoundTag> records = new ArrayList<>();
    private final List<StructureStart> starts = new ArrayList<>();
    /**
     * Makes decode run only once per instance, because starts fill from records a single time.
     */
    private boolean decoded;
    /**
     * Shared by all levels. mirror() falls back to NONE for any start missing here.
     */
    private static final Map<StructureStart, Mirror> MIRRORS = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean supported(ResourceLocation id) {
        // For example, ixnetix:grimoire_tower passes. ixnetix:grimoiretower (a template name)
        // fails, and so does a null id.
        return id != null && id.getNamespace().equals("ixnetix") && Set.of("grimoire_tower", "entrance_exam", "house_faust").contains(id.getPath());
    }

    public static CloverPlacedStructures get(ServerLevel level) {
        // Loads the data from the level's storage under this name, or creates an empty instance
        // when none exists. The loader ignores the lookup provider.
        return level.getDataStorage().computeIfAbsent(new Factory<>(CloverPlacedStructures::new, (tag, lookup) -> load(tag), null),
                "ixnetix_placed_structures");
    }

    /**
     * Only copies the raw compounds here, because decoding needs a ServerLevel and is deferred to
     * decode.
     */
    private static CloverPlacedStructures load(CompoundTag tag) {
        var data = new CloverPlacedStructures();
        var list = tag.getList("structures", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++)
            data.records.add(list.getCompound(i));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        // Saving records rather than starts means records that failed to decode are still written
        // back.
        records.forEach(list::add);
        tag.put("structures", list);
        return tag;
    }

    private void decode(ServerLevel level) {
        if (decoded) return;
        decoded = true;
        var kept = new ArrayList<CompoundTag>();
        var failed = new ArrayList<CompoundTag>();
        for (var record : records) {
            // Each record's "start" compound is rebuilt with the level seed. A null or invalid
            // result puts the record in failed instead of starts.
            var start = StructureStart.loadStaticStart(StructurePieceSerializationContext.fromLevel(level),
                    record.getCompound("start"), level.getSeed());
            if (start != null && start.isValid()) {
                starts.add(start);
                kept.add(record);
                MIRRORS.put(start, Mirror.valueOf(record.getString("mirror")));
            } else {
                failed.add(record);
            }
        }
        // Records that did not decode are kept after the decoded ones, so the first starts.size()
        // records line up with starts and the rest are still saved.
        records.clear();
        records.addAll(kept);
        records.addAll(failed);
    }

    /**
     * Returns an immutable copy, so callers cannot alter the stored list and later registrations
     * do not show up in it.
     */
    public static List<StructureStart> snapshot(ServerLevel level) {
        var data = get(level);
        data.decode(level);
        return List.copyOf(data.starts);
    }

    public static Mirror mirror(StructureStart start) {
        return MIRRORS.getOrDefault(start, Mirror.NONE);
    }

    public static void register(ServerLevel level, StructureStart start, Mirror mirror) {
        if (!start.isValid() || !supported(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getKey(start.getStructure()))) return;
        var data = get(level);
        data.decode(level);
        // If this exact start is already present, nothing changes. Otherwise any earlier start of
        // the same structure with an equal bounding box is replaced, so placing a structure at the
        // same spot again leaves only one record.
        if (data.starts.contains(start)) return;
        // Walking backwards means removing index i does not shift entries still to be checked.
        // Removing from records at the same index keeps both lists aligned.
        for (int i = data.starts.size() - 1; i >= 0; i--) {
            if (data.starts.get(i).getStructure() == start.getStructure() &&
                    data.starts.get(i).getBoundingBox().equals(start.getBoundingBox())) {
                data.starts.remove(i);
                data.records.remove(i);
            }
        }
        var tag = new CompoundTag();
        tag.put("start", start.createTag(StructurePieceSerializationContext.fromLevel(level), start.getChunkPos()));
        tag.putString("mirror", mirror.name());
        // Inserting at starts.size() puts the new record ahead of the undecoded records. For
        // example, records [a,b,f] with starts [A,B] become [a,b,n,f] with [A,B,N].
        data.records.add(data.starts.size(), tag);
        data.starts.add(start);
        MIRRORS.put(start, mirror);
        data.setDirty();
    }

    /**
     * Searches newest first, so where several starts overlap, the most recently registered one
     * wins. A start must contain the position in its overall box, pass the predicate, and have a
     * piece box containing it, because the overall box can cover gaps between pieces. Returns
     * INVALID_START rather than null when nothing matches.
     */
    public static StructureStart at(ServerLevel level, BlockPos pos, java.util.function.Predicate<Holder<Structure>> matches) {
        var data = get(level);
        data.decode(level);
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (int i = data.starts.size() - 1; i >= 0; i--) {
            var start = data.starts.get(i);
            if (!start.getBoundingBox().isInside(pos) || !matches.test(registry.wrapAsHolder(start.getStructure())) ) continue;
            if (start.getPieces().stream().anyMatch(piece -> piece.getBoundingBox().isInside(pos))) return start;
        }
        return StructureStart.INVALID_START;
    }

    public static void finish(ServerLevel level, StructureStart start) {
        var id = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
        if (!supported(id)) return;
        // Only house_faust and entrance_exam get extra setup; grimoire_tower passes through with
        // none.
        if (id.getPath().equals("house_faust")) CloverFaustHouse.repair(level, start);
        if (id.getPath().equals("entrance_exam")) net.ixnetix.network.CloverEntranceExamServerHandler.initializePlaced(level, start);
    }

    public static void template(ServerLevel level, ResourceLocation templateId, BlockPos origin, Rotation rotation, Mirror mirror) {
        if (!templateId.getNamespace().equals("ixnetix")) return;
        // Maps template names to the structure ids they belong to
        String id = switch (templateId.getPath()) {
            case "grimoiretower" -> "grimoire_tower";
            case "entranceexam" -> "entrance_exam";
            case "house_faust" -> "house_faust";
            default -> "";
        };
        if (id.isEmpty()) return;
        var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.fromNamespaceAndPath("ixnetix", id));
        if (structure == null) return;
        var template = level.getStructureManager().getOrCreate(templateId);
        // The box is computed with the same rotation and mirror used to place the template, so it
        // covers the blocks actually placed.
        var box = template.getBoundingBox(new StructurePlaceSettings().setRotation(rotation).setMirror(mirror), origin);
        var element = (SinglePoolElement) StructurePoolElement.single(templateId.toString()).apply(StructureTemplatePool.Projection.RIGID);
        // The piece takes a rotation but no mirror, so the mirror reaches mirror() only through
        // the register call below.
        var piece = new PoolElementStructurePiece(level.getStructureManager(), element, origin, 0, rotation, box, LiquidSettings.IGNORE_WATERLOGGING);
        // The start sits in the origin's chunk, with a reference count of zero and this single
        // piece.
        var start = new StructureStart(structure, new ChunkPos(origin), 0, new net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer(List.of(piece)));
        register(level, start, mirror);
        finish(level, start);
    }
}
