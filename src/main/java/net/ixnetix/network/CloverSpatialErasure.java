/*
 * Runs the server side of spatial erasure spells as straight-moving shots kept in one static map
 * under random ids. The cast, shootdown and destruction entry points build Shot records; orb and
 * destruction shots also send client visuals. The post-tick handler then moves each shot every
 * server tick, checks whether defenses or opposing spatial spells cancel it, erases terrain and
 * damages entities along the swept segment. Charge helpers send preview visuals under stable
 * per-owner ids, so the later clear calls can remove them. The map is emptied when the server
 * stops.
 */
package net.ixnetix.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.FinralSpadeRaidEntity;
import net.ixnetix.entity.LangrisSpadeRaidEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpatialErasure {
    public static final double ERASURE_RADIUS = 2.4;
    public static final double ERASURE_RANGE = 18.0;
    /**
     * Live shots by id; tick, cancelAlong and remove all change it, so loops over it walk a copy
     * of the entries.
     */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();

    /**
     * One moving shot; spell is 1 for cast, 2 for a shootdown orb and 4 for destruction, and it
     * selects range, step, visuals and XP.
     */
    private static final class Shot {
        /**
         * Captured when the shot is created and passed to every hit it deals.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final LivingEntity owner;
        final ServerLevel level;
        final Vec3 direction;
        final double radius;
        final float damage;
        final int spell;
        /**
         * Ticks to wait before moving; only orbs set it, and tick keeps decrementing it below
         * zero.
         */
        int delay;
        /**
         * UUIDs already damaged, so each target is hit at most once per shot.
         */
        final Set<UUID> hit = new HashSet<>();
        Vec3 position;
        double traveled;
        Shot(LivingEntity owner, float balance, float durationMultiplier, Vec3 aim) {
            this.owner = owner; level = (ServerLevel) owner.level(); direction = aim.normalize();
            // Radius grows with the square root of the clamped multiplier: 1 gives 2.4, 4 gives
            // 4.8, and anything above 5 stops near 5.37.
            position = owner.getEyePosition(); radius = 2.4 * Math.sqrt(Math.clamp(durationMultiplier, 1f, 5f));
            damage = 32f * balance; spell = 1;
        }
        Shot(LivingEntity owner, float balance, float durationMultiplier, int index, Vec3 aim) {
            this.owner = owner; level = (ServerLevel) owner.level();
            // Each orb starts at its formation slot and aims at the shared point, so each flies
            // its own line; delay staggers them two ticks apart, so slot 3 waits 6 ticks.
            position = CloverFinralFlappingHandler.formationPosition(owner.position(), owner.getYRot(), index);
            Vec3 committed = aim.subtract(position).normalize();
            direction = committed; radius = 0.85 * Math.sqrt(Math.clamp(durationMultiplier, 1f, 5f));
            damage = 12f * balance; spell = 2; delay = index * 2;
        }
        Shot(LivingEntity owner, float balance, float durationMultiplier, boolean destruction, Vec3 aim) {
            this.owner = owner; level = (ServerLevel) owner.level(); direction = aim.normalize();
            radius = 2.45 * Math.sqrt(Math.clamp(durationMultiplier, 1f, 5f));
            // The centre starts radius plus one ahead of the eye, so the sphere's near edge sits
            // one block in front of it.
            position = owner.getEyePosition().add(direction.scale(radius + 1)); damage = 60f * balance; spell = 4;
        }
    }

    /**
     * Spell slots of the spatial_langris magic map to shot kinds: 1 is cast, 2 shootdown orbs, 4
     * destruction.
     */
    public static boolean matches(int magicType, int spell) { return "spatial_langris".equals(CloverMagicData.magicId(magicType)) && spell == 1; }
    public static boolean destruction(int magicType, int spell) { return "spatial_langris".equals(CloverMagicData.magicId(magicType)) && spell == 4; }

    public static void destruction(ServerPlayer player, float balance, float durationMultiplier) { destruction(player, balance, durationMultiplier, player.getLookAngle()); }

    /**
     * Sends action -1 for the destruction preview id (slot 20) drawn by chargeDestruction.
     */
    public static void clearDestruction(LivingEntity entity) { sendOrb((ServerLevel) entity.level(), chargeId(entity, 20), entity.getEyePosition(), -1); }
    public static void destruction(LivingEntity owner, float balance, float durationMultiplier, Vec3 aim) {
        // The preview is cleared before the real shot is sent under a fresh random id.
        clearDestruction(owner); Shot shot = new Shot(owner, balance, durationMultiplier, true, aim); UUID id = UUID.randomUUID();
        SHOTS.put(id, shot); sendLarge(shot.level, id, shot.position, 10, shot.radius);
    }
    public static void chargeDestruction(LivingEntity owner, int charge, float durationMultiplier) {
        // Updates the preview every second tick; its radius grows from a quarter at charge 0 to
        // full at charge 40, so charge 20 gives 0.25 + 0.75 × 0.5 = 0.625 of it.
        if (owner.tickCount % 2 != 0) return;
        double radius = 2.45 * Math.sqrt(Math.clamp(durationMultiplier, 1f, 5f));
        Vec3 position = owner.getEyePosition().add(owner.getLookAngle().scale(radius + 1));
        sendLarge((ServerLevel) owner.level(), chargeId(owner, 20), position, 11, radius * (.25 + .75 * Math.clamp(charge / 40.0, 0, 1)));
    }
    private static void sendLarge(ServerLevel level, UUID id, Vec3 position, int action, double radius) {
        PacketDistributor.sendToPlayersNear(level, null, position.x, position.y, position.z, 160,
            new CloverFinralGatePayload(id, action, position, (float) radius, 20));
    }

    public static boolean barrage(int magicType, int spell) { return "spatial_langris".equals(CloverMagicData.magicId(magicType)) && spell == 2; }

    public static void cast(ServerPlayer player, float balance, float durationMultiplier) { cast(player, balance, durationMultiplier, player.getLookAngle()); }

    public static void cast(LivingEntity owner, float balance, float durationMultiplier, Vec3 aim) {
        // Cast shots get no initial packet; their only visual is the ring drawn each tick by
        // reveal.
        SHOTS.put(UUID.randomUUID(), new Shot(owner, balance, durationMultiplier, aim));
    }

    public static void shootdown(ServerPlayer player, float balance, float durationMultiplier, int charge) {
        // Players aim at a point 48 blocks along their look, so every orb converges on it.
        shootdown(player, balance, durationMultiplier, charge, player.getEyePosition().add(player.getLookAngle().scale(48)));
    }

    public static void clearShootdownCharge(LivingEntity entity) {
        // Clears slots 0 to 12 without consulting orbCount.
        for (int i = 0; i < 13; i++) sendOrb((ServerLevel) entity.level(), chargeId(entity, i),
            CloverFinralFlappingHandler.formationPosition(entity.position(), entity.getYRot(), i), -1);
    }

    public static void shootdown(LivingEntity owner, float balance, float durationMultiplier, int charge, Vec3 aim) {
        // Previews use slot-based ids, so they are cleared before the orbs launch under random
        // ids.
        clearShootdownCharge(owner);
        for (int i = 0; i < CloverFinralFlappingHandler.orbCount(charge); i++) {
            UUID id = UUID.randomUUID(); Shot shot = new Shot(owner, balance, durationMultiplier, i, aim);
            SHOTS.put(id, shot);
            sendOrb(shot.level, id, shot.position, 7);
        }
    }

    // Stable id per owner and slot, so charge visuals can be updated and cleared on the client.
    private static UUID chargeId(LivingEntity owner, int index) {
        // The same owner and index always give the same UUID; destruction uses index 20, outside
        // the slots 0 to 12 that clearShootdownCharge covers.
        return UUID.nameUUIDFromBytes((owner.getUUID() + ":shootdown:" + index).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendOrb(ServerLevel level, UUID id, Vec3 position, int action) {
        PacketDistributor.sendToPlayersNear(level, null, position.x, position.y, position.z, 128,
            new CloverFinralGatePayload(id, action, position, 0, 20));
    }

    private static void remove(UUID id) {
        Shot shot = SHOTS.remove(id);
        // Cast shots never got a client visual, so only orbs and destruction shots are sent the -1
        // clear.
        if (shot != null && shot.spell != 1) sendOrb(shot.level, id, shot.position, -1);
    }

    public static void charging(LivingEntity owner, int charge) {
        if (owner.tickCount % 3 != 0) return;
        for (int i = 0; i < CloverFinralFlappingHandler.orbCount(charge); i++) {
            sendOrb((ServerLevel) owner.level(), chargeId(owner, i),
                CloverFinralFlappingHandler.formationPosition(owner.position(), owner.getYRot(), i), 7);
        }
    }

    public static void clash(ServerLevel level, Vec3 position) {
        PacketDistributor.sendToPlayersNear(level, null, position.x, position.y, position.z, 160,
            new CloverFinralGatePayload(UUID.randomUUID(), 19, position, 1, 0));
        level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, .65f);
        level.playSound(null, position.x, position.y, position.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2f, .55f);
    }

    public static void burst(ServerLevel level, Vec3 position) {
        level.sendParticles(ParticleTypes.EXPLOSION, position.x, position.y, position.z, 3, .3, .3, .3, 0);
    }

    // Langris and Finral raid entities sharing a target don't cancel each other's spells.
    static boolean brothersCooperating(LivingEntity owner, UUID attackerId) {
        // True only for a Langris or Finral raid mob with a target whose attacker is the opposite
        // brother chasing the same target; two of one kind, non-mobs or a null attacker return
        // false.
        if (attackerId == null || !(owner instanceof Mob mob) || mob.getTarget() == null) return false;
        if (!(mob instanceof LangrisSpadeRaidEntity || mob instanceof FinralSpadeRaidEntity)) return false;
        Entity attacker = ((ServerLevel) owner.level()).getEntity(attackerId);
        return attacker instanceof Mob friendlyMob && friendlyMob.getTarget() == mob.getTarget()
            && ((mob instanceof LangrisSpadeRaidEntity && attacker instanceof FinralSpadeRaidEntity)
            || (mob instanceof FinralSpadeRaidEntity && attacker instanceof LangrisSpadeRaidEntity));
    }

    public static boolean cancelAlong(ServerLevel level, UUID sourceId, Vec3 start, Vec3 end, double radius) {
        for (Map.Entry<UUID, Shot> entry : List.copyOf(SHOTS.entrySet())) {
            Shot other = entry.getValue();
            // Skips the caller's own shots, orbs still on delay and cooperating brothers; shots
            // collide when the segment passes within the sum of both radii, e.g. 2.4 + 0.85 =
            // 3.25, compared squared as 10.5625.
            if (other.level == level && !other.owner.getUUID().equals(sourceId) && other.delay <= 0
                && !brothersCooperating(other.owner, sourceId)
                && distanceSquared(other.position, start, end) <= Math.pow(radius + other.radius, 2)) {
                // Only the first colliding shot is removed; returning true makes the caller drop
                // its own shot too, so both vanish.
                remove(entry.getKey()); clash(level, other.position); return true;
            }
        }
        return false;
    }

    /**
     * Shots hold levels and entities, so the static map is emptied when the server stops.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { SHOTS.clear(); }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Map.Entry<UUID, Shot> entry : List.copyOf(SHOTS.entrySet())) {
            // An earlier shot in this pass may have cancelled this one through cancelAlong, so
            // entries no longer in the map are skipped.
            if (!SHOTS.containsKey(entry.getKey())) continue;
            Shot shot = entry.getValue();
            // Removed once the owner dies, is removed, disconnects or changes level, or once the
            // shot has covered its range.
            if (!shot.owner.isAlive() || shot.owner.isRemoved() || (shot.owner instanceof ServerPlayer player && player.hasDisconnected())
                || shot.owner.level() != shot.level || shot.traveled >= range(shot.spell)) { remove(entry.getKey()); continue; }
            // Post-decrement: a delay of 2 waits two ticks and ends at -1; shots with no delay
            // drop straight to -1 and move at once. A waiting orb re-sends its start position.
            if (shot.delay-- > 0) { if (shot.spell == 2) sendOrb(shot.level, entry.getKey(), shot.position, 7); continue; }
            // Steps 1.5 blocks for destruction and 2 otherwise, cut to the remaining range: a cast
            // covers 18 in nine steps, destruction 80 in 53 steps of 1.5 plus one of 0.5.
            double step = Math.min(shot.spell == 4 ? 1.5 : 2, range(shot.spell) - shot.traveled); Vec3 start = shot.position;
            Vec3 end = start.add(shot.direction.scale(step));
            // A defense, opposing shot, Finral orb or gate meeting this segment ends the shot
            // before it deals damage; the checks short-circuit in this order.
            if (CloverSpatialDefense.intercept(shot.level, shot.owner.getUUID(), start, end, () -> remove(entry.getKey()), true)
                || cancelAlong(shot.level, shot.owner.getUUID(), start, end, shot.radius)
                || CloverFinralFlappingHandler.cancelSpatialAlong(shot.level, shot.owner.getUUID(), start, end, shot.radius)
                || CloverFinralGateHandler.cancelSpatialAlong(shot.level, start, end, shot.radius)) { remove(entry.getKey()); continue; }
            // A shot whose step ends in an unloaded chunk is dropped rather than moved there.
            if (!shot.level.hasChunkAt(net.minecraft.core.BlockPos.containing(end))) { remove(entry.getKey()); continue; }
            AABB box = new AABB(start, end).inflate(shot.radius);
            // Only player-owned shots carve terrain, and only where CloverSpellTerrain is enabled
            // for the level.
            if (shot.owner instanceof ServerPlayer player && CloverSpellTerrain.enabled(shot.level)) {
                for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                    // The box is a loose bound; a block counts only if its centre lies within the
                    // radius of the segment.
                    if (!shot.level.hasChunkAt(position) || distanceSquared(Vec3.atCenterOf(position), start, end)
                            > shot.radius * shot.radius) continue;
                    BlockState state = shot.level.getBlockState(position);
                    // Skips air, unbreakable blocks (negative destroy speed), block entities and
                    // positions the player may not interact with.
                    if (!state.isAir() && state.getDestroySpeed(shot.level, position) >= 0
                            && !state.hasBlockEntity() && shot.level.mayInteract(player, position)) {
                        CloverSpellTerrain.replace(shot.level, position, Blocks.AIR.defaultBlockState(), 3, shot.owner);
                    }
                }
            }
            // Mob owners hit only their current target; other owners hit any living,
            // non-spectator, non-allied entity except themselves.
            for (LivingEntity target : shot.level.getEntitiesOfClass(LivingEntity.class, box, candidate -> (!(shot.owner instanceof Mob mob)
                    || candidate == mob.getTarget()) && candidate != shot.owner &&
                candidate.isAlive() && !candidate.isSpectator() && !shot.owner.isAlliedTo(candidate))) {
                if (shot.hit.contains(target.getUUID())) continue;
                // Hits if the start lies inside the target's box grown by the radius or the
                // segment crosses that box, so a 2-block step cannot pass over a thin target.
                if (target.getBoundingBox().inflate(shot.radius).contains(start)
                    || !target.getBoundingBox().inflate(shot.radius).clip(start, end).isEmpty()) {
                    // Health plus absorption before the hit, so XP counts lost absorption too.
                    shot.hit.add(target.getUUID()); float before = target.getHealth() + target.getAbsorptionAmount();
                    if (CloverSpellBudget.hit(shot.budget, target, shot.owner.damageSources().indirectMagic(shot.owner, shot.owner), shot.damage)
                            && shot.owner instanceof ServerPlayer player) {
                        // XP uses the actual loss clamped at zero: 20 health and 4 absorption
                        // falling to 10 and 0 gives 14.
                        CloverSpellProgressionData.addDamageXp(player, CloverMagicData.findMagicType("spatial_langris"), shot.spell,
                            Math.max(0, before - target.getHealth() - target.getAbsorptionAmount()));
                    }
                }
            }
            // Position and distance advance only after the hit checks, so the range test next tick
            // sees the completed step.
            shot.position = end; shot.traveled += step;
            if (shot.spell == 4) sendLarge(shot.level, entry.getKey(), end, 10, shot.radius);
            else if (shot.spell == 2) sendOrb(shot.level, entry.getKey(), end, 6);
            else reveal(shot.level, end, shot.direction, shot.radius, shot.traveled);
        }
    }

    /**
     * 18 for cast, 80 for destruction, 64 for orbs and any other spell number.
     */
    public static double range(int spell) { return spell == 1 ? 18 : spell == 4 ? 80 : 64; }
    private static void reveal(ServerLevel level, Vec3 center, Vec3 direction, double radius, double phase) {
        DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(.65f, .3f, 1f), 1.2f);
        // The ring lies in the plane across the direction; flying nearly straight up or down makes
        // the cross product vanish, so the x axis is used instead.
        Vec3 side = direction.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < .01) side = new Vec3(1, 0, 0);
        side = side.normalize(); Vec3 vertical = side.cross(direction).normalize();
        for (ServerPlayer player : level.players()) {
            // Only players with mana sense active and within their sense range see the ring, sent
            // to each of them alone.
            if (!CloverManaSenseServerHandler.isActive(player) || player.distanceToSqr(center) > Math.pow(CloverProgressionData.manaSenseRange(player), 2)) continue;
            for (int i = 0; i < 18; i++) {
                // Eighteen points 20 degrees apart, turned 0.12 radians per block traveled so the
                // ring rotates as it flies.
                double angle = i * Math.PI * 2 / 18 + phase * .12;
                Vec3 position = center.add(side.scale(Math.cos(angle) * radius)).add(vertical.scale(Math.sin(angle) * radius));
                level.sendParticles(player, dust, true, position.x, position.y, position.z, 1, 0, 0, 0, 0);
            }
        }
    }

    // Squared distance from a point to the segment start-end.
    static double distanceSquared(Vec3 point, Vec3 start, Vec3 end) {
        // A zero-length segment falls back to the distance from start.
        Vec3 line = end.subtract(start); if (line.lengthSqr() < 1e-12) return point.distanceToSqr(start);
        // Projects the point onto the line and clamps to the segment: start (0,0,0), end (2,0,0),
        // point (3,1,0) gives 1.5, clamped to 1, so the result is 1 + 1 = 2.
        double amount = Math.clamp(point.subtract(start).dot(line) / line.lengthSqr(), 0, 1); return point.distanceToSqr(start.add(line.scale(amount)));
    }
}
