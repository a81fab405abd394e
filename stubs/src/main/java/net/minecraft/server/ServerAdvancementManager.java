// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements by id, read from the data packs at start: each with its parent and criteria, done once every criterion is granted. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    void add(ResourceLocation id, JsonObject json) {
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        json.getAsJsonObject("criteria").asMap().forEach((name, criterion) -> criteria.put(name, new Criterion<>(criterion.getAsJsonObject().get("trigger").getAsString(), null)));
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        advancements.put(id, new AdvancementHolder(id, new Advancement(parent, Optional.empty(), AdvancementRewards.EMPTY, criteria,
                new AdvancementRequirements(criteria.keySet().stream().map(List::of).toList()), false)));
    }
}
