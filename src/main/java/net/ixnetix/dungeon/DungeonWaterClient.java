/*
 * Client-only setup for how the dungeon water looks: it gives the fluid type its texture and tint,
 * then puts the fluid and the exit block in the translucent render layer. Both handlers listen on
 * the mod bus, and the class is loaded only on the client distribution.
 */
package net.ixnetix.dungeon;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidType;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DungeonWaterClient {
    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return ResourceLocation.fromNamespaceAndPath("ixnetix", "block/dungeon_water");
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                // Reuses the still texture, since Still never forms a flowing state.
                return getStillTexture();
            }

            @Override
            public int getTintColor() {
                // ARGB: alpha 0xE6 is 230 of 255, about 90% opaque, and the white RGB leaves the
                // texture colours unchanged.
                return 0xE6FFFFFF;
            }
        }, new FluidType[]{DungeonWater.TYPE.get()});
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork moves the render-layer calls onto the main thread, because client setup runs
        // in parallel across mods.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer((Fluid) DungeonWater.FLUID.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) DungeonWater.EXIT.get(), RenderType.translucent());
        });
    }
}
