// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** One placed part of a structure: its box and orientation. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected int genDepth;
    private Rotation rotation = Rotation.NONE;

    protected StructurePiece(int genDepth, BoundingBox boundingBox) {
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() { return boundingBox; }
    public Rotation getRotation() { return rotation; }
    protected void setRotation(Rotation rotation) { this.rotation = rotation; }

    public void move(int dx, int dy, int dz) { boundingBox.move(dx, dy, dz); }

    /** The piece's saved form: its type id, box and depth, then what the piece adds. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", getTypeId());
        tag.putIntArray("BB", new int[] {boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(), boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract String getTypeId();
    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    protected static BoundingBox readBox(CompoundTag tag) {
        int[] b = tag.getIntArray("BB");
        return b.length == 6 ? new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }
}
