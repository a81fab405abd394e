/*
 * Defines a glowing, non-flowing water-like fluid and two blocks, and queues them for
 * registration. The fluid type, the Still fluid and the Pool block reach each other only through
 * the deferred holders, so each link resolves when first used after registration rather than when
 * the class loads. Still acts as both its own source and flowing fluid and does nothing on tick.
 * Pool drops the liquid block's placement, neighbour and pickup reactions, so a placed pool stays
 * exactly as it was put.
 */
package net.ixnetix.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the dungeon water fluid type, fluid and blocks under the "ixnetix" namespace;
 * nothing exists until register is called.
 */
public final class DungeonWater {
    public static final DeferredRegister<FluidType> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES,
                    "ixnetix");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "ixnetix");
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("ixnetix");

    /**
     * Swimmable, can drown and puts out burning entities, but does not count for hydration and
     * glows at light level 15; a motion scale of 0 keeps the fluid from pushing entities, which
     * matches the zero flow vector of Still.
     */
    public static final DeferredHolder<FluidType, FluidType> TYPE =
            TYPES.register("dungeon_water", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.ixnetix.dungeon_water")
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .canHydrate(false)
                    .lightLevel(15)
                    .motionScale(0.0)));

    /**
     * The single Still instance built here serves as both the source and the flowing fluid.
     */
    public static final DeferredHolder<Fluid, Still> FLUID =
            FLUIDS.register("dungeon_water", Still::new);

    /**
     * FLUID.get() sits inside the supplier, so it is resolved only when the block registry builds
     * the Pool, not when this class loads.
     */
    public static final DeferredBlock<Pool> BLOCK =
            BLOCKS.register("dungeon_water", () -> new Pool(DungeonWater.FLUID.get()));
    /**
     * Shares the block register with the pool, so the same register call adds it.
     */
    public static final DeferredBlock<DungeonPortal> EXIT =
            BLOCKS.register("dungeon_exit", DungeonPortal::new);

    /**
     * Must be given the mod event bus once; each deferred register subscribes to it and creates
     * its entries when that registry's registration event fires.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        FLUIDS.register(bus);
        BLOCKS.register(bus);
    }

    // A still source that never flows, spreads or gets replaced.
    public static class Still extends WaterFluid.Source {
        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            // LEVEL is added because getFlowing returns this fluid, so lookups of a flowing state
            // set a LEVEL value on this fluid's states and need the property to exist.
            builder.add(new Property[]{LEVEL});
        }

        @Override
        public Fluid getSource() {
            // Returning this here and from getFlowing means there is no separate flowing variant.
            return this;
        }

        @Override
        public Fluid getFlowing() {
            return this;
        }

        @Override
        public boolean isSame(Fluid fluid) {
            // Identity only, so vanilla water and other water fluids are not treated as the same
            // fluid.
            return fluid == this;
        }

        @Override
        public FluidType getFluidType() {
            return TYPE.get();
        }

        @Override
        public Item getBucket() {
            // AIR means there is no bucket item for this fluid.
            return Items.AIR;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            // Every fluid state maps to the default Pool state, whatever its LEVEL and FALLING
            // values.
            return BLOCK.get().defaultBlockState();
        }

        /**
         * Empty, so no spreading, draining or source forming ever happens.
         */
        @Override
        public void tick(Level level, BlockPos pos, FluidState state) {
        }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            // Zero flow together with full height gives a flat surface that pushes nothing.
            return Vec3.ZERO;
        }

        @Override
        public float getOwnHeight(FluidState state) {
            return 1.0f;
        }

        @Override
        public boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid,
                                         Direction direction) {
            // No fluid may replace this one from any direction.
            return false;
        }

        @Override
        public ParticleOptions getDripParticle() {
            // No drip particle is supplied for blocks below.
            return null;
        }
    }

    // Unbreakable liquid block that ignores neighbour updates and cannot be bucketed.
    public static class Pool extends LiquidBlock {
        public Pool(FlowingFluid fluid) {
            // A destroy time of -1 makes the block unbreakable, the very high resistance stops
            // explosions from removing it, and noCollission lets entities pass through it as they
            // do through liquid.
            super(fluid, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .noCollission()
                    .strength(-1.0f, 3_600_000.0f)
                    .noLootTable()
                    .liquid()
                    .noOcclusion()
                    .lightLevel(state -> 15));
        }

        /**
         * Left empty, so placing the block schedules no fluid tick and runs no liquid-interaction
         * check.
         */
        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        }

        /**
         * Neighbour changes likewise trigger nothing.
         */
        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                       boolean moving) {
        }

        @Override
        protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                         LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            // Returns the state untouched, so shape updates never schedule a fluid tick.
            return state;
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            // Always the non-falling source state, whatever the block state holds, so every pool
            // block reads as a full source.
            return FLUID.get().getSource(false);
        }

        @Override
        public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state) {
            // Returns nothing and leaves the block in place, so a bucket cannot take it.
            return ItemStack.EMPTY;
        }
    }
}
