/*
 * Plans elemental floor and ceiling traps from a dungeon build, stores them per level in saved
 * data, and runs them on every server tick in the dungeon dimension. The build's block edits and
 * layout seed feed plan, which register copies into Data at the build's offset; tickLevel then
 * moves each trap from unarmed (triggered is -1) to armed, through the warning delay and the
 * active window, and finally to spent. Protected run rooms, collapse vaults, expiry, a moving
 * anti-magic sword or a left-click cut can also spend a trap early, and a spent trap never comes
 * back. Every change to a trap must be followed by setDirty on the shared Data so it is saved.
 * Every second tick, each player is sent the nearby traps they can see.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.network.CloverAntiMagicSwordThrowHandler;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverManaSenseServerHandler;
import net.ixnetix.network.CloverManaZoneRelease;
import net.ixnetix.network.CloverReinforcementServerHandler;
import net.ixnetix.network.DungeonTrapVisualPayload;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Elemental floor traps placed in dungeon rooms: stepping on one arms it, and after a short
 * warning it strikes everything standing inside its radius. */
@EventBusSubscriber(modid = "ixnetix")
public final class DungeonTraps {
    /**
     * Timings are in game ticks. A trap is active while the ticks since arming fall in [10, 110),
     * and it pulses when that count minus WARNING is a multiple of 20, so offsets 0, 20, 40, 60
     * and 80 give exactly five pulses.
     */
    public static final int WARNING = 10; // half a second
    public static final int DURATION = 100; // five seconds
    /**
     * Default radius. The Trap constructor accepts only 1.5 and 3.5 as alternatives and snaps
     * every other value to this one.
     */
    public static final double RADIUS = 2.5;

    public enum Element { FIRE, WATER, EARTH, LIGHTNING, WIND, ICE, POISON }

    /**
     * The position, element, room, orientation and radius are fixed. Only triggered, spent and
     * captive change while a trap runs.
     */
    public static final class Trap {
        public final BlockPos pos;
        public final Element element;
        public final int room;
        public final boolean inverted;
        public final double radius;
        /**
         * Game time at which the trap was armed; -1 means it is still waiting for someone to step
         * in.
         */
        public long triggered = -1;
        /**
         * Once set, tickLevel skips the trap for good and no visuals are sent for it.
         */
        public boolean spent;
        /**
         * Set only for water traps: the UUID of the first entity that armed it, which is the only
         * one held and drowned.
         */
        public UUID captive;

        public Trap(BlockPos pos, Element element, int room) {
            this(pos, element, room, false);
        }

        public Trap(BlockPos pos, Element element, int room, boolean inverted) {
            this(pos, element, room, inverted, RADIUS);
        }

        public Trap(BlockPos pos, Element element, int room, boolean inverted, double radius) {
            this.pos = pos;
            this.element = element;
            this.room = room;
            this.inverted = inverted;
            // Example: a saved radius of 2.0 becomes 2.5, while 1.5 and 3.5 are kept, so damage
            // and the planning pads only ever see these three sizes.
            this.radius = radius == 1.5 || radius == 3.5 ? radius : RADIUS;
        }

        public Vec3 center() {
            // pos is the open block the trap fills. A normal trap sits just above that block's
            // floor (0.08), and an inverted trap hangs just below its ceiling (0.92).
            return Vec3.atBottomCenterOf(pos).add(0, inverted ? 0.92 : 0.08, 0);
        }

        public float damage() {
            double base = switch (element) {
                case FIRE, LIGHTNING -> 3;
                case POISON -> 1;
                default -> 2;
            };
            // Size scales the base damage. Example: FIRE at radius 3.5 deals 3 × 1.6 = 4.8, and
            // POISON at 1.5 deals 1 × 0.7 = 0.7.
            double size = radius == 1.5 ? 0.7 : radius == 3.5 ? 1.6 : 1;
            return (float) (base * size);
        }

        /**
         * Example: armed at tick 100, the trap is active for ticks 110 through 209 and is spent by
         * tickLevel at tick 210.
         */
        public boolean active(long now) {
            return !spent
                    && triggered >= 0
                    && now - triggered >= WARNING
                    && now - triggered < WARNING + DURATION;
        }

