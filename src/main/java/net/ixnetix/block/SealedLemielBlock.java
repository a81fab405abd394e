/*
 * Models a three-block statue whose lower part, middle and crown are stacked states of one block,
 * kept together through updateShape and canSurvive. Item and empty-hand interactions on any part
 * are routed down by statueAt to the block entity on the base part, which receives magic stones;
 * when the lower part is replaced by a different block, dropStones releases them. hasRoomToAwaken
 * and leavePedestal let the statue collapse into a single pedestal state, the only state players
 * can mine. Other parts give zero mining progress, and the static break-event handler cancels
 * their breaking for players outside creative mode.
 */
package net.ixnetix.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.ixnetix.block.entity.SealedLemielBlockEntity;
import net.ixnetix.init.CloverStatueBlocks;
import net.ixnetix.progression.CloverMagicStoneData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Lemiel sealed as a statue: a three-block-tall multiblock of lower part, middle and crown. The lower part's
 * {@link SealedLemielBlockEntity} takes the inserted magic stones and drops them when the statue is removed.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class SealedLemielBlock extends Block implements EntityBlock {
    public static final MapCodec<SealedLemielBlock> CODEC = simpleCodec(SealedLemielBlock::new);
    /** Feet offset above the lower part's base, in block units. */
    public static final double FEET_OFFSET = 3.5D / 16.0D;

    /**
     * height is the offset above the base part, so pos.below(height) finds the base from any part;
     * UPPER is an alternative to MIDDLE at the same offset. The ordinal order indexes
     * SHAPES_BY_FACING, so reordering the constants mismatches the shapes.
     */
    enum Part implements StringRepresentable {
        LOWER("lower", 0), MIDDLE("middle", 1), CROWN("crown", 2),
        UPPER("upper", 1), PEDESTAL("pedestal", 0);

        private final String serializedName;
        private final int height;
        Part(String serializedName, int height) {
            this.serializedName = serializedName;
            this.height = height;
        }
        @Override public String getSerializedName() { return serializedName; }
    }

    static final EnumProperty<Part> HALF = EnumProperty.create("half", Part.class);
    private static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Spans -1 to 17 pixels on x, so the torso sticks one pixel out past both side faces of its
     * block.
     */
    private static final VoxelShape TORSO = box(-1, 0, 5, 17, 11.5, 13);
    /**
     * Its top at 3.5 pixels matches FEET_OFFSET, 3.5 / 16 = 0.21875 blocks.
     */
    private static final VoxelShape PEDESTAL = box(0.5, 0, 0.5, 15.5, 3.5, 15.5);
    /**
     * First index is the Part ordinal (lower, middle, crown, upper, pedestal), second is
     * Direction.get2DDataValue. The upper shape rises to 21.7 pixels, into the block above it.
     */
    private static final VoxelShape[][] SHAPES_BY_FACING = {
            rotations(Shapes.or(PEDESTAL, box(3.5, 3.5, 5.5, 12.5, 16, 13), box(-0.75, 15.5, 6, 16.75, 16, 10))),
            rotations(Shapes.or(TORSO, box(4, 11.5, 4, 12, 16, 12))),
            rotations(box(4, 0, 4, 12, 5.7, 12)),
            rotations(Shapes.or(TORSO, box(4, 11.5, 4, 12, 21.7, 12))),
            rotations(PEDESTAL),
    };

    /**
     * Hardness -1 marks the block as unbreakable; getDestroyProgress overrides this only for the
     * pedestal.
     */
    public SealedLemielBlock() {
        this(BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(-1F, 3600000)
                .pushReaction(PushReaction.BLOCK)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .noOcclusion());
    }

    private SealedLemielBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, Part.LOWER));
    }

    @Override
    public MapCodec<SealedLemielBlock> codec() {
        return CODEC;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.ixnetix.sealed_lemiel", 11)
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos worldPos, BlockState state) {
        // Only base states carry a block entity; middle, crown and upper return null, so
        // interactions on them must be resolved through statueAt.
        Part part = state.getValue(HALF);
        return part == Part.LOWER || part == Part.PEDESTAL ? new SealedLemielBlockEntity(worldPos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only a lower part on the server ticks, so the pedestal never ticks and the ServerLevel
        // cast below cannot meet a client level.
        if (level.isClientSide || state.getValue(HALF) != Part.LOWER
                || type != CloverStatueBlocks.ENTITY.get()) {
            return null;
        }
        return (tickLevel, pos, tickState, entity) -> ((SealedLemielBlockEntity) entity).tick((ServerLevel) tickLevel);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // A negative index means the held item is not a magic stone, and the pedestal accepts no
        // stones, so both cases fall back to default handling.
        int index = CloverMagicStoneData.stoneIndex(stack.getItem());
        if (index < 0 || isAwakenedPedestal(state)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; the insert happens solely on the server.
        if (!level.isClientSide && statueAt(level, pos, state) instanceof SealedLemielBlockEntity statue) {
            statue.insert(player, stack, index);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Requires both hands empty, not just the hand that triggered the interaction.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide && statueAt(level, pos, state) instanceof SealedLemielBlockEntity statue) {
            statue.useEmptyHand(player, isAwakenedPedestal(state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private BlockEntity statueAt(Level level, BlockPos pos, BlockState state) {
        // Steps down by the part's height to the base, e.g. a crown at y 66 resolves to the lower
        // part at y 64. If the base has lost its block entity, a new one is created and attached,
        // so callers get null only when the base is not a lower part or pedestal.
        BlockPos basePos = pos.below(state.getValue(HALF).height);
        BlockState baseState = level.getBlockState(basePos);
        if (!isPart(baseState, Part.LOWER) && !isPart(baseState, Part.PEDESTAL)) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(basePos);
        if (entity == null) {
            entity = newBlockEntity(basePos, baseState);
            level.setBlockEntity(entity);
        }
        return entity;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The newState.is(this) test keeps stones when leavePedestal swaps the lower part for the
        // pedestal, and a pedestal never drops stones here.
        if (!newState.is(this) && !isAwakenedPedestal(state) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof SealedLemielBlockEntity statue) {
            statue.dropStones();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Whether this state is the pedestal left behind after the statue awakened. */
    public static boolean isAwakenedPedestal(BlockState state) {
        return state.getValue(HALF) == Part.PEDESTAL;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (!isAwakenedPedestal(state)) {
            return 0.0F;
        }
        // Follows the usual per-tick progress formula with a hardness of 3.5: at dig speed 1
        // without the correct tool, 1 / 3.5 / 100 ≈ 0.00286 per tick, about 350 ticks; with it, 1
        // / 3.5 / 30, about 105 ticks.
        return player.getDigSpeed(state, pos) / 3.5F
                / (player.hasCorrectToolForDrops(state, player.level(), pos) ? 30.0F : 100.0F);
    }

    /** Non-creative players cannot break the Tree of Life monument or the sealed statue; the pedestal stays breakable. */
    @SubscribeEvent
    public static void protectSeals(BlockEvent.BreakEvent event) {
        if (event.getPlayer().isCreative()) {
            return;
        }
        BlockState state = event.getState();
        // && binds tighter than ||, so the pedestal exception applies only to this block, never to
        // the monument.
        if (state.getBlock() instanceof TreeOfLifeMonumentBlock
                || state.getBlock() instanceof SealedLemielBlock && !isAwakenedPedestal(state)) {
            event.setCanceled(true);
        }
    }

    /** True if the crown sits in place, or if an upper part has no colliding block above it. */
    public boolean hasRoomToAwaken(ServerLevel level, BlockPos lowerPos) {
        // With a middle part, room means the crown is present. With an upper part, whose shape
        // reaches into the block above, it means that block has an empty collision shape. Any
        // other block above gives false.
        BlockState middle = level.getBlockState(lowerPos.above());
        if (isPart(middle, Part.MIDDLE)) {
            return isPart(level.getBlockState(lowerPos.above(2)), Part.CROWN);
        }
        if (!isPart(middle, Part.UPPER)) {
            return false;
        }
        BlockPos uprightPos = lowerPos.above(2);
        return level.getBlockState(uprightPos).getCollisionShape(level, uprightPos).isEmpty();
    }

    /** Turns the lower part into the pedestal and removes the statue parts above it. */
    public boolean leavePedestal(ServerLevel level, BlockPos lowerPos, BlockState lowerState) {
        // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so the parts above are not collapsed
        // by their canSurvive check as the base changes. If setBlock fails, nothing above is
        // touched and false is returned.
        if (!level.setBlock(lowerPos, lowerState.setValue(HALF, Part.PEDESTAL), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE)) {
            return false;
        }
        // The crown goes first. Removing it can already turn a middle part into air through the
        // middle's updateShape, so the part above the base is read again before it is removed.
        if (isPart(level.getBlockState(lowerPos.above(2)), Part.CROWN)) {
            level.removeBlock(lowerPos.above(2), false);
        }
        if (level.getBlockState(lowerPos.above()).is(this)) {
            level.removeBlock(lowerPos.above(), false);
        }
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Facing is the opposite of the player's horizontal direction, so the statue faces the
        // placer.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        // The crown must sit below the build limit: with a max build height of 320, a click at y
        // 318 puts the crown at 320 and fails, y 317 succeeds. The lower part also needs a sturdy
        // top face beneath it, though canSurvive does not recheck this later.
        if (pos.getY() + Part.CROWN.height >= level.getMaxBuildHeight()
                || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            return null;
        }
        // Both upper positions must be replaceable and free of colliding entities, checked with
        // the state each part will have.
        for (Part part : new Part[] {Part.MIDDLE, Part.CROWN}) {
            BlockPos partPos = pos.above(part.height);
            BlockState partState = state.setValue(HALF, part);
            if (!level.getBlockState(partPos).canBeReplaced(context)
                    || !level.isUnobstructed(partState, partPos, CollisionContext.empty())) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The middle is set without neighbour shape updates; the crown is then set with full
        // updates, so the middle's updateShape sees its crown.
        level.setBlock(pos.above(), state.setValue(HALF, Part.MIDDLE), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(pos.above(2), state.setValue(HALF, Part.CROWN), Block.UPDATE_ALL);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        Part part = state.getValue(HALF);
        return switch (part) {
            // A lower part survives without support; only the pedestal keeps requiring a sturdy
            // face below.
            case LOWER -> true;
            case MIDDLE, UPPER -> isPart(belowState, Part.LOWER);
            case CROWN -> isPart(belowState, Part.MIDDLE);
            case PEDESTAL -> belowState.isFaceSturdy(level, below, Direction.UP);
        };
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        Part part = state.getValue(HALF);
        // Upward links hold the stack together: a lower part needs a middle or upper above it, and
        // a middle needs its crown. A missing link turns the part into air, so losing the crown
        // collapses the middle and then the lower part. A kept link copies the facing of the part
        // above.
        if (direction == Direction.UP && (part == Part.LOWER || part == Part.MIDDLE)) {
            boolean connected = part == Part.LOWER
                    ? isPart(neighbor, Part.MIDDLE) || isPart(neighbor, Part.UPPER)
                    : isPart(neighbor, Part.CROWN);
            return connected ? state.setValue(FACING, neighbor.getValue(FACING)) : Blocks.AIR.defaultBlockState();
        }
        if (direction == Direction.DOWN) {
            if (!state.canSurvive(level, pos)) {
                return Blocks.AIR.defaultBlockState();
            }
            // Parts above the base copy facing from the part below. canSurvive has already ensured
            // that part is this block, so reading FACING from the neighbour is valid.
            if (part.height != 0) {
                return state.setValue(FACING, neighbor.getValue(FACING));
            }
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        Part part = state.getValue(HALF);
        // For a part above the base broken in creative or without the correct tool, the lower part
        // is cleared first with drops suppressed, so the collapsing stack yields no item from it.
        if (!level.isClientSide && part.height != 0 && (player.isCreative() || !player.hasCorrectToolForDrops(state, level, pos))) {
            BlockPos basePos = pos.below(part.height);
            if (isPart(level.getBlockState(basePos), Part.LOWER)) {
                level.setBlock(basePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    private boolean isPart(BlockState state, Part expectedPart) {
        return state.is(this) && state.getValue(HALF) == expectedPart;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Looks up the shape by part ordinal and 2D direction value, matching the array order
        // built by rotations.
        return SHAPES_BY_FACING[state.getValue(HALF).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Each rotateShape call turns a quarter turn, north to east to south to west. Entries are
     * stored as south, west, north, east to match get2DDataValue indices 0 to 3.
     */
    private static VoxelShape[] rotations(VoxelShape north) {
        VoxelShape east = rotateShape(north);
        VoxelShape south = rotateShape(east);
        return new VoxelShape[] {south, rotateShape(south), north, east};
    }

    /**
     * Maps each box (x, z) to (1 - z, x) in block units. The torso, x -1/16 to 17/16 and z 5/16 to
     * 13/16, becomes x 3/16 to 11/16 and z -1/16 to 17/16, long along z instead of x.
     */
    private static VoxelShape rotateShape(VoxelShape shape) {
        // A one-element array lets the lambda below replace the accumulated union box by box.
        VoxelShape[] result = {Shapes.empty()};
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> result[0] = Shapes.or(result[0],
                Shapes.box(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX)));
        return result[0];
    }
}
