/*
 * Protects the Faust house from outside world changes and runs its basement key and door
 * mechanics. Every lookup goes through at(), which finds the structure start covering a position,
 * either from the level's structure manager or from the placed-structure record. The protection
 * handlers cancel or filter their event whenever protectedAt reports a covered position. Internal
 * changes run inside edit(), which sets a thread-local flag so that protectedAt and blockChange
 * let those changes through. Every 40 ticks, a player inside the house triggers repair and a local
 * drying pass, and repair queues a per-level glow lichen sweep that cleanupTick drains over later
 * ticks. Two command helpers teleport a player to the house and either give the key or highlight
 * the chest that holds it.
 */
package net.ixnetix.worldgen;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.ixnetix.init.CloverFaustItems;
import net.ixnetix.network.CloverBasementKeyGlowPayload;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFaustHouse {
    /**
     * Used both to look up the structure in the registry and to build the key passed to the
     * structure locator.
     */
    public static final ResourceLocation ID = ResourceLocation.parse("ixnetix:house_faust");
    /**
     * Template-local chest coordinates, turned into world positions by local(). The first two
     * entries are neighbours, and so are the last two, which is why callers skip RIGHT-type chest
     * halves and handle each double chest once.
     */
    private static final int[][] HOUSE_CHESTS = {{24, 47, 35}, {25, 47, 35}, {38, 47, 48}, {55, 47, 24}, {55, 47, 25}};
    /**
     * A persistent-data flag on a chest, set once its relic roll is done.
     */
    private static final String RELICS_ROLLED = "ixnetix_faust_relics_rolled";
    private static final ResourceKey<LootTable> RELICS = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("ixnetix:chests/devil_relics"));
    // True while this class edits the house itself, so the protection lets those edits through.
    private static final ThreadLocal<Boolean> EDIT = ThreadLocal.withInitial(() -> false);
    /**
     * Per-level anchor positions whose lichen sweep has already been queued. The map is weakly
     * keyed and held only in memory, so it empties when the server restarts.
     */
    private static final Map<ServerLevel, Set<BlockPos>> CLEANED = new WeakHashMap<>();
    /**
     * Per-level FIFO queue of lazy position iterators that cleanupTick consumes.
     */
    private static final Map<ServerLevel, ArrayDeque<Iterator<BlockPos>>> CLEANUP = new WeakHashMap<>();

    /**
     * After each server level tick, advances the queued sweeps by at most 2048 steps in total, and
     * removing an exhausted iterator also counts as a step. For example, a 100×42×100 sweep of
     * 420,000 positions finishes in about 206 ticks.
     */
    @SubscribeEvent
    public static void cleanupTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ArrayDeque<Iterator<BlockPos>> jobs = CLEANUP.get(level);
        if (jobs == null || jobs.isEmpty()) return;
        edit(() -> {
            for (int i = 0; i < 2048 && !jobs.isEmpty(); i++) {
                Iterator<BlockPos> job = jobs.peek();
                if (!job.hasNext()) {
                    jobs.remove();
                    continue;
                }
                BlockPos pos = job.next();
                // Positions in unloaded chunks are not loaded. The iterator has already moved past
                // them, so they are never revisited.
                if (level.hasChunkAt(pos) && level.getBlockState(pos).is(Blocks.GLOW_LICHEN)) {
                    // UPDATE_CLIENTS alone sends the change to clients without notifying
                    // neighbours.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        });
    }

    /**
     * Returns null when the registry holds no entry for ID.
     */
    public static Structure structure(ServerLevel level) {
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ID);
    }

    /**
     * Returns INVALID_START for an unloaded chunk, so the lookup never loads a chunk, and also
     * when the structure is not registered.
     */
    public static StructureStart at(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return StructureStart.INVALID_START;
        Structure structure = structure(level);
        if (structure == null) return StructureStart.INVALID_START;
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        // A house placed from its template has no start in the host's manager; its record does.
        return start.isValid() ? start : CloverPlacedStructures.at(level, pos, holder -> holder.value() == structure);
    }

    /**
     * A position counts as protected only while no edit() is running on this thread and the
     * position lies in a house.
     */
    public static boolean protectedAt(ServerLevel level, BlockPos pos) {
        return !EDIT.get() && at(level, pos).isValid();
    }

    /**
     * Applies the start's mirror and the first piece's rotation about the template origin, then
     * adds the piece's world position. The first piece must be a PoolElementStructurePiece,
     * otherwise the cast throws.
     */
    public static BlockPos local(StructureStart start, int x, int y, int z) {
        PoolElementStructurePiece piece = (PoolElementStructurePiece) start.getPieces().get(0);
        return StructureTemplate.transform(new BlockPos(x, y, z), CloverPlacedStructures.mirror(start), piece.getRotation(), BlockPos.ZERO).offset(piece.getPosition());
    }

    public static BlockPos ritualCenter(StructureStart start) {
        return local(start, 67, 4, 41);
    }

    /**
     * The locked door's lower half sits at template y 43 and its upper half at y 44, and both
     * count.
     */
    public static boolean lockedDoor(StructureStart start, BlockPos pos) {
        return pos.equals(local(start, 53, 43, 19)) || pos.equals(local(start, 53, 44, 19));
    }

    /**
     * Reports a change inside the house when the block type or fluid state would differ, or when
     * any state change hits the locked door. For example, flipping OPEN on the locked door's lower
     * half gives true, while the same flip on any other door gives false. Always returns false
     * during edit() or outside a house.
     */
    public static boolean blockChange(ServerLevel level, BlockPos pos, BlockState next) {
        if (EDIT.get()) return false;
        StructureStart start = at(level, pos);
        if (!start.isValid()) return false;
        BlockState old = level.getBlockState(pos);
        return old.getBlock() != next.getBlock() || !old.getFluidState().equals(next.getFluidState()) || (lockedDoor(start, pos) && !old.equals(next));
    }

    /**
     * Restores the previous flag instead of writing false, so a nested edit does not clear the
     * flag for its caller. The finally block resets it even if the work throws.
     */
    public static void edit(Runnable work) {
        boolean old = EDIT.get();
        EDIT.set(true);
        try {
            work.run();
        } finally {
            EDIT.set(old);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && protectedAt(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && protectedAt(level, event.getPos())) event.setCanceled(true);
    }

    /**
     * Checks the block behind the piston, the piston's own block and 13 blocks ahead along the
     * event direction. One protected position cancels the whole move.
     */
    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (int i = -1; i <= 13; i++) {
            if (protectedAt(level, event.getPos().relative(event.getDirection(), i))) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Keeps protected blocks out of the blast, and keeps protected hanging entities and armor
     * stands out of it as well. All other entities are still affected.
     */
    @SubscribeEvent
    public static void explode(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        event.getAffectedBlocks().removeIf(pos -> protectedAt(level, pos));
        event.getAffectedEntities().removeIf(entity -> (entity instanceof HangingEntity || entity instanceof ArmorStand)
                && protectedAt(level, entity.blockPosition()));
    }

    /**
     * Fails the position check only for ordinary spawns whose position lies inside the house.
     */
    @SubscribeEvent
    public static void spawn(MobSpawnEvent.PositionCheck event) {
        if (event.getLevel().getLevel() instanceof ServerLevel level
                && ordinary(event.getEntity(), event.getSpawnType())
                && protectedAt(level, event.getEntity().blockPosition())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    /**
     * A second gate for ordinary spawns that pass the position check, cancelling them at
     * finalization.
     */
    @SubscribeEvent
    public static void finalizeSpawn(FinalizeSpawnEvent event) {
        if (event.getLevel().getLevel() instanceof ServerLevel level
                && ordinary(event.getEntity(), event.getSpawnType())
                && protectedAt(level, event.getEntity().blockPosition())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Catches mobs added to the level by other paths. Mobs loaded from disk and mobs with no spawn
     * type are left alone.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk()
                && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof Mob mob
                && mob.getSpawnType() != null
                && ordinary(mob, mob.getSpawnType())
                && protectedAt(level, mob.blockPosition())) {
            event.setCanceled(true);
        }
    }

    /**
     * Command, spawn egg, mob-summoned and dispenser spawns are never ordinary. Any other spawn is
     * ordinary only for vanilla-namespace types, so a naturally spawned zombie is blocked while a
     * mob from another namespace is not.
     */
    private static boolean ordinary(Entity entity, MobSpawnType type) {
        return switch (type) {
            case COMMAND, SPAWN_EGG, MOB_SUMMONED, DISPENSER -> false;
            default -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("minecraft");
        };
    }

    /**
     * Players cannot hit protected item frames, paintings or armor stands inside the house.
     */
    @SubscribeEvent
    public static void attackDecoration(AttackEntityEvent event) {
        if (event.getEntity().level() instanceof ServerLevel level
                && (event.getTarget() instanceof HangingEntity || event.getTarget() instanceof ArmorStand)
                && protectedAt(level, event.getTarget().blockPosition())) {
            event.setCanceled(true);
        }
    }

    /**
     * On the client, clicking any iron door with the key in either hand is reported as a success
     * and goes no further. The server only acts on the two locked door positions.
     */
    @SubscribeEvent
    public static void door(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide
                && event.getLevel().getBlockState(event.getPos()).is(Blocks.IRON_DOOR)
                && (event.getEntity().getMainHandItem().is(CloverFaustItems.KEY.get()) || event.getEntity().getOffhandItem().is(CloverFaustItems.KEY.get()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        StructureStart start = at(level, event.getPos());
        // Clicks on other blocks, or outside a house, are left to the normal handling.
        if (!start.isValid() || !lockedDoor(start, event.getPos())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event fires once per hand. The off-hand pass is cancelled above but does nothing
        // more, so one click toggles the door only once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!event.getEntity().getMainHandItem().is(CloverFaustItems.KEY.get()) && !event.getEntity().getOffhandItem().is(CloverFaustItems.KEY.get())) {
            event.getEntity().displayClientMessage(Component.literal("Requires Basement Key"), true);
            return;
        }
        BlockPos lower = local(start, 53, 43, 19);
        // The new state is the opposite of the lower half's current OPEN value.
        boolean open = !level.getBlockState(lower).getValue(DoorBlock.OPEN);
        setBasementDoor(level, lower, open);
    }

    /**
     * True only for a closed iron door at one of the two locked positions.
     */
    public static boolean sealedDoor(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).is(Blocks.IRON_DOOR) || level.getBlockState(pos).getValue(DoorBlock.OPEN)) return false;
        StructureStart start = at(level, pos);
        return start.isValid() && lockedDoor(start, pos);
    }

    public static void unsealDoor(ServerLevel level, BlockPos pos) {
        // Either half may be passed in, and the door is always opened from its lower half.
        if (sealedDoor(level, pos)) setBasementDoor(level, local(at(level, pos), 53, 43, 19), true);
    }

    /**
     * Sets OPEN on both halves and clears POWERED, skipping any half that is no longer an iron
     * door. The block updates run inside edit() with neighbour updates.
     */
    private static void setBasementDoor(ServerLevel level, BlockPos lower, boolean open) {
        edit(() -> {
            for (int y = 0; y < 2; y++) {
                BlockPos p = lower.above(y);
                BlockState old = level.getBlockState(p);
                if (old.is(Blocks.IRON_DOOR)) level.setBlock(p, old.setValue(DoorBlock.OPEN, open).setValue(DoorBlock.POWERED, false), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            }
        });
        // With a null player, the sound plays for every nearby listener.
        level.playSound(null, lower, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1F, 1F);
    }

    /**
     * Queues a one-time glow lichen sweep of the house's lower part, swaps the
     * basement birch door for an iron one, places the key and seeds the relics.
     */
    public static void repair(ServerLevel level, StructureStart start) {
        // Everything runs inside a single edit(), so the door swap, the key placement and the
        // relic seeding bypass the protection checks.
        edit(() -> {
            BlockPos anchor = local(start, 38, 47, 48);
            // add() returns false for an anchor that is already recorded, so each house's sweep is
            // queued at most once per level per server run.
            if (CLEANED.computeIfAbsent(level, ignored -> new HashSet<>()).add(anchor)) {
                BoundingBox box = start.getBoundingBox();
                // The sweep covers the box's full horizontal extent and the 42 layers from minY up
                // to minY+41. The iterator is lazy and visits one position per step.
                CLEANUP.computeIfAbsent(level, ignored -> new ArrayDeque<>())
                        .add(BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.minY() + 41, box.maxZ())).iterator());
            }
            // Only birch halves are replaced, with facing and hinge copied over. OPEN keeps its
            // closed default, so the new iron door starts closed.
            BlockPos bottom = local(start, 53, 43, 19);
            for (int y = 0; y < 2; y++) {
                BlockPos p = bottom.above(y);
                BlockState old = level.getBlockState(p);
                if (!old.is(Blocks.BIRCH_DOOR)) continue;
                level.setBlock(p, Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(DoorBlock.FACING, old.getValue(DoorBlock.FACING))
                        .setValue(DoorBlock.HINGE, old.getValue(DoorBlock.HINGE))
                        .setValue(DoorBlock.HALF, y == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
            }
            // Placing the key before the relics lets relic seeding treat the key's slot as taken.
            ensureKey(level, start);
            for (int[] pos : HOUSE_CHESTS) {
                BlockPos chestPos = local(start, pos[0], pos[1], pos[2]);
                // Skips chests that are unloaded, missing or RIGHT halves.
                if (!level.hasChunkAt(chestPos) || !(level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) || chest.getBlockState().getValue(ChestBlock.TYPE) == ChestType.RIGHT) continue;
                seedRelic(level, chest);
            }
        });
    }

    /**
     * Rolls the relic table once per chest. The same chest in the same world always gets the same
     * seed and therefore the same roll.
     */
    private static void seedRelic(ServerLevel level, ChestBlockEntity chest) {
        CompoundTag data = chest.getPersistentData();
        if (data.getBoolean(RELICS_ROLLED)) return;
        BlockPos pos = chest.getBlockPos();
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).create(LootContextParamSets.CHEST);
        // Mixes the position hash, the world seed and a fixed constant with XOR.
        long seed = Mth.getSeed(pos) ^ level.getSeed() ^ 0x694ce79a56da50b1L;
        // A result of 0 is replaced by 1 before it is passed as the roll seed.
        ObjectArrayList<ItemStack> loot = level.getServer().reloadableRegistries().getLootTable(RELICS).getRandomItems(params, seed == 0 ? 1 : seed);
        if (!loot.isEmpty()) {
            int slot = 0;
            while (slot < chest.getContainerSize() && !chest.getItem(slot).isEmpty()) slot++;
            // A full chest stays unrolled so the relic is tried again later.
            if (slot == chest.getContainerSize()) return;
            // Only the first stack of the roll is used, placed in the first empty slot.
            chest.setItem(slot, loot.get(0));
        }
        // An empty roll is also marked as done, so it is never retried.
        data.putBoolean(RELICS_ROLLED, true);
        chest.setChanged();
    }

    /**
     * Puts the basement key into one random house chest, once, and remembers that
     * chest on the anchor chest. Returns the key chest's position.
     */
    public static BlockPos ensureKey(ServerLevel level, StructureStart start) {
        BlockPos anchorPos = local(start, 38, 47, 48);
        // Loads the chunk, unlike repair's hasChunkAt checks, so the block entity lookup below can
        // succeed.
        level.getChunkAt(anchorPos);
        // With no anchor chest, the anchor position is returned and no key is placed.
        if (!(level.getBlockEntity(anchorPos) instanceof ChestBlockEntity anchor)) return anchorPos;
        CompoundTag anchorData = anchor.getPersistentData();
        // Once a chest has been chosen, it is returned without checking that the key is still
        // inside.
        if (anchorData.contains("faust_random_key_chest")) return BlockPos.of(anchorData.getLong("faust_random_key_chest"));
        ArrayList<ChestBlockEntity> candidates = new ArrayList<>();
        ArrayList<ChestBlockEntity> havingKey = new ArrayList<>();
        for (int[] p : HOUSE_CHESTS) {
            BlockPos pos = local(start, p[0], p[1], p[2]);
            level.getChunkAt(pos);
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                // Records every house chest that already holds a key in any slot.
                for (int slot = 0; slot < chest.getContainerSize(); slot++) if (chest.getItem(slot).is(CloverFaustItems.KEY.get())) {
                    havingKey.add(chest);
                    break;
                }
                if (chest.getBlockState().getValue(ChestBlock.TYPE) != ChestType.RIGHT) candidates.add(chest);
            }
        }
        if (candidates.isEmpty()) return anchorPos;
        // A Random seeded from the level's random source shuffles the candidates, so the chosen
        // chest varies between worlds and calls.
        Collections.shuffle(candidates, new Random(level.getRandom().nextLong()));
        // The first shuffled candidate with an empty slot wins.
        for (ChestBlockEntity chest : candidates) for (int slot = 0; slot < chest.getContainerSize(); slot++) if (chest.getItem(slot).isEmpty()) {
            // Once seeding has happened and no house chest holds a key, only this chest is
            // recorded and no new key is created.
            if (havingKey.isEmpty() && anchorData.getBoolean("faust_key_seeded")) {
                anchorData.putLong("faust_random_key_chest", chest.getBlockPos().asLong());
                anchor.setChanged();
                return chest.getBlockPos();
            }
            // Clears every key stack in the house chests so that only the new key remains.
            for (ChestBlockEntity old : havingKey) for (int oldSlot = 0; oldSlot < old.getContainerSize(); oldSlot++) if (old.getItem(oldSlot).is(CloverFaustItems.KEY.get())) old.setItem(oldSlot, ItemStack.EMPTY);
            chest.setItem(slot, new ItemStack(CloverFaustItems.KEY.get()));
            anchorData.putLong("faust_random_key_chest", chest.getBlockPos().asLong());
            anchorData.putBoolean("faust_key_seeded", true);
            chest.setChanged();
            anchor.setChanged();
            return chest.getBlockPos();
        }
        // Reached when no candidate has an empty slot, so no key is placed.
        return anchorPos;
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        // Runs for each server player once every 40 of its own ticks, which is two seconds at 20
        // ticks per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 0) return;
        StructureStart start = at(player.serverLevel(), player.blockPosition());
        if (!start.isValid()) return;
        repair(player.serverLevel(), start);
        dryNearby(player.serverLevel(), player.blockPosition(), start);
    }

    /**
     * Removes glow lichen with full updates, replaces water with air and un-waterlogs blocks, all
     * within the 13×13×13 cube (2,197 positions) around the player and only inside the house's
     * bounding box.
     */
    private static void dryNearby(ServerLevel level, BlockPos center, StructureStart start) {
        edit(() -> {
            // Acts only while the player is at or below minY+42, which matches the lower part that
            // the sweep covers.
            if (center.getY() > start.getBoundingBox().minY() + 42) return;
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-6, -6, -6), center.offset(6, 6, 6))) {
                if (!level.hasChunkAt(pos) || !start.getBoundingBox().isInside(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.is(Blocks.GLOW_LICHEN)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                else if (state.is(Blocks.WATER)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                else if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), Block.UPDATE_CLIENTS);
            }
        });
    }

    /**
     * Always searches the overworld around the player's position, whatever dimension the player is
     * in. Returns 1 on success and 0 on failure as the command result.
     */
    public static int teleport(CommandSourceStack source, boolean basement) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getServer().overworld();
        Holder.Reference<Structure> holder = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolderOrThrow(ResourceKey.create(Registries.STRUCTURE, ID));
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator().findNearestMapStructure(level, HolderSet.direct(holder), player.blockPosition(), 100, false);
        if (found == null) {
            source.sendFailure(Component.literal("No Faust House found nearby."));
            return 0;
        }
        StructureStart start = level.getChunkAt(found.getFirst()).getStartForStructure(holder.value());
        // The chunk returned by the locator may hold no valid start for the house.
        if (start == null || !start.isValid()) return 0;
        // Runs repair first, so the door swap, the key placement and the queued sweep happen
        // before the player lands.
        repair(level, start);
        BlockPos anchor = basement ? local(start, 87, 4, 41) : local(start, 56, 43, 19);
        BlockPos safe = null;
        // Tries radius 0 to 6, then heights 0 to 5 above the anchor, scanning the full square for
        // each. The break ends only the dz loop, and the safe == null conditions stop the outer
        // loops.
        for (int r = 0; r <= 6 && safe == null; r++) for (int dy = 0; dy <= 5 && safe == null; dy++) for (int dx = -r; dx <= r && safe == null; dx++) for (int dz = -r; dz <= r; dz++) {
            BlockPos q = anchor.offset(dx, dy, dz);
            level.getChunkAt(q);
            // Moves the player's current box so that its feet are centred on block q.
            AABB box = player.getBoundingBox().move(q.getX() + 0.5 - player.getX(), q.getY() - player.getY(), q.getZ() + 0.5 - player.getZ());
            // A spot is accepted when the block below has a sturdy top face, the box does not
            // collide and the box holds no liquid.
            if (level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP) && level.noCollision(player, box) && !level.containsAnyLiquid(box)) {
                safe = q;
                break;
            }
        }
        if (safe == null) {
            source.sendFailure(Component.literal("No safe landing spot at Faust House."));
            return 0;
        }
        player.stopRiding();
        // Keeps the player's yaw and levels the pitch to 0, and the fall distance is reset
        // afterwards.
        player.teleportTo(level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, player.getYRot(), 0F);
        player.fallDistance = 0F;
        source.sendSuccess(() -> Component.literal("Teleported to Faust House " + (basement ? "basement" : "outside") + "."), false);
        return 1;
    }

    /**
     * {@code false} gives the key; {@code true} shows the key chest to the issuer
     * for 60 seconds.
     */
    public static int debugKey(CommandSourceStack source, boolean glow) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!glow) {
            ItemStack key = new ItemStack(CloverFaustItems.KEY.get());
            // If the inventory has no room, the key is dropped at the player instead.
            if (!player.getInventory().add(key)) player.drop(key, false);
            source.sendSuccess(() -> Component.literal("Gave Basement Key."), false);
            return 1;
        }
        ServerLevel level = source.getServer().overworld();
        // Uses the house at the player's position only when the player is in the overworld, and
        // otherwise locates the nearest one.
        StructureStart start = player.serverLevel() == level ? at(level, player.blockPosition()) : StructureStart.INVALID_START;
        if (!start.isValid()) {
            Holder.Reference<Structure> holder = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolderOrThrow(ResourceKey.create(Registries.STRUCTURE, ID));
            Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator().findNearestMapStructure(level, HolderSet.direct(holder), player.blockPosition(), 100, false);
            if (found == null) {
                source.sendFailure(Component.literal("No Faust House found nearby."));
                return 0;
            }
            start = level.getChunkAt(found.getFirst()).getStartForStructure(holder.value());
        }
        if (start == null || !start.isValid()) return 0;
        // ensureKey may return the anchor position without placing a key, so the chest is checked
        // for a key below before anything is highlighted.
        BlockPos pos = ensureKey(level, start);
        level.getChunkAt(pos);
        if (level.getBlockEntity(pos) instanceof Container chest) {
            for (int slot = 0; slot < chest.getContainerSize(); slot++) if (chest.getItem(slot).is(CloverFaustItems.KEY.get())) {
                // Sends the dimension and position only to this player.
                PacketDistributor.sendToPlayer(player, new CloverBasementKeyGlowPayload(level.dimension().location(), pos));
                source.sendSuccess(() -> Component.literal("Key chest highlighted only for you for 60 seconds at " + pos.toShortString() + " (Overworld)."), false);
                return 1;
            }
        }
        source.sendFailure(Component.literal("The key is no longer in this house's key chest."));
        return 0;
    }

}
