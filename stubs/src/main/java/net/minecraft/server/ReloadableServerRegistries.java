// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    /**
     * The data reloaded with the server's data packs: the loot tables of the data packs on the class path
     * (data/NAMESPACE/loot_table/PATH.json), read when the server starts. A key with no table reads as the empty table.
     */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = loadLootTables();
        private final HolderLookup.Provider registries;

        public Holder(HolderLookup.Provider registries) { this.registries = registries; }

        /** The registries, with the loot tables among them, as loot rolls resolve the tables they name. */
        public HolderGetter.Provider lookup() {
            HolderGetter<LootTable> tables = new HolderGetter<>() {
                @Override public Optional<net.minecraft.core.Holder.Reference<LootTable>> get(ResourceKey<LootTable> key) {
                    LootTable table = lootTables.get(key);
                    return table == null ? Optional.empty() : Optional.of(new net.minecraft.core.Holder.Reference<>(null, key, table));
                }

                @Override public Optional<HolderSet.Named<LootTable>> get(TagKey<LootTable> tag) { return Optional.empty(); }
            };
            return new HolderGetter.Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<? extends HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                    if ((Object) registryKey == Registries.LOOT_TABLE) return Optional.of((HolderGetter<T>) (HolderGetter<?>) tables);
                    return registries.lookup(registryKey);
                }
            };
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key, LootTable.EMPTY); }
    }

    private static Map<ResourceKey<LootTable>, LootTable> loadLootTables() {
        Map<ResourceKey<LootTable>, LootTable> out = new HashMap<>();
        try {
            Enumeration<URL> roots = ReloadableServerRegistries.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) continue;
                Path data = Path.of(root.toURI());
                List<Path> files;
                try (Stream<Path> walk = Files.walk(data)) {
                    files = walk.filter(p -> p.toString().endsWith(".json") && data.relativize(p).getNameCount() > 2
                            && data.relativize(p).getName(1).toString().equals("loot_table")).sorted().toList();
                }
                for (Path file : files) {
                    Path relative = data.relativize(file);
                    String path = relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(), path.substring(0, path.length() - ".json".length()));
                    ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, id);
                    if (out.containsKey(key)) continue;
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        LootTable table = LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
                        table.setLootTableId(id);
                        out.put(key, table);
                    } catch (IOException | RuntimeException e) {
                        System.err.println("[loot] the loot table " + id + " failed to load: " + e);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            System.err.println("[loot] reading the loot tables failed: " + e);
        }
        return out;
    }
}
