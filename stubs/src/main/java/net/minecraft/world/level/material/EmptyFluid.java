// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() { return true; }

    @Override
    protected float getExplosionResistance() { return 0.0F; }

    @Override
    public float getOwnHeight(FluidState state) { return 0.0F; }
}
