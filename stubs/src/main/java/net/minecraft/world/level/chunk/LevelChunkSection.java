// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A view of one 16x16x16 section of a chunk. */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int bottomY;

    public LevelChunkSection(ChunkAccess chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    /** x, y and z are 0..15 within the section. */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + (x & 15), bottomY + (y & 15), chunk.getPos().getMinBlockZ() + (z & 15)));
    }

    /** Whether any block of the section passes the predicate. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        int nonAir = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = chunk.getBlockState(pos.set(x0 + x, bottomY + y, z0 + z));
                    if (state.isAir()) continue;
                    nonAir++;
                    if (predicate.test(state)) return true;
                }
            }
        }
        return nonAir < 4096 && predicate.test(Blocks.AIR.defaultBlockState());
    }
}
