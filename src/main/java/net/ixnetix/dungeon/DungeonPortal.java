/*
 * A portal block that emits full light, has no collision, occlusion or drops, and carries a
 * horizontal axis defaulting to Z. Server-side players touching it in the overworld enter a
 * dungeon through DungeonGates, and in any other dimension leave through DungeonCollapse.exit.
 */
package net.ixnetix.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DungeonPortal extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public DungeonPortal() {
        super(BlockBehaviour.Properties.of().noCollission().noOcclusion()
            .strength(-1, 3.6E6f).lightLevel(s -> 15).noLootTable());
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Other entities, and players on the client side, pass through with no effect.
        if (!(entity instanceof ServerPlayer player)) return;
        if (level.dimension() == Level.OVERWORLD) DungeonGates.enter(player, pos);
        else DungeonCollapse.exit(player);
    }
}
