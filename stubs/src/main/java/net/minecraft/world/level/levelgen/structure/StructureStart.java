// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** A structure placed in the world: which one, where it started, and its pieces. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieceContainer;
    private int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }
    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
    public boolean isValid() { return !pieceContainer.isEmpty(); }

    /**
     * Generation's step that builds the part of this start inside one chunk's box. The stand-in's pieces hold no
     * blocks of their own (no terrain is generated), so nothing is written.
     */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos) {
    }

    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) cachedBoundingBox = pieceContainer.calculateBoundingBox();
        return cachedBoundingBox;
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos pos) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        ResourceLocation id = context.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);
        tag.putString("id", String.valueOf(id));
        tag.putInt("ChunkX", pos.x);
        tag.putInt("ChunkZ", pos.z);
        tag.putInt("references", references);
        ListTag children = new ListTag();
        for (StructurePiece piece : getPieces()) children.add(piece.createTag(context));
        tag.put("Children", children);
        return tag;
    }

    /** Reads a start back; null when its structure is not registered. Only template pool pieces are read. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getString("id");
        if ("INVALID".equals(id)) return INVALID_START;
        ResourceLocation location = ResourceLocation.tryParse(id);
        Structure structure = location == null ? null : context.registryAccess().registryOrThrow(Registries.STRUCTURE).get(location);
        if (structure == null) return null;
        List<StructurePiece> pieces = new ArrayList<>();
        ListTag children = tag.getList("Children", Tag.TAG_COMPOUND);
        for (int i = 0; i < children.size(); i++) {
            CompoundTag child = children.getCompound(i);
            if ("minecraft:jigsaw".equals(child.getString("id"))) pieces.add(new PoolElementStructurePiece(context, child));
        }
        return new StructureStart(structure, new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ")), tag.getInt("references"), new PiecesContainer(pieces));
    }
}
