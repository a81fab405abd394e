// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The raids of a level by id. */
public class Raids {
    private final Map<Integer, Raid> raidMap = new LinkedHashMap<>();
    private final ServerLevel level;
    private int nextAvailableID = 1;

    public Raids(ServerLevel level) { this.level = level; }

    public Raid get(int id) { return raidMap.get(id); }

    public Raid getNearbyRaid(BlockPos pos, int distanceSqr) {
        Raid best = null;
        double bestDistance = distanceSqr;
        for (Raid raid : raidMap.values()) {
            double d = raid.getCenter().distSqr(pos);
            if (raid.isActive() && d < bestDistance) {
                best = raid;
                bestDistance = d;
            }
        }
        return best;
    }

    public Raid createOrExtendRaid(ServerPlayer player, BlockPos pos) {
        if (player.isSpectator()) return null;
        Raid raid = getNearbyRaid(pos, 9216);
        if (raid == null) {
            raid = new Raid(nextAvailableID++, level, pos);
            raidMap.put(raid.getId(), raid);
        }
        raid.absorbRaidOmen(player);
        return raid;
    }

    /**
     * Minecraft also ticks each raid here and stops them when raids are disabled, while this stub
     * only drops stopped raids.
     */
    public void tick() { raidMap.values().removeIf(Raid::isStopped); }
}
