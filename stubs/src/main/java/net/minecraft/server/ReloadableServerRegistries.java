// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    /**
     * The data reloaded with the server's data packs: the loot tables of the server's data packs
     * (data/NAMESPACE/loot_table/PATH.json), read when the server starts. A key with no table reads as the empty table.
     */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables;
        private final HolderLookup.Provider registries;

        /**
         * In this stub the constructor reads the loot tables itself, once, from the resource
         * manager. In the game this Holder is built from the registries alone, and the tables come
         * from the data-pack reload.
         */
        public Holder(HolderLookup.Provider registries, ResourceManager resources) {
            this.registries = registries;
            this.lootTables = loadLootTables(resources);
        }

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

    private static Map<ResourceKey<LootTable>, LootTable> loadLootTables(ResourceManager resources) {
        Map<ResourceKey<LootTable>, LootTable> out = new HashMap<>();
        String folder = "loot_table";
        try {
            resources.listResources(folder, file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - ".json".length()));
                try (Reader reader = resource.openAsReader()) {
                    LootTable table = LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
                    table.setLootTableId(id);
                    out.put(ResourceKey.create(Registries.LOOT_TABLE, id), table);
                } catch (IOException | RuntimeException e) {
                    System.err.println("[loot] the loot table " + id + " failed to load: " + e);
                }
            });
        } catch (IllegalStateException e) {
            System.err.println("[loot] reading the loot tables failed: " + e);
        }
        return out;
    }
}
