/*
 * Holds the client-side mirror and reflect-ray effects that arrive as network payloads, and draws
 * them after the level is rendered. Each entry is keyed by id and keeps the previous packet or
 * head position, so shape and position blend smoothly between updates. Entries end by game time:
 * mirrors at a fixed tick, rays after a fade or after going without updates. Everything is dropped
 * when the level changes or the player logs out. Rendering lerps each entry and skips hidden
 * casters and cloaked positions. It then draws each mirror as frame and glass passes and each ray
 * as glow and core passes, flushing every batch at once.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.network.CloverMirrorPayload;
import net.ixnetix.network.CloverReflectRayPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverMirrorEffects {
    /**
     * `previous` is the packet being blended from, `updated` is the game tick of arrival and
     * `until` is the tick at which the mirror is removed.
     */
    private record Mirror(
            CloverMirrorPayload packet,
            CloverMirrorPayload previous,
            long updated,
            long until
    ) {}

    /**
     * `end` is 0 for a ray with no fixed end; such rays are removed once 9 ticks pass without an
     * update.
     */
    private record Ray(
            CloverReflectRayPayload packet,
            Vec3 previous,
            long updated,
            long end
    ) {}

    /**
     * Insertion order sets the mirror draw order, and a mirror that is updated keeps its original
     * place.
     */
    private static final Map<UUID, Mirror> MIRRORS = new LinkedHashMap<>();
    private static final Map<UUID, Ray> RAYS = new HashMap<>();
    private static ClientLevel world;
    /**
     * Draw counters that this class only ever increments, once for each mirror or ray drawn.
     */
    public static int renderedMirrors;
    public static int renderedRays;
    public static int activeMirrors() { return MIRRORS.size(); }
    public static int activeRays() { return RAYS.size(); }

    // Drops all effects when the client switches to another level
    private static ClientLevel level() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            MIRRORS.clear();
            RAYS.clear();
            world = current;
        }
        return current;
    }

    public static void handle(CloverMirrorPayload payload) {
        ClientLevel current = level();
        if (current == null) return;
        // A payload with zero ticks removes the mirror at once.
        if (payload.ticks() == 0) {
            MIRRORS.remove(payload.id());
        } else {
            Mirror old = MIRRORS.get(payload.id());
            // Blending starts from the last packet received, so a mirror updated halfway through a
            // blend jumps to that packet's values.
            MIRRORS.put(payload.id(), new Mirror(
                    payload,
                    old == null ? payload : old.packet(),
                    current.getGameTime(),
                    current.getGameTime() + payload.ticks()
            ));
        }
    }

    public static void handle(CloverReflectRayPayload payload) {
        ClientLevel current = level();
        if (current == null) return;
        Ray old = RAYS.get(payload.id());
        Vec3 previous = old == null ? payload.head() : old.packet().head();
        // An origin that moved more than 1 block (squared distance above 1.0) counts as a new ray,
        // so its head is not blended from the old one.
        if (old != null && old.packet().origin().distanceToSqr(payload.origin()) > 1.0) {
            previous = payload.head();
        }
        // State 2 fades over 14 ticks and state 1 over 6; any other state has no end tick.
        RAYS.put(payload.id(), new Ray(
                payload,
                previous,
                current.getGameTime(),
                payload.state() == 2
                        ? current.getGameTime() + 14
                        : payload.state() == 1
                                ? current.getGameTime() + 6 : 0L
        ));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MIRRORS.clear();
        RAYS.clear();
        world = null;
        // Render-type resources are released with the effect state, so the next connection starts
        // fresh.
        CloverMirrorRenderTypes.release();
    }

    private static boolean local(UUID id) {
        Minecraft minecraft = Minecraft.getInstance();
        // True only when the id is the local player's and the camera is that player in first
        // person.
        return minecraft.player != null
                && id.equals(minecraft.player.getUUID())
                && minecraft.getCameraEntity() == minecraft.player
                && minecraft.options.getCameraType().isFirstPerson();
    }

    private static Vec3 up(Vec3 normal) {
        // A fixed up vector is swapped for +Z when the normal is almost vertical, so later cross
        // products do not collapse to zero length.
        return Math.abs(normal.y) > 0.96 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
    }

    // In first person the caster's own mirror is shown in front of the camera
    private static Vec3 presented(Vec3 center, Vec3 normal, UUID caster) {
        // Moves the mirror 0.95 blocks along its normal and 0.14 blocks down.
        return local(caster)
                ? center.add(normal.scale(0.95)).add(0, -0.14, 0)
                : center;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // `level()` also drops all effects here if the level changed since the last frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || level() == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Fractional game time, so the blends and fades below move smoothly between ticks.
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MIRRORS.values().removeIf(mirror -> now >= mirror.until());
        RAYS.values().removeIf(ray -> ray.end() > 0 ? now >= ray.end() : now - ray.updated() > 9);
        // Expired entries are removed first, even on frames that draw nothing.
        if ((MIRRORS.isEmpty() && RAYS.isEmpty()) || !CloverMirrorRenderTypes.ready()
                || CloverShaderCompatibility.shadowPass()) return;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Positions below are made relative to the camera, and this matrix supplies the view
        // rotation.
        pose.mulPose(event.getModelViewMatrix());
        RenderTarget screen = minecraft.getMainRenderTarget();
        screen.bindWrite(false);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        if (!MIRRORS.isEmpty()) {
            CloverMirrorRenderTypes.capture();
        }
        for (var mirror : CloverSharedInk.selected(MIRRORS.values(), item -> CloverSharedInk.select(((Mirror) item).packet.caster()))) {
            CloverMirrorPayload packet = mirror.packet();
            // If the caster is not a player, the id may belong to a `RealDoubleEntity`, and its
            // owner is then used for the visibility check.
            Player caster = world.getPlayerByUUID(packet.caster());
            if (caster == null) {
                for (Entity candidate : world.entitiesForRendering()) {
                    if (candidate.getUUID().equals(packet.caster())
                            && candidate instanceof RealDoubleEntity puppet
                            && puppet.ownerId() != null) {
                        caster = world.getPlayerByUUID(puppet.ownerId());
                        break;
                    }
                }
            }
            if (caster != null && (caster.isInvisible() || CloverYouBeGoneCloak.covered(caster))) continue;
            // Blends over 2 ticks: one tick after an update the mirror is halfway between the old
            // packet and the new one.
            double blend = Math.clamp((now - mirror.updated()) / 2D, 0, 1);
            Vec3 center = mirror.previous().center().lerp(packet.center(), blend);
            Vec3 normal = mirror.previous().normal().lerp(packet.normal(), blend).normalize();
            // Opposite normals can cancel in the lerp, so a near-zero result is skipped and not
            // normalized into a bad basis.
            if (normal.lengthSqr() < 0.1) continue;
            // A mirror whose id is its caster's id is a held mirror, which gets the first-person
            // placement.
            boolean held = packet.id().equals(packet.caster());
            if (held) {
                center = presented(center, normal, packet.caster());
            }
            if (CloverYouBeGoneCloak.under(world, center)) continue;
            center = center.subtract(camera);
            float width = (float) (mirror.previous().width()
                    + (packet.width() - mirror.previous().width()) * blend);
            float height = (float) (mirror.previous().height()
                    + (packet.height() - mirror.previous().height()) * blend);
            // The local player's held mirror is drawn at 74% size.
            float first = held && local(packet.caster()) ? 0.74F : 1F;
            // Fades over the last 5 ticks: with 2.5 ticks left, alpha is 0.5.
            float alpha = (float) Math.clamp((mirror.until() - now) / 5D, 0, 1);
            CloverMirrorRenderTypes.uniforms(0, (float) now * 0.05F, alpha, packet.charge(), packet.infused());
            CloverMirrorModel.frame(
                    buffers.getBuffer(CloverMirrorRenderTypes.frame()), pose.last().pose(), center, normal, up(normal),
                    width * first, height * first, packet.rectangular()
            );
            // Each batch is flushed before the next `uniforms` call, so every pass draws with the
            // values set just before it.
            buffers.endBatch(CloverMirrorRenderTypes.frame());
            CloverMirrorRenderTypes.uniforms(1, (float) now * 0.05F, alpha, packet.charge(), packet.infused());
            CloverMirrorModel.surface(
                    buffers.getBuffer(CloverMirrorRenderTypes.glass()), pose.last().pose(), center, normal, up(normal),
                    width * first, height * first, packet.rectangular()
            );
            buffers.endBatch(CloverMirrorRenderTypes.glass());
            renderedMirrors++;
        }

        for (var ray : CloverSharedInk.selected(RAYS.values(), item -> CloverSharedInk.select(((Ray) item).packet.caster()))) {
            CloverReflectRayPayload packet = ray.packet();
            // The head blends to its new position over 1 tick.
            Vec3 head = ray.previous().lerp(packet.head(), Math.clamp(now - ray.updated(), 0, 1));
            Vec3 origin = packet.origin();
            Mirror anchor = MIRRORS.get(packet.caster());
            // A ray starting within about 0.22 blocks of the caster's mirror center is moved the
            // same way the mirror is, so in first person the beam starts on the displayed mirror.
            if (anchor != null && anchor.packet().center().distanceToSqr(origin) < 0.05) {
                origin = presented(origin, anchor.packet().normal(), packet.caster());
            }
            Vec3 shown = CloverYouBeGoneCloak.visibleStart(world, origin, head);
            // Rays whose visible part is shorter than about 0.045 blocks are skipped.
            if (CloverYouBeGoneCloak.under(world, head) || shown.distanceToSqr(head) < 0.002) continue;
            // Ending rays fade over their state's duration, and state 2 is also capped at 0.8:
            // with 7 of 14 ticks left, alpha is 0.5 * 0.8 = 0.4.
            float alpha = ray.end() > 0
                    ? (float) Math.clamp((ray.end() - now)
                            / (packet.state() == 2 ? 14D : 6D), 0, 1)
                            * (packet.state() == 2 ? 0.8F : 1F)
                    : 1F;
            CloverMirrorRenderTypes.uniforms(2, (float) now * 0.05F, alpha, 0F, packet.infused());
            // The glow shells are drawn and flushed before the core, using the same endpoints and
            // size.
            beam(
                    buffers.getBuffer(CloverMirrorRenderTypes.beam()), pose.last().pose(),
                    shown.subtract(camera), head.subtract(camera), packet.size(), false, packet.infused()
            );
            buffers.endBatch(CloverMirrorRenderTypes.beam());
            beam(
                    buffers.getBuffer(CloverMirrorRenderTypes.core()), pose.last().pose(),
                    shown.subtract(camera), head.subtract(camera), packet.size(), true, packet.infused()
            );
            buffers.endBatch(CloverMirrorRenderTypes.core());
            renderedRays++;
        }
        pose.popPose();
    }

    // Tube of quads along the ray; the core pass draws the inner shell, the outer pass the two glow shells
    private static void beam(VertexConsumer out, Matrix4f matrix, Vec3 from, Vec3 tip, float size, boolean core,
                             boolean infused) {
        final int SIDES = 24;
        final int LENGTH = 10;
        Vec3 axis = tip.subtract(from).normalize();
        // `side` and `lift` form a frame at right angles to the beam axis, and the ring points are
        // placed in it.
        Vec3 side = up(axis).cross(axis).normalize();
        Vec3 lift = axis.cross(side);
        double length = from.distanceTo(tip);
        // The core pass draws shell 0 only; the outer pass draws shell 2 and then shell 1, from
        // the outside in.
        for (int shell = core ? 0 : 2; shell >= (core ? 0 : 1); shell--) {
            // At size 1 the radii are 0.27, 0.19 and 0.13; above size 2.1 the core widens to 0.20
            // times size.
            double radius = (shell == 2 ? 0.27 : shell == 1 ? 0.19 : size > 2.1 ? 0.20 : 0.13) * size;
            // Colors are ARGB; the top byte becomes the vertex alpha.
            int color = infused
                    ? (shell == 2 ? 0x809B1027 : shell == 1 ? 0xE00D0711 : 0xFF110A16)
                    : (shell == 2 ? 0x288B61EF : shell == 1 ? 0x60BDA0FF : 0xFFFFF5FF);
            for (int loop = 0; loop < LENGTH; loop++) {
                for (int point = 0; point < SIDES; point++) {
                    // Each quad joins two neighbouring rings, and its four corners follow each
                    // other around the quad.
                    int[][] ring = {{loop, point}, {loop, point + 1}, {loop + 1, point + 1}, {loop + 1, point}};
                    for (int[] sample : ring) {
                        double t = sample[0] / (double) LENGTH;
                        // 24 points around a ring: each step adds pi/12 radians, so point 24
                        // closes the circle at 2*pi.
                        double spin = sample[1] * Math.PI / (SIDES / 2D);
                        // Tapers the tube ends: at size 2.1 or less the radius factor is 0.2 at
                        // the start and 0.05 at the tip; above 2.1 it is 0.75 at the start.
                        double widen = size > 2.1
                                ? (Math.min(1, t * 10 + 0.75) * Math.min(1, (1 - t) * 12 + 0.15))
                                : Math.min(1, Math.min(t * 8 + 0.20, (1 - t) * 12 + 0.05));
                        double local = radius * widen;
                        Vec3 center = from.add(axis.scale(t * length));
                        Vec3 outer = center.add(side.scale(Math.cos(spin) * local))
                                .add(lift.scale(Math.sin(spin) * local));
                        // U runs from 0 to 1 along the beam, and V from 0 to 2 around it.
                        out.addVertex(matrix, (float) outer.x, (float) outer.y, (float) outer.z)
                                .setUv((float) t, (float) (spin / Math.PI))
                                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
                    }
                }
            }
        }
    }

    private CloverMirrorEffects() {}
}
