/*
 * Runs a time-stop spell on the server. While the caster charges, updateCastingVisual keeps one
 * CastingVisual per caster and broadcasts phase 0 or 1, cancelCastingVisual removes it with phase
 * 3, and cast consumes it to fix the centre, then freezes every live entity whose box centre lies
 * in the radius or hands hostile spells to erasure, and broadcasts phase 2. Frozen entities are
 * held in FROZEN by UUID: their ticks are cancelled and their pose re-pinned every server tick
 * until expiry, when gravity, velocity and AI are put back. Logout restores an entry, and a
 * permanent removal drops it.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Freezes entities inside the cast radius for a fixed time and erases hostile spells caught in it. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverChronoAnastasisServerHandler {
    public static final int TIME_STOP_TICKS = 200;
    /**
     * Integer division: 1,200 / 120 gives 10 ticks.
     */
    private static final int SPELL_ERASE_TICKS = 1_200 / 120;
    private static final float BASE_RADIUS = 20.0f;
    private static final float MAX_CHARGE = 5.0f;
    /**
     * First-freeze snapshot per entity UUID, read back by lock and restore.
     */
    private static final Map<UUID, FrozenEntity> FROZEN = new HashMap<>();
    private static final Map<UUID, CastingVisual> CASTING_VISUALS = new HashMap<>();

    private CloverChronoAnastasisServerHandler() {}

    public static void updateCastingVisual(ServerPlayer caster, float chargeMultiplier, boolean starting) {
        // Radius is 20 times the charge clamped to 1..5, so 20 to 100 blocks; charge 2.5 gives 50.
        float radius = BASE_RADIUS * Mth.clamp(chargeMultiplier, 1.0f, MAX_CHARGE);
        CastingVisual existing = CASTING_VISUALS.get(caster.getUUID());
        // A start or a missing entry gets a fresh id, origin and seed; later updates keep them and
        // only change the radius, so the visual stays anchored where charging began.
        CastingVisual visual = starting || existing == null ? new CastingVisual(UUID.randomUUID(), caster.position(),
                caster.getRandom().nextInt(), radius) : new CastingVisual(
                existing.castId(), existing.origin(), existing.seed(), radius);
        CASTING_VISUALS.put(caster.getUUID(), visual);
        // Phase 0 marks the start and 1 an update, each with an 80-tick duration.
        sendVisual(caster.serverLevel(), caster, visual, radius, 80,
                starting ? 0 : 1);
    }

    public static void cancelCastingVisual(ServerPlayer caster) {
        CastingVisual visual = CASTING_VISUALS.remove(caster.getUUID());
        // Phase 3 with a 1-tick duration closes the charging visual on clients.
        if (visual != null) sendVisual(caster.serverLevel(), caster, visual, visual.radius(),
                1, 3);
    }

    public static void cast(ServerPlayer caster, float chargeMultiplier) {
        if (caster == null) return;
        ServerLevel level = caster.serverLevel();
        float charge = Mth.clamp(chargeMultiplier, 1.0f, MAX_CHARGE);
        float radius = BASE_RADIUS * charge;
        CastingVisual visual = CASTING_VISUALS.remove(caster.getUUID());
        // Centres the effect on the charge origin when one exists, even if the caster has moved
        // since.
        Vec3 origin = visual == null ? caster.position() : visual.origin();
        Vec3 center = origin.add(0.0, caster.getBbHeight() * 0.5, 0.0);
        long expiresAt = level.getGameTime() + TIME_STOP_TICKS;
        AABB range = new AABB(center, center).inflate(radius);
        // A box query narrows candidates, then the exact test keeps only those whose box centre is
        // within the radius.
        for (Entity entity : level.getEntities(caster, range, candidate -> candidate.isAlive()
                && candidate.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius)) {
            if (entity == caster) continue;
            boolean untouchableSpell = CloverChronoStasisGrigoraServerHandler.isAffectedSpell(entity);
            boolean immune = entity instanceof DeathThrustEntity
                    || CloverChronoStasisGrigoraServerHandler.isAnastasisException(entity);
            // Only affected, non-immune spells from non-teammates go to erasure; everything else,
            // including immune and friendly spells, is frozen.
            if (untouchableSpell && !immune && !belongsToTeammate(caster, entity)) {
                CloverChronoStasisGrigoraServerHandler.captureForErasure(
                        caster, entity, SPELL_ERASE_TICKS);
            } else {
                freeze(entity, expiresAt);
            }
        }
        // Reuses the charging id and seed so clients can continue the same visual into phase 2.
        CastingVisual anchor = visual == null ? new CastingVisual(
                UUID.randomUUID(), origin, caster.getRandom().nextInt(), radius) : new CastingVisual(
                visual.castId(), visual.origin(), visual.seed(), radius);
        sendVisual(level, caster, anchor, radius, TIME_STOP_TICKS, 2);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 3.5f, 1.75f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 3.0f, 0.55f);
        CloverSharedCast.particles(caster, level, ParticleTypes.FLASH, center.x, center.y + 2.0,
                center.z, 2, 0.0, 0.0, 0.0, 0.0);
        // Shake range is the radius plus 40, capped at 140.
        CloverMagicServerHandler.sendSpellScreenShake(
                level, center, Math.min(140.0f, radius + 40.0f), 16, 0.55f, 0);
    }

    private static void sendVisual(ServerLevel level, ServerPlayer caster, CastingVisual visual,
            float radius, int duration, int phase) {
        // Clients receive a centre 20 blocks above the origin.
        Vec3 center = visual.origin().add(0.0, 20.0, 0.0);
        CloverChronoAnastasisVisualPayload payload = new CloverChronoAnastasisVisualPayload(
                visual.castId(), caster.getUUID(), center.x, center.y, center.z, radius,
                duration, visual.seed(), phase);
        // Sent to players within the radius plus 180 blocks of the origin.
        double maxDistance = radius + 180.0;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(visual.origin()) <= maxDistance * maxDistance) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        FrozenEntity frozen = FROZEN.get(entity.getUUID());
        if (frozen == null) return;
        lock(entity, frozen);
        // Cancels the whole entity tick after re-pinning, so frozen entities neither act nor move.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        Entity.RemovalReason reason = entity.getRemovalReason();
        // An entity that is only unloaded keeps its entry so it is restored once it is loaded again.
        if (reason == null || !reason.shouldSave()) FROZEN.remove(entity.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player is saved as it logs out, so it is released first.
        FrozenEntity frozen = FROZEN.remove(event.getEntity().getUUID());
        if (frozen != null) restore(event.getEntity(), frozen);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Iterates a copy because expired entries are removed inside the loop.
        for (FrozenEntity frozen : new HashMap<>(FROZEN).values()) {
            ServerLevel level = event.getServer().getLevel(frozen.dimension());
            Entity entity = level == null ? null : level.getEntity(frozen.entityId());
            // An entity that is not loaded is skipped; its entry is dropped when it leaves for good.
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            // Expiry is compared against the game time of the entity's own level.
            if (level.getGameTime() >= frozen.expiresAt()) {
                FROZEN.remove(frozen.entityId());
                restore(entity, frozen);
            } else {
                // Re-pins every server tick as well as in the cancelled entity tick.
                lock(entity, frozen);
            }
        }
    }

    /**
     * Refreezing an already frozen entity only pushes its expiry to the later of the two; the
     * first snapshot is kept, since a new one would record the locked no-gravity and no-AI values
     * and restore would then keep them.
     */
    private static void freeze(Entity entity, long expiresAt) {
        FrozenEntity existing = FROZEN.get(entity.getUUID());
        if (existing != null) {
            FROZEN.put(entity.getUUID(), existing.withExpiresAt(Math.max(existing.expiresAt(), expiresAt)));
            return;
        }
        boolean noAi = entity instanceof Mob mob && mob.isNoAi();
        float headRot = entity instanceof LivingEntity living ? living.getYHeadRot() : entity.getYRot();
        float bodyRot = entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
        FrozenEntity frozen = new FrozenEntity(entity.getUUID(), entity.level().dimension(),
                entity.position(), entity.getDeltaMovement(), entity.isNoGravity(), noAi,
                entity.getYRot(), entity.getXRot(), headRot, bodyRot, expiresAt);
        FROZEN.put(entity.getUUID(), frozen);
        lock(entity, frozen);
        sendStasisVisual(entity, TIME_STOP_TICKS);
    }

    private static void sendStasisVisual(Entity target, int durationTicks) {
        if (!(target.level() instanceof ServerLevel level)) return;
        Vec3 center = target.getBoundingBox().getCenter();
        // Sphere radius is the larger box side times 0.72 plus 0.48, clamped to 0.72..2.8; a 0.6
        // by 1.8 entity gets 1.776.
        float radius = Mth.clamp(Math.max(target.getBbWidth(), target.getBbHeight()) * 0.72f + 0.48f, 0.72f, 2.8f);
        CloverChronoStasisVisualPayload payload = new CloverChronoStasisVisualPayload(
                UUID.randomUUID(), target.getUUID(), center.x, center.y, center.z, radius,
                durationTicks, target.getRandom().nextInt(),
                0);
        for (ServerPlayer player : level.players()) {
            // Sent to players within 160 blocks of the target's centre.
            if (player.distanceToSqr(center) <= 160.0 * 160.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Pins position and rotation, zeroes velocity, disables gravity and mob AI, and resets fall
     * distance so falling does not build up while frozen; hurtMarked pushes the motion change to
     * clients.
     */
    private static void lock(Entity entity, FrozenEntity frozen) {
        entity.setPos(frozen.anchor().x, frozen.anchor().y, frozen.anchor().z);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setNoGravity(true);
        entity.setYRot(frozen.yRot());
        entity.setXRot(frozen.xRot());
        if (entity instanceof Mob mob) mob.setNoAi(true);
        if (entity instanceof LivingEntity living) {
            living.setYHeadRot(frozen.headRot());
            living.yBodyRot = frozen.bodyRot();
            living.fallDistance = 0.0f;
        }
        entity.hurtMarked = true;
    }

    /**
     * Puts back gravity, velocity and mob AI from the snapshot; position and rotation stay where
     * the lock left them.
     */
    private static void restore(Entity entity, FrozenEntity frozen) {
        entity.setNoGravity(frozen.noGravity());
        entity.setDeltaMovement(frozen.velocity());
        if (entity instanceof Mob mob) mob.setNoAi(frozen.noAi());
        entity.hurtMarked = true;
    }

    /**
     * Finds the spell's owner from the projectile owner, then the reflectable trap owner, then
     * persistent data.
     */
    private static boolean belongsToTeammate(ServerPlayer caster, Entity spell) {
        Entity source = spell instanceof Projectile projectile ? projectile.getOwner() : null;
        if (source == null) {
            Optional<UUID> id = TrapSpellEntity.reflectableSpellOwner(spell);
            if (id.isPresent()) source = caster.serverLevel().getEntity(id.get());
        }
        if (source == null) {
            // Fall back to the first "*_owner" UUID stored in the spell's persistent data.
            var data = spell.getPersistentData();
            for (String key : data.getAllKeys()) {
                if (!key.endsWith("_owner") || !data.hasUUID(key)) continue;
                source = caster.serverLevel().getEntity(data.getUUID(key));
                break;
            }
        }
        // True for the caster's own spells or owners allied in either direction; an unresolved
        // owner counts as hostile.
        return source == caster || source != null && (caster.isAlliedTo(source) || source.isAlliedTo(caster));
    }

    private record FrozenEntity(UUID entityId, ResourceKey<Level> dimension, Vec3 anchor,
                                Vec3 velocity, boolean noGravity, boolean noAi, float yRot,
                                float xRot, float headRot, float bodyRot, long expiresAt) {
        /**
         * Copies the snapshot with only the expiry changed.
         */
        FrozenEntity withExpiresAt(long value) {
            return new FrozenEntity(entityId, dimension, anchor, velocity, noGravity,
                    noAi, yRot, xRot, headRot, bodyRot, value);
        }
    }

    private record CastingVisual(UUID castId, Vec3 origin, int seed, float radius) {}
}
