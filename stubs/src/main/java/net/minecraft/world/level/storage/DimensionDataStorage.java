// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name; each is read from <folder>/<name>.dat on first use and written back by save(). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            CompoundTag tag = read(name);
            cached = tag == null ? null : factory.deserializer().apply(tag.getCompound("data"), registries);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public synchronized void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file and marks it clean. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data == null || !data.isDirty()) continue;
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(data.save(registries), file(entry.getKey()));
            } catch (IOException e) {
                // A write failure throws here and leaves later entries unsaved; the game logs it
                // and goes on.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        }
    }

    private CompoundTag read(String name) {
        Path file = file(name);
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            // A read failure throws here; the game logs it and treats the data as absent, and also
            // passes the tag through the data fixer first.
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }
}
