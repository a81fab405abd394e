/*
 * Runs a timed collapse for each dungeon run, where a run is a 2000-by-2000 column of the dungeon
 * dimension centred on its offset and saved by id. After a player first enters the treasure vault
 * and 400 ticks pass, the run gets a deadline 6000 ticks away. From then on the per-tick loop
 * sends timer payloads, shakes screens, marks ceiling blocks as warnings and later drops them as
 * tagged falling debris. Anyone still inside when the timer reaches zero is killed. Leaving
 * through the exit portal before the deadline returns the player and grants rewards, and
 * logout/login hooks return players whose run collapsed while they were offline.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.DungeonTimerPayload;
import net.ixnetix.progression.CloverAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class DungeonCollapse {
    /**
     * Persistent-data key where rememberLogout stores the run id and whether that run's collapse
     * had not yet started.
     */
    private static final String LOGOUT = "ixnetix_dungeon_logout";
    /**
     * Length of the collapse in ticks; at 20 ticks per second this is five minutes.
     */
    public static final int ESCAPE_TICKS = 6000;
    /**
     * Debris limits: tickLevel counts live tagged falling blocks and allows at most 80 new ones
     * per tick, fewer when near 240 (e.g. 200 live gives a budget of 40).
     */
    private static final int MAX_ACTIVE_DEBRIS = 240;
    private static final int MAX_NEW_DEBRIS = 80;

    /**
     * Marks falling blocks made by drop so tickLevel can count them and the debris handler can
     * damage targets and shatter them.
     */
    private static final String DEBRIS = "ixnetix_dungeon_debris";

    /**
     * Highest priority so the position snapshot is taken before lower-priority logout handlers of
     * the same event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) rememberLogout(p);
    }

    /**
     * Clears any earlier record first, so a logout outside a registered run never leaves a stale
     * one. "before" is true when the run's deadline was still unset.
     */
    public static void rememberLogout(ServerPlayer p) {
        CompoundTag tag = p.getPersistentData();
        tag.remove(LOGOUT);
        if (p.level().dimension() != CloverDungeon.DIMENSION) return;
        Instance run = instanceAt(p.serverLevel(), p.position());
        if (run == null) return;
        CompoundTag n = new CompoundTag();
        n.putLong("id", run.id);
        n.putBoolean("before", run.deadline < 0L);
        tag.put(LOGOUT, n);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) recoverLogout(p);
    }

    /**
     * Consumes the record (copied, then removed). It returns the player only if they left before
     * the collapse began, are still in the dungeon dimension, and either no run covers their
     * position or the same run has started and run out. If CloverDungeon.leave fails, the record
     * is put back so a later login can try again.
     */
    public static boolean recoverLogout(ServerPlayer p) {
        CompoundTag tag = p.getPersistentData();
        if (!tag.contains(LOGOUT)) return false;
        CompoundTag n = tag.getCompound(LOGOUT).copy();
        tag.remove(LOGOUT);
        if (p.level().dimension() != CloverDungeon.DIMENSION || !n.getBoolean("before")) return false;
        Instance run = instanceAt(p.serverLevel(), p.position());
        if (run != null && run.id != n.getLong("id")) return false;
        if (run != null && (run.deadline < 0 || run.remaining(p.serverLevel().getGameTime()) > 0)) return false;
        if (CloverDungeon.leave(p) <= 0) {
            tag.put(LOGOUT, n);
            return false;
        }
        // Clears momentum and fall distance so the returned player does not keep the motion or
        // fall damage built up inside.
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0f;
        p.sendSystemMessage(Component.literal("The dungeon closed while you were away. You have been returned safely."));
        return true;
    }

    /**
     * Stage 0-4 from elapsed collapse time in 1200-tick steps, e.g. remaining 3500 gives 2500/1200
     * = 2; remaining 0 gives 5, clamped to 4.
     */
    public static int severity(long remaining) {
        return Math.clamp((ESCAPE_TICKS - remaining) / 1200L, 0, 4);
    }

    /**
     * Ticks between new warning rounds for each stage; stage 2 gives every 30 ticks.
     */
    public static int fractureInterval(long remaining) {
        return new int[]{65, 45, 30, 20, 12}[severity(remaining)];
    }

    /**
     * State for one run. deadline and treasureEntered stay -1 until set. warnings maps marked
     * ceiling blocks to the tick they fall, lives only in memory, and is not written by Data.save.
     */
    public static final class Instance {
        public final long id;
        public final BlockPos offset;
        public final BlockPos exit;
        public final AABB vault;
        public boolean lotusPlaced;
        public CompoundTag guardian = new CompoundTag();
        public CompoundTag chart = new CompoundTag();
        /**
         * Exit layout revision; tickLevel upgrades runs below 2 once, before their collapse
         * starts.
         */
        public int portalVersion;
        public long deadline = -1;
        public long treasureEntered = -1;
        final Map<BlockPos, Long> warnings = new HashMap<>();

        public Instance(long id, BlockPos offset, BlockPos exit, AABB vault) {
            this.id = id;
            this.offset = offset;
            this.exit = exit;
            this.vault = vault;
        }

        /**
         * Tests only X and Z, so any height counts; the run covers offset ±999 blocks.
         */
        public boolean contains(Vec3 p) {
            return Math.abs(p.x - offset.getX()) < 1000 && Math.abs(p.z - offset.getZ()) < 1000;
        }

        /**
         * Only the first call sets the deadline; later calls return false and leave it unchanged.
         */
        public boolean start(long now) {
            if (deadline >= 0) return false;
            deadline = now + ESCAPE_TICKS;
            return true;
        }

        /**
         * Shows the collapse timer once it has started, or the 400-tick vault countdown, e.g.
         * entered at 1000 and now 1150 gives 250; otherwise -1.
         */
        public long displayRemaining(long now) {
            return deadline >= 0 ? remaining(now)
                    : treasureEntered >= 0 ? Math.max(0L, treasureEntered + 400L - now) : -1L;
        }

        /**
         * The first occupied call starts the vault clock. After that, occupancy no longer matters,
         * and the collapse starts 400 ticks later even if everyone has left. Returns true only on
         * the tick the deadline is set.
         */
        public boolean visitTreasure(long now, boolean occupied) {
            if (deadline >= 0) return false;
            if (treasureEntered < 0) {
                if (!occupied) return false;
                treasureEntered = now;
            }
            return now - treasureEntered >= 400L && start(now);
        }

        public long remaining(long now) {
            return Math.max(0L, deadline - now);
        }
    }

    /**
     * Saved under "ixnetix_dungeon_collapse". The LinkedHashMap keeps registration order, which
     * sets the scan order in instanceAt and the save order.
     */
    public static final class Data extends SavedData {
        public final Map<Long, Instance> instances = new LinkedHashMap<>();

        /**
         * Creates an empty Data when nothing is saved yet; no data-fixer type is given.
         */
        public static Data get(ServerLevel l) {
            return l.getDataStorage().computeIfAbsent(new Factory<>(Data::new,
                    (tag, lookup) -> load(tag), null), "ixnetix_dungeon_collapse");
        }

        /**
         * Skips entries whose vault array does not hold exactly six ints. A missing deadline or
         * treasureEntered becomes -1.
         */
        public static Data load(CompoundTag tag) {
            Data data = new Data();
            ListTag list = tag.getList("instances", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag n = list.getCompound(i);
                int[] bounds = n.getIntArray("vault");
                if (bounds.length != 6) continue;
                Instance instance = new Instance(n.getLong("id"), BlockPos.of(n.getLong("offset")),
                        BlockPos.of(n.getLong("exit")), new AABB(bounds[0], bounds[1], bounds[2],
                                bounds[3], bounds[4], bounds[5]));
                instance.lotusPlaced = n.getBoolean("lotusPlaced");
                instance.guardian = n.getCompound("guardian");
                instance.chart = n.getCompound("chart");
                instance.portalVersion = n.getInt("portalVersion");
                instance.deadline = n.contains("deadline") ? n.getLong("deadline") : -1L;
                instance.treasureEntered = n.contains("treasureEntered") ? n.getLong("treasureEntered") : -1L;
                // A record with a non-negative "opened" tick, no vault entry, and a deadline
                // exactly opened + 36000 has its deadline cleared, so its collapse waits for a
                // vault visit.
                if (n.contains("opened") && n.getLong("opened") >= 0L && instance.treasureEntered < 0L
                        && instance.deadline == n.getLong("opened") + 36_000L) {
                    instance.deadline = -1L;
                }
                data.instances.put(instance.id, instance);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            ListTag list = new ListTag();
            for (Instance i : instances.values()) {
                CompoundTag n = new CompoundTag();
                n.putBoolean("lotusPlaced", i.lotusPlaced);
                n.put("guardian", i.guardian);
                n.put("chart", i.chart);
                n.putInt("portalVersion", i.portalVersion);
                n.putLong("id", i.id);
                n.putLong("offset", i.offset.asLong());
                n.putLong("exit", i.exit.asLong());
                n.putLong("deadline", i.deadline);
                n.putLong("treasureEntered", i.treasureEntered);
                n.putIntArray("vault", new int[]{(int) i.vault.minX, (int) i.vault.minY,
                        (int) i.vault.minZ, (int) i.vault.maxX, (int) i.vault.maxY, (int) i.vault.maxZ});
                list.add(n);
            }
            tag.put("instances", list);
            return tag;
        }
    }

    /**
     * Uses piece 1 as the main hall and picks its port farther from the hub point (50,12,50) as
     * the far end. The exit sits two blocks back from that port, shifted by offset. orElseThrow
     * fails when the plan has no "treasure_vault" piece.
     */
    public static Instance register(ServerLevel level, long id, BlockPos offset, DungeonLayout.Plan plan) {
        DungeonLayout.Piece hall = plan.pieces().get(1);
        BlockPos hub = plan.pieces().getFirst().world(new BlockPos(50, 12, 50));
        DungeonLayout.Port end = hall.port(0).pos().distSqr(hub) > hall.port(1).pos().distSqr(hub)
                ? hall.port(0) : hall.port(1);
        BlockPos exit = end.pos().relative(end.facing().getOpposite(), 2).offset(offset);
        // The portal plane lies along the axis perpendicular to the port's facing.
        Direction side = end.facing().getClockWise();
        installExit(level, exit, side.getAxis());
        DungeonLayout.Piece piece = plan.pieces().stream()
                .filter(p -> p.spec().id().equals("treasure_vault")).findFirst().orElseThrow();
        Instance instance = new Instance(id, offset, exit, DungeonVault.interior(piece).move(offset));
        instance.chart = DungeonMap.chart(plan, offset, exit);
        // Built at the current layout revision, so tickLevel's upgrade branch skips this run.
        instance.portalVersion = 2;
        Data data = Data.get(level);
        data.instances.put(id, instance);
        data.setDirty();
        DungeonLoot.register(level, id, offset, plan);
        DungeonVault.register(level, offset, plan);
        return instance;
    }

    /**
     * Places the gate shape one block below exit. For the Z axis each local (x,y,z) becomes
     * (-z,y,x) and block states turn a quarter clockwise, and any block with the portal AXIS
     * property is forced to the given axis. Flag 3 updates neighbours and clients.
     */
    public static void installExit(ServerLevel level, BlockPos exit, Direction.Axis axis) {
        BlockPos base = exit.below();
        Rotation rotation = axis == Direction.Axis.Z ? Rotation.CLOCKWISE_90 : Rotation.NONE;
        DungeonProtection.edit(() -> {
            for (Map.Entry<BlockPos, BlockState> entry : DungeonGates.shape(BlockPos.ZERO).entrySet()) {
                BlockPos local = entry.getKey();
                BlockPos at = (axis == Direction.Axis.Z ? new BlockPos(-local.getZ(), local.getY(), local.getX())
                        : local).offset(base);
                BlockState state = entry.getValue().rotate(rotation);
                if (state.hasProperty(DungeonPortal.AXIS)) {
                    state = state.setValue(DungeonPortal.AXIS, axis);
                }
                level.setBlock(at, state, 3);
            }
        });
    }

    /**
     * Null outside the dungeon dimension; otherwise the first run, in registration order, whose
     * square holds the position.
     */
    public static Instance instanceAt(ServerLevel l, Vec3 pos) {
        if (l.dimension() != CloverDungeon.DIMENSION) return null;
        for (Instance i : Data.get(l).instances.values()) if (i.contains(pos)) return i;
        return null;
    }

    /**
     * The player must be within 6 blocks of the exit centre (squared distance 36). After the
     * deadline has passed, touching the exit kills them instead. Advancement and rewards are
     * granted only when leave reports success.
     */
    public static boolean exit(ServerPlayer p) {
        Instance i = instanceAt(p.serverLevel(), p.position());
        if (i == null || p.distanceToSqr(Vec3.atCenterOf(i.exit)) > 36) return false;
        if (i.deadline >= 0 && i.remaining(p.serverLevel().getGameTime()) == 0L) {
            bury(p);
            return false;
        }
        ServerLevel level = p.serverLevel();
        boolean left = CloverDungeon.leave(p) > 0;
        if (left) {
            CloverAdvancements.escaped(p, level, i);
            DungeonRewards.escape(p, level, i.id);
        }
        return left;
    }

    /**
     * Sets health to zero, then runs death with a generic kill source.
     */
    private static void bury(ServerPlayer p) {
        p.setHealth(0f);
        p.die(p.damageSources().genericKill());
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent e) {
        if (e.getDimension() == CloverDungeon.DIMENSION && e.getEntity() instanceof ServerPlayer p && p.level().dimension() != CloverDungeon.DIMENSION) {
            CloverDungeon.rememberReturn(p);
        }
    }

    /**
     * Non-players never qualify, and the client side always passes. Inside the dungeon, a player
     * may ride only while their run's collapse is running and not expired.
     */
    public static boolean playerBroomAllowed(Entity rider) {
        if (!(rider instanceof Player)) return false;
        if (rider.level().dimension() != CloverDungeon.DIMENSION) return true;
        if (rider.level().isClientSide()) return true;
        ServerLevel level = (ServerLevel) rider.level();
        Instance run = instanceAt(level, rider.position());
        return run != null && run.deadline >= 0 && run.remaining(level.getGameTime()) > 0;
    }

    @SubscribeEvent
    public static void mount(EntityMountEvent e) {
        if (!e.getLevel().isClientSide() && e.isMounting()
                && e.getLevel().dimension() == CloverDungeon.DIMENSION
                && e.getEntityBeingMounted() instanceof BroomEntityEntity broom
                && !playerBroomAllowed(e.getEntityMounting())
                && !(DungeonExplorers.mayUseBroom(e.getEntityMounting())
                && broom.getPersistentData().getBoolean("DungeonExplorerBroom")
                && broom.isOwnedBy(e.getEntityMounting()))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        ServerLevel level = e.getServer().getLevel(CloverDungeon.DIMENSION);
        if (level != null) tickLevel(level);
    }

    public static void tickLevel(ServerLevel level) {
        long now = level.getGameTime();
        Data data = Data.get(level);
        // Every 20 ticks each player in the level gets the displayed time, whether the collapse is
        // running, and the point 64 above the run offset. Players outside any run get -1 and null.
        if (now % 20 == 0) {
            for (ServerPlayer p : level.players()) {
                Instance i = instanceAt(level, p.position());
                PacketDistributor.sendToPlayer(p, new DungeonTimerPayload(
                        i == null ? -1L : i.displayRemaining(now),
                        i != null && i.deadline >= 0, i == null ? null : i.offset.above(64)));
            }
        }
        // Counts debris across the whole level, so one budget is shared by all runs this tick.
        int activeDebris = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof FallingBlockEntity && entity.getPersistentData().getBoolean(DEBRIS)) {
                activeDebris++;
            }
        }
        int debrisBudget = Math.max(0, Math.min(MAX_NEW_DEBRIS, MAX_ACTIVE_DEBRIS - activeDebris));
        for (Instance i : data.instances.values()) {
            // Only living non-spectators inside the run count. Runs with nobody present skip
            // everything below, including burial, though their deadline keeps running on game
            // time.
            List<ServerPlayer> players = level.players().stream()
                    .filter(player -> player.isAlive() && !player.isSpectator() && i.contains(player.position()))
                    .toList();
            if (players.isEmpty()) continue;
            // Revision 0 reinstalls the exit on its existing axis (Z if unreadable) and rebuilds
            // the approach; revision 1 only repairs the exit wall.
            if (i.portalVersion < 2 && i.deadline < 0) {
                if (i.portalVersion < 1) {
                    BlockState state = level.getBlockState(i.exit);
                    Direction.Axis axis = state.hasProperty(DungeonPortal.AXIS)
                            ? state.getValue(DungeonPortal.AXIS) : Direction.Axis.Z;
                    installExit(level, i.exit, axis);
                    DungeonProtection.edit(() -> {
                        for (DungeonBuild.Edit edit : DungeonBuild.exitApproach(i.offset)) {
                            level.setBlock(edit.pos(), edit.state(), 3);
                        }
                    });
                } else {
                    DungeonProtection.edit(() -> {
                        for (DungeonBuild.Edit edit : DungeonBuild.exitWallRepair(i.offset)) {
                            level.setBlock(edit.pos(), edit.state(), 3);
                        }
                    });
                }
                i.portalVersion = 2;
                data.setDirty();
            }
            // Saves only when the vault clock or the deadline was first set this tick.
            long previousEntry = i.treasureEntered;
            boolean started = i.visitTreasure(now, players.stream()
                    .anyMatch(player -> i.vault.contains(player.position())));
            if (started || previousEntry != i.treasureEntered) data.setDirty();
            // Portal particles every 10 ticks, also before the collapse.
            if (now % 10 == 0) {
                Vec3 at = Vec3.atCenterOf(i.exit);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1, at.z, 12, 1, 1.5, 1, 0.04);
            }
            if (i.deadline < 0) continue;
            long remaining = i.remaining(now);
            int stage = severity(remaining);
            for (ServerPlayer p : players) {
                // started is true only on the tick the deadline was set, so the announcement
                // happens once.
                if (started) {
                    p.sendSystemMessage(Component.literal("The dungeon is crumbling! Reach the exit portal at the far end of the main hallway before time runs out."));
                    shake(level, p.position(), 24, 30, 0.25f);
                    level.playSound(null, p.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE,
                            SoundSource.BLOCKS, 0.6f, 0.65f);
                }
                // At zero, every present player is killed, and this repeats each tick while anyone
                // is inside.
                if (remaining == 0) {
                    p.sendSystemMessage(Component.literal("You were buried when the dungeon collapsed."));
                    bury(p);
                } else if (now % (100 - stage * 15) == 0) {
                    shake(level, p.position(), 16, 20, 0.08f + stage * 0.05f);
                }
            }
            // After the collapse ends, pending warnings are dropped and no new ones are made.
            if (remaining == 0) {
                i.warnings.clear();
                continue;
            }
            // Warnings in unloaded chunks are discarded. A due warning whose block can no longer
            // fall is removed. Otherwise it drops a chunk capped by the remaining budget,
            // subtracting the blocks spawned; with no budget it waits for a later tick. Warnings
            // not yet due shed dust every 4 ticks.
            Iterator<Map.Entry<BlockPos, Long>> it = i.warnings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, Long> entry = it.next();
                BlockPos pos = entry.getKey();
                if (!level.hasChunkAt(pos)) {
                    it.remove();
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (now >= entry.getValue()) {
                    if (!canFall(level, pos, i.exit)) it.remove();
                    else if (debrisBudget > 0) {
                        debrisBudget -= dropChunk(level, pos, i.exit, inMainRoom(i, pos), stage, debrisBudget).size();
                        it.remove();
                    }
                } else if (now % 4 == 0) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5, 5, 0.35, 0.1, 0.35, 0.03);
                }
            }
            // A new round runs every interval ticks while fewer than 18 warnings are pending. The
            // starting player rotates with now / interval. Each player gets 1 + stage/2 attempts,
            // capped at 6 in total, e.g. stage 4 with 3 players gives 3, 3 and 0. count tracks
            // attempts, not successful warnings.
            int interval = fractureInterval(remaining);
            if (now % interval == 0 && i.warnings.size() < 18) {
                int count = 0;
                int first = (int) ((now / interval) % players.size());
                for (int n = 0; n < players.size(); n++) {
                    ServerPlayer p = players.get((first + n) % players.size());
                    for (int burst = 0; burst < 1 + stage / 2 && count < 6 && i.warnings.size() < 18; count++, burst++) {
                        warn(level, i, p.blockPosition(), now, stage);
                    }
                    if (count >= 6) break;
                }
            }
        }
    }

    /**
     * Nothing within 10 blocks of the exit falls (squared distance 100). Only full-collision
     * stone-type blocks without a block entity qualify.
     */
    static boolean canFall(ServerLevel l, BlockPos p, BlockPos exit) {
        if (p.distSqr(exit) < 100) return false;
        BlockState s = l.getBlockState(p);
        return !s.hasBlockEntity() && s.isCollisionShapeFullBlock(l, p) && (s.is(Blocks.STONE_BRICKS)
                || s.is(Blocks.MOSSY_STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS)
                || s.is(Blocks.STONE) || s.is(Blocks.DEEPSLATE_BRICKS) || s.is(Blocks.DEEPSLATE_TILES));
    }

    /**
     * A box the size of the hub piece anchored at offset in X and Z but starting 64 blocks above
     * offset in Y.
     */
    static boolean inMainRoom(Instance i, BlockPos p) {
        BlockPos size = DungeonLayout.HUB.size();
        return p.getX() >= i.offset.getX() && p.getX() < i.offset.getX() + size.getX()
                && p.getZ() >= i.offset.getZ() && p.getZ() < i.offset.getZ() + size.getZ()
                && p.getY() >= 64 + i.offset.getY() && p.getY() < 64 + i.offset.getY() + size.getY();
    }

    /**
     * Scans upward from 3 blocks above base up to range, stopping at build height. It returns the
     * first block that can fall with air beneath it, or null on an unloaded chunk or no match.
     */
    public static BlockPos findCeiling(ServerLevel l, BlockPos base, BlockPos exit, int range) {
        for (int y = 3; y <= range && base.getY() + y < l.getMaxBuildHeight(); y++) {
            BlockPos p = base.above(y);
            if (!l.hasChunkAt(p)) return null;
            if (canFall(l, p, exit) && l.getBlockState(p.below()).isAir()) return p;
        }
        return null;
    }

    /**
     * Search height is hub height + 16 in the main room and 96 elsewhere. It tries up to 8 random
     * columns within ±4 blocks, rejects spots within 5 blocks of an existing warning, and sets the
     * fall delay to max(20, 35 - 4 × stage): 35 at stage 0, 20 at stage 4.
     */
    static void warn(ServerLevel l, Instance i, BlockPos player, long now, int stage) {
        int range = inMainRoom(i, player) ? DungeonLayout.HUB.size().getY() + 16 : 96;
        for (int attempt = 0; attempt < 8; attempt++) {
            BlockPos base = player.offset(l.random.nextInt(9) - 4, 0, l.random.nextInt(9) - 4);
            BlockPos p = findCeiling(l, base, i.exit, range);
            if (p != null && i.warnings.keySet().stream().noneMatch(q -> q.distSqr(p) < 25)) {
                i.warnings.put(p, now + Math.max(20, 35 - stage * 4));
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, l.getBlockState(p)),
                        base.getX() + 0.5, base.getY() + 2.5, base.getZ() + 0.5, 12, 0.8, 0.3, 0.8, 0.015);
                return;
            }
        }
    }

    /**
     * Drops the source block and the block above it across a 3×3 area when large, otherwise just
     * the source; no count limit applies.
     */
    public static List<FallingBlockEntity> dropChunk(
            ServerLevel l, BlockPos source, BlockPos exit, boolean large) {
        ArrayList<FallingBlockEntity> result = new ArrayList<>();
        int radius = large ? 1 : 0;
        int depth = large ? 2 : 1;
        for (int y = 0; y < depth; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos p = source.offset(x, y, z);
                    if (canFall(l, p, exit)) result.add(drop(l, p));
                }
            }
        }
        return result;
    }

    /**
     * Stage 0 drops one block, stage 1 a 3×3 layer, and stages 2-4 two layers. In the main room,
     * stage 3 widens to 5×5 and stage 4 to 5×5×3. Layers go upward from source, and the limit is
     * checked before each position, with a negative limit treated as 0.
     */
    public static List<FallingBlockEntity> dropChunk(ServerLevel l, BlockPos source,
            BlockPos exit, boolean mainRoom, int stage, int limit) {
        stage = Math.clamp(stage, 0, 4);
        int radius = stage == 0 ? 0 : mainRoom && stage >= 3 ? 2 : 1;
        int depth = stage < 2 ? 1 : mainRoom && stage == 4 ? 3 : 2;
        ArrayList<FallingBlockEntity> result = new ArrayList<>();
        for (int y = 0; y < depth; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (result.size() >= Math.max(0, limit)) return result;
                    BlockPos at = source.offset(x, y, z);
                    if (canFall(l, at, exit)) result.add(drop(l, at));
                }
            }
        }
        return result;
    }

    /**
     * Turns the block into a falling entity inside DungeonProtection.withEdits. It gives no item
     * drop, carries the debris tag and starts moving slightly downward.
     */
    public static FallingBlockEntity drop(ServerLevel l, BlockPos p) {
        FallingBlockEntity f = DungeonProtection.withEdits(() -> FallingBlockEntity.fall(l, p, l.getBlockState(p)));
        f.dropItem = false;
        f.disableDrop();
        f.getPersistentData().putBoolean(DEBRIS, true);
        f.setDeltaMovement(0, -0.05, 0);
        l.playSound(null, p, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1f, 0.65f);
        return f;
    }

    @SubscribeEvent
    public static void debris(EntityTickEvent.Pre e) {
        if (e.getEntity() instanceof FallingBlockEntity f && f.level() instanceof ServerLevel l
                && f.getPersistentData().getBoolean(DEBRIS)) {
            Vec3 motion = f.getDeltaMovement().add(0, -0.04, 0);
            AABB sweep = f.getBoundingBox().expandTowards(motion).inflate(0.05);
            for (LivingEntity target : l.getEntitiesOfClass(LivingEntity.class, sweep,
                    t -> t.isAlive() && !t.isSpectator())) {
                String key = "hit_" + target.getUUID();
                if (f.getPersistentData().getBoolean(key)) continue;
                f.getPersistentData().putBoolean(key, true);
                target.hurt(l.damageSources().fallingBlock(f),
                        Math.min(14f, 4f + (float) Math.abs(motion.y) * 6f));
            }
            // Shatters on landing, on a blocked path, or after 160 ticks. The tick is cancelled
            // after discard so the entity never lands as a placed block.
            if (f.onGround() || !l.noCollision(f, f.getBoundingBox().move(motion)) || f.time > 160) {
                Vec3 p = f.position();
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, f.getBlockState()),
                        p.x, p.y + 0.3, p.z, 24, 0.6, 0.3, 0.6, 0.08);
                l.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.3, p.z, 8, 0.5, 0.15, 0.5, 0.04);
                l.playSound(null, f.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.5f, 0.55f);
                shake(l, p, 22, 18, 0.85f);
                f.discard();
                e.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Sends the spell screen-shake effect with its final argument fixed at 0.
     */
    private static void shake(ServerLevel l, Vec3 p, float range, int ticks, float strength) {
        CloverMagicServerHandler.sendSpellScreenShake(l, p, range, ticks, strength, 0);
    }
}
