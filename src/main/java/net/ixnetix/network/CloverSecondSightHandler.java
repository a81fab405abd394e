/*
 * Runs the Second Sight spell on the server. One input starts or ends a session, which is either
 * mana sight around the caster or a view through a shadow eye placed earlier. Sneaking with the
 * same input places that eye instead. SCOUTS holds live sessions and EYES holds placed eyes, both
 * keyed by player UUID. input fills them; the server tick keeps each session pinned, paid for and
 * refreshed; the damage, logout, dimension, death and shutdown handlers clear entries. Every state
 * change reaches the client through send as a CloverSightStatePayload with a mode code.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every handler is static, so the two maps are the whole state and keep their entries across ticks
 * until stop, logout, death, a dimension change or server shutdown removes them.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSecondSightHandler {
    /** Sensing radius around the caster's own eyes. */
    private static final double SIGHT_RANGE = 32.0D;

    /** Sensing radius around a shadow eye. */
    private static final double EYE_RANGE = 96.0D;

    /**
     * Longest ray, in blocks, that sneak-placement casts from the caster's eyes to find a surface;
     * the failure message also shows it.
     */
    private static final double MAX_PLACE_DISTANCE = 48.0D;

    /**
     * Cap on entity ids per payload; sync keeps the first 256 in the order the level query returns
     * them, not the nearest ones.
     */
    private static final int MAX_SIGHT_ENTITIES = 256;

    /**
     * Live sight sessions per caster UUID; presence alone is what active reports.
     */
    private static final Map<UUID, Scout> SCOUTS = new HashMap<>();

    /**
     * At most one placed eye per caster UUID. Placing again overwrites it, and an eye outlives the
     * end of a session until its support fails or its owner logs out, dies or changes dimension.
     */
    private static final Map<UUID, Eye> EYES = new HashMap<>();

    public static boolean active(Entity entity) {
        return SCOUTS.containsKey(entity.getUUID());
    }

    /** Whether the entity is currently looking through its shadow eye. */
    public static boolean remote(Entity entity) {
        Scout scout = SCOUTS.get(entity.getUUID());

        return scout != null && scout.remote;
    }

    /**
     * Toggles the spell: a call during a session only ends it, with no checks or cost. Otherwise
     * every gate and placement check runs before mana is spent, so a refused cast costs nothing,
     * and the cooldown is set only after mana was paid.
     */
    public static void input(ServerPlayer player, boolean shift) {
        if (active(player)) {
            stop(player);

            return;
        }

        // Felis Plumede is the contract gate for this spell.
        if (!CloverNachtDevilHandler.has(player, 4)) {
            player.displayClientMessage(
                    Component.literal("Second Sight requires Felis (Plumede)"),
                    true
            );

            return;
        }

        int shadowId = CloverMagicData.findMagicType("shadow");

        // Refuses the cast when the caster is riding or gliding, or is airborne (their box lowered
        // 0.12 blocks collides with nothing), or is held by another spell's state; canChargeSpell
        // then checks spell 6 of the shadow magic with the shift flag.
        if (player.isPassenger()
                || player.level().noCollision(
                        player,
                        player.getBoundingBox().move(0.0D, -0.12D, 0.0D)
                )
                || player.isFallFlying()
                || CloverShadowServerHandler.active(player)
                || CloverMonumentHandler.bound(player)
                || CloverShadowCorridorHandler.casting(player)
                || CloverDarkGardenHandler.captured(player)
                || CloverShadowRestraintHandler.restrained(player)
                || !CloverMagicServerHandler.canChargeSpell(
                        player,
                        shadowId,
                        6,
                        true,
                        shift
                )) {
            return;
        }

        // Sneak+use places the eye on a solid surface facing the looker;
        // a normal tap focuses an already-placed one in range, or else opens
        // mana sight around the caster.
        Eye placed = null;
        boolean focus = false;
        // Starts as the caster's eye position; focusing an eye replaces it with the eye's camera
        // point, and this value becomes the Scout's fixed view origin.
        Vec3 origin = player.getEyePosition();

        if (shift) {
            BlockHitResult result = player.level().clip(new ClipContext(
                    origin,
                    origin.add(player.getLookAngle().scale(MAX_PLACE_DISTANCE)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));

            // A miss, such as open air or a surface past 48 blocks, aborts before any mana is
            // spent.
            if (result.getType() != HitResult.Type.BLOCK) {
                player.displayClientMessage(
                        Component.literal("Aim at a solid surface within "
                                + (int) MAX_PLACE_DISTANCE
                                + " blocks"),
                        true
                );

                return;
            }

            // The hit face's unit normal. The eye sits 0.08 blocks off the surface along it, and
            // the block that was hit becomes its support, which valid later requires to stay
            // solid.
            Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal());
            placed = new Eye(
                    player.serverLevel(),
                    result.getLocation().add(normal.scale(0.08D)),
                    normal,
                    result.getBlockPos()
            );

            // A placed eye faces a free block, not a wall its camera would clip into.
            Vec3 camera = placed.point.add(normal.scale(0.65D));
            // Example: on a floor the camera is 0.08 + 0.65 = 0.73 blocks above the surface point,
            // so the block just above the floor must have an empty collision shape.
            BlockPos cameraPos = BlockPos.containing(camera);

            if (!player.level().getBlockState(cameraPos).getCollisionShape(
                    player.level(),
                    cameraPos
            ).isEmpty()) {
                player.displayClientMessage(
                        Component.literal("The shadow eye needs clear space in front"),
                        true
                );

                return;
            }
        } else {
            Eye eye = EYES.get(player.getUUID());

            if (eye != null && eye.level == player.level()) {
                // An eye within 128 blocks is focused instead of opening mana sight.
                focus = eye.point.distanceToSqr(origin) <= 16384.0D;

                // An in-range eye whose support broke or whose chunk unloaded is discarded, and
                // the client gets mode -1; the tap ends with no mana or cooldown. An eye beyond
                // 128 blocks or in another level leaves focus false, so the tap opens plain mana
                // sight.
                if (focus && !valid(eye)) {
                    EYES.remove(player.getUUID());
                    send(player, -1, Vec3.ZERO, Vec3.ZERO, List.of());

                    return;
                }

                if (focus) {
                    origin = eye.point.add(eye.normal.scale(0.65D));
                }
            }
        }

        // Placement and both kinds of session charge the same progression-adjusted cost from base
        // 80 up front; a session's ongoing upkeep is drained separately in tickPlayer.
        int baseCost = CloverProgressionData.spellManaCost(
                player,
                80
        );
        if (!CloverMagicServerHandler.trySpendSpellMana(
                player,
                baseCost,
                "Second Sight"
        )) return;

        if (shift) {
            // Replaces any earlier eye of this caster. Placing starts no session; it only sends
            // mode 3 with the eye's point and normal.
            EYES.put(player.getUUID(), placed);
            send(
                    player,
                    3,
                    placed.point,
                    placed.normal,
                    List.of()
            );
            player.displayClientMessage(
                    Component.literal("Shadow eye placed - use Second Sight within "
                            + 128
                            + " blocks to control it"),
                    true
            );
        } else {
            // anchor is the body's position at cast time, where tickPlayer holds the body; started
            // lets tickPlayer count elapsed ticks for drain and resync; remote is true only when
            // an eye was focused.
            Scout scout = new Scout(
                    player,
                    (ServerLevel) player.level(),
                    player.position(),
                    origin,
                    player.level().getGameTime(),
                    focus
            );
            SCOUTS.put(player.getUUID(), scout);
            // Sends the first entity list at once rather than waiting for the tick's resync.
            sync(scout);
            player.displayClientMessage(
                    Component.literal(focus
                            ? "Shadow eye - use again to return"
                            : "Mana sight - use again to end"),
                    true
            );
        }

        // Placement gets the short cooldown of 10 and starting a session gets 40, both on the
        // shadow magic's spell 6.
        CloverMagicServerHandler.setSpellCooldown(
                player,
                shadowId,
                6,
                shift ? 10 : 40
        );
        CloverMagicServerHandler.syncState(player);
    }

    /**
     * An eye counts as anchored only while its support block's chunk is loaded and that block
     * still has a collision shape; the chunk test runs first.
     */
    private static boolean valid(Eye eye) {
        return eye.level.hasChunkAt(eye.support)
                && !eye.level.getBlockState(eye.support).getCollisionShape(
                eye.level,
                eye.support
        ).isEmpty();
    }

    /**
     * Mode 0 goes out only when a session was actually removed, so repeated calls, as from the
     * hurt handler, send nothing extra. The placed eye is kept.
     */
    public static void stop(ServerPlayer player) {
        if (SCOUTS.remove(player.getUUID()) != null) {
            send(
                    player,
                    0,
                    Vec3.ZERO,
                    Vec3.ZERO,
                    List.of()
            );
        }
    }

    /**
     * Per-tick upkeep of one session, driven by the server tick; any failed check ends the session
     * through stop.
     */
    public static void tickPlayer(ServerPlayer player) {
        Scout scout = SCOUTS.get(player.getUUID());

        if (scout == null) {
            return;
        }

        // Ticks since the cast by the level's game time; 0 on the cast tick itself.
        long elapsed = scout.level.getGameTime() - scout.started;

        // A body more than 4 blocks from the anchor (16 is 4 squared) counts as forcibly moved and
        // ends the session instead of being pulled back.
        if (!player.isAlive()
                || player.isRemoved()
                || player.isSpectator()
                || player.level() != scout.level
                || !CloverNachtDevilHandler.has(player, 4)
                || player.isPassenger()
                || CloverNachtDevilHandler.paralyzed(player)
                || CloverBlackHoleServerHandler.isFrozen(player)
                || CloverDarkBindingServerHandler.isBound(player)
                || CloverMonumentHandler.bound(player)
                || CloverDarkGardenHandler.captured(player)
                || CloverShadowRestraintHandler.restrained(player)
                || player.position().distanceToSqr(scout.anchor) > 16.0D
                // Looking through the eye needs the eye to still exist and be anchored.
                || (scout.remote
                && (EYES.get(player.getUUID()) == null
                || !valid(EYES.get(player.getUUID()))))) {
            stop(player);

            return;
        }

        // The caster's body must stay on solid ground while scouting.
        BlockPos support = BlockPos.containing(scout.anchor.add(0.0D, -0.1D, 0.0D));

        if (scout.level.getBlockState(support).getCollisionShape(scout.level, support).isEmpty()) {
            stop(player);
            return;
        }
        // Inside that range the body is frozen. Velocity is cleared each tick, and a drift of more
        // than 0.01 blocks (0.0001 is its square) teleports it back to the anchor, keeping its
        // rotation.
        player.setDeltaMovement(Vec3.ZERO);

        if (player.position().distanceToSqr(scout.anchor) > 0.0001D) {
            player.teleportTo(
                    scout.level,
                    scout.anchor.x,
                    scout.anchor.y,
                    scout.anchor.z,
                    player.getYRot(),
                    player.getXRot()
            );
        }

        // Upkeep every 10 ticks after the first: 10 mana for mana sight, 20 through an eye, and a
        // failed drain ends the session. Example: a session lasting 60 ticks pays at elapsed 10,
        // 20, ... 60, six drains.
        if (elapsed > 0L && elapsed % 10L == 0L
                && !CloverMagicServerHandler.trySpendManaDrain(
                        player,
                        scout.remote ? 20.0D : 10.0D,
                        "Second Sight"
                )) {
            stop(player);

            return;
        }

        // Resyncs every 5 ticks so the client's entity list follows movement; elapsed 0 repeats
        // the list input just sent.
        if (elapsed % 5L == 0L) {
            sync(scout);
        }
    }

    /**
     * Builds the visible set. A cube of half-size range around the origin narrows the query, then
     * the predicate keeps only entities whose box center lies within that radius, dropping the
     * caster, cloaked, dead, spectating and armor-stand entities.
     */
    private static void sync(Scout scout) {
        Vec3 origin = scout.remote ? scout.eye : scout.player.getEyePosition();
        double range = scout.remote ? EYE_RANGE : SIGHT_RANGE;
        AABB area = new AABB(origin, origin).inflate(range);
        List<Integer> ids = scout.level.getEntitiesOfClass(
                        LivingEntity.class,
                        area,
                        living -> living != scout.player
                                && !CloverYouBeGoneCloak.hidesMana(living)
                                && living.isAlive()
                                && !living.isSpectator()
                                && !(living instanceof ArmorStand)
                                && living.getBoundingBox()
                                .getCenter()
                                .distanceToSqr(origin) <= range * range
                )
                .stream()
                .limit(MAX_SIGHT_ENTITIES)
                .map(LivingEntity::getId)
                .toList();

        // A remote view takes its origin from the Scout's stored eye point but reads the normal
        // from EYES. Callers reach a remote sync only while that entry exists, because tickPlayer
        // and the eye sweep stop remote sessions first.
        send(
                scout.player,
                scout.remote ? 2 : 1,
                origin,
                scout.remote ? EYES.get(scout.player.getUUID()).normal : Vec3.ZERO,
                ids
        );
    }

    /**
     * Modes: -1 eye removed, 0 sight ended, 1 mana sight, 2 shadow eye view,
     * 3 eye placed.
     */
    private static void send(
            ServerPlayer player,
            int mode,
            Vec3 origin,
            Vec3 normal,
            List<Integer> ids
    ) {
        PacketDistributor.sendToPlayer(
                player,
                new CloverSightStatePayload(mode, origin, normal, ids)
        );
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because tickPlayer may call stop, which removes from SCOUTS during the
        // loop.
        for (Scout scout : List.copyOf(SCOUTS.values())) {
            tickPlayer(scout.player);
        }

        // Eyes whose support block is gone or unloaded are dropped.
        if (event.getServer().getTickCount() % 20 == 0) {
            // Copied for the same reason, since entries are removed while looping; this sweep runs
            // once every 20 server ticks.
            for (Map.Entry<UUID, Eye> entry : List.copyOf(EYES.entrySet())) {
                if (!valid(entry.getValue())) {
                    EYES.remove(entry.getKey());

                    ServerPlayer owner = event.getServer().getPlayerList()
                            .getPlayer(entry.getKey());

                    if (owner != null) {
                        // A session looking through the lost eye ends with mode 0 before mode -1
                        // is sent.
                        if (remote(owner)) {
                            stop(owner);
                        }
                        send(
                                owner,
                                -1,
                                Vec3.ZERO,
                                Vec3.ZERO,
                                List.of()
                        );
                        // Mode -1 also ends the client's view, so a local session is resent.
                        if (active(owner)) {
                            sync(SCOUTS.get(owner.getUUID()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lowest priority, so it sees the amount after other handlers adjusted it; any positive
     * incoming damage ends a player's session, while the placed eye remains.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getAmount() > 0.0F) {
            stop(player);
        }
    }

    /**
     * Drops both entries without a packet, because the client is leaving.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SCOUTS.remove(player.getUUID());
            EYES.remove(player.getUUID());
        }
    }

    /**
     * Discards the session and the eye, and mode -1 ends any view on the client as well.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SCOUTS.remove(player.getUUID());
            EYES.remove(player.getUUID());
            send(
                    player,
                    -1,
                    Vec3.ZERO,
                    Vec3.ZERO,
                    List.of()
            );
        }
    }

    /**
     * Death clears both entries the same way and tells the client with mode -1.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SCOUTS.remove(player.getUUID());
            EYES.remove(player.getUUID());
            send(
                    player,
                    -1,
                    Vec3.ZERO,
                    Vec3.ZERO,
                    List.of()
            );
        }
    }

    /**
     * The static maps would otherwise keep player and level references into a later server run in
     * the same process.
     */
    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent event) {
        SCOUTS.clear();
        EYES.clear();
    }

    /**
     * point is the eye's position just off the surface, normal is the unit face normal, and
     * support is the block it clings to; the camera sits 0.65 blocks out along normal.
     */
    private record Eye(
            ServerLevel level,
            Vec3 point,
            Vec3 normal,
            BlockPos support
    ) {
    }

    /**
     * anchor is where the body is held, eye is the fixed view origin, started is the game time of
     * the cast, and remote tells whether the view is through an eye rather than around the caster.
     */
    private record Scout(
            ServerPlayer player,
            ServerLevel level,
            Vec3 anchor,
            Vec3 eye,
            long started,
            boolean remote
    ) {
    }
}
