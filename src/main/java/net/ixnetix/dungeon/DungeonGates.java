/*
 * Spawns and manages dungeon gates, which are stone portal frames placed in the Overworld. A
 * once-per-second server tick counts down a timer kept in the root Data. When the timer runs out,
 * it picks a squad player, loads chunks around a random point near them and tries positions until
 * spawn builds the frame described by shape. Standing at a gate, requestEntry starts dungeon
 * generation for the first group and queues later ones; generated then records arrival points and
 * sends queued groups through travelGroup. maintain and close remove gates that expire, lose their
 * instance or sit empty, putting back the recorded vegetation, while the event handlers keep gate
 * blocks from being broken or blown up.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.ixnetix.worldgen.CloverStructureSpacing;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class DungeonGates {
  /**
   * SPAWN_RANGE is the farthest a gate may be placed from the chosen player, in blocks.
   * UNENTERED_TICKS is 30 × 60 × 20 = 36000 ticks, so a gate nobody enters lasts 30 minutes.
   */
  public static final int SPAWN_RANGE = 2500, UNENTERED_TICKS = 30 * 60 * 20;

  /**
   * Returns the ticks until the next automatic spawn from the root Data. The interval is the
   * gamerule in minutes × 1200 ticks, so the default of 60 gives 72000. It also initialises or
   * shortens the stored time, exactly as tick does.
   */
  public static int nextSpawnTicks(ServerPlayer p) {
    var l = p.server.overworld();
    var d = Data.get(l);
    var interval = l.getGameRules().getInt(INTERVAL) * 1200L;
    var now = l.getGameTime();
    // A negative next means the time was never set. A gap larger than one interval happens when
    // the gamerule is lowered, so the wait is capped at the new interval.
    if (d.next < 0 || d.next - now > interval) {
      d.next = now + interval;
      d.setDirty();
    }
    // The clamp keeps the long difference inside int range and never negative once the time has
    // passed.
    return (int) Math.min(Integer.MAX_VALUE, Math.max(0, d.next - now));
  }

  public static String nextSpawnText(ServerPlayer p) {
    // Adding 19 before dividing rounds up to whole seconds, so 1 tick shows as 1 second. For
    // example, 3725 seconds prints as 01:02:05. Zero means the spawn is due but waiting for a
    // squad player or a place to put the gate.
    int seconds = (nextSpawnTicks(p) + 19) / 20;
    return seconds == 0
        ? "Waiting for eligible squad member / location"
        : String.format(Locale.ROOT, "Next dungeon: %02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }

  /**
   * Gives an empty string unless the player's persistent tag has the quest-timer flag set.
   */
  public static String squadTimer(ServerPlayer p) {
    return p.getPersistentData().getBoolean("ixnetix_dungeon_quest_timer") ? nextSpawnText(p) : "";
  }

  /**
   * The gamerule defaults to 60 minutes. The change callback clamps any value into 1..10080
   * minutes (one week) and writes back only when the value was out of range.
   */
  public static final GameRules.Key<GameRules.IntegerValue> INTERVAL =
      GameRules.register("BCDungeonGateMinutes", GameRules.Category.MISC,
          GameRules.IntegerValue.create(60, (s, v) -> {
            var n = Math.clamp(v.get(), 1, 10_080);
            if (n != v.get()) v.set(n, s);
          }));

  /**
   * Per-gate state stored in the Overworld's saved data. The root instance also carries the spawn
   * schedule (next, searching) and holds every extra gate in additional. Only the root is
   * registered with the data storage.
   */
  public static final class Data extends SavedData {
    /**
     * next is the game time of the next automatic spawn and is read only from the root. expires is
     * when an unentered gate closes. id keys the dungeon instance, and emptySince is when the
     * dungeon was last seen without players; -1 marks the unset values.
     */
    public long next = -1, expires, id = -1, emptySince = -1;
    @Nullable public BlockPos origin;
    @Nullable public BlockPos arrival;
    public @Nullable UUID pending;
    /**
     * Not written by save. It only stops a second chunk-loading search from starting while one is
     * in progress.
     */
    boolean searching;
    public boolean entered;
    /**
     * Extra gates open alongside the root's own gate. Each one's owner points back to the root.
     */
    public final List<Data> additional = new ArrayList<>();
    /**
     * Null for the root. For a child it is the root, so marking a child dirty also marks the
     * stored root.
     */
    private Data owner;

    /**
     * Forwards the dirty flag to the owner, because only the root is saved through the storage and
     * it writes its children inside its own tag.
     */
    @Override
    public void setDirty() {
      super.setDirty();
      if (owner != null) owner.setDirty();
    }

    /**
     * The vegetation that stood where the frame was built, by position, so close can put it back.
     * It can include the other half of a double plant lying outside the frame.
     */
    public final Map<BlockPos, BlockState> foliage = new HashMap<>();
    public final List<BlockPos> entrances = new ArrayList<>();
    public final Map<UUID, BlockPos> assignments = new HashMap<>();
    /**
     * Groups that asked to enter before generation finished, keyed by leader, in request order.
     * Like pending, it is not written by save.
     */
    public final Map<UUID, List<UUID>> waiting = new LinkedHashMap<>();

    /**
     * Loads or creates the saved data under one fixed name in the given level's storage. Callers
     * pass the Overworld.
     */
    public static Data get(ServerLevel l) {
      return l.getDataStorage().computeIfAbsent(
          new SavedData.Factory<>(Data::new, (t, r) -> load(t), null), "ixnetix_dungeon_gates");
    }

    /**
     * Reads a gate and, recursively, its children. Keys that are missing fall back to zero or
     * empty values.
     */
    static Data load(CompoundTag t) {
      var d = new Data();
      d.next = t.getLong("next");
      d.expires = t.getLong("expires");
      d.id = t.getLong("id");
      d.emptySince = t.getLong("emptySince");
      // Tags without an entered flag count a gate as entered when it already has an arrival point.
      d.entered = t.contains("entered") ? t.getBoolean("entered") : t.contains("arrival");
      if (t.contains("origin")) d.origin = BlockPos.of(t.getLong("origin"));
      if (t.contains("arrival")) d.arrival = BlockPos.of(t.getLong("arrival"));
      for (var value : t.getList("foliage", Tag.TAG_COMPOUND)) {
        var entry = (CompoundTag) value;
        d.foliage.put(BlockPos.of(entry.getLong("pos")), NbtUtils.readBlockState(
            BuiltInRegistries.BLOCK.asLookup(), entry.getCompound("state")));
      }
      for (long pos : t.getLongArray("entrances")) d.entrances.add(BlockPos.of(pos));
      for (var value : t.getList("assignments", Tag.TAG_COMPOUND)) {
        var entry = (CompoundTag) value;
        if (entry.hasUUID("player")) d.assignments.put(entry.getUUID("player"), BlockPos.of(entry.getLong("pos")));
      }
      // Each child is read by the same method and linked to this gate as its owner, so later
      // changes to it dirty this one.
      for (var value : t.getList("additional", Tag.TAG_COMPOUND)) {
        var child = load((CompoundTag) value);
        child.owner = d;
        d.additional.add(child);
      }
      return d;
    }

    /**
     * Writes every field except pending, waiting and searching. After a reload, gates therefore
     * have no generation in progress and no queued groups.
     */
    public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
      t.putBoolean("entered", entered);
      t.putLong("next", next);
      t.putLong("expires", expires);
      t.putLong("id", id);
      t.putLong("emptySince", emptySince);
      if (origin != null) t.putLong("origin", origin.asLong());
      if (arrival != null) t.putLong("arrival", arrival.asLong());
      t.putLongArray("entrances", entrances.stream().mapToLong(BlockPos::asLong).toArray());
      var entries = new ListTag();
      assignments.forEach((player, pos) -> {
        var entry = new CompoundTag();
        entry.putUUID("player", player);
        entry.putLong("pos", pos.asLong());
        entries.add(entry);
      });
      t.put("assignments", entries);
      var plants = new ListTag();
      foliage.forEach((pos, state) -> {
        var plant = new CompoundTag();
        plant.putLong("pos", pos.asLong());
        plant.put("state", NbtUtils.writeBlockState(state));
        plants.add(plant);
      });
      t.put("foliage", plants);
      var others = new ListTag();
      // Children are nested in this tag rather than saved separately.
      for (var child : additional) others.add(child.save(new CompoundTag(), r));
      t.put("additional", others);
      return t;
    }
  }

  /**
   * Builds a fresh list of the gates that currently have an origin, root first. Because the list
   * is a copy, callers may close gates while looping over it.
   */
  public static List<Data> active(ServerLevel l) {
    var root = Data.get(l);
    var result = new ArrayList<Data>();
    if (root.origin != null) result.add(root);
    for (var gate : root.additional) if (gate.origin != null) result.add(gate);
    return result;
  }

  /**
   * Compares squared distances from the player to each gate's centre block. Returns null when no
   * gate is active.
   */
  public static @Nullable Data nearest(ServerPlayer p) {
    return active(p.server.overworld()).stream()
        .min(Comparator.comparingDouble(g -> p.distanceToSqr(Vec3.atCenterOf(g.origin))))
        .orElse(null);
  }

  /**
   * A gate counts as near only for a living, non-spectator player in the Overworld. The limit of
   * 64 is a squared distance, meaning 8 blocks from the nearest gate's centre.
   */
  public static @Nullable Data nearbyGate(ServerPlayer p) {
    if (p.level() != p.server.overworld() || !p.isAlive() || p.isSpectator()) return null;
    var gate = nearest(p);
    return gate != null && p.distanceToSqr(Vec3.atCenterOf(gate.origin)) <= 64.0 ? gate : null;
  }

  public static Map<BlockPos, BlockState> shape(BlockPos o) { return shape(o, false); }

  /**
   * Returns a map from position to block for the frame, relative to origin o, where o is the
   * anchor block in the floor's centre. Later puts replace earlier values at the same position, so
   * the order of the steps below matters.
   */
  public static Map<BlockPos, BlockState> shape(BlockPos o, boolean gravito) {
    var m = new LinkedHashMap<BlockPos, BlockState>();
    for (int x = -3; x <= 3; x++) for (int z = -1; z <= 1; z++)
      m.put(o.offset(x, 0, z), Blocks.STONE_BRICKS.defaultBlockState());
    // Two pillars at x −2 and +2, two blocks deep, rising from y 1 to 6. Heights divisible by 3 (3
    // and 6) get chiseled bricks, other even heights (2 and 4) mossy, and the rest (1 and 5)
    // cracked.
    for (int y = 1; y <= 6; y++) for (int x : new int[] {-2, 2}) for (int z = 0; z <= 1; z++)
      m.put(o.offset(x, y, z), (y % 3 == 0 ? Blocks.CHISELED_STONE_BRICKS
          : y % 2 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.CRACKED_STONE_BRICKS).defaultBlockState());
    // The lintel row at y 6 replaces the pillar tops at (±2, 6, 0) with mossy bricks.
    for (int x = -2; x <= 2; x++) m.put(o.offset(x, 6, 0), Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
    m.put(o.offset(-2, 7, 0), Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
    m.put(o.offset(2, 7, 0), Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
    for (int y = 1; y <= 3; y++) m.put(o.offset(-3, y, 1), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
    for (int y = 1; y <= 2; y++) m.put(o.offset(3, y, 1), Blocks.MOSSY_STONE_BRICKS.defaultBlockState());

    // A portal surface three wide (x −1..1) and five high (y 1..5) in the z 0 plane. It does not
    // touch the pillars at x ±2.
    var surface = (gravito ? DungeonGateBlocks.GRAVITO : DungeonGateBlocks.PORTAL).get().defaultBlockState()
        .setValue(DungeonPortal.AXIS, Direction.Axis.X);
    for (int x = -1; x <= 1; x++) for (int y = 1; y <= 5; y++) m.put(o.offset(x, y, 0), surface);
    // The anchor replaces the centre floor block and stores which kind of gate this is.
    m.put(o, DungeonGateBlocks.ANCHOR.get().defaultBlockState()
        .setValue(DungeonGateBlocks.Anchor.GRAVITO, gravito));
    // The gravito variant stops here, so it has no crystals. Otherwise crystals go on the two
    // front floor corners and on top of the two-high post at (3, 2, 1).
    if (gravito) return m;
    m.put(o.offset(-3, 1, -1), CloverCrystalBlocks.LARGE.get().defaultBlockState());
    m.put(o.offset(3, 1, -1), CloverCrystalBlocks.MEDIUM.get().defaultBlockState());
    m.put(o.offset(3, 3, 1), CloverCrystalBlocks.SMALL.get().defaultBlockState());
    return m;
  }

  /**
   * A cheap box test first (x ±3, z ±1, y 0..7 from the origin) avoids building the shape map for
   * most positions. Then the exact check uses the non-gravito layout.
   */
  public static boolean protectedAt(ServerLevel l, BlockPos p) {
    return l.dimension() == Level.OVERWORLD && active(l).stream().anyMatch(d ->
        Math.abs(p.getX() - d.origin.getX()) <= 3
            && Math.abs(p.getZ() - d.origin.getZ()) <= 1
            && p.getY() >= d.origin.getY() && p.getY() <= d.origin.getY() + 7
            && shape(d.origin).containsKey(p));
  }

  private static boolean vegetation(BlockState s) {
    return s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN)
        || s.is(Blocks.LARGE_FERN) || s.is(Blocks.SNOW);
  }

  /**
   * Decides whether a frame may be built at o. A frame whose floor block sits at o needs room up
   * to o + 7.
   */
  public static boolean safe(ServerLevel l, BlockPos o) {
    // The y + 7 bound keeps the top row of the frame below the build limit.
    if (o.getY() < l.getMinBuildHeight() + 1 || o.getY() + 7 >= l.getMaxBuildHeight()) return false;
    // The spacing check uses a box one block wider than the frame on each side in z and one block
    // lower than the floor.
    var bounds = new BoundingBox(o.getX() - 3, o.getY() - 1, o.getZ() - 2,
        o.getX() + 3, o.getY() + 7, o.getZ() + 2);
    if (!CloverStructureSpacing.canPlaceNew(l, "ixnetix:dungeon_gate", bounds)) return false;
    // Every floor cell needs a loaded chunk inside the world border, a block below with a sturdy
    // top face and no fluid there.
    for (int x = -3; x <= 3; x++) for (int z = -1; z <= 1; z++) {
      var foot = o.offset(x, 0, z);
      if (!l.hasChunkAt(foot) || !l.getWorldBorder().isWithinBounds(foot)
          || !l.getBlockState(foot.below()).isFaceSturdy(l, foot.below(), Direction.UP)
          || !l.getFluidState(foot.below()).isEmpty()) return false;
    }
    // Besides the frame itself, 3 × 3 clearances at z −2 and z +2 in front of and behind the
    // portal must be free. Only air or the vegetation listed above (which close can restore) is
    // accepted.
    var occupied = new HashSet<>(shape(o).keySet());
    for (int x = -1; x <= 1; x++) for (int z : new int[] {-2, 2}) for (int y = 0; y < 3; y++)
      occupied.add(o.offset(x, y, z));
    for (var pos : occupied) {
      if (!l.hasChunkAt(pos) || !l.getWorldBorder().isWithinBounds(pos)
          || CloverSocialServer.protectedTerrain(l, pos)) return false;
      var state = l.getBlockState(pos);
      if (!state.isAir() && !vegetation(state)) return false;
    }
    return true;
  }

  public static boolean spawn(ServerLevel l, BlockPos o) { return spawn(l, o, false); }
  /**
   * The command path skips the online-squad requirement. Placement is also refused within 24
   * blocks of any active gate (squared distance below 576).
   */
  private static boolean spawn(ServerLevel l, BlockPos o, boolean command) {
    var root = Data.get(l);
    if ((!command && !hasSquadMember(l.getServer())) || !safe(l, o)
        || active(l).stream().anyMatch(g -> g.origin.distSqr(o) < 24 * 24.0)) return false;
    // The root's own slot is reused when it is empty; otherwise a new child gate is linked to the
    // root.
    var d = root.origin == null ? root : new Data();
    if (d != root) {
      d.owner = root;
      root.additional.add(d);
    }
    d.foliage.clear();
    // Records vegetation before it is overwritten. For a double plant, the other half found
    // through its HALF value is stored too, so close can rebuild both halves.
    for (var pos : shape(o).keySet()) if (vegetation(l.getBlockState(pos))) {
      d.foliage.put(pos, l.getBlockState(pos));
      if (l.getBlockState(pos).getBlock() instanceof DoublePlantBlock) {
        var partner = pos.relative(l.getBlockState(pos).getValue(DoublePlantBlock.HALF)
            == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
        d.foliage.put(partner, l.getBlockState(partner));
      }
    }
    // Any stale entrances, assignments, queued groups and pending requester from an earlier gate
    // in this slot are cleared after the frame is written.
    shape(o).forEach((p, s) -> l.setBlock(p, s, Block.UPDATE_ALL));
    d.entrances.clear();
    d.assignments.clear();
    d.waiting.clear();
    d.origin = o;
    d.arrival = null;
    d.entered = false;
    d.id = -1;
    d.pending = null;
    // The unentered countdown starts here: 36000 ticks after placement, maintain or requestEntry
    // closes the gate.
    d.expires = l.getGameTime() + UNENTERED_TICKS;
    d.emptySince = -1;
    d.setDirty();
    l.playSound(null, o, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3, 0.6f);
    var squads = CloverSquadData.get(l.getServer());
    // Only players whose squad gives them a dungeon-order sender get the order and the chat
    // message with the coordinates.
    for (var p : l.getServer().getPlayerList().getPlayers()) {
      var sender = squads.dungeonOrderSender(p);
      if (!sender.isEmpty()) DungeonRewards.order(p, o);
      if (!sender.isEmpty()) p.sendSystemMessage(Component.literal("[" + sender
          + "] A dungeon has appeared. Go investigate it! The gate is in the Overworld at X: "
          + o.getX() + ", Y: " + o.getY() + ", Z: " + o.getZ() + "."));
    }
    return true;
  }

  /** Places a gate near the player without requiring a squad member online. */
  public static int spawnCommand(ServerPlayer p) { return spawnCommand(p, false); }
  /**
   * Returns 1 or 0 as a command result. The search tries rings of radius 6 to 64 in steps of 2,
   * with 32 points per ring spaced π/16 apart for a full circle, and stops at the first point
   * where placement succeeds.
   */
  static int spawnCommand(ServerPlayer p, boolean gravito) {
    var l = p.server.overworld();
    if (p.serverLevel() != l) {
      p.sendSystemMessage(Component.literal("Use this command in the Overworld to place a dungeon portal nearby."));
      return 0;
    }
    for (int radius = 6; radius <= 64; radius += 2) {
      for (int n = 0; n < 32; n++) {
        double angle = n * Math.PI / 16;
        int x = p.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
        int z = p.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);
        // Unloaded chunks are skipped rather than loaded. The height used is the surface that
        // ignores leaves.
        if (!l.hasChunk(x >> 4, z >> 4)) continue;
        var at = new BlockPos(x, l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        if (gravito ? GravitoRock.placeGate(l, at) : spawn(l, at, true)) {
          p.sendSystemMessage(Component.literal((gravito ? "Gravito" : "Dungeon") + " portal spawned at " + at.toShortString()));
          return 1;
        }
      }
    }
    p.sendSystemMessage(Component.literal("No clear, supported space nearby for a dungeon portal. Try an open, flat area."));
    return 0;
  }

  /**
   * Works because active returns a copy, so close can detach children during the loop.
   */
  public static void close(ServerLevel l) {
    for (var gate : active(l)) close(l, gate);
  }

  /**
   * Removes a gate and resets its slot. A child is then dropped from its owner's list; the root
   * keeps its slot, which spawn reuses.
   */
  public static void close(ServerLevel l, Data d) {
    var old = d.origin;
    d.origin = null;
    // Only blocks still equal to the placed state are removed, so blocks players have changed are
    // left as they are.
    if (old != null) shape(old).forEach((p, s) -> {
      if (l.getBlockState(p).equals(s))
        l.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    });
    // Restoring in order of rising Y places the lower half of a double plant before its upper
    // half, so the upper half's canSurvive check can pass. Plants go back only into air.
    d.foliage.entrySet().stream().sorted(Map.Entry.comparingByKey(
            Comparator.comparingInt(Vec3i::getY)))
        .forEach(entry -> {
        if (l.getBlockState(entry.getKey()).isAir() && entry.getValue().canSurvive(l, entry.getKey()))
          l.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
      });
    d.foliage.clear();
    d.origin = null;
    d.arrival = null;
    d.pending = null;
    d.id = -1;
    d.waiting.clear();
    d.entrances.clear();
    d.assignments.clear();
    d.setDirty();
    if (d.owner != null) d.owner.additional.remove(d);
  }

  public static boolean pending(ServerPlayer p) {
    return active(p.server.overworld()).stream().anyMatch(d -> p.getUUID().equals(d.pending));
  }

  public static boolean hasSquadMember(MinecraftServer server) {
    var squads = CloverSquadData.get(server);
    return server.getPlayerList().getPlayers().stream().anyMatch(squads::isInSquad);
  }

  /**
   * Called when dungeon generation finishes for a player. It finds the gate that player is pending
   * on and returns false if there is none.
   */
  public static boolean generated(ServerPlayer p, BlockPos arrival, long id,
      DungeonLayout.Plan plan, BlockPos offset) {
    var d = active(p.server.overworld()).stream().filter(g -> p.getUUID().equals(g.pending)).findFirst().orElse(null);
    if (d == null) return false;
    d.pending = null;
    d.arrival = arrival;
    d.id = id;
    // Starting the empty timer now lets maintain close the gate if the dungeon is entered but
    // nobody stays. The clock is the Overworld's game time.
    d.emptySince = p.server.overworld().getGameTime();
    var level = p.server.getLevel(CloverDungeon.DIMENSION);
    d.entrances.clear();
    // Entrances are the centres of hallway pieces, shifted by the plan offset, that pass
    // safeArrival. If none pass, the generation arrival is used instead.
    for (var piece : plan.pieces()) {
      if (!piece.spec().id().equals("hallway") && !piece.spec().id().equals("mainhallway")) continue;
      var at = piece.center().offset(offset);
      if (safeArrival(level, at)) d.entrances.add(at);
    }
    if (d.entrances.isEmpty()) d.entrances.add(arrival);
    d.setDirty();
    // The queue is copied and cleared before anyone travels. Leaders who walked away from this
    // gate are dropped instead of sent.
    var waiting = new LinkedHashMap<>(d.waiting);
    d.waiting.clear();
    for (var entry : waiting.entrySet()) {
      var leader = p.server.getPlayerList().getPlayer(entry.getKey());
      if (leader != null && nearbyGate(leader) == d) travelGroup(leader, entry.getValue());
    }
    return true;
  }

  public static boolean nearGate(ServerPlayer p) {
    return nearbyGate(p) != null;
  }

  /**
   * Opens the entry screen only if the touched block is within 8 blocks (squared distance below
   * 64) of the player's nearest gate.
   */
  public static void enter(ServerPlayer p, BlockPos block) {
    var d = nearbyGate(p);
    if (d != null && block.distSqr(d.origin) < 64) DungeonGateEntry.open(p);
  }

  /**
   * Handles a leader's request to take members through the nearest gate.
   */
  public static void requestEntry(ServerPlayer p, List<UUID> members) {
    var d = nearbyGate(p);
    if (d == null) return;
    // An unentered gate whose time has run out, with no generation pending, closes here instead of
    // starting one.
    if (!d.entered && d.pending == null && p.server.overworld().getGameTime() >= d.expires) {
      close(p.server.overworld(), d);
      return;
    }
    // Once a dungeon exists, groups travel immediately.
    if (d.arrival != null) {
      travelGroup(p, members);
      return;
    }
    // Another generation is running for a different gate, so this one cannot start its own.
    if (CloverDungeon.generating(p.server) && d.pending == null) {
      p.sendSystemMessage(Component.literal("The gate is busy. Please try again shortly."));
      return;
    }
    // A repeated request from the same leader replaces their earlier member list.
    d.waiting.put(p.getUUID(), List.copyOf(members));
    if (d.pending == null) {
      d.pending = p.getUUID();
      // A return of 0 from generate is treated as failure, which undoes this leader's pending mark
      // and queue entry.
      if (CloverDungeon.generate(p) == 0) {
        d.pending = null;
        d.waiting.remove(p.getUUID());
      }
    }
  }

  /**
   * Needs two air blocks for the player's body and a sturdy top face underneath. A null level
   * gives false.
   */
  public static boolean safeArrival(ServerLevel l, BlockPos at) {
    return l != null && l.getBlockState(at).isAir() && l.getBlockState(at.above()).isAir()
        && l.getBlockState(at.below()).isFaceSturdy(l, at.below(), Direction.UP);
  }

  /**
   * A leader who has entered before reuses their old spot if it still passes safeArrival.
   * Otherwise a spot is chosen among the entrances, falling back to the arrival point.
   */
  public static @Nullable BlockPos chooseArrival(Data d, ServerLevel l, UUID leader) {
    var old = d.assignments.get(leader);
    if (old != null && safeArrival(l, old)) return old;
    var candidates = new ArrayList<>(d.entrances);
    if (candidates.isEmpty() && d.arrival != null) candidates.add(d.arrival);
    candidates.removeIf(p -> !safeArrival(l, p));
    if (candidates.isEmpty()) return null;
    // Shuffling first and then using a stable sort means ties keep a random order. With no
    // assignments yet, every candidate scores MAX_VALUE and the pick is random.
    Collections.shuffle(candidates, new Random(l.random.nextLong()));
    // Each candidate is ranked by its squared distance to the closest already-assigned spot,
    // farthest first. With spots at distances 10 and 40 from the nearest assignment, the one at 40
    // is chosen.
    candidates.sort(Comparator.<BlockPos>comparingDouble(p ->
            d.assignments.values().stream().mapToDouble(p::distSqr).min().orElse(Double.MAX_VALUE))
        .reversed());
    return candidates.getFirst();
  }

  /**
   * Sends the leader and nearby members into the dungeon. It stops silently if the leader is not
   * at a gate or the gate has no arrival yet.
   */
  public static void travelGroup(ServerPlayer leader, List<UUID> ids) {
    if (!nearGate(leader)) return;
    var l = leader.server.overworld();
    var d = nearbyGate(leader);
    var destination = leader.server.getLevel(CloverDungeon.DIMENSION);
    if (destination == null || d.arrival == null) return;
    var instance = DungeonCollapse.Data.get(destination).instances.get(d.id);
    // An instance that is missing, or has a deadline with no time left, blocks travel.
    if (instance == null || instance.deadline >= 0 && instance.remaining(destination.getGameTime()) == 0) return;
    var target = chooseArrival(d, destination, leader.getUUID());
    if (target == null) {
      leader.sendSystemMessage(Component.literal("No safe dungeon entrance is available."));
      return;
    }
    var group = new ArrayList<ServerPlayer>();
    group.add(leader);
    // Duplicate ids are collapsed while keeping order. Members must be online, in the leader's
    // level, alive, not spectating and within 10 blocks (squared distance 100) of the leader.
    for (var id : new LinkedHashSet<>(ids)) {
      var member = leader.server.getPlayerList().getPlayer(id);
      if (member != null && member != leader && member.level() == l && member.isAlive()
          && !member.isSpectator() && member.distanceToSqr(leader) <= 100.0) group.add(member);
    }
    for (var member : group) {
      CloverDungeon.rememberReturn(member);
      // After rememberReturn, the return point is overridden to the gate: centre x, floor y, and
      // 2.5 blocks toward negative z, which is the clearance checked in front of the portal.
      var back = member.getPersistentData().getCompound("ixnetix_dungeon_return");
      back.putDouble("x", d.origin.getX() + 0.5);
      back.putDouble("y", d.origin.getY());
      back.putDouble("z", d.origin.getZ() - 2.5);
      member.stopRiding();
      member.teleportTo(destination, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0, 0);
      member.fallDistance = 0;
      // The edited return tag is stored again after the teleport.
      member.getPersistentData().put("ixnetix_dungeon_return", back);
      DungeonGravity.sync(member);
      // Each member's landing spot is recorded so chooseArrival can spread later groups away from
      // it.
      d.assignments.put(member.getUUID(), target);
    }
    d.entered = true;
    d.emptySince = -1;
    d.setDirty();
  }

  /**
   * Runs the spawn schedule and gate upkeep once per second of Overworld time.
   */
  @SubscribeEvent
  public static void tick(ServerTickEvent.Post e) {
    var l = e.getServer().overworld();
    var now = l.getGameTime();
    // Only ticks where game time is a multiple of 20 do work.
    if (now % 20 != 0) return;
    var d = Data.get(l);
    var interval = l.getGameRules().getInt(INTERVAL) * 1200L;
    if (d.next < 0) {
      d.next = now + interval;
      d.setDirty();
    }
    for (var gate : active(l)) maintain(l, gate, now);
    // Caps the wait to one interval, as nextSpawnTicks does, so lowering the gamerule takes
    // effect.
    if (d.next - now > interval) {
      d.next = now + interval;
      d.setDirty();
    }
    if (now < d.next) return;
    if (!hasSquadMember(e.getServer())) return;
    var players = l.players().stream().filter(p -> p.isAlive() && !p.isSpectator()
        && CloverSquadData.get(e.getServer()).isInSquad(p)).toList();
    if (players.isEmpty()) return;
    // The random player is drawn before the searching check, so the random sequence advances even
    // when a search is in progress.
    var chosen = players.get(l.random.nextInt(players.size()));
    if (d.searching) return;
    var center = chosen.blockPosition();
    // If no candidate is found or the terrain there is not clear, the next attempt comes in 20
    // ticks.
    var candidate = spawnCandidate(center, l.getWorldBorder(), l.random.nextDouble(), l.random.nextDouble());
    if (candidate == null || !CloverStructureSpacing.terrainClear(l, new BoundingBox(candidate))) {
      d.next = now + 20;
      return;
    }
    // Set before the chunk requests so later ticks do not start a second search. It is cleared
    // only in the finally block below.
    d.searching = true;
    var chunks = new ArrayList<CompletableFuture<?>>();
    // Requests the candidate's chunk and its eight neighbours at full status so the placement
    // checks see loaded terrain across the ±12-block jitter.
    for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) {
      chunks.add(l.getChunkSource().getChunkFuture((candidate.getX() >> 4) + cx,
          (candidate.getZ() >> 4) + cz, ChunkStatus.FULL, true));
    }
    // The completion callback hands the work back to the server thread with execute before
    // touching the level.
    CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new)).whenComplete((unused, error) ->
        e.getServer().execute(() -> {
          var spawned = false;
          try {
          if (error == null && hasSquadMember(e.getServer())) {
            for (int n = 0; n < 96; n++) {
              // nextInt(25) − 12 gives offsets from −12 to 12. Each of the 96 tries must stay
              // within SPAWN_RANGE of the chosen player's position and inside the border margin.
              int x = candidate.getX() + l.random.nextInt(25) - 12;
              int z = candidate.getZ() + l.random.nextInt(25) - 12;
              if ((long) (x - center.getX()) * (x - center.getX())
                  + (long) (z - center.getZ()) * (z - center.getZ()) > SPAWN_RANGE * (long) SPAWN_RANGE)
                continue;
              if (!insideBorder(l.getWorldBorder(), x, z)) continue;
              if (spawn(l, new BlockPos(x, l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z))) {
                spawned = true;
                return;
              }
            }
          }
          } finally {
            d.searching = false;
            // The finally block also runs after the early return on success. A successful spawn
            // waits a full interval; a failed search retries after 40 ticks.
            d.next = l.getGameTime() + (spawned ? l.getGameRules().getInt(INTERVAL) * 1200L : 40);
            d.setDirty();
          }
        }));
  }

  /**
   * Keeps a 4-block margin from the world border, rounded inward to whole blocks.
   */
  public static boolean insideBorder(WorldBorder border, int x, int z) {
    return x >= Math.ceil(border.getMinX() + 4) && x <= Math.floor(border.getMaxX() - 4)
        && z >= Math.ceil(border.getMinZ() + 4) && z <= Math.floor(border.getMaxZ() - 4);
  }

  /**
   * Clamps a raw point into the border margin. A point pushed beyond SPAWN_RANGE by the clamp
   * gives null. For example, a player 10 blocks inside the border with a raw point 2000 blocks
   * outside it gets clamped back near themselves and kept.
   */
  public static @Nullable BlockPos spawnCandidate(BlockPos center, WorldBorder border, double angle, double radius) {
    double minX = Math.ceil(border.getMinX() + 4), maxX = Math.floor(border.getMaxX() - 4);
    double minZ = Math.ceil(border.getMinZ() + 4), maxZ = Math.floor(border.getMaxZ() - 4);
    // A border smaller than 8 blocks across leaves no valid range.
    if (minX > maxX || minZ > maxZ) return null;
    var raw = spawnCandidate(center, angle, radius);
    int x = (int) Math.clamp(raw.getX(), minX, maxX);
    int z = (int) Math.clamp(raw.getZ(), minZ, maxZ);
    double dx = x - center.getX(), dz = z - center.getZ();
    if (dx * dx + dz * dz > SPAWN_RANGE * (double) SPAWN_RANGE) return null;
    return new BlockPos(x, center.getY(), z);
  }

  /**
   * The angle fraction times 2π sets the direction. Taking the square root of the radius fraction
   * spreads points evenly over the disk's area: 0.25 gives 1240 blocks, and 1 gives 2480, leaving
   * room for the ±12 jitter within 2500.
   */
  public static BlockPos spawnCandidate(BlockPos center, double angle, double radius) {
    double a = angle * Math.PI * 2, r = Math.sqrt(radius) * 2480.0;
    return center.offset((int) (Math.cos(a) * r), 0, (int) (Math.sin(a) * r));
  }

  /**
   * Called for each active gate once per second from tick.
   */
  private static void maintain(ServerLevel l, Data d, long now) {
    // A pending mark without a running generation is stale, so the mark and its queued groups are
    // dropped.
    if (d.pending != null && !CloverDungeon.generating(l.getServer())) {
      d.pending = null;
      d.waiting.clear();
    }
    // Unentered gates close once their time runs out, unless a generation is still pending.
    if (!d.entered && d.pending == null && now >= d.expires) {
      close(l, d);
      return;
    }
    if (d.arrival == null || !d.entered) return;
    var dl = l.getServer().getLevel(CloverDungeon.DIMENSION);
    var instance = dl == null ? null : DungeonCollapse.Data.get(dl).instances.get(d.id);
    // An entered gate closes when its instance is gone or its deadline has passed.
    if (instance == null || instance.deadline >= 0 && instance.remaining(dl.getGameTime()) == 0) {
      close(l, d);
      return;
    }
    boolean occupied = dl.players().stream().anyMatch(p -> p.isAlive() && !p.isSpectator()
        && instance.contains(p.position()));
    // An instance with a deadline closes the gate as soon as no player is inside it.
    if (!occupied && instance.deadline >= 0) {
      close(l, d);
      return;
    }
    if (occupied) {
      d.emptySince = -1;
    } else if (d.emptySince < 0) {
      d.emptySince = now;
    } else if (now - d.emptySince >= 6000) {
      close(l, d);
      return;
    }
    d.setDirty();
  }

  /**
   * Cancels block breaking anywhere protectedAt reports a gate block.
   */
  @SubscribeEvent
  public static void breaking(BlockEvent.BreakEvent e) {
    if (e.getLevel() instanceof ServerLevel l && protectedAt(l, e.getPos()))
      e.setCanceled(true);
  }

  /**
   * Removes every active gate's frame positions from an Overworld explosion's block list, so those
   * blocks survive the blast.
   */
  @SubscribeEvent
  public static void explosion(ExplosionEvent.Detonate e) {
    if (e.getLevel() instanceof ServerLevel l && l.dimension() == Level.OVERWORLD) {
      for (var d : active(l)) e.getAffectedBlocks().removeAll(shape(d.origin).keySet());
    }
  }
}
