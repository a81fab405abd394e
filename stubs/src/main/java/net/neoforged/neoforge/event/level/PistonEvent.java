// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }
    public PistonMoveType getPistonMoveType() { return moveType; }

    /** A resolver of what the piston would push, or null off a full level. */
    public PistonStructureResolver getStructureHelper() {
        if (getLevel() instanceof Level level)
            return new PistonStructureResolver(level, getPos(), direction, moveType == PistonMoveType.EXTEND);
        return null;
    }

    /** Posted before a piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }

    public enum PistonMoveType { EXTEND, RETRACT }
}
