/*
 * Builds a nine-block monument from one block type. A part number in the block state places each
 * cell on an upright 3x3 grid around a bottom-centre base, and a legacy single-block form serves
 * as its own base. Placement checks all nine cells before returning the base state, and
 * setPlacedBy then fills in the other eight. Clicks on any cell are routed through basePosition to
 * the base's block entity, which takes inserted stones, returns them on a sneak click and passes
 * plain clicks to reincarnation. Breaking the base clears its parts, and breaking a part clears
 * the base, which then clears the rest.
 */
package net.ixnetix.block;

import net.ixnetix.block.entity.TreeOfLifeMonumentBlockEntity;
import net.ixnetix.network.CloverElfReincarnation;
import net.ixnetix.progression.CloverMagicStoneData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TreeOfLifeMonumentBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Values 0 to 8 are grid cells and 9 is the legacy single-block form.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 9);

    // The interactive base is the bottom centre block.
    public static final int BASE = 1;
    // Legacy standalone anchor that is its own base.
    public static final int LEGACY = 9;

    public TreeOfLifeMonumentBlock() {
        // Hardness -1 makes the block unbreakable by mining, the very high resistance withstands
        // explosions, and PushReaction.BLOCK stops pistons from shifting single cells out of the
        // grid that basePosition relies on.
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3600000.0F)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .isRedstoneConductor((state, level, pos) -> false));
        // The default is the legacy form; getStateForPlacement returns BASE, and
        // placeRitualMonument sets every part explicitly.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, LEGACY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    // Parts 0..8 form a 3x3 grid: column part % 3 runs clockwise of the facing,
    // row part / 3 runs upwards from the base.
    private static BlockPos partPosition(BlockPos base, Direction facing, int part) {
        // With facing NORTH the clockwise side is EAST, so part 0 lands one block west of the
        // base, part 2 one block east, and part 7 (column 1, row 2) two blocks straight above it.
        return base.relative(facing.getClockWise(), (part % 3) - 1).above(part / 3);
    }

    private static BlockPos basePosition(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        if (part == LEGACY) return pos;
        // Inverse of partPosition: undo the column offset, then step down by the row. Example:
        // facing NORTH, part 5 (column 2, row 1) at (10,65,0) moves clockwise by 1-2 = -1 to
        // (9,65,0), then one block down to the base at (9,64,0).
        return pos.relative(state.getValue(FACING).getClockWise(), 1 - (part % 3)).below(part / 3);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        // The monument faces back toward the player, and the clicked cell becomes the base.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos base = context.getClickedPos();
        BlockState probe = defaultBlockState().setValue(FACING, facing);
        for (int part = 0; part < 9; part++) {
            BlockPos pos = partPosition(base, facing, part);
            // A cell outside the build height or the world border, holding a non-replaceable
            // block, or whose part shape would intersect an entity cancels placement by returning
            // null, so this path never places a partial grid.
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)
                    || !level.isUnobstructed(probe.setValue(PART, part), pos,
                    CollisionContext.empty())) return null;
        }
        return probe.setValue(PART, BASE);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
        // Runs only for the server copy of the base. The other eight cells are written with flag
        // 3, so neighbours are updated and clients receive the change.
        if (level.isClientSide || state.getValue(PART) != BASE) return;
        for (int part = 0; part < 9; part++) {
            if (part != BASE) level.setBlock(partPosition(pos, state.getValue(FACING), part),
                    state.setValue(PART, part), 3);
        }
    }

    /** Instantly builds all nine parts of the monument. */
    public void placeRitualMonument(ServerLevel level, BlockPos base, Direction facing) {
        // Unlike player placement, this does no space check and overwrites whatever is in all nine
        // cells, the base included.
        BlockState state = defaultBlockState().setValue(FACING, facing);
        for (int part = 0; part < 9; part++) {
            level.setBlockAndUpdate(partPosition(base, facing, part), state.setValue(PART, part));
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        // Only base and legacy cells carry the stone-holding block entity; the other parts reach
        // it through tablet().
        return part == BASE || part == LEGACY ? new TreeOfLifeMonumentBlockEntity(pos, state) : null;
    }

    private TreeOfLifeMonumentBlockEntity tablet(Level level, BlockPos pos, BlockState state) {
        BlockPos base = basePosition(pos, state);
        BlockState baseState = level.getBlockState(base);
        // The base must still be this block with the same facing, so a cell whose base has been
        // replaced or rotated acts on nothing.
        if (!baseState.is(this) || baseState.getValue(FACING) != state.getValue(FACING)) return null;
        if (level.getBlockEntity(base) instanceof TreeOfLifeMonumentBlockEntity tablet) return tablet;
        // A legacy anchor without a block entity gets a new one here; a grid base without one
        // yields null.
        if (baseState.getValue(PART) != LEGACY) return null;
        TreeOfLifeMonumentBlockEntity created = new TreeOfLifeMonumentBlockEntity(base, baseState);
        level.setBlockEntity(created);
        return created;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A negative stone index means the held item is not a magic stone, so the click goes on to
        // the default block interaction.
        if (CloverMagicStoneData.stoneIndex(stack.getItem()) < 0)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && player.mayBuild()) {
            TreeOfLifeMonumentBlockEntity tablet = tablet(level, pos, state);
            if (tablet != null) tablet.insert(player, stack, hit.getLocation());
        }
        // Both sides report success for any stone, even when no base is found or the player may
        // not build, so the click is consumed.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only bare hands interact with the monument.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())
            return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer && !player.isSpectator()) {
            TreeOfLifeMonumentBlockEntity tablet = tablet(level, pos, state);
            if (tablet != null) {
                // A plain click activates reincarnation; sneaking retrieves the stones.
                if (!player.isShiftKeyDown()) CloverElfReincarnation.activate(serverPlayer, tablet);
                else if (player.mayBuild() && !CloverElfReincarnation.locked(serverPlayer.serverLevel(), tablet.getBlockPos()))
                    tablet.retrieve(player, hit.getLocation());
            }
        }
        // Returned for bare hands whether or not a base was found, so those clicks never pass
        // through.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Replacing the block with another state of this block skips everything here. Only a real
        // replacement on the server drops stones and takes the grid down.
        if (!newState.is(this) && !level.isClientSide) {
            if (level.getBlockEntity(pos) instanceof TreeOfLifeMonumentBlockEntity blockEntity)
                blockEntity.dropStones();
            int part = oldState.getValue(PART);
            Direction facing = oldState.getValue(FACING);
            BlockPos base = basePosition(pos, oldState);
            if (part == BASE) {
                for (int other = 0; other < 9; other++) {
                    BlockPos victim = partPosition(base, facing, other);
                    // Block states are shared instances, so this identity check clears only cells
                    // that still belong to this monument with this facing and leaves other blocks
                    // alone.
                    if (other != BASE && level.getBlockState(victim) == oldState.setValue(PART, other))
                        level.setBlock(victim, Blocks.AIR.defaultBlockState(), 3);
                }
            } else if (part != LEGACY && level.getBlockState(base) == oldState.setValue(PART, BASE)) {
                // Clearing the base runs the base's own onRemove, which then clears the remaining
                // matching parts.
                level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // Runs last so the block entity is removed only after dropStones has read it.
        super.onRemove(oldState, level, pos, newState, moving);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // Legacy anchors are a thin, nearly full-width panel; grid parts are thicker
        // and trimmed on the outer side of the edge columns.
        double start;
        double end;
        double depth;
        int part = state.getValue(PART);
        if (part == LEGACY) {
            // Units are sixteenths of a block. The legacy panel spans 4/3 to 44/3 across and is
            // 8/3 deep, centred front to back.
            start = 4.0 / 3.0;
            end = 14.0 + 2.0 / 3.0;
            depth = 4.0 / 3.0;
        } else {
            // Column 0 starts at 4 and column 2 ends at 12, trimming the grid's outer edges; every
            // grid cell is 8 deep around the centre line.
            start = part % 3 == 0 ? 4.0 : 0.0;
            end = part % 3 == 2 ? 12.0 : 16.0;
            depth = 4.0;
        }
        // NORTH is the default case. SOUTH mirrors it, and EAST and WEST swap the axes. Example:
        // part 0 facing NORTH gives x 4..16 and z 4..12, trimmed on the west, which is where
        // partPosition puts column 0 for that facing.
        return switch (state.getValue(FACING)) {
            case EAST -> box(8.0 - depth, 0.0, start, 8.0 + depth, 16.0, end);
            case SOUTH -> box(16.0 - end, 0.0, 8.0 - depth, 16.0 - start, 16.0, 8.0 + depth);
            case WEST -> box(8.0 - depth, 0.0, 16.0 - end, 8.0 + depth, 16.0, 16.0 - start);
            default -> box(start, 0.0, 8.0 - depth, end, 16.0, 8.0 + depth);
        };
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Together with getLightBlock returning 0, this lets light and skylight pass through every
        // cell.
        return true;
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }
}
