// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** Works out the line of blocks a piston would push (no sticky blocks here): at most 12, stopped by immovable blocks. */
public class PistonStructureResolver {
    /**
     * Unlike the game's resolver, this one ignores slime and honey adhesion, PUSH_ONLY blocks and
     * the world border, and destroys a DESTROY block at the start even when retracting, where the
     * game refuses the move.
     */
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            PushReaction reaction = state.getPistonPushReaction();
            if (reaction == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            if (reaction == PushReaction.BLOCK || state.getDestroySpeed(level, pos) < 0.0F || state.hasBlockEntity() || level.isOutsideBuildHeight(pos)) return false;
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
}
