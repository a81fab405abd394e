// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Loads the mod as the host does for single player: a mod event bus, a ModContainer, the @Mod
 * class constructed by reflection, every @EventBusSubscriber class registered on its bus, the
 * mod-bus events posted in the host's order, the recipe viewer plug-ins, and later the server's
 * start events. It runs once per process; load() returns the same loader after that.
 * Problems (a class that fails to load, a listener that throws) are printed and kept in problems().
 */
public final class Loader {
    public static final String MOD_ID = "ixnetix";
    public static final String MOD_CLASS = "net.ixnetix.IxnetixMod";
    private static final byte[] SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] JEI_DESC = "Lmezz/jei/api/JeiPlugin;".getBytes(StandardCharsets.UTF_8);
    /** Registries filled first, in this order (by path); the rest follow in the order the root registry holds them. */
    private static final List<String> FIRST = List.of("attachment_types", "fluid_type", "sound_event", "fluid", "mob_effect", "attribute", "armor_material", "data_component_type", "block", "entity_type", "item");
    private static Loader instance;

    private final IEventBus modBus;
    private final ModContainer container;
    private final List<String> problems = new ArrayList<>();
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final List<IModPlugin> jeiPlugins = new ArrayList<>();
    private final JeiRuntime jei = new JeiRuntime();
    private Object mod;

    private Loader() {
        FMLEnvironment.dist = Dist.CLIENT;
        this.modBus = BusBuilder.builder()
                .classChecker(type -> {
                    if (!IModBusEvent.class.isAssignableFrom(type)) throw new IllegalArgumentException(type.getName() + " is not a mod bus event");
                })
                .setExceptionHandler((bus, event, listeners, index, throwable) -> {})
                .build();
        this.container = new ModContainer(MOD_ID);
        ModList.get().add(container);
    }

    /** Loads the mod (the first time) and returns the loader. */
    public static synchronized Loader load() {
        if (instance == null) {
            instance = new Loader();
            instance.run();
        }
        return instance;
    }

    public Object mod() { return mod; }
    public List<Class<?>> subscribers() { return List.copyOf(subscribers); }
    public List<String> problems() { return List.copyOf(problems); }
    public JeiRuntime jei() { return jei; }

    private void problem(String what, Throwable t) {
        Throwable cause = t;
        while (cause instanceof java.lang.reflect.InvocationTargetException || cause instanceof ExceptionInInitializerError) {
            if (cause.getCause() == null) break;
            cause = cause.getCause();
        }
        String line = what + (cause == null ? "" : ": " + cause);
        problems.add(line);
        PrintStream err = System.err;
        err.println("[loader] " + line);
        if (cause != null && Boolean.getBoolean("ixnetix.loader.trace")) cause.printStackTrace(err);
    }

    /**
     * A listener that throws ends up in problems() here, and loading goes on with the next event.
     * In the host, a failing mod-bus listener stops mod loading and the game shows its loading
     * error screen instead.
     */
    private <E extends Event> E post(IEventBus bus, E event) {
        try {
            return bus.post(event);
        } catch (Throwable t) {
            problem("a listener of " + event.getClass().getName() + " failed", t);
            return event;
        }
    }

    private void run() {
        try {
            Bootstrap.bootStrap();
        } catch (Throwable t) {
            problem("the host's registries failed to bootstrap", t);
        }
        Class<?> modClass = null;
        try {
            modClass = Class.forName(MOD_CLASS, true, Loader.class.getClassLoader());
        } catch (Throwable t) {
            problem("the mod class " + MOD_CLASS + " failed to load", t);
        }
        if (modClass != null) construct(modClass);
        List<Class<?>> annotated = modClass == null ? List.of() : scan(modClass);
        for (Class<?> c : annotated) {
            if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribe(c);
            if (c.isAnnotationPresent(JeiPlugin.class)) makeJeiPlugin(c);
        }
        postRegistries();
        post(modBus, new ModifyDefaultComponentsEvent());
        EntityAttributeCreationEvent attributes = post(modBus, new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        post(modBus, new RegisterSpawnPlacementsEvent());
        post(modBus, new FMLCommonSetupEvent(container));
        post(modBus, new RegisterPayloadHandlersEvent());
        post(modBus, new RegisterCapabilitiesEvent());
        clientSetup();
        for (IModPlugin plugin : jeiPlugins) runJeiPlugin(plugin);
    }

    /** Calls the constructor whose parameters are all among: the mod bus, the ModContainer, the Dist. */
    private void construct(Class<?> modClass) {
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null || !MOD_ID.equals(annotation.value())) problem(modClass.getName() + " has no @Mod(\"" + MOD_ID + "\")", null);
        Constructor<?>[] constructors = modClass.getConstructors();
        Arrays.sort(constructors, (a, b) -> b.getParameterCount() - a.getParameterCount());
        for (Constructor<?> constructor : constructors) {
            Object[] args = new Object[constructor.getParameterCount()];
            boolean ok = true;
            Class<?>[] types = constructor.getParameterTypes();
            for (int i = 0; i < types.length && ok; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
                else ok = false;
            }
            if (!ok) continue;
            try {
                mod = constructor.newInstance(args);
            } catch (Throwable t) {
                problem("constructing " + modClass.getName() + " failed", t);
            }
            return;
        }
        problem(modClass.getName() + " has no constructor taking (IEventBus, ModContainer, Dist)", null);
    }

    private void subscribe(Class<?> c) {
        EventBusSubscriber annotation = c.getAnnotation(EventBusSubscriber.class);
        if (!annotation.modid().isEmpty() && !annotation.modid().equals(MOD_ID)) return;
        if (!Arrays.asList(annotation.value()).contains(FMLEnvironment.dist)) return;
        IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
        try {
            bus.register(c);
            subscribers.add(c);
        } catch (Throwable t) {
            problem("registering " + c.getName() + " on the " + annotation.bus() + " bus failed", t);
        }
    }

    private void makeJeiPlugin(Class<?> c) {
        try {
            if (!IModPlugin.class.isAssignableFrom(c)) throw new IllegalStateException("not an IModPlugin");
            jeiPlugins.add((IModPlugin) c.getDeclaredConstructor().newInstance());
        } catch (Throwable t) {
            problem("the recipe viewer plug-in " + c.getName() + " failed to construct", t);
        }
    }

    /**
     * Only these four plug-in hooks are called. The viewer also calls others, such as
     * registerItemSubtypes, registerRecipeTransferHandlers and onRuntimeAvailable, and those never
     * run here.
     */
    private void runJeiPlugin(IModPlugin plugin) {
        try {
            plugin.registerCategories(jei);
            plugin.registerRecipes(jei);
            plugin.registerRecipeCatalysts(jei);
            plugin.registerGuiHandlers(jei);
        } catch (Throwable t) {
            problem("the recipe viewer plug-in " + plugin.getClass().getName() + " failed", t);
        }
    }

    // ---- scanning

    /** The classes under the mod class's package root that carry @EventBusSubscriber or @JeiPlugin, loaded (a failure is reported and skipped). */
    private List<Class<?>> scan(Class<?> modClass) {
        // Only classes under the mod class's package are examined. The host registers annotated
        // classes from anywhere in the mod's files.
        String packagePath = modClass.getPackageName().replace('.', '/') + "/";
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try {
            URL url = modClass.getClassLoader().getResource(modClass.getName().replace('.', '/') + ".class");
            if (url == null) throw new IOException("cannot find the class file of " + modClass.getName());
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith(packagePath) && name.endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) { classes.put(name, in.readAllBytes()); }
                        }
                    }
                }
            } else {
                Path classFile = Path.of(url.toURI());
                Path root = classFile;
                for (int i = 0; i < modClass.getName().split("\\.").length; i++) root = root.getParent();
                Path start = root.resolve(packagePath);
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList())
                        classes.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                }
            }
        } catch (IOException | URISyntaxException e) {
            problem("scanning the mod's classes failed", e);
        }
        List<Class<?>> found = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            if (!contains(entry.getValue(), SUBSCRIBER_DESC) && !contains(entry.getValue(), JEI_DESC)) continue;
            String name = entry.getKey().substring(0, entry.getKey().length() - ".class".length()).replace('/', '.');
            try {
                Class<?> c = Class.forName(name, false, modClass.getClassLoader());
                if (c.isAnnotationPresent(EventBusSubscriber.class) || c.isAnnotationPresent(JeiPlugin.class)) found.add(c);
            } catch (Throwable t) {
                problem("the class " + name + " failed to load", t);
            }
        }
        return found;
    }

    private static boolean contains(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return true;
        }
        return false;
    }

    // ---- registries

    /** Posts RegisterEvent once for each registry, filling every DeferredRegister attached to the mod bus. */
    private void postRegistries() {
        for (DeferredRegister<?> register : DeferredRegister.all()) NeoForgeRegistries.registry(register.getRegistryKey());
        NeoForgeRegistries.registry(NeoForgeRegistries.Keys.FLUID_TYPES);
        List<Registry<?>> order = new ArrayList<>();
        Map<String, Registry<?>> byPath = new LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (registry == BuiltInRegistries.REGISTRY) continue;
            byPath.putIfAbsent(registry.key().location().getPath(), registry);
        }
        for (String path : FIRST) if (byPath.containsKey(path)) order.add(byPath.get(path));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY)
            if (registry != BuiltInRegistries.REGISTRY && !order.contains(registry)) order.add(registry);
        for (Registry<?> registry : order) post(modBus, new RegisterEvent(registry.key(), registry));
    }

    // ---- the client side of single player

    private void clientSetup() {
        Minecraft mc = Minecraft.getInstance();
        post(modBus, new FMLClientSetupEvent(container));
        post(modBus, new RegisterKeyMappingsEvent());

        EntityRenderersEvent.RegisterLayerDefinitions layers = post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.getLayers().forEach((location, supplier) -> {
            try {
                LayerDefinition definition = supplier.get();
                mc.getEntityModels().register(location, definition);
            } catch (Throwable t) {
                problem("the model layer " + location + " failed to build", t);
            }
        });

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher, mc.getItemRenderer(), dispatcher.getItemInHandRenderer(), mc.getResourceManager(), mc.getEntityModels(), mc.getModelManager());
        EntityRenderersEvent.RegisterRenderers renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach((type, provider) -> {
            try {
                dispatcher.renderers.put(type, provider.create(context));
            } catch (Throwable t) {
                problem("the renderer of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " failed to build", t);
            }
        });
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            try {
                dispatcher.playerRenderers.put(skin, new PlayerRenderer(context, skin == PlayerSkin.Model.SLIM));
            } catch (Throwable t) {
                problem("the player renderer " + skin + " failed to build", t);
            }
        }
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(mc.getItemRenderer());
        renderers.getBlockEntityRenderers().forEach((type, provider) -> {
            try {
                mc.getBlockEntityRenderDispatcher().renderers.put(type, provider.create(blockContext));
            } catch (Throwable t) {
                problem("the renderer of block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type) + " failed to build", t);
            }
        });
        post(modBus, new EntityRenderersEvent.AddLayers(dispatcher.renderers, dispatcher.playerRenderers, context));

        post(modBus, new RegisterMenuScreensEvent());
        post(modBus, new RegisterParticleProvidersEvent(mc.particleEngine));
        post(modBus, new RegisterShadersEvent(mc.getResourceManager()));
        post(modBus, new RegisterClientExtensionsEvent());
        post(modBus, new RegisterColorHandlersEvent.Item());

        ModelEvent.RegisterAdditional additional = post(modBus, new ModelEvent.RegisterAdditional());
        ModelManager models = mc.getModelManager();
        for (ModelResourceLocation location : additional.getModels()) models.getModels().putIfAbsent(location, models.getModel(location));
        post(modBus, new ModelEvent.ModifyBakingResult(models.getModels()));
        post(modBus, new ModelEvent.BakingCompleted(models));

        RegisterClientReloadListenersEvent reload = post(modBus, new RegisterClientReloadListenersEvent());
        // Only ResourceManagerReloadListener instances run, once, at setup. Other
        // PreparableReloadListeners are collected but never run, while the host runs every
        // registered listener on each resource reload.
        for (PreparableReloadListener listener : reload.getListeners()) {
            try {
                if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(mc.getResourceManager());
            } catch (Throwable t) {
                problem("a client reload listener failed", t);
            }
        }
        post(modBus, new AddPackFindersEvent());
        buildCreativeTabs();
    }

    /** Builds every creative tab's items: its own generator, then BuildCreativeModeTabContentsEvent. */
    private void buildCreativeTabs() {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(true, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceKey<CreativeModeTab> key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElse(null);
            try {
                tab.buildContents(parameters);
                Collection<ItemStack> items = tab.getDisplayItems();
                List<ItemStack> list = items instanceof List<ItemStack> l ? l : new ArrayList<>(items);
                post(modBus, new BuildCreativeModeTabContentsEvent(tab, key, parameters, list));
            } catch (Throwable t) {
                problem("building the creative tab " + (key == null ? tab : key.location()) + " failed", t);
            }
        }
    }

    // ---- the server

    /** The server's start: ServerAboutToStartEvent, RegisterCommandsEvent with the server's dispatcher, ServerStartedEvent. */
    public void startServer(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        post(NeoForge.EVENT_BUS, new ServerAboutToStartEvent(server));
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // The host posts RegisterCommandsEvent when it builds the server's command set, before
        // ServerAboutToStartEvent, and again on each data reload. Here it is posted once, after
        // that event.
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(dispatcher, Commands.CommandSelection.INTEGRATED, CommandBuildContext.simple(server.registryAccess())));
        post(NeoForge.EVENT_BUS, new ServerStartedEvent(server));
    }

    /** The server's stop: ServerStoppingEvent, the server's own stop (players leave, data saved, LevelEvent.Unload), ServerStoppedEvent. */
    public void stopServer(MinecraftServer server) {
        post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        try {
            server.stopServer();
        } catch (Throwable t) {
            problem("stopping the server failed", t);
        }
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
        if (ServerLifecycleHooks.getCurrentServer() == server) ServerLifecycleHooks.setCurrentServer(null);
    }
}
