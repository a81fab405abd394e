// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** A player's progress on each advancement, read from its file in the world and written back on save. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private final Path file;
    private ServerPlayer player;

    /** The file holds, for each advancement with a criterion done, each done criterion and when. */
    public PlayerAdvancements(ServerAdvancementManager manager, Path file, ServerPlayer player) {
        this.file = file;
        this.player = player;
        if (!Files.exists(file)) return;
        try {
            JsonParser.parseString(Files.readString(file)).getAsJsonObject().asMap().forEach((id, criteria) -> {
                AdvancementHolder advancement = manager.get(ResourceLocation.parse(id));
                if (advancement != null) criteria.getAsJsonObject().asMap().forEach((name, when) ->
                        getOrStartProgress(advancement).grantProgress(name, Instant.parse(when.getAsString())));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(a.value().requirements());
            return started;
        });
    }

    /** Grants one criterion; true when that changed anything. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        return getOrStartProgress(advancement).grantProgress(criterion);
    }

    public void save() {
        JsonObject json = new JsonObject();
        progress.forEach((advancement, done) -> {
            JsonObject criteria = new JsonObject();
            done.completed().forEach((name, when) -> criteria.addProperty(name, when.toString()));
            if (!criteria.isEmpty()) json.add(advancement.id().toString(), criteria);
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
