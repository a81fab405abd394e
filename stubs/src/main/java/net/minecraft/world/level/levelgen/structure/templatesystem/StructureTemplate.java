// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/** A saved block layout (the host's structure NBT: size, palette, blocks, entities) that can be placed into a level. */
public class StructureTemplate {
    private final List<BlockState> palette = new ArrayList<>();
    private final List<BlockInfo> blocks = new ArrayList<>();
    /**
     * Entity entries are kept only as raw tags so they can be saved back. placeInWorld never
     * spawns them, whereas the host places a template's entities unless its settings ignore them.
     */
    private final ListTag entities = new ListTag();
    private Vec3i size = Vec3i.ZERO;
    private String author = "?";

    public record BlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** Reads the host's structure format. Unknown blocks read as air; unknown properties are skipped. */
    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        // The blockLookup argument is ignored in this stub. States are resolved through the
        // built-in block registry, while the host resolves them through the given lookup.
        palette.clear();
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        // Only the first of several palettes is kept here. The host keeps every palette and picks
        // one at random when placing.
        ListTag paletteTag = tag.contains("palettes") ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.getCompound(i)));
        ListTag blockTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockTag.size(); i++) {
            CompoundTag entry = blockTag.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            int index = entry.getInt("state");
            BlockState state = index >= 0 && index < palette.size() ? palette.get(index) : Blocks.AIR.defaultBlockState();
            blocks.add(new BlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), state, entry.contains("nbt") ? entry.getCompound("nbt") : null));
        }
        ListTag entityTag = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityTag.size(); i++) entities.add(entityTag.getCompound(i).copy());
        if (tag.contains("author")) author = tag.getString("author");
    }

    /** Writes the host's structure format. */
    public CompoundTag save(CompoundTag tag) {
        // Unlike the host's save, no data version is written, and blocks are always written under
        // a single palette list.
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) paletteTag.add(writeState(state));
        ListTag blockTag = new ListTag();
        for (BlockInfo info : blocks) {
            CompoundTag entry = new CompoundTag();
            entry.put("pos", intList(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            entry.putInt("state", palette.indexOf(info.state()));
            if (info.nbt() != null) entry.put("nbt", info.nbt().copy());
            blockTag.add(entry);
        }
        tag.put("blocks", blockTag);
        tag.put("palette", paletteTag);
        tag.put("entities", entities.copy());
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        tag.putString("author", author);
        return tag;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }

    private static BlockState readState(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) state = withValue(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(state);
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), nameOf(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    /** The box the template covers when placed at pos with these settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        return getBoundingBox(pos, settings.getRotation(), settings.getRotationPivot(), settings.getMirror());
    }

    public BoundingBox getBoundingBox(BlockPos pos, Rotation rotation, BlockPos pivot, Mirror mirror) {
        // Sizes are clamped at zero here, so an empty axis still spans one block. The host offsets
        // the size by minus one without clamping, so its far corner on that axis sits at -1.
        BlockPos far = new BlockPos(Math.max(size.getX() - 1, 0), Math.max(size.getY() - 1, 0), Math.max(size.getZ() - 1, 0));
        BlockPos a = transform(BlockPos.ZERO, mirror, rotation, pivot);
        BlockPos b = transform(far, mirror, rotation, pivot);
        return BoundingBox.fromCorners(a, b).move(pos);
    }

    /** Mirrors a template position, then rotates it about the pivot. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** The same transform for a point inside the template, treating each block as a unit cube. */
    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x;
        double y = pos.y;
        double z = pos.z;
        switch (mirror) {
            case LEFT_RIGHT -> z = 1.0D - z;
            case FRONT_BACK -> x = 1.0D - x;
            default -> { }
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            default -> new Vec3(x, y, z);
        };
    }

    /** Puts the template's blocks (and their block entity data) into the level. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Unlike the host, no processors run, and the second position and the random are unused;
        // the host uses them for processors and palette choice. No waterlogging or neighbour shape
        // updates follow placement.
        if (blocks.isEmpty()) return false;
        BoundingBox limit = settings.getBoundingBox();
        for (BlockInfo info : blocks) {
            BlockPos at = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).offset(pos);
            if (limit != null && !limit.isInside(at)) continue;
            if (info.state().is(Blocks.AIR) && info.nbt() == null && level.getBlockState(at).isAir()) continue;
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            if (!level.setBlock(at, state, flags) && level.getBlockState(at) != state) continue;
            if (info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(at);
                if (blockEntity != null) {
                    CompoundTag data = info.nbt().copy();
                    data.putInt("x", at.getX());
                    data.putInt("y", at.getY());
                    data.putInt("z", at.getZ());
                    blockEntity.loadWithComponents(data, level.registryAccess());
                    blockEntity.setChanged();
                }
            }
        }
        return true;
    }
}
