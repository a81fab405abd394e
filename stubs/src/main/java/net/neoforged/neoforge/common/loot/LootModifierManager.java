// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The global loot modifiers of the data packs on the class path: the ids listed in
 * data/neoforge/loot_modifiers/global_loot_modifiers.json ("entries", with "replace"), each read
 * from data/NAMESPACE/loot_modifiers/PATH.json by the codec its "type" names. Read on first use.
 */
public final class LootModifierManager {
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {}

    /**
     * The list is loaded once from the class path and kept for the life of the process. NeoForge's
     * manager instead reloads the modifiers from the active data packs on each resource reload, so
     * pack changes and /reload have no effect here.
     */
    public static synchronized List<IGlobalLootModifier> modifiers() {
        if (modifiers == null) modifiers = load();
        return modifiers;
    }

    private static List<IGlobalLootModifier> load() {
        ClassLoader loader = LootModifierManager.class.getClassLoader();
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("data/neoforge/loot_modifiers/global_loot_modifiers.json"))) {
                JsonObject list = read(url).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) ids.clear();
                for (JsonElement entry : list.getAsJsonArray("entries")) ids.add(ResourceLocation.parse(entry.getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[loot] reading the global loot modifier list failed: " + e);
        }
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation id : ids) {
            try {
                URL url = loader.getResource("data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json");
                if (url == null) throw new IOException("no data file");
                JsonObject json = read(url).getAsJsonObject();
                ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
                MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(type);
                if (codec == null) throw new IOException("unknown loot modifier type " + type);
                out.add(codec.codec().parse(JsonOps.INSTANCE, json).getOrThrow());
            } catch (IOException | RuntimeException e) {
                System.err.println("[loot] the loot modifier " + id + " failed to load: " + e);
            }
        }
        return List.copyOf(out);
    }

    private static JsonElement read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
