/*
 * Draws a wall's panel pattern as triangle fans with a custom shader, then a brief flash of spokes
 * from the seed panel, then crack strips on damaged panels. draw() does nothing until the shader
 * is registered. Vertex color carries three values packed by pack(), and UV carries depth and
 * position within a panel for the shader. Panels that are not intact or have not begun growing are
 * skipped.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverSanctuaryPattern;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/** Per-vertex shader drawing for Shangri-La. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT,
    bus = EventBusSubscriber.Bus.MOD)
public final class CloverSanctuaryMesh {
  private static ShaderInstance shader;

  @SubscribeEvent
  public static void shaders(RegisterShadersEvent event) throws IOException {
    event.registerShader(
        new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.parse("ixnetix:shangrila_bloom"),
            DefaultVertexFormat.POSITION_TEX_COLOR),
        s -> shader = s);
  }

  private static final RenderType GLASS =
      RenderType.create(
          "shangrila_bloom", DefaultVertexFormat.POSITION_TEX_COLOR,
          VertexFormat.Mode.TRIANGLES, 65536, false, false,
          RenderType.CompositeState.builder()
              .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
              .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
              .setCullState(RenderStateShard.NO_CULL)
              .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
              .createCompositeState(false));

  static void draw(
      MultiBufferSource.BufferSource buffers, Matrix4f matrix, double age, double hit,
      CloverKingdom.Wall wall) {
    int tier = wall.info.tier();
    boolean plane = wall.info.plane();
    if (shader == null) return;
    CloverSanctuaryPattern pattern = CloverSanctuaryPattern.get(plane, tier);
    // The flash starts 9 ticks in, rising over 2 ticks and falling from flashAge 6 to 10, so age
    // 12 gives 1 and age 17 gives 0.5. glass ramps from 0 to 1 over the 16 ticks after formed +
    // 10.
    double flashAge = age - 9;
    double flash = Math.clamp(flashAge / 2, 0, 1) * Math.clamp((10 - flashAge) / 4, 0, 1);
    double glass = Math.clamp((age - pattern.formed - 10) / 16, 0, 1);
    shader.safeGetUniform("Clock").set((float) age);
    VertexConsumer out = buffers.getBuffer(GLASS);
    for (var p : pattern.panels) {
      double growth = p.growth(age);
      if (growth <= 0 || !wall.intact(p.id())) continue;
      boolean seed = p == pattern.seed;
      double seam = seed ? Math.clamp(flashAge / 2, 0, 1) : 1;
      // Non-seed panels start bright and dim to zero by start + 9 (age start + 6 gives 0.5); a
      // larger hit value wins.
      double bright = seed ? flash : Math.clamp((p.start() + 9 - age) / 6, 0, 1);
      int color = pack(glass, seam, Math.max(hit, bright));
      // A growing seed shrinks its corners toward the center instead of fading, so its alpha stays
      // 255.
      int front = seed ? 255 : (int) Math.round(growth * 255);
      // Each edge forms a triangle with the center; U holds the depth and V is 0 at the center and
      // 1 at corners.
      for (int i = 0; i < p.corners().size(); i++) {
        int j = (i + 1) % p.corners().size();
        Vec3 a = p.corners().get(i), b = p.corners().get(j);
        if (seed && growth < 1) {
          a = p.center().lerp(a, growth);
          b = p.center().lerp(b, growth);
        }
        vertex(out, matrix, p.center(), (float) p.centerDepth(), 0, color, front);
        vertex(out, matrix, a, p.cornerDepths().get(i), 1, color, front);
        vertex(out, matrix, b, p.cornerDepths().get(j), 1, color, front);
      }
    }
    if (flash > 0 && wall.intact(pattern.seed.id()))
      spokes(out, matrix, pattern.seed, plane, flashAge, flash, tier);
    buffers.endBatch(GLASS);
    // Cracks need integrity data and are drawn as position-color quads in a separate batch.
    if (wall.info.integrity().length == 0) return;
    RenderType lines = RenderType.debugQuads();
    VertexConsumer cracks = buffers.getBuffer(lines);
    for (var p : pattern.panels) {
      int health = wall.health(p.id());
      // Health 0 and 15 get no cracks; lower health gives more branches, 1 at health 12 to 14 and
      // 4 at health 1 to 3.
      if (health == 0 || health == 15 || p.growth(age) <= 0) continue;
      for (int branch = 0; branch < 1 + (15 - health) / 4; branch++) {
        int corner = (p.id() + branch * 2) % p.corners().size();
        Vec3 a = p.corners().get(corner), b = p.corners().get((corner + 1) % p.corners().size());
        Vec3 normal = a.subtract(p.center()).cross(b.subtract(p.center())).normalize();
        Vec3 tip = a.lerp(b, 0.3), bend = p.center().lerp(a.lerp(b, 0.62), 0.48);
        crack(cracks, matrix, p.center(), bend, normal);
        crack(cracks, matrix, bend, tip, normal);
      }
    }
    buffers.endBatch(lines);
  }

  /** Draws a thin crack strip from a to b on both sides of the panel. */
  private static void crack(
      VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 normal) {
    // The strip is 0.05 wide and is drawn twice, 0.009 off each side along the normal, so it shows
    // from both sides.
    Vec3 width = b.subtract(a).cross(normal).normalize().scale(.025);
    for (double offset : new double[] {-.009, .009}) {
      Vec3 n = normal.scale(offset);
      for (Vec3 v :
          new Vec3[] {a.add(width), b.add(width), b.subtract(width), a.subtract(width)}) {
        out.addVertex(matrix, (float) (v.x + n.x), (float) (v.y + n.y), (float) (v.z + n.z))
            .setColor(250, 214, 255, 238);
      }
    }
  }

  private static void spokes(
      VertexConsumer out, Matrix4f matrix, CloverSanctuaryPattern.Panel seed, boolean plane,
      double t, double intensity, int tier) {
    // A flat wall uses the z axis as its normal; otherwise the direction to the seed center is
    // used.
    Vec3 n = plane ? new Vec3(0, 0, 1) : seed.center().normalize();
    // Spokes reach full length in 2.5 ticks; tier 2 gives 8 + 2.2 = 10.2.
    double length = (8 + tier * 1.1) * Math.clamp(t / 2.5, 0, 1);
    for (Vec3 corner : seed.corners()) {
      Vec3 delta = corner.subtract(seed.center());
      // The corner offset is projected onto the panel plane so each ray runs outward within it.
      Vec3 ray = delta.subtract(n.scale(delta.dot(n))).normalize();
      Vec3 side = n.cross(ray).scale(.19 + .055 * intensity);
      Vec3 tip = corner.add(ray.scale(length));
      int color = pack(intensity, Math.clamp((t - 5) / 4, 0, 1), 1);
      Vec3 a = corner.subtract(side), b = corner.add(side);
      Vec3 c = tip.add(side.scale(.22)), d = tip.subtract(side.scale(.22));
      // Two triangles per spoke, narrowing to 22% width at the tip; U is −2 at the base and −1 at
      // the tip.
      vertex(out, matrix, a, -2, -1, color, 255);
      vertex(out, matrix, b, -2, 1, color, 255);
      vertex(out, matrix, c, -1, 1, color, 255);
      vertex(out, matrix, a, -2, -1, color, 255);
      vertex(out, matrix, c, -1, 1, color, 255);
      vertex(out, matrix, d, -1, -1, color, 255);
    }
  }

  /**
   * Inputs from 0 to 1 map to 0..255 per channel, e.g. 0.5 gives 127.
   */
  private static int pack(double r, double g, double b) {
    return ((int) (255 * r) << 16) | ((int) (255 * g) << 8) | (int) (255 * b);
  }

  private static void vertex(
      VertexConsumer out, Matrix4f matrix, Vec3 v, float u, float t, int rgb, int front) {
    out.addVertex(matrix, (float) v.x, (float) v.y, (float) v.z)
        .setUv(u, t).setColor(rgb >> 16, (rgb >> 8) & 255, rgb & 255, front);
  }

  private CloverSanctuaryMesh() {}
}
