// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Records where the mob was told to go; no pathfinding. A path is a single node at the target. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private BlockPos targetPos;
    private Entity targetEntity;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public Path createPath(BlockPos pos, int accuracy) { return new Path(List.of(), pos, true); }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        boolean moved = moveTo(createPath(entity, 1), speed);
        targetEntity = entity;
        return moved;
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            stop();
            return false;
        }
        this.path = path;
        this.targetPos = path.getTarget();
        this.speedModifier = speed;
        return true;
    }

    public void tick() {
        if (targetEntity != null && path != null) targetPos = targetEntity.blockPosition();
        if (path != null && targetPos != null) mob.getMoveControl().setWantedPosition(targetPos.getX() + 0.5D, targetPos.getY(), targetPos.getZ() + 0.5D, speedModifier);
    }

    public void stop() {
        path = null;
        targetEntity = null;
    }

    /**
     * Nothing in this stub finishes a path, so isDone stays false until stop; the real navigation
     * reports done on reaching the path's end.
     */
    public boolean isDone() { return path == null; }
    public BlockPos getTargetPos() { return targetPos; }
    /**
     * Ignored in this stub; the real navigation passes it to its node evaluator.
     */
    public void setCanFloat(boolean canFloat) {}
}
