/*
 * inLoader finds where each needed library, the mod and the host sit, opens a new URLClassLoader
 * over them whose parent is the platform loader, loads a second copy of MixinApplier there and
 * calls its apply by reflection. Inside that copy, apply points Mixin at the nested Service
 * through the "mixin.service" property, swaps in the map-backed Properties, boots, and then uses
 * the transformer factory that Service.offer stored in the static field while Mixin booted. The
 * steps have to run in that order: Properties before MixinBootstrap.init, and createTransformer
 * only after the factory has been offered. Service and the helpers read every class and resource
 * through MixinApplier's own loader, which in that copy is the new loader. packageClasses works
 * apart from all of this and reads the compiled class files straight from disk.
 */
package net.ixnetix.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * Applies a mixin config to the host's classes as a launcher does: the Mixin library is booted with a service that
 * reads classes from the class path, every target class of the config goes through the transformer, and any mixin
 * that fails to apply is reported. Injectors must inject at least once (countInjections), so a target method or call
 * that the host class lacks is a failure too.
 *
 * The work runs in an isolated class loader, so that booting Mixin leaves the tests' own classes alone; see inLoader.
 */
public final class MixinApplier {
	/**
	 * Stays null until Service.offer receives the factory while Mixin boots; each class loader
	 * holding a copy of this class has its own field.
	 */
	private static IMixinTransformerFactory factory;

	private MixinApplier() {
	}

