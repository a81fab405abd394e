package net.ixnetix.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * The host finds the mod's mixins through the [[mixins]] config named in META-INF/neoforge.mods.toml; the stand-in
 * does not apply them, so these tests hand that config to the Mixin library (see MixinApplier) as a launcher would.
 */
class MixinConfigTest {
	private static String configFromModsToml() throws Exception {
		try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
			Matcher config = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(config.find(), "mods.toml names no mixin config");
			return config.group(1);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void everyMixinOfTheConfigAppliesToTheHostClassesItNames() throws Exception {
		Map<String, Object> applied = MixinApplier.inLoader(configFromModsToml());
		assertEquals(List.of(), applied.get("failures"));
		Map<String, List<String>> targets = (Map<String, List<String>>) applied.get("targets");
		assertTrue(targets.containsKey("net.minecraft.world.entity.Entity") && targets.containsKey("net.minecraft.server.commands.PlaceCommand"));
		// Only a class of another mod, named by a @Pseudo mixin, may be absent.
		((Map<String, Boolean>) applied.get("missing")).forEach((target, pseudo) -> assertTrue(pseudo, target + " is missing"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void theConfigListsEveryMixinOfThePackageOnceAndClientOnesUnderClient() throws Exception {
		Map<String, Object> applied = MixinApplier.inLoader(configFromModsToml());
		Map<String, List<Object>> listed = (Map<String, List<Object>>) applied.get("mixins");
		Map<String, Boolean> classes = MixinApplier.packageClasses("net.ixnetix.mixin");
		List<String> problems = new ArrayList<>();
		classes.forEach((name, mixin) -> {
			if (mixin && !listed.containsKey(name)) problems.add("not listed: " + name);
			if (!mixin && listed.containsKey(name)) problems.add("listed but not a mixin: " + name);
		});
		for (var entry : listed.entrySet()) {
			if (!classes.containsKey(entry.getKey())) problems.add("listed but not in the package: " + entry.getKey());
			boolean client = entry.getValue().get(0).equals("client");
			List<String> targets = (List<String>) entry.getValue().get(1);
			boolean clientTarget = targets.stream().anyMatch(MixinConfigTest::clientOnly);
			if (client != clientTarget) problems.add((client ? "client" : "common") + " mixin with targets " + targets + ": " + entry.getKey());
		}
		assertEquals(List.of(), problems);
		// The config's two lists name each mixin once.
		List<String> entries = new ArrayList<>();
		try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(configFromModsToml())) {
			JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			for (String side : List.of("mixins", "client")) json.getAsJsonArray(side).forEach(entry -> entries.add(entry.getAsString()));
		}
		assertEquals(new LinkedHashSet<>(entries).size(), entries.size());
		assertFalse(entries.isEmpty());
	}

	/** Classes that exist only on the client: those of a client package (the game's, the mod's, another mod's) and the render system. */
	private static boolean clientOnly(String type) {
		return type.contains(".client.") || type.startsWith("com.mojang.blaze3d.");
	}
}
