// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece made from a template pool element, placed at a position with a rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    private final int groundLevelDelta;
    protected final Rotation rotation;
    private final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position, int groundLevelDelta,
                                     Rotation rotation, BoundingBox box, LiquidSettings liquidSettings) {
        super(0, box);
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
        setRotation(rotation);
    }

    /** Reads a piece back from its saved form. */
    public PoolElementStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        // Reads back only the keys this stub writes, not the host's pool_element form.
        this(context.structureTemplateManager(),
                StructurePoolElement.single(tag.getString("template")).apply(StructureTemplatePool.Projection.valueOf(tag.getString("projection"))),
                new BlockPos(tag.getInt("PosX"), tag.getInt("PosY"), tag.getInt("PosZ")), tag.getInt("ground_level_delta"),
                Rotation.valueOf(tag.getString("rotation")), readBox(tag), LiquidSettings.valueOf(tag.getString("liquid_settings")));
    }

    public BlockPos getPosition() { return position; }
    @Override public Rotation getRotation() { return rotation; }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        position = position.offset(dx, dy, dz);
    }

    @Override
    protected String getTypeId() { return "minecraft:jigsaw"; }

    /**
     * The saved keys differ from the host's. The host encodes the whole element under pool_element
     * with its codec and also writes the jigsaw junctions. Here only template and projection are
     * written, and template only for single elements.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("PosX", position.getX());
        tag.putInt("PosY", position.getY());
        tag.putInt("PosZ", position.getZ());
        tag.putInt("ground_level_delta", groundLevelDelta);
        tag.putString("rotation", rotation.name());
        tag.putString("liquid_settings", liquidSettings.name());
        tag.putString("projection", element.getProjection().name());
        if (element instanceof SinglePoolElement single) tag.putString("template", single.getTemplateLocation().toString());
    }
}
