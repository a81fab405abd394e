/*
 * Animates a cannon shot cast by two entities together: a ball gathers between their hands, flies
 * to the target and bursts on impact. receive stores the latest packet per fire entity id and
 * spawns burst particles once per impact. The render handler expires entries and works out each
 * ball's center, direction and radius from packet age and live entity positions. It then hands
 * these to the shared fireball and orb drawers. Both paths call updateWorld first, so entries
 * never outlive the client level they came from.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverCannonVisual;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCannonEffects {
    /**
     * Latest packet per fire entity id; a newer packet for the same id replaces the stored one.
     */
    private static final Map<Integer, CloverCannonVisual> active = new HashMap<>();
    private static final int IMPACT_TICKS = 17;
    private static final float FULL_RADIUS = 0.86F;
    private static ClientLevel world;

    public static void receive(CloverCannonVisual packet) {
        updateWorld(Minecraft.getInstance().level);
        if (world == null) {
            return;
        } else if (packet.phase() < 0) {
            active.remove(packet.fire());
            return;
        }

        CloverCannonVisual previous = active.put(packet.fire(), packet);
        // Particles spawn only when an entry first becomes an impact or an impact arrives with a
        // new start tick, so a resent impact packet doesn't repeat the burst.
        if (packet.impact() && (previous == null || !previous.impact() || previous.start() != packet.start())) {
            if (packet.black()) {
                for (int i = 0; i < 48; i++) {
                    // Each of the 48 particles turns 2.39996 radians further, spreading them
                    // around the hit point with horizontal speed 0.08 to 0.5 and a small upward
                    // push.
                    double angle = i * 2.39996;
                    double speed = 0.08 + world.random.nextDouble() * 0.42;
                    world.addParticle(ParticleTypes.SQUID_INK, packet.hit().x, packet.hit().y, packet.hit().z, Math.cos(angle) * speed, world.random.nextDouble() * 0.22, Math.sin(angle) * speed);
                }
            } else {
                CloverMagnaParticles.impact(world, packet.hit(), FULL_RADIUS);
            }
        }
    }

    /**
     * Any change of level, including to null, discards every entry, since the stored entity ids
     * and start ticks belong to the old level.
     */
    private static void updateWorld(ClientLevel level) {
        if (world != level) {
            active.clear();
            world = level;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft game = Minecraft.getInstance();
        updateWorld(game.level);
        if (world == null || active.isEmpty() || CloverShaderCompatibility.shadowPass()) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = (double) world.getGameTime() + partial;
        // Impact entries live 22 + 17 = 39 ticks after start and others 26.
        active.values().removeIf(packet -> now - packet.start() > (22 + (packet.impact() ? IMPACT_TICKS : 4)));
        if (active.isEmpty() || !CloverExplodingFireballRenderTypes.ready()) {
            return;
        }
        game.getMainRenderTarget().bindWrite(false);

        Camera camera = event.getCamera();
        MultiBufferSource.BufferSource buffers = game.renderBuffers().bufferSource();
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        stack.mulPose(event.getModelViewMatrix());
        for (CloverCannonVisual packet : CloverSharedInk.selected(active.values(), packet -> CloverSharedInk.select(packet.fire()))) {
            // Clamped at 0 so a start tick ahead of the local clock can't give a negative age.
            double age = Math.max(0D, now - packet.start());
            int seed = packet.fire() * 31 + packet.lightning();
            Vec3 wakeStart = null;
            Vec3 center;
            Vec3 direction;
            double radius;
            if (packet.impact()) {
                // The impact runs from tick 22 to 39. Its radius starts at FULL_RADIUS, swells
                // quickly and then shrinks to zero: progress 0 gives 0.86, 0.26 gives about 2.26,
                // and 0.88 or more gives 0.
                double progress = Math.clamp((age - 22D) / 17D, 0D, 1D);
                center = packet.hit();
                direction = Vec3.ZERO;
                radius = (FULL_RADIUS + 1.45 * (1D - Math.pow(1D - progress, 11D))) * (1D - smooth((progress - 0.26) / 0.62));
            } else {
                Entity fire = world.getEntity(packet.fire());
                Entity lightning = world.getEntity(packet.lightning());
                Entity target = world.getEntity(packet.target());
                // If any of the three entities isn't loaded on the client, the ball is skipped for
                // this frame but the entry is kept.
                if (fire == null || lightning == null || target == null) {
                    continue;
                }

                Vec3 aim = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
                Vec3 midpoint = hand(fire, aim, 0.36, partial).lerp(hand(lightning, aim, -0.36, partial), 0.5D);
                direction = aim.subtract(midpoint).normalize();
                Vec3 muzzle = midpoint.add(direction.scale(Math.min(1.4, midpoint.distanceTo(aim) * 0.32)));
                // Ticks 0-11 gather the ball from the hands' midpoint to a muzzle up to 1.4 blocks
                // ahead. Ticks 15-22 fly it to the aim point with an ease-in; e.g. flight 0.5 has
                // covered 0.5 * 0.69 = 0.345 of the way.
                double gather = smooth(age / 11D);
                double flight = Math.clamp((age - 15D) / 7D, 0D, 1D);
                Vec3 source = midpoint.lerp(muzzle, gather);
                center = source.lerp(aim, flight * (0.38 + 0.62 * flight));
                if (flight > 0D) {
                    // The wake exists only once flight starts, beginning 42% of the way from
                    // source to ball.
                    wakeStart = source.lerp(center, 0.42D).subtract(camera.getPosition());
                }

                // Squeeze rises over ticks 10-15 and falls over 15-18. At age 15, gather 1 and
                // squeeze 1 give 0.86 * 0.66 ≈ 0.57. Afterwards the radius returns to 0.86,
                // matching FULL_RADIUS at impact.
                double squeeze = smooth((age - 10D) / 5D) * (1D - smooth((age - 15D) / 3D));
                radius = (0.16 + 0.7F * gather) * (1D + 0.15 * Math.sin(Math.PI * gather) - 0.34 * squeeze);
            }
            Vec3 relative = center.subtract(camera.getPosition());
            if (packet.black()) {
                radius *= 1.8D;
            }
            // Caps the radius at 45% of the camera distance, which keeps the camera outside the
            // ball.
            radius = Math.min(radius, relative.length() * 0.45D);
            var ball = new CloverFireballMesh.Ball(relative, direction, radius, seed, false);
            if (packet.black()) {
                blackPalette(1F);
            }
            // The finally block resets the black uniforms even if drawing throws, so later draws
            // keep the normal palette.
            try {
                CloverExplodingFireballEffects.drawCannon(stack.last(), buffers, now, ball, wakeStart, new Vec3(camera.getLeftVector()).scale(-1D), new Vec3(camera.getUpVector()), age, packet.impact(), IMPACT_TICKS, packet.black() ? 1.65 : 1.0);
                if (radius >= 0.005D) {
                    CloverThunderclapCrumblingOrbEffects.drawFusedOrb(stack.last(), buffers, ball, now, (float) age, packet.impact(), packet.black());
                }
            } finally {
                if (packet.black()) {
                    blackPalette(0F);
                }
            }
        }
        stack.popPose();
    }

    /**
     * Sets the BlackCannon uniform on four shaders: 1 selects the black palette and 0 restores the
     * normal one.
     */
    private static void blackPalette(float amount) {
        CloverExplodingFireballRenderTypes.shader().safeGetUniform("BlackCannon").set(amount);
        CloverExplodingFireballRenderTypes.sphereShader().safeGetUniform("BlackCannon").set(amount);
        CloverLightningRenderTypes.thunderclapOrbShader().safeGetUniform("BlackCannon").set(amount);
        CloverLightningRenderTypes.thunderGodGlovesShader().safeGetUniform("BlackCannon").set(amount);
    }

    /**
     * The hand sits 0.32 below eye height and 0.72 ahead along the horizontal line to the aim. It
     * is then shifted sideways by offset along that line's (-z, x) perpendicular, so the sign
     * picks the side.
     */
    private static Vec3 hand(Entity caster, Vec3 aim, double offset, float partial) {
        Vec3 at = caster.getPosition(partial);
        Vec3 forward = aim.subtract(at).multiply(1, 0, 1).normalize();
        return at.add(0, caster.getEyeHeight() - 0.32, 0).add(forward.scale(0.72)).add(-forward.z * offset, 0, forward.x * offset);
    }

    /**
     * Smoothstep on a value clamped to 0..1; e.g. 0.25 gives 0.15625.
     */
    private static double smooth(double value) {
        double t = Math.clamp(value, 0D, 1D);
        return t * t * (3D - 2D * t);
    }
}