	/** Runs apply(config) in a class loader of its own over the libraries, the mod and the host. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> inLoader(String config) throws Exception {
		List<URL> urls = new ArrayList<>();
		// Each anchor class contributes the jar or directory that holds it; several can share one
		// location, so duplicates are skipped.
		for (Class<?> type : new Class<?>[] { org.objectweb.asm.ClassReader.class, org.objectweb.asm.tree.ClassNode.class, org.objectweb.asm.commons.Remapper.class,
				org.objectweb.asm.util.CheckClassAdapter.class, org.objectweb.asm.tree.analysis.Analyzer.class, Mixins.class,
				JsonParser.class, com.llamalad7.mixinextras.MixinExtrasBootstrap.class, MixinApplier.class, net.ixnetix.IxnetixMod.class,
				net.minecraft.world.entity.Entity.class })
			if (!urls.contains(where(type))) urls.add(where(type));
		// The config must be found by the caller's loader; if it is not, json is null and the next
		// line throws.
		URL json = MixinApplier.class.getClassLoader().getResource(config);
		// Strips the config's own path from its URL to get the root holding it, e.g.
		// ".../classes/x.mixins.json" with config "x.mixins.json" gives ".../classes/".
		URL root = java.net.URI.create(json.toString().substring(0, json.toString().length() - config.length())).toURL();
		if (!urls.contains(root)) urls.add(root);
		// Because the parent is the platform loader, the tests' classes and Mixin are loaded fresh
		// from these URLs and not shared with the caller.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
			Class<?> applier = Class.forName(MixinApplier.class.getName(), true, loader);
			// Map is a JDK type shared by both loaders, so the cast works, and the values are JDK
			// collections, strings and booleans.
			return (Map<String, Object>) applier.getMethod("apply", String.class).invoke(null, config);
		}
	}

	private static URL where(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	/**
	 * Boots Mixin on the client side, adds the config and transforms each target class. The result holds "targets"
	 * (target class name to the mixins naming it), "missing" (targets not on the class path, with whether every mixin
	 * naming it is @Pseudo), "failures" (one line per class that failed) and "mixins" (each listed mixin to its targets
	 * and whether it is listed under client).
	 */
	public static Map<String, Object> apply(String config) throws Exception {
		// The earlier value is kept so that finally can put it back.
		String previous = System.getProperty("mixin.service");
		System.setProperty("mixin.service", Service.class.getName());
		System.setProperty("mixin.debug.countInjections", "true");
		try {
			// MixinService keeps a private singleton; its property service is swapped for a
			// map-backed one before booting, so Mixin reads its global properties from that map.
			Method instance = MixinService.class.getDeclaredMethod("getInstance");
			instance.setAccessible(true);
			Field properties = MixinService.class.getDeclaredField("propertyService");
			properties.setAccessible(true);
			properties.set(instance.invoke(null), new Properties());
			MixinBootstrap.init();
			Mixins.addConfiguration(config);
			// The side is set to CLIENT so that mixins listed under "client" apply too.
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			// gotoPhase is not public; the environment is stepped through INIT and then DEFAULT,
			// in that order.
			Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			phase.setAccessible(true);
			phase.invoke(null, MixinEnvironment.Phase.INIT);
			phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			// factory was filled in by Service.offer during MixinBootstrap.init.
			IMixinTransformer transformer = factory.createTransformer();
			com.llamalad7.mixinextras.MixinExtrasBootstrap.init();

			Map<String, Object> mixins = new LinkedHashMap<>();
			Map<String, List<String>> targets = new LinkedHashMap<>();
			Map<String, Boolean> pseudo = new HashMap<>();
			// The config is read again as JSON to list its mixins; "mixins" comes before "client",
			// so the mixins map keeps that order, and a list the config does not have is skipped.
			JsonObject json = JsonParser.parseReader(new InputStreamReader(resource(config), StandardCharsets.UTF_8)).getAsJsonObject();
			String pkg = json.get("package").getAsString();
			for (String side : List.of("mixins", "client")) {
				if (!json.has(side)) continue;
				for (JsonElement entry : json.getAsJsonArray(side)) {
					String name = pkg + "." + entry.getAsString();
					ClassNode node = node(name);
					// A listed mixin class that is not on the class path still gets an entry in
					// mixins, with no targets.
					List<String> named = node == null ? List.of() : mixinTargets(node);
					mixins.put(name, List.of(side, named));
					for (String target : named) {
						targets.computeIfAbsent(target, t -> new ArrayList<>()).add(name);
						// A target counts as pseudo only when every mixin naming it carries
						// @Pseudo: one @Pseudo mixin and one plain one give false.
						pseudo.merge(target, hasAnnotation(node, "Lorg/spongepowered/asm/mixin/Pseudo;"), Boolean::logicalAnd);
					}
				}
			}
			Map<String, Boolean> missing = new LinkedHashMap<>();
			List<String> failures = new ArrayList<>();
			for (String target : targets.keySet()) {
				byte[] bytes = bytes(target);
				// A target class with no bytes is never transformed and is only reported as
				// missing, with its pseudo flag.
				if (bytes == null) {
					missing.put(target, pseudo.get(target));
					continue;
				}
				try {
					// The transformed bytes are dropped; only whether transforming throws matters.
					transformer.transformClassBytes(target, target, bytes);
				} catch (Throwable error) {
					Throwable cause = error;
					while (cause.getCause() != null) cause = cause.getCause();
					failures.add(target + ": " + cause);
				}
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("mixins", mixins);
			result.put("targets", targets);
			result.put("missing", missing);
			result.put("failures", failures);
			return result;
		} finally {
			// The counting flag is cleared however it was set before; mixin.service gets its
			// earlier value back, or is cleared if there was none.
			System.clearProperty("mixin.debug.countInjections");
			if (previous == null) System.clearProperty("mixin.service");
			else System.setProperty("mixin.service", previous);
		}
	}

	/** The classes a mixin names in @Mixin(value = ..., targets = ...). */
	private static List<String> mixinTargets(ClassNode node) {
		List<String> out = new ArrayList<>();
		for (AnnotationNode annotation : annotations(node)) {
			// In an ASM AnnotationNode, values alternates names and values, so the loop steps by
			// two.
			if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) continue;
			for (int i = 0; i < annotation.values.size(); i += 2) {
				Object value = annotation.values.get(i + 1);
				if (annotation.values.get(i).equals("value")) for (Object type : (List<?>) value) out.add(((Type) type).getClassName());
				// targets holds internal names with slashes; value holds Type objects.
				if (annotation.values.get(i).equals("targets")) for (Object name : (List<?>) value) out.add(((String) name).replace('/', '.'));
			}
		}
		return out;
	}

