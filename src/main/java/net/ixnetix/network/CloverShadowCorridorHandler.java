/*
 * Runs a two-step shadow corridor spell. Shift-use stores a destination in the player's persistent
 * data, and a plain use finds a doorway spot near the caster. It then registers a Passage in the
 * shared PASSAGES map and holds a chunk ticket at the destination. Every server tick advances each
 * passage: while charging it checks cancel conditions, and after 80 ticks it resolves a safe
 * landing point, spends mana and opens the corridor for 400 ticks. While open it teleports allied
 * players who step into the doorway. close is the only path that removes a passage, and it also
 * clears client visuals and releases the ticket.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverShadowCorridorHandler {
    /**
     * Serves as both the persistent-data key for the saved mark and the name of the chunk ticket
     * type.
     */
    public static final String MARK = "ixnetix_shadow_corridor";
    /**
     * Tickets are keyed by the owner UUID, so removeRegionTicket in close matches the ticket that
     * input added.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(MARK, Comparator.comparing(UUID::toString));
    /**
     * Holds at most one passage per player, keyed by the owner's UUID.
     */
    private static final Map<UUID, Passage> PASSAGES = new HashMap<>();

    /**
     * True only during the charging phase; an opened corridor no longer counts as casting.
     */
    public static boolean casting(ServerPlayer p) {
        Passage s = PASSAGES.get(p.getUUID());
        return s != null && !s.open;
    }

    private static int magic() {
        return CloverMagicData.findMagicType("shadow");
    }

    /**
     * Requires the shadow magic to be active and its spell slot 5 to be usable.
     */
    private static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator()
                && CloverMagicServerHandler.getActiveMagicType(p) == magic()
                && CloverSpellDiscoveryData.canUseSpell(p, magic(), 5, false);
    }

    public static void save(ServerPlayer p, double x, double y, double z) {
        save(p, x, y, z, false);
    }

    /**
     * Returns silently on any rejection: non-finite coordinates, x or z beyond 2.9999984E7, y less
     * than one block above the minimum build height or within three of the maximum, or outside the
     * world border.
     */
    public static void save(ServerPlayer p, double x, double y, double z, boolean highest) {
        if (!eligible(p) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Math.abs(x) > 2.9999984E7 || Math.abs(z) > 2.9999984E7 || y < p.level().getMinBuildHeight() + 1 || y > p.level().getMaxBuildHeight() - 3 || !p.level().getWorldBorder().isWithinBounds(BlockPos.containing(x, y, z))) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putBoolean("highest", highest);
        tag.putString("dimension", p.level().dimension().location().toString());
        // Replaces any earlier mark, including one in another dimension.
        p.getPersistentData().put(MARK, tag);
        p.displayClientMessage(Component.literal("Corridor destination saved: " + x + ", " + y + ", " + z), true);
    }

    public static void input(ServerPlayer p, boolean held, boolean shift) {
        Passage current = PASSAGES.get(p.getUUID());
        // Only presses act, and a player who already has a passage cannot start another.
        if (!held) {
            return;
        }
        if (current != null) {
            return;
        }
        if (!eligible(p) || CloverShadowServerHandler.active(p) || CloverShadowRestraintHandler.restrained(p)) {
            return;
        }
        if (shift) {
            Vec3 b = p.position();
            Tag previous = p.getPersistentData().get(MARK);
            save(p, b.x, b.y, b.z);
            // A successful save stores a fresh CompoundTag, so an unchanged reference means save
            // rejected the position. This also holds when both values are null.
            if (p.getPersistentData().get(MARK) == previous) {
                return;
            }
            // Kind 0 tells the owner's client where the mark now sits; yaw and age are unused
            // here.
            PacketDistributor.sendToPlayer(p, new CloverCorridorStatePayload(p.getUUID(), 0, p.level().dimension().location().toString(), b.x, b.y, b.z, 0, 0));
            return;
        }
        if (!CloverMagicServerHandler.canChargeSpell(p, magic(), 5, true, false)) {
            return;
        }
        CompoundTag mark = p.getPersistentData().getCompound(MARK);
        // getCompound yields an empty tag when no mark exists, so a missing mark and a mark from
        // another dimension both end here.
        if (mark.isEmpty() || !mark.getString("dimension").equals(p.level().dimension().location().toString())) {
            p.displayClientMessage(Component.literal("Shift + Use to mark a destination in this dimension"), true);
            return;
        }
        Vec3 dest = new Vec3(mark.getDouble("x"), mark.getDouble("y"), mark.getDouble("z"));
        // Re-checked because the border may have moved since the mark was saved.
        if (!p.level().getWorldBorder().isWithinBounds(BlockPos.containing(dest))) {
            return;
        }
        Vec3 entrance = findEntrance(p);
        if (entrance == null) {
            p.displayClientMessage(Component.literal("No clear doorway space nearby"), true);
            return;
        }
        Passage s = new Passage(p, entrance, dest, mark.getBoolean("highest"));
        PASSAGES.put(p.getUUID(), s);
        // A radius-4 ticket around the destination chunk lets areaLoaded eventually pass even when
        // the destination is far from the caster.
        s.level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(s.ticket), 4, s.owner);
    }

    /**
     * Tries bearings from straight ahead outward (0, ±30, ±60, ±90, then behind) and, for each,
     * distances 2.5, 3.5, 1.7 and 4.5. The offset uses the facing vector (-sin yaw, cos yaw); for
     * yaw 0, turn 0 and distance 2.5 this gives +2.5 on z. A downward ray from 1.25 above to 2.5
     * below must land on an upward face. The spot must pass safe and doorClear, and the caster's
     * eyes need a clear line to one block above it.
     */
    public static Vec3 findEntrance(ServerPlayer p) {
        for (int turn : new int[]{0, -30, 30, -60, 60, -90, 90, 180}) {
            for (double distance : new double[]{2.5, 3.5, 1.7, 4.5}) {
                double yaw = Math.toRadians(p.getYRot() + turn);
                Vec3 raw = p.position().add(-Math.sin(yaw) * distance, 0, Math.cos(yaw) * distance);
                BlockHitResult hit = p.level().clip(new ClipContext(raw.add(0, 1.25, 0), raw.add(0, -2.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                if (hit.getType() != HitResult.Type.MISS && hit.getDirection() == Direction.UP) {
                    Vec3 feet = hit.getLocation();
                    if (safe(p, feet) && doorClear(p, feet, p.getYRot()) && p.level().clip(new ClipContext(p.getEyePosition(), feet.add(0, 1.0, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    private static boolean doorClear(ServerPlayer p, Vec3 feet, float yaw) {
        double rad = Math.toRadians(yaw);
        // Builds a thin upright panel across the facing direction. For yaw 0, sx = 1.17 and sz =
        // 0.12, giving a box 2.34 wide, 0.24 deep and 2.88 tall above the feet.
        double sx = Math.abs(Math.cos(rad)) * 1.05 + 0.12;
        double sz = Math.abs(Math.sin(rad)) * 1.05 + 0.12;
        return p.level().noCollision(p, new AABB(feet.x - sx, feet.y + 0.02, feet.z - sz, feet.x + sx, feet.y + 2.90, feet.z + sz));
    }

    /**
     * Checks that the chunk is loaded, the position is inside the border and build range, and
     * there is no fire, powder snow, berry bush, wither rose or fluid at feet or head. The block
     * 0.05 below must have a collision shape and not be magma, cactus or a campfire. The player's
     * hitbox, moved to pos and widened by 0.02 horizontally, must collide with nothing.
     */
    public static boolean safe(ServerPlayer p, Vec3 pos) {
        ServerLevel level = p.serverLevel();
        BlockPos b = BlockPos.containing(pos);
        BlockPos support = BlockPos.containing(pos.add(0, -0.05, 0));
        BlockState floor = level.getBlockState(support);
        return level.hasChunkAt(b) && level.getWorldBorder().isWithinBounds(b)
                && pos.y >= level.getMinBuildHeight() + 1 && pos.y < level.getMaxBuildHeight() - 2
                && !level.getBlockState(b).is(BlockTags.FIRE) && !level.getBlockState(b.above()).is(BlockTags.FIRE)
                && !level.getBlockState(b).is(Blocks.POWDER_SNOW) && !level.getBlockState(b).is(Blocks.SWEET_BERRY_BUSH)
                && !level.getBlockState(b).is(Blocks.WITHER_ROSE) && level.getFluidState(b).isEmpty()
                && level.getFluidState(b.above()).isEmpty() && !floor.getCollisionShape(level, support).isEmpty()
                && !floor.is(Blocks.MAGMA_BLOCK) && !floor.is(Blocks.CACTUS) && !floor.is(Blocks.CAMPFIRE)
                && !floor.is(Blocks.SOUL_CAMPFIRE)
                && level.noCollision(p, p.getBoundingBox().move(pos.subtract(p.position())).inflate(0.02, 0, 0.02));
    }

    // Block offsets within a radius of 20, nearest first
    private static final List<BlockPos> SEARCH = new ArrayList<>();

    static {
        // Keeps offsets whose squared length is at most 400 from the 41-cube.
        for (int x = -20; x <= 20; x++) {
            for (int y = -20; y <= 20; y++) {
                for (int z = -20; z <= 20; z++) {
                    if (x * x + y * y + z * z <= 400) SEARCH.add(new BlockPos(x, y, z));
                }
            }
        }
        // Nearest-first order lets resolveDestination skip safe checks early through its d >=
        // distance test.
        SEARCH.sort(Comparator.comparingDouble(p -> p.distSqr(BlockPos.ZERO)));
    }

    /**
     * Covers every chunk touched by x and z ±20 blocks around the ticket block. For ticket x 100,
     * this spans chunks 80>>4 = 5 through 120>>4 = 7. getChunkNow returns null for chunks not
     * fully loaded.
     */
    private static boolean areaLoaded(Passage s) {
        for (int x = (s.ticket.getX() - 20) >> 4; x <= (s.ticket.getX() + 20) >> 4; x++) {
            for (int z = (s.ticket.getZ() - 20) >> 4; z <= (s.ticket.getZ() + 20) >> 4; z++) {
                if (s.level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * In normal mode it returns requested if that is already safe, else the nearest safe
     * block-centred cell within 20 blocks. In highest mode it scans only the y = 0 disk, takes y
     * from the MOTION_BLOCKING heightmap and measures horizontal distance only. It returns null
     * when no candidate qualifies.
     */
    public static Vec3 resolveDestination(ServerPlayer p, Vec3 requested, boolean highest) {
        if (!highest && safe(p, requested)) return requested;
        Vec3 best = null;
        double distance = Double.MAX_VALUE;
        for (BlockPos offset : SEARCH) {
            if (highest && offset.getY() != 0) continue;
            double x = Math.floor(requested.x) + offset.getX() + 0.5, z = Math.floor(requested.z) + offset.getZ() + 0.5;
            // Unloaded columns are skipped rather than loaded.
            if (!p.level().hasChunkAt(BlockPos.containing(x, requested.y, z))) continue;
            double y = highest ? p.level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)) : Math.floor(requested.y) + offset.getY();
            Vec3 candidate = new Vec3(x, y, z);
            double d = highest ? (x - requested.x) * (x - requested.x) + (z - requested.z) * (z - requested.z) : candidate.distanceToSqr(requested);
            // Because requested is fractional, a listed offset can still lie more than 20 blocks
            // away, so distance is re-checked. The strict comparison keeps the earliest of equally
            // near candidates.
            if (d > 400.0 || d >= distance || !safe(p, candidate)) continue;
            distance = d;
            best = candidate;
        }
        return best;
    }

    /**
     * Allied means the same player, allied through vanilla teams, or both in the same non-blank
     * squad.
     */
    public static boolean ally(ServerPlayer owner, ServerPlayer other) {
        if (owner == other || owner.isAlliedTo(other)) return true;
        CloverSquadData data = CloverSquadData.get(owner.server);
        CloverSquadData.SquadSnapshot a = data.snapshotFor(owner), b = data.snapshotFor(other);
        return a.inSquad() && b.inSquad() && !a.squadName().isBlank() && a.squadName().equals(b.squadName());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates a copy because close removes entries from PASSAGES.
        for (Passage s : List.copyOf(PASSAGES.values())) {
            ServerPlayer p = s.level.getServer().getPlayerList().getPlayer(s.owner);
            long now = s.level.getGameTime();
            // Owner gone, dead or in another dimension ends the passage.
            if (p == null || !p.isAlive() || p.level() != s.level) {
                close(s);
                continue;
            }
            if (!s.open) {
                // Charging breaks if the caster moves more than one block from the anchor, rides,
                // is restrained, frozen or bound, or if 240 ticks pass. The tick limit catches
                // destinations whose chunks never load.
                if (!eligible(p) || p.position().distanceToSqr(s.anchor) > 1.00 || p.isPassenger() || CloverShadowRestraintHandler.restrained(p) || CloverBlackHoleServerHandler.isFrozen(p) || CloverDarkBindingServerHandler.isBound(p) || now - s.started > 240) {
                    close(s);
                    continue;
                }
                // For example, 40 ticks in shows 40*100/80 = 50%, and the value is capped at 100.
                if (now % 5 == 0) p.displayClientMessage(Component.literal("Opening Shadow Corridor: " + Math.min(100L, (now - s.started) * 100 / 80) + "%"), true);
                if (now - s.started >= 80 && areaLoaded(s)) {
                    Vec3 resolved = resolveDestination(p, s.destination, s.highest);
                    // The resolved point replaces the stored destination, so later teleports and
                    // markers use it.
                    if (resolved != null) s.destination = resolved;
                    if (resolved == null || !safe(p, s.destination) || !safe(p, s.entrance) || !doorClear(p, s.entrance, s.yaw)) {
                        p.displayClientMessage(Component.literal("Corridor destination is obstructed or unsafe"), true);
                        close(s);
                        continue;
                    }
                    // Mana is spent only here, after the safety checks pass, so a failed opening
                    // costs nothing.
                    if (!CloverMagicServerHandler.canChargeSpell(p, magic(), 5, true, false)
                            || !CloverMagicServerHandler.trySpendMana(p, CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("shadow", 5)), "Shadow Corridor")) {
                        close(s);
                        continue;
                    }
                    s.open = true;
                    s.expires = now + 400;
                    CloverMagicServerHandler.setSpellCooldown(p, magic(), 5, CloverProgressionData.spellCooldownTicks(p, 800));
                    CloverMagicServerHandler.syncState(p);
                }
            } else {
                if (now >= s.expires) {
                    close(s);
                    continue;
                }
                // normal is the facing vector from the cast-time yaw, and side is perpendicular to
                // it. Together they form a doorway zone 1.1 deep, 1.9 wide and from -0.2 to 2.8 in
                // height around the entrance.
                Vec3 normal = new Vec3(-Math.sin(Math.toRadians(s.yaw)), 0, Math.cos(Math.toRadians(s.yaw))), side = new Vec3(normal.z, 0, -normal.x);
                for (ServerPlayer traveler : List.copyOf(s.level.players())) {
                    Vec3 d = traveler.position().subtract(s.entrance);
                    // Each traveler waits 40 ticks between uses; the -1000 default lets a first
                    // use pass at once. safe is checked against the traveler's own hitbox.
                    if (traveler.isAlive() && !traveler.isSpectator() && !traveler.isPassenger() && ally(p, traveler)
                            && now - s.used.getOrDefault(traveler.getUUID(), -1000L) >= 40
                            && Math.abs(d.dot(normal)) <= 0.55 && Math.abs(d.dot(side)) <= 0.95
                            && d.y >= -0.20 && d.y <= 2.80 && safe(traveler, s.destination)) {
                        traveler.teleportTo(s.level, s.destination.x, s.destination.y, s.destination.z, traveler.getYRot(), traveler.getXRot());
                        // Clears accumulated fall distance so the jump does not carry fall damage
                        // to the destination.
                        traveler.fallDistance = 0;
                        s.used.put(traveler.getUUID(), now);
                    }
                }
            }
            if (now % 5 == 0) {
                // Entrance age reports elapsed charge ticks, fixed at 80 once open; the
                // destination marker is sent only when open.
                send(s, 1, s.entrance, s.open ? 80 : (int) (now - s.started));
                if (s.open) send(s, 2, s.destination, 80);
            }
        }
    }

    private static void send(Passage s, int kind, Vec3 at, int age) {
        // Reaches players within 128 blocks of the marker; a null excluded player excludes no one.
        PacketDistributor.sendToPlayersNear(s.level, null, at.x, at.y, at.z, 128, new CloverCorridorStatePayload(s.owner, kind, s.level.dimension().location().toString(), at.x, at.y, at.z, s.yaw, age));
    }

    private static void close(Passage s) {
        PASSAGES.remove(s.owner);
        // Kind -1 for both ends tells clients to remove the markers.
        send(s, -1, s.entrance, 0);
        send(s, -1, s.destination, 0);
        // Uses the same ticket block, radius and owner as input, so the matching ticket is
        // released.
        s.level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(s.ticket), 4, s.owner);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post e) {
        Passage s = PASSAGES.get(e.getEntity().getUUID());
        // Damage interrupts only the charging phase; an open corridor survives it.
        if (e.getNewDamage() > 0 && s != null && !s.open) close(s);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (e.getOriginal().getPersistentData().contains(MARK)) {
            // Carries the mark onto the new player entity after respawn so the destination
            // survives death.
            e.getEntity().getPersistentData().put(MARK, e.getOriginal().getPersistentData().getCompound(MARK).copy());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        Passage s = PASSAGES.get(e.getEntity().getUUID());
        if (s != null) close(s);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        for (Passage s : List.copyOf(PASSAGES.values())) close(s);
    }

    /**
     * Holds the per-cast state. ticket stays at the originally marked block even when
     * resolveDestination moves the destination.
     */
    private static final class Passage {
        final UUID owner;
        final ServerLevel level;
        final Vec3 anchor, entrance;
        Vec3 destination;
        final boolean highest;
        final BlockPos ticket;
        final float yaw;
        final long started;
        long lastInput;
        long expires;
        boolean open;
        final Map<UUID, Long> used = new HashMap<>();

        Passage(ServerPlayer p, Vec3 entrance, Vec3 dest, boolean highest) {
            this.highest = highest;
            owner = p.getUUID();
            level = p.serverLevel();
            anchor = p.position();
            this.entrance = entrance;
            destination = dest;
            ticket = BlockPos.containing(dest);
            yaw = p.getYRot();
            started = lastInput = level.getGameTime();
        }
    }
}
