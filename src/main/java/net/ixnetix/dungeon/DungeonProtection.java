/*
 * Guards dungeon, hideout and protected overworld blocks against players, explosions and pistons.
 * protectedAt is the shared check: gate blocks are always protected, and everything else is open
 * while an edit batch runs on this thread. Overworld positions defer to GravitoRock, and in the
 * dungeon and hideout non-air blocks are protected unless recorded as player-placed. Placed holds
 * those recorded positions per level, placing fills it, and the event handlers cancel or trim
 * events using protectedAt.
 */
package net.ixnetix.dungeon;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.ixnetix.init.CloverCrystalBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class DungeonProtection {
    /**
     * Nesting depth of edits made by the dungeon system itself; while it is
     * non-zero, dungeon and hideout blocks are not protected.
     */
    private static final ThreadLocal<Integer> EDIT_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Raises the depth before the edit and lowers it in finally, so an exception cannot leave
     * protection off. Nested calls stack, and other threads stay protected.
     */
    public static <T> T withEdits(Supplier<T> edit) {
        EDIT_DEPTH.set(EDIT_DEPTH.get() + 1);
        try {
            return edit.get();
        } finally {
            EDIT_DEPTH.set(EDIT_DEPTH.get() - 1);
        }
    }

    /**
     * Run a dungeon-system edit batch with protection bypassed.
     */
    public static void edit(Runnable edits) {
        withEdits(() -> {
            edits.run();
            return null;
        });
    }

    public static final class Placed extends SavedData {
        /**
         * Positions are packed with BlockPos.asLong; each level keeps its own set in its own data
         * storage.
         */
        final Set<Long> positions = new HashSet<>();

        static Placed get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new Factory<>(Placed::new, (tag, provider) -> {
                Placed data = new Placed();
                for (long pos : tag.getLongArray("placed")) data.positions.add(pos);
                return data;
            }, null), "ixnetix_dungeon_player_blocks");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putLongArray("placed", positions.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    public static boolean protectedAt(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return false;
        // Gate protection is checked before the bypass, so even dungeon-system edits count gate
        // blocks as protected.
        if (DungeonGates.protectedAt(server, pos)) return true;
        if (EDIT_DEPTH.get() != 0) return false;
        if (level.dimension() == Level.OVERWORLD) return GravitoRock.protectedAt(server, pos);

        boolean dungeon = level.dimension() == GravitoHideout.LEVEL;
        // Blocks in other dimensions are never protected here.
        if (!dungeon && level.dimension() != CloverDungeon.DIMENSION) return false;
        BlockState state = level.getBlockState(pos);
        // Non-air blocks are protected unless player-placed; in the dungeon
        // dimension crystals are exempt as well.
        return !state.isAir() && (dungeon || !CloverCrystalBlocks.isCrystal(state)) && !Placed.get(server).positions.contains(pos.asLong());
    }

    /**
     * Whether replacing the block at a position must be prevented. Changes that
     * keep the block, and water drained to air in the dungeon, are allowed.
     */
    public static boolean blockChange(ServerLevel level, BlockPos pos, BlockState replacement) {
        BlockState original = level.getBlockState(pos);
        // The same block with a different state, such as a new property value, is always allowed.
        // In the dungeon dimension, water may turn into air.
        if (original.getBlock() == replacement.getBlock()) return false;
        if (level.dimension() == CloverDungeon.DIMENSION && original.is(Blocks.WATER) && replacement.isAir()) return false;
        return protectedAt(level, pos);
    }

    public static void markPlayerPlaced(ServerLevel level, BlockPos pos) {
        Placed data = Placed.get(level);
        data.positions.add(pos.asLong());
        data.setDirty();
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && protectedAt(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        // Only placements by players in the dungeon or hideout are recorded; blocks placed any
        // other way stay protected.
        if (!(event.getLevel() instanceof ServerLevel level) || (level.dimension() != CloverDungeon.DIMENSION && level.dimension() != GravitoHideout.LEVEL) || !(event.getEntity() instanceof Player)) return;

        // Only blocks a player placed into air are marked; multi-place events
        // report every replaced position.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (snapshot.getState().isAir()) markPlayerPlaced(level, snapshot.getPos());
            }
        } else if (event.getBlockSnapshot().getState().isAir()) {
            markPlayerPlaced(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void explosions(ExplosionEvent.Detonate event) {
        // The explosion itself still goes ahead; only protected positions are dropped from the
        // list of blocks it destroys.
        event.getAffectedBlocks().removeIf(pos -> protectedAt(event.getLevel(), pos));
    }

    @SubscribeEvent
    public static void pistons(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Pistons never work in the dungeon or the hideout; in the overworld
        // they may not move or break protected rock.
        if (level.dimension() == CloverDungeon.DIMENSION || level.dimension() == GravitoHideout.LEVEL) {
            event.setCanceled(true);
            return;
        }
        if (level.dimension() != Level.OVERWORLD) return;
        PistonStructureResolver resolver = event.getStructureHelper();
        // When there is no resolver or the move cannot be resolved, the event is left alone.
        if (resolver == null || !resolver.resolve()) return;
        // The block just in front of the piston face, plus every block to be pushed or destroyed,
        // is checked against GravitoRock.
        BlockPos movingPos = event.getPos().relative(event.getDirection());
        if (GravitoRock.protectedAt(level, movingPos)
            || resolver.getToPush().stream().anyMatch(pos -> GravitoRock.protectedAt(level, pos))
            || resolver.getToDestroy().stream().anyMatch(pos -> GravitoRock.protectedAt(level, pos)))
            event.setCanceled(true);
    }
}
