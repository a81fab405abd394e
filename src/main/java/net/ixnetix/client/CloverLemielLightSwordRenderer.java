/*
 * Renders the Lemiel light sword item as two standalone baked models, a hilt and a blade, with the
 * blade stretched along its length to animate it. models registers both models with the model
 * loader, and register attaches this renderer to the sword item through a client extension.
 * renderByItem reads the stack's "Expires" tick from its custom data and, outside the GUI, grows
 * the blade over the first 5 ticks and shrinks it over the last 7. It then hands the stretch
 * factor to draw, which shares one glowing render type for both parts.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.init.CloverGravityItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverLemielLightSwordRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Package-private and static, so any other code in this package that calls draw uses this same
     * render type.
     */
    static final RenderType MATERIAL = CloverRenderTypes.bodyGlow(InventoryMenu.BLOCK_ATLAS);
    private static final ModelResourceLocation HILT = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("ixnetix", "custom/patry_light_sword_hilt"));
    private static final ModelResourceLocation BLADE = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("ixnetix", "custom/patry_light_sword"));

    /**
     * The two models are not tied to any item model, so they must be registered here for getModel
     * to find them at render time.
     */
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(HILT);
        event.register(BLADE);
    }

    /**
     * Both parts are drawn with a fixed packed light value, so the light passed to renderByItem
     * has no effect on the sword.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, ItemStack stack, int overlay, float bladeExtension) {
        var client = Minecraft.getInstance();
        var vertices = buffers.getBuffer(MATERIAL);
        client.getItemRenderer().renderModelLists(client.getModelManager().getModel(HILT), stack, 15728880, overlay, pose, vertices);
        pose.pushPose();
        // stretch the blade from its base at the hilt
        pose.translate(0.0, 0.6575, 0.0);
        // Translating up, scaling on Y, then translating back scales about the plane y = 0.6575,
        // so the blade's base stays at the hilt while its tip moves.
        pose.scale(1.0F, bladeExtension, 1.0F);
        pose.translate(0.0, -0.6575, 0.0);
        client.getItemRenderer().renderModelLists(client.getModelManager().getModel(BLADE), stack, 15728880, overlay, pose, vertices);
        pose.popPose();
    }

    private CloverLemielLightSwordRenderer(Minecraft minecraft) {
        super(minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built lazily on the first request, not at event time, and then reused by this
                // extension instance.
                return renderer == null ? renderer = new CloverLemielLightSwordRenderer(Minecraft.getInstance()) : renderer;
            }
        }, CloverGravityItems.LEMIEL_LIGHT_SWORD.get());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        if (context == ItemDisplayContext.GUI) pose.translate(0.0, -0.51, 0.0);
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack with no "Expires" key reads as 0, so remaining goes negative and the blade is
        // drawn at full length. With no level loaded, remaining is 240, which in a non-GUI context
        // gives the shortest blade.
        var remaining = level == null ? 240.0 : data.getLong("Expires") - level.getGameTime() - minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        var animated = context != ItemDisplayContext.GUI && remaining > 0.0;
        // Growth over the first 5 ticks of a 240-tick span: remaining 237.5 gives (240 - 237.5) /
        // 5 = 0.5. The 0.07 floor keeps a stub of blade visible.
        var extension = animated ? (float) Math.clamp((240.0 - remaining) / 5.0, 0.07, 1.0) : 1.0F;
        // Shrinking over the last 7 ticks: remaining 3.5 gives 1.0 × 0.5 = 0.5.
        if (animated && remaining < 7.0) extension *= (float) Math.clamp(remaining / 7.0, 0.07, 1.0);
        draw(pose, buffers, stack, overlay, extension);
        pose.popPose();
    }
}
