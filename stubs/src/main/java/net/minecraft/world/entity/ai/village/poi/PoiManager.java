// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

/** Points of interest: nothing in the stand-in places one, so a search finds none. */
public class PoiManager {
    public PoiManager(ServerLevel level) {}

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) { return Optional.empty(); }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY;
    }
}
