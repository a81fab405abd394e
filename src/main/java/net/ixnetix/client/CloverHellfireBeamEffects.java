/*
 * Keeps a short client-side queue of hellfire beams received as network payloads and draws each
 * one after the level has rendered, as a camera-relative box whose look comes from a custom shader
 * fed per-beam uniforms. add appends beams stamped with the game time, and the render handler
 * expires them once their duration passes. Both drop the queue whenever the client level instance
 * changes, and logout empties it. renderDungeonFlame reuses the same render type, uniform helper
 * and box geometry for a fixed upright flame drawn in whatever pose the caller supplies.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Map;

import net.ixnetix.network.CloverHellfireBeamPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverHellfireBeamEffects {
    /**
     * Oldest beam sits at the head; add caps the queue at 32 entries, so a burst of payloads
     * evicts the oldest first.
     */
    private static final ArrayDeque<Beam> BEAMS = new ArrayDeque<>();
    /**
     * Level the queued beams belong to, compared by identity so beams from a previous level
     * instance are discarded rather than drawn.
     */
    private static ClientLevel ownerLevel;

    private CloverHellfireBeamEffects() {}

    public static void add(CloverHellfireBeamPayload payload) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        if (ownerLevel != level) {
            BEAMS.clear();
            ownerLevel = level;
        }
        if (BEAMS.size() >= 32) {
            BEAMS.removeFirst();
        }
        // The start is the whole game tick at arrival; rendering adds the partial tick to get a
        // fractional age.
        BEAMS.addLast(new Beam(payload, level.getGameTime()));
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { BEAMS.clear(); ownerLevel = null; }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) { CloverSharedInk.groups(() -> renderSharedGroup(event)); }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) { BEAMS.clear(); ownerLevel = null; return; }
        if (mc.level != ownerLevel) {
            BEAMS.clear();
            ownerLevel = mc.level;
            return;
        }
        var partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        // Expiry example: a beam started at tick 100 with duration 20 is removed once now passes
        // 120.
        BEAMS.removeIf(beam -> now - beam.startTick > beam.payload.duration());
        if (BEAMS.isEmpty() || !CloverHellfireBeamRenderTypes.ready()) return;

        var pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        var source = mc.renderBuffers().bufferSource();
        RenderType renderType = CloverHellfireBeamRenderTypes.beam();
        Vec3 camera = event.getCamera().getPosition();
        // bindSceneDepth hands the shader a copy of the current scene depth as SceneDepth and
        // leaves the main target bound; the render type itself disables depth testing.
        CloverHellfireBeamRenderTypes.bindSceneDepth();
        var shader = CloverHellfireBeamRenderTypes.shader();
        for (Beam beam : CloverSharedInk.selected(BEAMS, beam -> CloverSharedInk.select(beam.payload.id()))) {
            CloverHellfireBeamPayload payload = beam.payload;
            float age = (float) (now - beam.startTick);
            var start = new Vec3(payload.sx(), payload.sy(), payload.sz()).subtract(camera);
            var delta = new Vec3(payload.ex() - payload.sx(), payload.ey() - payload.sy(), payload.ez() - payload.sz());
            // The beam grows to full length over its first two ticks: at age 1 it is half of
            // delta's length, and the 0.02 floor keeps a brand-new beam from being zero.
            float length = (float) delta.length() * Mth.clamp(age / 2.0F, 0.02F, 1.0F);
            // A start equal to its end gives length 0 here, so such beams are skipped.
            if (length < 0.02F) continue;
            Vec3 forward = delta.normalize();
            // Builds an orthonormal frame around forward: world up crossed with forward shrinks
            // towards zero when the beam is vertical, so the x axis is used instead.
            Vec3 right = new Vec3(0, 1, 0).cross(forward);
            if (right.lengthSqr() < 0.001) right = new Vec3(1, 0, 0);
            right = right.normalize();
            Vec3 up = forward.cross(right).normalize();
            Matrix4f matrix = pose.last().pose();
            // Positions go through the full pose matrix and directions through its rotation part
            // only; the eye is the origin because start was already made camera-relative.
            uniform(shader, "EyePosition", matrix, Vec3.ZERO, true);
            uniform(shader, "BeamStart", matrix, start, true);
            uniform(shader, "BeamForward", matrix, forward, false);
            uniform(shader, "BeamRight", matrix, right, false);
            uniform(shader, "BeamUp", matrix, up, false);
            // BeamShape packs radius, current length, life fraction age/duration, and the abyss
            // flag as 0 or 1.
            shader.safeGetUniform("BeamShape").set(payload.radius(), length, age / payload.duration(), payload.abyss() ? 1.0F : 0.0F);
            shader.safeGetUniform("SoulFlame").set(payload.soul() ? 1f : 0f);
            // Clock advances 0.05 per tick within a 24000-tick cycle and is offset by the low 8
            // bits of the id's hash, so beams with different ids animate out of phase.
            shader.safeGetUniform("Clock").set((float) (now % 24000.0) * 0.05f + (payload.id().hashCode() & 255));
            VertexConsumer buffer = source.getBuffer(renderType);
            box(buffer, pose.last().pose(), start, right, up, forward, payload.radius() * 2.2f, length);
            // Each beam is flushed before the next one sets its uniforms, because the uniforms are
            // read when the batch draws; batching several beams would draw them all with the last
            // beam's values.
            source.endBatch(renderType);
        }
        pose.popPose();
    }

    /**
     * Draws a flame 6.2 units long rising from 1.4 below the pose origin; strength sets
     * BeamShape's third component to 1 - strength, where world beams pass their life fraction, and
     * age drives Clock.
     */
    public static void renderDungeonFlame(PoseStack pose, MultiBufferSource.BufferSource source, float age, float strength) {
        if (!CloverHellfireBeamRenderTypes.ready()) return;
        // Flushes everything batched so far before the depth copy and the shader uniform changes
        // below.
        source.endBatch();
        CloverHellfireBeamRenderTypes.bindSceneDepth();
        var shader = CloverHellfireBeamRenderTypes.shader();
        var matrix = pose.last().pose();
        // Box vertices pass through the matrix, while BeamShape gets radius and length multiplied
        // by the pose's x scale to match the start and directions, which are already in the
        // matrix's output space.
        float scale = matrix.getScale(new Vector3f()).x;
        Vec3 forward = new Vec3(0, 1, 0), right = new Vec3(1, 0, 0), up = new Vec3(0, 0, -1), origin = new Vec3(0, -1.4d, 0);
        shader.safeGetUniform("EyePosition").set(0f, 0f, 0f);
        for (var entry : Map.of("BeamForward", forward, "BeamRight", right, "BeamUp", up).entrySet()) {
            var direction = matrix.transformDirection(entry.getValue().toVector3f()).normalize();
            shader.safeGetUniform(entry.getKey()).set(direction.x, direction.y, direction.z);
        }
        float length = 6.2f;
        float radius = 2.0f;
        RenderType type = CloverHellfireBeamRenderTypes.beam();
        uniform(shader, "BeamStart", matrix, origin, true);
        shader.safeGetUniform("BeamShape").set(radius * scale, length * scale, 1.0f - strength, 1f);
        shader.safeGetUniform("SoulFlame").set(0f);
        shader.safeGetUniform("Clock").set(age * 0.05f);
        box(source.getBuffer(type), matrix, origin, right, up, forward, radius * 2.2f, length);
        source.endBatch(type);
    }

    /**
     * Transforms value in place: positions include the matrix translation, directions do not, and
     * the result is set as a vec3 uniform.
     */
    private static void uniform(ShaderInstance shader, String name, Matrix4f matrix, Vec3 value, boolean position) {
        var vector = new Vector3f((float) value.x, (float) value.y, (float) value.z);
        if (position) matrix.transformPosition(vector); else matrix.transformDirection(vector);
        shader.safeGetUniform(name).set(vector.x, vector.y, vector.z);
    }

    /**
     * Emits an oriented box as six quads (24 vertices), with corners at plus or minus halfWidth
     * along right and up and from 0 to length along forward from origin. Callers pass 2.2 times
     * the radius, so the box encloses more than the beam radius. UVs are 0 and colour is white, so
     * the appearance comes from the shader.
     */
    private static void box(VertexConsumer buffer, Matrix4f matrix, Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, float halfWidth, float length) {
        var c = new Vec3[8];
        int[][] corners = {{-1,-1,0},{1,-1,0},{1,1,0},{-1,1,0},{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}};
        for (int i = 0; i < 8; i++) {
            c[i] = origin.add(right.scale(corners[i][0] * halfWidth)).add(up.scale(corners[i][1] * halfWidth)).add(forward.scale(corners[i][2] * length));
        }
        for (int[] face : new int[][]{{0,3,2,1},{4,5,6,7},{0,4,7,3},{1,2,6,5},{0,1,5,4},{3,7,6,2}}) {
            for (int n : face) {
                var p = c[n];
                buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setUv(0, 0).setColor(255, 255, 255, 255);
            }
        }
    }

    /**
     * startTick is a whole game tick taken from the level in add.
     */
    private record Beam(CloverHellfireBeamPayload payload, long startTick) {}
}
