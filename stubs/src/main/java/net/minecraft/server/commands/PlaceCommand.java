// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** The /place command's work: a structure or a template placed at a position. */
public class PlaceCommand {
    /** Generates the structure's start at the position and places it; a start that cannot be made is a failure. */
    public static int placeStructure(CommandSourceStack source, Holder.Reference<Structure> structure, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureStart start = structure.value().generate(level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                level.getStructureManager(), level.getSeed(), new ChunkPos(pos), 0, level, biome -> true);
        if (!start.isValid()) {
            source.sendFailure(Component.literal("Failed to generate structure \"" + structure.key().location() + "\""));
            return 0;
        }
        start.placeInChunk(level, level.structureManager(), generator, level.getRandom(), start.getBoundingBox(), new ChunkPos(pos));
        source.sendSuccess(() -> Component.literal("Generated structure \"" + structure.key().location() + "\" at " + pos.toShortString()), true);
        return 1;
    }

    /** Places the template with its corner at the position, turned and mirrored as asked. */
    public static int placeTemplate(CommandSourceStack source, ResourceLocation id, BlockPos pos, Rotation rotation, Mirror mirror, float integrity, int seed) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        StructureTemplate template = level.getStructureManager().get(id).orElse(null);
        if (template == null) {
            source.sendFailure(Component.literal("Invalid template id \"" + id + "\""));
            return 0;
        }
        StructurePlaceSettings settings = new StructurePlaceSettings().setMirror(mirror).setRotation(rotation);
        if (!template.placeInWorld(level, pos, pos, settings, RandomSource.create(seed), 2)) {
            source.sendFailure(Component.literal("Failed to place template \"" + id + "\""));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Placed template \"" + id + "\" at " + pos.toShortString()), true);
        return 1;
    }
}
