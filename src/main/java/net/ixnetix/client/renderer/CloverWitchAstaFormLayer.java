/*
 * Draws the black-form overlay model on top of the Asta model while the entity is in black form or
 * in combat action 9, during which the overlay grows in over 20 ticks. The layer draws nothing for
 * a berserk dark-triad Asta, a devil-union spade-raid Asta or an invisible entity. Each frame the
 * overlay's head, body and right arm copy the parent's pose, the wing, head armor and arm armor
 * are reset then scaled by an eased growth value, and the parts are drawn under the parent's Waist
 * and Waist2 transforms.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.client.model.Modelblackform;
import net.ixnetix.entity.AstaDarkTriadEntity;
import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.ixnetix.entity.AstaWitchForestEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CloverWitchAstaFormLayer<T extends AstaWitchForestEntity> extends RenderLayer<T, Modelasta<T>> {
   private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/blackasta.png");
   /**
    * Overlay model baked once from its own layer and reposed every frame.
    */
   private final Modelblackform<T> form;

   public CloverWitchAstaFormLayer(RenderLayerParent<T, Modelasta<T>> parent, EntityRendererProvider.Context context) {
      super(parent);
      this.form = new Modelblackform<>(context.bakeLayer(Modelblackform.LAYER_LOCATION));
   }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
      if (entity instanceof AstaDarkTriadEntity darkTriad && darkTriad.isBerserk())
         return;
      if (entity instanceof AstaSpadeRaidEntity raid && raid.isDevilUnion())
         return;
      boolean starting = entity.combatAction() == 9;
      // Since && binds before ||, this returns when the entity is neither in black form nor
      // starting, or whenever it is invisible.
      if (!entity.isBlackForm() && !starting || entity.isInvisible()) {
         return;
      }

      // During action 9, growth is actionTime plus the partial tick over 20, clamped to 0..1; for
      // actionTime 10 and partial 0.5 that gives 0.525, and the easing below turns it into about
      // 0.54. Outside action 9 growth is 1.
      float growth = starting ? Mth.clamp((entity.actionTime() + partial) / 20.0F, 0.0F, 1.0F) : 1.0F;
      // Smoothstep easing of the transformation progress.
      growth = growth * growth * (3.0F - 2.0F * growth);
      Modelasta<T> parent = this.getParentModel();
      this.form.bipedHead.copyFrom(parent.Head);
      this.form.bipedBody.copyFrom(parent.Body);
      this.form.bipedRightArm.copyFrom(parent.RightArm);
      // Resetting the pose before scaling and adding rotations keeps the per-frame offsets below
      // from piling up across frames.
      this.form.wing.resetPose();
      this.form.antimagic.resetPose();
      this.form.armorHead.resetPose();
      this.form.armorRightArm.resetPose();
      // The 0.01 floor keeps the parts from being scaled to exactly zero when growth is 0.
      this.form.wing.xScale = this.form.wing.yScale = this.form.wing.zScale = Math.max(0.01F, growth);
      this.form.armorHead.xScale = this.form.armorHead.yScale = this.form.armorHead.zScale = Math.max(0.01F, growth);
      this.form.armorRightArm.xScale = this.form.armorRightArm.yScale = this.form.armorRightArm.zScale = Math.max(0.01F, growth);
      // Action 10 with a negative meteoriteFinishTime counts as rushing, which speeds the wing
      // sway from 0.13 to 0.65 per age unit and widens it from 0.045 to 0.16 radians.
      boolean rushing = entity.combatAction() == 10 && entity.meteoriteFinishTime() < 0;
      this.form.wing.yRot += Mth.sin(age * (rushing ? 0.65F : 0.13F)) * (rushing ? 0.16F : 0.045F);
      // The wing starts tilted 1.2 radians at growth 0 and settles to its rest angle as growth
      // reaches 1.
      this.form.wing.zRot += (1.0F - growth) * 1.2F;
      this.form.antimagic.zRot += Mth.sin(age * 0.18F) * 0.03F;
      VertexConsumer vertex = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
      pose.pushPose();
      parent.Waist.translateAndRotate(pose);
      this.form.bipedBody.render(pose, vertex, light, OverlayTexture.NO_OVERLAY, -1);
      // The right arm overlay is skipped only for a dark-triad Asta that has a devil arm.
      if (!(entity instanceof AstaDarkTriadEntity darkTriad) || !darkTriad.hasDevilArm()) {
         this.form.bipedRightArm.render(pose, vertex, light, OverlayTexture.NO_OVERLAY, -1);
      }
      pose.popPose();
      pose.pushPose();
      // The head is drawn under Waist2 instead of Waist, so it follows that part's transform.
      parent.Waist2.translateAndRotate(pose);
      this.form.bipedHead.render(pose, vertex, light, OverlayTexture.NO_OVERLAY, -1);
      pose.popPose();
   }
}
