// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/** The client: one per process, bound by the console to its client player and level. */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public MultiPlayerGameMode gameMode;
    public Entity cameraEntity;
    public File gameDirectory = new File(System.getProperty("user.dir"));
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window(854, 480);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final User user = new User("Player");
    private ClientPacketListener connection;
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
    private RenderTarget mainRenderTarget;
    private RenderBuffers renderBuffers;
    private EntityModelSet entityModels;
    private EntityRenderDispatcher entityRenderDispatcher;
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private ItemRenderer itemRenderer;
    private BlockRenderDispatcher blockRenderer;
    private BlockColors blockColors;

    private Minecraft() {
        resizeDisplay();
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** The console binds its client player and level here (null, null when it leaves the world). */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.connection = player == null ? null : player.connection;
        this.gameMode = player == null ? null : new MultiPlayerGameMode(this);
        particleEngine.setLevel(level);
    }

    public ClientPacketListener getConnection() { return connection; }

    /** The client's own part of a client tick: the open screen, the client level's own entities, the particles. */
    public void tick() {
        if (screen != null) screen.tick();
        if (level != null) level.tickEntities();
        particleEngine.tick();
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public boolean isEnforceUnicode() { return false; }
    public Window getWindow() { return window; }
    public DeltaTracker getTimer() { return timer; }
    public User getUser() { return user; }
    /** Paused while a pausing screen is open, as in single player. */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }
    public boolean hasSingleplayerServer() { return true; }
    public boolean useShaderTransparency() { return false; }
    public boolean shouldEntityAppearGlowing(Entity entity) { return entity.isCurrentlyGlowing(); }

    public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    /** Runs the task now: client and server share the console's thread. */
    public void execute(Runnable task) { task.run(); }
    public void tell(Runnable task) { task.run(); }

    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }

    public RenderTarget getMainRenderTarget() {
        if (mainRenderTarget == null) mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        if (renderBuffers == null) renderBuffers = new RenderBuffers();
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        if (entityModels == null) entityModels = new EntityModelSet();
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        if (blockEntityRenderDispatcher == null) blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        if (itemRenderer == null) itemRenderer = new ItemRenderer();
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        if (blockRenderer == null) blockRenderer = new BlockRenderDispatcher();
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        if (blockColors == null) blockColors = new BlockColors();
        return blockColors;
    }
}
