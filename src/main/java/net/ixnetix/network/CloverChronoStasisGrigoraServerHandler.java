/*
 * Runs a timed stasis field around a casting player that catches hostile projectiles, holds them
 * in place, and then either discards them or sends them back. cast stores one FieldState per
 * caster. Each server tick, onServerTick drops fields that have ended, scans each live field's box
 * for projectiles and captures them into FROZEN, then keeps every frozen entity pinned to its
 * anchor until its resolve tick. onEntityTick runs first, at highest priority, to catch fast
 * projectiles whose path this tick would cross a field, and it cancels the normal tick of anything
 * frozen. Both static maps are keyed by UUID and are emptied when the server stops.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverChronoStasisGrigoraServerHandler {
    /**
     * Field lifetime in game ticks after the cast, which is five seconds at the normal 20 ticks
     * per second.
     */
    private static final int FIELD_TICKS = 100;
    /**
     * Ticks a captured projectile stays frozen before it is discarded (erase mode) or sent back
     * (reflect mode).
     */
    private static final int ERASE_TICKS = 10;
    private static final int REFLECT_TICKS = 20;
    /**
     * Blocks added on every side of the caster's bounding box to form the field box.
     */
    private static final double RANGE = 4.0;
    private static final float REFLECT_SPEED_AND_RANGE = 1.5F;
    /**
     * Live fields keyed by caster UUID; a new cast replaces the caster's previous field together
     * with its intercepted set.
     */
    private static final Map<UUID, FieldState> FIELDS = new HashMap<>();
    /**
     * Frozen projectiles keyed by their own UUID, so the same entity is never held twice at once.
     */
    private static final Map<UUID, FrozenSpell> FROZEN = new HashMap<>();

    private CloverChronoStasisGrigoraServerHandler() {}

    public static boolean frozen(Entity entity) {
        return entity != null && FROZEN.containsKey(entity.getUUID());
    }

    /**
     * An entry can remain in FIELDS after it expires until the next server tick prunes it, so this
     * also compares game time against expiresAt.
     */
    public static boolean fieldActive(ServerPlayer player) {
        FieldState field = FIELDS.get(player.getUUID());
        return player.isAlive()
            && field != null
            && field.dimension() == player.level().dimension()
            && player.level().getGameTime() < field.expiresAt();
    }

    /**
     * Only reads the mode flag; it does not check expiry or dimension.
     */
    public static boolean reflecting(ServerPlayer player) {
        FieldState field = FIELDS.get(player.getUUID());
        return field != null && field.reflect();
    }

    /**
     * A null caster is ignored. Casting at game time 5000 gives expiresAt 5100, so the field is
     * active through tick 5099.
     */
    public static void cast(ServerPlayer caster, boolean reflect) {
        if (caster == null) {
            return;
        }
        long now = caster.serverLevel().getGameTime();
        FIELDS.put(caster.getUUID(), new FieldState(
            caster.getUUID(),
            caster.level().dimension(),
            now + FIELD_TICKS,
            reflect,
            new HashSet<>()));

        Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
        caster.serverLevel().playSound(null, center.x, center.y, center.z,
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.3F,
            reflect ? 1.45F : 1.15F);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity spell = event.getEntity();
        if (spell.level().isClientSide()) {
            return;
        }

        // Only uncaptured projectiles are tested. The path runs from the projectile's head along
        // its direction for its speed or 3 blocks, whichever is larger, so a projectile moving 5
        // blocks per tick gets a 5-block segment.
        if (!FROZEN.containsKey(spell.getUUID()) && isAffectedSpell(spell)) {
            Vec3 from = TrapSpellEntity.reflectableSpellHead(spell);
            Vec3 to = from.add(CloverProjectileInteractions.direction(spell)
                .scale(Math.max(3.0, spell.getDeltaMovement().length())));
            for (FieldState field : List.copyOf(FIELDS.values())) {
                ServerPlayer caster = spell.getServer().getPlayerList().getPlayer(field.casterId());
                // Skips fields whose caster is offline, inactive or in another level, and fields
                // whose caster is friendly with the projectile's owner.
                if (caster == null
                    || !fieldActive(caster)
                    || caster.level() != spell.level()
                    || CloverProjectileInteractions.friendly(caster, CloverProjectileInteractions.owner(spell))) {
                    continue;
                }
                // The segment is cut at the first block collider, so a projectile behind a wall is
                // not caught through it.
                Vec3 end = spell.level().clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spell)).getLocation();
                AABB area = caster.getBoundingBox().inflate(RANGE);
                // intercepted.add runs only after the geometry test passes and returns false if
                // this field already took the projectile, so each field captures a given
                // projectile at most once; the break lets only the first matching field capture
                // it.
                if ((area.contains(from) || area.clip(from, end).isPresent())
                    && field.intercepted().add(spell.getUUID())) {
                    capture(caster, spell, field.reflect(), field.reflect()
                        ? REFLECT_TICKS : ERASE_TICKS);
                    break;
                }
            }
        }

        // Reached both by projectiles captured just now and by earlier ones: the entity is snapped
        // back and its own tick is cancelled, so its movement and logic do not run.
        FrozenSpell state = FROZEN.get(spell.getUUID());
        if (state == null) {
            return;
        }
        freezeNow(spell, state);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Iterates over a copy because the loop removes entries, and removing from a HashMap while
        // iterating over it directly would throw ConcurrentModificationException.
        for (FieldState field : new HashMap<>(FIELDS).values()) {
            ServerPlayer caster = event.getServer().getPlayerList().getPlayer(field.casterId());
            // A field ends when its caster is offline, dead, in another dimension, or at or past
            // expiresAt.
            if (caster == null
                || !caster.isAlive()
                || caster.level().dimension() != field.dimension()
                || caster.serverLevel().getGameTime() >= field.expiresAt()) {
                FIELDS.remove(field.casterId());
                continue;
            }
            scanField(caster, field);
        }

        for (FrozenSpell state : new HashMap<>(FROZEN).values()) {
            ServerLevel level = event.getServer().getLevel(state.dimension());
            Entity spell = level == null ? null : level.getEntity(state.spellId());
            // Drops entries whose level or entity no longer exists.
            if (spell == null || spell.isRemoved()) {
                FROZEN.remove(state.spellId());
                continue;
            }
            freezeNow(spell, state);
            // A projectile captured at tick 200 in erase mode gets resolveAt 210, so it stays
            // frozen through tick 209 and resolves at 210.
            if (level.getGameTime() < state.resolveAt()) {
                continue;
            }
            // The entry is removed before resolving, so the entity is no longer pinned or
            // cancelled once it is released.
            FROZEN.remove(state.spellId());
            resolve(event, spell, state);
        }
    }

    /**
     * Catches projectiles already inside the box, as a complement to the path test in
     * onEntityTick. Friendly and held projectiles are skipped.
     */
    private static void scanField(ServerPlayer caster, FieldState field) {
        ServerLevel level = caster.serverLevel();
        AABB area = caster.getBoundingBox().inflate(RANGE);
        for (Entity spell : level.getEntities(caster, area,
            CloverChronoStasisGrigoraServerHandler::isAffectedSpell)) {
            if (CloverProjectileInteractions.friendly(caster, CloverProjectileInteractions.owner(spell))
                || CloverProjectileInteractions.held(spell.getUUID())) {
                continue;
            }
            // add runs before the FROZEN check, so a projectile already frozen by another field is
            // still recorded as intercepted by this one.
            if (!field.intercepted().add(spell.getUUID()) || FROZEN.containsKey(spell.getUUID())) {
                continue;
            }
            capture(caster, spell, field.reflect(), field.reflect() ? REFLECT_TICKS : ERASE_TICKS);
        }
        // Spawns particles only when game time is a multiple of 4, which is every fourth tick.
        if ((level.getGameTime() & 3L) == 0L) {
            Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
            CloverSharedCast.particles(caster, level, ParticleTypes.WAX_ON, center.x, center.y, center.z,
                3, 2.2, 0.7, 2.2, 0.01);
        }
    }

    public static boolean isAffectedSpell(Entity entity) {
        return CloverProjectileInteractions.projectile(entity)
            && !CloverProjectileInteractions.held(entity.getUUID());
    }

    /**
     * The last term reads as (LightlessSlashEntity and isBlackSlash), because && binds tighter
     * than ||. Inside this class only captureForErasure consults this check; field captures do
     * not.
     */
    public static boolean isAnastasisException(Entity entity) {
        return CloverProjectileInteractions.exempt(entity)
            || entity instanceof DimensionSlashEntity
            || entity instanceof AntiMagicSwordProjectileEntity
            || entity instanceof BlackSlashEntity
            || entity instanceof LightlessSlashEntity slash && slash.isBlackSlash();
    }

    /** Freezes a spell so it is erased later, unless it is exempt, already frozen or held. */
    public static boolean captureForErasure(ServerPlayer caster, Entity spell, int durationTicks) {
        if (caster == null || spell == null || isAnastasisException(spell)
            || FROZEN.containsKey(spell.getUUID())
            || CloverProjectileInteractions.held(spell.getUUID())) {
            return false;
        }
        // Always erase mode; a duration of zero or below becomes a single tick.
        capture(caster, spell, false, Math.max(1, durationTicks));
        return true;
    }

    /**
     * Saves everything resolve needs to restore: velocity, gravity, the mob's no-AI flag, rotation
     * and bounds. resolveAt is measured on the caster's level clock.
     */
    private static void capture(ServerPlayer caster, Entity spell, boolean reflect, int duration) {
        long now = caster.serverLevel().getGameTime();
        // Non-mobs record false here, and resolve only restores the flag for mobs.
        boolean wasNoAi = spell instanceof Mob mob && mob.isNoAi();
        FrozenSpell state = new FrozenSpell(spell.getUUID(), caster.getUUID(), spell.level().dimension(),
            spell.position(), spell.getDeltaMovement(), spell.isNoGravity(), wasNoAi,
            spell.getYRot(), spell.getXRot(), spell.getBoundingBox(), now + duration, reflect);
        FROZEN.put(spell.getUUID(), state);
        // Pins the projectile at once so it does not move any further this tick.
        freezeNow(spell, state);
        if (reflect) {
            // Turn the projectile around visually; its stored velocity is left untouched.
            spell.setYRot(Mth.wrapDegrees(state.yRot() + 180.0F));
            // Head rotation follows the flipped body yaw so the projectile faces back the way it
            // came.
            spell.setYHeadRot(spell.getYRot());
        }

        // Bubble radius from the larger hitbox side: a 0.5-block projectile gives 0.5*0.72+0.48 =
        // 0.84, which lies inside the 0.72 to 2.4 clamp.
        float radius = Mth.clamp(Math.max(spell.getBbWidth(), spell.getBbHeight()) * 0.72F + 0.48F,
            0.72F, 2.4F);
        Vec3 center = spell.getBoundingBox().getCenter();
        // The last value is 0 in reflect mode and otherwise min(10, duration), so a 10-tick erase
        // sends 10 and a 4-tick erase sends 4.
        CloverChronoStasisVisualPayload payload = new CloverChronoStasisVisualPayload(UUID.randomUUID(),
            spell.getUUID(), center.x, center.y, center.z, radius, duration,
            caster.getRandom().nextInt(), reflect ? 0 : Math.min(10, duration));
        for (var viewer : caster.serverLevel().players()) {
            // Only players in the caster's level within 128 blocks are sent the payload; squared
            // distances are compared, which avoids a square root.
            if (viewer.distanceToSqr(center) <= 128.0 * 128.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    /**
     * Runs every tick while the projectile is frozen, undoing any drift by resetting position,
     * velocity, gravity and AI. Setting hurtMarked flags the entity so the server sends its
     * changed motion to clients.
     */
    private static void freezeNow(Entity spell, FrozenSpell state) {
        spell.setPos(state.anchor().x, state.anchor().y, state.anchor().z);
        spell.setDeltaMovement(Vec3.ZERO);
        spell.setNoGravity(true);
        if (spell instanceof Mob mob) {
            mob.setNoAi(true);
        }
        spell.hurtMarked = true;
    }

    /**
     * State is restored before the outcome, so a reflected projectile leaves with its original
     * velocity, gravity and bounds.
     */
    private static void resolve(ServerTickEvent.Post event, Entity spell, FrozenSpell state) {
        spell.setNoGravity(state.noGravity());
        if (spell instanceof Mob mob) {
            mob.setNoAi(state.noAi());
        }
        spell.setBoundingBox(state.originalBounds());
        spell.setDeltaMovement(state.velocity());
        if (!state.reflect()) {
            spell.discard();
            return;
        }
        ServerPlayer caster = event.getServer().getPlayerList().getPlayer(state.casterId());
        // Reflection needs an online, living caster in the same level and a successful
        // reflectLikeDemonSlayer call; otherwise the projectile is discarded like an erased one.
        if (caster == null || !caster.isAlive() || caster.level() != spell.level()
            || !CloverDemonSlayerDeflectHandler.reflectLikeDemonSlayer(
                caster, spell, REFLECT_SPEED_AND_RANGE)) {
            spell.discard();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        FIELDS.clear();
        FROZEN.clear();
    }

    /**
     * intercepted belongs to one field only and is mutated in place by both capture paths.
     */
    private record FieldState(UUID casterId, ResourceKey<Level> dimension, long expiresAt,
                              boolean reflect, Set<UUID> intercepted) {}

    private record FrozenSpell(UUID spellId, UUID casterId, ResourceKey<Level> dimension,
                               Vec3 anchor, Vec3 velocity, boolean noGravity, boolean noAi,
                               float yRot, float xRot, AABB originalBounds,
                               long resolveAt, boolean reflect) {}
}
