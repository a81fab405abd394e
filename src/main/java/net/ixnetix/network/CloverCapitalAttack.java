/*
 * Runs a persistent, server-side raid on the overworld capital, saved as level data and driven by
 * a server tick that calls step once every 20 ticks. Unfinished quest holders standing in the city
 * start a watch timer; when it reaches one minute, start opens a raid whose waves of staged
 * corpses land on shuffled street positions. Player kills raise a cleared count through the death
 * event; at 100, step spawns Rades, and Valtos is added once when Rades is hurt to half health or
 * has lost specialists. The death of the current Rades rewards the defenders and calls end, which
 * clears the raid state; cleanRaidMob then discards any raid mob whose stored raid id no longer
 * matches.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCapitalAttack extends SavedData {
    /**
     * ARRIVAL is measured in ticks, so 1200 is one minute of watch; CORPSE_GOAL is the credited
     * kill count that switches the raid to the boss phase, and OPENING_WAVES is the number of
     * waves after which street reuse is allowed.
     */
    private static final int QUEST = 8, ARRIVAL = 1200, CORPSE_GOAL = 100, OPENING_WAVES = 16;
    /**
     * Persistent-data key holding the raid UUID; its presence is what makes isRaider true. STAGING
     * holds a game time: creditCorpse ignores a corpse that still carries it, and cleanRaidMob
     * discards one that still carries it once that time is reached.
     */
    private static final String RAID = "ixnetix_capital_raid";
    static final String STAGING = "ixnetix_blackout_staging_until";
    /**
     * Default target shown by the tracker while no raid runs, and the starting value of post,
     * street and magePost.
     */
    private static final BlockPos GATE = new BlockPos(0, 93, 1812);
    /**
     * Each index doubles as a bit position in the long masks kindled and breached, so the list
     * must not grow past 64 entries or shifted bits would wrap onto earlier streets; indexOf also
     * means a repeated position would share the bit of its first copy.
     */
    private static final List<BlockPos> RAID_STREETS = List.of(streetAt(213, 12), streetAt(194, 112),
            streetAt(102, 190), streetAt(0, 224), streetAt(-110, 188), streetAt(-194, 112), streetAt(-215, 5),
            streetAt(-193, -112), streetAt(-112, -191), streetAt(0, -224), streetAt(115, -185), streetAt(193, -112),
            streetAt(210, 49), streetAt(181, 188), streetAt(64, 255), streetAt(-67, 252), streetAt(-121, 115),
            streetAt(-209, 58), streetAt(-167, -36), streetAt(-156, -159), streetAt(-45, -166), streetAt(59, -212),
            streetAt(152, -150), streetAt(210, -66),
            // Raised streets, 18 blocks above the base street level.
            streetAt(0, 95).above(18), streetAt(0, 141).above(18), streetAt(-112, 60).above(18),
            streetAt(112, 60).above(18), streetAt(-125, 0).above(18), streetAt(125, 0).above(18),
            streetAt(0, 67).above(18), streetAt(-65, 100).above(18), streetAt(65, 100).above(18),
            streetAt(-78, 45).above(18), streetAt(78, 45).above(18),
            streetAt(0, 260), streetAt(-167, 199), streetAt(148, 145), streetAt(-218, -50),
            streetAt(-47, 205), streetAt(-65, -212), streetAt(-158, 148), streetAt(43, 202), streetAt(-161, 79),
            streetAt(253, -8), streetAt(157, 88), streetAt(-122, 229), streetAt(160, -86), streetAt(-2, 181),
            streetAt(-5, -185), streetAt(-158, -95), streetAt(190, -158), streetAt(211, -26),
            streetAt(-230, 121), streetAt(226, -128), streetAt(-224, -131), streetAt(229, 121),
            streetAt(97, 241), streetAt(31, 241), streetAt(-203, -80));
    /**
     * Converts an offset from the city centre (0, 1500) into a floor block at y 104; for example
     * streetAt(213, 12) is (213, 104, 1512), and the raised entries sit at y 122.
     */
    private static BlockPos streetAt(int dx, int dz) { return new BlockPos(0 + dx, 104, 1500 + dz); }

    /**
     * Maps each placed corpse to the exit street it was sent toward; its size caps new waves at
     * 112 troops, and the tracker points at the nearest value.
     */
    private final Map<UUID, BlockPos> deployed = new HashMap<>();
    /**
     * Game time at which each defender's watch began; it is not saved, so a reload restarts every
     * watch.
     */
    private final Map<UUID, Long> arrived = new HashMap<>();
    /**
     * The bar and its viewers are not saved; step rebuilds the viewer list each second.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.literal("Defend the Capital"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * A non-null raidId means a raid is running; a null rades within a raid means the corpse phase
     * is still on.
     */
    private UUID raidId, rades, valtos;
    private boolean needsHelp;
    private BlockPos post = GATE, street = GATE, magePost = GATE;
    private long nextWave, breached, kindled;
    /**
     * These counters are bumped once per step call, so they count roughly in seconds; emptySeconds
     * and missingSeconds are not saved.
     */
    private int waves, cleared, emptySeconds, missingSeconds;
    final CloverCapitalFires fires = new CloverCapitalFires();

    /**
     * One instance per level storage under this key, created empty when absent; callers mostly
     * pass the overworld.
     */
    public static CloverCapitalAttack get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(CloverCapitalAttack::new, (t, p) -> load(t), null), "ixnetix_capital_attack"); }
    /**
     * Fire data is always loaded, but raid fields only when an id is stored, so a save written
     * while no raid ran leaves raidId null and everything else at defaults.
     */
    private static CloverCapitalAttack load(CompoundTag tag) {
        CloverCapitalAttack raid = new CloverCapitalAttack(); raid.fires.load(tag);
        if (tag.hasUUID("Raid") || tag.hasUUID("Rades")) { // Without a stored raid id, the Rades id stands in for it.
            raid.raidId = tag.hasUUID("Raid") ? tag.getUUID("Raid") : tag.getUUID("Rades"); raid.needsHelp = tag.getBoolean("NeedsHelp");
            if (tag.hasUUID("Rades")) raid.rades = tag.getUUID("Rades"); if (tag.hasUUID("Valtos")) raid.valtos = tag.getUUID("Valtos");
            raid.post = BlockPos.of(tag.getLong("Post")); raid.street = BlockPos.of(tag.getLong("Street")); raid.nextWave = tag.getLong("NextWave"); raid.waves = tag.getInt("Waves");
            // A missing MagePost falls back to the post, so the mage chunk ticket still lands on a
            // sensible position.
            raid.magePost = tag.contains("MagePost") ? BlockPos.of(tag.getLong("MagePost")) : raid.post; raid.breached = tag.getLong("Breached"); raid.kindled = tag.getLong("Kindled"); raid.cleared = tag.getInt("Cleared");
            // List type 10 is the NBT compound tag, so only compound entries are read; entries
            // without an Id are skipped.
            for (Tag entry : tag.getList("Deployed", 10)) { CompoundTag troop = (CompoundTag) entry; if (troop.hasUUID("Id")) raid.deployed.put(troop.getUUID("Id"), BlockPos.of(troop.getLong("Street"))); }
        }
        return raid;
    }
    /**
     * Raid fields are written only while raidId is set, which is what lets load treat a missing
     * Raid entry as no raid.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
        fires.save(tag);
        if (raidId != null) {
            tag.putUUID("Raid", raidId); if (rades != null) tag.putUUID("Rades", rades); if (valtos != null) tag.putUUID("Valtos", valtos);
            tag.putLong("Post", post.asLong()); tag.putLong("Street", street.asLong());
            tag.putLong("NextWave", nextWave); tag.putInt("Waves", waves); tag.putLong("MagePost", magePost.asLong()); tag.putBoolean("NeedsHelp", needsHelp);
            tag.putLong("Breached", breached); tag.putLong("Kindled", kindled); tag.putInt("Cleared", cleared);
            ListTag troops = new ListTag(); deployed.forEach((id, floor) -> { CompoundTag troop = new CompoundTag(); troop.putUUID("Id", id); troop.putLong("Street", floor.asLong()); troops.add(troop); });
            tag.put("Deployed", troops);
        }
        return tag;
    }

    public static boolean isRaider(Entity entity) { return entity.getPersistentData().hasUUID(RAID); }
    /** Troops of the same raid are allies, and so are the summons owned by the current Rades. */
    public static boolean alliedRaidTroop(Mob leader, Entity other) {
        // A leader without a raid tag has no allies; troops match by equal raid UUIDs, and other
        // mobs only when their wraith owner equals the current Rades, which never matches while
        // rades is null.
        if (other == null || !isRaider(leader)) return false;
        UUID raid = leader.getPersistentData().getUUID(RAID);
        if (isRaider(other)) return raid.equals(other.getPersistentData().getUUID(RAID));
        return leader.level() instanceof ServerLevel level && other.getPersistentData().hasUUID("ixnetix_wraith_owner")
                && other.getPersistentData().getUUID("ixnetix_wraith_owner").equals(get(level).rades);
    }
    private static boolean inCity(ServerPlayer p) {
        // The height band 60 to 273 is inclusive at both ends and is combined with the capital's
        // column test.
        return p.isAlive() && !p.isSpectator() && p.level().dimension() == Level.OVERWORLD
                && p.getY() >= 60 && p.getY() <= 273
                && CloverRoyalCapital.cityColumn(p.getBlockX(), p.getBlockZ());
    }
    /**
     * Only quest status 1 counts as a defender; finished or unstarted players can watch the bar
     * but never drive waves.
     */
    private static boolean unfinished(ServerPlayer p) { return CloverQuestData.status(p, QUEST) == 1; }

    static CloverQuestTrackingPayload tracker(ServerPlayer p, boolean tracked) {
        // With no raid the target is the gate; in the corpse phase it is the deployed exit nearest
        // this player, or the last street if none are deployed; in the boss phase it is Rades'
        // last post.
        CloverCapitalAttack raid = get(p.server.overworld()); boolean active = raid.raidId != null;
        BlockPos target = active ? raid.post : GATE;
        if (active && raid.rades == null) target = raid.deployed.values().stream().min(Comparator.comparingDouble(p.blockPosition()::distSqr)).orElse(raid.street);
        Long since = raid.arrived.get(p.getUUID());
        // The countdown rounds remaining ticks up to whole seconds: with the watch begun at 1000
        // and now 1500, (1200 - 1500 + 1000 + 19) / 20 gives 35; Math.max stops it going below
        // zero.
        String objective = active ? raid.objective() : since == null ? "Travel to the Royal Capital"
                : "Hold the capital: " + Math.max(0, (ARRIVAL - p.server.overworld().getGameTime() + since + 19) / 20) + "s";
        if (p.server.overworld().getDifficulty() == Difficulty.PEACEFUL) objective = "Invasions are paused on Peaceful";
        return new CloverQuestTrackingPayload(QUEST, tracked, 1, target.getX(), target.getY(), target.getZ(),
                objective, "X: " + target.getX() + "  Z: " + target.getZ(), false);
    }

    /**
     * Forgetting the arrival time makes a returning player stand the full minute again.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p) get(p.server.overworld()).arrived.remove(p.getUUID()); }
    /**
     * Fire cleanup may run every tick, while step runs only on ticks divisible by 20.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld(); CloverCapitalAttack raid = get(level);
        if (raid.fires.finishCleanup(level)) raid.setDirty();
        if (level.getGameTime() % 20L == 0L) raid.step(level);
    }

    private void step(ServerLevel level) {
        List<ServerPlayer> city = level.players().stream().filter(CloverCapitalAttack::inCity).toList();
        List<ServerPlayer> defenders = city.stream().filter(CloverCapitalAttack::unfinished).toList();
        long now = level.getGameTime();
        // Invasions pause on Peaceful: any running raid ends and arrival timers reset.
        if (level.getDifficulty() == Difficulty.PEACEFUL) { if (raidId != null) end(level); arrived.clear(); return; }
        if (raidId == null) {
            // Watches are kept only for players still in the city with the quest unfinished, so
            // stepping outside resets the timer.
            arrived.keySet().removeIf(id -> defenders.stream().noneMatch(member -> member.getUUID().equals(id)));
            for (ServerPlayer p : defenders) {
                // The message is sent only when a timer is first created, and the stored time is a
                // multiple of 20, so now - since moves in steps of 20.
                long since = arrived.computeIfAbsent(p.getUUID(), id -> { p.sendSystemMessage(Component.literal("Defend the Capital - Stand watch for one minute.")); return now; });
                // Because the difference moves in 20-tick steps, it hits 1000 exactly once,
                // ringing 200 ticks before the raid starts.
                if (now - since == 1000L) bell(level, p.blockPosition()); // Warning bell shortly before the defense begins.
                // The first defender to complete the minute starts the raid for everyone; break
                // stops other defenders from starting a second one.
                if (now - since >= ARRIVAL) { start(level, p); break; }
            }
            if (raidId == null) return;
        }
        // Sixty consecutive steps without a defender, about a minute, end the raid; any defender
        // resets the count.
        if (defenders.isEmpty()) { if (++emptySeconds >= 60) { end(level); return; } } else emptySeconds = 0;
        // Show the bar to every player in the city and hide it from those who left.
        for (ServerPlayer viewer : List.copyOf(bar.getPlayers())) if (!city.contains(viewer)) bar.removePlayer(viewer);
        for (ServerPlayer p : city) bar.addPlayer(p);
        // With only non-defenders in the city the bar stays visible, but waves, fires and the boss
        // logic pause.
        if (defenders.isEmpty()) return;
        // Keep the active front and the mage loaded.
        wake(level, rades == null ? street : post); if (valtos != null) wake(level, magePost);
        fires.smoke(level);
        // Ignite at most five new streets per step, near the front or near a defender.
        int newStreets = 0;
        // A street is marked kindled only when igniteStreet reports success, so a street that
        // fails is tried again on later steps.
        for (int i = 0; i < RAID_STREETS.size() && newStreets < 5; i++) {
            // i stays below the list size, which must be 64 or less for this bit to be unique.
            BlockPos floor = RAID_STREETS.get(i); long bit = 1L << i;
            if ((kindled & bit) == 0 && level.isPositionEntityTicking(floor)
                    && (floor.distSqr(post) < 90.0 * 90.0 || floor.distSqr(street) < 90.0 * 90.0
                    || defenders.stream().anyMatch(member -> member.blockPosition().distSqr(floor) < 120.0 * 120.0))
                    && fires.igniteStreet(level, floor)) { kindled |= bit; newStreets++; setDirty(); }
        }
        // Wave targets rotate through defenders by wave count: with waves at 5 and two defenders,
        // index 1 is chosen.
        ServerPlayer defender = defenders.get(waves % defenders.size());
        if (rades == null) {
            bar.setName(Component.literal(objective())); bar.setProgress(Math.min(1.0F, cleared / (float) CORPSE_GOAL));
            // spawnBoss sets rades only on successful placement, so a failed attempt is simply
            // repeated next step.
            if (cleared >= CORPSE_GOAL) spawnBoss(level, defender);
            else if (now >= nextWave) {
                // Keep early progress gentle while players learn the loop, then increase per-attack numbers.
                int strength = Math.min(18, 8 + (waves >= 4 ? 2 : 0) + (waves >= 10 ? 2 : 0) + (defenders.size() - 1) * 2);
                // The size is clipped to the remaining room under 112 deployed troops; with no
                // room no wave is attempted.
                int room = 112 - deployed.size(); boolean sent = room > 0 && wave(level, defender, Math.min(strength, room));
                // A sent wave schedules the next one 180 ticks (9 s) later and counts toward
                // waves; a failed one retries after 60 ticks without counting.
                nextWave = now + (sent ? 180 : 60); if (sent) waves++; setDirty();
            }
            return;
        }
        // Absence counts only while the post's chunk is entity-ticking, so a boss merely unloaded
        // with its chunk does not end the raid; ten such steps do.
        if (!(level.getEntity(rades) instanceof RadesSpiritoEntity boss)) { if (level.isPositionEntityTicking(post) && ++missingSeconds >= 10) end(level); return; }
        // A dead boss is left to the death event, which rewards players and ends the raid.
        missingSeconds = 0; if (!boss.isAlive()) return; if (!post.equals(boss.blockPosition())) { post = boss.blockPosition(); setDirty(); }
        bar.setName(Component.literal(objective())); bar.setProgress(boss.getHealth() / boss.getMaxHealth());
        // Valtos is sought only while valtos is null; once set it is never cleared before end, so
        // at most one mage joins per raid, and failed placement retries each step.
        if (valtos == null && (needsHelp || boss.getHealth() <= boss.getMaxHealth() * 0.5F || CloverRadesCommandGoal.lostSpecialists(boss) >= 2)) {
            ValtosEntity mage = IxnetixModEntities.VALTOS.get().create(level);
            if (mage != null) { BlockPos floor = streetNear(level, mage, post);
                if (floor != null && place(level, mage, floor)) { valtos = mage.getUUID(); magePost = mage.blockPosition(); CloverBlackout.pool(level, floor, 3); for (ServerPlayer p : city) p.sendSystemMessage(Component.literal("A Blackout portal opens! Valtos has come to defend Rades.")); setDirty(); } }
        }
        if (valtos != null && level.getEntity(valtos) instanceof ValtosEntity mage && mage.isAlive()) {
            if (!magePost.equals(mage.blockPosition())) { magePost = mage.blockPosition(); setDirty(); }
            // The mage copies the boss's live target only when it can attack that entity, keeping
            // both on the same defender.
            if (boss.getTarget() != null && boss.getTarget().isAlive() && mage.canAttack(boss.getTarget())) mage.setTarget(boss.getTarget());
        }
    }
    private String objective() { return rades == null ? "Defeat the invading corpses: " + Math.min(cleared, CORPSE_GOAL) + "/" + CORPSE_GOAL : valtos == null ? "Stop Rades" : "Stop Rades | Valtos has joined the battle"; }

    private void start(ServerLevel level, ServerPlayer defender) {
        // Counters and masks are reset here rather than in end, and nextWave equals now, so the
        // first wave is attempted later in this same step.
        raidId = UUID.randomUUID(); arrived.clear(); cleared = waves = 0; kindled = breached = 0; needsHelp = false; street = post = defender.blockPosition(); nextWave = level.getGameTime();
        for (ServerPlayer p : level.players()) if (inCity(p)) { bell(level, p.blockPosition()); p.sendSystemMessage(Component.literal("The capital is under attack! Defeat 100 invading corpses to draw out Rades.")); }
        setDirty();
    }
    private void spawnBoss(ServerLevel level, ServerPlayer defender) {
        RadesSpiritoEntity boss = IxnetixModEntities.RADES_SPIRITO.get().create(level); if (boss == null) return;
        // The boss goes to the clear street nearest the chosen defender.
        BlockPos floor = nextStreet(level, boss, defender.blockPosition(), true, false);
        if (floor != null && place(level, boss, floor)) {
            // A creative defender is not set as the boss's target.
            rades = boss.getUUID(); post = boss.blockPosition(); wake(level, post); if (!defender.isCreative()) boss.setTarget(defender);
            for (ServerPlayer p : level.players()) if (inCity(p)) { bell(level, p.blockPosition()); p.sendSystemMessage(Component.literal("Rades has appeared! Find him at X " + post.getX() + ", Z " + post.getZ() + ".")); }
            setDirty();
        }
    }
    private BlockPos streetNear(ServerLevel level, Mob mage, BlockPos boss) {
        // Searches a square spiral of radius 8 around the block under the boss, at that block's
        // height.
        for (BlockPos candidate : BlockPos.spiralAround(boss.below(), 8, Direction.EAST, Direction.SOUTH)) {
            double distance = candidate.distSqr(boss.below());
            // A squared distance below 16 rejects candidates within 4 blocks, so the mage does not
            // land on top of Rades.
            if (distance >= 16 && streetClear(level, mage, candidate)) return candidate.immutable();
        }
        // When no nearby floor is clear, the mage falls back to the raid street nearest the boss.
        return nextStreet(level, mage, boss, true, false);
    }
    /**
     * The shuffle is seeded from the level's random source, so each call returns a fresh order.
     */
    private static List<BlockPos> shuffledStreets(ServerLevel level) { List<BlockPos> streets = new ArrayList<>(RAID_STREETS); Collections.shuffle(streets, new Random(level.random.nextLong())); return streets; }
    /** Briefly loads the chunks around the given position with a portal ticket. */
    private static void wake(ServerLevel level, BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        // Called every step for active positions, which keeps renewing the ticket while the raid
        // needs them.
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, chunk, 2, chunk.getMiddleBlockPosition(0));
    }
    /** Reserve streets until the bounded, repeatable opening is finished. After sixteen waves,
     * corpses may return to an earlier front, unless that street already holds six raiders. */
    private BlockPos nextStreet(ServerLevel level, Mob mage, BlockPos near, boolean preferNear, boolean unbreached) {
        List<BlockPos> options = shuffledStreets(level);
        // The list is shuffled before a stable sort, so streets at equal distance keep a random
        // order.
        if (preferNear) options.sort(Comparator.comparingDouble(near::distSqr));
        for (BlockPos floor : options) {
            long bit = 1L << RAID_STREETS.indexOf(floor);
            // During the opening, a breached street is skipped when unbreached is requested; after
            // 16 waves in the corpse phase, a loaded street with six or more raider corpses within
            // 48 blocks is skipped.
            if ((unbreached && (breached & bit) != 0) || (rades == null && cleared < CORPSE_GOAL && waves >= OPENING_WAVES
                    && level.hasChunkAt(floor) && level.getEntitiesOfClass(OrdinaryCorpseEntity.class,
                    new AABB(floor).inflate(48), CloverCapitalAttack::isRaider).size() >= 6)) continue;
            if (streetClear(level, mage, floor)) return floor;
        }
        // Null means no street passed, and callers treat that as a failed placement.
        return null;
    }
    private static boolean streetClear(ServerLevel level, Mob mob, BlockPos floor) {
        if (!level.getWorldBorder().isWithinBounds(floor)) return false;
        // Loading the chunk first lets the heightmap and block checks read real terrain.
        level.getChunkAt(floor); // Materialize a valid destination, but never fabricate landing support.
        // The floor must be the topmost motion-blocking block in its column, so a roofed or buried
        // position is rejected.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor.getX(), floor.getZ()) == floor.getY() + 1
                && clearFloor(level, mob, floor);
    }
    private boolean place(ServerLevel level, Mob mob, BlockPos floor) {
        // The mob is centred on the block's top face with a random yaw.
        mob.moveTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        // Persistence and a 48-block home radius keep placed raid mobs from despawning or straying
        // far.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(floor), MobSpawnType.EVENT, null); mob.setPersistenceRequired(); mob.restrictTo(floor, 48);
        // The raid tag is written before the entity is added, so cleanRaidMob recognises it from
        // its first tick.
        mob.getPersistentData().putUUID(RAID, raidId); return level.addFreshEntity(mob);
    }
    private static boolean clearFloor(ServerLevel level, Mob mob, BlockPos floor) {
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP) || !level.getFluidState(floor).isEmpty()) return false;
        // The mob's box is shifted so its feet sit at the bottom centre of the block above the
        // floor.
        Vec3 feet = Vec3.atBottomCenterOf(floor.above()); AABB box = mob.getBoundingBox().move(feet.subtract(mob.position()));
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(mob, box) && !level.containsAnyLiquid(box);
    }

    private boolean wave(ServerLevel level, ServerPlayer defender, int count) {
        List<OrdinaryCorpseEntity> troops = new ArrayList<>();
        OrdinaryCorpseEntity first = IxnetixModEntities.ORDINARY_CORPSE.get().create(level); if (first == null) return false;
        boolean replenish = waves >= OPENING_WAVES;
        // The exit prefers streets near the defender every third opening wave and always once
        // replenishing; during the opening it must be a street not yet breached.
        BlockPos exit = nextStreet(level, first, defender.blockPosition(), replenish || waves % 3 == 0, !replenish); if (exit == null) return false;
        // The entrance is any other clear street; a null or identical choice cancels the wave
        // before any corpse is added.
        BlockPos entrance = nextStreet(level, first, exit, false, false); if (entrance == null || entrance.equals(exit)) return false;
        wake(level, entrance); wake(level, exit);
        for (int i = 0; i < count; i++) {
            OrdinaryCorpseEntity corpse = i == 0 ? first : IxnetixModEntities.ORDINARY_CORPSE.get().create(level); if (corpse == null) continue;
            // A failed create skips only that corpse; a failed landing stops the whole loop.
            Vec3 feet = CloverBlackout.landing(level, corpse, entrance);
            // No fallback: a missing landing, or one too far from the entrance, ends this wave early.
            if (feet == null || Math.hypot(feet.x - entrance.getX() - 0.5, feet.z - entrance.getZ() - 0.5) > 5.0) break;
            // AI stays off and the staging deadline lies 40 ticks ahead; a corpse still staged at
            // that time is discarded by cleanRaidMob.
            corpse.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F); corpse.setNoAi(true);
            corpse.getPersistentData().putUUID(RAID, raidId); corpse.getPersistentData().putLong(STAGING, level.getGameTime() + 40L);
            corpse.startRising(level.getGameTime()); corpse.setPersistenceRequired();
            // Only corpses the level accepted are tracked and counted toward the 112 cap.
            if (level.addFreshEntity(corpse)) { troops.add(corpse); deployed.put(corpse.getUUID(), exit); }
        }
        if (troops.isEmpty()) return false;
        CloverBlackout.bringRaidCorpses(entrance, exit, troops);
        // The exit becomes the active front and its bit is set in breached, which later opening
        // waves avoid.
        street = exit; breached |= 1L << RAID_STREETS.indexOf(exit); bell(level, exit);
        int dx = exit.getX() - 0, dz = exit.getZ() - 1500;
        // The larger offset from the centre picks the axis: exit (213, 104, 1512) gives dx 213 and
        // dz 12, so "eastern"; positive z is reported as south.
        String district = Math.abs(dx) > Math.abs(dz) ? dx > 0 ? "eastern" : "western" : dz > 0 ? "southern" : "northern";
        for (ServerPlayer p : level.players()) if (inCity(p)) p.sendSystemMessage(Component.literal("Blackout in the " + district + " streets! X " + exit.getX() + ", Z " + exit.getZ()));
        return true;
    }
    private static void bell(ServerLevel level, BlockPos pos) { level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2.5F, 0.85F); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Lowest priority lets other handlers act on the death first; only kills whose source
        // entity is a server player are credited.
        if (event.getEntity() instanceof OrdinaryCorpseEntity corpse && event.getSource().getEntity() instanceof ServerPlayer defender) { creditCorpse(corpse, defender); return; }
        if (event.getEntity() instanceof Mob summon && summon.getPersistentData().hasUUID("ixnetix_wraith_owner")
                && summon.level() instanceof ServerLevel wraithLevel
                && wraithLevel.getEntity(summon.getPersistentData().getUUID("ixnetix_wraith_owner")) instanceof RadesSpiritoEntity owner)
            CloverRadesCommandGoal.recordDeath(summon, owner);
        if (!(event.getEntity() instanceof RadesSpiritoEntity boss) || !isRaider(boss) || !(boss.level() instanceof ServerLevel level)) return;
        // Only the current raid's Rades completes the quest; another tagged Rades dies with no
        // reward.
        CloverCapitalAttack raid = get(level); if (!boss.getUUID().equals(raid.rades)) return;
        for (ServerPlayer p : level.players()) if (inCity(p) && unfinished(p)) {
            // XP is granted only when claim succeeds; each corpse cleared gives 2, so 100 cleared
            // yields 200 XP, and kills credited after the goal raise it further.
            CloverQuestData.markReady(p, QUEST); if (CloverQuestData.claim(p, QUEST)) {
                CloverProgressionServerHandler.sync(p); CloverQuestTrackingServerHandler.sync(p, QUEST);
                p.giveExperiencePoints(raid.cleared * 2);
                p.sendSystemMessage(Component.literal("Rades has fallen. The Royal Capital is safe! Corpses cleared: " + raid.cleared + " (+" + raid.cleared * 2 + " XP)"));
            }
        }
        raid.end(level);
    }
    @SubscribeEvent public static void wounded(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof RadesSpiritoEntity boss) || !isRaider(boss) || !(boss.level() instanceof ServerLevel level)) return;
        CloverCapitalAttack raid = get(level);
        // The not-greater test latches at exactly half health and also when health is NaN;
        // needsHelp then stays set until the next raid starts.
        if (!raid.needsHelp && boss.getUUID().equals(raid.rades) && !(boss.getHealth() > boss.getMaxHealth() * 0.5F)) { raid.needsHelp = true; raid.setDirty(); }
    }

    public static void creditCorpse(OrdinaryCorpseEntity corpse, ServerPlayer defender) {
        // Staged corpses and kills by players outside the city earn nothing; the defender's quest
        // status is not checked here.
        if (!isRaider(corpse) || !inCity(defender) || corpse.getPersistentData().contains(STAGING)) return;
        CloverCapitalAttack raid = get(defender.serverLevel());
        // The flag stops a corpse from being counted twice if this public method is called again
        // for it.
        if (corpse.getPersistentData().getUUID(RAID).equals(raid.raidId) && !corpse.getPersistentData().getBoolean("ixnetix_raid_defeat_counted")) {
            corpse.getPersistentData().putBoolean("ixnetix_raid_defeat_counted", true); raid.cleared++; raid.setDirty();
        }
    }

    private void end(ServerLevel level) {
        // Old ids are captured before clearing; clearing raidId makes cleanRaidMob discard every
        // remaining tagged mob on its next tick, including corpses not deleted here.
        UUID oldBoss = rades, oldMage = valtos; valtos = rades = raidId = null; deployed.clear(); fires.retire(); fires.cleanLoaded(level); bar.removeAllPlayers(); arrived.clear();
        waves = missingSeconds = emptySeconds = 0; setDirty();
        // A dead boss is not discarded, leaving it to finish dying; the mage is discarded whether
        // or not it is alive.
        if (oldBoss != null && level.getEntity(oldBoss) instanceof Mob boss && boss.isAlive()) boss.discard();
        if (oldMage != null && level.getEntity(oldMage) instanceof Mob mage) mage.discard();
    }

    @SubscribeEvent public static void removed(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof OrdinaryCorpseEntity corpse) || !isRaider(corpse) || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity.RemovalReason reason = corpse.getRemovalReason();
        // Only removals that destroy the entity free a troop slot; a corpse unloaded with its
        // chunk stays in deployed and still counts toward the 112 cap.
        if (reason != null && reason.shouldDestroy()) { CloverCapitalAttack raid = get(level); if (raid.deployed.remove(corpse.getUUID()) != null) raid.setDirty(); }
    }

    @SubscribeEvent public static void cleanRaidMob(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Mob mob) || (!(mob instanceof RadesSpiritoEntity) && !(mob instanceof ValtosEntity) && !(mob instanceof OrdinaryCorpseEntity))
                || !(mob.level() instanceof ServerLevel level) || !isRaider(mob)) return;
        if (!mob.isAlive()) return; // Leave death handling to the death event.
        CompoundTag tag = mob.getPersistentData();
        // Raid mobs are discarded outside the overworld, when their raid id differs from the
        // current one or no raid runs, and when their staging deadline has passed.
        if (level.dimension() != Level.OVERWORLD || !tag.getUUID(RAID).equals(get(level).raidId) || (tag.contains(STAGING) && level.getGameTime() >= tag.getLong(STAGING))) mob.discard();
    }
}
