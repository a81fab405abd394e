/*
 * Adds spacing checks to the structure and template paths of the /place command. Each HEAD hook
 * works out the bounding box the placement will cover and asks CloverStructureSpacing.canPlaceNew;
 * if it refuses, the hook sends a failure message and returns 0, so vanilla placement never runs.
 * If it allows the placement, the space is reserved only when every chunk the box covers is
 * already loaded. After a template placement that returns a positive count,
 * CloverPlacedStructures.template records it.
 */
package net.ixnetix.mixin;

import java.util.Optional;

import net.ixnetix.worldgen.CloverPlacedStructures;
import net.ixnetix.worldgen.CloverStructureSpacing;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reserves space for /place structures and templates, and records placed templates. */
@Mixin(PlaceCommand.class)
public abstract class PlacedTemplateCommandMixin {
    /**
     * Turns block bounds into chunk coordinates with floorDiv so that negative values round down;
     * e.g. minX -1 gives chunk -1, where plain division would give 0. Returns false at the first
     * chunk that is missing.
     */
    private static boolean loaded(ServerLevel l, BoundingBox b) {
        for (int x = Math.floorDiv(b.minX(), 16); x <= Math.floorDiv(b.maxX(), 16); x++)
            for (int z = Math.floorDiv(b.minZ(), 16); z <= Math.floorDiv(b.maxZ(), 16); z++)
                if (!l.hasChunk(x, z)) return false;
        return true;
    }

    @Inject(method = "placeStructure", at = @At("HEAD"), cancellable = true)
    private static void reserveStructure(CommandSourceStack source, Holder.Reference<Structure> holder, BlockPos origin, CallbackInfoReturnable<Integer> cir) {
        ServerLevel l = source.getLevel(); ChunkGenerator gen = l.getChunkSource().getGenerator();
        // Generates a trial start at the origin's chunk using the world seed and a biome predicate
        // that accepts everything, so the bounding box is known before vanilla runs its own
        // generation.
        StructureStart start = holder.value().generate(l.registryAccess(), gen, gen.getBiomeSource(), l.getChunkSource().randomState(), l.getStructureManager(), l.getSeed(), new ChunkPos(origin), 0, l, b -> true);
        // An invalid start is neither checked nor reserved, and is left to vanilla.
        if (start.isValid() && !CloverStructureSpacing.canPlaceNew(l, holder.key().location().toString(), start.getBoundingBox())) {
            source.sendFailure(Component.literal("Structure placement blocked: overlaps another structure, landmark or world border."));
            cir.setReturnValue(0);
        } else if (start.isValid() && loaded(l, start.getBoundingBox())) CloverStructureSpacing.reserveNew(l, holder.key().location().toString(), start.getBoundingBox());
    }

    @Inject(method = "placeTemplate", at = @At("HEAD"), cancellable = true)
    private static void reserve(CommandSourceStack source, ResourceLocation id, BlockPos origin, Rotation rotation, Mirror mirror, float integrity, int seed, CallbackInfoReturnable<Integer> cir) {
        // An unknown template id returns without any checks, leaving vanilla to handle the missing
        // template.
        Optional<StructureTemplate> template = source.getLevel().getStructureManager().get(id); if (template.isEmpty()) return;
        // The box uses the command's rotation and mirror, so a rotated template is checked at its
        // real footprint.
        BoundingBox box = template.get().getBoundingBox(new StructurePlaceSettings().setRotation(rotation).setMirror(mirror), origin);
        // Two template ids map to spacing keys spelled with underscores, and every other id is
        // used unchanged; e.g. ixnetix:grimoiretower is checked as ixnetix:grimoire_tower.
        String key = switch (id.toString()) { case "ixnetix:grimoiretower" -> "ixnetix:grimoire_tower"; case "ixnetix:entranceexam" -> "ixnetix:entrance_exam"; default -> id.toString(); };
        if (!CloverStructureSpacing.canPlaceNew(source.getLevel(), key, box)) {
            source.sendFailure(Component.literal("Structure placement blocked: overlaps another structure, landmark or world border."));
            cir.setReturnValue(0);
        } else if (loaded(source.getLevel(), box)) CloverStructureSpacing.reserveNew(source.getLevel(), key, box);
    }

    @Inject(method = "placeTemplate", at = @At("RETURN"))
    private static void placed(CommandSourceStack source, ResourceLocation id, BlockPos origin, Rotation rotation, Mirror mirror, float integrity, int seed, CallbackInfoReturnable<Integer> cir) {
        // Only a positive result is recorded; a result of 0, such as the one set when placement is
        // blocked, is not.
        if (cir.getReturnValue() > 0) CloverPlacedStructures.template(source.getLevel(), id, origin, rotation, mirror);
    }
}
