/*
 * Reads and writes animation clips as pretty-printed JSON files in an ixnetix_animations folder
 * under the game directory, with an exports subfolder for exported copies. Every clip read or
 * written goes through normalize, and every file name through sanitizeName, which reduces it to
 * lowercase letters, digits and underscores. Loading prefers a file on disk and falls back to a
 * clip bundled on the classpath. Failures while loading are reported as null, while saving and
 * exporting propagate IOException.
 */
package net.ixnetix.animation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.ixnetix.animation.CloverAnimatorData.AnimationClip;
import net.neoforged.fml.loading.FMLPaths;

public final class CloverAnimatorStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";

    private CloverAnimatorStorage() {
    }

    public static Path animationDirectory() {
        return FMLPaths.GAMEDIR.get().resolve("ixnetix_animations");
    }

    public static Path exportDirectory() {
        return animationDirectory().resolve("exports");
    }

    /**
     * A file on disk shadows a bundled resource with the same sanitized name. Null is returned
     * when neither exists, on any read error, or when the JSON is malformed.
     */
    public static AnimationClip load(String name) {
        Path path = animationDirectory().resolve(sanitizeName(name) + EXTENSION);
        try {
            String json;
            if (!Files.exists(path)) {
                // Fall back to the animation bundled with the mod's assets
                String resource = "/assets/ixnetix/animations/" + sanitizeName(name) + EXTENSION;
                try (InputStream stream = CloverAnimatorStorage.class.getResourceAsStream(resource)) {
                    if (stream == null) {
                        return null;
                    }
                    json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                json = Files.readString(path, StandardCharsets.UTF_8);
            }
            return fromJson(json);
        } catch (IOException | JsonSyntaxException exception) {
            return null;
        }
    }

    public static AnimationClip fromJson(String json) {
        // If Gson yields null, normalize substitutes the built-in default clip.
        return CloverAnimatorData.normalize(GSON.fromJson(json, AnimationClip.class));
    }

    public static String toJson(AnimationClip clip) {
        return GSON.toJson(CloverAnimatorData.normalize(clip));
    }

    /**
     * Normalizes and renames the passed clip itself, so the caller sees the sanitized name
     * afterwards. An existing file with that name is overwritten.
     */
    public static Path save(AnimationClip clip) throws IOException {
        clip = CloverAnimatorData.normalize(clip);
        clip.name = sanitizeName(clip.name);
        Files.createDirectories(animationDirectory());
        Path path = animationDirectory().resolve(clip.name + EXTENSION);
        Files.writeString(path, toJson(clip), StandardCharsets.UTF_8);
        return path;
    }

    /**
     * Works like save but writes into the exports subfolder, which animationNames does not list.
     */
    public static Path export(AnimationClip clip) throws IOException {
        clip = CloverAnimatorData.normalize(clip);
        clip.name = sanitizeName(clip.name);
        Files.createDirectories(exportDirectory());
        Path path = exportDirectory().resolve(clip.name + EXTENSION);
        Files.writeString(path, toJson(clip), StandardCharsets.UTF_8);
        return path;
    }

    /**
     * Lists only top-level .json files in the animation folder, not bundled resources or exports.
     * A listing error is swallowed, and whatever names were gathered are still returned sorted.
     */
    public static List<String> animationNames() {
        List<String> names = new ArrayList<>();
        Path directory = animationDirectory();
        if (!Files.isDirectory(directory)) {
            return names;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(EXTENSION))
                    .forEach(path -> {
                        String fileName = path.getFileName().toString();
                        names.add(fileName.substring(0, fileName.length() - EXTENSION.length()));
                    });
        } catch (IOException ignored) {
        }
        names.sort(String::compareTo);
        return names;
    }

    /**
     * Dots and slashes pass the filter but are then turned into underscores, so the result cannot
     * act as a path separator or parent reference. For example, "../My Anim-2.v1" becomes
     * "___my_anim_2_v1". A name left empty falls back to debug_animation.
     */
    public static String sanitizeName(String name) {
        String sanitized = name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        sanitized = sanitized.replaceAll("[^a-z0-9_./]", "");
        sanitized = sanitized.replace('/', '_').replace('.', '_');
        return sanitized.isBlank() ? "debug_animation" : sanitized;
    }
}
