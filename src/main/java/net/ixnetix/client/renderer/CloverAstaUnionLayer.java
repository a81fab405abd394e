/*
 * Draws the devil union model over a spade raid entity while isDevilUnion is set and the entity is
 * visible. On each call it copies the posed head, body and limbs of the parent model onto the
 * overlay. It then resets the wings and tail parts, flaps the wings and animates the tail. Body
 * and limbs are drawn under the Waist transform and the head under Waist2. During true union the
 * overlay is drawn at full brightness regardless of the world light.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.ixnetix.client.CloverDevilTailAnimator;
import net.ixnetix.client.model.Modelasta;
import net.ixnetix.client.model.Modeldevilunionasta;
import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CloverAstaUnionLayer<T extends AstaSpadeRaidEntity> extends RenderLayer<T, Modelasta<T>> {
   private static final ResourceLocation TEXTURE =
      ResourceLocation.parse("ixnetix:textures/entities/devilunion.png");
   /**
    * One baked instance is shared across entities, so each render call resets or overwrites the
    * parts it changes.
    */
   private final Modeldevilunionasta<T> form;

   public CloverAstaUnionLayer(RenderLayerParent<T, Modelasta<T>> parent, EntityRendererProvider.Context ctx) {
      super(parent); this.form = new Modeldevilunionasta<>(ctx.bakeLayer(Modeldevilunionasta.LAYER_LOCATION));
   }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffers, int light, T asta, float swing, float amount, float partial, float age, float yaw, float pitch) {
      if (!asta.isDevilUnion() || asta.isInvisible()) return;
      Modelasta<T> base = this.getParentModel();
      this.form.bipedHead.copyFrom(base.Head); this.form.bipedBody.copyFrom(base.Body);
      this.form.bipedRightArm.copyFrom(base.RightArm); this.form.bipedLeftArm.copyFrom(base.LeftArm);
      this.form.bipedRightLeg.copyFrom(base.RightLeg); this.form.bipedLeftLeg.copyFrom(base.LeftLeg);
      // The wings and tail take relative changes below, so they are first put back to their baked
      // pose to stop the offsets from building up across frames.
      this.form.rightwing.resetPose(); this.form.leftwing.resetPose();
      this.form.tail.resetPose(); this.form.tail2.resetPose(); this.form.tail3.resetPose();
      // On the ground the flap swings ±0.05 rad with a period of about 48 ticks. In the air it
      // swings ±0.16 rad with a period of about 16 ticks.
      float flap = Mth.sin(age * (asta.onGround() ? 0.13F : 0.40F)) * (asta.onGround() ? 0.05F : 0.16F);
      // The left wing gets the negated value, so the wings flap as a mirrored pair.
      this.form.rightwing.yRot += flap; this.form.leftwing.yRot -= flap;
      CloverDevilTailAnimator.apply(this.form.tail, age);
      // The armour body part is switched on every call, so the overlay always includes it.
      this.form.armorBody.visible = true;
      VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
      // 0xF000F0 packs the maximum block and sky light, so in true union the overlay ignores
      // darkness.
      int overlayLight = asta.isTrueUnion() ? 0xF000F0 : light;
      pose.pushPose(); base.Waist.translateAndRotate(pose);
      // The head is left out of this list because it needs the Waist2 transform, which is applied
      // below.
      for (ModelPart part : List.of(this.form.bipedBody, this.form.bipedRightArm, this.form.bipedLeftArm, this.form.bipedRightLeg, this.form.bipedLeftLeg)) {
         part.render(pose, consumer, overlayLight, OverlayTexture.NO_OVERLAY, -1);
      }
      pose.popPose();
      pose.pushPose(); base.Waist2.translateAndRotate(pose);
      this.form.bipedHead.render(pose, consumer, overlayLight, OverlayTexture.NO_OVERLAY, -1);
      pose.popPose();
   }
}
