// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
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
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.phys.HitResult;

/** The client: one per process, bound by the console to its client player and level. */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public Entity cameraEntity;
    public File gameDirectory = new File(System.getProperty("user.dir"));
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Gui gui = new Gui();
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
        if (player != null && !(player.input instanceof KeyboardInput)) player.input = new KeyboardInput(options);
        particleEngine.setLevel(level);
        if (player != null) populateSearchTrees();
    }

    /**
     * The creative search text the host builds at join: the tooltip text of every item the creative tabs show. Nothing
     * searches it here, so the text is made (the items' tooltip code runs) and not kept.
     */
    private void populateSearchTrees() {
        Item.TooltipContext context = Item.TooltipContext.of(level);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            for (ItemStack stack : tab.getDisplayItems()) {
                for (Component line : stack.getTooltipLines(context, player, TooltipFlag.NORMAL)) line.getString();
            }
        }
    }

    public ClientPacketListener getConnection() { return connection; }

    private final java.util.Set<String> offWindowReported = new java.util.HashSet<>();

    /**
     * Off a real window the native window and GL libraries cannot load: code that calls them directly (raw key reads,
     * frame-buffer copies) ends its part of the tick there; the first such failure of each part is reported.
     */
    public void offWindow(String what, Runnable work) {
        try {
            work.run();
        } catch (LinkageError e) {
            if (offWindowReported.add(what)) System.err.println("[window] " + what + ": " + e);
        }
    }

    /**
     * The client's own part of a client tick: the server's replies to its payloads, what the server sent its player, the open screen, or else the
     * crosshair's target and the key bindings; then the client level's own entities and the particles.
     */
    public void tick() {
        net.neoforged.neoforge.network.registration.NetworkRegistry.receiveReplies();
        if (player != null) player.syncFromServer();
        if (screen != null) offWindow(screen.getClass().getName() + " tick", screen::tick);
        if (screen == null && player != null && gameMode != null) {
            gameRenderer.pick(1.0F);
            handleKeybinds();
        }
        if (level != null) level.tickEntities();
        particleEngine.tick();
    }

    /** The gameplay key bindings: drop, use (and letting go of the item in use), attack, the held attack breaking a block. */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyDrop.consumeClick()) {
            if (!player.isSpectator() && player.drop(Screen.hasControlDown())) player.swing(InteractionHand.MAIN_HAND);
        }
        boolean using = player.isUsingItem() || player.serverPlayer() != null && player.serverPlayer().isUsingItem();
        if (using) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyUse.consumeClick()) {}
            while (options.keyAttack.consumeClick()) {}
        } else {
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
        }
        continueAttack(screen == null && !using && options.keyAttack.isDown());
    }

    /** A left click: InputEvent.InteractionKeyMappingTriggered (may cancel it), then an attack, a block hit, or PlayerInteractEvent.LeftClickEmpty. */
    private void startAttack() {
        if (hitResult == null) return;
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        switch (hitResult.getType()) {
            case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
            case BLOCK -> {
                BlockHitResult blockHit = (BlockHitResult) hitResult;
                if (!level.getBlockState(blockHit.getBlockPos()).isAir()) gameMode.startDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection());
                else NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
            }
            case MISS -> {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
                player.resetAttackStrengthTicker();
            }
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    /** The attack key held on a block goes on breaking it; let go, the breaking stops. */
    private void continueAttack(boolean down) {
        if (!down) {
            gameMode.stopDestroyBlock();
            return;
        }
        if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK && gameMode.isDestroying()
                && !level.getBlockState(blockHit.getBlockPos()).isAir()) {
            gameMode.continueDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection());
        }
    }

    /**
     * A right click, for each hand in turn until one acts: InputEvent.InteractionKeyMappingTriggered (may cancel
     * it), then use at the entity or block aimed at, then use of the item.
     */
    private void startUseItem() {
        if (hitResult == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult entityHit && hitResult.getType() == HitResult.Type.ENTITY) {
                InteractionResult result = gameMode.interactAt(player, entityHit.getEntity(), entityHit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, entityHit.getEntity(), hand);
                if (acted(result, hand, event)) return;
            } else if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
                if (acted(gameMode.useItemOn(player, hand, blockHit), hand, event)) return;
            }
            if (!stack.isEmpty() && acted(gameMode.useItem(player, hand), hand, event)) return;
        }
    }

    /** Whether the hand's use acted; a success swings the hand unless the key event says not to. */
    private boolean acted(InteractionResult result, InteractionHand hand, InputEvent.InteractionKeyMappingTriggered event) {
        if (!result.consumesAction()) return false;
        if (result == InteractionResult.SUCCESS && event.shouldSwingHand()) player.swing(hand);
        return true;
    }

    /** Shows the screen (null closes it): ScreenEvent.Opening may cancel it or put another screen in its place. */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (event.isCanceled()) return;
            next = event.getNewScreen();
        }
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
    public static boolean useShaderTransparency() { return false; }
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
