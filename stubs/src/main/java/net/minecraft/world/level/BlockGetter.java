// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something that holds blocks by position; absent positions read as air. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    default Stream<BlockState> getBlockStates(AABB box) {
        // Each max bound is pulled back by 1.0E-7 before flooring, so a box from 0.0 to 1.0 on x
        // visits only x=0. Minecraft floors the max bound as it stands and so would also visit
        // x=1.
        return BlockPos.betweenClosedStream(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX - 1.0E-7D), Mth.floor(box.maxY - 1.0E-7D), Mth.floor(box.maxZ - 1.0E-7D)).map(this::getBlockState);
    }

    /** Follows the ray block by block and stops at the first block or fluid shape it enters. */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            // The block's collision or outline shape is clipped directly. Minecraft routes it
            // through an interaction-shape override that can replace the hit face with that of the
            // block's interaction shape when the latter is hit nearer; this stub never does that.
            BlockHitResult blockHit = clipShape(ctx.getBlockShape(state, this, pos), ctx.getFrom(), ctx.getTo(), pos);
            BlockHitResult fluidHit = clipShape(ctx.getFluidShape(fluid, this, pos), ctx.getFrom(), ctx.getTo(), pos);
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return ctx.getFrom().distanceToSqr(blockHit.getLocation()) <= ctx.getFrom().distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 d = ctx.getFrom().subtract(ctx.getTo());
            return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ctx.getTo()));
        });
    }

    /** Where the segment first enters the shape placed at pos, or null when it misses. */
    static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        double bestT = Double.MAX_VALUE;
        Direction bestFace = null;
        boolean inside = false;
        // Minecraft's VoxelShape.clip returns null when the segment's squared length is under
        // 1.0E-7. Here a very short segment that starts inside a box still gives an inside hit at
        // from.
        Vec3 d = to.subtract(from);
        for (AABB local : shape.toAabbs()) {
            double[] min = {local.minX + pos.getX(), local.minY + pos.getY(), local.minZ + pos.getZ()};
            double[] max = {local.maxX + pos.getX(), local.maxY + pos.getY(), local.maxZ + pos.getZ()};
            double[] o = {from.x, from.y, from.z};
            double[] v = {d.x, d.y, d.z};
            double tEnter = 0.0D;
            double tExit = 1.0D;
            int enterAxis = -1;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(v[a]) < 1.0E-12D) {
                    if (o[a] < min[a] || o[a] > max[a]) miss = true;
                    continue;
                }
                double t1 = (min[a] - o[a]) / v[a];
                double t2 = (max[a] - o[a]) / v[a];
                double near = Math.min(t1, t2);
                double far = Math.max(t1, t2);
                if (near > tEnter) { tEnter = near; enterAxis = a; }
                tExit = Math.min(tExit, far);
                if (tEnter > tExit) miss = true;
            }
            if (miss || tEnter >= bestT) continue;
            bestT = tEnter;
            inside = enterAxis < 0;
            bestFace = switch (enterAxis) {
                case 0 -> v[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> v[1] > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> v[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                default -> Direction.getNearest(-d.x, -d.y, -d.z);
            };
        }
        if (bestFace == null) return null;
        return new BlockHitResult(from.add(d.scale(bestT)), bestFace, pos.immutable(), inside);
    }

    /** Visits every block the segment from..to passes through, in order, until the tester returns non-null. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double x0 = Mth.lerp(-1.0E-7D, from.x, to.x);
        double y0 = Mth.lerp(-1.0E-7D, from.y, to.y);
        double z0 = Mth.lerp(-1.0E-7D, from.z, to.z);
        double x1 = Mth.lerp(-1.0E-7D, to.x, from.x);
        double y1 = Mth.lerp(-1.0E-7D, to.y, from.y);
        double z1 = Mth.lerp(-1.0E-7D, to.z, from.z);
        int x = Mth.floor(x0);
        int y = Mth.floor(y0);
        int z = Mth.floor(z0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T result = tester.apply(context, pos);
        if (result != null) return result;
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double stepX = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double stepY = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double stepZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tX = stepX * (sx > 0 ? 1.0D - (x0 - Math.floor(x0)) : x0 - Math.floor(x0));
        double tY = stepY * (sy > 0 ? 1.0D - (y0 - Math.floor(y0)) : y0 - Math.floor(y0));
        double tZ = stepZ * (sz > 0 ? 1.0D - (z0 - Math.floor(z0)) : z0 - Math.floor(z0));
        while (tX <= 1.0D || tY <= 1.0D || tZ <= 1.0D) {
            if (tX < tY) {
                if (tX < tZ) { x += sx; tX += stepX; } else { z += sz; tZ += stepZ; }
            } else if (tY < tZ) {
                y += sy; tY += stepY;
            } else {
                z += sz; tZ += stepZ;
            }
            result = tester.apply(context, pos.set(x, y, z));
            if (result != null) return result;
        }
        return onFail.apply(context);
    }
}
