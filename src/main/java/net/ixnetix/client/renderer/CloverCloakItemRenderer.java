/*
 * Renders every SquadCloakItem stack through a single lazily created renderer. Each stack is drawn
 * as the shared CloverCloakMesh with the texture returned by that stack's cloak item. On every
 * call, the mesh bounds are measured under the same rotation used for drawing, and the mesh is
 * then scaled and centred so its largest extent fills 0.88 of the unit item cube. Any other item
 * is ignored.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverCloakMesh;
import net.ixnetix.item.SquadCloakItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Shared item renderer for all squad cloak variants. */
public final class CloverCloakItemRenderer extends BlockEntityWithoutLevelRenderer {
   /**
    * This is created on the first call to get, and every later call returns the same object.
    */
   private static CloverCloakItemRenderer instance;

   private CloverCloakItemRenderer() {
      // Both the block entity dispatcher and the entity models are read from the running client,
      // so the renderer can only be built once the client instance exists.
      super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
   }

   public static CloverCloakItemRenderer get() {
      if (instance == null) instance = new CloverCloakItemRenderer();
      return instance;
   }

   /**
    * Measuring and drawing both use this rotation, so the bounds match what ends up on screen.
    */
   private static void orient(PoseStack pose) {
      pose.mulPose(Axis.XP.rotationDegrees(180.0F));
      pose.mulPose(Axis.YP.rotationDegrees(-25.0F));
      pose.mulPose(Axis.XP.rotationDegrees(-12.0F));
   }

   @Override
   public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
      if (!(stack.getItem() instanceof SquadCloakItem cloak)) return;
      CloverCloakMesh mesh = CloverCloakMesh.get();
      PoseStack measure = new PoseStack();
      orient(measure);
      Vector3f[] bounds = mesh.bounds(measure.last().pose());
      // Both the centre and the size are taken in rotated space, because the bounds were read
      // through the matrix from orient.
      Vector3f center = new Vector3f(bounds[0]).add(bounds[1]).mul(0.5F);
      Vector3f size = new Vector3f(bounds[1]).sub(bounds[0]);
      // For example, a largest extent of 1.1 gives a scale of 0.8. The 0.01 floor stops a flat or
      // empty mesh from dividing by zero and caps the scale at 88.
      float scale = 0.88F / Math.max(0.01F, Math.max(size.x, Math.max(size.y, size.z)));

      // The steps apply to vertices in reverse order: orient first, then move the rotated centre
      // to the origin, then scale, then move to the middle of the cube at 0.5.
      pose.pushPose();
      pose.translate(0.5D, 0.5D, 0.5D);
      pose.scale(scale, scale, scale);
      pose.translate(-center.x, -center.y, -center.z);
      orient(pose);
      // The foil buffer adds the enchantment glint when the stack has foil.
      VertexConsumer consumer = ItemRenderer.getFoilBufferDirect(buffers, RenderType.entityCutoutNoCull(cloak.texture()), false, stack.hasFoil());
      mesh.render(pose, consumer, light, overlay, -1);
      pose.popPose();
   }
}
