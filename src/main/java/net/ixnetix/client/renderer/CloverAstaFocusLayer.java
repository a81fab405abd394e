/*
 * Draws two separate effects made of flat coloured quads, with no model or texture. During true
 * union, a spike made of four faces is drawn in head space after applying the Waist2 and then the
 * Head transforms. While combat action 28 is in its first 18 ticks, or during true union, three
 * rotating jagged rings are drawn in right-arm space with the lightning render type. Every face
 * goes through quad, which writes four positioned and coloured vertices to the given consumer.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Matrix4f;

/** Head spike in true union and lightning rings around the right arm while charging or in true union. */
public final class CloverAstaFocusLayer<T extends AstaSpadeRaidEntity> extends RenderLayer<T, Modelasta<T>> {
   public CloverAstaFocusLayer(RenderLayerParent<T, Modelasta<T>> parent) { super(parent); }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffers, int light, T asta, float swing, float amount, float partial, float age, float yaw, float pitch) {
      if (asta.isInvisible()) return;
      Modelasta<T> model = this.getParentModel();
      VertexConsumer fill = buffers.getBuffer(RenderType.debugFilledBox());

      if (asta.isTrueUnion()) {
         pose.pushPose();
         model.Waist2.translateAndRotate(pose); model.Head.translateAndRotate(pose);
         Matrix4f matrix = pose.last().pose();
         // These are head-local coordinates for the centre of the spike's base; in model space
         // smaller y is higher.
         float y = -0.48F, z = -0.24F;
         // Each pass spans a quarter turn of a circle with radius 0.065 around the base centre.
         // The last two vertices are the same tip point, 0.36 higher at y -0.84 and z -0.285, so
         // each quad collapses into a triangle and the four together form a pointed cone.
         for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0D, b = (i + 1) * Math.PI / 2.0D;
            quad(fill, matrix, (float)Math.cos(a) * 0.065F, y, z + (float)Math.sin(a) * 0.065F,
                 (float)Math.cos(b) * 0.065F, y, z + (float)Math.sin(b) * 0.065F,
                 0F, y - 0.36F, z - 0.045F, 0F, y - 0.36F, z - 0.045F, 0xFF10040A);
         }
         pose.popPose();
      }

      // Charging covers only ticks 0 to 17 of action 28.
      boolean charging = asta.combatAction() == 28 && asta.actionTime() < 18;
      // This return comes after the spike, so true union still gets the spike when it is not
      // charging, and it also gets the rings.
      if (!charging && !asta.isTrueUnion()) return;
      VertexConsumer lines = buffers.getBuffer(RenderType.lightning());
      pose.pushPose();
      model.Waist.translateAndRotate(pose);
      model.RightArm.translateAndRotate(pose);
      // The ring centre is moved 0.1 along the arm's local x, off the arm's pivot.
      pose.translate(-0.10D, 0.0D, 0.0D);
      // While charging, power ramps from 0 to 1 over ten ticks. For example, actionTime 4 with
      // partial 0.5 gives 0.45, and ticks 10 to 17 clamp to 1. True union without charging uses a
      // fixed 0.65.
      float power = charging ? Math.min(1.0F, (asta.actionTime() + partial) / 10.0F) : 0.65F;
      // There are three rings of twelve 30° segments, so each ring is a closed loop.
      for (int ring = 0; ring < 3; ring++) for (int i = 0; i < 12; i++) {
         // The whole ring turns 0.12 rad per tick, and each ring is offset by a further radian so
         // its segment joints do not line up with the other rings.
         double a = i * Math.PI / 6.0D + age * 0.12D + ring;
         double b = (i + 1) * Math.PI / 6.0D + age * 0.12D + ring;
         // With power 1, the radius is 0.34 for ring 0 and 0.41 for ring 2, and the rings sit at y
         // 0.18, 0.42 and 0.66, spaced down the arm.
         float radius = 0.28F + ring * 0.035F + power * 0.06F, y = 0.18F + ring * 0.24F;
         float x1 = (float)Math.cos(a) * radius, z1 = (float)Math.sin(a) * radius;
         float x2 = (float)Math.cos(b) * radius, z2 = (float)Math.sin(b) * radius;
         // Because of floor(age/2), the offset only changes every two ticks, which makes the
         // jitter step rather than slide. Only the start vertex of each segment is offset, by up
         // to ±0.055, which kinks the band.
         float jag = (float)Math.sin(i * 2.7D + Math.floor(age / 2.0F)) * 0.055F;
         // This is the outer band, 0.044 thick.
         quad(lines, pose.last().pose(), x1, y + jag - 0.022F, z1, x2, y - 0.022F, z2, x2, y + 0.022F, z2, x1, y + jag + 0.022F, z1, 0xFFEE183D);
         // A thinner core, 0.018 thick and drawn in a second colour, is pushed out 2% in z only,
         // so it is not coplanar with the outer band.
         quad(lines, pose.last().pose(), x1, y + jag - 0.009F, z1 * 1.02F, x2, y - 0.009F, z2 * 1.02F, x2, y + 0.009F, z2 * 1.02F, x1, y + jag + 0.009F, z1 * 1.02F, 0xFFFFBCC4);
      }
      pose.popPose();
   }

   /**
    * Only position and colour are written, in the order a, b, c, d, with the same colour on all
    * four vertices.
    */
   private static void quad(VertexConsumer consumer, Matrix4f matrix, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int color) {
      consumer.addVertex(matrix, ax, ay, az).setColor(color); consumer.addVertex(matrix, bx, by, bz).setColor(color);
      consumer.addVertex(matrix, cx, cy, cz).setColor(color); consumer.addVertex(matrix, dx, dy, dz).setColor(color);
   }
}
