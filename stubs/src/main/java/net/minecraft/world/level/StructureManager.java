// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Looks up generated structure starts; nothing is generated here, so there are none. */
public class StructureManager {
    public StructureManager(LevelAccessor level) { }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return StructureStart.INVALID_START; }
}
