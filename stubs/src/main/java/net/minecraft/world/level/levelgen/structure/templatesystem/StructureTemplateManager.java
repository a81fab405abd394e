// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

/** Structure templates by id, read from data/<ns>/structure/<path>.nbt on first use. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();
    private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
    }

    public synchronized Optional<StructureTemplate> get(ResourceLocation id) {
        return templates.computeIfAbsent(id, this::load);
    }

    /** The template, or a new empty one kept under the id when none can be read. */
    public synchronized StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> template = get(id);
        if (template.isPresent()) return template.get();
        StructureTemplate created = new StructureTemplate();
        templates.put(id, Optional.of(created));
        return created;
    }

    /**
     * Only the pack resource is read here, and its tag is loaded as is; the game's manager first
     * looks for a saved structure in the world's generated folder and updates the tag with the
     * data fixer before loading it.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
        Optional<Resource> resource = resourceManager.getResource(file);
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream stream = resource.get().open()) {
            CompoundTag tag = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
            StructureTemplate template = new StructureTemplate();
            template.load(blockLookup, tag);
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
