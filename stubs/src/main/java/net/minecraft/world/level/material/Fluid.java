// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

/** A kind of fluid; its states say how much there is and whether it falls. Fluids do not flow here. */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }
    public final FluidState defaultFluidState() { return defaultFluidState; }

    /**
     * These defaults fill methods that are abstract in the game's Fluid: no bucket, always
     * replaceable, no flow, resistance 100, air as its block, never a source, amount 0.
     */
    public Item getBucket() { return Items.AIR; }
    /**
     * The body is empty here and FlowingFluid adds no override, so no fluid ever spreads or
     * drains, unlike the game's flowing fluids.
     */
    public void tick(Level level, BlockPos pos, FluidState state) {
    }
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) { return true; }
    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.ZERO; }
    protected boolean isEmpty() { return false; }
    protected float getExplosionResistance() { return 100.0F; }
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) { return getOwnHeight(state); }
    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    public boolean isSource(FluidState state) { return false; }
    public int getAmount(FluidState state) { return 0; }
    public boolean isSame(Fluid fluid) { return fluid == this; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
    public ParticleOptions getDripParticle() { return null; }

    /** NeoForge: the fluid's type; the host's own fluids have none in the stand-in. */
    public FluidType getFluidType() { return null; }

    @Override
    public String toString() {
        var id = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
