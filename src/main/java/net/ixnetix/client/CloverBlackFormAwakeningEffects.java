/*
 * Plays a timed awakening scene per player on the client, keyed by player UUID in SCENES and
 * started from network payloads. Each scene lasts 160 ticks. The client tick prunes finished
 * scenes, spawns particles near players within range, and, for the local player, forces
 * third-person view, hides the GUI and freezes movement. Render and input events then read the
 * same scene state: they hide the player model mid-scene, block input, draw letterbox bars and an
 * impact flash, supply a scripted camera Shot, pose the player model and draw ink geometry after
 * the level. The saved camera options are shared between beginCamera and restore, and must be put
 * back when the local scene ends.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBlackFormAwakeningPayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;

/** 客户端演出：动作相机、玩家姿态与每个玩家自己的黑色场域渲染。 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBlackFormAwakeningEffects {
    /**
     * start is the game tick the scene began on, derived from the payload age so that a late
     * receiver joins mid-scene. level ties the scene to one ClientLevel; after a level change the
     * scene stops counting.
     */
    private record Scene(long start, float yaw, ClientLevel level, boolean spirit, int tint) {}

    /**
     * One scene per player: a new payload for the same UUID replaces the old one.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();
    /**
     * Non-null only while the local camera is overridden; it holds the view to return to.
     */
    private static CameraType previousCamera;
    private static boolean previousHideGui;
    /**
     * Position and colour quads drawn translucent, with depth testing but only colour writes and
     * no face culling, so both sides show and the ink leaves the depth buffer unchanged; the final
     * true asks for sorting on upload.
     */
    private static final RenderType INK = RenderType.create("black_form_awakening_ink", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));

    /**
     * A negative age means stop: the scene is dropped and, for the local player, the camera is
     * restored. Otherwise start = now - age, for example 1000 - 30 = 970.
     */
    public static void receive(CloverBlackFormAwakeningPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (p.age() < 0) { SCENES.remove(p.player()); if (mc.player != null && mc.player.getUUID().equals(p.player())) restore(); return; }
        if (mc.level == null) return;
        SCENES.put(p.player(), new Scene(mc.level.getGameTime() - p.age(), p.yaw(), mc.level, p.spirit(), p.tint()));
        if (mc.player != null && mc.player.getUUID().equals(p.player())) beginCamera();
    }

    /**
     * Returns elapsed ticks plus the partial tick, or -1 when there is no scene, the level
     * differs, or the time is outside 0 up to but not including 160. Start 970 at tick 1000 with
     * partial 0.5 gives 30.5.
     */
    public static float age(LivingEntity p, float partial) {
        Scene s = SCENES.get(p.getUUID()); if (s == null || p.level() != s.level) return -1;
        float t = p.level().getGameTime() - s.start + partial; return t >= 0 && t < 160F ? t : -1;
    }
    public static boolean spirit(LivingEntity p) { Scene s = SCENES.get(p.getUUID()); return s != null && s.spirit; }
    /**
     * True only while the local player's scene age is in range.
     */
    public static boolean local() { LocalPlayer p = Minecraft.getInstance().player; return p != null && age(p, 0) >= 0; }

    /**
     * Options are saved only on the first call, since tick calls this every tick; saving again
     * would store the forced third-person view as the one to restore.
     */
    private static void beginCamera() {
        Minecraft mc = Minecraft.getInstance();
        if (previousCamera == null) { previousCamera = mc.options.getCameraType(); previousHideGui = mc.options.hideGui; }
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); mc.options.hideGui = true;
    }

    /**
     * Does nothing unless a view was saved, and clears the saved view so the next scene saves
     * afresh.
     */
    private static void restore() { if (previousCamera != null) { Minecraft mc = Minecraft.getInstance(); mc.options.setCameraType(previousCamera); mc.options.hideGui = previousHideGui; previousCamera = null; } }

    /**
     * Prunes first, so the particle and camera steps see only live scenes. A scene is removed when
     * the level is gone or changed, when 160 ticks have passed, or when its player is loaded and
     * dead; an unloaded player keeps the scene.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        SCENES.entrySet().removeIf(entry -> {
            Scene s = entry.getValue();
            Player p = mc.level == null ? null : mc.level.getPlayerByUUID(entry.getKey());
            return mc.level != s.level || mc.level.getGameTime() - s.start >= 160L
                    || p != null && !p.isAlive();
        });
        for (UUID id : SCENES.keySet()) {
            Player actor = mc.level == null ? null : mc.level.getPlayerByUUID(id);
            // Particles only for actors within 96 blocks of the local player (squared, 9216).
            if (actor != null && mc.player != null && actor.distanceToSqr(mc.player) < 96 * 96)
                CloverAwakeningGeometry.particles(actor, age(actor, 0), spirit(actor), SCENES.get(id).tint);
        }
        // Velocity and sprinting are cleared every tick during the scene. The else branch runs
        // every tick too, but restore is a no-op once nothing is saved.
        if (local()) { beginCamera(); mc.player.setDeltaMovement(Vec3.ZERO); mc.player.setSprinting(false); } else restore();
    }

    /** 非灵体形态下，在第 20 至 94 tick 之间隐藏玩家模型。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void conceal(RenderPlayerEvent.Pre e) {
        float t = age(e.getEntity(), e.getPartialTick());
        // Outside a scene t is -1, so the range check fails and rendering goes on.
        if (!spirit(e.getEntity()) && t >= 20 && t < 94) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent e) {
        // Clears every movement field so the local player cannot walk, jump or sneak during the
        // scene.
        if (local()) { Input i = e.getInput(); i.forwardImpulse = 0; i.leftImpulse = 0; i.jumping = false; i.shiftKeyDown = false; i.up = i.down = i.left = i.right = false; }
    }

    @SubscribeEvent
    public static void hud(RenderGuiLayerEvent.Pre e) { if (local()) e.setCanceled(true); }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post e) {
        if (!local()) return;
        Minecraft mc = Minecraft.getInstance(); float t = age(mc.player, mc.getTimer().getGameTimeDeltaPartialTick(true));
        int w = e.getGuiGraphics().guiWidth(), h = e.getGuiGraphics().guiHeight();
        // The bars ease in over the first 12 ticks and out over the last 14; at t = 6, smooth(0.5)
        // = 0.5, so each bar is h * 0.0525 tall.
        float fade = Math.min(smooth(t / 12F), smooth((160F - t) / 14F));
        int bar = (int) (h * 0.105F * fade); GuiGraphics g = e.getGuiGraphics();
        g.fill(0, 0, w, bar, 0xff000000); g.fill(0, h - bar, w, h, 0xff000000);
        // The flash peaks at t = 96 and lasts 4 ticks either side. At t = 94 impact is 0.5, giving
        // alpha 70 in normal form or 40 in spirit form.
        float impact = Math.max(0, 1 - Math.abs(t - 96) / 4F);
        if (impact > 0) g.fill(0, bar, w, h - bar, (int) (impact * (spirit(mc.player) ? 80 : 140)) << 24 | (spirit(mc.player) ? CloverAwakeningGeometry.shade(SCENES.get(mc.player.getUUID()).tint, 0xb2ffd2) : 0x19020d));
    }

    public record Shot(Vec3 position, float yaw, float pitch) {}

    /**
     * Returns null outside the local scene. It pins the player's rotation to the scene yaw so the
     * body faces one way, then places the camera on an orbit around a focus point above the
     * player.
     */
    public static Shot shot(float partial) {
        Minecraft mc = Minecraft.getInstance(); if (!local()) return null; LocalPlayer p = mc.player; Scene s = SCENES.get(p.getUUID()); float t = age(p, partial);
        p.setYRot(s.yaw); p.yRotO = s.yaw; p.setXRot(0); p.xRotO = 0; p.yBodyRot = p.yBodyRotO = s.yaw; p.yHeadRot = p.yHeadRotO = s.yaw;

        // pull eases from t = 66 to 131, widening the radius from 4.4 to 5.7, or from 3.3 to 4.3
        // in spirit form. Over 155 ticks the angle sweeps from yaw - 30 to yaw + 60, or from yaw -
        // 38 to yaw - 6 in spirit form.
        float pull = smooth((t - 66) / 65F), radius = Mth.lerp(pull, s.spirit ? 3.3F : 4.4F, s.spirit ? 4.3F : 5.7F);
        float angle = s.yaw + (s.spirit ? -38 + smooth(t / 155F) * 32 : -30 + smooth(t / 155F) * 90);
        Vec3 base = p.getPosition(partial); Vec3 focus = base.add(0, t < 65 ? 1.25 : 1.25 + smooth((t - 65) / 35F) * .2, 0);
        double a = Math.toRadians(angle); Vec3 desired = focus.add(-Math.sin(a) * radius, .05 + pull * .45, Math.cos(a) * radius);
        // Casts from the focus toward the camera; on a block hit the camera moves 0.22 back toward
        // the focus so it does not sit inside the surface.
        BlockHitResult hit = mc.level.clip(new ClipContext(focus, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.MISS) desired = hit.getLocation().add(focus.subtract(desired).normalize().scale(.22));
        // Aims from the camera at the focus, converted to Minecraft's yaw and pitch in degrees.
        // The shake fades linearly to zero 9 ticks either side of t = 96.
        Vec3 d = focus.subtract(desired); float yaw = (float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90;
        float pitch = -(float) Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        float shake = Math.max(0, 1 - Math.abs(t - 96) / 9F); return new Shot(desired, yaw + Mth.sin(t * 2.4F) * shake * .65F, pitch + Mth.cos(t * 2.9F) * shake * .45F);
    }

    /**
     * Overwrites limb angles only while a scene runs. rise eases over t = 45 to 100 and settle
     * over t = 118 to 150, and strain is the inverse of rise. Spirit form then overrides part of
     * the pose.
     */
    public static void pose(PlayerModel<?> m, LivingEntity p, float partial) {
        float t = age(p, partial); if (t < 0) return;
        float rise = smooth((t - 45) / 55F), settle = smooth((t - 118) / 32F), strain = 1 - rise;
        m.head.xRot = .5f * strain - .12f * rise * (1 - settle); m.head.yRot = 0;
        m.body.xRot = .18f * strain;
        m.rightArm.xRot = .35f * strain + .15f * rise; m.rightArm.zRot = -.3f - .7f * rise * (1 - settle); m.rightArm.yRot = -.22f;
        m.leftArm.xRot = -1f * strain - .12f * rise; m.leftArm.zRot = -.6f * strain + .8f * rise * (1 - settle); m.leftArm.yRot = .55f * strain;
        m.rightLeg.xRot = -.12f * strain; m.leftLeg.xRot = .16f * strain; m.rightLeg.zRot = .08f; m.leftLeg.zRot = -.08f;
        if (spirit(p)) {
            m.head.xRot = .12f * (1 - rise); m.body.xRot = 0; m.rightArm.xRot = -.2f; m.rightArm.yRot = 0; m.rightArm.zRot = -.15f;
            m.leftArm.xRot = -.65f * (1 - settle); m.leftArm.yRot = 0; m.leftArm.zRot = .35f + .45f * rise * (1 - settle); m.rightLeg.xRot = 0; m.leftLeg.xRot = 0;
        }
        // The outer layers copy the base parts so the hat, jacket, sleeves and trousers follow the
        // new pose.
        m.hat.copyFrom(m.head); m.jacket.copyFrom(m.body); m.rightSleeve.copyFrom(m.rightArm); m.leftSleeve.copyFrom(m.leftArm); m.rightPants.copyFrom(m.rightLeg); m.leftPants.copyFrom(m.leftLeg);
    }

    /**
     * A smoothstep clamped to 0 to 1, for example 0.25 gives 0.0625 * 2.5 = 0.15625.
     */
    public static float smooth(float v) { v = Mth.clamp(v, 0, 1); return v * v * (3 - 2 * v); }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // The actual drawing runs through CloverSharedInk.groups.
        CloverSharedInk.groups(() -> renderGroup(e));
    }

    /**
     * Draws only at the AFTER_LEVEL stage, with positions relative to the camera under the
     * model-view matrix. Each player is skipped when beyond 96 blocks or out of scene time. The
     * batch is ended explicitly so the ink is drawn at this stage, and the pose push and pop stay
     * paired.
     */
    private static void renderGroup(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || SCENES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(true); PoseStack pose = e.getPoseStack();
        pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); Matrix4f mat = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource(); VertexConsumer v = buffers.getBuffer(INK);
        Vec3 cam = e.getCamera().getPosition();
        for (Map.Entry<UUID, Scene> entry : CloverSharedInk.selected(SCENES.entrySet(),
                item -> CloverSharedInk.select(item.getKey()))) {
            Player p = mc.level.getPlayerByUUID(entry.getKey());
            if (p == null || p.distanceToSqr(cam) > 96 * 96) continue;
            float t = age(p, partial); if (t < 0) continue; Vec3 base = p.getPosition(partial).subtract(cam);
            CloverAwakeningGeometry.render(v, mat, base, t, entry.getValue().yaw, entry.getValue().spirit,
                    entry.getValue().tint, p.getUUID().hashCode());
        }
        buffers.endBatch(INK); pose.popPose();
    }

    /**
     * Builds one quad from a to b, widened by a side vector perpendicular to both the segment and
     * the camera-relative midpoint, so the strip faces the camera. When that cross product is
     * nearly zero, the side falls back to the X axis.
     */
    static void ribbon(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float width, int r, int g, int blue, int alpha) {
        Vec3 side = b.subtract(a).cross(a.add(b).scale(.5)).normalize().scale(width); if (side.lengthSqr() < 1.0E-8) side = new Vec3(width, 0, 0);
        vertex(v, m, a.add(side), r, g, blue, alpha); vertex(v, m, b.add(side), r, g, blue, alpha);
        vertex(v, m, b.subtract(side), r, g, blue, alpha); vertex(v, m, a.subtract(side), r, g, blue, alpha);
    }
    static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int r, int g, int b, int a) { v.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a); }
}
