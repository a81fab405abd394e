/*
 * Spawns a boss Mars for each dungeon run and keeps him inside its guardian chamber. register
 * picks a standing spot in the chamber, configure stores the arena box and home in the entity's
 * persistent data, and remember copies that tag plus the boss UUID into the run's guardian record.
 * The server tick scans every level for bound Mars, links unlinked ones in the dungeon dimension
 * to the run at their position, and runs tickArena on each. Every 40 ticks, ensureGuardian
 * recreates a missing guardian near players. defeated empties the run's guardian record, which
 * stops ensureGuardian from recreating him.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ixnetix.entity.MarsCombatGoal;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mars guardian of a dungeon run, bound to the guardian chamber. Once engaged,
 * if every player leaves the chamber he is replaced by a fresh Mars at his home
 * position; if he leaves the chamber bounds he is teleported back home.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class DungeonMars {
    /**
     * Key of the arena tag in a Mars's persistent data; its presence alone makes a Mars bound.
     * ENGAGED is a flag stored beside it once a valid player has been in the arena.
     */
    public static final String ARENA = "DungeonMarsArena";
    public static final String ENGAGED = "DungeonMarsEngaged";

    /**
     * Per-level saved set of run ids whose Mars register has already spawned, so register gives a
     * run its boss at most once, also after a restart.
     */
    public static final class Data extends SavedData {
        private final Set<Long> registered = new HashSet<>();

        public static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new Factory<>(Data::new, (tag, provider) -> {
                Data data = new Data();
                long[] ids = tag.getLongArray("registered");
                for (long id : ids)
                    data.registered.add(id);
                return data;
            }, null), "ixnetix_dungeon_mars");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putLongArray("registered", registered.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    /**
     * Returns at once for a run already registered. Throws if the plan has no guardian_chamber
     * piece, if no standing spot is found, or if the spawn is refused; in all three cases the id
     * is not recorded, so a later call tries again.
     */
    public static void register(ServerLevel level, long instance, BlockPos origin, DungeonLayout.Plan plan) {
        Data data = Data.get(level);
        if (data.registered.contains(instance))
            return;
        DungeonLayout.Piece chamber = plan.pieces().stream().filter(p -> p.spec().id().equals("guardian_chamber")).findFirst().orElseThrow();
        DungeonLayout.Box room = chamber.box();
        // Arena box: the room's minimum corner is pushed in by one block on each axis, the maximum
        // corner is kept, and the whole box is shifted by origin.
        AABB bounds = new AABB(room.x0() + 1, room.y0() + 1, room.z0() + 1, room.x1(), room.y1(), room.z1()).move(origin);
        MarsEntity boss = IxnetixModEntities.MARS.get().create(level);
        BlockPos home = null;
        // Search rings around the chamber centre for a safe standing spot.
        search:
        for (int ring = 0; ring <= 18; ring++)
            for (int x = -ring; x <= ring; x++)
                for (int z = -ring; z <= ring; z++) {
                    // Only cells on the edge of the square of radius ring are tried, so ring 0 is
                    // the single centre cell and ring 1 the 8 cells around it. The search reaches
                    // out to a 37 by 37 area, and nearer rings are tried first.
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring)
                        continue;
                    for (int y = 7; y <= 20; y++) {
                        // Chamber-local column (22 + x, 23 + z), tried from y 7 up to 20, is
                        // mapped to world space by the piece and then by origin.
                        BlockPos pos = chamber.world(new BlockPos(22 + x, y, 23 + z)).offset(origin);
                        boss.setPos(Vec3.atBottomCenterOf(pos));
                        // A spot counts when the boss, placed there, is inside the arena, stands
                        // on a full collision block and overlaps nothing; the first such spot ends
                        // all the loops.
                        if (bounds.contains(boss.position()) && level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below()) && level.noCollision(boss)) {
                            home = pos;
                            break search;
                        }
                    }
                }
        if (home == null)
            throw new IllegalStateException("No safe Mars spawn in guardian chamber");
        configure(boss, bounds, home);
        if (!level.addFreshEntity(boss))
            throw new IllegalStateException("Unable to spawn dungeon Mars");
        data.registered.add(instance);
        data.setDirty();
        // The run record is only linked if DungeonCollapse already knows this run id.
        DungeonCollapse.Instance state = DungeonCollapse.Data.get(level).instances.get(instance);
        if (state != null)
            remember(level, state, boss);
    }

    /**
     * Overwrites any earlier arena tag and marks the boss persistent so he is not despawned.
     * ensureGuardian calls this twice, the second time with the spot it actually found as home.
     */
    public static void configure(MarsEntity boss, AABB bounds, BlockPos home) {
        CompoundTag arena = new CompoundTag();
        arena.putDouble("x0", bounds.minX);
        arena.putDouble("y0", bounds.minY);
        arena.putDouble("z0", bounds.minZ);
        arena.putDouble("x1", bounds.maxX);
        arena.putDouble("y1", bounds.maxY);
        arena.putDouble("z1", bounds.maxZ);
        arena.putLong("home", home.asLong());
        boss.getPersistentData().put(ARENA, arena);
        boss.setPersistenceRequired();
        boss.setPos(Vec3.atBottomCenterOf(home));
    }

    /**
     * Writes the run id into the arena tag read from the boss, which defeated and the tick look
     * for. It then stores a copy carrying the boss UUID as the run's guardian record and marks the
     * collapse data for saving.
     */
    private static void remember(ServerLevel level, DungeonCollapse.Instance instance, MarsEntity boss) {
        CompoundTag source = boss.getPersistentData().getCompound(ARENA);
        source.putLong("instance", instance.id);
        instance.guardian = source.copy();
        instance.guardian.putUUID("boss", boss.getUUID());
        DungeonCollapse.Data.get(level).setDirty();
    }

    /**
     * Acts only when the dying Mars is the one whose UUID the run records, so the death of a
     * replaced Mars leaves the newer guardian's record in place.
     */
    public static void defeated(MarsEntity boss) {
        if (!bound(boss) || !(boss.level() instanceof ServerLevel level))
            return;
        CompoundTag arena = boss.getPersistentData().getCompound(ARENA);
        if (!arena.contains("instance"))
            return;
        DungeonCollapse.Instance instance = DungeonCollapse.Data.get(level).instances.get(arena.getLong("instance"));
        if (instance != null && instance.guardian.hasUUID("boss") && boss.getUUID().equals(instance.guardian.getUUID("boss"))) {
            instance.guardian = new CompoundTag();
            DungeonCollapse.Data.get(level).setDirty();
        }
    }

    public static void ensureGuardian(ServerLevel level, DungeonCollapse.Instance instance, Vec3 visitor) {
        CompoundTag saved = instance.guardian;
        // Nothing to do when no guardian is recorded, or when the run has a deadline
        // (non-negative) and no time remains.
        if (!saved.hasUUID("boss") || instance.deadline >= 0 && instance.remaining(level.getGameTime()) == 0)
            return;
        BlockPos home = BlockPos.of(saved.getLong("home"));
        // Skipped when the visitor is more than 80 blocks from home (compared squared, 6400), or
        // when the recorded boss is already loaded.
        if (visitor.distanceToSqr(Vec3.atCenterOf(home)) > 80 * 80 || level.getEntity(saved.getUUID("boss")) != null)
            return;
        AABB bounds = readBounds(saved);
        boolean ready = true;
        // The chunk range comes from floor division by 16: a box from x -5 to 40 covers chunk
        // columns -1 to 2. Each chunk whose entities are not loaded gets a portal ticket of radius
        // 2, and the call ends; a later 40-tick pass tries again.
        for (int cx = (int) Math.floor(bounds.minX / 16); cx <= (int) Math.floor(bounds.maxX / 16); cx++)
            for (int cz = (int) Math.floor(bounds.minZ / 16); cz <= (int) Math.floor(bounds.maxZ / 16); cz++) {
                long chunk = ChunkPos.asLong(cx, cz);
                if (!level.areEntitiesLoaded(chunk)) {
                    level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(cx, cz), 2, home);
                    ready = false;
                }
            }
        if (!ready)
            return;
        // A bound Mars with the same arena but another UUID, such as a swapped-in replacement, is
        // adopted as guardian instead of a second one being spawned.
        for (MarsEntity existing : level.getEntitiesOfClass(MarsEntity.class, bounds, mars -> bound(mars) && bounds(mars).equals(bounds))) {
            remember(level, instance, existing);
            return;
        }
        MarsEntity boss = IxnetixModEntities.MARS.get().create(level);
        configure(boss, bounds, home);
        // Candidate spots lie near home, within 8 horizontally and 5 vertically, in the order
        // withinManhattan yields them. The first that is in the arena, on a sturdy top face, and
        // free of collision and liquid becomes the new home. If none fits or the spawn fails,
        // nothing is recorded and the next pass retries.
        for (BlockPos pos : BlockPos.withinManhattan(home, 8, 5, 8)) {
            boss.setPos(Vec3.atBottomCenterOf(pos));
            if (bounds.contains(boss.position()) && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP) && level.noCollision(boss) && !level.containsAnyLiquid(boss.getBoundingBox())) {
                configure(boss, bounds, pos);
                if (level.addFreshEntity(boss))
                    remember(level, instance, boss);
                return;
            }
        }
    }

    public static boolean bound(MarsEntity mars) {
        return mars.getPersistentData().contains(ARENA);
    }

    public static AABB bounds(MarsEntity mars) {
        return readBounds(mars.getPersistentData().getCompound(ARENA));
    }

    private static AABB readBounds(CompoundTag tag) {
        // Missing keys read as 0, so a tag without arena data gives an empty box at the world
        // origin.
        return new AABB(tag.getDouble("x0"), tag.getDouble("y0"), tag.getDouble("z0"), tag.getDouble("x1"), tag.getDouble("y1"), tag.getDouble("z1"));
    }

    /**
     * A bound Mars only targets living, non-spectator, non-creative players in
     * his own level and inside his arena. An unbound Mars accepts any target.
     */
    public static boolean validTarget(MarsEntity mars, LivingEntity target) {
        if (!bound(mars))
            return true;
        return target instanceof ServerPlayer player && player.level() == mars.level()
                && player.isAlive() && !player.isSpectator() && !player.isCreative()
                && bounds(mars).contains(player.position());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Bound Mars are first collected into a list because tickArena spawns and discards
        // entities, which must not happen while the level's entities are being walked.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            ArrayList<MarsEntity> bosses = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof MarsEntity mars && bound(mars))
                    bosses.add(mars);
            }
            for (MarsEntity boss : bosses) {
                if (level.dimension() == CloverDungeon.DIMENSION && !boss.getPersistentData().getCompound(ARENA).contains("instance")) {
                    // A bound Mars without a recorded run is linked to the run
                    // at his position, if that run has no guardian yet.
                    DungeonCollapse.Instance instance = DungeonCollapse.instanceAt(level, boss.position());
                    if (instance != null && instance.guardian.isEmpty() && boss.isAlive())
                        remember(level, instance, boss);
                }
                tickArena(boss, level.players());
            }
            // Every 40 game ticks in the dungeon dimension, each player standing in a run makes
            // ensureGuardian check that run, with the player as the visitor.
            if (level.dimension() == CloverDungeon.DIMENSION && level.getGameTime() % 40 == 0) {
                for (ServerPlayer player : level.players()) {
                    DungeonCollapse.Instance instance = DungeonCollapse.instanceAt(level, player.position());
                    if (instance != null)
                        ensureGuardian(level, instance, player.position());
                }
            }
        }
    }

    /**
     * Returns the Mars that now guards the arena: a fresh replacement after a swap, otherwise the
     * same one. Dead, removed or unbound Mars are returned untouched.
     */
    public static MarsEntity tickArena(MarsEntity mars, List<? extends ServerPlayer> players) {
        if (!bound(mars) || !mars.isAlive() || mars.isRemoved())
            return mars;
        AABB arena = bounds(mars);
        // For a bound Mars, validTarget already requires the player to be in the arena, so this
        // lists the eligible players inside.
        List<? extends ServerPlayer> inside = players.stream().filter(player -> validTarget(mars, player)).toList();
        boolean engaged = mars.getPersistentData().getBoolean(ENGAGED);
        // Everyone left after the fight started: swap in a fresh, unprovoked Mars.
        if (engaged && inside.isEmpty()) {
            MarsEntity next = IxnetixModEntities.MARS.get().create(mars.level());
            // The replacement reuses the arena and home but carries no ENGAGED flag, and no run id
            // until remember adds one. If the spawn is refused, the old Mars stays and the swap is
            // retried next tick.
            configure(next, arena, BlockPos.of(mars.getPersistentData().getCompound(ARENA).getLong("home")));
            if (!mars.level().addFreshEntity(next))
                return mars;
            CompoundTag source = mars.getPersistentData().getCompound(ARENA);
            if (source.contains("instance") && mars.level() instanceof ServerLevel level) {
                DungeonCollapse.Instance instance = DungeonCollapse.Data.get(level).instances.get(source.getLong("instance"));
                if (instance != null)
                    remember(level, instance, next);
            }
            // The old Mars's combat state, target and encounter bar are cleared before he is
            // discarded.
            MarsCombatGoal.cleanup(mars);
            mars.setTarget(null);
            mars.clearEncounterBar();
            mars.discard();
            return next;
        }
        if (!inside.isEmpty()) {
            // Stored in persistent data, so the engaged state survives a reload.
            mars.getPersistentData().putBoolean(ENGAGED, true);
            // Fight only with those who actually walked inside the chamber.
            DungeonRewards.combatTick(mars, inside);
            // The target is only replaced when it is missing or no longer valid. The nearest
            // eligible player by squared distance is chosen, and the list is non-empty here.
            if (mars.getTarget() == null || !validTarget(mars, mars.getTarget()))
                mars.setTarget(inside.stream().min(Comparator.comparingDouble(mars::distanceToSqr)).orElseThrow());
        }
        AABB box = mars.getBoundingBox();
        // Any part of the hitbox outside the arena counts: with an arena top at y 30, a hitbox
        // reaching 30.5 sends him home. Riding, pathing, velocity and fall distance are reset so
        // he arrives at home carrying no motion.
        if (box.minX < arena.minX || box.maxX > arena.maxX || box.minY < arena.minY || box.maxY > arena.maxY || box.minZ < arena.minZ || box.maxZ > arena.maxZ) {
            Vec3 home = Vec3.atBottomCenterOf(BlockPos.of(mars.getPersistentData().getCompound(ARENA).getLong("home")));
            mars.stopRiding();
            mars.getNavigation().stop();
            mars.teleportTo(home.x, home.y, home.z);
            mars.setDeltaMovement(Vec3.ZERO);
            mars.fallDistance = 0;
        }
        return mars;
    }

    private DungeonMars() {}
}
