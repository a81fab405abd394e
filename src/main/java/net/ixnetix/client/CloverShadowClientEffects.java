/*
 * Draws the client-side visuals for a shadow spell and reports the spell keys to the server.
 * Server state packets enter through receive, which files them by player UUID into STATES or
 * RESTRAINTS and keeps the shared follower set in step. The AFTER_LEVEL render handler expires
 * stale entries, then draws pools, wall pools, ribbons and tendrils as camera-relative quads into
 * one batch. Player and arm render events squash, tilt or hide players whose state is spell 0,
 * with pre and post kept paired through POSED. input runs per tick, turning key edges into input
 * payloads and freezing movement during spell 0.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverShadowInputPayload;
import net.ixnetix.network.CloverShadowServerHandler;
import net.ixnetix.network.CloverShadowStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverShadowClientEffects {
    /**
     * The start time is local game time minus the packet's age, so animations count from when the
     * effect began rather than from when the packet arrived; received is the arrival time, used
     * only for expiry.
     */
    private record Visual(CloverShadowStatePayload packet, long start, long received) {}
    /**
     * Holds at most one state per player; a newer packet for the same UUID replaces the older one.
     */
    private static final Map<UUID, Visual> STATES = new HashMap<>();
    /**
     * Spell 2 packets live here, apart from STATES, so one player can show both a state and a
     * restraint.
     */
    private static final Map<UUID, Visual> RESTRAINTS = new HashMap<>();
    /**
     * Attack key state from the previous input call, used to act only on the press edge.
     */
    private static boolean attackDown;
    /**
     * Players whose pose stack pre pushed this frame; post pops only for these, which keeps push
     * and pop balanced.
     */
    private static final Set<UUID> POSED = new HashSet<>();
    private static ClientLevel world;
    /**
     * wasHeld and heldSpell record that a press was sent and for which spell, so the matching
     * release can be sent later.
     */
    private static boolean wasHeld;
    private static int heldSpell = -1;

    // Drops all cached visuals whenever the client level changes.
    private static void checkWorld() {
        var current = Minecraft.getInstance().level;
        if (world != current) {
            world = current;
            STATES.clear();
            RESTRAINTS.clear();
            CloverShadowServerHandler.CLIENT_FOLLOWERS.clear();
            attackDown = false;
            POSED.clear();
            wasHeld = false;
            heldSpell = -1;
        }
    }

    /**
     * True for any phase while the entity's latest state is spell 0.
     */
    public static boolean hidesVanillaShadow(Entity entity) {
        checkWorld();
        Visual shadow = STATES.get(entity.getUUID());
        return shadow != null && shadow.packet().spell() == 0;
    }

    // In phase 9 the packet's x carries the id of the entity being followed.
    public static Vec3 followEye(float partialTick) {
        checkWorld();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        Visual shadow = STATES.get(mc.player.getUUID());
        if (shadow == null || shadow.packet().spell() != 0 || shadow.packet().phase() != 9) return null;
        // The id is truncated to int; returns null when that entity is not loaded in the client
        // level.
        var target = world.getEntity((int) shadow.packet().x());
        return target == null ? null : target.getEyePosition(partialTick);
    }

    /**
     * Spell 0 phase 9 adds the player to the follower set, and spell 0 in any other phase or spell
     * -1 removes them. Then -2 clears the restraint only, 2 stores a restraint, other negatives
     * clear the state, and non-negative spells store it. Example: a packet of age 5 arriving at
     * game time 100 gets start 95 and received 100.
     */
    public static void receive(CloverShadowStatePayload packet) {
        checkWorld();
        if (world == null) return;
        if (packet.spell() == 0 && packet.phase() == 9) CloverShadowServerHandler.CLIENT_FOLLOWERS.add(packet.player());
        else if (packet.spell() == 0 || packet.spell() == -1) CloverShadowServerHandler.CLIENT_FOLLOWERS.remove(packet.player());
        if (packet.spell() == -2) RESTRAINTS.remove(packet.player());
        else if (packet.spell() == 2) RESTRAINTS.put(packet.player(), new Visual(packet, world.getGameTime() - packet.age(), world.getGameTime()));
        else if (packet.spell() < 0) STATES.remove(packet.player());
        else STATES.put(packet.player(), new Visual(packet, world.getGameTime() - packet.age(), world.getGameTime()));
    }

    /**
     * Returns true while a shadow spell is selected, second sight is on, or a press is still
     * outstanding.
     */
    public static boolean input(Minecraft mc, boolean spellWasHeld) {
        checkWorld();
        // && binds tighter than ||, so second sight alone makes this active whatever the magic
        // type or selected spell.
        boolean active = CloverSecondSightClient.active() || "shadow".equals(CloverMagicData.magicId(CloverMagicClientState.activeMagicType()))
                && CloverMagicClientState.selectedSpell() >= 0 && CloverMagicClientState.selectedSpell() <= 7;
        int selected = CloverSecondSightClient.active() ? 6 : CloverMagicClientState.selectedSpell();
        // A release goes out when the key is let go, the context is lost, or the selection changes
        // mid-hold; it names heldSpell so it matches the press.
        if (wasHeld && (!spellWasHeld || !active || selected != heldSpell)) {
            PacketDistributor.sendToServer(new CloverShadowInputPayload(heldSpell, false, false, false));
            wasHeld = false;
        }
        // The first held tick sends a press with the last flag true; spells 0 and 1 then resend
        // with it false on even ticks, e.g. tickCount 10, 12, 14.
        if (active && spellWasHeld) {
            if (!wasHeld) {
                heldSpell = selected;
                wasHeld = true;
                PacketDistributor.sendToServer(new CloverShadowInputPayload(selected, true, mc.player.isShiftKeyDown(), true));
            } else if (selected < 2 && mc.player.tickCount % 2 == 0) {
                PacketDistributor.sendToServer(new CloverShadowInputPayload(selected, true, mc.player.isShiftKeyDown(), false));
            }
        }
        // Attack counts only while no screen is open.
        boolean attack = mc.options.keyAttack.isDown() && mc.screen == null;
        // On the press edge while the local player has a restraint, spell 8 is sent once.
        if (attack && !attackDown && RESTRAINTS.containsKey(mc.player.getUUID()))
            PacketDistributor.sendToServer(new CloverShadowInputPayload(8, true, false, true));
        attackDown = attack;
        Visual shadow = STATES.get(mc.player.getUUID());
        // Spell 0 always blocks jumping; outside phase 1 it also zeroes walking input and
        // velocity.
        if (shadow != null && shadow.packet().spell() == 0) {
            mc.player.input.jumping = false;
            if (shadow.packet().phase() != 1) {
                mc.player.input.forwardImpulse = 0.0F;
                mc.player.input.leftImpulse = 0.0F;
                mc.player.setDeltaMovement(Vec3.ZERO);
            }
        }
        return active || wasHeld;
    }

    /**
     * phase mod 4 picks the curve: 0 ramps 0 to 1 over 20 ticks, 1 holds 1, 2 ramps 1 to 0 over 20
     * ticks, 3 gives 0. Example: phase 6 is case 2, so 5 ticks in gives 0.75.
     */
    private static float progress(Visual shadow, float partialTick) {
        float age = world.getGameTime() - shadow.start() + partialTick;
        return switch ((int) (shadow.packet().phase() % 4)) {
            case 0 -> Math.min(1.0F, age / 20.0F);
            case 1 -> 1.0F;
            case 2 -> Math.max(0.0F, 1.0F - age / 20.0F);
            default -> 0.0F;
        };
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pre(RenderPlayerEvent.Pre event) {
        checkWorld();
        Visual shadow = STATES.get(event.getEntity().getUUID());
        if (shadow == null || shadow.packet().spell() != 0) return;
        float p = progress(shadow, event.getPartialTick());
        // Near full progress the player is not rendered at all; nothing is pushed, so POSED is
        // left unchanged.
        if (p >= 0.995) {
            event.setCanceled(true);
            return;
        }
        event.getPoseStack().pushPose();
        // Phase 6 with an x/z offset above 0.5 (sum of absolute values) slides opposite the
        // offset, sinks, tilts and thins horizontally; otherwise the model sinks up to 1.85 and
        // flattens to 40% height at p = 1.
        if (shadow.packet().phase() == 6 && Math.abs(shadow.packet().x()) + Math.abs(shadow.packet().z()) > 0.5) {
            event.getPoseStack().translate(-shadow.packet().x() * p, -0.2 * p, -shadow.packet().z() * p);
            event.getPoseStack().mulPose(new Quaternionf().rotationAxis((float) (1.0995574287564276 * p), (float) shadow.packet().z(), 0, (float) -shadow.packet().x()));
            event.getPoseStack().scale(Math.max(0.05F, 1.0F - p), 1.0F, Math.max(0.05F, 1.0F - p));
        } else {
            event.getPoseStack().translate(0, -1.85 * p, 0);
            event.getPoseStack().scale(1.0F, Math.max(0.05F, 1.0F - p * 0.6F), 1.0F);
        }
        // Added only after pushPose, so post pops exactly once per push.
        POSED.add(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void post(RenderPlayerEvent.Post event) {
        // remove returns true only when pre pushed, so a post with no matching push pops nothing.
        if (POSED.remove(event.getEntity().getUUID())) event.getPoseStack().popPose();
    }

    @SubscribeEvent
    public static void hideFollowTarget(RenderLivingEvent.Pre<?, ?> event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
        Visual shadow = STATES.get(mc.player.getUUID());
        if (shadow != null && shadow.packet().phase() == 9 && shadow.packet().spell() == 0 && event.getEntity().getId() == (int) shadow.packet().x())
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        checkWorld();
        Visual shadow = STATES.get(event.getPlayer().getUUID());
        if (shadow != null && shadow.packet().spell() == 0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, at the AFTER_LEVEL stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        checkWorld();
        if (world == null) return;
        // Visuals not refreshed by the server for 40 ticks expire.
        STATES.values().removeIf(v -> {
            if (world.getGameTime() - v.received() > 40L)
                CloverShadowServerHandler.CLIENT_FOLLOWERS.remove(v.packet().player());
            return world.getGameTime() - v.received() > 40L;
        });
        RESTRAINTS.values().removeIf(v -> world.getGameTime() - v.received() > 40L);
        // Skips all render setup when nothing is left to draw.
        if (STATES.isEmpty() && RESTRAINTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ShaderInstance shader = CloverShadowRenderTypes.shader();
        Uniform clock = shader.getUniform("Clock");
        // Game time is wrapped at 24000 ticks before adding the partial tick, keeping the float
        // small; 0.05 turns ticks into seconds at 20 ticks per second.
        if (clock != null) clock.set((world.getGameTime() % 24000L + partialTick) * 0.05F);
        mc.getMainRenderTarget().bindWrite(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Every vertex is emitted relative to the camera, so only the view rotation is applied
        // here.
        pose.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        Matrix4f matrix = pose.last().pose();
        Vec3 camera = event.getCamera().getPosition();
        // Spell 0 draws a wall pool for phase 6 with an offset, draws nothing for phases 1 and 9,
        // and otherwise a ground pool whose radius grows from 0.62 to 0.82 with alpha held at 0.2
        // or more.
        for (Visual shadow : STATES.values()) {
            Player owner = world.getPlayerByUUID(shadow.packet().player());
            if (owner == null) continue;
            Vec3 center = owner.getPosition(partialTick);
            if (shadow.packet().spell() == 0) {
                if (shadow.packet().phase() == 6 && Math.abs(shadow.packet().x()) + Math.abs(shadow.packet().z()) > 0.5)
                    wallPool(out, matrix, center, camera, new Vec3(shadow.packet().x(), 0, shadow.packet().z()), progress(shadow, partialTick));
                else if (shadow.packet().phase() != 1 && shadow.packet().phase() != 9)
                    pool(out, matrix, center, camera, 0.62 + progress(shadow, partialTick) * 0.2, Math.max(0.2F, progress(shadow, partialTick)));
                continue;
            }
            // Other spells draw a ribbon from the owner to the x/y/z point, growing out over 10
            // ticks; 5 ticks in, the tip is halfway. A pool sits at the tip.
            Vec3 leg = new Vec3(shadow.packet().x(), shadow.packet().y(), shadow.packet().z());
            float start = Math.min(1.0F, (world.getGameTime() - shadow.start() + partialTick) / 10.0F);
            leg = center.lerp(leg, start);
            ribbon(out, matrix, center, leg, camera);
            pool(out, matrix, leg, camera, 0.55, 0.85F);
        }
        for (Visual restraint : RESTRAINTS.values()) {
            // A restraint's phase holds the id of the entity to wrap.
            var entity = world.getEntity(restraint.packet().phase());
            if (entity == null) continue;
            tendrils(out, matrix, entity.getPosition(partialTick), camera, restraint, partialTick);
        }
        // Flushes this render type before the pose is popped, while the model-view matrix is still
        // applied.
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    /**
     * Builds one upright quad 1.9 wide and 2.3 tall, centred 0.9 above the feet and pushed 0.4
     * against the normal; side is the normal turned 90 degrees in the horizontal plane.
     */
    private static void wallPool(VertexConsumer out, Matrix4f pose, Vec3 feet, Vec3 camera, Vec3 normal, float alpha) {
        Vec3 center = feet.add(0, 0.9, 0).subtract(normal.scale(0.4));
        Vec3 side = new Vec3(normal.z, 0, -normal.x).scale(0.95);
        Vec3 up = new Vec3(0, 1.15, 0);
        vertex(out, pose, center.subtract(side).subtract(up).subtract(camera), 0, 0, alpha, 0);
        vertex(out, pose, center.subtract(side).add(up).subtract(camera), 0, 1, alpha, 0);
        vertex(out, pose, center.add(side).add(up).subtract(camera), 1, 1, alpha, 0);
        vertex(out, pose, center.add(side).subtract(up).subtract(camera), 1, 0, alpha, 0);
    }

    /**
     * Arms reach full height over 8 ticks; x sets the radius as x*0.5+0.16, y the height, and the
     * pool beneath is 0.45 wider.
     */
    private static void tendrils(VertexConsumer out, Matrix4f pose, Vec3 feet, Vec3 camera, Visual restraint, float partialTick) {
        float start = Math.min(1.0F, (world.getGameTime() - restraint.start() + partialTick) / 8.0F);
        double size = restraint.packet().x() * 0.5 + 0.16;
        double height = restraint.packet().y() * start;
        double time = (world.getGameTime() + partialTick) * 0.045;
        pool(out, pose, feet, camera, size + 0.45, 0.9F);
        // Five spiral arms, each built from 28 camera-facing quads.
        for (int limb = 0; limb < 5; ++limb) for (int i = 0; i < 28; ++i) {
            double t = i / 28.0, u = (i + 1) / 28.0;
            // Arms start 2π/5 apart, wind 9 radians along their length, and wobble by up to 0.08
            // radians over time.
            double a = limb * Math.PI * 2 / 5 + t * 9 + Math.sin(time + t * 5) * 0.08;
            double b = limb * Math.PI * 2 / 5 + u * 9 + Math.sin(time + u * 5) * 0.08;
            Vec3 p0 = feet.add(Math.cos(a) * size, t * height + 0.03, Math.sin(a) * size);
            Vec3 p1 = feet.add(Math.cos(b) * size, u * height + 0.03, Math.sin(b) * size);
            // The offset is perpendicular to both the segment and the view direction, so each quad
            // faces the camera; half-width tapers from 0.085 at the base to 0.051 at the tip.
            Vec3 p = p1.subtract(p0).cross(camera.subtract(p0)).normalize().scale(0.085 * (1 - t * 0.4));
            vertex(out, pose, p0.subtract(p).subtract(camera), (float) t * 4, 0, 1, 1);
            vertex(out, pose, p1.subtract(p).subtract(camera), (float) u * 4, 0, 1, 1);
            vertex(out, pose, p1.add(p).subtract(camera), (float) u * 4, 1, 1, 1);
            vertex(out, pose, p0.add(p).subtract(camera), (float) t * 4, 1, 1, 1);
        }
    }

    // Snaps a point onto the block surface below it, slightly raised to avoid z-fighting.
    private static Vec3 ground(Vec3 point) {
        // Casts from 1.1 above to 2.5 below against block colliders, ignoring fluids.
        BlockHitResult hit = world.clip(new ClipContext(point.add(0, 1.1, 0), point.add(0, -2.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
        return hit.getType() == HitResult.Type.MISS ? point.add(0, 0.025, 0) : hit.getLocation().add(0, 0.025, 0);
    }

    /**
     * Covers the square from -radius to +radius with an 8 by 8 grid and grounds each corner on its
     * own so the pool follows terrain; that is 64 quads and 256 ray casts per pool, with UVs
     * running 0 to 1 across it.
     */
    private static void pool(VertexConsumer out, Matrix4f pose, Vec3 center, Vec3 camera, double radius, float alpha) {
        int rings = 8;
        for (int x = 0; x < rings; ++x) for (int z = 0; z < rings; ++z) {
            double x0 = ((double) x / rings * 2 - 1) * radius, x1 = ((double) (x + 1) / rings * 2 - 1) * radius;
            double z0 = ((double) z / rings * 2 - 1) * radius, z1 = ((double) (z + 1) / rings * 2 - 1) * radius;
            vertex(out, pose, ground(center.add(x0, 0, z0)).subtract(camera), (float) x / rings, (float) z / rings, alpha, 0);
            vertex(out, pose, ground(center.add(x0, 0, z1)).subtract(camera), (float) x / rings, (float) (z + 1) / rings, alpha, 0);
            vertex(out, pose, ground(center.add(x1, 0, z1)).subtract(camera), (float) (x + 1) / rings, (float) (z + 1) / rings, alpha, 0);
            vertex(out, pose, ground(center.add(x1, 0, z0)).subtract(camera), (float) (x + 1) / rings, (float) z / rings, alpha, 0);
        }
    }

    private static void ribbon(VertexConsumer out, Matrix4f pose, Vec3 from, Vec3 to, Vec3 camera) {
        Vec3 direction = to.subtract(from);
        // The horizontal perpendicular of the path gives a ribbon 0.64 wide.
        Vec3 side = new Vec3(-direction.z, 0, direction.x).normalize().scale(0.32);
        // About three segments per block, at least one: a 2-block path gives 6; U advances 0.25
        // per segment.
        int segments = Math.max(1, (int) Math.ceil(direction.length() * 3));
        for (int i = 0; i < segments; ++i) {
            Vec3 a = from.lerp(to, (double) i / segments), b = from.lerp(to, (double) (i + 1) / segments);
            vertex(out, pose, ground(a.subtract(side)).subtract(camera), i * 0.25F, 0, 1, 1);
            vertex(out, pose, ground(b.subtract(side)).subtract(camera), (i + 1) * 0.25F, 0, 1, 1);
            vertex(out, pose, ground(b.add(side)).subtract(camera), (i + 1) * 0.25F, 1, 1, 1);
            vertex(out, pose, ground(a.add(side)).subtract(camera), i * 0.25F, 1, 1, 1);
        }
    }
    // The blue channel carries the shader mode (0 = pool, 1 = ribbon/tendril).
    private static void vertex(VertexConsumer out, Matrix4f pose, Vec3 p, float u, float v, float a, int mode) {
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(1.0F, 1.0F, mode, a);
    }
}