	/** Whether each top-level class of the package carries @Mixin, read from the compiled classes. */
	public static Map<String, Boolean> packageClasses(String pkg) throws Exception {
		// Files.list needs the compiled classes to sit in a directory, not a jar.
		Path root = Path.of(where(net.ixnetix.IxnetixMod.class).toURI());
		Path dir = root.resolve(pkg.replace('.', '/'));
		Map<String, Boolean> out = new LinkedHashMap<>();
		Set<String> names = new TreeSet<>();
		try (var files = Files.list(dir)) {
			// Names are sorted by the TreeSet, and nested classes, whose names contain "$", are
			// left out.
			files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".class") && !file.contains("$")).forEach(names::add);
		}
		for (String file : names) {
			// ISO-8859-1 maps each byte to one char, so the ASCII descriptor can be found by a
			// plain string search.
			byte[] bytes = Files.readAllBytes(dir.resolve(file));
			// The Mixin annotation is kept in the class file only (not at run time), so its descriptor is looked for there.
			out.put(pkg + "." + file.substring(0, file.length() - ".class".length()),
					new String(bytes, StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;"));
		}
		return out;
	}

	private static boolean hasAnnotation(ClassNode node, String desc) {
		for (AnnotationNode annotation : annotations(node)) if (annotation.desc.equals(desc)) return true;
		return false;
	}

	/**
	 * Mixin annotations are kept only in the class file and show up among the invisible
	 * annotations, so both lists are searched.
	 */
	private static List<AnnotationNode> annotations(ClassNode node) {
		List<AnnotationNode> out = new ArrayList<>();
		if (node.visibleAnnotations != null) out.addAll(node.visibleAnnotations);
		if (node.invisibleAnnotations != null) out.addAll(node.invisibleAnnotations);
		return out;
	}

	private static InputStream resource(String name) {
		// Inside the copy started by inLoader, this is the new URLClassLoader.
		return MixinApplier.class.getClassLoader().getResourceAsStream(name);
	}

	private static byte[] bytes(String className) throws IOException {
		// Dots become slashes to form the resource path; null is returned when no such class file
		// exists.
		try (InputStream in = resource(className.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static ClassNode node(String className) throws IOException {
		byte[] bytes = bytes(className);
		if (bytes == null) return null;
		ClassNode node = new ClassNode();
		// Flags 0 reads the whole class, code included.
		new ClassReader(bytes).accept(node, 0);
		return node;
	}

	/** Global properties kept in a map, as a launcher's blackboard keeps them. */
	public static final class Properties implements IGlobalPropertyService {
		/**
		 * Records compare by name, so keys resolved twice from the same name reach the same map
		 * entry.
		 */
		private record Key(String name) implements IPropertyKey {
		}

		private final Map<IPropertyKey, Object> values = new HashMap<>();

		@Override public IPropertyKey resolveKey(String name) { return new Key(name); }
		@SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
		@Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
		/**
		 * getOrDefault returns null, not the default, for a key stored with a null value.
		 */
		@SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }

		@Override
		public String getPropertyString(IPropertyKey key, String defaultValue) {
			Object value = values.get(key);
			return value == null ? defaultValue : value.toString();
		}
	}

	/** The Mixin service of this test launch: classes and resources come from this class's loader, on the client side. */
	public static final class Service implements IMixinService, IClassProvider, IClassBytecodeProvider {
		/**
		 * A maximum depth of 1 is passed to ReEntranceLock.
		 */
		private final ReEntranceLock lock = new ReEntranceLock(1);

		@Override public String getName() { return "ixnetix-test"; }
		@Override public boolean isValid() { return true; }
		@Override public void prepare() {}
		@Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }
		/**
		 * Only the transformer factory is kept; any other internal offered is ignored.
		 */
		@Override public void offer(IMixinInternal internal) { if (internal instanceof IMixinTransformerFactory f) factory = f; }
		@Override public void init() {}
		@Override public void beginPhase() {}
		@Override public void checkEnv(Object bootSource) {}
		@Override public ReEntranceLock getReEntranceLock() { return lock; }
		@Override public IClassProvider getClassProvider() { return this; }
		@Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
		@Override public ITransformerProvider getTransformerProvider() { return null; }
		@Override public IClassTracker getClassTracker() { return null; }
		@Override public IMixinAuditTrail getAuditTrail() { return null; }
		@Override public Collection<String> getPlatformAgents() { return List.of(); }
		/**
		 * A virtual container named after this service is primary, and no other mixin containers
		 * are given.
		 */
		@Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
		@Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
		@Override public InputStream getResourceAsStream(String name) { return resource(name); }
		@Override public String getSideName() { return "CLIENT"; }
		@Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return null; }
		@Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return null; }
		@Override public ILogger getLogger(String name) { return new LoggerAdapterConsole(name); }
		@SuppressWarnings("deprecation") @Override public URL[] getClassPath() { return new URL[0]; }
		@Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, false); }
		/**
		 * Classes are loaded through MixinApplier's loader and initialized only when the caller
		 * asks for it.
		 */
		@Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, MixinApplier.class.getClassLoader()); }
		@Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }
		/**
		 * Defaults pass down to the three-argument form, which ignores runTransformers and reads
		 * the class file as it is.
		 */
		@Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
		@Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
			// Mixin may pass either dotted or slashed names, so slashes are turned into dots
			// before looking the class up.
			byte[] bytes = bytes(name.replace('/', '.'));
			if (bytes == null) throw new ClassNotFoundException(name);
			ClassNode node = new ClassNode();
			new ClassReader(bytes).accept(node, readerFlags);
			return node;
		}
	}
}
