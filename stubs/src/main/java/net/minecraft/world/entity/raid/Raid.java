// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.raid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** A raid as plain state: its id, centre and status; no waves are spawned. */
public class Raid {
    private final int id;
    private final ServerLevel level;
    private BlockPos center;
    private Status status = Status.ONGOING;

    public Raid(int id, ServerLevel level, BlockPos center) {
        this.id = id;
        this.level = level;
        this.center = center;
    }

    public int getId() { return id; }
    public BlockPos getCenter() { return center; }
    public ServerLevel getLevel() { return level; }
    public boolean isOver() { return status != Status.ONGOING; }
    public boolean isVictory() { return status == Status.VICTORY; }
    public boolean isLoss() { return status == Status.LOSS; }
    public boolean isStopped() { return status == Status.STOPPED; }
    public boolean isActive() { return !isOver(); }
    public void stop() { status = Status.STOPPED; }
    public void absorbRaidOmen(net.minecraft.server.level.ServerPlayer player) {}

    enum Status {
        ONGOING, VICTORY, LOSS, STOPPED;
    }
}
