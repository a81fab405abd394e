/*
 * Draws a client-side artillery effect in the world: payloads passed to receive are kept per shot
 * id, and at the AFTER_LEVEL render stage each shot chosen through CloverSharedInk is drawn in a
 * local frame built from its center, aim and scale. A shot's age in ticks drives a timeline:
 * spinning casting sheets, a crystal body rising behind two moving fronts, lens orbs, feeder
 * threads converging on a focus, a corona once all four feeders are complete, and then a beam and
 * plasma quad extending down-range until everything fades out at 93 ticks. The shot map and the
 * level it belongs to are static state shared by receive and the renderer, and both clear the map
 * when the client level changes. Each stage sets shader uniforms and flushes its batch at once, so
 * those values apply only to that geometry.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverArtilleryPayload;
import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverVoodooArtillery;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Registered on the client game bus, so render sees RenderLevelStageEvent for every stage; only
 * AFTER_LEVEL is drawn.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverArtilleryEffects {
    /**
     * Latest payload per shot id; a newer payload for the same id replaces the old one, and
     * entries leave on an ended payload, a level change, or at 93 ticks of age.
     */
    private static final Map<UUID, CloverArtilleryPayload> shots = new HashMap<>();
    /**
     * Level the contents of shots belong to, compared by identity so joining another level or
     * leaving discards the old shots.
     */
    private static ClientLevel world;

    /**
     * Untextured translucent triangles for threads, coronas, rays and beam; it writes color only,
     * so stacked glow layers do not hide each other through depth, and culling is off so tubes and
     * discs show from both sides.
     */
    private static final RenderType ENERGY = RenderType.create("artillery_energy",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 16384, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));
    /**
     * Textured triangles for the casting sheets using the crystal shader from
     * CloverShangrilaEffects; the supplier is read at draw time, and renderSharedGroup returns
     * early while that shader is null.
     */
    private static final RenderType CAST_SHEETS = RenderType.create("artillery_cast_sheets",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES, 2048, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> CloverShangrilaEffects.Material.crystal))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));

    /**
     * Loads the plasma shader on the mod bus; the callback stores the instance in shader, which
     * stays null until the event has run, and the beam is skipped while it is null.
     */
    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Plasma {
        static ShaderInstance shader;
        @SubscribeEvent
        public static void register(RegisterShadersEvent e) throws IOException {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.parse("ixnetix:artillery_plasma"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
        }
    }

    /**
     * Quad mode, unlike the other types, because plasma emits four vertices per beam segment.
     */
    private static final RenderType PLASMA = RenderType.create("voodoo_artillery_plasma",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 2048, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> Plasma.shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));

    /**
     * An ended payload, or no current level, removes the id; anything else inserts or replaces the
     * entry.
     */
    public static void receive(CloverArtilleryPayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level != world) {
            shots.clear();
            world = mc.level;
        }

        if (mc.level == null || payload.ended()) {
            shots.remove(payload.id());
        } else {
            shots.put(payload.id(), payload);
        }
    }

    /**
     * Clamped smoothstep: inputs below 0 give 0, above 1 give 1, and between it eases, e.g. 0.25
     * gives 0.15625 and 0.5 gives 0.5; timings below map an age window onto 0..1 as (age - start)
     * / duration.
     */
    private static double smooth(double x) {
        x = Math.clamp(x, 0.0D, 1.0D);
        return x * x * (3.0D - 2.0D * x);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The drawing is handed to CloverSharedInk.groups as a callback.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // The event fires for every stage; drawing at one stage keeps each shot from being drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        var mc = Minecraft.getInstance();
        // Repeated here so a level change clears the map even when no payload arrives.
        if (mc.level != world) {
            shots.clear();
            world = mc.level;
        }
        if (world == null || shots.isEmpty() || CloverShangrilaEffects.Material.crystal == null || CloverShaderCompatibility.shadowPass()) {
            return;
        }

        // Fractional game time, so ages advance smoothly between ticks.
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // 93 is where fade reaches zero (85 plus the 8-tick fade window), so expired shots leave
        // the map here.
        shots.values().removeIf(s -> now - s.start() >= 93.0D);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Applies the view matrix so the camera-relative positions below land in view space.
        pose.mulPose(event.getModelViewMatrix());
        var buffers = mc.renderBuffers().bufferSource();
        for (var s : CloverSharedInk.selected(shots.values(), s -> CloverSharedInk.select(s.id()))) {
            double age = now - s.start();
            // Full strength until age 85, then eased to zero by 93; at age 89 the input is 0.5, so
            // fade is 0.5.
            double fade = 1.0D - smooth((age - 85.0D) / 8.0D);
            // A negative age covers a start time still ahead of the current time.
            if (age < 0.0D || fade <= 0.0D) {
                continue;
            }

            // side, headWay and aim are the columns of the build frame that body, the sheets and
            // discharge use; the focus sits at z 5.8 in it.
            Vec3 side = CloverRegaliaWeapons.right(s.aim());
            Vec3 headWay = s.aim().cross(side);
            // Shot center relative to the camera, matching the camera-relative coordinates of this
            // stage.
            Vec3 camera = s.center().subtract(event.getCamera().getPosition());
            pose.pushPose();
            pose.translate(camera.x, camera.y, camera.z);
            // Build-space basis: +Z points along the aim.
            var matrix = new Matrix4f(pose.last().pose()).mul(new Matrix4f(
                    (float) side.x, (float) side.y, (float) side.z, 0.0F,
                    (float) headWay.x, (float) headWay.y, (float) headWay.z, 0.0F,
                    (float) s.aim().x, (float) s.aim().y, (float) s.aim().z, 0.0F,
                    0.0F, 0.0F, 0.0F, 1.0F));
            // Uniform scale after the basis, so every build-space length below is multiplied by
            // s.scale() in world units.
            matrix.scale(s.scale());

            CloverShangrilaEffects.material(now);
            var material = CloverShangrilaEffects.Material.crystal;
            material.safeGetUniform("Fade").set((float) fade);
            // Pulse eases from 0 to 0.30 between ages 48 and 62.
            material.safeGetUniform("Pulse").set((float) (0.30D * smooth((age - 48.0D) / 14.0D)));
            var fronts = material.safeGetUniform("ArtilleryFronts");
            // The blueprint front rises first and the solid front follows it.
            if (age > 15.0D) {
                // Heights are pushed only while a front can still move (the solid front settles at
                // 40); after that the body uses whatever fronts holds, which this method leaves at
                // -1,-1 after each use.
                if (age < 40.0D) {
                    fronts.set((float) blueprintHeight(age), (float) solidHeight(age));
                }
                // The body is flushed right away so the front heights apply to it alone before
                // they are reset.
                var body = new Mesh(buffers.getBuffer(CloverShangrilaEffects.CRYSTAL), matrix, true);
                body(body);
                buffers.endBatch(CloverShangrilaEffects.CRYSTAL);
                // Reset after the flush so later crystal batches do not inherit the fronts.
                fronts.set(-1.0F, -1.0F);
            }
            if (age > 32.0D) {
                // Halo is -1 only for the lens orbs and returns to 0 after their flush.
                material.safeGetUniform("Halo").set(-1.0F);
                var lenses = new Mesh(buffers.getBuffer(CloverShangrilaEffects.CRYSTAL), matrix, true);
                // Lens radius grows to 0.28 between ages 32 and 46; at 39 it is 0.14.
                double grow = 0.28D * smooth((age - 32.0D) / 14.0D);
                for (int i = 0; i < 4; ++i) {
                    orb(lenses, CloverVoodooArtillery.lens(i), grow);
                }
                buffers.endBatch(CloverShangrilaEffects.CRYSTAL);
                material.safeGetUniform("Halo").set(0.0F);
            }

            // Casting sheets while the body is being formed.
            if (age < 48.0D) {
                // The sheets share the crystal shader, with fronts at -2,-1 just for this batch.
                fronts.set(-2.0F, -1.0F);
                castingSheets(buffers.getBuffer(CAST_SHEETS), matrix, age);
                buffers.endBatch(CAST_SHEETS);
                fronts.set(-1.0F, -1.0F);
            }
            // The energy overlay uses the untextured format, so Mesh skips UV.
            var overlay = new Mesh(buffers.getBuffer(ENERGY), matrix, false);

            // Camera position in build space.
            Vec3 build = camera.scale(-1.0F / s.scale());
            // camera points from the camera to the center, so negating and dividing by the scale
            // gives the camera's offset from the center in build units; the dot products express
            // it along side, headWay and aim, and coronas and the plasma quad turn toward it.
            Vec3 voice = new Vec3(build.dot(side), build.dot(headWay), build.dot(s.aim()));
            discharge(overlay, s, age, fade, voice);
            buffers.endBatch(ENERGY);
            // Plasma starts at age 70 and needs a loaded shader and a positive length.
            if (Plasma.shader != null && s.length() > 0.0F && age >= 70.0D) {
                // Clock in seconds, at 20 ticks each.
                Plasma.shader.safeGetUniform("Clock").set((float) (age / 20.0D));
                plasma(buffers.getBuffer(PLASMA), matrix, voice, age, s.length(), fade);
                buffers.endBatch(PLASMA);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Writes vertices through the shot's build matrix; crystal must match the buffer's format,
     * since the crystal-shader buffers take a UV per vertex and ENERGY does not.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix, boolean crystal) {
        void vertex(Vec3 p, int rgb, int alpha) {
            var v = out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z);
            // Only the crystal format carries UV; it is derived from the position.
            if (crystal) {
                // The UV is a fixed projection of build-space position, so the pattern is anchored
                // to the model rather than to each face.
                v.setUv((float) (p.x * 0.41D + p.z * 0.36D), (float) (p.y * 0.45D));
            }
            // Expects 0xRRGGBB colors that fit in 24 bits.
            v.setColor(rgb >> 16, rgb >> 8 & 255, rgb & 255, alpha);
        }

        void tri(Vec3 a, Vec3 b, Vec3 c, int col, int alpha) {
            vertex(a, col, alpha);
            vertex(b, col, alpha);
            vertex(c, col, alpha);
        }

        /**
         * Split along a-c because every buffer Mesh writes to uses triangle mode; corners must go
         * around the outline in order.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int col, int alpha) {
            tri(a, b, c, col, alpha);
            tri(a, c, d, col, alpha);
        }
    }

    /**
     * Corner i of a hexagon on an ellipse at height y, radius rx on x and rz on z; corners start
     * at 30° and step 60°, so i = 6 lands on corner 0 and closes the ring.
     */
    private static Vec3 crystalRing(int i, double y, double rx, double rz) {
        double a = Math.PI * i / 3.0D + Math.PI / 6.0D;
        return new Vec3(rx * Math.cos(a), y, rz * Math.sin(a));
    }

    // Crystal body: a hexagonal crystal, a hexagonal barrel facing down-range and
    // four lens mounts around it.
    private static void body(Mesh out) {
        // Six face colors, indexed modulo 6 so neighboring faces alternate in shade.
        final int[] CRYSTAL = {
                0xB298ED, 0x8875C9, 0xBCA8F2, 0x7462B5, 0xD3C3FF, 0x8E7DCE
        };
        // Hexagonal crystal: apex, upper ring, lower ring, point.
        {
            final double TOP = 0.72D, BASE = -0.13D, RX = 1.42D, RZ = 1.0D;
            final double RX2 = 1.26D, RZ2 = 1.13D;
            Vec3 apex = new Vec3(0.02D, 1.23D, -0.08D);
            Vec3 tip = new Vec3(0.0D, -2.50D, -0.20D);
            // Each of the six sectors adds four triangles: the cap to the apex, two wall triangles
            // between the upper ring at y 0.72 and the lower ring at y -0.13, and the cone down to
            // the tip at y -2.50.
            for (int i = 0; i < 6; ++i) {
                int j = i + 1;
                Vec3 ua = crystalRing(i, TOP, RX, RZ);
                Vec3 ub = crystalRing(j, TOP, RX, RZ);
                Vec3 la = crystalRing(i, BASE, RX2, RZ2);
                Vec3 lb = crystalRing(j, BASE, RX2, RZ2);
                out.tri(ua, ub, apex, CRYSTAL[j % 6], 243);
                out.tri(ua, la, ub, CRYSTAL[i], 241);
                out.tri(la, lb, ub, CRYSTAL[(i + 2) % 6], 244);
                out.tri(la, tip, lb, CRYSTAL[(i + 1) % 6], 246);
            }
        }

        {
            // Hexagonal barrel along the aim with a recessed muzzle.
            final Vec3 CENTER = new Vec3(0.0D, 0.1D, 0.78D);
            // The barrel runs from z 0.78 to 1.24 across the aim, with outer radius 0.73 and
            // muzzle hole radius 0.47.
            final Vec3 TIP = new Vec3(0.0D, 0.1D, 1.24D);
            for (int i = 0; i < 6; ++i) {
                double a = Math.PI * i / 3.0D;
                double b = a + Math.PI / 3.0D;
                Vec3 ua = radial(a, 0.73D);
                Vec3 ub = radial(b, 0.73D);
                Vec3 la = radial(a, 0.47D);
                Vec3 lb = radial(b, 0.47D);
                out.quad(CENTER.add(ua), CENTER.add(ub), TIP.add(ub), TIP.add(ua),
                        CRYSTAL[i], 253);
                // Front annulus between outer and inner radius.
                out.quad(TIP.add(ua), TIP.add(ub), TIP.add(lb), TIP.add(la), 0x7560AC, 255);
                // The hole is closed by a cone pointing 0.18 back into the barrel, which forms the
                // recess.
                out.tri(TIP.add(la), TIP.add(lb), TIP.add(0.0D, 0.0D, -0.18D),
                        0x44316F, 255);
            }
        }

        // Four lens mounts: a double pyramid around each lens and a fin trailing behind it.
        for (int k = 0; k < 4; ++k) {
            Vec3 lens = CloverVoodooArtillery.lens(k);
            // Lens direction projected onto the plane across the aim; right is its 90° turn in
            // that plane.
            Vec3 outward = new Vec3(lens.x, lens.y, 0.0D).normalize();
            Vec3 right = new Vec3(-outward.y, outward.x, 0.0D);
            Vec3 core = outward.scale(1.68D).add(0.0D, 0.0D, -0.17D);
            Vec3 crest = core.add(outward.scale(0.67D));
            Vec3 tail = core.subtract(outward.scale(0.55D));
            Vec3 side1 = core.add(right.scale(0.56D));
            Vec3 side2 = core.subtract(right.scale(0.56D));
            Vec3 front = core.add(0.0D, 0.0D, 0.27D);
            Vec3 back = core.add(0.0D, 0.0D, -0.34D);
            // Diamond rim around the core; front and back apexes close it into two four-faced
            // pyramids.
            Vec3[] rim = {crest, side1, tail, side2};
            for (int j = 0; j < 4; ++j) {
                out.tri(front, rim[j], rim[(j + 1) % 4], CRYSTAL[(j + k) % 6], 242);
                out.tri(back, rim[(j + 1) % 4], rim[j], CRYSTAL[(j + k + 3) % 6], 240);
            }
            Vec3 foot = core.add(0.0D, 0.0D, -0.65D);
            // The fin point lies 0.52 outward and 1.32 behind the foot, so fins sweep back from
            // the muzzle.
            Vec3 point = foot.add(outward.scale(0.52D)).add(0.0D, 0.0D, -1.32D);
            Vec3 l = foot.add(right.scale(0.21D));
            Vec3 r = foot.subtract(right.scale(0.21D));
            Vec3 ridge = foot.add(outward.scale(0.28D));
            out.tri(l, point, ridge, 0x9E89DD, 247);
            out.tri(r, point, ridge, 0x7563AE, 251);
            out.tri(l, point, r, 0xBDA9F3, 240);
        }
    }

    private static double blueprintHeight(double age) {
        // Climbs from 0 to 2.65 between ages 15 and 28; at 21.5 it is halfway, 1.325.
        return 2.65D * smooth((age - 15.0D) / 13.0D);
    }

    private static double solidHeight(double age) {
        // Starts 8 ticks later and reaches 2.65 at age 40, where renderSharedGroup stops pushing
        // heights.
        return 2.65D * smooth((age - 15.0D - 8.0D) / 17.0D);
    }

    // Casting sheets: a spinning hexagonal sheet that grows and tilts while the body
    // forms, sheets riding the blueprint and solid fronts, and a veil over each lens.
    private static void castingSheets(VertexConsumer out, Matrix4f m, double age) {
        // open eases over ages 3–13 and brace over 0–7; fully grown, the central sheet radius is
        // (0.25 + 1.35) × 1.72 = 2.752.
        double open = smooth((age - 3.0D) / 10.0D);
        double brace = smooth(age / 7.0D);
        double length = (0.25D + 1.35D * brace) * (1.0D + open * 0.72D);
        double phase = open * Math.PI / 2.0D; // face-on -> edge-on
        Vec3 across = new Vec3(1.0D, 0.0D, 0.0D);
        // depth turns from +Y to +Z as phase goes 0 to π/2, laying the sheet down from the
        // across-Y plane into the across-Z plane.
        Vec3 depth = new Vec3(0.0D, Math.cos(phase), Math.sin(phase));
        // The central sheet is opaque until age 22 and gone by 29.
        double standstill = 1.0D - smooth((age - 15.0D - 7.0D) / 7.0D);
        sheet(out, m, Vec3.ZERO, across, depth, length,
                Math.PI / 6.0D * (1.0D - open) + Math.PI * smooth(age / 12.0D), standstill);
        // Front and lens sheets begin with the body at age 15.
        if (age <= 15.0D) {
            return;
        }
        // Sheets at the blueprint and solid fronts, mirrored above and below.
        Vec3 axis = new Vec3(0.0D, 1.0D, 0.0D);
        {
            Vec3 fwd = new Vec3(0.0D, 0.0D, 1.0D);
            for (int sign = -1; sign <= 1; sign += 2) {
                // The blueprint sheet fades in over ages 15–18 and out over 26–33; the solid one
                // fades in over 23–26 and out over 37–42.
                sweepSheet(out, m, across, fwd, sign, blueprintHeight(age), 2.76D,
                        smooth((age - 15.0D) / 3.0D) * (1.0D - smooth((age - 15.0D - 11.0D) / 7.0D)));
                sweepSheet(out, m, across, fwd, sign, solidHeight(age), 2.64D,
                        smooth((age - 15.0D - 8.0D) / 3.0D) * (1.0D - smooth((age - 15.0D - 22.0D) / 5.0D)));
            }
        }
        // side slides each lens veil outward over ages 20–44, from 0.78 inside the lens to 0.47
        // beyond it.
        double side = smooth((age - 15.0D - 5.0D) / 24.0D);
        Vec3 fwd = new Vec3(0.0D, 0.0D, 1.0D);
        // Veils appear over ages 15–21 and are gone by 46, after the lens orbs appear at 32.
        double lenseExposed = smooth((age - 15.0D) / 6.0D)
                * (1.0D - smooth((age - 32.0D - 5.0D) / 9.0D));
        for (int i = 0; i < 4; ++i) {
            Vec3 lens = CloverVoodooArtillery.lens(i);
            Vec3 out2 = new Vec3(lens.x, lens.y, 0.0D).normalize();
            // wing is out2 turned 90° in the across plane, so each veil stands tangent to its lens
            // direction and spans along the aim.
            Vec3 wing = axis.scale(out2.x).subtract(across.scale(out2.y));
            Vec3 lifted = lens.add(out2.scale(-0.78D + side * 1.25D));
            sheet(out, m, lifted, wing, fwd, 0.86D, Math.PI / 6.0D, lenseExposed);
        }
    }

    // A sheet at a front's height, narrowing as it rises.
    private static void sweepSheet(VertexConsumer out, Matrix4f m, Vec3 across, Vec3 fwd,
                                   int sign, double height, double angle, double opacity) {
        // Radius shrinks by 19% per unit of height: with 2.76 at the full height 2.65 it is about
        // 1.37.
        sheet(out, m, new Vec3(0.0D, sign * height, 0.0D), across, fwd,
                angle * (1.0D - 0.19D * height), 0.0D, opacity);
    }

    // A hexagonal triangle fan in the (across, fwd) plane; UV runs from the hub to the rim.
    private static void sheet(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 across,
                              Vec3 fwd, double angle, double spin, double opacity) {
        // Nearly transparent sheets are skipped.
        if (opacity < 0.01D) {
            return;
        }
        int a = (int) (opacity * 255.0D);
        final int ROIS = 6;
        // Six separate triangles, each the hub plus two rim corners, because CAST_SHEETS uses
        // triangle mode.
        for (int s = 0; s < ROIS; ++s) {
            sheetVertex(out, m, center, 0.0D, 0.0D, a);
            for (int k = s; k <= s + 1; ++k) {
                double th = Math.PI * k / 3.0D;
                // angle acts as the rim radius and spin rotates the corners; the UV uses th
                // without spin, so the texture turns with the sheet.
                Vec3 rim = center.add(across.scale(angle * Math.cos(th + spin)))
                        .add(fwd.scale(angle * Math.sin(th + spin)));
                sheetVertex(out, m, rim, Math.cos(th), Math.sin(th), a);
            }
        }
    }

    private static void sheetVertex(VertexConsumer out, Matrix4f m, Vec3 p,
                                    double u, double v, int a) {
        // White vertex color; only alpha varies.
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv((float) u, (float) v)
                .setColor(255, 255, 255, a);
    }

    /**
     * Point at angle a and the given radius in the xy plane, across the aim.
     */
    private static Vec3 radial(double a, double radius) {
        return new Vec3(radius * Math.cos(a), radius * Math.sin(a), 0.0D);
    }

    // Unit vector from longitude a and latitude b.
    private static Vec3 sphere(double a, double b) {
        return new Vec3(Math.cos(b) * Math.cos(a), Math.sin(b), Math.cos(b) * Math.sin(a));
    }

    /**
     * Faceted sphere: 10 longitude steps of π/5 and 6 latitude bands of π/6 from pole to pole, 60
     * flat-shaded quads.
     */
    private static void orb(Mesh out, Vec3 center, double radius) {
        final Vec3 light = new Vec3(-0.48D, 0.72D, 0.49D);
        final int ma = 10;
        for (int i = 0; i < ma; ++i) {
            for (int j = 0; j < 6; ++j) {
                double a0 = Math.PI * i / 5.0D;
                double b0 = -Math.PI / 2.0D + Math.PI * j / 6.0D;
                // Each facet is lit from a fixed direction, with a sharp highlight.
                Vec3 normal = sphere(a0 + 0.31D, b0 + 0.26D);
                // The normal is taken about half a step into the facet both ways, so one shade
                // stands for the whole face.
                double lit = Math.clamp(normal.dot(light), 0.0D, 1.0D);
                double glint = Math.pow(lit, 15.0D);
                // An unlit facet is (46, 4, 90); a fully lit one has lit = glint = 1 and reaches
                // (255, 168, 255), so no channel passes 255.
                int r = (int) (46.0D + 123.0D * lit + 86.0D * glint);
                int g = (int) (4.0D + 24.0D * lit + 140.0D * glint);
                int b = (int) (90.0D + 122.0D * lit + 43.0D * glint);
                // 0.62831853 equals the π/5 longitude step.
                out.quad(center.add(sphere(a0, b0).scale(radius)),
                        center.add(sphere(a0 + 0.62831853D, b0).scale(radius)),
                        center.add(sphere(a0 + 0.62831853D, b0 + Math.PI / 6.0D).scale(radius)),
                        center.add(sphere(a0, b0 + Math.PI / 6.0D).scale(radius)), (r << 16) | (g << 8) | b, 255);
            }
        }
    }

    /**
     * Open truncated cone from from to to, radius rf at the start and rt at the end, built from
     * sides quads with no caps.
     */
    private static void tube(Mesh out, Vec3 from, Vec3 to, double rf, double rt, int rgb, int alpha, int sides) {
        Vec3 up = to.subtract(from).normalize();
        // Coincident endpoints give no usable direction, and zero alpha would draw nothing.
        if (up.lengthSqr() < 0.5D || alpha <= 0) {
            return;
        }

        Vec3 side = CloverRegaliaWeapons.right(up);
        Vec3 depth = up.cross(side);
        // prevF and prevT start at angle 0 and stay equal, so each quad spans one angular step at
        // both ends.
        Vec3 prevF = side;
        Vec3 prevT = side;

        for (int i = 1; i <= sides; ++i) {
            double a = Math.PI * 2.0D * i / sides;
            Vec3 next = side.scale(Math.cos(a)).add(depth.scale(Math.sin(a)));
            out.quad(from.add(prevF.scale(rf)), from.add(next.scale(rf)),
                    to.add(next.scale(rt)), to.add(prevT.scale(rt)), rgb, alpha);
            prevF = next;
            prevT = next;
        }
    }

    // Plasma beam: two camera-facing quads down-range from the focus, a thin
    // ignition taper followed by the full-width beam; UV carries distance and side.
    private static void plasma(VertexConsumer out, Matrix4f m, Vec3 voice, double age,
                               double length, double fade) {
        // The beam grows 24 units per tick from age 69, capped at the payload length; at age 70 it
        // is 24.
        double L = Math.min(length, Math.max(0.0D, (age - 70.0D + 1.0D) * 24.0D));
        Vec3 apex = new Vec3(0.0D, 0.0D, 5.8D);
        // side is perpendicular to the camera's offset across the aim, so the flat quads face the
        // viewer as it circles the beam.
        Vec3 side = new Vec3(-voice.y, voice.x, 0.0D).normalize();
        // A camera on the beam axis gives no usable perpendicular, so x is used.
        if (side.lengthSqr() < 0.5D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Width eases in over ages 69–72 and follows fade.
        double r = 2.2079999999999997D * fade * smooth((age - 70.0D + 1.0D) / 3.0D);
        double io = Math.min(1.5D, L);
        int a = (int) (255.0D * fade);
        for (int leg = 0; leg < 2; ++leg) {
            // Leg 0 tapers from half-width 0.045 at the focus to r at io (at most 1.5); leg 1
            // keeps r out to L.
            double z0 = leg == 0 ? 0.0D : io;
            double z1 = leg == 0 ? io : L;
            double rr = leg == 0 ? 0.045D : r;
            // u is distance along the beam in build units and v is -1 or +1 on either flank.
            plasmaVertex(out, m, apex.add(side.scale(-rr)).add(0.0D, 0.0D, z0), z0, -1, a);
            plasmaVertex(out, m, apex.add(side.scale(rr)).add(0.0D, 0.0D, z0), z0, 1, a);
            plasmaVertex(out, m, apex.add(side.scale(r)).add(0.0D, 0.0D, z1), z1, 1, a);
            plasmaVertex(out, m, apex.subtract(side.scale(r)).add(0.0D, 0.0D, z1), z1, -1, a);
        }
    }

    private static void plasmaVertex(VertexConsumer out, Matrix4f m, Vec3 p,
                                     double dist, int flank, int a) {
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv((float) dist, (float) flank)
                .setColor(255, 255, 255, a);
    }

    // A camera-facing disc: hot centre, red inner ring, fading to a transparent rim.
    private static void corona(Mesh out, Vec3 center, Vec3 voice, double r, double fade) {
        // view points from the disc center toward the camera, so the disc lies in the plane facing
        // it.
        Vec3 view = voice.subtract(center).normalize();
        Vec3 side = CloverRegaliaWeapons.right(view);
        Vec3 up = view.cross(side);
        int a = (int) (165.0D * fade);
        int edge = (int) (105.0D * fade);
        // 24 segments of 15° each.
        final int RIM = 24;
        Vec3 prev = side.scale(r);
        for (int i = 1; i <= RIM; ++i) {
            double th = Math.PI * i / (RIM / 2.0D);
            Vec3 next = side.scale(Math.cos(th) * r).add(up.scale(Math.sin(th) * r));
            Vec3 ha = center.add(prev.scale(0.25D));
            Vec3 hb = center.add(next.scale(0.25D));
            // Each segment is three triangles: a hot center wedge out to a quarter of the radius,
            // then the band to the full radius, whose outer edge has alpha 0.
            out.vertex(center, 0xFFEDF2, a);
            out.vertex(ha, 0xFF3463, edge);
            out.vertex(hb, 0xFF3463, edge);
            out.vertex(ha, 0xFF3463, edge);
            out.vertex(center.add(prev), 0xFF0045, 0);
            out.vertex(center.add(next), 0xFF0045, 0);
            out.vertex(ha, 0xFF3463, edge);
            out.vertex(center.add(next), 0xFF0045, 0);
            out.vertex(hb, 0xFF3463, edge);
            prev = next;
        }
    }

    /**
     * From age 48 draws the feeder threads, then the focus effects and beam only once all four
     * feeders are complete.
     */
    private static void discharge(Mesh out, CloverArtilleryPayload s, double age, double fade, Vec3 voice) {
        if (age < 48.0D) {
            return;
        }

        Vec3 apex = new Vec3(0.0D, 0.0D, 5.8D);
        double gather = smooth((age - 48.0D - 6.0D) / 9.0D);
        double corePulse = 1.0D + 0.055D * Math.sin(age * 1.8D);

        for (int i = 0; i < 4; ++i) {
            Vec3 lens = CloverVoodooArtillery.lens(i);
            // feeders packs one readiness byte per lens, lens i in bits 8i to 8i+7; a byte of 128
            // gives about 0.50, so that thread stops halfway to the focus.
            double threadReady = (s.feeders() >>> 8 * i & 255) / 255.0D;
            // The thread grows over ages 48–56 but never past its readiness.
            double thread = Math.min(smooth((age - 48.0D) / 8.0D), threadReady);
            Vec3 tip = lens.lerp(apex, thread);
            // Three nested tubes: a faint wide glow, a red core and a pale hairline.
            tube(out, lens, tip, 0.120D, 0.095D, 0xFF0047, (int) (56.0D * fade), 8);
            tube(out, lens, tip, 0.059D, 0.043D, 0xE80028, (int) (255.0D * fade), 8);
            tube(out, lens, tip, 0.021D, 0.017D, 0xFF8D9F, (int) (255.0D * fade), 6);
        }

        // -1 has every bit set, so all four bytes are 255 and every thread has reached the focus;
        // gather stays 0 before age 54.
        if (s.feeders() != -1 || gather == 0.0D) {
            return;
        }

        // All four feeders connected: corona and rays at the focus.
        corona(out, apex, voice, 1.25D * gather * corePulse, fade);
        for (int ray = 0; ray < 4; ++ray) {
            // Four rays 90° apart, offset by 0.28 radians, alternating short and long, each
            // tapering to zero radius.
            double angle = Math.PI * ray / 2.0D + 0.28D;
            double len = (ray % 2 == 0 ? 0.83D : 1.13D) * gather * corePulse;
            Vec3 dir = radial(angle, len);
            tube(out, apex, apex.add(dir), 0.200D * gather, 0.000D, 0xFF2150, (int) (225.0D * fade), 6);
            tube(out, apex, apex.add(dir.scale(0.84D)), 0.070D * gather, 0.000D, 0xFFE8EC, (int) (250.0D * fade),
                    6);
            // A hairline of filaments wandering outward from the center.
            Vec3 prev = apex;
            for (int k = 1; k <= 5; ++k) {
                // floor makes the filament wander jump to a new shape 1.2 times per tick instead
                // of drifting.
                double wander = angle + 0.65D + 0.23D * Math.sin(Math.floor(age * 1.2D) + k * 1.8D + ray);
                Vec3 point = apex.add(radial(wander, k * 0.126D * gather))
                        .add(0.0D, 0.0D, 0.16D * Math.sin(k + ray));
                tube(out, prev, point, 0.016D, 0.010D, 0xFFB2C6, (int) (235.0D * fade), 4);
                prev = point;
            }
        }

        // Same growth as plasma, so both beam layers have the same length.
        double length = Math.min(s.length(), Math.max(0.0D, (age - 70.0D + 1.0D) * 24.0D));
        if (length <= 0.01D) {
            return;
        }
        // The core radius eases in over ages 69–72 and pulses with corePulse.
        double r = 1.38D * corePulse * fade * smooth((age - 70.0D + 1.0D) / 3.0D);
        // The funnel from the focus ends at 28% of the beam length, at most 1.35.
        Vec3 gatherEnd = apex.add(0.0D, 0.0D, Math.min(1.35D, length * 0.28D));
        Vec3 tail = apex.add(0.0D, 0.0D, length);

        // Impact corona at the beam's end when it stops short of full range.
        if (age >= 76.0D && length < 127.99D) {
            // By age 76 the growth term is 7 × 24 = 168, so length already equals the payload
            // length for any value up to 168.
            corona(out, tail, voice, 1.65D * r, fade);
        }

        // A narrow funnel from 0.04 to 0.34 r, then a nearly constant 0.34 r to 0.32 r out to the
        // tail.
        tube(out, apex, gatherEnd, 0.040D, r * 0.340D, 0xFFACAA, (int) (220.0D * fade), 12);
        tube(out, gatherEnd, tail, r * 0.340D, r * 0.320D, 0xFFC5C3, (int) (220.0D * fade), 12);

        // Short bands scrolling down the beam.
        for (int band = 0; band < 5; ++band) {
            // The 4.2 per-band offset spaces the bands along the beam.
            double phase = age * 1.32D + band * 4.2D;
            // travel wraps along the beam; the max keeps the modulus at least 1.
            double travel = phase % Math.max(1.0D, length);
            double angle = band * 2.399D + age * 0.18D;
            Vec3 base = apex.add(radial(angle, r * 0.86D)).add(0.0D, 0.0D, travel);
            // The segment is clipped so a band never passes the tail: with length 10 and travel 6
            // it is 3.2, with travel 8 it is 2.
            double segment = Math.min(3.2D, length - travel);
            tube(out, base, base.add(0.0D, 0.0D, segment), 0.038D, 0.012D, 0xFFC4AD, (int) (185.0D * fade), 5);
        }

    }
}
