/*
 * Builds camera-relative flame geometry for spell visuals 5, 6 and 8 into a shared mesh. windup
 * draws the charging phase. For spell 8 it grows a rune and a short flame at each emitter, aimed
 * at the target; for the others it puts one flame (two for spell 6) at the caster's hands, and
 * these thrust forward late in the windup. stream draws the released beam from packet.from to
 * packet.to; head and tail fractions advance with age so the beam extends and then retracts. Both
 * paths end in drawFire, which sweeps a rippling 24-sided tube plus a glow strip along an axis,
 * emitting two triangles per quad.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverAviorPayload;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverReflectRay;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class CloverSpiralFlameEffects {
    private CloverSpiralFlameEffects() {
    }

    /**
     * Spell 6 is the twin-hand variant and spell 8 the emitter-based one, drawn with yellow
     * pigment.
     */
    static boolean matches(int visual) {
        return visual == 5 || visual == 6 || visual == 8;
    }

    static void windup(CloverAviorEffects.Mesh mesh, CloverAviorEffects.Visual visual,
                       LivingEntity caster, Vec3 camera, float partial, double now) {
        CloverAviorPayload packet = visual.packet();
        if (packet.spell() == 8) {
            // Growth is full at 70% of windupTicks, for example at age 14 when windupTicks is 20.
            // Math.max(1.0, ...) keeps the divisor at least 1 when windupTicks is 0.
            double growth = Math.clamp(visual.age(now) / Math.max(1.0, packet.windupTicks() * 0.7), 0.0, 1.0);
            for (Vec3 emitter : packet.emitters()) {
                Vec3 origin = emitter.subtract(camera);
                Vec3 axis = packet.to().subtract(emitter).normalize();
                // The rune radius goes from 0.35 to 1.35 times scale, and the flame is drawn whole
                // (tail 0, head 1) with a length of 0.6 to 2.2 times scale.
                rune(mesh, origin, axis, (0.35 + growth) * packet.scale(), growth, 1.0);
                drawFire(mesh, origin, axis, (0.6 + growth * 1.6) * packet.scale(), 0.0, 1.0,
                        (0.5F + (float) growth * 0.5F) * packet.scale(), 0, true, now);
            }
            return;
        }

        Vec3 eye = caster.getEyePosition(partial);
        Vec3 aim = caster.getViewVector(partial);
        Vec3 hand = CloverLampOfAvior.castingHand(caster, eye, aim, caster.getViewYRot(partial));
        // This is a point in front of and just below the eyes. The twin's second palm mirrors the
        // casting hand through it.
        Vec3 midpoint = eye.add(aim.scale(0.83 * caster.getScale())).add(0.0, -0.27 * caster.getScale(), 0.0);
        double progress = Math.clamp(visual.age(now) / packet.windupTicks(), 0.0, 1.0);
        boolean twin = packet.spell() == 6;
        for (int i = 0; i < (twin ? 2 : 1); i++) {
            Vec3 palm = (i == 0 ? hand : midpoint.scale(2.0).subtract(hand)).subtract(camera);
            // Thrust stays 0 until 55% of the windup, then eases to 1 over the remaining 45%. For
            // example, progress 0.775 gives smooth(0.5) = 0.5. At thrust 0 the palm is pulled back
            // 0.46 along aim and down 0.17 (times entity scale); at thrust 1 it sits at the hand.
            double thrust = smooth((progress - 0.55) / 0.45);
            palm = palm.add(aim.scale((thrust - 1.0) * 0.46 * caster.getScale()))
                    .add(0.0, (thrust - 1.0) * 0.17 * caster.getScale(), 0.0);
            // Ignition rises from 0.42 to 1.0 times scale and serves both as the flame's scale and
            // as a factor on its length.
            float ignition = (float) (0.42 + 0.58 * smooth(progress)) * packet.scale();
            drawFire(mesh, palm, aim, (0.1 + 0.75 * thrust) * ignition, 0.0, 1.0, ignition, 0,
                    false, now);
        }
    }

    static void stream(CloverAviorEffects.Mesh mesh, CloverAviorEffects.Visual visual,
                       Vec3 camera, double now) {
        CloverAviorPayload packet = visual.packet();
        Vec3 delta = packet.to().subtract(packet.from());
        double age = visual.age(now);
        boolean profound = packet.spell() == 8;
        // Head reaches 1 at age 3 (age 7 for spell 8). Tail starts at age 5 and ends at 12 (8 and
        // 18 for spell 8). For example, a normal beam at age 9 has head 1 and tail about 0.57, so
        // only the far 43% is drawn. Nothing is drawn once tail catches head or for a near-zero
        // beam.
        double head = Math.clamp((age + 1.0) / (profound ? 8 : 4), 0.0, 1.0);
        double tail = Math.clamp((age - (profound ? 8 : 5)) / (profound ? 10 : 7), 0.0, 1.0);
        if (delta.lengthSqr() < 0.001 || tail >= head) {
            return;
        }
        Vec3 origin = packet.from().subtract(camera);
        Vec3 axis = delta.normalize();

        if (packet.spell() == 8) {
            if (packet.burst()) {
                // The burst rune sits at the beam origin and fades linearly from opacity 1 at age
                // 0 to 0 at age 11.
                rune(mesh, origin, axis, 1.35 * packet.scale(), 1.0, Math.clamp(1.0 - age / 11.0, 0.0, 1.0));
            }
            drawFire(mesh, origin, axis, delta.length(), tail, head, packet.scale() * 1.6F, 0, true, now);
            return;
        }

        boolean twin = packet.spell() == 6;
        // Hand values +1 and -1 push the two flames sideways to opposite sides of the axis.
        drawFire(mesh, origin, axis, delta.length(), tail, head, packet.scale(), twin ? 1 : 0, false, now);
        if (twin) {
            drawFire(mesh, origin, axis, delta.length(), tail, head, packet.scale(), -1, false, now);
        }
    }

    /**
     * Smoothstep 3t² − 2t³ on the clamped input, mapping 0, 0.5 and 1 to 0, 0.5 and 1, with zero
     * slope at both ends.
     */
    static float smooth(double value) {
        float t = (float) Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Emits a square of side 2*radius perpendicular to axis, centred on origin, as triangles a-b-c
     * and a-c-d.
     */
    private static void rune(CloverAviorEffects.Mesh mesh, Vec3 origin, Vec3 axis,
                             double radius, double progress, double opacity) {
        Vec3 right = CloverReflectRay.right(axis).scale(radius);
        Vec3 up = right.cross(axis);
        Vec3 a = origin.subtract(right).subtract(up);
        Vec3 b = origin.add(right).subtract(up);
        Vec3 c = origin.add(right).add(up);
        Vec3 d = origin.subtract(right).add(up);
        // Red scales with progress while green and blue stay full, so progress 0 gives 0x00FFFF
        // and 1 gives 0xFFFFFF.
        int color = ((int) (255.0 * progress) << 16) | 0xFFFF;
        int alpha = (int) (255.0 * opacity);
        mesh.vertex(a, -193.0F, -1.0F, color, alpha);
        mesh.vertex(b, -191.0F, -1.0F, color, alpha);
        mesh.vertex(c, -191.0F, 1.0F, color, alpha);
        mesh.vertex(a, -193.0F, -1.0F, color, alpha);
        mesh.vertex(c, -191.0F, 1.0F, color, alpha);
        mesh.vertex(d, -193.0F, 1.0F, color, alpha);
    }

    private static final int FIRE_SIDES = 24;
    /**
     * Unit-circle points at 15° steps in the xy plane, computed once and rotated into each flame's
     * frame by drawFire.
     */
    private static final Vec3[] FIRE_CIRCLE = new Vec3[FIRE_SIDES];

    static {
        for (int j = 0; j < FIRE_SIDES; j++) {
            double angle = Math.PI * 2.0 * j / FIRE_SIDES;
            FIRE_CIRCLE[j] = new Vec3(Math.cos(angle), Math.sin(angle), 0.0);
        }
    }

    private static void drawFire(CloverAviorEffects.Mesh mesh, Vec3 from, Vec3 axis, double length,
                                 double tail, double head, float scale, int hand,
                                 boolean profound, double now) {
        boolean twin = hand != 0;
        int pigment = profound ? 0xFFFF00 : 0xFFFFFF;
        // Span is the drawn length of the flame; for example, length 10, tail 0.2 and head 0.7
        // give 5.
        double span = length * (head - tail);
        if (span < 0.001) {
            return;
        }
        // Segments are about 0.22*scale long, held between 8 and 160. For example, span 5 at scale
        // 1 gives ceil(22.7) = 23 steps.
        int steps = Math.clamp((int) Math.ceil(span / (0.22 * scale)), 8, 160);
        Vec3 right = CloverReflectRay.right(axis);
        Vec3 up = axis.cross(right);
        Vec3[] radial = new Vec3[FIRE_SIDES];
        // Pre-compute the radial directions of all vertices.
        for (int j = 0; j < FIRE_SIDES; j++) {
            radial[j] = right.scale(FIRE_CIRCLE[j].x).add(up.scale(FIRE_CIRCLE[j].y));
        }
        Vec3[] previous = new Vec3[FIRE_SIDES];
        Vec3[] ring = new Vec3[FIRE_SIDES];
        // Because from is camera-relative, axis × from is perpendicular to both the beam and the
        // line of sight, so the glow strip laid along it faces the camera.
        Vec3 across = axis.cross(from);
        // For a unit axis this ratio is the sine of the angle between the beam and the view ray,
        // so the glow fades toward 0.05 when looking down the beam. The max(1, ...) bounds it near
        // the camera.
        double haloOpacity = Math.clamp(across.length() / Math.max(1.0, from.length()), 0.05, 1.0);
        across = across.lengthSqr() < 0.000001 ? right : across.normalize();
        Vec3 away = across.cross(axis);
        // These seeds are never drawn, because the strip quads start at i = 1.
        Vec3 prevLeft = from;
        Vec3 prevRight = from;
        float lastDistance = 0.0F;
        int lastGlow = 0;

        // The loop makes steps + 1 cross-sections; each one after the first is joined to the one
        // before it.
        for (int i = 0; i <= steps; i++) {
            double along = span * i / steps;
            double d = length * tail + along;
            // Distance in scale units also serves as the v texture coordinate, so the pattern
            // stretches with the flame.
            float distance = (float) (d / scale);
            // Taking now modulo 2000 keeps the time term of the phase small.
            double clock = now % 2_000.0;
            // Phase of the flame pattern; it travels downstream over time.
            double flow = distance * 2.35 + 8.0 * Math.log1p(1.6 * distance) - clock * 0.58;
            // Flare is 0 at the origin and approaches 1 downstream, more slowly for twins (6.2
            // against 4.8).
            double flare = 1.0 - Math.exp(-distance / (twin ? 6.2 : 4.8));
            // The radius starts at 0.14*scale and tends to 1.28*scale, or 1.07*scale for twins.
            double radius = scale * (0.14 + (twin ? 0.93 : 1.14) * flare);
            // Cap rounds both ends: it rises over the first 0.32*scale of the span and falls over
            // the last 0.82*radius, with sqrt giving a domed profile. For example, along = 0.08 at
            // scale 1 gives sqrt(0.25) = 0.5.
            double cap = Math.sqrt(Math.clamp(Math.min(along / (0.32 * scale),
                    (span - along) / (0.82 * radius)), 0.0, 1.0));
            double envelope = radius * cap;
            Vec3 center = from.add(axis.scale(d));
            if (twin) {
                // The sign of hand picks the side. The offset grows with flare, plus a bump term
                // distance·e^(−distance/2.8) that peaks at distance 2.8.
                center = center.add(right.scale(hand * scale
                        * (0.35 + 0.64 * flare + 0.54 * distance * Math.exp(-distance / 2.8))));
            }
            // The glow strip is 3.1*envelope wide, set 1.18*envelope off the core, and its alpha
            // peaks at 210 scaled by haloOpacity and cap.
            Vec3 glowCenter = center.add(away.scale(envelope * 1.18));
            Vec3 glowWidth = across.scale(envelope * 1.55);
            Vec3 left = glowCenter.subtract(glowWidth);
            Vec3 edge = glowCenter.add(glowWidth);
            int glow = (int) (210.0 * haloOpacity * cap);
            // Each quad joins the previous strip edges to the current ones, carrying each end's
            // own alpha.
            if (i > 0) {
                mesh.vertex(prevLeft, -112.0F, lastDistance, pigment, lastGlow);
                mesh.vertex(left, -112.0F, distance, pigment, glow);
                mesh.vertex(edge, -110.0F, distance, pigment, glow);
                mesh.vertex(prevLeft, -112.0F, lastDistance, pigment, lastGlow);
                mesh.vertex(edge, -110.0F, distance, pigment, glow);
                mesh.vertex(prevRight, -110.0F, lastDistance, pigment, lastGlow);
            }
            lastGlow = glow;
            prevLeft = left;
            prevRight = edge;
            for (int j = 0; j < FIRE_SIDES; j++) {
                double angle = Math.PI * 2.0 * j / FIRE_SIDES;
                // Fold is a cosine in [0,1] travelling with flow, and the sin(2·angle) term warps
                // it around the ring.
                double fold = 0.5 + 0.5 * Math.cos(flow - angle + 0.65 * Math.sin(2.0 * angle - flow * 0.38));
                // Ripple adds four lobes around the circumference, with a slower shimmer along the
                // length.
                double ripple = Math.sin(angle * 4.0 - flow * 0.63 + 0.9 * Math.sin(distance * 1.8 - clock * 0.37));
                // Lip stays within [0,1] because fold is in [0,1] and the ripple factor is in
                // [0.24,1].
                double lip = fold * fold * (0.62 + 0.38 * ripple);
                // Cubing the lip sharpens the crests into tongues.
                double tongue = lip * lip * lip;
                // The vertex radius spans 0.87 to 1.21 envelope, and crests are pulled back along
                // −axis by up to 0.83 envelope so they trail upstream.
                ring[j] = center.add(radial[j].scale(envelope * (0.87 + 0.22 * lip + 0.12 * tongue)))
                        .subtract(axis.scale(envelope * (0.35 * lip + 0.48 * tongue)));
            }
            if (i > 0) {
                for (int j = 0; j < FIRE_SIDES; j++) {
                    // k wraps to 0 at the last side, closing the tube; u runs from -96 to -95
                    // around the circumference.
                    int k = (j + 1) % FIRE_SIDES;
                    float a = -96.0F + (float) j / FIRE_SIDES;
                    float b = -96.0F + (float) (j + 1) / FIRE_SIDES;
                    mesh.vertex(previous[j], a, lastDistance, pigment, 255);
                    mesh.vertex(ring[j], a, distance, pigment, 255);
                    mesh.vertex(ring[k], b, distance, pigment, 255);
                    mesh.vertex(previous[j], a, lastDistance, pigment, 255);
                    mesh.vertex(ring[k], b, distance, pigment, 255);
                    mesh.vertex(previous[k], b, lastDistance, pigment, 255);
                }
            }
            // The two arrays alternate roles, so previous holds this ring and the other is
            // overwritten on the next step.
            Vec3[] swap = previous;
            previous = ring;
            ring = swap;
            lastDistance = distance;
        }
    }
}
