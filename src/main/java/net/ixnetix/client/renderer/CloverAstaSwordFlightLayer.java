/*
 * Renders a Demon Slayer item at a fixed offset and angle in the entity's render space while
 * combat action 22 is active and the entity is visible. The transform ignores the model parts, so
 * the sword does not follow the limbs. In black form the stack is swapped for the one returned by
 * CloverAstaSwordItemModelEvents.blackVisualStack.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverAstaSwordItemModelEvents;
import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaDarkTriadEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Demon Slayer appears only during combat action 22, not at rest. */
public final class CloverAstaSwordFlightLayer<T extends AstaDarkTriadEntity> extends RenderLayer<T, Modelasta<T>> {
   private final ItemRenderer items;

   public CloverAstaSwordFlightLayer(RenderLayerParent<T, Modelasta<T>> parent, EntityRendererProvider.Context ctx) {
      super(parent);
      this.items = ctx.getItemRenderer();
   }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffers, int light, T asta, float limbSwing, float amount, float partialTicks, float age, float headYaw, float headPitch) {
      if (asta.combatAction() != 22 || asta.isInvisible()) {
         return;
      }

      // A new stack is built on every call, so nothing about the item is kept between frames.
      ItemStack sword = new ItemStack(IxnetixModItems.DEMON_SLAYER.get());
      if (asta.isBlackForm()) {
         sword = CloverAstaSwordItemModelEvents.blackVisualStack(sword);
      }

      pose.pushPose();
      // This lifts the sword 1.51 along y, then turns it 90° about x and then 90° about y.
      pose.translate(0.0D, 1.51D, 0.0D);
      pose.mulPose(Axis.XP.rotationDegrees(90.0F));
      pose.mulPose(Axis.YP.rotationDegrees(90.0F));
      // This comes after the rotations, so the 0.42 shift runs along the rotated y axis and slides
      // the sword along its own length rather than straight up.
      pose.translate(0.0D, -0.42D, 0.0D);
      // With ItemDisplayContext.NONE, no display transform from the item model is applied, so the
      // pose above alone sets the placement. The entity id is passed as the seed.
      this.items.renderStatic(sword, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, pose, buffers, asta.level(), asta.getId());
      pose.popPose();
   }
}
