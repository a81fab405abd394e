/*
 * Starts the mod in a Console and checks that loading reported no problems and that what the mod
 * registers is live on the host: an entity attribute, a game rule, a network payload and the
 * command tree. A reflective sweep over every compiled mod class then checks each static
 * DeferredHolder, each client-side event subscriber and each payload type. Each test opens its own
 * Console in try-with-resources, so the host is closed even when an assertion fails. modClasses
 * finds the classes by walking the directory that holds IxnetixMod.class.
 */
package net.ixnetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.ixnetix.entity.DummyEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.network.IxnetixModVariables;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

class IxnetixModStartTest {
	@Test
	void theLoaderStartsTheModWithItsRegistriesEventsPayloadsAndCommands() {
		// Comparing against an empty list puts every loader problem into the failure message, not
		// only a count.
		try (Console console = Console.start()) {
			assertEquals(List.of(), console.loader().problems());
			assertInstanceOf(IxnetixMod.class, console.loader().mod());
			// Living types get the attributes the mod gives them: the dummy cannot be knocked back.
			DummyEntity dummy = IxnetixModEntities.DUMMY.get().create(console.server().overworld());
			// The base value is read, so modifiers added later in the game do not affect this
			// check.
			assertEquals(1.0D, dummy.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getBaseValue());
			assertNotNull(IxnetixModGameRules.RANDOM_MAGIC);
			// The rule must both exist and read true on a freshly started overworld.
			assertTrue(console.server().overworld().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC));
			// Only the clientbound direction is checked for the player variables sync message.
			assertTrue(NetworkRegistry.isRegistered(IxnetixModVariables.PlayerVariablesSyncMessage.TYPE, PacketFlow.CLIENTBOUND));
			var ixnetix = console.server().getCommands().getDispatcher().getRoot().getChild("ixnetix");
			// Each listed literal must sit directly under the ixnetix node; the branch name is the
			// failure message, so a missing one is named.
			for (String branch : List.of("guide", "set", "get", "reset", "dummy", "quest", "dungeon", "magicchances", "magicclaims", "leave_devil_trial", "target"))
				assertNotNull(ixnetix.getChild(branch), branch);
		}
	}

	@Test
	void everyHolderSubscriberAndPayloadOfTheModIsJoinedToTheHost() throws Exception {
		try (Console console = Console.start()) {
			// Findings are collected rather than asserted one by one, so a single run reports
			// every unbound holder, missed subscriber and unregistered payload together.
			List<String> missing = new ArrayList<>();
			for (Class<?> type : modClasses()) {
				EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
				// Only subscribers whose value includes Dist.CLIENT are compared with the loader's
				// subscriber list; a subscriber annotated for other dists alone is skipped.
				if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT) && !console.loader().subscribers().contains(type))
					missing.add("subscriber " + type.getName());
				for (Field field : type.getDeclaredFields()) {
					// field.get(null) below reads the field without an instance, so only static
					// fields are considered.
					if (!Modifier.isStatic(field.getModifiers())) continue;
					if (DeferredHolder.class.isAssignableFrom(field.getType())) {
						field.setAccessible(true);
						// The pattern test is also false for a null value, so a holder field that
						// was never assigned is reported the same way as one that is not bound.
						if (!(field.get(null) instanceof DeferredHolder<?, ?> holder) || !holder.isBound())
							missing.add("holder " + type.getName() + "." + field.getName());
					} else if (field.getType() == CustomPacketPayload.Type.class && CustomPacketPayload.class.isAssignableFrom(type)) {
						// Payload types are checked only on static CustomPacketPayload.Type fields
						// of classes that themselves implement CustomPacketPayload.
						field.setAccessible(true);
						CustomPacketPayload.Type<?> payload = (CustomPacketPayload.Type<?>) field.get(null);
						// Registration in either direction is enough; a type registered in neither
						// is reported by its id.
						if (!NetworkRegistry.isRegistered(payload, PacketFlow.SERVERBOUND) && !NetworkRegistry.isRegistered(payload, PacketFlow.CLIENTBOUND))
							missing.add("payload " + payload.id());
					}
				}
			}
			assertEquals(List.of(), missing);
		}
	}

	/** Every class under net.ixnetix, loaded without initialising it. */
	private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
		// The resource name is resolved relative to IxnetixMod's own package, giving the compiled
		// class file; Path.of needs its URI to point at a file on the default file system.
		Path classFile = Path.of(IxnetixMod.class.getResource("IxnetixMod.class").toURI());
		// Three parents up strips IxnetixMod.class, then ixnetix, then net, so
		// root/net/ixnetix/IxnetixMod.class gives root, the class output root.
		Path root = classFile.getParent().getParent().getParent();
		List<Class<?>> classes = new ArrayList<>();
		try (Stream<Path> files = Files.walk(classFile.getParent())) {
			// Files.walk descends into subpackages, and sorting fixes the load order and therefore
			// the order of entries in missing.
			for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
				// The path relative to root with separators turned into dots gives the binary
				// name, e.g. net/ixnetix/barrier/BarrierEntity.class becomes
				// net.ixnetix.barrier.BarrierEntity.class before the suffix is cut; nested classes
				// keep their $ form.
				String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
				// Passing false loads each class without running its static initialisers; the
				// static field reads in the test are what first initialise a class.
				classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, IxnetixMod.class.getClassLoader()));
			}
		}
		return classes;
	}
}
