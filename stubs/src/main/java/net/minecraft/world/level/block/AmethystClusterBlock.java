// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A crystal that grows out of the face it is attached to. */
public class AmethystClusterBlock extends Block {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    private final float height;
    private final float aabbOffset;

    /**
     * Only the default state is set here: the host faces a placed cluster toward the clicked face
     * and waterlogs it in water, while this stub always places it facing UP and dry, and with no
     * survival check a cluster never breaks when its support goes.
     */
    public AmethystClusterBlock(float height, float aabbOffset, BlockBehaviour.Properties properties) {
        super(properties);
        this.height = height;
        this.aabbOffset = aabbOffset;
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false).setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(WATERLOGGED, FACING); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        float lo = aabbOffset;
        float hi = 16.0F - aabbOffset;
        return switch (state.getValue(FACING)) {
            case NORTH -> box(lo, lo, 16.0F - height, hi, hi, 16.0D);
            case SOUTH -> box(lo, lo, 0.0D, hi, hi, height);
            case EAST -> box(0.0D, lo, lo, height, hi, hi);
            case WEST -> box(16.0F - height, lo, lo, 16.0D, hi, hi);
            case UP -> box(lo, 0.0D, lo, hi, height, hi);
            case DOWN -> box(lo, 16.0F - height, lo, hi, 16.0D, hi);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) { return state.setValue(FACING, mirror.mirror(state.getValue(FACING))); }
}
