/*
 * Draws a second textured model over the entity while it is berserk and visible. On each render
 * call it copies the posed head, body and limbs of the parent model onto the overlay model. It
 * then resets the bone, bone2 and tail parts and adds their animation. The body and limbs are
 * drawn under the parent's Waist transform and the head under Waist2. All of these are scaled up
 * slightly so the overlay sits just outside the base mesh. The overlay model is baked once in the
 * constructor and reused on every call, so its parts carry state from one frame to the next.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.ixnetix.client.CloverDevilTailAnimator;
import net.ixnetix.client.CloverWingAnimator;
import net.ixnetix.client.model.Modelasta;
import net.ixnetix.client.model.Modelastaberserkform;
import net.ixnetix.entity.AstaDarkTriadEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CloverAstaBerserkLayer extends RenderLayer<AstaDarkTriadEntity, Modelasta<AstaDarkTriadEntity>> {
   private static final ResourceLocation TEXTURE =
      ResourceLocation.parse("ixnetix:textures/entities/berserkformtexture.png");
   /**
    * One baked instance is shared by every entity this layer draws, so render must overwrite or
    * reset each part it changes before using it.
    */
   private final Modelastaberserkform<AstaDarkTriadEntity> form;

   public CloverAstaBerserkLayer(RenderLayerParent<AstaDarkTriadEntity, Modelasta<AstaDarkTriadEntity>> parent, EntityRendererProvider.Context ctx) {
      super(parent);
      this.form = new Modelastaberserkform<>(ctx.bakeLayer(Modelastaberserkform.LAYER_LOCATION));
   }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffers, int light, AstaDarkTriadEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
      // With no berserk flag, or while invisible, nothing is drawn and the overlay parts are left
      // untouched.
      if (!entity.isBerserk() || entity.isInvisible()) return;
      Modelasta<AstaDarkTriadEntity> base = this.getParentModel();
      // Layers run after the parent model is posed for this frame, so copying its parts makes the
      // overlay follow the same walk and head animation.
      this.form.Head.copyFrom(base.Head);
      this.form.Body.copyFrom(base.Body);
      this.form.RightArm.copyFrom(base.RightArm);
      this.form.LeftArm.copyFrom(base.LeftArm);
      this.form.RightLeg.copyFrom(base.RightLeg);
      this.form.LeftLeg.copyFrom(base.LeftLeg);
      // These parts take += offsets below, so they are first returned to their baked pose;
      // otherwise the offsets would build up across frames.
      this.form.bone.resetPose();
      this.form.bone2.resetPose();
      this.form.tail.resetPose();
      this.form.tail2.resetPose();
      this.form.tail3.resetPose();
      // The sine has period 2π/0.25, about 25 ticks, and a swing of ±0.08 rad; bone2 gets the same
      // value negated, so the two move as mirror images.
      this.form.bone.zRot += Mth.sin(ageInTicks * 0.25F) * 0.08F;
      this.form.bone2.zRot -= Mth.sin(ageInTicks * 0.25F) * 0.08F;
      CloverDevilTailAnimator.apply(this.form.tail, ageInTicks);
      // This runs after Body has been copied from the base, so it works on the current frame's
      // pose.
      CloverWingAnimator.union(this.form.Body, entity, ageInTicks);
      VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
      pose.pushPose();
      // The overlay parts are not children of the base Waist, so its transform is pushed first to
      // place them where the base limbs are drawn.
      base.Waist.translateAndRotate(pose);
      for (ModelPart part : List.of(this.form.Body, this.form.RightArm, this.form.LeftArm, this.form.RightLeg, this.form.LeftLeg)) {
         // The 0.5% enlargement keeps the overlay surfaces just outside the base surfaces they
         // cover, and it is set again on every call.
         part.xScale = part.yScale = part.zScale = 1.005F;
         part.render(pose, consumer, light, OverlayTexture.NO_OVERLAY, -1);
      }
      pose.popPose();
      pose.pushPose();
      // The head is placed by Waist2 rather than Waist, which matches how the base head is
      // attached.
      base.Waist2.translateAndRotate(pose);
      this.form.Head.xScale = this.form.Head.yScale = this.form.Head.zScale = 1.005F;
      this.form.Head.render(pose, consumer, light, OverlayTexture.NO_OVERLAY, -1);
      pose.popPose();
   }
}
