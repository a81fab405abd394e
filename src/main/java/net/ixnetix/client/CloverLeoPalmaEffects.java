/*
 * Keeps, per target entity, the latest Leo Palma payload from the server and draws it each frame
 * as a sliced, shader-lit volume. During the middle of its life it also draws a smaller paw volume
 * that arcs from the field toward the target's grimoire. receive stores or drops payloads and
 * fixes a heading for each target the first time it appears. render prunes expired entries, then
 * draws every payload CloverSharedInk selects. Both maps are emptied whenever the client level
 * changes, and nothing is drawn until the shader has loaded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.network.CloverSmokeBindingPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

// Draws the Leo Palma fields and the paw that reaches toward the target's grimoire.
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverLeoPalmaEffects {
    /**
     * Level that the two maps belong to; updateWorld compares against it by identity.
     */
    private static ClientLevel world;
    /**
     * Keyed by target UUID; a later payload for the same target replaces the earlier one.
     */
    private static final Map<UUID, CloverSmokeBindingPayload> FIELDS = new HashMap<>();
    /**
     * Yaw in radians per target. It is set in receive together with the FIELDS entry, and every
     * path that removes or clears FIELDS also prunes this map, so render can unbox the value
     * directly.
     */
    private static final Map<UUID, Float> gripHeadings = new HashMap<>();
    /**
     * Null until the shader reload delivers a loaded shader; render skips all drawing while it is
     * null.
     */
    private static ShaderInstance shader;
    /**
     * Translucent quads with culling off and colour-only writes, so the slices of a volume show
     * from both sides and do not depth-hide each other. The shader is read through a supplier, so
     * the type can exist before the shader has loaded.
     */
    private static final RenderType FLAME = RenderType.create("leo_palma", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 32768, false, false, RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(false));

    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Material {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Cleared first so a failed reload leaves the effect disabled instead of keeping the
            // previous shader.
            shader = null;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.parse("ixnetix:leo_palma"),
                        DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
            } catch (IOException exception) {
                IxnetixMod.LOGGER.warn("Leo Palma visuals disabled because its shader could not load", exception);
            }
        }
    }

    /**
     * Drops all state when the client switches level or leaves it (level null), since UUIDs and
     * anchors from the old level no longer apply.
     */
    private static void updateWorld(ClientLevel level) {
        if (world != level) {
            FIELDS.clear();
            gripHeadings.clear();
            world = level;
        }
    }

    public static void receive(CloverSmokeBindingPayload grip) {
        updateWorld(Minecraft.getInstance().level);
        if (world == null) return;
        if (grip.ended()) {
            FIELDS.remove(grip.target());
            gripHeadings.remove(grip.target());
        } else {
            FIELDS.put(grip.target(), grip);
            // The heading is fixed the first time a target is seen. If a living entity with that
            // UUID is within 4 blocks of the anchor, its body yaw is used, negated and in radians.
            // Otherwise the angle of the payload's side vector is used, so side (0,0,-1) gives
            // atan2(1,0)=π/2.
            gripHeadings.computeIfAbsent(grip.target(), id -> {
                List<LivingEntity> nearby = world.getEntitiesOfClass(LivingEntity.class,
                        new AABB(grip.anchor(), grip.anchor()).inflate(4), e -> e.getUUID().equals(id));
                return nearby.isEmpty() ? (float) Math.atan2(-grip.side().z, grip.side().x)
                        : (float) Math.toRadians(-nearby.getFirst().yBodyRot);
            });
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        updateWorld(mc.level);
        // Shadow passes are skipped, so the volume is drawn only in the main pass.
        if (world == null || FIELDS.isEmpty() || shader == null || CloverShaderCompatibility.shadowPass()) return;
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Heading entries are trimmed only when an expired field was actually removed.
        if (FIELDS.values().removeIf(grip -> grip.end() <= now)) gripHeadings.keySet().retainAll(FIELDS.keySet());

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        CloverSharedInk.groups(() -> {
            for (CloverSmokeBindingPayload grip : CloverSharedInk.selected(FIELDS.values(),
                    g -> CloverSharedInk.select(g.caster()))) {
                // Clamped at zero so a payload whose start lies ahead of the local clock draws as
                // if it had just begun.
                double age = Math.max(0, now - grip.start());
                Vec3 anchor = grip.anchor().subtract(event.getCamera().getPosition());
                pose.pushPose();
                pose.translate(anchor.x, anchor.y, anchor.z);
                // Both ramps use smoothstep: the field grows in over 12 ticks and fades over its
                // last 9, so 3 ticks before the end gives smooth(1/3)≈0.26.
                float grow = smooth(age / 12.0), fade = smooth((grip.end() - now) / 9.0);
                shader.safeGetUniform("Clock").set((float) age);
                // Compact is 1 for fields 0.45 tall or less and 0 from 1.30 up; a height of 0.875
                // gives smooth(0.5)=0.5.
                float compact = 1.0f - smooth((grip.height() - 0.45f) / 0.85f);
                shader.safeGetUniform("Compact").set(compact);
                float heading = gripHeadings.get(grip.target());
                pose.pushPose();
                pose.mulPose(Axis.YP.rotation(heading));
                pose.scale(grip.width(), grip.height(), grip.width());
                // Camera offset from the field's mid-height, rotated by -heading so volume
                // receives it in the field's unrotated frame.
                Vec3 view = event.getCamera().getPosition().subtract(grip.anchor().add(0,
                        grip.height() * 0.5, 0));
                volume(buffer.getBuffer(FLAME), pose.last().pose(), view.yRot(-heading), grip.width(),
                        grip.height(), grow * fade, false);
                // Flushed per volume so each draw uses the Clock and Compact values just set for
                // this payload.
                buffer.endBatch(FLAME);
                pose.popPose();
                // The paw appears only between ages 10 and 46, and only while the grimoire entity
                // is loaded and owned by the target.
                if (age > 10 && age < 46) {
                    Entity entity = world.getEntity(grip.bookId());
                    if (entity instanceof GrimoireEntity book && book.ownerUuid().filter(grip.target()::equals).isPresent()) {
                        Vec3 start = new Vec3(0, grip.height() * 0.55, 0), target = book.getBoundingBox()
                                .getCenter().subtract(grip.anchor());
                        // Paw progress ramps up over 12 ticks, holds at 1 from age 22 to 33, then
                        // ramps back down over 13. At age 16, raw is min(0.5, 30/13)=0.5.
                        double raw = Math.clamp(Math.min((age - 10) / 12, (46 - age) / 13), 0, 1);
                        double t = raw * raw * (3 - 2 * raw);
                        // More compact fields get a smaller paw, down to 0.48 scale when compact
                        // is 1.
                        float pawScale = 1.0f - 0.52f * compact;
                        // The smoothstepped position is lifted by a sine bump that peaks halfway
                        // to the book.
                        Vec3 paw = start.lerp(target, t).add(0, Math.sin(Math.PI * t) * 0.26 * pawScale, 0);
                        pose.pushPose();
                        pose.translate(paw.x, paw.y, paw.z);
                        float yaw = (float) Math.atan2(-target.x, -target.z);
                        pose.mulPose(Axis.YP.rotation(yaw));
                        pose.scale(0.32f * pawScale, 0.39f * pawScale, 0.32f * pawScale);
                        // Shifts the paw down half a local unit so its 0 to 1.05 tall box sits
                        // roughly centred on the arc point.
                        pose.translate(0, -0.5, 0);
                        // Adding half the height undoes the mid-height offset in view, and
                        // subtracting paw leaves the camera offset from the paw point in its own
                        // frame.
                        volume(buffer.getBuffer(FLAME), pose.last().pose(),
                                view.add(0, grip.height() * 0.5, 0).subtract(paw).yRot(-yaw),
                                0.32f * pawScale, 0.39f * pawScale, (float) raw, true);
                        buffer.endBatch(FLAME);
                        pose.popPose();
                    }
                }
                pose.popPose();
            }
        });
        pose.popPose();
    }

    /**
     * Smoothstep on the clamped input: 0 or below gives 0, 1 or above gives 1, and 0.5 gives 0.5.
     */
    private static float smooth(double input) {
        float t = (float) Math.clamp(input, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Draws a 3.2 by 1.05 by 2.8 box (under the pose's scale) as stacked quads perpendicular to
     * whichever box axis the view most nearly follows.
     */
    private static void volume(VertexConsumer out, Matrix4f pose, Vec3 view, float width, float height,
            float strength, boolean searching) {
        if (strength <= 0) return;
        // A camera at the exact centre falls back to +Z instead of normalizing a near-zero vector.
        Vec3 direction = view.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : view.normalize();
        // Dividing by the box extents in world units picks the slicing axis in box space; with the
        // camera straight along +X and width 1, ax=1/3.2≈0.31.
        double ax = direction.x / (3.2 * width), ay = direction.y / (1.05 * height),
                az = direction.z / (2.8 * width);
        int axis = Math.abs(ax) > Math.abs(ay) && Math.abs(ax) > Math.abs(az) ? 0
                : Math.abs(ay) > Math.abs(az) ? 1 : 2;
        double along = axis == 0 ? ax : axis == 1 ? ay : az;
        int steps = searching ? 24 : 40;
        // Passed to the shader in U. With 40 steps, ax 0.3125 and width 1 it is
        // 1/(40·0.3125·1)=0.08.
        float travel = (float) (1.0 / (steps * Math.abs(along) * width));
        for (int step = 0; step < steps; step++) {
            float depth = (step + 0.5f) / steps;
            // Slices go from the far side to the side facing the camera, the order that
            // translucent blending needs without depth writes.
            if (along < 0) depth = 1 - depth;
            corner(out, pose, axis, depth, 0, 0, strength, travel, searching);
            corner(out, pose, axis, depth, 1, 0, strength, travel, searching);
            corner(out, pose, axis, depth, 1, 1, strength, travel, searching);
            corner(out, pose, axis, depth, 0, 1, strength, travel, searching);
        }
    }

    /**
     * Maps a slice depth and a (u, v) corner to unit-box coordinates on the chosen axis, then to
     * the box centred on X and Z. The colour carries those unit coordinates, the alpha carries the
     * strength, and V is 1 for the paw and 0 for the field.
     */
    private static void corner(VertexConsumer out, Matrix4f pose, int axis, float depth, float u, float v,
            float strength, float travel, boolean searching) {
        float x = axis == 0 ? depth : u, y = axis == 1 ? depth : axis == 0 ? u : v,
                z = axis == 2 ? depth : v;
        out.addVertex(pose, (x - 0.5f) * 3.2f, y * 1.05f, (z - 0.5f) * 2.8f)
                .setUv(travel, searching ? 1.0f : 0.0f).setColor(x, y, z, strength);
    }
}
