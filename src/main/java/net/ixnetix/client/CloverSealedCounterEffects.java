/*
 * Draws client-side ward effects from network views. Views are kept per caster entity id until
 * they expire or the level changes. receive() stores, replaces or removes views as they arrive.
 * Each frame after the level is drawn, renderSharedGroup() drops expired views and sets the shader
 * clock. It then draws camera-relative quads into one beam buffer, choosing shapes by each view's
 * phase, and flushes that buffer before restoring the pose stack. disc(), cuff() and vertex()
 * build the geometry, and each vertex's blue channel carries a mode value.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverSealedCounterView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSealedCounterEffects {
    /**
     * Keyed by the caster (ash) id, so a newer view for the same caster replaces the older one.
     */
    private static final Map<Integer, CloverSealedCounterView> wards = new HashMap<>();
    /**
     * Last level seen by world(); a change clears wards so ids from an old level are never looked
     * up in a new one.
     */
    private static ClientLevel world;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 EAST = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 SOUTH = new Vec3(0.0, 0.0, 1.0);

    private static void world() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            wards.clear();
            world = current;
        }
    }

    public static void receive(CloverSealedCounterView packet) {
        world();
        // A negative phase removes the caster's view. Views are only stored while a level is
        // loaded.
        if (packet.phase() < 0) wards.remove(packet.ash());
        else if (world != null) wards.put(packet.ash(), packet);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        world();
        // Skips the shadow pass and frames with nothing to draw, before any buffer or pose work.
        if (world == null || wards.isEmpty() || !CloverShadowRenderTypes.ready() || CloverShaderCompatibility.shadowPass()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = world.getGameTime() + partial;
        // Expiry uses the same interpolated time as drawing, so a view disappears on the frame its
        // end tick is reached.
        wards.values().removeIf(v -> time >= v.end());
        Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        // Wraps at one day of ticks and scales to seconds, e.g. time 24010 gives 10 * 0.05 = 0.5.
        if (clock != null) clock.set((float)(time % 24000.0) * 0.05f);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        Vec3 eye = event.getCamera().getPosition();
        // Vertices are given in world coordinates; this translation makes them camera-relative.
        pose.translate(-eye.x, -eye.y, -eye.z);
        Matrix4f matrix = pose.last().pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        for (CloverSealedCounterView v : CloverSharedInk.selected(wards.values(), v -> CloverSharedInk.select(v.ash()))) {
            Entity ward = world.getEntity(v.ward()), ash = world.getEntity(v.ash()), foe = world.getEntity(v.foe());
            double age = Math.max(0.0, time - v.start());
            // Fades out over the last 5 ticks, e.g. 2.5 ticks left gives alpha 0.5.
            float alpha = (float)Math.clamp((v.end() - time) / 5.0, 0.0, 1.0);
            if (v.phase() == 0 && ward != null) {
                // Grows to full size over 7 ticks and is lifted slightly above the feet position.
                double radius = (0.5 * ward.getBbWidth() + 0.94) * Math.clamp(age / 7.0, 0.0, 1.0);
                disc(matrix, out, ward.getPosition(partial).add(0.0, 0.045, 0.0), EAST, SOUTH, radius, false, alpha);
            } else if (v.phase() == 1) {
                if (foe != null && time < v.boundUntil()) {
                    // Shrinks from half width + 0.83 at age 0 to half width + 0.13 at age 6, then
                    // stays there. For width 0.6, age 3 gives 0.43 + 0.70 * 0.25 = 0.605.
                    double radius = 0.5 * foe.getBbWidth() + 0.13 + 0.70 * Math.pow(Math.max(0.0, 1.0 - age / 6.0), 2.0);
                    Vec3 base = foe.getPosition(partial);
                    cuff(matrix, out, base.add(0.0, foe.getBbHeight() * 0.35, 0.0), radius, 0.12, alpha);
                    cuff(matrix, out, base.add(0.0, foe.getBbHeight() * 0.68, 0.0), radius, 0.12, alpha);
                }
                if (ash instanceof LivingEntity caster) {
                    Vec3 facing = Vec3.directionFromRotation(0.0f, caster.yBodyRot);
                    // The cross product with UP gives a horizontal sideways vector, which the main
                    // arm sign (±0.34) places at the right or left hand.
                    Vec3 hand = facing.cross(UP);
                    double side = caster.getMainArm() == HumanoidArm.RIGHT ? 0.34 : -0.34;
                    Vec3 center = caster.getPosition(partial).add(0.0, caster.getBbHeight() * 0.53, 0.0).add(hand.scale(side)).add(facing.scale(0.27));
                    disc(matrix, out, center, hand, UP, 0.34, false, alpha);
                    disc(matrix, out, center, EAST, SOUTH, 0.26, false, alpha);
                    if (ward != null && foe != null && age < 12.0) {
                        Vec3 wardChest = ward.getPosition(partial).add(0.0, ward.getBbHeight() * 0.55, 0.0);
                        // Zeroing y keeps the shield upright even when the foe stands higher or
                        // lower.
                        Vec3 incoming = foe.getPosition(partial).subtract(wardChest).multiply(1.0, 0.0, 1.0).normalize();
                        Vec3 shield = wardChest.add(incoming.scale(0.5 * ward.getBbWidth() + 0.22));
                        Vec3 shieldFace = incoming.cross(UP);
                        disc(matrix, out, shield, shieldFace, UP, 0.65 + 0.18 * Math.sin(age * 0.28), false, (float)(1.0 - age / 12.0));
                        for (int i = 0; i < 4; i++) {
                            // The four sparks start 0.8 ticks apart and each travels from shield
                            // to hand over 8 ticks, arcing up to 0.28 at the midpoint.
                            double phase = Math.clamp((age - i * 0.8) / 8.0, 0.0, 1.0);
                            Vec3 spark = shield.lerp(center, phase).add(0.0, 0.28 * Math.sin(Math.PI * phase), 0.0);
                            disc(matrix, out, spark, hand, UP, 0.11, true, alpha);
                        }
                    }
                }
            } else if (v.phase() == 2 && foe != null) {
                Vec3 origin = foe.getPosition(partial).add(0.0, foe.getBbHeight() * 0.55, 0.0);
                // A side vector perpendicular to the camera direction, so the disc faces the
                // viewer.
                Vec3 front = eye.subtract(origin).cross(UP).normalize();
                disc(matrix, out, origin, front, UP, 0.40 + age * 0.17, true, alpha);
            }
        }
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    private static void disc(Matrix4f m, VertexConsumer out, Vec3 c, Vec3 right, Vec3 up, double radius, boolean runes, float alpha) {
        for (int i = 0; i < 4; i++) {
            // Corners run (0,0), (0,1), (1,1), (1,0) around the quad. Each offset is ±radius, so a
            // side spans 2 * radius.
            int u = i >= 2 ? 1 : 0, v = i == 1 || i == 2 ? 1 : 0;
            vertex(m, out, c.add(right.scale(radius * (u * 2 - 1.0))).add(up.scale(radius * (v * 2 - 1.0))), u, v, runes ? 2 : 0, alpha);
        }
    }

    private static void cuff(Matrix4f m, VertexConsumer out, Vec3 center, double radius, double height, float alpha) {
        int sides = 36;
        // Each of the 36 quads spans side i to i + 1 (10 degrees). Side 36 wraps to angle 2π, and
        // u runs from 0 to 1 around the ring.
        for (int i = 0; i < sides; i++) for (int c = 0; c < 4; c++) {
            int side = i + (c >= 2 ? 1 : 0);
            int v = c == 1 || c == 2 ? 1 : 0;
            double angle = side * Math.PI / (sides / 2.0);
            vertex(m, out, center.add(radius * Math.cos(angle), height * (v * 2 - 1.0), radius * Math.sin(angle)), side / (float)sides, v, 1, alpha);
        }
    }

    private static void vertex(Matrix4f m, VertexConsumer out, Vec3 p, float u, float v, int mode, float alpha) {
        // Blue is 0.40 × mode: 0 for plain discs, 0.40 for cuffs and 0.80 for rune discs.
        out.addVertex(m, (float)p.x, (float)p.y, (float)p.z).setUv(u, v).setColor(0.26f, 0.68f, 0.40f * mode, alpha);
    }
}
