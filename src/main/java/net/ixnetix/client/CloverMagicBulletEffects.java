/*
 * Renders magic bullet shots that arrive as CloverMagicBulletPayload packets. update keeps the
 * latest packet per id together with the game tick it arrived; phase 2 removes it, and logout or a
 * level change empties the map. At the AFTER_LEVEL stage renderSharedGroup expires entries by
 * phase, then draws the selected shots in two passes. The first pass uses the magicBullet type:
 * phase 4 becomes layered beams, phase 1 an expanding ring, and other phases blade, shell or
 * spindle shapes built from tube and vertex. After that batch is flushed, the second pass draws
 * valtos rounds as camera-facing quads in VALTOS_ROUND.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverMagicBulletPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid="ixnetix", value=Dist.CLIENT)
public final class CloverMagicBulletEffects {
   /**
    * One entry per shot id. Each new packet replaces the old entry and restarts its expiry clock.
    */
   private static final Map<UUID, CloverMagicBulletEffects.State> STATES = new HashMap<>();
   private static ClientLevel level;
   /**
    * Incremented for every non-ring, non-beam shot visited each frame, including valtos rounds
    * drawn in the second pass. Nothing in this class resets it.
    */
   public static int renderedBolts;
   /**
    * Incremented once per phase 4 beam each frame and never reset here.
    */
   public static int renderedBeams;

   public static void update(CloverMagicBulletPayload packet) {
      ClientLevel world = Minecraft.getInstance().level;
      if (world != null) {
         if (world != level) {
            STATES.clear();
            level = world;
         }

         if (packet.phase() == 2) {
            STATES.remove(packet.id());
         } else {
            STATES.put(packet.id(), new CloverMagicBulletEffects.State(packet, world.getGameTime()));
         }
      }
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      STATES.clear();
      level = null;
   }

   @SubscribeEvent
   public static void render(RenderLevelStageEvent event) {
      CloverSharedInk.groups(() -> renderSharedGroup(event));
   }

   private static void renderSharedGroup(RenderLevelStageEvent event) {
      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
         Minecraft mc = Minecraft.getInstance();
         // On a level change, this frame only resets the map and draws nothing; drawing resumes on
         // the next frame.
         if (mc.level == null || mc.level != level) {
            STATES.clear();
            level = mc.level;
         } else {
            double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Lifetimes in ticks are 5 for phase 1, 6 for phase 4 and 12 for any other phase. The
            // ring and beam fades below reach zero at exactly 5 and 6.
            STATES.values().removeIf(s -> now - s.received > (s.packet.phase() == 1 ? 5 : (s.packet.phase() == 4 ? 6 : 12)));
            if (!STATES.isEmpty()) {
               PoseStack pose = event.getPoseStack();
               pose.pushPose();
               pose.mulPose(event.getModelViewMatrix());
               // bindWrite(false) binds the main target without resetting the viewport.
               mc.getMainRenderTarget().bindWrite(false);
               RenderType type = CloverRenderTypes.magicBullet();
               MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
               VertexConsumer out = buffers.getBuffer(type);
               Matrix4f matrix = pose.last().pose();
               Vec3 camera = event.getCamera().getPosition();
               // A shot is selected when CloverSharedInk.ink marks its id, or when it is a phase 4
               // beam of colour 0x191919, the same value the second pass reads as ink.
               Iterable<CloverMagicBulletEffects.State> visible = CloverSharedInk.selected(
                  STATES.values(), s -> CloverSharedInk.select(CloverSharedInk.ink(s.packet.id()) || s.packet.phase() == 4 && s.packet.color() == 0x191919)
               );

               for (CloverMagicBulletEffects.State state : visible) {
                  CloverMagicBulletPayload p = state.packet;
                  double elapsed = Math.max(0.0, now - state.received);
                  // Output is clamped to 1 to 11.25 before the square root, so size ranges from 1
                  // to about 3.35; an output of 4 gives size 2.
                  double size = Math.sqrt(Math.clamp(p.output(), 1.0, 11.25));
                  if (p.phase() == 4) {
                     double fade = Math.max(0.0, 1.0 - elapsed / 6.0);
                     Vec3 end = p.position().add(p.velocity());

                     // Layers are drawn widest and faintest first. For size 2 the widths are 0.21,
                     // 0.14 and 0.07 with alpha 35, 100 and 230 times fade, and only the innermost
                     // is brightened.
                     for (int layer = 3; layer >= 1; layer--) {
                        double width = 0.035 * size * layer;
                        tube(
                           out, matrix, camera, p.position(), end, width, width, layer == 1 ? brighten(p.color()) : p.color(), (int)((layer == 1 ? 230 : (layer == 2 ? 100 : 35)) * fade)
                        );
                     }

                     renderedBeams++;
                  } else {
                     Vec3 dir = p.velocity().normalize();
                     // Only phase 0 moves along its velocity, by at most one tick's travel. Other
                     // phases stay at the packet position.
                     Vec3 center = p.position().add(p.phase() == 0 ? p.velocity().scale(Math.min(1.0, elapsed)) : Vec3.ZERO);
                     // When dir is nearly vertical the helper axis switches to X, because crossing
                     // with Y would give an almost zero side vector.
                     Vec3 side = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
                     Vec3 up = dir.cross(side).normalize();
                     if (p.phase() == 1) {
                        // The ring starts at 0.08*size and widens by 0.12*size per tick, while
                        // alpha falls from 190 to 0 over the 5-tick lifetime. Twelve chords of 30
                        // degrees each close the circle.
                        double radius = (0.08 + elapsed * 0.12) * size;
                        int alpha = (int)(190.0 * Math.max(0.0, 1.0 - elapsed / 5.0));

                        for (int i = 0; i < 12; i++) {
                           double a = i * 3.141592653589793 / 6.0;
                           double b = (i + 1) * 3.141592653589793 / 6.0;
                           Vec3 one = center.add(side.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
                           Vec3 two = center.add(side.scale(Math.cos(b) * radius)).add(up.scale(Math.sin(b) * radius));
                           tube(out, matrix, camera, one, two, 0.025, 0.012, p.color(), alpha);
                        }

                        // A white cone 0.4 long along dir, tapering from half the ring radius down
                        // to a point.
                        tube(out, matrix, camera, center.subtract(dir.scale(0.2)), center.add(dir.scale(0.2)), radius * 0.5, 0.001, 16777215, alpha);
                     } else {
                        // The count comes before the valtos check, so valtos rounds skipped here
                        // are still counted.
                        renderedBolts++;
                        // Valtos rounds are drawn in the second pass with their own render type
                        if (p.valtosRound()) {
                           continue;
                        }

                        if (p.carlBlade()) {
                           // Each of the four belt edges adds a quad through tip, a, heel and b,
                           // giving a blade 0.89 long that is pointed at both ends. It is wider
                           // across side (0.16) than up (0.05), and unlike the other shapes it
                           // ignores size.
                           Vec3 tip = center.add(dir.scale(0.55));
                           Vec3 heel = center.subtract(dir.scale(0.34));
                           Vec3[] belt = new Vec3[]{
                              center.add(side.scale(0.16)), center.add(up.scale(0.05)), center.subtract(side.scale(0.16)), center.subtract(up.scale(0.05))
                           };

                           for (int i = 0; i < 4; i++) {
                              int color = i % 2 == 0 ? brighten(p.color()) : p.color();
                              Vec3 a = belt[i].subtract(camera);
                              Vec3 b = belt[(i + 1) % 4].subtract(camera);
                              vertex(out, matrix, tip.subtract(camera), color, 248);
                              vertex(out, matrix, a, color, 248);
                              vertex(out, matrix, heel.subtract(camera), color, 248);
                              vertex(out, matrix, b, color, 248);
                           }
                        } else if (p.curseShell()) {
                           for (int layer = 2; layer >= 1; layer--) {
                              // Draws two nested spheres: an outer one of 0.31 that is faint and
                              // an inner one of 0.22 that is bright. Each sphere is eight frustum
                              // bands; a band at angle a sits r*cos(a) along dir with radius
                              // r*sin(a), so together they trace the surface from front to back.
                              double r = layer == 1 ? 0.22 : 0.31;

                              for (int band = 0; band < 8; band++) {
                                 double a = band * 3.141592653589793 / 8.0;
                                 double b = (band + 1) * 3.141592653589793 / 8.0;
                                 tube(
                                    out,
                                    matrix,
                                    camera,
                                    center.add(dir.scale(r * Math.cos(a))),
                                    center.add(dir.scale(r * Math.cos(b))),
                                    r * Math.sin(a),
                                    r * Math.sin(b),
                                    layer == 1 ? brighten(p.color()) : p.color(),
                                    layer == 1 ? 245 : 80
                                 );
                              }
                           }
                        } else {
                           // The spindle is a long cone from the tail 1.5*size behind to the
                           // widest point, then a short cone to the tip 0.25*size ahead. Each of
                           // the three layers is 0.085*size wider than the one inside it.
                           Vec3 tail = center.subtract(dir.scale(1.5 * size));
                           Vec3 widest = center.subtract(dir.scale(0.28 * size));
                           Vec3 tip = center.add(dir.scale(0.25 * size));

                           for (int layer = 3; layer >= 1; layer--) {
                              double r = 0.085 * layer * size;
                              int alpha = layer == 1 ? 235 : (layer == 2 ? 110 : 35);
                              int color = layer == 1 ? brighten(p.color()) : p.color();
                              tube(out, matrix, camera, tail, widest, 0.002, r, color, alpha);
                              tube(out, matrix, camera, widest, tip, r, 0.002, color, alpha);
                           }

                           // Two wisps, half a turn apart, trail the bolt in ten segments each.
                           // Along the tail they thin out and fade from alpha 150 to 42.
                           for (int curl = 0; curl < 2; curl++) {
                              for (int j = 0; j < 10; j++) {
                                 Vec3 a = wisp(center, dir, side, up, now, curl, j / 10.0, size);
                                 Vec3 b = wisp(center, dir, side, up, now, curl, (j + 1) / 10.0, size);
                                 tube(out, matrix, camera, a, b, 0.024 * size * (1.0 - j / 11.0), 0.018 * size * (1.0 - j / 11.0), p.color(), 150 - j * 12);
                              }
                           }
                        }
                     }
                  }
               }

               // The first batch must be flushed before the second render type is requested from
               // the same buffer source.
               buffers.endBatch(type);
               RenderType violetType = CloverRenderTypes.VALTOS_ROUND;
               VertexConsumer violet = buffers.getBuffer(violetType);

               for (CloverMagicBulletEffects.State state : visible) {
                  CloverMagicBulletPayload shot = state.packet;
                  if (shot.valtosRound() && (shot.phase() == 0 || shot.phase() == 3)) {
                     // Phase 0 gets the same one-tick lead as in the first pass; phase 3 stays
                     // where it is.
                     double lead = shot.phase() == 0 ? Math.clamp(now - state.received, 0.0, 1.0) : 0.0;
                     Vec3 center = shot.position().add(shot.velocity().scale(lead)).subtract(camera);
                     Vec3 sight = center.normalize();
                     Vec3 travel = shot.velocity().normalize();
                     // across is the part of travel perpendicular to the line of sight. Its
                     // length, profile, is 0 when the round flies straight toward or away from the
                     // camera and 1 when it crosses the view.
                     Vec3 across = travel.subtract(sight.scale(travel.dot(sight)));
                     double profile = across.length();
                     // When travel and sight nearly line up, across has no usable direction, so
                     // the camera's left vector orients the quad instead.
                     Vec3 forward = profile > 0.001 ? across.scale(1.0 / profile) : new Vec3(event.getCamera().getLeftVector());
                     Vec3 vertical = forward.cross(sight).normalize();
                     // Flipping keeps the quad's v axis pointing up on screen, so it never renders
                     // upside down relative to the camera.
                     if (vertical.dot(new Vec3(event.getCamera().getUpVector())) < 0.0) {
                        vertical = vertical.reverse();
                     }

                     double size = Math.sqrt(Math.clamp(shot.output(), 1.0, 11.25));
                     // The quad reaches size in each direction from its center, so each side is
                     // 2*size long.
                     Vec3 x = forward.scale(size);
                     Vec3 y = vertical.scale(size);
                     // The vertex colour carries shader inputs: view angle, animation time and ink flag
                     int angle = (int)Math.round(255.0 * profile);
                     // time cycles through 0 to 255 at five steps per tick and wraps every 51.2
                     // ticks. The id's low byte offsets each round so rounds do not pulse in step.
                     int time = (int)((now * 5.0 + (shot.id().getLeastSignificantBits() & 255L)) % 256.0);
                     // ink is 255 for colour 0x191919 (bits above the colour are masked off) or
                     // while shared ink is active, and 0 otherwise.
                     int ink = (shot.color() & 16777215) == 0x191919 || CloverSharedInk.active() ? 255 : 0;

                     for (int corner = 0; corner < 4; corner++) {
                        // The corners run (0,0), (1,0), (1,1), (0,1), going once around the quad.
                        int u = corner == 1 || corner == 2 ? 1 : 0;
                        int v = corner >= 2 ? 1 : 0;
                        Vec3 point = center.add(x.scale(2 * u - 1)).add(y.scale(2 * v - 1));
                        violet.addVertex(matrix, (float)point.x, (float)point.y, (float)point.z).setUv(u, v).setColor(angle, time, ink, 255);
                     }
                  }
               }

               buffers.endBatch(violetType);
               pose.popPose();
            }
         }
      }
   }

   private static Vec3 wisp(Vec3 c, Vec3 d, Vec3 side, Vec3 up, double time, int curl, double t, double size) {
      // The wisp spirals around the trail: time spins it, curl 1 adds half a turn, and t twists it
      // 4.5 radians along its length.
      double angle = time * 0.36 + curl * Math.PI + t * 4.5;
      // The radius bulges in the middle, 0.12*size at both ends and 0.33*size at t=0.5. The point
      // itself lies t*1.7*size behind the center.
      double radius = (0.12 + Math.sin(t * Math.PI) * 0.21) * size;
      return c.subtract(d.scale(t * 1.7 * size)).add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
   }

   /**
    * Moves each channel a fifth of the way toward 255; for example 100 becomes 131 and 0 becomes
    * 51. Bits above the 24 colour bits are dropped.
    */
   private static int brighten(int rgb) {
      return (((rgb >> 16 & 0xFF) * 4 + 255) / 5 << 16) | (((rgb >> 8 & 0xFF) * 4 + 255) / 5 << 8) | (((rgb & 0xFF) * 4 + 255) / 5);
   }

   /**
    * Draws an eight-sided open frustum from a with radius ra to b with radius rb, as eight quads.
    * A radius of zero collapses that end to a point.
    */
   private static void tube(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b, double ra, double rb, int color, int alpha) {
      Vec3 direction = b.subtract(a).normalize();
      // If a and b coincide, their difference normalizes to a zero vector, which this test rejects
      // so nothing is drawn.
      if (direction.lengthSqr() >= 0.001) {
         Vec3 side = direction.cross(Math.abs(direction.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
         // side and direction are perpendicular unit vectors, so up is already unit length.
         Vec3 up = direction.cross(side);

         for (int i = 0; i < 8; i++) {
            double one = i * 3.141592653589793 / 4.0;
            double two = (i + 1) * 3.141592653589793 / 4.0;
            Vec3 n = side.scale(Math.cos(one)).add(up.scale(Math.sin(one)));
            Vec3 m = side.scale(Math.cos(two)).add(up.scale(Math.sin(two)));
            vertex(out, matrix, a.add(n.scale(ra)).subtract(camera), color, alpha);
            vertex(out, matrix, b.add(n.scale(rb)).subtract(camera), color, alpha);
            vertex(out, matrix, b.add(m.scale(rb)).subtract(camera), color, alpha);
            vertex(out, matrix, a.add(m.scale(ra)).subtract(camera), color, alpha);
         }
      }
   }

   /**
    * Alpha is passed separately, and any bits above the RGB channels of color are ignored.
    */
   private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, int color, int alpha) {
      out.addVertex(matrix, (float)p.x, (float)p.y, (float)p.z).setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, alpha);
   }

   /**
    * received is the game tick when the packet arrived. It is the base for expiry and for elapsed.
    */
   private record State(CloverMagicBulletPayload packet, long received) {
   }
}
