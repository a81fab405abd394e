/*
 * Repairs world saves whose level.dat has lost its WorldGenSettings. It checks every singleplayer
 * folder under "saves" and the dedicated-server world named in server.properties, and both go
 * through repairWorld. repairWorld copies the settings from level.dat_old when it can; otherwise
 * it decodes a bundled entry and gives it a seed derived from the folder name. The original
 * level.dat is copied to a timestamped sibling before the file is rewritten. Each failure is
 * logged and counted as not repaired, so one bad world does not stop the others.
 */
package net.ixnetix.worldgen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Stream;

import net.ixnetix.IxnetixMod;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class CloverWorldSaveRecovery {
	private static final String LEVEL_FILE = "level.dat";
	private static final String OLD_LEVEL_FILE = "level.dat_old";
	private static final String WORLD_GEN_SETTINGS = "WorldGenSettings";
	private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter
		.ofPattern("yyyyMMdd_HHmmss");
	private static final String FALLBACK_WORLD_GEN_ENTRY =
		"CgAQV29ybGRHZW5TZXR0aW5ncwEAC2JvbnVzX2NoZXN0AAQABHNlZWS4nxQvmPsKMgEAEWdl"
			+ "bmVyYXRlX2ZlYXR1cmVzAQoACmRpbWVuc2lvbnMKABNtaW5lY3JhZnQ6b3ZlcndvcmxkCgAJ"
			+ "Z2VuZXJhdG9yCAAIc2V0dGluZ3MAE21pbmVjcmFmdDpvdmVyd29ybGQKAAxiaW9tZV9zb3Vy"
			+ "Y2UIAAZwcmVzZXQAE21pbmVjcmFmdDpvdmVyd29ybGQIAAR0eXBlABVtaW5lY3JhZnQ6bXVs"
			+ "dGlfbm9pc2UACAAEdHlwZQAPbWluZWNyYWZ0Om5vaXNlAAgABHR5cGUAE21pbmVjcmFmdDpv"
			+ "dmVyd29ybGQACgAUbWluZWNyYWZ0OnRoZV9uZXRoZXIKAAlnZW5lcmF0b3IIAAhzZXR0aW5n"
			+ "cwAQbWluZWNyYWZ0Om5ldGhlcgoADGJpb21lX3NvdXJjZQgABnByZXNldAAQbWluZWNyYWZ0"
			+ "Om5ldGhlcggABHR5cGUAFW1pbmVjcmFmdDptdWx0aV9ub2lzZQAIAAR0eXBlAA9taW5lY3Jh"
			+ "ZnQ6bm9pc2UACAAEdHlwZQAUbWluZWNyYWZ0OnRoZV9uZXRoZXIACgARbWluZWNyYWZ0OnRo"
			+ "ZV9lbmQKAAlnZW5lcmF0b3IIAAhzZXR0aW5ncwANbWluZWNyYWZ0OmVuZAoADGJpb21lX3Nv"
			+ "dXJjZQgABHR5cGUAEW1pbmVjcmFmdDp0aGVfZW5kAAgABHR5cGUAD21pbmVjcmFmdDpub2lz"
			+ "ZQAIAAR0eXBlABFtaW5lY3JhZnQ6dGhlX2VuZAAAAA==";

	private CloverWorldSaveRecovery() {
	}

	/**
	 * Adds up the repairs from both sources so that a single summary warning is logged, and only
	 * when at least one world changed.
	 */
	public static void repairStartupWorlds(Path gameDirectory) {
		if (gameDirectory == null) {
			return;
		}
		int repaired = repairWorldDirectories(gameDirectory.resolve("saves"));
		Path serverWorld = configuredServerWorld(gameDirectory);
		if (serverWorld != null && repairWorld(serverWorld)) {
			repaired++;
		}
		if (repaired > 0) {
			IxnetixMod.LOGGER.warn(
				"Recovered WorldGenSettings for {} Block Clover save(s). Backups were created beside each level.dat.",
				repaired
			);
		}
	}

	private static int repairWorldDirectories(Path savesDirectory) {
		// A missing saves folder counts as zero repairs rather than an error.
		if (savesDirectory == null || !Files.isDirectory(savesDirectory)) {
			return 0;
		}
		int repaired = 0;
		try (Stream<Path> saves = Files.list(savesDirectory)) {
			for (Path world : saves.filter(Files::isDirectory).toList()) {
				if (repairWorld(world)) {
					repaired++;
				}
			}
		} catch (IOException exception) {
			IxnetixMod.LOGGER.warn(
				"Could not scan singleplayer saves for Block Clover worldgen recovery",
				exception
			);
		}
		// If listing fails partway, the worlds already repaired are still included in the returned
		// count.
		return repaired;
	}

	private static Path configuredServerWorld(Path gameDirectory) {
		Path propertiesPath = gameDirectory.resolve("server.properties");
		if (!Files.isRegularFile(propertiesPath)) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(propertiesPath)) {
			properties.load(input);
			// A missing or blank level-name falls back to "world".
			String levelName = properties.getProperty("level-name", "world").trim();
			if (levelName.isEmpty()) {
				levelName = "world";
			}
			// The path is accepted only if its normalized parent is the game directory. For
			// example, "../other" or "a/b" returns null, so no folder outside or nested below the
			// game directory is touched.
			Path world = gameDirectory.resolve(levelName).normalize();
			return world.getParent() != null && world.getParent().equals(gameDirectory.normalize())
				? world
				: null;
		} catch (IOException exception) {
			IxnetixMod.LOGGER.warn(
				"Could not read server.properties for Block Clover worldgen recovery",
				exception
			);
			return null;
		}
	}

	private static boolean repairWorld(Path world) {
		Path level = world.resolve(LEVEL_FILE);
		if (!Files.isRegularFile(level)) {
			return false;
		}
		try {
			CompoundTag root = NbtIo.readCompressed(level, NbtAccounter.unlimitedHeap());
			CompoundTag data = root.getCompound("Data");
			// Type id 10 is the NBT compound type. A world that already has a compound
			// WorldGenSettings is skipped, so later startups do not rewrite it again.
			if (data.contains(WORLD_GEN_SETTINGS, 10)) {
				return false;
			}
			// The bundled fallback is used only when level.dat_old is missing, unreadable or also
			// lacks a compound WorldGenSettings.
			CompoundTag settings = settingsFromBackup(world.resolve(OLD_LEVEL_FILE));
			boolean fallback = settings == null;
			if (fallback) {
				settings = bundledFallbackSettings();
				// This replaces the seed stored in the bundled entry with one derived from the
				// folder name, so the same folder always gets the same seed.
				settings.putLong("seed", recoverySeed(world.getFileName().toString()));
			}
			Path backup = level.resolveSibling(
				LEVEL_FILE + ".before_ixnetix_recovery_"
					+ LocalDateTime.now().format(BACKUP_TIME)
			);
			// The copy happens before anything is changed, so the original survives a failed
			// write. There is no REPLACE_EXISTING, so a second run in the same second throws here,
			// and the world is left unmodified and reported as failed.
			Files.copy(level, backup, StandardCopyOption.COPY_ATTRIBUTES);
			data.put(WORLD_GEN_SETTINGS, settings);
			NbtIo.writeCompressed(root, level);
			IxnetixMod.LOGGER.warn(
				"Recovered {} using {} WorldGenSettings; backup: {}",
				world.getFileName(),
				fallback ? "bundled fallback" : "level.dat_old",
				backup.getFileName()
			);
			return true;
		} catch (Exception exception) {
			IxnetixMod.LOGGER.error(
				"Could not recover damaged Block Clover save {}",
				world.getFileName(),
				exception
			);
			return false;
		}
	}

	private static CompoundTag settingsFromBackup(Path backup) {
		if (!Files.isRegularFile(backup)) {
			return null;
		}
		try {
			CompoundTag data = NbtIo.readCompressed(backup, NbtAccounter.unlimitedHeap())
				.getCompound("Data");
			return data.contains(WORLD_GEN_SETTINGS, 10)
				? data.getCompound(WORLD_GEN_SETTINGS).copy()
				: null;
		} catch (IOException ignored) {
			return null;
		}
	}

	private static CompoundTag bundledFallbackSettings() throws IOException {
		byte[] entry = Base64.getDecoder().decode(FALLBACK_WORLD_GEN_ENTRY);
		// Wrap the stored entry in an unnamed root compound so it can be read back as NBT.
		try (
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes)
		) {
			output.writeByte(Tag.TAG_COMPOUND);
			output.writeUTF("");
			output.write(entry);
			// The end tag closes the unnamed root compound; without it the reader would run past
			// the written bytes.
			output.writeByte(Tag.TAG_END);
			output.flush();
			try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				// The entry is decoded fresh on every call, so the caller can change the seed
				// without affecting later calls.
				return NbtIo.read(input, NbtAccounter.unlimitedHeap())
					.getCompound(WORLD_GEN_SETTINGS)
					.copy();
			}
		}
	}

	/**
	 * Turns the name's hash into a 64-bit seed through xor-shift and multiply rounds. The int hash
	 * is sign-extended when XORed with the long. Names with equal hashCode get equal seeds.
	 */
	private static long recoverySeed(String worldName) {
		long value = 0x9E3779B97F4A7C15L ^ worldName.hashCode();
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}
}
