/*
 * Draws the lifeblood scythe item from a face list stored as JSON instead of a baked model, and
 * registers itself as that item's custom renderer through NeoForge client extensions. The parsed
 * mesh lives in a static cache that the first render fills and every resource reload clears, so
 * the next render after a reload reads the file again. Each render first applies a transform
 * chosen by display context, then emits every face with a flat normal worked out from its first
 * three vertices.
 */
package net.ixnetix.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;

import net.ixnetix.init.CloverBloodItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverLifebloodScytheRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Cached mesh: faces, each a list of vertices, each vertex holding x, y, z in sixteenths of a
     * block followed by u, v in pixels of a 128-pixel texture. It is null until the first render
     * and again after each reload.
     */
    private static float[][][] mesh;
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/item/lifeblood_scythe.png");

    public CloverLifebloodScytheRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent e) {
        // The renderer is built on the first getCustomRenderer call, not at registration, so its
        // constructor reads the Minecraft dispatcher and entity models only then; later calls
        // reuse that one instance.
        e.registerItem(new IClientItemExtensions() {
            private CloverLifebloodScytheRenderer renderer;

            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new CloverLifebloodScytheRenderer();
                return renderer;
            }
        }, CloverBloodItems.LIFEBLOOD_SCYTHE.get());
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // The listener only drops the cache, and mesh() parses the file again on the next render.
        e.registerReloadListener((ResourceManagerReloadListener) r -> mesh = null);
    }

    /**
     * Parses the JSON with Gson straight into nested float arrays. An IOException, such as a
     * missing resource, is rethrown as IllegalStateException, which escapes renderByItem.
     */
    private static float[][][] mesh() {
        if (mesh == null) {
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                    .openAsReader(ResourceLocation.parse("ixnetix:meshes/lifeblood_scythe.json"))) {
                mesh = new Gson().fromJson(reader, float[][][].class);
            } catch (IOException ex) {
                throw new IllegalStateException("Missing Lifeblood Scythe mesh", ex);
            }
        }
        return mesh;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // Moves to the centre of the unit item space before any per-context scale or rotation is
        // applied.
        pose.translate(.5, .5, .5);
        if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.FIXED) {
            // Each call acts in the frame left by the one before it, so the final translate is in
            // scaled units: -1.8125 × 0.15 is about -0.27 blocks along the rotated X axis.
            pose.scale(.15F, .15F, .15F); pose.mulPose(Axis.YP.rotationDegrees(-12F)); pose.translate(-1.8125, -.46875, 0);
        } else if (context == ItemDisplayContext.GROUND) {
            pose.scale(.22F, .22F, .22F); pose.translate(-1.8125F, 2.4375F, 0F);
        } else if (context.firstPerson()) {
            pose.translate(.18, -.35, -.15);
            pose.mulPose(Axis.YP.rotationDegrees(75F));
            pose.mulPose(Axis.ZP.rotationDegrees(-8F));
            pose.scale(.25F, .25F, .25F);
        } else {
            // Third-person and other held poses.
            pose.mulPose(Axis.XP.rotationDegrees(90F));
            pose.mulPose(Axis.YP.rotationDegrees(90F));
            pose.mulPose(Axis.ZP.rotationDegrees(-12F));
            pose.scale(.55F, .55F, .55F);
        }
        // The no-cull type draws both sides of every face, so face winding does not hide anything.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (float[][] face : mesh()) {
            // Only the first three vertices set the normal, so every vertex of a face is treated
            // as lying in one plane.
            float[] a=face[0], b=face[1], c=face[2];
            // Normal is (b − a) × (c − a); for a = (0,0,0), b = (1,0,0), c = (0,1,0) it is
            // (0,0,1).
            Vector3f n=new Vector3f(b[0]-a[0],b[1]-a[1],b[2]-a[2]).cross(c[0]-a[0],c[1]-a[1],c[2]-a[2]);
            // Skips faces whose first three points are collinear or coincident, since normalizing
            // a zero-length vector would divide by about zero.
            if (n.lengthSquared()<1e-12) continue; n.normalize();
            // Dividing by 16 turns pixel units into blocks, and dividing by 128 turns texture
            // pixels into UV, so u = 64 becomes 0.5. Colour -1 sets every channel to full, and
            // setNormal(pose.last(), …) passes the normal through the current pose's normal
            // matrix.
            for (float[] v : face) out.addVertex(pose.last().pose(), v[0]/16F, v[1]/16F, v[2]/16F)
                    .setColor(-1).setUv(v[3]/128F, v[4]/128F).setOverlay(overlay).setLight(light)
                    .setNormal(pose.last(), n.x, n.y, n.z);
        }
        pose.popPose();
    }
}
