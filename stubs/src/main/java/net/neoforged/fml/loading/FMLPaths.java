// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    /** The game directory: run/ under the working directory, or the path in the system property ixnetix.gamedir. */
    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() {
        Path dir = relative.isEmpty() ? gameDir() : gameDir().resolve(relative);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public static synchronized Path gameDir() {
        if (gameDir == null) gameDir = Path.of(System.getProperty("ixnetix.gamedir", "run")).toAbsolutePath();
        return gameDir;
    }
}
