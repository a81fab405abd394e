/*
 * Keeps one State per id from server payloads and redraws them each frame after the level pass as
 * camera-relative meshes. handle() stores or replaces entries: it clears them all when the client
 * level changes, and it removes an entry whose state is 3. The render path expires old entries and
 * eases each position across one game tick. It then draws an explosion burst for state 1, a
 * growing charge for state 2, or a fireball with a tail otherwise. Both the map and the world
 * field are reset on logout, and the counters add up what each branch drew.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSalamanderPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side rendering of Salamander fireballs, charges and explosions. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSalamanderEffects {
  /**
   * previous is where interpolation starts, updated is the game time of the last payload, started
   * is when the current state began, and until is the expiry tick, or 0 for entries that live only
   * while payloads keep arriving.
   */
  private record State(
      CloverSalamanderPayload p, Vec3 previous, long updated, long started, long until) {}

  private static final Map<UUID, State> STATES = new HashMap<>();

  private static ClientLevel world;
  public static int renderedFireballs;

  public static int renderedExplosions;
  public static int renderedCharges;

  public static int activeCount() {
    return STATES.size();
  }

  public static void handle(CloverSalamanderPayload p) {
    ClientLevel l = Minecraft.getInstance().level;
    // Comparing against the live level drops entries left from another world before this one is
    // stored.
    if (world != l) {
      STATES.clear();
      world = l;
    }
    if (l == null) return;
    if (p.state() == 3) {
      STATES.remove(p.id());
      return;
    }
    State old = STATES.get(p.id());
    // When the state is unchanged, previous becomes the last payload's position, so drawing glides
    // from there to the new one. When the state is new, previous snaps to the new position and
    // started restarts. until is now plus ticks, e.g. 1000 + 20 = 1020, except for state 0, which
    // gets 0.
    boolean changed = old == null || old.p().state() != p.state();
    long now = l.getGameTime();
    STATES.put(
        p.id(),
        new State(
            p,
            changed ? p.position() : old.p().position(),
            now,
            changed ? now : old.started(),
            p.state() == 0 ? 0 : now + p.ticks()));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
    STATES.clear();
    world = null;
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    CloverSharedInk.groups(() -> renderSharedGroup(event));
  }

  private static void renderSharedGroup(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
    Minecraft mc = Minecraft.getInstance();
    if (world != mc.level) {
      world = mc.level;
      STATES.clear();
    }
    if (world == null
        || !CloverSalamanderRenderTypes.ready()
        || CloverShaderCompatibility.shadowPass()) return;
    // The partial tick makes now fractional, so positions and animations move smoothly between
    // game ticks.
    double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
    // Entries with an expiry vanish once now reaches it; those with until 0 vanish more than 8
    // ticks after their last payload.
    STATES
        .values()
        .removeIf(s -> s.until() > 0 ? now >= s.until() : now - s.updated() > 8);
    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    // Every position below is made relative to the camera, so the model-view matrix alone places
    // it.
    pose.mulPose(event.getModelViewMatrix());
    mc.getMainRenderTarget().bindWrite(false);
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    Vec3 camera = event.getCamera().getPosition();
    for (State s :
        CloverSharedInk.selected(STATES.values(), item -> CloverSharedInk.select(item.p.caster()))) {
      // With updated = 1000 and now = 1000.4, center lies 40% of the way from previous to the
      // payload position; after a full tick it rests on the payload position.
      CloverSalamanderPayload p = s.p();
      // 追燃焰把 remote 路线插值到客户端，逻辑帧之间更连贯。
      Vec3 center = s.previous().lerp(p.position(), Math.clamp(now - s.updated(), 0, 1));
      if (CloverYouBeGoneCloak.under(world, center)) continue;
      Matrix4f matrix = pose.last().pose();
      Vec3 at = center.subtract(camera);
      double age = now - s.started();
      // growth eases out to full size over 12 ticks (age 6 gives 1 − 0.5³ = 0.875), while fade
      // falls as 1 − t³ over 32 ticks (age 16 gives 0.875).
      if (p.state() == 1) {
        double t = Math.clamp(age / 32 , 0, 1);
        double growth = 1 - Math.pow(1 - Math.min(1, age / 12), 3);
        double radius = p.size() * growth;
        float fade = (float) (1 - Math.pow(t, 3));
        CloverSalamanderRenderTypes.uniforms((float) now * .05f, fade, 0);
        Mesh core = new Mesh(buffers.getBuffer(CloverSalamanderRenderTypes.core()), matrix);
        // The core alpha is 1 − (age/28)⁵, so it stays near full until late and reaches zero at 28
        // ticks.
        core.sphere(at, radius * .82, radius * .82, radius * .82,
            0xffffe89d, (float) (1 - Math.pow(Math.min(1, age / 28), 5)), now);
        // Each batch is ended before the next uniforms call so it draws with its own values:
        // material 0 for the core, 1 for the flame layer.
        buffers.endBatch(CloverSalamanderRenderTypes.core());
        CloverSalamanderRenderTypes.uniforms((float) now * .05f, fade, 1);
        Mesh flame = new Mesh(buffers.getBuffer(CloverSalamanderRenderTypes.flame()), matrix);
        // 18 blobs sit on a sphere of 0.72 × radius, with y stepping evenly from near 1 to near −1
        // and each blob turning a fixed angle further around the vertical. They switch color after
        // 22 ticks.
        for (int i = 0; i < 18; i++) {
          double a = i * 2.3999632, y = 1 - 2 * (i + .5) / 18;
          double r = Math.sqrt(1 - y * y);
          Vec3 offset = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r).scale(radius * .72);
          double size = radius * (.29 + .045 * Math.sin(i * 1.8));
          flame.sphere(at.add(offset), size, size * (1 + .2 * t), size,
              age < 22 ? 0xf0ff9b13 : 0xc0c96c28, 1, now + i);
        }
        flame.ring(at.add(0, -.5, 0), radius, Math.max(.15, radius * .09), 0xc0ffc14b, 1);
        buffers.endBatch(CloverSalamanderRenderTypes.flame());
        renderedExplosions++;
        continue;
      }
      boolean charge = p.state() == 2;
      // A charge grows from 0.18 to 1.28 over its ticks (ticks 20, age 10 gives 0.73), and max(1,
      // …) avoids dividing by zero; a fireball keeps 1.55 × size.
      double radius = charge
          ? .18 + 1.1 * Math.clamp(age / Math.max(1, p.ticks()), 0, 1)
          : 1.55 * p.size();
      // 核芯写色和深度，火焰层只写色。
      CloverSalamanderRenderTypes.uniforms((float) now * .05f, 1, 0);
      Mesh core = new Mesh(buffers.getBuffer(CloverSalamanderRenderTypes.core()), matrix);
      core.sphere(at, radius * .72, radius * .72, radius * .72, 0xfffff2b5, 1, now);
      buffers.endBatch(CloverSalamanderRenderTypes.core());
      CloverSalamanderRenderTypes.uniforms((float) now * .05f, 1, 1);
      Mesh fire = new Mesh(buffers.getBuffer(CloverSalamanderRenderTypes.flame()), matrix);
      fire.sphere(at, radius, radius, radius, 0x90ff8b0a, 1, now);
      Vec3 direction = p.direction().normalize();
      if (!charge) {
        // Six tail blobs trail back along the flight direction up to 4.7 × size, shrinking
        // linearly to 0.05 at the end.
        for (int i = 1; i <= 6; i++) {
          double f = i / 6.;
          Vec3 tail = at.subtract(direction.scale(f * 4.7 * p.size()));
          double w = radius * (1 - f) * .8 + .05;
          fire.sphere(tail, w, w, w, 0x60ff6310, 1, now + i);
        }
        renderedFireballs++;
      } else renderedCharges++;
      // 11 spikes are spread the same way as the explosion blobs. Each runs from 0.8 × radius out
      // to about (1.2 ± 0.18) × radius, pulsing with time. A fireball's tips are pulled back by
      // half the radius so they sweep behind it.
      for (int i = 0; i < 11; i++) {
        double a = i * 2.3999632, y = 1 - 2 * (i + .5) / 11;
        double r = Math.sqrt(1 - y * y);
        Vec3 n = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        Vec3 start = at.add(n.scale(radius * .8));
        Vec3 tip = at.add(n.scale(radius * (1.2 + .18 * Math.sin(now * .3 + i)))).subtract(
            direction.scale(charge ? 0 : radius * .5));
        fire.spike(start, tip, radius * .15, 0xa0ffb82d, 1);
      }
      buffers.endBatch(CloverSalamanderRenderTypes.flame());
    }
    pose.popPose();
  }

  /**
   * Writes every shape as quads into one vertex consumer under a fixed matrix.
   */
  private record Mesh(VertexConsumer out, Matrix4f matrix) {
    /**
     * Alpha is the color's top byte scaled by alpha clamped to 0..1, e.g. 0x90 (144) × 0.5 = 72;
     * >>> keeps that byte unsigned.
     */
    void vertex(Vec3 p, int color, float alpha, float u, float v) {
      out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
          .setUv(u, v)
          .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
              (int) ((color >>> 24) * Math.clamp(alpha, 0, 1)));
    }

    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
      vertex(a, color, alpha, 0, 0);
      vertex(b, color, alpha, 1, 0);
      vertex(c, color, alpha, 1, 1);
      vertex(d, color, alpha, 0, 1);
    }

    /**
     * 10 bands from pole to pole by 20 steps around give 200 quads. Each corner is pushed out by
     * up to 7% by a wave that moves with time, so the surface ripples.
     */
    void sphere(Vec3 at, double rx, double ry, double rz, int color, float alpha, double time) {
      for (int j = 0; j < 10; j++) for (int i = 0; i < 20; i++) {
        Vec3[] v = new Vec3[4];
        int[][] corners = {{j, i}, {j + 1, i}, {j + 1, i + 1}, {j, i + 1}};
        for (int k = 0; k < 4; k++) {
          double a = corners[k][0] * Math.PI / 10, b = corners[k][1] * Math.PI / 10;
          double w = 1 + .07 * Math.sin(b * 4 + a * 3 - time * .25);
          v[k] = at.add(Math.sin(a) * Math.cos(b) * rx * w, Math.cos(a) * ry * w,
              Math.sin(a) * Math.sin(b) * rz * w);
        }
        quad(v[0], v[3], v[2], v[1], color, alpha);
      }
    }

    /**
     * 80 segments of π/40 make a full flat ring in the horizontal plane, between radius − width
     * and radius.
     */
    void ring(Vec3 at, double radius, double width, int color, float alpha) {
      for (int i = 0; i < 80; i++) {
        double a = i * Math.PI / 40, b = (i + 1) * Math.PI / 40;
        quad(at.add(Math.cos(a) * (radius - width), 0, Math.sin(a) * (radius - width)),
            at.add(Math.cos(a) * radius, 0, Math.sin(a) * radius),
            at.add(Math.cos(b) * radius, 0, Math.sin(b) * radius),
            at.add(Math.cos(b) * (radius - width), 0, Math.sin(b) * (radius - width)), color, alpha);
      }
    }

    /**
     * Eight quads each collapse two corners onto end, forming a cone from a circle around start.
     * When the axis is nearly vertical, its cross product with up is near zero (length² below
     * 0.01), so the x axis is used instead.
     */
    void spike(Vec3 start, Vec3 end, double radius, int color, float alpha) {
      Vec3 axis = end.subtract(start).normalize();
      Vec3 side = axis.cross(new Vec3(0, 1, 0));
      if (side.lengthSqr() < .01) side = new Vec3(1, 0, 0);
      side = side.normalize();
      Vec3 up = axis.cross(side);
      for (int i = 0; i < 8; i++) {
        double a = i * Math.PI / 4, b = (i + 1) * Math.PI / 4;
        Vec3 s1 = start.add(side.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
        Vec3 s2 = start.add(side.scale(Math.cos(b) * radius)).add(up.scale(Math.sin(b) * radius));
        quad(s1, s2, end, end, color, alpha);
      }
    }
  }

  private CloverSalamanderEffects() {}
}
