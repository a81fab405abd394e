/*
 * Maintains a single persistent Witch Queen in front of the throne in the overworld's witches'
 * forest. Its state (resident UUID, spawned flag, respawn time and throne-repaired flag) is kept
 * in CloverWitchesForest's saved data. Every 100 overworld ticks, spawn runs: once the area is
 * loaded and a player is near, it repairs the throne room until one repair succeeds, then adopts a
 * nearby queen, schedules a respawn or creates a new queen. When the resident queen is killed,
 * queenRemoved clears the resident and sets the respawn time RESPAWN_DELAY ticks ahead.
 */
package net.ixnetix.worldgen;

import java.util.Comparator;

import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Keeps one Witch Queen in the witches' forest and respawns her after a delay once killed. */
@SuppressWarnings("deprecation")
@EventBusSubscriber(modid = "ixnetix")
public final class CloverWitchQueenSpawn {
    /**
     * The delay is 36,000 game ticks, thirty minutes at the standard 20 ticks per second.
     */
    private static final long RESPAWN_DELAY = 36_000L;

    @SubscribeEvent
    public static void queenRemoved(EntityLeaveLevelEvent event) {
        // Only kills count, so a queen removed for another reason, such as unloading, stays
        // recorded as resident. The forest data always comes from the overworld, whichever level
        // the queen left.
        if (event.getEntity() instanceof WitchQueenEntity queen
            && queen.getRemovalReason() == Entity.RemovalReason.KILLED && event.getLevel() instanceof ServerLevel level) {
            ServerLevel overworld = level.getServer().overworld();
            CloverWitchesForest forest = CloverWitchesForest.get(overworld);
            if (queen.getUUID().equals(forest.residentQueen)) scheduleReturn(overworld, forest);
        }
    }

    /**
     * Clearing queenSpawned makes spawn create a fresh queen, rather than search for one, once the
     * respawn time has passed.
     */
    private static void scheduleReturn(ServerLevel level, CloverWitchesForest forest) {
        forest.residentQueen = null;
        forest.queenSpawned = false;
        forest.queenRespawnAt = level.getGameTime() + RESPAWN_DELAY;
        forest.setDirty();
    }

    private static void recordResident(CloverWitchesForest forest, WitchQueenEntity queen) {
        forest.residentQueen = queen.getUUID();
        forest.queenSpawned = true;
        // A zero respawn time lets the game-time check in spawn pass straight away later on.
        forest.queenRespawnAt = 0;
        forest.setDirty();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        // The result of spawn is ignored, so a failed attempt simply runs again 100 ticks later.
        if (level.getGameTime() % 100L == 0L) spawn(level);
    }

