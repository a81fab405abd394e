/*
 * Draws the item stack in each filled socket of the monument tablet as a flattened item model.
 * Socket positions and a scale factor come from the block entity, and each stone is turned to
 * match the block's FACING property. The render box is widened so stones placed beyond the block's
 * own cell still draw.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.block.TreeOfLifeMonumentBlock;
import net.ixnetix.block.entity.TreeOfLifeMonumentBlockEntity;
import net.ixnetix.init.CloverStatueBlocks;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TreeOfLifeMonumentRenderer implements BlockEntityRenderer<TreeOfLifeMonumentBlockEntity> {
    private final ItemRenderer items;

    public TreeOfLifeMonumentRenderer(BlockEntityRendererProvider.Context context) {
        // The item renderer is fetched once and reused for every frame.
        items = context.getItemRenderer();
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(CloverStatueBlocks.MONUMENT.get(), TreeOfLifeMonumentRenderer::new);
    }

    @Override
    public AABB getRenderBoundingBox(TreeOfLifeMonumentBlockEntity tablet) {
        // Widened one block on each horizontal side and extended two blocks up to cover the
        // sockets.
        return new AABB(tablet.getBlockPos()).inflate(1, 0, 1).expandTowards(0, 2, 0);
    }

    @Override
    public void render(TreeOfLifeMonumentBlockEntity tablet, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Direction facing = tablet.getBlockState().getValue(TreeOfLifeMonumentBlock.FACING);
        for (int i = 0; i < TreeOfLifeMonumentBlockEntity.SOCKETS; i++) {
            ItemStack stone = tablet.stone(i);
            if (stone.isEmpty()) continue;
            pose.pushPose();
            Vec3 socket = tablet.socket(i);
            pose.translate(socket.x, socket.y, socket.z);
            // Negative yaw of the facing, so stones turn with the block.
            pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            float size = (float) (0.31D * tablet.scale());
            // Depth is squashed to 60 %, e.g. a tablet scale of 1 gives 0.31 across and 0.186
            // deep.
            pose.scale(size, size, size * 0.6F);
            // The socket index is passed as the seed, so each socket renders with its own seed.
            items.renderStatic(stone, ItemDisplayContext.NONE, light, overlay, pose, buffers, tablet.getLevel(), i);
            pose.popPose();
        }
    }
}
