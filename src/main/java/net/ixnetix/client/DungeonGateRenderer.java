/*
 * Draws an animated swirl on a gate block entity whenever Anchor.showsPortal reports the portal as
 * shown. The swirl is a grid of flat coloured quads, 32 columns by 56 rows. The grid spans three
 * blocks wide and five tall, from one block left of the gate block and one block above it. Each
 * cell's colour comes from a formula of its position and the game time. Gates on the Z axis get
 * the same grid turned a quarter turn about the block centre, and the GRAVITO state swaps the red
 * and green channels.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.dungeon.DungeonGateBlocks;
import net.ixnetix.dungeon.DungeonGateBlocks.Anchor;
import net.ixnetix.dungeon.DungeonGateBlocks.GateEntity;
import net.ixnetix.dungeon.DungeonPortal;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class DungeonGateRenderer implements BlockEntityRenderer<GateEntity> {
    public DungeonGateRenderer(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor ignores its context, so the constructor reference can serve directly as
        // the renderer provider.
        event.registerBlockEntityRenderer((BlockEntityType) DungeonGateBlocks.ENTITY.get(), DungeonGateRenderer::new);
    }

    @Override
    public boolean shouldRenderOffScreen(GateEntity entity) {
        // The quads reach well past the gate block's own bounds, so the portal keeps drawing when
        // the block itself is out of view.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    @Override
    public void render(GateEntity gate, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // No level means there is no game time to animate with.
        if (gate.getLevel() == null || !Anchor.showsPortal(gate.getBlockState(), gate.getLevel())) {
            return;
        }
        pose.pushPose();
        // Translating to the block centre, rotating, then translating back pivots the grid about
        // the block's vertical centre line instead of its corner.
        if (gate.getBlockState().getValue(DungeonPortal.AXIS) == Direction.Axis.Z) {
            pose.translate(0.5D, 0.0D, 0.5D);
            pose.mulPose(Axis.YP.rotationDegrees(90.0F));
            pose.translate(-0.5D, 0.0D, -0.5D);
        }
        // Adding the partial tick gives smooth motion between ticks; 0.035 per tick sets the
        // animation speed.
        double time = (gate.getLevel().getGameTime() + partial) * 0.035D;
        VertexConsumer v = buffers.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = pose.last().pose();
        boolean gravito = gate.getBlockState().getValue(Anchor.GRAVITO);
        int columns = 32;
        int rows = 56;
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                // Each column is 3/32 = 0.09375 blocks wide, so x runs from -1 to 2; each row is
                // 5/56 (about 0.089), so y runs from 1 to 6.
                float x0 = -1.0F + x * 3.0F / columns;
                float x1 = x0 + 3.0F / columns;
                float y0 = 1.0F + y * 5.0F / rows;
                float y1 = y0 + 5.0F / rows;
                // Rotating spiral arms, a bright rim and faint rings, in coordinates centred on the portal.
                double nx = (x + 0.5D) / 16.0D - 1.0D;
                // Dividing by half the column and row counts maps cell centres into (-1, 1); x = 0
                // gives -0.96875 and y = 55 gives about 0.982.
                double ny = (y + 0.5D) / 28.0D - 1.0D;
                double r = Math.sqrt(nx * nx + ny * ny);
                double angle = Math.atan2(ny, nx);
                // Raising the 0..1 sine to the 10th power leaves thin peaks, which form three arms
                // from angle * 3; r * 19 twists them into a spiral and time turns them.
                double arm = Math.pow(0.5D + 0.5D * Math.sin(angle * 3.0D + r * 19.0D + time * 2.0D), 10.0D);
                // The larger of |nx| and |ny| is 1 on the grid's square border, and the 12th power
                // keeps this term near zero except close to that border; 0.9 gives about 0.28.
                double rim = Math.pow(Math.max(Math.abs(nx), Math.abs(ny)), 12.0D);
                float intensity = (float) (arm * 0.65D * (0.35D + Math.min(1.0D, r))
                        + 0.22D * rim
                        + 0.08D * (0.5D + 0.5D * Math.sin(r * 40.0D + time * 4.0D)));
                // Intensity can pass 1, up to about 1.13 at a bright rim cell; high would then
                // reach about 272, so only it needs the 255 clamp, while mid tops out near 170.
                int low = (int) (5.0F + 35.0F * intensity);
                int mid = (int) (12.0F + 140.0F * intensity);
                int high = Math.min(255, (int) (35.0F + 210.0F * intensity));
                // With GRAVITO set, red takes the mid value and the colour leans violet; otherwise
                // green does and the colour leans cyan.
                int red = gravito ? mid : low;
                int green = gravito ? low : mid;
                // Each cell is emitted at two depths 0.26 apart inside the block, giving the
                // portal a front and a back layer.
                for (float z : new float[]{0.37F, 0.63F}) {
                    v.addVertex(matrix, x0, y0, z).setColor(red, green, high, 255);
                    v.addVertex(matrix, x0, y1, z).setColor(red, green, high, 255);
                    v.addVertex(matrix, x1, y1, z).setColor(red, green, high, 255);
                    v.addVertex(matrix, x1, y0, z).setColor(red, green, high, 255);
                }
            }
        }
        pose.popPose();
    }
}
