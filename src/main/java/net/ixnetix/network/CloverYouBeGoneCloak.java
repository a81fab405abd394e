/*
 * Lets a player holding the cloak item hide themselves and up to two nearby friendly entities.
 * While hidden, mobs lose them as targets and their mana is masked. A server tick loop rebuilds
 * each cover's member list and sends it to tracking clients in a payload. On the client, the
 * latest payload per owner is kept until it goes stale. The query methods covered, under,
 * hidesMana and visibleStart answer from whichever side they are called on. A cover ends on
 * toggle, invalidity, logout, dimension change, death, an attack by a member, or server stop.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.CloverYamiServerHandler;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.item.YouBeGoneCloakItem;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Tracks active You-Be-Gone Cloak covers on the server and their mirrored state on the client. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverYouBeGoneCloak {

    public static final double RADIUS = 1.75;
    /**
     * Server-side covers, keyed by owner UUID and iterated in insertion order.
     */
    private static final Map<UUID, Cover> ACTIVE = new LinkedHashMap<>();
    /**
     * Client-side mirror: CLIENT holds the last payload per owner, RECEIVED the game time after
     * which it counts as stale, and clientLevel the level both maps belong to.
     */
    private static final Map<UUID, CloverCloakPayload> CLIENT = new HashMap<>();
    private static final Map<UUID, Long> RECEIVED = new HashMap<>();
    private static Level clientLevel;

    /**
     * The level is captured at creation, so valid() turns false once the owner is in a different
     * level object.
     */
    private static final class Cover {
        final ServerPlayer owner;
        final ServerLevel level;
        List<UUID> members = List.of();

        Cover(ServerPlayer player) {
            owner = player;
            level = player.serverLevel();
        }

        boolean valid() {
            return owner.isAlive()
                    && !owner.hasDisconnected()
                    && !owner.isSpectator()
                    && owner.level() == level
                    && holding(owner);
        }
    }

    public static boolean holding(LivingEntity entity) {
        return entity.getMainHandItem().getItem() instanceof YouBeGoneCloakItem
                || entity.getOffhandItem().getItem() instanceof YouBeGoneCloakItem;
    }

    public static boolean active(ServerPlayer player) {
        Cover cover = ACTIVE.get(player.getUUID());
        return cover != null && cover.valid();
    }

    public static boolean toggle(ServerPlayer player) {
        // An existing entry is stopped even if it has already become invalid, so toggling always
        // succeeds in turning the cloak off.
        if (ACTIVE.containsKey(player.getUUID())) {
            stop(player);
            return true;
        }
        if (!player.isAlive() || player.isSpectator() || !holding(player)
                || CloverRestraintGate.blocked(player)) return false;
        // The main hand is preferred; the offhand is used only when the main hand does not hold
        // the cloak.
        ItemStack stack = player.getMainHandItem().getItem() instanceof YouBeGoneCloakItem
                ? player.getMainHandItem() : player.getOffhandItem();
        // The cooldown set after a member attacks blocks raising the cloak again until it expires.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return false;
        Cover cover = new Cover(player);
        ACTIVE.put(player.getUUID(), cover);
        refresh(cover, true);
        player.displayClientMessage(Component.literal(
                "You-Be-Gone Cloak raised. Keep allies close beneath it."), true);
        return true;
    }

    public static void stop(ServerPlayer player) {
        Cover cover = ACTIVE.remove(player.getUUID());
        if (cover == null) return;
        send(cover, false);
    }

    /**
     * The new member list always starts with the owner, followed by at most two other living
     * entities. Each must be within RADIUS, within 1.2 blocks vertically, friendly, and visible
     * eye-to-eye without block colliders in between. The inflated bounding box is only a coarse
     * query, and the squared-distance check enforces the actual radius.
     */
    private static void refresh(Cover cover, boolean force) {
        ServerPlayer owner = cover.owner;
        ArrayList<UUID> next = new ArrayList<>();
        next.add(owner.getUUID());
        cover.level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(RADIUS),
                entity -> entity != owner && entity.isAlive() && !entity.isSpectator()
                        && !(entity instanceof ArmorStand)
                        && !CloverProjectileInteractions.projectile(entity)
                        && entity.distanceToSqr(owner) <= RADIUS * RADIUS
                        && Math.abs(entity.getY() - owner.getY()) <= 1.2
                        && CloverBlackCrescentHandler.friendly(owner, entity)
                        && cover.level.clip(new ClipContext(owner.getEyePosition(),
                        entity.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
                        .getType() == HitResult.Type.MISS).stream()
                .sorted(Comparator.comparingDouble((LivingEntity entity) -> entity.distanceToSqr(owner))
                        .thenComparing(Entity::getUUID)).limit(2)
                .forEach(entity -> next.add(entity.getUUID()));
        // Sorting by distance and then UUID gives a stable order, so equal sets compare equal. The
        // every-tenth-tick resend keeps clients, which expire entries 40 game ticks after receipt,
        // from dropping a cover that has not changed.
        boolean changed = !next.equals(cover.members);
        cover.members = List.copyOf(next);
        if (force || changed || owner.tickCount % 10 == 0) send(cover, true);
    }

    private static void send(Cover cover, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(cover.owner,
                new CloverCloakPayload(cover.owner.getUUID(), cover.owner.position(),
                        cover.members, active));
    }

    public static void receive(Level level, CloverCloakPayload payload) {
        // Arriving in a new client level discards all covers mirrored from the previous one.
        if (clientLevel != level) {
            clearClient();
            clientLevel = level;
        }
        if (payload.active()) {
            CLIENT.put(payload.owner(), payload);
            // Each active payload extends the cover's lifetime to 40 game ticks past its arrival.
            RECEIVED.put(payload.owner(), level.getGameTime() + 40L);
        } else {
            CLIENT.remove(payload.owner());
            RECEIVED.remove(payload.owner());
        }
    }

    public static void clearClient() {
        CLIENT.clear();
        RECEIVED.clear();
        clientLevel = null;
    }

    public static List<CloverCloakPayload> clientCovers(Level level) {
        // Asking about a level other than the cached one returns nothing instead of stale covers.
        if (clientLevel != level) return List.of();
        // Drop covers whose last update has expired.
        CLIENT.keySet().removeIf(id -> RECEIVED.getOrDefault(id, 0L) < level.getGameTime());
        return List.copyOf(CLIENT.values());
    }

    /**
     * Smoke-veil cover counts first. The client checks mirrored member lists; the server checks
     * only valid covers in the entity's own level.
     */
    public static boolean covered(Entity entity) {
        if (entity == null) return false;
        if (CloverSmokeVeil.covered(entity)) return true;
        if (entity.level().isClientSide()) {
            return clientCovers(entity.level()).stream()
                    .anyMatch(cloak -> cloak.members().contains(entity.getUUID()));
        }
        for (Cover cover : ACTIVE.values()) {
            if (cover.level == entity.level() && cover.valid()
                    && cover.members.contains(entity.getUUID())) return true;
        }
        return false;
    }

    public static boolean under(Level level, Vec3 point) {
        if (level.isClientSide()) {
            for (CloverCloakPayload cloak : clientCovers(level)) {
                net.minecraft.world.entity.player.Player owner = level.getPlayerByUUID(cloak.owner());
                // The owner's live position is preferred, and the payload's sent centre is used
                // when that player is not loaded on this client.
                Vec3 anchor = owner == null ? cloak.center() : owner.position();
                if (inside(anchor, point)) return true;
            }
        } else {
            for (Cover cover : ACTIVE.values()) {
                if (cover.level == level && cover.valid() && inside(cover.owner.position(), point)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The covered space is an upright cylinder of radius 1.75 around the anchor, from 0.1 below it
     * to 2.3 above. For example, offset (1.0, 2.0, 1.0) has horizontal distance squared 2.0, at
     * most 3.0625, so it is inside; offset (1.5, 0, 1.0) gives 3.25 and is outside.
     */
    private static boolean inside(Vec3 anchor, Vec3 point) {
        Vec3 delta = point.subtract(anchor);
        return delta.horizontalDistanceSqr() <= RADIUS * RADIUS
                && delta.y >= -0.1 && delta.y <= 2.3;
    }

    public static boolean hidesMana(Entity source) {
        if (source == null) return false;
        // A grimoire is hidden when its owner is covered, even if the grimoire itself is not.
        if (source instanceof GrimoireEntity grimoire && grimoire.ownerUuid().isPresent()) {
            net.minecraft.world.entity.player.Player owner = grimoire.level().getPlayerByUUID(
                    grimoire.ownerUuid().get());
            if (owner != null && covered(owner)) return true;
        }
        return covered(source) || (CloverManaSenseServerHandler.isSpellEntity(source)
                && under(source.level(), CloverManaSenseServerHandler.sensingPosition(source)));
    }

    /** Finds where a segment that starts under a cover first leaves it. */
    public static Vec3 visibleStart(Level level, Vec3 start, Vec3 end) {
        if (!under(level, start)) return start;
        if (under(level, end)) return end;
        double low = 0.0;
        double high = 1.0;
        // Bisection keeps low on a point found under cover and high on a point found outside.
        // After 24 halvings the gap is 1/16777216 of the segment, and high is returned as the
        // first visible point.
        for (int i = 0; i < 24; i++) {
            double mid = (low + high) * 0.5;
            if (under(level, start.lerp(end, mid))) low = mid;
            else high = mid;
        }
        return start.lerp(end, high);
    }

    public static boolean kiUser(LivingEntity entity) {
        return entity instanceof AstaEntity
                || (entity instanceof Mob mob && CloverYamiServerHandler.isYami(mob));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The loop runs over a copy because stop removes entries from ACTIVE.
        for (Cover cover : List.copyOf(ACTIVE.values())) {
            if (!cover.valid()) stop(cover.owner);
            else refresh(cover, false);
        }
    }

    @SubscribeEvent
    public static void attack(LivingIncomingDamageEvent event) {
        // Self-inflicted damage, damage with no living source, and client-side sources are
        // ignored.
        if (ACTIVE.isEmpty() || !(event.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == event.getEntity() || attacker.level().isClientSide()) return;
        for (Cover cover : List.copyOf(ACTIVE.values())) {
            // Members include the owner, so an attack by the owner or by either sheltered entity
            // ends the cover.
            if (cover.level != attacker.level() || !cover.members.contains(attacker.getUUID())) continue;
            stop(cover.owner);
            ItemStack stack = cover.owner.getMainHandItem().getItem() instanceof YouBeGoneCloakItem
                    ? cover.owner.getMainHandItem() : cover.owner.getOffhandItem();
            // The held item is checked again because the owner may no longer hold the cloak; 100
            // ticks of cooldown apply only to a cloak in hand.
            if (stack.getItem() instanceof YouBeGoneCloakItem) {
                cover.owner.getCooldowns().addCooldown(stack.getItem(), 100);
            }
        }
    }

    @SubscribeEvent
    public static void targeting(LivingChangeTargetEvent event) {
        // Asta entities and Yami mobs can still choose covered targets; other mobs have the new
        // target cleared.
        if (covered(event.getNewAboutToBeSetTarget()) && !kiUser(event.getEntity())) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public static void mobTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Clears targets that were acquired before the cover formed, and stops pathing so the mob
        // does not keep walking toward them.
        if (mob.getTarget() != null && covered(mob.getTarget()) && !kiUser(mob)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer tracker)) return;
        for (Cover cover : ACTIVE.values()) {
            // A player who starts tracking the owner or a member gets the current cover at once,
            // instead of waiting for the next periodic broadcast.
            if (cover.level == tracker.level() && (event.getTarget() == cover.owner
                    || cover.members.contains(event.getTarget().getUUID()))) {
                PacketDistributor.sendToPlayer(tracker, new CloverCloakPayload(cover.owner.getUUID(),
                        cover.owner.position(), cover.members, true));
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void death(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void shutdown(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Covers are dropped without sending packets, since the server has already stopped.
        ACTIVE.clear();
    }
}
