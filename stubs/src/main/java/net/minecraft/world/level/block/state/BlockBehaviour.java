// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; Block extends it and the mod's blocks override these. */
public abstract class BlockBehaviour {
    /**
     * Each state query in BlockStateBase goes to the owner block and its Properties, which are
     * read anew on every call; many of the game's answers come instead from a per-state cache and
     * the block's shape.
     */
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    protected abstract MapCodec<? extends Block> codec();

    public float getExplosionResistance() { return explosionResistance; }

    /** The loot table "namespace:blocks/path" of the block, or null when it has none. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(asBlock());
        // For a block made with noLootTable the game gives the key of its empty built-in loot
        // table; this stub gives null instead.
        if (properties.noLootTable || id == null) return null;
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id.withPrefix("blocks/"));
    }
    protected Block asBlock() { return (Block) this; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** How much of the block a tick of mining breaks: the player's dig speed (PlayerEvent.BreakSpeed may change it) over the hardness, slower without the right tool. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        // The game has no zero-hardness branch and simply divides, so hardness 0 means infinite
        // progress there and 1 here; with hardness 1.5, dig speed 1 and the right tool, both give
        // 1 / 1.5 / 30, about 0.022 per tick.
        if (hardness == 0.0F) return 1.0F;
        float speed = player.getDigSpeed(state, pos);
        if (speed <= 0.0F) return 0.0F;
        return speed / hardness / (player.hasCorrectToolForDrops(state) ? 30.0F : 100.0F);
    }

    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    /**
     * The game lets skylight through when the shape is not a full cube and the block holds no
     * fluid; this stub asks only whether the block can occlude.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return !state.canOcclude(); }
    /**
     * The game gives the level's maximum light for a solid-render state and otherwise 0 or 1 by
     * skylight; this stub gives only 15 or 0.
     */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return state.canOcclude() ? 15 : 0; }
    /**
     * The game also refuses replacement when the placing player holds this block's own item; this
     * stub looks only at the flag.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable; }

    /** The settings a block is made with. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean liquid;
        boolean replaceable;
        boolean requiresCorrectToolForDrops;
        boolean noLootTable;
        boolean isRandomlyTicking;
        boolean ignitedByLava;
        boolean forceSolidOn;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        SoundType soundType = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * The game's default conductor test is whether the collision shape is a full cube, not
         * canOcclude.
         */
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.canOcclude();

        private Properties() {
        }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            Properties o = block.properties;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.liquid = o.liquid;
            p.replaceable = o.replaceable;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.noLootTable = o.noLootTable;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.ignitedByLava = o.ignitedByLava;
            p.forceSolidOn = o.forceSolidOn;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.jumpFactor = o.jumpFactor;
            p.soundType = o.soundType;
            p.mapColor = o.mapColor;
            p.pushReaction = o.pushReaction;
            p.lightEmission = o.lightEmission;
            p.isRedstoneConductor = o.isRedstoneConductor;
            return p;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties friction(float friction) { this.friction = friction; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }
        public Properties isRedstoneConductor(StatePredicate predicate) { this.isRedstoneConductor = predicate; return this; }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** The values of a block state and what it asks its block. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values,
                                 StateDefinition<Block, BlockState> definition) {
            super(owner, values, definition);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }
        public boolean is(Holder<Block> block) { return block.value() == owner; }
        public boolean is(HolderSet<Block> blocks) { return blocks.stream().anyMatch(h -> h.value() == owner); }
        public boolean isAir() { return owner.properties.isAir; }
        public boolean liquid() { return owner.properties.liquid; }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public PushReaction getPistonPushReaction() { return owner.properties.pushReaction; }
        public SoundType getSoundType() { return owner.getSoundType(asState()); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public boolean isSolid() {
            // Unless solidity is forced, the game judges it from the collision shape's size; this
            // stub counts any colliding block that is neither air nor liquid.
            return owner.properties.forceSolidOn || owner.hasCollision && !isAir() && !liquid();
        }

        public boolean blocksMotion() { return isSolid(); }

        /** Opaque and a full cube: nothing behind it shows. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(asState(), level, pos, context); }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            // One box must span the whole cube here; the game compares the whole shape with a full
            // block, so boxes that fill it only together pass there but fail here.
            return getCollisionShape(level, pos).toAabbs().stream()
                    .anyMatch(b -> b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1);
        }

        /** Whether the collision shape covers the whole of the given face. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            // As above, one box must cover the face alone, while the game tests the support shape
            // as a whole.
            for (AABB b : getCollisionShape(level, pos).toAabbs()) {
                boolean covers = switch (face.getAxis()) {
                    case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1 && (face == Direction.EAST ? b.maxX >= 1 : b.minX <= 0);
                    case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1 && (face == Direction.UP ? b.maxY >= 1 : b.minY <= 0);
                    case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1 && (face == Direction.SOUTH ? b.maxZ >= 1 : b.minZ <= 0);
                };
                if (covers) return true;
            }
            return false;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }
        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(asState(), level, pos, oldState, movedByPiston); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(asState(), level, pos, newState, movedByPiston); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, block, fromPos, movedByPiston);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, asState(), type) : null;
        }

        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return owner.canEntityDestroy(asState(), level, pos, entity); }
        /**
         * The game offsets some blocks, such as grass and flowers, by a position-derived amount;
         * this stub never does.
         */
        public Vec3 getOffset(BlockGetter level, BlockPos pos) { return Vec3.ZERO; }
        public long getSeed(BlockPos pos) { return Mth.getSeed(pos); }
    }
}
