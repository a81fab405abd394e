// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** The frame renderer: nothing is drawn; its camera follows the camera entity. */
public class GameRenderer {
    /**
     * Built when the class loads, unlike Minecraft, where these shaders stay null until resources
     * are loaded and are rebuilt on each reload.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance RENDERTYPE_SOLID = new ShaderInstance("rendertype_solid", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_ENTITY_SOLID = new ShaderInstance("rendertype_entity_solid", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_CUTOUT_MIPPED = new ShaderInstance("rendertype_cutout_mipped", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_CUTOUT = new ShaderInstance("rendertype_cutout", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_TRANSLUCENT = new ShaderInstance("rendertype_translucent", DefaultVertexFormat.BLOCK);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private ItemStack itemActivation = ItemStack.EMPTY;
    private final Set<Class<?>> failedScreens = new HashSet<>();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The camera of the last frame (set up at once if no frame has run yet). */
    public Camera getMainCamera() {
        // Sets the camera up on demand, unlike Minecraft, which returns the camera as its last
        // frame left it.
        if (mainCamera.getEntity() == null && minecraft.getCameraEntity() != null) setupCamera(minecraft.getTimer().getGameTimeDeltaPartialTick(true));
        return mainCamera;
    }

    private void setupCamera(float partialTick) {
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(), minecraft.options.getCameraType().isMirrored(), partialTick);
    }

    /**
     * What the crosshair aims at from the camera entity: the nearest entity within the entity reach that lies before
     * the block aimed at within the block reach, else that block (or a miss).
     */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) return;
        double blockRange = minecraft.player.blockInteractionRange();
        double entityRange = minecraft.player.entityInteractionRange();
        HitResult block = camera.pick(blockRange, partialTick, false);
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 view = camera.getViewVector(partialTick);
        double limit = block.getType() == HitResult.Type.MISS ? entityRange * entityRange : Math.min(entityRange * entityRange, block.getLocation().distanceToSqr(eye));
        AABB area = camera.getBoundingBox().expandTowards(view.scale(entityRange)).inflate(1.0D);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, eye.add(view.scale(entityRange)), area,
                e -> !e.isSpectator() && e.isPickable() && !e.getUUID().equals(camera.getUUID()), limit);
        // Only hitResult is set, unlike Minecraft, which also sets crosshairPickEntity to the
        // entity hit or to null.
        minecraft.hitResult = entity != null ? entity : block;
    }

    /**
     * One frame, drawing nothing: with a level, the camera (ViewportEvent.ComputeCameraAngles, ComputeFov), the
     * level (see LevelRenderer.renderLevel) and the hands in first person; then the HUD and the open screen.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) renderLevel(deltaTracker);
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (renderLevel && minecraft.level != null && minecraft.player != null && !minecraft.options.hideGui) minecraft.gui.render(graphics, deltaTracker);
        if (minecraft.screen != null) {
            double scale = (double) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth();
            try {
                minecraft.screen.render(graphics, (int) (minecraft.mouseHandler.xpos() * scale), (int) (minecraft.mouseHandler.ypos() * scale), partialTick);
            } catch (RuntimeException | LinkageError e) {
                if (failedScreens.add(minecraft.screen.getClass())) System.err.println("[render] " + minecraft.screen.getClass().getName() + " failed: " + e);
            }
        }
    }

    private void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        setupCamera(partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this, mainCamera, partialTick, minecraft.options.fov().get(), true)).getFOV();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, minecraft.options.getEffectiveRenderDistance() * 64.0F);
        // World offsets from the camera into view space, where the view looks down -z.
        Matrix4f modelView = new Matrix4f().rotationZ((float) Math.toRadians(angles.getRoll())).rotateY((float) Math.PI).rotate(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, modelView, projection);
        if (minecraft.options.getCameraType().isFirstPerson() && minecraft.getCameraEntity() == minecraft.player && minecraft.player != null
                && !minecraft.options.hideGui && !minecraft.player.isSpectator()) {
            // Full light always, unlike Minecraft, which passes the packed light at the player's
            // position.
            minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partialTick, new PoseStack(),
                    minecraft.renderBuffers().bufferSource(), minecraft.player, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Only stores the stack, unlike Minecraft, which also starts the timed item activation
     * animation with random offsets.
     */
    public void displayItemActivation(ItemStack stack) { itemActivation = stack; }
    public ItemStack getItemActivation() { return itemActivation; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getRendertypeSolidShader() { return RENDERTYPE_SOLID; }
    public static ShaderInstance getRendertypeEntitySolidShader() { return RENDERTYPE_ENTITY_SOLID; }
    public static ShaderInstance getRendertypeCutoutMippedShader() { return RENDERTYPE_CUTOUT_MIPPED; }
    public static ShaderInstance getRendertypeCutoutShader() { return RENDERTYPE_CUTOUT; }
    public static ShaderInstance getRendertypeTranslucentShader() { return RENDERTYPE_TRANSLUCENT; }
}