    /**
     * floor lies 4 below and 8 behind the queen's spawn point, so floor + (0, 4, 8) is that point.
     * Without both gold blocks at (±2, 10, 11) nothing is changed, and returning false leaves
     * throneRepaired unset for a later retry.
     */
    static boolean repairThrone(ServerLevel level, BlockPos floor) {
        if (!level.getBlockState(floor.offset(2, 10, 11)).is(Blocks.GOLD_BLOCK)
            || !level.getBlockState(floor.offset(-2, 10, 11)).is(Blocks.GOLD_BLOCK)) return false;
        AABB usurperThrone = AABB.encapsulatingFullBlocks(floor.offset(-7, 0, 12), floor.offset(7, 3, 14));
        // Queens standing in the strip from z 12 to 14 are moved to the spawn point, but only if
        // they fit there.
        for (WitchQueenEntity queen : level.getEntitiesOfClass(WitchQueenEntity.class, usurperThrone)) {
            BlockPos landing = floor.offset(0, 4, 8);
            Vec3 destination = Vec3.atBottomCenterOf(landing);
            if (level.noCollision(queen, queen.getBoundingBox().move(destination.subtract(queen.position()))))
                queen.teleportTo(destination.x, destination.y, destination.z);
        }
        // Fill air and carpet under the throne steps with andesite, then turn carpet beneath the wall into stone bricks.
        for (int x = -7; x <= 7; x++)
            for (int z = 6; z <= 16; z++) {
                // Only blocks inside a radius-15 circle are filled. The height limit min(3, z - 5)
                // makes steps: z 6 fills y 1, z 7 fills y 1 to 2, and z 8 and beyond fill y 1 to
                // 3.
                if (x * x + z * z >= 225) continue;
                for (int y = 1; y <= Math.min(3, z - 5); y++) {
                    BlockPos pos = floor.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || state.is(Blocks.RED_CARPET) || state.is(Blocks.YELLOW_CARPET))
                        level.setBlock(pos, Blocks.POLISHED_ANDESITE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        for (int x = -4; x <= 4; x++)
            for (int z = -16; z <= 16; z++) {
                // Only columns on or outside that circle are changed, for example x 0 at z ±15.
                if (x * x + z * z < 225) continue;
                BlockPos carpet = floor.offset(x, 1, z);
                BlockState state = level.getBlockState(carpet);
                if ((state.is(Blocks.RED_CARPET) || state.is(Blocks.YELLOW_CARPET))
                    && level.getBlockState(carpet.above()).is(Blocks.STONE_BRICKS))
                    level.setBlock(carpet, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        // Move the side lanterns onto the curved throne-room wall.
        for (int z = -10; z <= 8; z += 6)
            for (int side : new int[] { -1, 1 }) {
                BlockPos fixture = floor.offset(side * 12, 5, z);
                if (!level.getBlockState(fixture).is(Blocks.LANTERN)) continue;
                // This is the circle's half-width at this z, rounded up, and wall is one block
                // inside it. At z -4, sqrt(209) rounds up to 15, so the lantern moves from x 12 to
                // x 14. At z 8, sqrt(161) rounds up to 13, so wall x 12 equals the fixture, which
                // stays in place.
                int chordHalf = (int) Math.ceil(Math.sqrt(225 - z * z));
                BlockPos wall = floor.offset(side * (chordHalf - 1), 5, z);
                // The old spot becomes stone bricks when it lies on or outside the circle, which
                // here is only z -10, and air otherwise.
                if (!fixture.equals(wall)) level.setBlock(fixture,
                    (z * z + 144 >= 225 ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
                if (level.isEmptyBlock(wall) || level.getBlockState(wall).is(Blocks.LANTERN)) {
                    // A chiseled block is set under an empty wall spot first so the lantern has
                    // support, and the lantern is placed only if something is below it.
                    if (level.isEmptyBlock(wall.below())) level.setBlock(wall.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
                    if (!level.isEmptyBlock(wall.below())) level.setBlock(wall, Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        // Put a dark oak block beneath each lantern in the column below the floor.
        for (int ceiling = 0; ceiling < 64; ceiling += 8) {
            // ceiling values 0 to 56 give y offsets from -59 to -3.
            BlockPos lantern = floor.offset(17, ceiling - 64 + 5, 1);
            if (level.getBlockState(lantern).is(Blocks.LANTERN) && level.isEmptyBlock(lantern.below()))
                level.setBlock(lantern.below(), Blocks.DARK_OAK_WOOD.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    public static boolean spawn(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return false;
        CloverWitchesForest forest = CloverWitchesForest.get(level);
        // Nothing is done once a resident exists and the throne is repaired. A resident with an
        // unrepaired throne still goes on to the repair attempt.
        if (!forest.available || forest.residentQueen != null && forest.throneRepaired) return false;
        // Spawn point in front of the throne.
        BlockPos pos = new BlockPos(forest.x, CloverWitchesForest.height(forest.x, forest.z)
            + 64 + 4, forest.z + 8);
        // Wait until the area around the throne is loaded.
        if (!level.hasChunksAt(pos.offset(-20, 0, -20), pos.offset(20, 0, 20))) return false;
        // Only act while a player is within 128 blocks.
        if (level.players().stream().noneMatch(player -> player.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < 16_384))
            return false;
        // Shifting pos by (0, -4, -8) gives the floor origin that repairThrone expects.
        if (!forest.throneRepaired && repairThrone(level, pos.offset(0, -4, -8))) {
            forest.throneRepaired = true;
            forest.setDirty();
        }
        // A resident, a pending respawn time or peaceful difficulty stops here, after the repair.
        if (forest.residentQueen != null || level.getGameTime() < forest.queenRespawnAt
            || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        // When queenSpawned is set but no resident is recorded, the code searches for a queen
        // instead of creating another one.
        if (forest.queenSpawned) {
            // Once entities tick here, adopt the nearest queen or schedule a respawn if none is left.
            if (!level.isPositionEntityTicking(pos)) return false;
            // The search covers 24 blocks around the spawn point in every direction, and the
            // closest queen becomes the resident. If none is found, the respawn delay starts from
            // now.
            var residents = level.getEntitiesOfClass(WitchQueenEntity.class, new AABB(pos).inflate(24));
            if (residents.isEmpty()) scheduleReturn(level, forest);
            else recordResident(forest, residents.stream().min(Comparator.comparingDouble(
                resident -> resident.distanceToSqr(pos.getCenter()))).orElseThrow());
            return false;
        }
        WitchQueenEntity queen = IxnetixModEntities.WITCH_QUEEN.get().create(level);
        if (queen == null) return false;
        // The queen is centred on the block and faces yaw 180.
        queen.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 180, 0);
        if (!level.noCollision(queen)) return false;
        // Her home radius is 14 around the spawn point, and persistence keeps her from despawning.
        queen.restrictTo(pos, 14);
        queen.setPersistenceRequired();
        // State is recorded only after the entity has actually been added.
        if (!level.addFreshEntity(queen)) return false;
        recordResident(forest, queen);
        return true;
    }
}
