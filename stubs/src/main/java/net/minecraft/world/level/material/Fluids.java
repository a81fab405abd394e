// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid WATER = register("water", new WaterFluid.Source());
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new LavaFluid.Flowing());
    public static final FlowingFluid LAVA = register("lava", new LavaFluid.Source());

    static {
        // These tags are filled in code when the class loads; in the game they come from data-pack
        // tag files bound on reload.
        BuiltInRegistries.FLUID.addToTag(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.addToTag(FluidTags.WATER, FLOWING_WATER);
        BuiltInRegistries.FLUID.addToTag(FluidTags.LAVA, LAVA);
        BuiltInRegistries.FLUID.addToTag(FluidTags.LAVA, FLOWING_LAVA);
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