        /**
         * A point counts when it is within 1.2 blocks of the center vertically and inside the
         * horizontal disc of the trap's radius. For inverted traps, callers pass the entity's head
         * height so it is measured against the ceiling.
         */
        public boolean covers(Vec3 v) {
            Vec3 c = center();
            return Math.abs(v.y - c.y) < 1.2
                    && (v.x - c.x) * (v.x - c.x) + (v.z - c.z) * (v.z - c.z) <= radius * radius;
        }
    }

    /**
     * One instance per level, stored under the name "ixnetix_dungeon_traps" and shared by ticking,
     * planning and cutting.
     */
    public static class Data extends SavedData {
        public final List<Trap> traps = new ArrayList<>();

        public static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, (tag, provider) -> load(tag), null),
                    "ixnetix_dungeon_traps");
        }

        public static Data load(CompoundTag root) {
            Data data = new Data();
            // Type 10 is the NBT compound tag, so any entries of another type are ignored.
            ListTag list = root.getList("traps", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                int kind = tag.getInt("element");
                // Ordinals outside the enum are skipped, so a bad entry drops that one trap
                // instead of failing the whole load.
                if (kind < 0 || kind >= Element.values().length) continue;
                Trap trap = new Trap(BlockPos.of(tag.getLong("pos")), Element.values()[kind],
                        tag.getInt("room"), tag.getBoolean("inverted"),
                        tag.contains("radius") ? tag.getDouble("radius") : RADIUS);
                trap.triggered = tag.getLong("triggered");
                trap.spent = tag.getBoolean("spent");
                if (tag.hasUUID("captive")) trap.captive = tag.getUUID("captive");
                data.traps.add(trap);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
            ListTag list = new ListTag();
            for (Trap trap : traps) {
                CompoundTag tag = new CompoundTag();
                tag.putLong("pos", trap.pos.asLong());
                // The element is stored by ordinal, so reordering or inserting values in Element
                // changes what saved traps become.
                tag.putInt("element", trap.element.ordinal());
                tag.putInt("room", trap.room);
                tag.putBoolean("inverted", trap.inverted);
                tag.putDouble("radius", trap.radius);
                tag.putLong("triggered", trap.triggered);
                tag.putBoolean("spent", trap.spent);
                if (trap.captive != null) tag.putUUID("captive", trap.captive);
                list.add(tag);
            }
            root.put("traps", list);
            return root;
        }
    }

    /** Deterministic plan derived from the layout seed and the prepared block edits. */
    public static List<Trap> plan(DungeonBuild.Prepared built) {
        // Index of the planned blocks by position. If an edit appears twice at one position, the
        // later edit wins.
        Map<BlockPos, BlockState> grid = new HashMap<>();
        for (DungeonBuild.Edit e : built.edits()) grid.put(e.pos(), e.state());

        List<Trap> result = new ArrayList<>();
        // Every trap choice comes from this single seeded stream in a fixed order, so the same
        // build always yields the same traps. Adding or moving any random call shifts every later
        // choice.
        Random random = new Random(built.plan().seed() ^ 0x7AABF00DL);
        for (DungeonLayout.Piece room : built.plan().pieces()) {
            String id = room.spec().id();
            // No traps in the treasure vault or the guardian chamber.
            if (id.equals("treasure_vault") || id.equals("guardian_chamber")) continue;
            // Index 0 always counts as a room. A hallway is skipped outright if it is the arrival
            // piece; otherwise it is skipped unless nextInt(12) returns 0. The short-circuit means
            // the arrival hallway draws no number from the stream.
            boolean hallway = room.index() != 0 && !room.spec().room();
            if (hallway
                    && (room.index() == built.plan().arrivalPiece()
                    || random.nextInt(12) != 0)) continue;
            boolean inverted = room.spec().id().equals("inverted_hall");
            DungeonLayout.Box box = room.box();
            // Highest port level that is not above the box top, plus one, or y0 + 1 when no port
            // qualifies. Non-inverted traps may not sit above this, which keeps them on the lower
            // floor.
            int highestFloor = room.spec().ports().stream()
                    .mapToInt(port -> room.world(port.pos()).getY())
                    .filter(y -> y <= box.y1())
                    .max()
                    .orElse(box.y0()) + 1;
            List<BlockPos> candidates = new ArrayList<>();
            for (DungeonBuild.Edit e : built.edits()) {
                // Each planned block proposes the space directly above it, or directly below it
                // for inverted rooms, as a trap spot.
                BlockPos p = inverted ? e.pos().below() : e.pos().above();
                // Spots must keep a margin of 1 block in hallways and 3 in rooms from the walls,
                // lie above y0, and leave at least 3 blocks below y1.
                if (p.getX() < box.x0() + (hallway ? 1 : 3)
                        || p.getX() > box.x1() - (hallway ? 1 : 3)
                        || p.getZ() < box.z0() + (hallway ? 1 : 3)
                        || p.getZ() > box.z1() - (hallway ? 1 : 3)
                        || p.getY() <= box.y0()
                        || p.getY() > box.y1() - 3
                        || !inverted && p.getY() > highestFloor) continue;
                // Keep the space around the ports free of traps.
                if (room.spec().ports().stream()
                        .anyMatch(port -> room.world(port.pos()).distSqr(p) < 49)) continue;
                // Every column in a 3×3 area (hallway) or 5×5 area (room) needs a full-block
                // support with no block entity, and the spot and the block on its open side must
                // have no planned edit.
                int pad = hallway ? 1 : 2;
                boolean safe = true;
                for (int x = -pad; x <= pad && safe; x++) {
                    for (int z = -pad; z <= pad; z++) {
                        BlockPos q = p.offset(x, 0, z);
                        BlockPos support = inverted ? q.above() : q.below();
                        BlockState floor = grid.get(support);
                        if (floor == null
                                || floor.hasBlockEntity()
                                || !floor.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, support)
                                || grid.containsKey(q)
                                || grid.containsKey(inverted ? q.below() : q.above())) {
                            safe = false;
                            break;
                        }
                    }
                }
                if (!safe) continue;
                // A floor trap needs a planned block at least 3 above it inside the box. Inverted
                // traps already hang from the ceiling and pass.
                boolean roof = inverted;
                for (int y = p.getY() + 3; y <= box.y1(); y++) {
                    if (grid.containsKey(new BlockPos(p.getX(), y, p.getZ()))) {
                        roof = true;
                        break;
                    }
                }
                if (roof) candidates.add(p);
            }
            // Sorting first makes the shuffle depend only on which positions qualified, not on the
            // order of the edits.
            candidates.sort(Comparator.comparingLong(BlockPos::asLong));
            Collections.shuffle(candidates, random);
            int count = 0;
            // The first piece may hold many traps; hallways at most one, other rooms ten.
            int limit = room.index() == 0 ? 100 : hallway ? 1 : 10;
            for (BlockPos p : candidates) {
                // Hallways always use 1.5. Rooms get 3.5 with odds 1 in 5, and otherwise 2.5 or
                // 1.5 evenly; nextBoolean is drawn only when 3.5 is not chosen.
                double radius = hallway
                        ? 1.5
                        : random.nextInt(5) == 0 ? 3.5 : random.nextBoolean() ? RADIUS : 1.5;
                // The support check is repeated for the chosen size: 1.5 gives 3×3, 2.5 gives 5×5
                // and 3.5 gives 7×7.
                int pad = (int) Math.floor(radius);
                boolean fits = true;
                for (int x = -pad; x <= pad && fits; x++) {
                    for (int z = -pad; z <= pad; z++) {
                        BlockPos q = p.offset(x, 0, z);
                        BlockPos support = inverted ? q.above() : q.below();
                        BlockState floor = grid.get(support);
                        if (floor == null
                                || floor.hasBlockEntity()
                                || !floor.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, support)
                                || grid.containsKey(q)
                                || grid.containsKey(inverted ? q.below() : q.above())) {
                            fits = false;
                            break;
                        }
                    }
                }
                if (!fits) continue;
                // Spacing is checked against every trap planned so far, in any room. Example: two
                // 2.5 traps need block centers at least 6 apart, because 2.5 + 2.5 + 1 = 6.
                if (result.stream().anyMatch(t -> t.pos.distSqr(p) < Math.pow(t.radius + radius + 1, 2))) continue;
                // Elements rotate through the enum by the dungeon-wide trap count, so consecutive
                // traps, even across rooms, cycle FIRE, WATER, EARTH and so on.
                result.add(new Trap(p, Element.values()[result.size() % Element.values().length],
                        room.index(), inverted, radius));
                if (++count >= limit) break;
            }
        }
        return result;
    }

    /** Registers the built dungeon's planned traps, shifted by the given offset. */
    public static void register(ServerLevel level, DungeonBuild.Prepared built, BlockPos offset) {
        // Each call appends fresh, unarmed copies of the planned traps shifted by the offset.
        // Existing entries are left as they are.
        Data data = Data.get(level);
        for (Trap trap : plan(built)) {
            data.traps.add(new Trap(trap.pos.offset(offset), trap.element, trap.room,
                    trap.inverted, trap.radius));
        }
        data.setDirty();
    }

    public static boolean sensed(ServerPlayer player, Trap trap) {
        // The base mana sense range is scaled by two further multipliers. A trap is sensed only
        // while mana sense is on and the trap's center is within the resulting range.
        double range = CloverProgressionData.manaSenseRange(player)
                * CloverReinforcementServerHandler.senseRangeMultiplier(player)
                * CloverManaZoneRelease.perceptionMultiplier(player);
        return CloverManaSenseServerHandler.isActive(player)
                && player.distanceToSqr(trap.center()) <= range * range;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Only the dungeon dimension has traps ticked, and only if that level exists.
        ServerLevel dungeon = event.getServer().getLevel(CloverDungeon.DIMENSION);
        if (dungeon != null) tickLevel(dungeon);
    }

    public static void tickLevel(ServerLevel level) {
        Data data = Data.get(level);
        long now = level.getGameTime();
        // The forbidden boxes of every exploration run are gathered once per tick.
        List<AABB> protectedRooms = DungeonExplorers.Data.get(level).runs.values()
                .stream()
                .flatMap(run -> run.forbidden.stream())
                .toList();
        // The checks that spend a trap come first, so a trap can be spent here even when its chunk
        // is not loaded.
        for (Trap t : data.traps) {
            if (t.spent) continue;
            Vec3 tc = t.center();
            if (protectedRooms.stream().anyMatch(room -> room.contains(tc))) {
                // Traps inside protected rooms are disabled for good.
                t.spent = true;
                data.setDirty();
                continue;
            }
            // Traps inside a collapse instance's vault never fire.
            DungeonCollapse.Instance collapsed = DungeonCollapse.instanceAt(level, t.center());
            if (collapsed != null && collapsed.vault.contains(t.center())) {
                t.spent = true;
                data.setDirty();
                continue;
            }
            // Expiry uses game time, so a trap that nobody is near when it comes due still
            // expires.
            if (t.triggered >= 0 && now - t.triggered >= WARNING + DURATION) {
                t.spent = true;
                data.setDirty();
                continue;
            }
            // Further steps need a loaded chunk and a non-spectator player within 48 blocks.
            // Without them, arming, pulses and cuts are all skipped for this tick.
            if (!level.hasChunkAt(t.pos)) continue;
            List<ServerPlayer> viewers = level.players().stream()
                    .filter(p -> !p.isSpectator() && p.distanceToSqr(t.center()) < 48 * 48)
                    .toList();
            if (viewers.isEmpty()) continue;

            // The box spans the radius horizontally and two blocks vertically, reaching up from
            // floor traps and down from ceiling traps. covers then narrows it to the disc.
            AABB area = new AABB(
                    t.center().add(-t.radius, t.inverted ? -1.5 : -0.5, -t.radius),
                    t.center().add(t.radius, t.inverted ? 0.5 : 1.5, t.radius));
            // A moving anti-magic sword passing through the area dispels the trap.
            boolean cut = level.getEntitiesOfClass(AntiMagicSwordProjectileEntity.class,
                            area.inflate(4), s -> s.getDeltaMovement().lengthSqr() > 0.01
                                    && (area.contains(s.position())
                                            || area.contains(s.position().subtract(s.getDeltaMovement()))
                                            || area.clip(s.position().subtract(s.getDeltaMovement()),
                                                                    s.position())
                                                    .isPresent()))
                    .stream()
                    .anyMatch(s -> !(s.getOwner() instanceof ServerPlayer p) || canCut(p));
            if (cut) {
                dispel(level, t);
                continue;
            }

            // Only an unarmed trap can be armed. Arming takes the same filter as the pulses, so
            // spectators and creative players never set it off.
            if (t.triggered < 0) {
                List<LivingEntity> activators = level.getEntitiesOfClass(LivingEntity.class, area,
                        e -> e.isAlive()
                                && !e.isSpectator()
                                && !(e instanceof Player p && p.isCreative())
                                && t.covers(e.position().add(0, t.inverted ? e.getBbHeight() : 0, 0)));
                if (!activators.isEmpty()) {
                    // The water captive is the first entity the query returns; others standing in
                    // the trap are not held.
                    if (t.element == Element.WATER) t.captive = activators.getFirst().getUUID();
                    t.triggered = now;
                    data.setDirty();
                    level.playSound(null, t.pos, SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.BLOCKS, 0.8f, t.element == Element.FIRE
                                    ? 1.3f : t.element == Element.WATER ? 1.6f : 0.7f);
                }
            }

            // Water traps do not pulse. While active they act on their captive every tick instead.
            if (t.active(now) && t.element == Element.WATER) {
                // The water trap holds its captive in place and drowns it.
                if (t.captive != null
                        && level.getEntity(t.captive) instanceof LivingEntity victim
                        && victim.isAlive()
                        && !victim.isSpectator()
                        && !(victim instanceof Player p && p.isCreative())) {
                    // For an inverted trap the anchor is lowered by the victim's height, so its
                    // head stays at the ceiling.
                    Vec3 anchor = t.center().add(0, t.inverted ? -victim.getBbHeight() : 0, 0);
                    victim.stopRiding();
                    // Snap back only once the captive has drifted from the anchor.
                    if (victim.position().distanceToSqr(anchor) > 0.0025) {
                        victim.teleportTo(anchor.x, anchor.y, anchor.z);
                    }
                    victim.setDeltaMovement(Vec3.ZERO);
                    victim.fallDistance = 0;
                    victim.hurtMarked = true;
                    // Water breathing stops both the air drain and the drowning damage.
                    if (!victim.hasEffect(MobEffects.WATER_BREATHING)) {
                        victim.setAirSupply(0);
                        // Drowning damage follows the pulse timing: once a second, five times in
                        // all.
                        if ((now - t.triggered - WARNING) % 20 == 0) {
                            victim.hurt(level.damageSources().drown(), t.damage());
                        }
                    }
                    if (now % 5 == 0) level.sendParticles(ParticleTypes.BUBBLE,
                            anchor.x, anchor.y + victim.getEyeHeight(), anchor.z, 5, 0.25, 0.3, 0.25, 0.02);
                }
            } else if (t.active(now) && (now - t.triggered - WARNING) % 20 == 0) {
                // One pulse per second, each covered entity hit once.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                        c -> c.isAlive()
                                && !c.isSpectator()
                                && !(c instanceof Player p && p.isCreative())
                                && t.covers(c.position().add(0, t.inverted ? c.getBbHeight() : 0, 0)))) {
                    applyHit(level, t, e);
                }
                SoundEvent sound = switch (t.element) {
                    case FIRE -> SoundEvents.FIRECHARGE_USE;
                    case WATER -> SoundEvents.GENERIC_SPLASH;
                    case EARTH -> SoundEvents.STONE_BREAK;
                    case LIGHTNING -> SoundEvents.TRIDENT_THUNDER.value();
                    case WIND -> SoundEvents.PLAYER_ATTACK_SWEEP;
                    case ICE -> SoundEvents.GLASS_BREAK;
                    case POISON -> SoundEvents.BREWING_STAND_BREW;
                };
                // Lightning uses a quieter, higher-pitched sound than the other elements.
                level.playSound(null, t.pos, sound, SoundSource.BLOCKS,
                        t.element == Element.LIGHTNING ? 0.25f : 0.65f,
                        t.element == Element.LIGHTNING ? 1.7f : 0.8f);
            }
        }

        // Every second tick, each player gets a list of unspent traps within 48 blocks that are
        // either armed or sensed by that player. The list is capped at 128 entries in storage
        // order and is sent even when empty.
        if (now % 2 == 0) {
            for (ServerPlayer player : level.players()) {
                List<DungeonTrapVisualPayload.Entry> visible = data.traps.stream()
                        .filter(t -> !t.spent
                                && !player.isSpectator()
                                && player.distanceToSqr(t.center()) < 48 * 48
                                && (t.triggered >= 0 || sensed(player, t)))
                        .limit(128)
                        .map(t -> new DungeonTrapVisualPayload.Entry(
                                t.pos,
                                t.triggered < 0 ? -1 : (int) (now - t.triggered),
                                t.inverted,
                                (float) t.radius,
                                t.element.ordinal()))
                        .toList();
                PacketDistributor.sendToPlayer(player, new DungeonTrapVisualPayload(visible));
            }
        }
    }

    public static void applyHit(ServerLevel level, Trap trap, LivingEntity target) {
        // Every hit deals magic damage from damage(). The switch then adds the element's effect,
        // with durations in ticks, and inverted traps flip the vertical pushes.
        target.hurt(level.damageSources().magic(), trap.damage());
        switch (trap.element) {
            case WATER -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 0));
                target.push(0, trap.inverted ? -0.22 : 0.22, 0);
                target.hurtMarked = true;
            }
            case EARTH -> {
                target.push(0, trap.inverted ? -0.3 : 0.3, 0);
                target.hurtMarked = true;
            }
            case LIGHTNING -> target.addEffect(
                    new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 1));
            case WIND -> {
                // Wind throws the target horizontally away from the center at speed 1.3. If the
                // target is within 0.1 blocks of the center, it is thrown along +X instead, since
                // a zero vector cannot be normalized.
                Vec3 away = target.position().subtract(trap.center()).multiply(1, 0, 1);
                if (away.lengthSqr() < 0.01) away = new Vec3(1, 0, 0);
                away = away.normalize().scale(1.3);
                target.setDeltaMovement(away.add(0, trap.inverted ? -0.92 : 0.92, 0));
                target.hurtMarked = true;
            }
            case ICE -> target.addEffect(
                    new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35, 1));
            case POISON -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0));
            case FIRE -> {
            }
        }
    }

    /**
     * Sword powers must be usable, and the player must not be locked, frozen by a black hole or
     * bound by dark binding.
     */
    public static boolean canCut(ServerPlayer player) {
        return CloverAntiMagicSwordThrowHandler.canUseSwordPowers(player)
                && !LiebePowerLock.active(player)
                && !CloverBlackHoleServerHandler.isFrozen(player)
                && !CloverDarkBindingServerHandler.isBound(player);
    }

    /** Striking a block near a trap with an anti-magic weapon dispels the trap. */
    public static boolean cutAt(ServerPlayer player, BlockPos block) {
        // The player must be in the dungeon, hold an anti-magic weapon in the main hand, pass
        // canCut, and strike a block whose center is within 6 blocks (36 squared).
        if (player.level().dimension() != CloverDungeon.DIMENSION
                || !CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(player.getMainHandItem())
                || !canCut(player)
                || player.distanceToSqr(Vec3.atCenterOf(block)) > 36) return false;
        boolean cut = false;
        for (Trap trap : Data.get(player.serverLevel()).traps) {
            // Every unspent trap near the struck block is dispelled, not just the closest one.
            // Example: for radius 2.5 the limit is √6.75, about 2.6 blocks from the block's
            // center.
            if (!trap.spent
                    && trap.center().distanceToSqr(Vec3.atCenterOf(block)) < trap.radius * trap.radius + 0.5) {
                dispel(player.serverLevel(), trap);
                cut = true;
            }
        }
        return cut;
    }

    @SubscribeEvent
    public static void left(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && cutAt(player, event.getPos())) {
            // The click is cancelled only when at least one trap was cut; otherwise it goes
            // through as normal.
            event.setCanceled(true);
        }
    }

    public static void dispel(ServerLevel level, Trap trap) {
        // Nothing checks whether the trap is already spent, so every call produces particles and
        // sound. The tick loop calls this only for unspent traps.
        trap.spent = true;
        Data.get(level).setDirty();
        Vec3 c = trap.center();
        level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y + 0.2, c.z, 12, 0.65, 0.15, 0.65, 0.02);
        level.playSound(null, trap.pos, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.8f, 0.7f);
    }
}
