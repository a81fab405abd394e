/*
 * Holds ice-crystal effects from CloverDemonIcePayload packets and draws them on the client.
 * receive() stores each packet with the game tick it arrived on, or drops a caster's crystals when
 * kind is -1. render() runs once per frame after translucent blocks. It discards crystals whose
 * lifetime has run out or whose caster is gone, then draws the rest. Each kind builds its shape
 * from shard() and beam(), which write coloured quads through quad() and vertex() into one shared
 * buffer. Both entry points call world() first, so the list empties whenever the client level
 * changes.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.network.CloverDemonIcePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDemonIceEffects {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Per-facet base colours, indexed like SIDES, so this array needs at least SIDES.length
     * entries.
     */
    private static final int[] FACES = {0x203372, 0x3569AA, 0x71BDE6, 0x3054A1, 0x202254};
    private static final int[] SHOULDERS = {0x405BA5, 0xA0E8FB, 0xDBEFFF, 0x7087C3, 0x383974};
    /**
     * Radius multiplier per facet; uneven values give every shard an irregular cross-section, and
     * its length sets the facet count.
     */
    private static final double[] SIDES = {1, 0.66, 1.05, 0.74, 0.92};
    /**
     * Filled by receive(), pruned and drawn by render(), cleared by world() on a level change.
     */
    private static final List<Crystal> crystals = new ArrayList<>();
    /**
     * Null while no level is loaded, and then receive() adds nothing.
     */
    private static ClientLevel scene;

    public static void receive(CloverDemonIcePayload p) {
        world(Minecraft.getInstance().level);
        // kind -1 clears every crystal belonging to the caster
        if (p.kind() == -1) crystals.removeIf(c -> c.packet.caster() == p.caster());
        else if (scene != null) crystals.add(new Crystal(p, scene.getGameTime()));
    }

    /**
     * Start ticks and caster ids only mean something within one level, so any change, including to
     * or from null, empties the list.
     */
    private static void world(ClientLevel current) {
        if (scene != current) {
            crystals.clear();
            scene = current;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // The event fires for every stage; drawing happens only at this one.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        world(mc.level);
        if (scene == null || crystals.isEmpty()) return;
        // Fractional ticks let growth and travel move smoothly between ticks.
        double time = scene.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A crystal with ticks 20 that started at tick 100 is dropped once time reaches 120.
        crystals.removeIf(c -> time - c.start >= c.packet.ticks() || scene.getEntity(c.packet.caster()) == null);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.debugStructureQuads();
        // sight is the camera's look direction, which beam() uses to turn its strips toward the
        // viewer.
        Mesh out = new Mesh(buffers.getBuffer(type), e.getPoseStack().last().pose(), Vec3.directionFromRotation(e.getCamera().getXRot(), e.getCamera().getYRot()));
        Vec3 cam = e.getCamera().getPosition();
        for (Crystal crystal : crystals) {
            CloverDemonIcePayload p = crystal.packet;
            double age = Math.max(0, time - crystal.start), life = p.ticks();
            // Camera-relative positions keep coordinates small before vertex() casts them to
            // float.
            Vec3 a = p.base().subtract(cam), b = p.tip().subtract(cam);
            // Full alpha until the last five ticks (or the whole life if shorter), then a linear
            // fade: life 20 and age 17 give 250 * 3 / 5 = 150.
            int alpha = (int) (250 * Math.min(1, (life - age) / Math.min(5, life)));
            // Derived from the base position, so a crystal keeps the same twist every frame.
            double phase = p.base().x * 1.73 + p.base().z * 0.93;
            switch (p.kind()) {
                case 5 -> shard(out, a, a.lerp(b, grow(age / 7)), p.width(), 0.3, alpha);
                case 0 -> {
                    // flying lance: the head travels along the path, trailed by a beam
                    Vec3 axis = b.subtract(a);
                    // The lerp factor is not clamped, so the head covers one base-to-tip length
                    // per tick and goes on past the tip until the crystal expires; this kind
                    // ignores the fade.
                    Vec3 tip = a.lerp(b, age + 0.36);
                    Vec3 root = tip.subtract(axis.normalize().scale(2.2));
                    shard(out, root, tip, p.width(), 0.3, 245);
                    beam(out, root.subtract(axis.scale(.7)), tip, p.width() * .21, 0x7BCFFF, 155);
                }
                case 4 -> stream(out, a, b, phase, age, p.width(), alpha);
                case 3 -> eruption(out, a, b, phase, age, p.width(), alpha);
                case 1 -> branch(out, a, b, phase, age, p.width(), alpha);
                case 2 -> frost(out, a, b, phase, age, p.width());
            }
        }
        buffers.endBatch(type);
    }

    // ease-out curve for growth progress, clamped to [0, 1]
    private static double grow(double progress) {
        // Progress 0.5 gives 1 - 0.5^2.6 ≈ 0.84, so most growth comes early; negative progress
        // clamps to 0, which lets callers delay a piece by subtracting from age.
        return 1 - Math.pow(1 - Math.clamp(progress, 0, 1), 2.6);
    }

    private static Vec3 radial(double phase) {
        return new Vec3(Math.cos(phase), 0, Math.sin(phase));
    }

    private static void eruption(Mesh out, Vec3 origin, Vec3 blast, double phase, double age, double width, int alpha) {
        // The main spike aims 0.48 above the blast and 0.39 to the side, with a one-tick head
        // start.
        Vec3 peak = blast.add(0, 0.48, 0).add(radial(phase).scale(0.39));
        shard(out, origin, origin.lerp(peak, grow((age + 1) / 6)), width * 0.67, phase, alpha);
        for (int i = 0; i < 5; i++) {
            Vec3 side = radial(phase + i * 2.39996);
            Vec3 base = origin.add(side.scale(.16 + i * .061));
            Vec3 tip = base.add(side.scale(.65 + i * .15)).add(0, (blast.y - origin.y) * (.4 + .12 * i), 0);
            // Each side spike starts 0.61 ticks after the one before (spike 4 waits until age
            // 1.44) and climbs a larger share of the blast's height.
            shard(out, base, base.lerp(tip, grow((age + 1 - i * .61) / 6)), width * (0.23 + i * .026), phase + i, alpha);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 side = radial(phase + i * 2.1), base = origin.add(side.scale(0.24)).add(0, 0.06, 0);
            shard(out, base, base.lerp(base.add(side.scale(1.52)).add(0, .36, 0), grow((age + 1) / 5)), width * 0.24, phase + i, alpha * 0.82);
        }
    }

    private static void branch(Mesh out, Vec3 origin, Vec3 blast, double phase, double age, double width, int alpha) {
        // Stem progress, not age, drives the branches below.
        double path = grow((age + 0.35) / 5);
        Vec3 axis = blast.subtract(origin).normalize(), side = axis.cross(UP).normalize();
        shard(out, origin, origin.lerp(blast, path), width, phase, alpha);
        for (int i = 0; i < 3; i++) {
            double split = 0.54 + i * .12;
            // Branches split at 54%, 66% and 78% of the stem and stay hidden until the stem passes
            // their point; s alternates their side.
            if (path <= split) continue;
            double s = i % 2 == 0 ? 1 : -1;
            Vec3 base = origin.lerp(blast, split), tip = base.add(axis.scale(.45 + i * .08)).add(side.scale(s * .37)).add(0, .25 + i * .12, 0);
            // Past its split a branch grows four times faster than the stem, so the last one tops
            // out at grow(0.88), just short of full length.
            shard(out, base, base.lerp(tip, grow((path - split) * 4)), width * .58, phase + i, alpha * .88);
        }
    }

    private static void stream(Mesh out, Vec3 origin, Vec3 field, double phase, double age, double width, int alpha) {
        Vec3 axis = field.subtract(origin).normalize(), side = axis.cross(UP).normalize();
        for (int i = 0; i < 7; i++) {
            double angle = phase + i * 2.39996;
            Vec3 ring = side.scale(Math.cos(angle) * (.36 + i * .05)).add(UP.scale(Math.sin(angle) * (.44 + i * .06)));
            // Bases spread over the first 43% of the path and slide back 0.095 per tick, while
            // tips stay near the field end.
            Vec3 base = origin.lerp(field, i * .071).add(ring).subtract(axis.scale(age * .095));
            Vec3 tip = field.add(ring.scale(.68)).add(axis.scale(.32 + Math.sin(angle) * .39));
            shard(out, base, tip, width * (.26 + .034 * i), angle, alpha * .78);
        }
    }

    private static void frost(Mesh out, Vec3 origin, Vec3 target, double phase, double age, double width) {
        // A near-level target more than three blocks away gets a thin beam; anything else gets
        // three short ground spikes, both at fixed alpha.
        if (Math.abs(target.y - origin.y) < 1.9 && origin.distanceToSqr(target) > 9) {
            beam(out, origin, origin.lerp(target, grow(age / 9)), 0.013, 0x97E5FF, 115);
        } else for (int i = 0; i < 3; i++) {
            Vec3 side = radial(phase + i * 2.05), base = origin.add(side.scale(0.12)).add(0, .025, 0);
            shard(out, base, base.add(side.scale((.6 + i * .12) * grow((age + 1) / 8))).add(0, .055, 0), width * .075, phase + i, 114);
        }
    }

    private static void shard(Mesh out, Vec3 base, Vec3 tip, double width, double phase, double alpha) {
        Vec3 edge = tip.subtract(base);
        // Skips shards shorter than about 0.084 blocks and nearly invisible ones.
        if (edge.lengthSqr() < 0.007 || alpha < 5) return;
        Vec3 axis = edge.normalize();
        // Crossing with X when the axis is near vertical stops side collapsing toward zero.
        Vec3 side = axis.cross(Math.abs(axis.y) > .92 ? new Vec3(1, 0, 0) : UP).normalize(), vertical = axis.cross(side);
        Vec3[] lower = new Vec3[SIDES.length];
        Vec3[] upper = new Vec3[SIDES.length];
        Vec3[] ice = new Vec3[SIDES.length];
        // Three rings: a narrow foot at the base, a full-width shoulder from 16% up and a
        // 0.39-width neck from 54% up, each facet slightly higher than the last.
        for (int i = 0; i < SIDES.length; i++) {
            double angle = phase + i * Math.PI * 2 / SIDES.length;
            Vec3 ring = side.scale(Math.cos(angle) * width * SIDES[i]).add(vertical.scale(Math.sin(angle) * width * SIDES[i]));
            lower[i] = base.add(ring.scale(.63));
            upper[i] = base.add(edge.scale(.16 + i * .021)).add(ring);
            ice[i] = base.add(edge.scale(.54 + i * .043)).add(ring.scale(.39));
        }
        for (int i = 0; i < SIDES.length; i++) {
            int next = (i + 1) % SIDES.length;
            quad(out, lower[i], lower[next], upper[next], upper[i], FACES[i], FACES[i], alpha);
            quad(out, upper[i], upper[next], ice[next], ice[i], SHOULDERS[i], FACES[i], alpha);
            // Repeating the tip turns this quad into a triangle that fades to a pale colour at the
            // point.
            quad(out, ice[i], ice[next], tip, tip, FACES[i], 0xD0F5FF, alpha);
        }
        // highlight edges on two of the facets
        for (int i : new int[]{1, 3}) {
            // Wide dim lines go first and thin bright ones on top, along the shoulder-to-neck and
            // neck-to-tip edges.
            beam(out, upper[i], ice[i], width * 0.11, 0x4894F0, (int) (alpha * 0.38));
            beam(out, ice[i], tip, width * 0.09, 0x72D2FF, (int) (alpha * 0.53));
            beam(out, upper[i].lerp(ice[i], 0.14), ice[i], width * 0.035, 0xE1FAFF, (int) (alpha * 0.86));
            beam(out, ice[i], ice[i].lerp(tip, 0.87), width * 0.032, 0xF5FDFF, (int) (alpha * 0.87));
        }
    }

    private static void beam(Mesh out, Vec3 from, Vec3 to, double width, int color, int alpha) {
        if (to.distanceToSqr(from) < 1.0E-5) return;
        // width is the half-width at from; it halves at to for a taper.
        Vec3 side = to.subtract(from).cross(out.sight).normalize().scale(width);
        // Moves the strip 0.006 toward the camera so it draws over the faces it runs along.
        Vec3 lift = out.sight.scale(-0.006);
        from = from.add(lift);
        to = to.add(lift);
        quad(out, from.add(side), from.subtract(side), to.subtract(side.scale(0.5)), to.add(side.scale(0.5)), color, color, alpha);
    }

    private static void quad(Mesh out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int ac, int bc, double alpha) {
        // The first two vertices take ac and the last two take bc, so colour shades from edge a-b
        // to edge c-d.
        vertex(out, a, ac, alpha);
        vertex(out, b, ac, alpha);
        vertex(out, c, bc, alpha);
        vertex(out, d, bc, alpha);
    }

    private static void vertex(Mesh out, Vec3 p, int rgb, double alpha) {
        out.out.addVertex(out.matrix, (float) p.x, (float) p.y, (float) p.z).setColor(rgb >> 16, rgb >> 8 & 255, rgb & 255, (int) alpha);
    }

    private record Mesh(VertexConsumer out, Matrix4f matrix, Vec3 sight) {
    }

    /**
     * The tick of arrival, from which age is measured.
     */
    private record Crystal(CloverDemonIcePayload packet, long start) {
    }
}
