/*
 * Draws the client-side demon fire effects as camera-facing flame ribbons. Effect packets arrive
 * through receive and are stored with the game time they arrived, and they are dropped when the
 * client level changes. On each frame after translucent blocks, render removes expired effects and
 * collects nearby NaamahEntity bodies whose fireBody is true. It then builds every shape out of
 * ribbon quads, and comet glow sprites, in one shared buffer. Drawing waits until the shader
 * callback has stored a loaded shader.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.network.CloverDemonFirePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDemonFireEffects {
    /**
     * Set by the RegisterShadersEvent callback, and null if loading failed; render draws nothing
     * while it is null.
     */
    private static ShaderInstance shader;
    /**
     * Translucent, unculled quads that depth-test against the world but write only colour, so
     * overlapping flames do not hide each other. The shader is read through a lambda, so this type
     * can be built before the shader exists.
     */
    private static final RenderType FLAME = RenderType.create("ixnetix_demon_fire", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 32768, false, true,
        RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * The game time at which the packet was received; age and fade are measured from it.
     */
    private record Tongue(CloverDemonFirePayload packet, long started) {}
    /**
     * Sight is the camera's look direction; ribbons and glow sprites turn their faces toward it.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix, Vec3 sight) {}

    private static final List<Tongue> tongues = new ArrayList<>();
    /**
     * The level in which the stored tongues were received.
     */
    private static ClientLevel scene;

    @EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            try {
                // The callback stores the compiled shader once registration completes.
                event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.parse("ixnetix:rendertype_demon_fire"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
            } catch (IOException ex) {
                // A failed load leaves the shader null, which switches the whole effect off.
                shader = null;
                IxnetixMod.LOGGER.warn("Demon Fire shader", ex);
            }
        }
    }

    /**
     * Clears all stored effects whenever the level changes, including to null on disconnect, so
     * entity ids from an old level are never looked up in a new one.
     */
    private static void world(ClientLevel current) {
        if (scene != current) {
            tongues.clear();
            scene = current;
        }
    }

    public static void receive(CloverDemonFirePayload p) {
        world(Minecraft.getInstance().level);
        // Kind -1 is a cancel message: it removes every stored effect from that caster and adds
        // nothing.
        if (p.kind() == -1) tongues.removeIf(t -> t.packet.caster() == p.caster());
        else if (scene != null) tongues.add(new Tongue(p, scene.getGameTime()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame at a single stage; without the stage check the flames would be
        // drawn at every stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || shader == null) return;
        var mc = Minecraft.getInstance(); world(mc.level); if (scene == null) return;
        var camera = event.getCamera(); var cam = camera.getPosition(); var sight = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        // Fractional game time, so ages and animation move smoothly between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false); double time = scene.getGameTime() + partial;
        // An effect expires once its age reaches its life, or when its caster is gone. For
        // example, started 100 and life 20 gives removal at time 120.0.
        tongues.removeIf(t -> time - t.started >= t.packet.life() || scene.getEntity(t.packet.caster()) == null);
        // The box reaches 72 blocks from the camera on each axis.
        var bodies = scene.getEntitiesOfClass(NaamahEntity.class, new AABB(cam, cam).inflate(72), NaamahEntity::fireBody);
        if (tongues.isEmpty() && bodies.isEmpty()) return;
        // Dividing ticks by 20 gives seconds, and the modulo wraps the clock at 24000 ticks so the
        // float keeps its precision.
        shader.safeGetUniform("Clock").set((float) (time % 24000) * 0.05f);
        var sourceBuffers = mc.renderBuffers().bufferSource();
        var mesh = new Mesh(sourceBuffers.getBuffer(FLAME), event.getPoseStack().last().pose(), sight);
        for (var tongue : tongues) {
            // Clamped so that an effect received this tick never gets a negative age.
            var p = tongue.packet; double age = Math.max(0, time - tongue.started);
            // Positions are made relative to the camera because the pose matrix holds only the
            // view rotation.
            Vec3 from = p.from().subtract(cam), to = p.to().subtract(cam);
            // A charge from a Naamah caster is shown only during fire actions 1, 2 or 6. It is
            // then moved to the hand, keeping its original from-to vector.
            if (p.kind() == 0 && scene.getEntity(p.caster()) instanceof NaamahEntity caster) { if (caster.fireAction() != 1 && caster.fireAction() != 2 && caster.fireAction() != 6) continue;
                Vec3 hand = caster.getPosition(partial).add(0, caster.getBbHeight() * .73, 0).add(Vec3.directionFromRotation(0, caster.yBodyRot + 90).scale(.48)).subtract(cam); to = hand.add(to.subtract(from)); from = hand; }
            // Fades out over the last min(5, life) ticks and is clamped to 1 before that. With
            // life 20 and age 17, alpha is 3/5 = 0.6.
            double alpha = Math.min(1, (p.life() - age) / Math.min(5, p.life()));
            switch(p.kind()) {
                case 0 -> charge(mesh, from, to, age, p.width(), alpha);
                case 1 -> flow(mesh, from, to, age, p.width(), alpha, tongue.started);
                case 2 -> claw(mesh, from, to, age, p.width(), alpha);
                case 3 -> burst(mesh, from, age, p.width(), alpha);
                // The flame starts 22% of the way along and reaches the target at age about 1.15.
                // Aim is one unit ahead along the path.
                case 4 -> { Vec3 flame=from.lerp(to,Math.min(1,.22+age*.68)); comet(mesh,flame,to.subtract(from).normalize().add(flame),p.width(),tongue.started+age*.71,alpha); }
                // Two ribbons of different width and phase, the second tilted by raising its start
                // and lowering its end.
                case 5 -> { ribbon(mesh, from, to, p.width()*.55, .21, age*.71, alpha); ribbon(mesh, from.add(0,.14,0), to.add(0,-.12,0), p.width()*.35, .27, age*.64+3, alpha); }
                case 6 -> { if (scene.getEntity(p.subject()) instanceof LivingEntity held) shackle(mesh, held, cam, partial, age, alpha); }
                // Drawn only while the caster is in fire action 5. Its width grows from 20% to
                // full at age 5.
                case 7 -> { if (scene.getEntity(p.caster()) instanceof NaamahEntity caster && caster.fireAction() == 5) comet(mesh, from, to, Math.min(1,.2+age*.16)*p.width(), tongue.started, alpha); }
                default -> {}
            }
        }
        for (NaamahEntity boss : bodies) body(mesh, boss, cam, partial);
        // Flushes the shared buffer so that every quad is drawn at this stage.
        sourceBuffers.endBatch(FLAME);
    }

    /**
     * Body flames: eight ribbons rise from about 1.13 above the feet and alternate sides. Their
     * rows step by 0.12, from -0.18 to 0.18, as i / 2 goes 0 to 3. Five shorter ribbons then reach
     * out from hip height along the negated forward vector.
     */
    private static void body(Mesh mesh, NaamahEntity boss, Vec3 cam, float partial) {
        double age = boss.firePoseAge(boss.tickCount + partial);
        Vec3 foot = boss.getPosition(partial).subtract(cam), side = Vec3.directionFromRotation(0, boss.yBodyRot + 90), forward = side.cross(UP);
        for (int i = 0; i < 8; i++) { double s = i % 2 == 0 ? 1 : -1, row = (i / 2 - 1.5) * .12;
            Vec3 low = foot.add(side.scale(s * (.2 + i * .015))).add(forward.scale(row)).add(0, 1.13, 0);
            Vec3 top = foot.add(side.scale(s * (.6 + i * .044))).add(forward.scale(row * 1.6 - .42)).add(0, 2.06 + i * .052, 0);
            ribbon(mesh, low, top, .23 + .068 * Math.sin(i), .31, i * .7 + age * .3, 1); }
        for (int i = 0; i < 5; i++) { Vec3 hip = foot.add(side.scale((i - 2) * .18)).add(forward.scale(-.30)).add(0, 1.20 + i * .12, 0);
            ribbon(mesh, hip, hip.add(forward.scale(-.84 - i * .11)).add(0, .27 + i * .14, 0), .14, .14, i + age * .23, .73); }
    }

    /**
     * Six ribbons, 1.047 rad (60°) apart, swirl in the side-up plane behind the start point and
     * converge ahead of it. Birth grows from 0.21 to 1 at age 9.48, widening the ring and
     * stretching the tips.
     */
    private static void charge(Mesh mesh, Vec3 from, Vec3 to, double age, double width, double alpha) {
        Vec3 axis = to.subtract(from).normalize(), side = axis.cross(UP).normalize(); double birth = Math.min(1, .21 + age / 12);
        for (int i = 0; i < 6; i++) { double angle = age * .36 + i * 1.047; Vec3 swirl = side.scale(Math.cos(angle)).add(UP.scale(Math.sin(angle)));
            ribbon(mesh, from.add(swirl.scale(width * (1.15 + .4 * birth))).subtract(axis.scale(.7)), from.add(axis.scale(.4 + birth * .64)), width * .48, .18, angle, alpha * .85); }
    }

    /**
     * Six ribbons spread evenly around the axis grow toward body, which reaches the target at age
     * about 1.08. Three offshoots, spaced by the golden angle, and a central core ribbon follow.
     * The rotation is fixed by the start time, so each tongue keeps its pose.
     */
    private static void flow(Mesh mesh, Vec3 from, Vec3 to, double age, double width, double alpha, long started) {
        // Uses the x axis when the path is nearly vertical, because its cross product with up
        // would be near zero.
        Vec3 axis = to.subtract(from).normalize(), side = axis.cross(Math.abs(axis.y) > .9 ? new Vec3(1, 0, 0) : UP).normalize(), liftSide = side.cross(axis); double grow = Math.min(1, .33 + age * .62); Vec3 body = from.lerp(to, grow);
        for (int i = 0; i < 6; i++) { double angle = Math.PI * i / 3 + started * .22; Vec3 spread = side.scale(Math.cos(angle)).add(liftSide.scale(Math.sin(angle)));
            Vec3 base = from.subtract(axis.scale(.57 + i * .09)).add(spread.scale(width * .42)), tip = body.add(spread.scale(width * (.51 + i * .063)));
            ribbon(mesh, base, tip, width * (.33 + .06 * Math.sin(i * 2.7)), width * .43, angle + age * .29, alpha * .81); }
        for (int i = 0; i < 3; i++) { double angle = started * .83 + 2.39996 * i; Vec3 side2 = side.scale(Math.cos(angle)).add(liftSide.scale(Math.sin(angle)));
            Vec3 spring = from.lerp(body, .30).add(side2.scale(width * .30)); Vec3 claw = body.subtract(axis.scale(.2 * i)).add(side2.scale(width * (.92 + i * .22) * grow)).add(UP.scale(.21 + i * .13));
            ribbon(mesh, spring, claw, width * .21, width * .57, angle + age * .23, alpha * .82); }
        ribbon(mesh, from.subtract(axis.scale(.37)), body, width * .46, width * .19, started * .23 + age * .17, alpha * .95);
    }

    /**
     * Three ribbons, for i of -1, 0 and 1, fan out sideways and upward. Their heads reach full
     * length at age about 2.06.
     */
    private static void claw(Mesh mesh, Vec3 from, Vec3 to, double age, double width, double alpha) {
        Vec3 side = to.subtract(from).normalize().cross(UP).normalize();
        for (int i = -1; i <= 1; i++) { Vec3 root = from.add(side.scale(i * .17)).add(0, i * .16, 0);
            Vec3 head = root.lerp(to.add(side.scale(i * .64)).add(0, i * .33, 0), Math.min(1, .28 + age * .35));
            ribbon(mesh, root, head, width * .47, .42, i * .93 + age * .35, alpha * .82); }
    }

    /**
     * Six ribbons spaced by the golden angle around the vertical, with heights scaled 0.45, 0.9 or
     * 1.35. Their reach keeps growing with age.
     */
    private static void burst(Mesh mesh, Vec3 from, double age, double width, double alpha) {
        for (int i = 0; i < 6; i++) { double angle = i * 2.39996, length = (.25 + age * .072) * width;
            Vec3 head = from.add(Math.cos(angle) * length, (.28 + age * .14) * (i % 3 * .45 + .45), Math.sin(angle) * length);
            ribbon(mesh, from, head, width * .32, .24, angle + age * .32, alpha * .85); }
    }

    /**
     * Three trailing ribbons, of lengths width times 4, 5 and 6, lie behind the head. A glow quad
     * with half-size width times 1.65 faces the camera.
     */
    private static void comet(Mesh mesh, Vec3 head, Vec3 aim, double width, double spin, double alpha) {
        Vec3 axis = aim.subtract(head).normalize(), side = axis.cross(Math.abs(axis.y) > .9 ? new Vec3(1, 0, 0) : UP).normalize(), up = axis.cross(side);
        for (int i = 0; i < 3; i++) { double angle = spin + i * Math.PI * 2 / 3; Vec3 offset = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle))).scale(width);
            ribbon(mesh, head.subtract(axis.scale(width * (4 + i))).add(offset.scale(1.3)), head.add(offset.scale(.24)), width * .35, .15, angle, alpha * .87); }
        Vec3 across = mesh.sight.cross(Math.abs(mesh.sight.y) > .9 ? new Vec3(1, 0, 0) : UP).normalize().scale(width * 1.65), tall = across.cross(mesh.sight);
        // Pulled slightly toward the camera so the glow draws over the trails at the head.
        Vec3 core = head.subtract(mesh.sight.scale(.049));
        orbVertex(mesh, core.subtract(across).subtract(tall), 0, 0, alpha); orbVertex(mesh, core.add(across).subtract(tall), 1, 0, alpha);
        orbVertex(mesh, core.add(across).add(tall), 1, 1, alpha); orbVertex(mesh, core.subtract(across).add(tall), 0, 1, alpha);
    }

    /**
     * Yellow vertex whose UV spans 0 to 1 across the glow quad.
     */
    private static void orbVertex(Mesh mesh, Vec3 p, float u, float v, double alpha) { mesh.out.addVertex(mesh.matrix, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(255, 255, 0, (int) (255 * Math.clamp(alpha, 0, 1))); }

    /**
     * Eight short ribbons, about 45° apart, spiral around a point at the target's side at 64% of
     * its height, turning with age.
     */
    private static void shackle(Mesh mesh, LivingEntity target, Vec3 cam, float partial, double age, double alpha) {
        Vec3 side = Vec3.directionFromRotation(0, target.yBodyRot + 90), forward = side.cross(UP), base = target.getPosition(partial).subtract(cam).add(side.scale(target.getBbWidth() * .48)).add(0, target.getBbHeight() * .64, 0);
        for (int i = 0; i < 8; i++) { double angle = i * .785 + age * .12;
            Vec3 a = base.add(side.scale(Math.cos(angle) * .21)).add(forward.scale(Math.sin(angle) * .21)).add(0, -.24 + .05 * i, 0);
            Vec3 b = base.add(side.scale(Math.cos(angle + .85) * .30)).add(forward.scale(Math.sin(angle + .85) * .30)).add(0, .06 + .045 * i, 0);
            ribbon(mesh, a, b, .117, .048, angle, alpha); }
    }

    /**
     * Built from nine tapered quads from start to end. Each quad's edge is perpendicular to both
     * the ribbon and the line of sight, so the strip faces the camera. Curl adds a sideways wave
     * that grows toward the tip, and phase shifts the wave and the taper.
     */
    private static void ribbon(Mesh mesh, Vec3 from, Vec3 to, double width, double curl, double phase, double alpha) {
        double length = to.distanceToSqr(from); if (length < .01) return; // Skip ribbons too short to draw.
        // Falls back to the x axis when the ribbon points straight along the line of sight.
        Vec3 axis = to.subtract(from).normalize(), edge = axis.cross(mesh.sight).normalize(); if (edge.lengthSqr() < .01) edge = axis.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 lift = axis.cross(edge); Vec3 lastLeft = from, lastRight = from;
        // The sine taper is zero at both ends, so the ribbon narrows to points. The first quad
        // starts at one shared point.
        for (int i = 1; i <= 9; i++) { double v = i / 9.0, taper = Math.pow(Math.sin(Math.PI * v), .66) * (.76 + .24 * Math.sin(v * 19 + phase));
            Vec3 center = from.lerp(to, v).add(edge.scale(Math.sin(v * 6.4 + phase) * curl * v)).add(lift.scale(Math.sin(v * 5.2 - phase) * curl * .44));
            // The right edge is 85% as wide as the left, so the ribbon is asymmetric.
            Vec3 left = center.add(edge.scale(width * taper)), right = center.subtract(edge.scale(width * taper * .85));
            vertex(mesh, lastLeft, (i - 1) / 9f, 0, phase, alpha); vertex(mesh, lastRight, (i - 1) / 9f, 1, phase, alpha); vertex(mesh, right, i / 9f, 1, phase, alpha); vertex(mesh, left, i / 9f, 0, phase, alpha); lastLeft = left; lastRight = right; }
    }

    /**
     * U gives the fraction along the ribbon and V the edge (0 left, 1 right). Green carries phase
     * times 31 modulo 256, giving each ribbon its own value for the shader.
     */
    private static void vertex(Mesh mesh, Vec3 p, float across, float along, double phase, double alpha) { mesh.out.addVertex(mesh.matrix, (float) p.x, (float) p.y, (float) p.z).setUv(across, along).setColor(255, (int) (phase * 31) & 255, 255, (int) (255 * Math.clamp(alpha, 0, 1))); }
}
