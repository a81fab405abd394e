// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

/** Points of interest as plain state: positions with their type and taken tickets. */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new LinkedHashMap<>();
    private final Map<BlockPos, Integer> taken = new LinkedHashMap<>();
    private final ServerLevel level;

    public PoiManager(ServerLevel level) { this.level = level; }

    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), type); }

    public void remove(BlockPos pos) {
        records.remove(pos);
        taken.remove(pos);
    }

    public boolean take(BlockPos pos) {
        Holder<PoiType> type = records.get(pos);
        if (type == null || taken.getOrDefault(pos, 0) >= type.value().maxTickets()) return false;
        taken.merge(pos, 1, Integer::sum);
        return true;
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) { return Optional.ofNullable(records.get(pos)); }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) {
        double max = (double) radius * radius;
        return records.entrySet().stream()
                .filter(e -> filter.test(e.getValue()) && e.getKey().distSqr(center) <= max && occupancy.test(taken.getOrDefault(e.getKey(), 0), e.getValue().value()))
                .map(Map.Entry::getKey).min(Comparator.comparingDouble(p -> p.distSqr(center)));
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY;

        boolean test(int tickets, PoiType type) {
            return switch (this) {
                case HAS_SPACE -> tickets < type.maxTickets();
                case IS_OCCUPIED -> tickets > 0;
                case ANY -> true;
            };
        }
    }
}
