/*
 * Draws a separate arm mesh over the right arm while the entity has the devil arm, is not berserk
 * and is visible. The arm part is baked once from the right_arm child of the CloverDevilArmModel
 * layer. On each call it copies the base RightArm pose and is scaled up slightly. It is then drawn
 * under the Waist transform with the DevilArmItem texture.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverDevilArmModel;
import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaDarkTriadEntity;
import net.ixnetix.item.DevilArmItem;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class CloverAstaDevilArmLayer extends RenderLayer<AstaDarkTriadEntity, Modelasta<AstaDarkTriadEntity>> {
   private final ModelPart arm;

   public CloverAstaDevilArmLayer(RenderLayerParent<AstaDarkTriadEntity, Modelasta<AstaDarkTriadEntity>> parent) {
      super(parent);
      // This is baked when the layer is built and reused for every entity, so its pose and scale
      // are set again on each render call.
      this.arm = CloverDevilArmModel.layer().bakeRoot().getChild("right_arm");
   }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffers, int light, AstaDarkTriadEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
      // A berserk entity gets no devil arm here, so this arm is never drawn on the same frame as
      // the berserk overlay.
      if (!entity.hasDevilArm() || entity.isBerserk() || entity.isInvisible()) return;
      Modelasta<AstaDarkTriadEntity> base = this.getParentModel();
      this.arm.copyFrom(base.RightArm);
      // At 1.5% larger than the base arm, the mesh encloses the base arm's surfaces instead of
      // overlapping them.
      this.arm.xScale = this.arm.yScale = this.arm.zScale = 1.015F;
      pose.pushPose();
      // RightArm is copied in local terms, so the Waist transform has to be pushed to put the arm
      // where the base arm is drawn.
      base.Waist.translateAndRotate(pose);
      this.arm.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(DevilArmItem.TEXTURE)), light, OverlayTexture.NO_OVERLAY, -1);
      pose.popPose();
   }
}
