/*
 * Draws client-side visual effects for a spell from network payloads. Each payload is stored in a
 * map under its id, together with the game time it arrived; a negative phase deletes the entry,
 * and a change of level or a logout clears the map. On each AFTER_LEVEL render stage, entries
 * older than 22 ticks are dropped, and the rest are built from tubes, ellipsoids, rings and lofts
 * into one beam buffer that is flushed at the end. Phase 13 also spins the owning player's model:
 * a lowest-priority Pre handler applies a rotation, and a highest-priority Post handler undoes it,
 * both using the SPIN_RESTORE map.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverDragonTailMotion;
import net.ixnetix.magic.CloverSeaDragonMotion;
import net.ixnetix.network.CloverSeaDragonPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSeaDragonEffects {
    /**
     * Pairs a payload with the game time it arrived, so the draw code can add the time elapsed on
     * the client to the payload's own age.
     */
    private record Effect(CloverSeaDragonPayload packet, long received) {}
    /**
     * One entry per payload id; a later payload with the same id replaces the earlier one.
     */
    private static final Map<UUID, Effect> EFFECTS = new HashMap<>();
    /**
     * The level that EFFECTS belongs to; whenever the client's level differs, the map is cleared
     * before use.
     */
    private static ClientLevel level;
    /**
     * Each flag latches true once a matching phase arrives and resets only on logout: 1 sets
     * dragon, 2, 6 and 10 set impact, 5 sets point-blank, and 9 sets water ball.
     */
    public static boolean seenDragon, seenImpact, seenPointBlank, seenWaterball;

    public static void update(CloverSeaDragonPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Clearing here stops effects from a previous world being drawn in the new one.
        if (mc.level != level) { EFFECTS.clear(); level = mc.level; }
        if (p.phase() < 0) EFFECTS.remove(p.id());
        else EFFECTS.put(p.id(), new Effect(p, level.getGameTime()));
        if (p.phase() == 1) seenDragon = true;
        if (p.phase() == 2 || p.phase() == 6) seenImpact = true;
        if (p.phase() == 5) seenPointBlank = true;
        if (p.phase() == 9) seenWaterball = true;
        if (p.phase() == 10) seenImpact = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing the pending spins keeps a later Post event from undoing a rotation that was
        // never applied in the new session.
        SPIN_RESTORE.clear();
        EFFECTS.clear(); level = null; seenDragon = seenImpact = seenPointBlank = seenWaterball = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        // Only the AFTER_LEVEL stage draws, so the geometry is emitted once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        // After a level change, this frame draws nothing and starts with an empty map.
        if (mc.level == null || level != mc.level) { EFFECTS.clear(); level = mc.level; return; }
        // Fractional game time; for example, tick 1000 with partial 0.5 gives 1000.5.
        double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The 22-tick expiry applies to every phase, so the longer phase 12 and 13 animations keep
        // running only while fresh payloads arrive.
        EFFECTS.values().removeIf(v -> now - v.received > 22);
        if (EFFECTS.isEmpty() || !CloverSeaDragonRenderTypes.ready()) return;
        // The pushed pose is popped after endBatch at the end of the method.
        PoseStack pose = e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverSeaDragonRenderTypes.beam(); VertexConsumer out = buffers.getBuffer(type);
        // Time within a 24000-tick day, in seconds; for example, now = 24010 gives 10 / 20 = 0.5.
        CloverSeaDragonRenderTypes.shader().safeGetUniform("Clock").set((float) (now % 24000.0) / 20.0F);
        // Vertices are placed relative to the camera, so every mesh centre has the camera position
        // subtracted.
        Vec3 cam = e.getCamera().getPosition();
        // Drawing is limited to the effects that CloverSharedInk.selected returns for the owner
        // test.
        for (Effect fx : CloverSharedInk.selected(EFFECTS.values(),
                (Effect item) -> CloverSharedInk.select(item.packet.owner()))) {
            CloverSeaDragonPayload p = fx.packet;
            if (p.phase() == 13) {
                // The time elapsed on the client is capped at 2 ticks, so without new payloads the
                // animation stalls just past the last age received.
                double age = p.age() + Math.min(2.0, now - fx.received);
                if (age >= 80.0) continue;

                // The vortex follows the owner's interpolated position while that entity is
                // loaded, and falls back to the packet position otherwise.
                Entity owner = spellOwner(p.owner());
                Vec3 apex = owner == null
                        ? p.position()
                        : owner.getPosition(e.getPartialTick().getGameTimeDeltaPartialTick(false));
                // The mesh uses world axes rather than the cast direction, centred 0.9 above the
                // apex; alpha ramps up over 8 ticks and down over the last 8 (age 4 gives 0.5, age
                // 40 gives 1).
                Mesh m = new Mesh(out, pose.last().pose(), apex.add(0, 0.9, 0)
                        .subtract(cam), new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                        new Vec3(0, 0, 1), p.scale(), 0); double a = Math.min(1, age / 8.0)
                        * Math.min(1, (80.0 - age) / 8.0);
                // Five bands spaced 72 degrees apart, each of 48 quads between offsets of ±0.26,
                // with a thin tube along the upper edge; sin(t0·π) makes the middle height
                // brightest and the bottom fully transparent.
                for (int lobe = 0; lobe < 5; lobe++) {
                    for (int i = 0; i < 48; i++) {
                        double t0 = i / 48.0, t1 = (i + 1) / 48.0;
                        double phase = lobe * Math.PI * 2 / 5;
                        Vec3 p0 = vortexPoint(t0, phase, age, -0.26);
                        Vec3 p1 = vortexPoint(t0, phase, age, 0.26);
                        Vec3 q0 = vortexPoint(t1, phase, age, -0.26);
                        Vec3 q1 = vortexPoint(t1, phase, age, 0.26);
                        double chest = a * Math.sin(t0 * Math.PI) * 0.72;
                        m.quad(p0, q0, q1, p1, 0, chest);
                        m.tube(p1, q1, 0.024, 0.024, 255, chest * 0.85);
                    }
                }
                for (int i = 0; i < 18; i++) {
                    // Eighteen streaks, each turning 0.4 rad per tick; the radius cycles through
                    // 2.7, 2.82 and 2.94 as i mod 3 changes.
                    double input = i * 2.399 + age * 0.4, r = 2.7 + i % 3 * 0.12;
                    double y = Math.sin(i * 1.7 + age * 0.08) * 1.1;
                    Vec3 s = new Vec3(Math.cos(input) * r, y, Math.sin(input) * r);
                    Vec3 e2 = new Vec3(Math.cos(input + 0.22) * r, y + 0.07,
                            Math.sin(input + 0.22) * r);
                    m.tube(s, e2, 0.018, 0.004, 255, a * 0.55);
                }
                // The continue keeps the vortex out of the shared dragon path below.
                continue;
            }
            if (p.phase() == 12) {
                double age = p.age() + Math.min(2.0, now - fx.received);
                // The tail lasts 26 ticks, fading in over 5 and out over the last 8.
                if (age >= 26.0) continue;

                Entity owner = spellOwner(p.owner());
                Vec3 apex = owner == null
                        ? p.position()
                        : owner.getPosition(e.getPartialTick().getGameTimeDeltaPartialTick(false));
                Vec3 forward = p.direction(), right = forward.cross(new Vec3(0, 1, 0));
                Mesh m = new Mesh(out, pose.last().pose(), apex.subtract(cam), right, new Vec3(0, 1, 0), forward, p.scale(), 0);
                double a = Math.min(1, age / 5.0) * Math.clamp((26 - age) / 8.0, 0, 1);
                // Forty tapering segments along the tail path; every fifth segment after the first
                // adds a fin that rises from 0.7r to r + 0.65(1 − t0) and leans 0.4 back, so the
                // fins shrink toward the tip.
                for (int i = 0; i < 40; i++) {
                    double t0 = i / 40.0, t1 = (i + 1) / 40.0;
                    Vec3 s = CloverDragonTailMotion.point(t0, age), e2 = CloverDragonTailMotion.point(t1, age);
                    m.tube(s, e2, CloverDragonTailMotion.radius(t0),
                            CloverDragonTailMotion.radius(t1), 0, 0.90 * a);
                    if (i % 5 == 0 && i > 0) {
                        double r = CloverDragonTailMotion.radius(t0);
                        m.tube(s.add(0, r * 0.7, 0), s.add(0, r + 0.65 * (1 - t0), -0.4),
                                0.14 * (1 - t0) + 0.02, 0.006, 0, 0.90 * a);
                    }
                }
                for (int lobe = 0; lobe < 3; lobe++) {
                    for (int i = 0; i < 32; i++) {
                        double t0 = i / 32.0, t1 = (i + 1) / 32.0;
                        // Three strands 120 degrees apart, each winding 9 rad along the tail and
                        // drifting −0.2 rad per tick; they are offset in the horizontal plane at
                        // the local tail radius.
                        double phase0 = lobe * Math.PI * 2 / 3 + t0 * 9.0 - age * 0.2;
                        double phase1 = lobe * Math.PI * 2 / 3 + t1 * 9.0 - age * 0.2;
                        double radius0 = CloverDragonTailMotion.radius(t0), radius1 = CloverDragonTailMotion.radius(t1);
                        Vec3 p0 = CloverDragonTailMotion.point(t0, age)
                                .add(Math.cos(phase0) * radius0, 0, Math.sin(phase0) * radius0);
                        Vec3 p1 = CloverDragonTailMotion.point(t1, age)
                                .add(Math.cos(phase1) * radius1, 0, Math.sin(phase1) * radius1);
                        m.tube(p0, p1, 0.025, 0.020, 255, 0.48 * a);
                    }
                }
                continue;
            }

            // Phases 4-7 are the point-blank variant and 8-11 the water ball;
            // both reuse the base stages 0 charge, 1 launch, 2 impact, 3 dragon.
            boolean roar = p.phase() >= 8, jaw = p.phase() >= 4 && !roar;
            // Maps a phase to its base stage; for example, 6 is the point-blank impact (2) and 9
            // is the water ball launch (1).
            int phase = roar ? p.phase() - 8 : jaw ? p.phase() - 4 : p.phase();
            // Client time since arrival, capped at one tick; 0.4 ticks after receipt gives 0.4.
            double a = Math.min(1, now - fx.received);
            Vec3 dir = p.direction(); Vec3 apex = p.position().subtract(cam);
            // During launch, the projectile is moved forward up to 1.4 units (1.65 for the water
            // ball) within the first tick, which smooths motion between payloads.
            if (phase == 1 && !jaw) apex = apex.add(dir.scale(a * (roar ? 1.65 : 1.4)));
            // When dir is nearly vertical, the X axis replaces world up as the cross reference, so
            // the frame does not degenerate.
            Vec3 right = dir.cross(Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            Vec3 up = right.cross(dir).normalize();
            // A point-blank head grows from 1.25 × 0.45 = 0.5625 at age 4 to its full 1.25 at
            // about age 6.9; other variants stay at 1.
            double size = jaw ? 1.25 * Math.clamp(0.45 + (p.age() + a - 4) * 0.19, 0.15, 1) : 1;
            Mesh m = new Mesh(out, pose.last().pose(), apex, right, up, dir, p.scale() * size, 0);
            double age = p.age() + a;
            // Shares m's frame, but for point-blank the jaw opens from age 9 to age 14 up to 0.32
            // rad (age 11.5 gives 0.16); otherwise it matches m.
            Mesh jawMesh = new Mesh(out, pose.last().pose(), apex, right, up, dir, m.scale,
                    jaw ? Math.clamp((age - 9) / 5, 0, 1) * 0.32 : 0);

            if (roar && phase == 0) {
                // Water ball charge: a sphere that grows over ten ticks.
                double a2 = Math.min(1, age / 10.0), r = 0.15 + 1.20 * a2;
                m.ellipsoid(Vec3.ZERO, r, r, r, 0, 0.82);
            } else if (phase == 0) {
                // The charge sphere reaches full radius 2.05 after 18 ticks, or after 4 ticks for
                // point-blank.
                double a2 = Math.min(1, age / (roar ? 10 : jaw ? 4 : 18));
                m.ellipsoid(new Vec3(0, 0, 0), 0.35 + a2 * 1.7, 0.35 + a2 * 1.7, 0.35 + a2 * 1.7, 0, 0.58);
                // Five helices with phases 1.256 rad apart and lengths from 4.0 down to 2.0; their
                // radius shrinks from 2.6 to 1.6 as the charge grows.
                for (int i = 0; i < 5; i++) m.helix(2.6 - a2, 4.0 - i * .5, age * .12 + i * 1.256, 0.04, 210, 0.7);
            } else if (phase == 2) {
                // Uses the uncapped time since arrival; the fade reaches zero at 22 ticks, just as
                // the entry expires.
                double ringAge = now - fx.received, fade = Math.max(0, 1 - ringAge / 22.0);
                // The rings expand by 0.30 units per tick; the water ball draws 2 thinner, fainter
                // rings.
                for (int i = 0; i < (roar ? 2 : 4); i++) m.ring(2.0 + i * 0.4 + ringAge * .30, i * .7, roar ? .025 + fade * .045 : .08 + fade * .15, 255, fade * (roar ? .45 : .70));
                // Splash droplets placed on a spiral, moving outward 0.28 and back 0.18 per tick.
                for (int i = 0; i < (roar ? 8 : 22); i++) { double t = i * 2.399, r = 2 + ringAge * .28; m.ellipsoid(new Vec3(Math.cos(t) * r, Math.sin(t) * r, -ringAge * .18 + i % 4), .12, .25, .6, 255, fade * .65); }
            } else if (roar) {
                // The water ball in flight: a sphere with a fainter elongated trail behind it.
                m.ellipsoid(Vec3.ZERO, 1.35, 1.35, 1.35, 0, 0.88);
                m.ellipsoid(new Vec3(0, 0, -1.6), 0.35, 0.35, 0.7, 0, 0.35);
            } else {
                // Each row is {z, half width, top y, bottom y}; the upper head is lofted on m and
                // the lower jaw on jawMesh, so only the jaw pivots open.
                m.loft(new double[][] { { -2.6, 0.90, 0.95, -0.85 }, { -1.50, 1.50, 1.65, -1.05 }, { -0.35, 1.48, 1.45, -0.25 }, { 1.00, 0.86, 1.05, 0.08 }, { 2.65, 0.53, 0.78, 0.20 }, { 3.25, 0.24, 0.57, 0.27 } }, 0, 0.96);
                jawMesh.loft(new double[][] { { -1.65, 1.08, -0.35, -1.02 }, { -0.30, 1.22, -0.90, -1.46 }, { 1.30, 0.91, -1.65, -2.02 }, { 2.55, 0.47, -1.66, -1.93 }, { 2.95, 0.16, -1.43, -1.70 } }, 0, 0.96);
                m.ellipsoid(new Vec3(0, -.45, -1.0), 1.05, 0.85, 0.6, 128, 0.98);
                // Every feature in this loop is mirrored across x by side.
                for (int side : new int[] { -1, 1 }) {
                    m.tube(new Vec3(side * .69, 1.13, 1.16), new Vec3(side * 1.48, 1.57, -1.3), .18, .36, 0, 1);
                    m.ellipsoid(new Vec3(side * 1.39, .89, -.33), .16, .24, .68, 128, 1);
                    m.quad(new Vec3(side * 1.56, 1.13, -.83), new Vec3(side * 1.56, .94, -.18), new Vec3(side * 1.39, .73, .33), new Vec3(side * 1.52, .88, -.45), 255, 1);
                    // Seven teeth per side: the upper teeth hang from the head and the lower teeth
                    // rise from the jaw; index 1 is the longer fang (0.95 long, radius 0.21).
                    for (int i = 0; i < 7; i++) { double z = -.35 + i * .43, x = side * (1.18 - Math.max(0, z) * .27), y = .05 + Math.max(0, z) * .06, by = -1.03 - Math.min(1.5, z + .35) * .43;
                        m.tube(new Vec3(x, y, z), new Vec3(x * .94, y - (i == 1 ? .95 : .46 + i % 2 * .15), z + .12), i == 1 ? .21 : .13, .008, 255, .96);
                        jawMesh.tube(new Vec3(x * .92, by, z), new Vec3(x * .90, by + .42, z + .06), .11, .008, 255, .92); }
                    // Three tapering tubes join r0 to r3 into a horn ending in a point of radius
                    // 0.006.
                    Vec3 r0 = new Vec3(side * 1.05, 1.25, -1.65), r1 = new Vec3(side * 1.78, 2.25, -2.15), r2 = new Vec3(side * 1.98, 3.10, -3.65), r3 = new Vec3(side * 1.62, 3.32, -5.35);
                    m.tube(r0, r1, .43, .33, 0, 1); m.tube(r1, r2, .33, .20, 0, 1); m.tube(r2, r3, .20, .006, 255, .92);
                    m.tube(new Vec3(side * 1.24, .05, -1.45), new Vec3(side * 2.00, .27, -3.15), .30, .17, 0, .94);
                    m.tube(new Vec3(side * 2.00, .27, -3.15), new Vec3(side * 2.35, .80, -4.65), .17, .005, 0, .83);
                    for (int i = 0; i < 4; i++) {
                        Vec3 a0 = new Vec3(side * (1.05 + i * .08), .60 - i * .48, -1.55), b0 = new Vec3(side * (1.80 + i * .13), .65 - i * .60, -3.20), t0 = new Vec3(side * (2.10 - i * .12), .80 - i * .60, -5.80 - i * .35);
                        m.quad(a0, b0, t0, a0, 0, .65); m.tube(a0, t0, .06, .009, 255, .48);
                    }
                    // A 20-segment whisker that sweeps back 7 units and sways with age.
                    Vec3 prev = new Vec3(side * .65, .20, 2.35);
                    for (int i = 1; i <= 20; i++) {
                        double t = i / 20.0; Vec3 next = new Vec3(side * (.65 + Math.sin(t * 1.7) * 2.2), .20 + Math.sin(t * 4 + age * .06) * .35, -t * 7.0 + 2.35);
                        m.tube(prev, next, .055 * (1 - t * .8), .025, 255, .65); prev = next;
                    }
                }
                m.tube(new Vec3(0, 1.50, -1.6), new Vec3(0, 2.48, -3.35), .36, .008, 0, .94);
                // The body-shape parameter is fixed at 3.5 for point-blank; otherwise it is 5 at
                // age 18, 10.7 at age 24, and capped at 23 from about age 37.
                double charge = jaw ? 3.5 : Math.min(23.0, 5.0 + (age - 18.0) * .95);
                for (int i = 0; i < 52; i++) {
                    double t = i / 52.0, t2 = (i + 1) / 52.0;
                    Vec3 s = body(t, charge, age),
                            e2 = body(t2, charge, age);
                    // The radius tapers from 1.255 at the neck to 0.035 at the tip; consecutive
                    // segments share the radius at each joint, so the surface stays continuous.
                    double r = 1.22 * Math.pow(1 - t, 0.64) + .035;
                    double r3 = 1.22 * Math.pow(1 - t2, 0.64) + .035;
                    m.tube(s, e2, r, r3, 0, 0.86);
                }
                for (int lobe = 0; lobe < 5; lobe++) {
                    Vec3 p0 = null; for (int i = 0; i <= 60; i++) {
                        // Five strands wind 8 rad along the body, drifting −0.08 rad per tick,
                        // just outside the body radius in the local x-y plane.
                        double t = i / 60.0, a2 = lobe * Math.PI * 2 / 5 + t * 8 - age * .08, r = 1.24 * Math.pow(1 - t, .64);
                        Vec3 point = body(t, charge, age).add(Math.cos(a2) * r, Math.sin(a2) * r, 0); if (p0 != null) m.tube(p0, point, .026, .026, 255, .40); p0 = point;
                    }
                }
                for (int i = 0; i < 10; i++) {
                    // Ten dorsal spines at t = 1/12 … 10/12, rooted on top of the body surface and
                    // leaning 1.4 back.
                    double t = (i + 1) / 12.0; Vec3 s = body(t, charge, age).add(0, 1.22 * Math.pow(1 - t, .64), 0);
                    m.tube(s, s.add(0, .9 * (1 - t) + .10, -1.4), .20 * (1 - t) + .025, .005, 0, .87);
                }
            }
        }
        // Only the beam type was used, so flushing it alone draws everything queued this frame.
        buffers.endBatch(type); pose.popPose();
    }

    /**
     * Checks players first, then scans the rendered entities; returns null when the owner is not
     * loaded on this client.
     */
    private static Entity spellOwner(java.util.UUID id) {
        Player player = level.getPlayerByUUID(id);
        if (player != null) return player;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    private static Vec3 vortexPoint(
            double height, double phase, double age, double band) {
        // One full turn over the height, plus 0.38 rad per tick of rotation.
        double angle = phase + height * Math.PI * 2 + age * 0.38;
        double y = -1.1 + height * 2.5 + band;
        // An elliptical profile: radius 3 at y = 0.1, never below 3·√0.15 ≈ 1.16.
        double far = Math.sqrt(Math.max(0.15, 1 - Math.pow((y - 0.10) / 2.2, 2))) * 3.0;
        return new Vec3(Math.cos(angle) * far, y, Math.sin(angle) * far);
    }

    /**
     * Returns the yaw for the first live phase-13 effect of this owner (38 degrees per tick of
     * age, so age 10 gives 380), but only if it arrived within the last 4 ticks; otherwise it
     * returns null.
     */
    private static Double vortexSpin(java.util.UUID owner, float partial) {
        if (level == null || level != Minecraft.getInstance().level) return null;
        for (Effect fx : EFFECTS.values()) {
            if (fx.packet.phase() != 13 || !fx.packet.owner().equals(owner)) continue;
            double age = fx.packet.age()
                    + Math.min(2.0F, (float) (level.getGameTime() - fx.received) + partial);
            if (age < 80.0 && level.getGameTime() - fx.received <= 4) {
                return age * 38.0;
            }
        }
        return null;
    }

    /**
     * Holds the degrees applied in Pre for each entity, so Post can apply the exact inverse.
     */
    private static final Map<java.util.UUID, Float> SPIN_RESTORE = new HashMap<>();

    /**
     * At lowest priority, the rotation is applied after the other Pre listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spinPlayer(RenderPlayerEvent.Pre e) {
        Double spin = vortexSpin(e.getEntity().getUUID(), e.getPartialTick());
        if (spin == null) return;
        float degrees = spin.floatValue();
        e.getPoseStack().mulPose(Axis.YP.rotationDegrees(degrees));
        SPIN_RESTORE.put(e.getEntity().getUUID(), degrees);
    }

    /**
     * At highest priority, the rotation is undone before the other Post listeners see the pose
     * stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restorePlayer(RenderPlayerEvent.Post e) {
        Float degrees = SPIN_RESTORE.remove(e.getEntity().getUUID());
        if (degrees != null) e.getPoseStack().mulPose(Axis.YP.rotationDegrees(-degrees));
    }

    private static Vec3 body(double t, double charge, double age) {
        return CloverSeaDragonMotion.centerline(t, charge, age);
    }

    /**
     * Maps local coordinates (x right, y up, z forward) to camera-relative space, scaled and
     * centred; each primitive emits groups of four vertices, one quad each.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, Vec3 forward, double scale, double jawAngle) {
        /**
         * A non-zero jawAngle first rotates the point in the y-z plane about the pivot (0, −0.40,
         * −1.65).
         */
        Vec3 world(Vec3 p) { if (jawAngle != 0) { double y = p.y + .40, z = p.z + 1.65; p = new Vec3(p.x, y * Math.cos(jawAngle) + z * Math.sin(jawAngle) - .40, -y * Math.sin(jawAngle) + z * Math.cos(jawAngle) - 1.65); } return center.add(right.scale(p.x * scale)).add(up.scale(p.y * scale)).add(forward.scale(p.z * scale)); }
        /**
         * g goes into the red channel with green and blue fixed at 255, and alpha is clamped
         * before scaling; a = 0.5 gives 127.
         */
        void vertex(Vec3 p, double u, double v, int g, double a) { Vec3 q = world(p); out.addVertex(matrix, (float) q.x, (float) q.y, (float) q.z).setUv((float) u, (float) v).setColor(g, 255, 255, (int) (Math.clamp(a, 0, 1) * 255)); }
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int g, double al) { vertex(a, 0, 0, g, al); vertex(b, 1, 0, g, al); vertex(c, 1, 1, g, al); vertex(d, 0, 1, g, al); }
        /**
         * A nine-point cross-section outline; i mod 9 lets index 9 wrap to 0 and close the loop.
         */
        Vec3 section(double[] s, int i) { double[][] shape = { { 0, 1 }, { .72, 1 }, { 1, .68 }, { 1, .22 }, { .66, 0 }, { -.66, 0 }, { -1, .22 }, { -1, .68 }, { -.72, 1 } }; double[] q = shape[i % 9]; return new Vec3(q[0] * s[1], s[3] + q[1] * (s[2] - s[3]), s[0]); }
        /**
         * Builds side quads between consecutive sections, then caps both ends with fan quads that
         * repeat the centre point.
         */
        void loft(double[][] sections, int g, double a) { for (int j = 0; j < sections.length - 1; j++) for (int i = 0; i < 9; i++) { Vec3 p0 = section(sections[j], i), p1 = section(sections[j], i + 1), p2 = section(sections[j + 1], i + 1), p3 = section(sections[j + 1], i); vertex(p0, i / 9.0, p0.z * .15, g, a); vertex(p1, (i + 1) / 9.0, p1.z * .15, g, a); vertex(p2, (i + 1) / 9.0, p2.z * .15, g, a); vertex(p3, i / 9.0, p3.z * .15, g, a); } for (int e : new int[] { 0, sections.length - 1 }) { double[] s = sections[e]; Vec3 c = new Vec3(0, (s[2] + s[3]) * .5, s[0]); for (int i = 0; i < 9; i++) quad(c, section(s, i), section(s, i + 1), c, g, a); } }
        /**
         * Fourteen latitude by 28 longitude patches; k picks each patch's four corners.
         */
        void ellipsoid(Vec3 c, double rx, double ry, double rz, int g, double a) { for (int j = 0; j < 14; j++) for (int i = 0; i < 28; i++) for (int k = 0; k < 4; k++) { double u = (i + (k == 1 || k == 2 ? 1 : 0)) / 28.0, v = (j + (k >= 2 ? 1 : 0)) / 14.0, lon = u * Math.PI * 2, lat = v * Math.PI; vertex(c.add(Math.cos(lon) * Math.sin(lat) * rx, Math.cos(lat) * ry, Math.sin(lon) * Math.sin(lat) * rz), u, v, g, a); } }
        /**
         * A 16-sided frustum; when the axis is nearly vertical, X replaces world up when building
         * the cross-section frame.
         */
        void tube(Vec3 p0, Vec3 p1, double r0, double r1, int g, double a) { Vec3 axis = p1.subtract(p0).normalize(), x = axis.cross(Math.abs(axis.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize(), y = x.cross(axis); for (int i = 0; i < 16; i++) for (int k = 0; k < 4; k++) { double t = (i + (k == 1 || k == 2 ? 1 : 0)) / 16.0; boolean end = k >= 2; double r = end ? r1 : r0; Vec3 q = (end ? p1 : p0).add(x.scale(Math.cos(t * Math.PI * 2) * r)).add(y.scale(Math.sin(t * Math.PI * 2) * r)); vertex(q, t, (end ? p1.z : p0.z) * .1, g, a); } }
        /**
         * A closed loop of 64 tube segments in the local x-y plane at depth z.
         */
        void ring(double r, double z, double thick, int g, double a) { Vec3 last = new Vec3(r, 0, z); for (int i = 1; i <= 64; i++) { double t = i * Math.PI * 2 / 64; Vec3 p = new Vec3(Math.cos(t) * r, Math.sin(t) * r, z); tube(last, p, thick, thick, g, a); last = p; } }
        /**
         * Turns 12 rad in 64 segments, starting at z = −2; the radius shrinks to 10% and the
         * thickness to 20% toward the end.
         */
        void helix(double r, double length, double phase, double thick, int g, double a) { Vec3 last = null; for (int i = 0; i <= 64; i++) { double t = i / 64.0, ang = t * 12 + phase; Vec3 p = new Vec3(Math.cos(ang) * r * (1 - t * .9), Math.sin(ang) * r * (1 - t * .9), -2 - t * length); if (last != null) tube(last, p, thick * (1 - t * .8), thick * (1 - t * .8), g, a); last = p; } }
    }
}
