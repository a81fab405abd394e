/*
 * Spawns and drives a tornado entity on the server that either hugs the ground or flies straight,
 * catching living entities in its cylinder. cast places the tornado ahead of the caster and stores
 * its owner, direction, ground mode, damage multiplier and age in the entity's persistent data.
 * onEntityTick then reads that data each post-tick to move the tornado, pull, damage and finally
 * throw victims, and ends it through finish when movement fails or the duration runs out.
 * Per-tornado victim bookkeeping lives only in the in-memory VICTIMS map, keyed by the tornado's
 * UUID, and is dropped in finish or when the entity leaves its level.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverToweringTornadoServerHandler {
    /**
     * Lifetime in ticks; at the usual 20 ticks per second this is 7 seconds.
     */
    public static final int DURATION_TICKS = 140;
    /**
     * Horizontal radius and vertical extent of the capture cylinder above the tornado's feet; both
     * also scale the particle spreads.
     */
    public static final float RADIUS = 4.8F;
    public static final float HEIGHT = 8.5F;
    /**
     * Blocks moved per tick; over 140 ticks this is about 23.8 blocks if nothing stops it.
     */
    private static final float SPEED = 0.17F;
    private static final float BASE_DAMAGE = 7.0F;
    /**
     * Damage lands on ticks where the tornado's age is a multiple of 10; a target caught at age 1
     * is hit at ages 10, 20 and 30 and then thrown at held tick 36, so three hits.
     */
    private static final int DAMAGE_INTERVAL = 10;
    private static final int THROW_AFTER_TICKS = 36;
    /**
     * Keys in the tornado's persistent data; they carry its settings from cast into every later
     * tick, while victim tracking stays in VICTIMS.
     */
    private static final String INITIALIZED_KEY = "ixnetix_towering_tornado_initialized";
    private static final String OWNER_KEY = "ixnetix_towering_tornado_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_towering_tornado_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_towering_tornado_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_towering_tornado_direction_z";
    private static final String GROUND_BOUND_KEY = "ixnetix_towering_tornado_ground_bound";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_towering_tornado_damage_multiplier";
    private static final String AGE_KEY = "ixnetix_towering_tornado_age";
    private static final String FINISHED_KEY = "ixnetix_towering_tornado_finished";
    /**
     * Greenish dust colour (RGB 0..1) at scale 1.35, shared by the running and finishing particle
     * bursts.
     */
    private static final DustParticleOptions WIND_DUST =
        new DustParticleOptions(new Vector3f(0.45F, 0.92F, 0.69F), 1.35F);
    // Captured and thrown victims per tornado entity UUID
    private static final Map<UUID, VictimState> VICTIMS = new HashMap<>();

    private CloverToweringTornadoServerHandler() {
    }

    /**
     * Does nothing for a null or dead caster and casts the level to ServerLevel, so it must run
     * server-side. The launch point is 2.25 blocks ahead of the caster horizontally; if a surface
     * to stand on lies there within 2.1 blocks of the caster's feet, the tornado is ground-bound
     * and travels level from that surface, otherwise it follows the full look vector from 0.8
     * below eye height. The damage multiplier is stored with a floor of 0.05.
     */
    public static void cast(LivingEntity caster, float damageMultiplier) {
        if (caster == null || !caster.isAlive()) {
            return;
        }

        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = normalized(caster.getLookAngle(), new Vec3(0.0D, 0.0D, 1.0D));
        // Looking straight up or down leaves a zero horizontal part, which falls back to +Z.
        Vec3 horizontal = normalized(new Vec3(look.x, 0.0D, look.z), new Vec3(0.0D, 0.0D, 1.0D));

        Vec3 launch = caster.position().add(horizontal.scale(2.25D));
        Double standingY = standingY(level, launch.x, launch.z, caster.getY());
        // Example: caster at y 64 and a surface found at 65 gives a difference of 1, which is
        // within 2.1, so the tornado starts ground-bound and its direction drops the look's
        // vertical part.
        boolean groundBound = standingY != null && Math.abs(standingY - caster.getY()) <= 2.1D;
        Vec3 direction = groundBound ? horizontal : look;
        Vec3 origin = new Vec3(launch.x, groundBound ? standingY : caster.getEyeY() - 0.8D, launch.z);

        ToweringTornadoEntity tornado = IxnetixModEntities.TOWERING_TORNADO.get().spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
        if (tornado == null) {
            return;
        }

        // spawn places the entity on the block containing the origin; setPos restores the exact,
        // fractional position.
        tornado.setPos(origin.x, origin.y, origin.z);
        configureEntity(tornado);
        CompoundTag tag = tornado.getPersistentData();
        tag.putBoolean(INITIALIZED_KEY, true);
        tag.putUUID(OWNER_KEY, caster.getUUID());
        tag.putDouble(DIRECTION_X_KEY, direction.x);
        tag.putDouble(DIRECTION_Y_KEY, direction.y);
        tag.putDouble(DIRECTION_Z_KEY, direction.z);
        tag.putBoolean(GROUND_BOUND_KEY, groundBound);
        tag.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
        tag.putInt(AGE_KEY, 0);
        // Clears a stale finished flag so finish can still run for this entity.
        tag.remove(FINISHED_KEY);
        VICTIMS.put(tornado.getUUID(), new VictimState());

        level.playSound(null, tornado.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.65F, 0.92F);
        level.playSound(null, tornado.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5F, 0.62F);
        CloverMagicServerHandler.sendSpellScreenShake(level, tornado.position(), 30.0F, 9, 0.24F, 0);
    }

    /**
     * Ignores client copies and tornadoes that CloverTornadoFangServerHandler claims. A tornado
     * whose data lacks the initialized flag set by cast is discarded at once.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ToweringTornadoEntity tornado) || tornado.level().isClientSide()) {
            return;
        }
        if (CloverTornadoFangServerHandler.isTornadoFang(tornado)) {
            return;
        }

        ServerLevel level = (ServerLevel) tornado.level();
        CompoundTag tag = tornado.getPersistentData();
        if (!tag.getBoolean(INITIALIZED_KEY)) {
            tornado.discard();
            return;
        }

        // Reapplied every tick; it zeroes velocity, so the tornado moves only through the setPos
        // calls in move.
        configureEntity(tornado);
        // Age is bumped before any check, so the first handled tick is 1; the sweep sound plays
        // every 18 ticks and the tornado ends once age reaches 140.
        int age = tag.getInt(AGE_KEY) + 1;
        tag.putInt(AGE_KEY, age);
        Entity owner = owner(level, tag);

        // A false result means the path is blocked with no surface to climb onto, so the tornado
        // ends with its finishing effects.
        if (!move(level, tornado, tag)) {
            finish(level, tornado, owner, true);
            return;
        }

        pullAndDamage(level, tornado, owner, age);
        spawnParticles(level, tornado, age);

        if (age % 18 == 0) {
            level.playSound(null, tornado.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.85F, 0.58F + tornado.getRandom().nextFloat() * 0.16F);
        }
        if (age >= DURATION_TICKS) {
            finish(level, tornado, owner, true);
        }
    }

    /**
     * Covers removal by any other route than finish: captured victims are still thrown unless
     * finish already ran, and the VICTIMS entry is dropped in every case so the static map keeps
     * no entries for gone tornadoes.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof ToweringTornadoEntity tornado) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        CompoundTag tag = tornado.getPersistentData();
        if (tag.getBoolean(INITIALIZED_KEY) && !tag.getBoolean(FINISHED_KEY)) {
            releaseVictims(level, tornado);
        }
        VICTIMS.remove(tornado.getUUID());
    }

    private static void configureEntity(ToweringTornadoEntity tornado) {
        tornado.setNoAi(true);
        tornado.setNoGravity(true);
        tornado.setInvisible(false);
        tornado.setInvulnerable(true);
        tornado.setPersistenceRequired();
        tornado.noPhysics = true;
        tornado.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Returns false when the tornado must end. A ground-bound tornado steps SPEED along its
     * direction and snaps onto the surface found there, climbing up to about 2 blocks. If no
     * surface is reachable it loses ground mode and is handled as airborne in the same call.
     */
    private static boolean move(ServerLevel level, ToweringTornadoEntity tornado, CompoundTag tag) {
        Vec3 direction = direction(tag);
        Vec3 next = tornado.position().add(direction.scale(SPEED));

        if (tag.getBoolean(GROUND_BOUND_KEY)) {
            Double nextY = standingY(level, next.x, next.z, tornado.getY());
            if (nextY != null && nextY - tornado.getY() <= 2.01D) {
                tornado.setPos(next.x, nextY, next.z);
                tornado.hurtMarked = true;
                return true;
            }
            // The stored direction stays horizontal, and gravity is off, so a tornado that runs
            // off a ledge keeps travelling level through the air.
            tag.putBoolean(GROUND_BOUND_KEY, false);
        }

        Vec3 start = tornado.position().add(0.0D, 1.0D, 0.0D);
        Vec3 end = next.add(0.0D, 1.0D, 0.0D);
        // Casts from one block above the feet to the next position against block colliders,
        // ignoring fluids.
        BlockHitResult collision = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tornado));
        if (collision.getType() == HitResult.Type.BLOCK) {
            // An airborne tornado that hits a block tries to land on top of it; a surface over
            // 2.01 blocks above its current height ends the tornado.
            Double stepY = standingY(level, next.x, next.z, tornado.getY());
            if (stepY == null || stepY - tornado.getY() > 2.01D) {
                return false;
            }

            Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
            // A tornado flying straight up or down has no horizontal heading to continue on, so it
            // ends instead of landing.
            if (horizontal.lengthSqr() < 1.0E-6D) {
                return false;
            }
            horizontal = horizontal.normalize();
            tag.putDouble(DIRECTION_X_KEY, horizontal.x);
            tag.putDouble(DIRECTION_Y_KEY, horizontal.y);
            tag.putDouble(DIRECTION_Z_KEY, horizontal.z);
            tag.putBoolean(GROUND_BOUND_KEY, true);
            tornado.setPos(next.x, stepY, next.z);
            tornado.hurtMarked = true;
            return true;
        }

        // Unobstructed airborne motion keeps the full 3D direction, vertical part included.
        tornado.setPos(next.x, next.y, next.z);
        tornado.hurtMarked = true;
        return true;
    }

    // Finds the top of a solid block from one above to four below the current height with room to stand on it
    private static Double standingY(ServerLevel level, double x, double z, double currentY) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // Scans six blocks, highest first, from one above the current block to four below, and
        // returns the first candidate's top. Example: currentY 64.3 checks blocks 65 down to 60,
        // giving stand heights 66 down to 61.
        for (int floorY = Mth.floor(currentY) + 1; floorY >= Mth.floor(currentY) - 4; floorY--) {
            BlockPos floor = new BlockPos(blockX, floorY, blockZ);
            if (!level.getBlockState(floor).blocksMotion()) {
                continue;
            }

            double standY = floorY + 1.0D;
            // A 0.76-wide, 2.1-tall box on top of the block must be free for the spot to count.
            AABB clearance = new AABB(x - 0.38D, standY, z - 0.38D, x + 0.38D, standY + 2.1D, z + 0.38D);
            if (level.noCollision(clearance)) {
                return standY;
            }
        }
        return null;
    }

    /**
     * Collects living entities in a box around the tornado, then keeps only those within RADIUS of
     * its vertical axis. Each one is held for up to 36 ticks, spun round the axis, lifted and
     * damaged on the shared interval, then thrown. A target that leaves the cylinder before that
     * is thrown at once.
     */
    private static void pullAndDamage(ServerLevel level, ToweringTornadoEntity tornado, Entity owner, int age) {
        CompoundTag tag = tornado.getPersistentData();
        UUID ownerId = tag.hasUUID(OWNER_KEY) ? tag.getUUID(OWNER_KEY) : null;
        // Creates an empty state when the map has none for this tornado, since VICTIMS is held
        // only in memory.
        VictimState state = VICTIMS.computeIfAbsent(tornado.getUUID(), ignored -> new VictimState());
        Vec3 origin = tornado.position();
        AABB area = new AABB(origin.x - RADIUS, origin.y - 0.75D, origin.z - RADIUS, origin.x + RADIUS, origin.y + HEIGHT, origin.z + RADIUS);
        Set<UUID> inside = new HashSet<>();

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate -> candidate.isAlive()
            && candidate != owner
            && CloverBlackCocoonServerHandler.canSpellHit(candidate, ownerId))) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            Vec3 offset = center.subtract(origin);
            double horizontalDistance = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
            // Drops the box corners so the catch zone is a cylinder.
            if (horizontalDistance > RADIUS) {
                continue;
            }

            // Thrown targets still count as inside here but are never recaptured by the same
            // tornado.
            inside.add(target.getUUID());
            if (state.thrown.contains(target.getUUID())) {
                continue;
            }

            // Held ticks are effectively consecutive, because a target that leaves the cylinder is
            // thrown in the loop below and is not counted again.
            int heldTicks = state.capturedTicks.getOrDefault(target.getUUID(), 0) + 1;
            state.capturedTicks.put(target.getUUID(), heldTicks);

            if (heldTicks >= THROW_AFTER_TICKS) {
                throwTarget(tornado, state, target);
                continue;
            }

            Vec3 fallback = direction(tag);
            // A target exactly on the axis uses the tornado's heading as its radial direction,
            // avoiding a division by zero.
            Vec3 radial = horizontalDistance < 0.0001D ? fallback
                : new Vec3(offset.x / horizontalDistance, 0.0D, offset.z / horizontalDistance);
            Vec3 inward = radial.scale(-0.3D);
            Vec3 tangent = new Vec3(-radial.z, 0.0D, radial.x).scale(0.34D);
            // The hover height rises 0.15 per held tick from 1 block above the tornado's feet,
            // capped at 6.12. Example: 20 held ticks with the target at the tornado's feet gives a
            // gap of 4.0, so lift = 4.0 × 0.11 + 0.16 = 0.60, clamped to 0.58.
            double targetHeight = origin.y + Math.min(HEIGHT - 2.38D, 1.0D + heldTicks * 0.15D);
            double lift = Mth.clamp((targetHeight - target.getY()) * 0.11D + 0.16D, 0.12D, 0.58D);
            // Keeps 20% of the old motion, then adds 0.3 inward and 0.34 sideways, which together
            // make the orbit.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.2D).add(inward).add(tangent).add(0.0D, lift, 0.0D));
            // Resetting fall distance each tick stops the lift from building up fall damage while
            // the target is held.
            target.fallDistance = 0.0F;
            target.hasImpulse = true;
            target.hurtMarked = true;

            // Timed by the tornado's age rather than held ticks, so all held targets are hit on
            // the same ticks. With a Player owner the damage counts as that player's attack,
            // otherwise as magic; example: multiplier 1.5 gives 7 × 1.5 = 10.5.
            if (age % DAMAGE_INTERVAL == 0) {
                // Absorption is included, so the progression XP counts damage soaked by absorption
                // too; XP goes only to a ServerPlayer owner and only when the hit lands.
                float before = target.getHealth() + target.getAbsorptionAmount();
                boolean landed = owner instanceof Player player
                    ? target.hurt(level.damageSources().playerAttack(player), BASE_DAMAGE * Math.max(0.05F, tag.getFloat(DAMAGE_MULTIPLIER_KEY)))
                    : target.hurt(level.damageSources().magic(), BASE_DAMAGE * Math.max(0.05F, tag.getFloat(DAMAGE_MULTIPLIER_KEY)));
                if (landed && owner instanceof ServerPlayer caster) {
                    float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                    CloverSpellProgressionData.addDamageXp(caster, "Towering Tornado", dealt);
                }
            }
        }

        // Iterates a copy because throwTarget and remove change the map. A captured target gone
        // from the cylinder is thrown if still alive; otherwise its entry is dropped.
        for (UUID targetId : Set.copyOf(state.capturedTicks.keySet())) {
            if (!inside.contains(targetId) && !state.thrown.contains(targetId)) {
                Entity entity = level.getEntity(targetId);
                if (entity instanceof LivingEntity target && target.isAlive()) {
                    throwTarget(tornado, state, target);
                } else {
                    state.capturedTicks.remove(targetId);
                }
            }
        }
    }

    /**
     * Launches the target outward from the axis, tilted 0.42 toward the tornado's heading, at 1.3
     * horizontal and 0.92 upward, and moves it from captured to thrown. Example: a target due east
     * of a tornado heading north gives (1, 0, -0.42), which normalizes to (0.92, 0, -0.39), for a
     * velocity of about (1.20, 0.92, -0.50).
     */
    private static void throwTarget(ToweringTornadoEntity tornado, VictimState state, LivingEntity target) {
        Vec3 offset = target.position().subtract(tornado.position());
        Vec3 radial = new Vec3(offset.x, 0.0D, offset.z);
        Vec3 forward = direction(tornado.getPersistentData());
        if (radial.lengthSqr() < 1.0E-5D) {
            radial = forward;
        }
        radial = normalized(new Vec3(radial.x, 0.0D, radial.z), new Vec3(0.0D, 0.0D, 1.0D));

        Vec3 horizontalForward = new Vec3(forward.x, 0.0D, forward.z);
        if (horizontalForward.lengthSqr() > 1.0E-5D) {
            radial = radial.add(horizontalForward.normalize().scale(0.42D)).normalize();
        }
        target.setDeltaMovement(radial.scale(1.3D).add(0.0D, 0.92D, 0.0D));
        target.hasImpulse = true;
        target.hurtMarked = true;
        state.capturedTicks.remove(target.getUUID());
        state.thrown.add(target.getUUID());
    }

    /**
     * Throws every living, still-captured victim; with no state for this tornado there is nothing
     * to release.
     */
    private static void releaseVictims(ServerLevel level, ToweringTornadoEntity tornado) {
        VictimState state = VICTIMS.get(tornado.getUUID());
        if (state == null) {
            return;
        }

        for (UUID targetId : Set.copyOf(state.capturedTicks.keySet())) {
            Entity entity = level.getEntity(targetId);
            if (entity instanceof LivingEntity target && target.isAlive()) {
                throwTarget(tornado, state, target);
            }
        }
    }

    /**
     * The finished flag makes this run once and tells onEntityLeave that victims were already
     * released. It throws captured victims, drops the VICTIMS entry, optionally plays the burst
     * effects, and then discards the entity.
     */
    private static void finish(ServerLevel level, ToweringTornadoEntity tornado, Entity owner, boolean effects) {
        CompoundTag tag = tornado.getPersistentData();
        if (tag.getBoolean(FINISHED_KEY)) {
            return;
        }
        tag.putBoolean(FINISHED_KEY, true);
        releaseVictims(level, tornado);
        VICTIMS.remove(tornado.getUUID());

        if (effects) {
            Vec3 origin = tornado.position();
            level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y + HEIGHT * 0.45D, origin.z, 55, RADIUS * 0.8D, HEIGHT * 0.38D, RADIUS * 0.8D, 0.16D);
            level.sendParticles(WIND_DUST, origin.x, origin.y + HEIGHT * 0.40D, origin.z, 36, RADIUS * 0.75D, HEIGHT * 0.35D, RADIUS * 0.75D, 0.10D);
            level.playSound(null, tornado.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.6F, 0.78F);
            CloverMagicServerHandler.sendSpellScreenShake(level, origin, 24.0F, 7, 0.18F, 0);
        }
        tornado.discard();
    }

    private static void spawnParticles(ServerLevel level, ToweringTornadoEntity tornado, int age) {
        // Cloud and dust every second tick; debris from the block beneath every fourth tick,
        // skipped over air.
        if ((age & 1) == 0) {
            level.sendParticles(ParticleTypes.CLOUD, tornado.getX(), tornado.getY() + 0.35D, tornado.getZ(), 7, RADIUS * 0.72D, 0.22D, RADIUS * 0.72D, 0.08D);
            level.sendParticles(WIND_DUST, tornado.getX(), tornado.getY() + HEIGHT * 0.55D, tornado.getZ(), 5, RADIUS * 0.52D, HEIGHT * 0.38D, RADIUS * 0.52D, 0.05D);
        }
        if ((age & 3) == 0) {
            BlockPos floor = tornado.blockPosition().below();
            if (!level.getBlockState(floor).isAir()) {
                BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(floor));
                level.sendParticles(debris, tornado.getX(), tornado.getY() + 0.15D, tornado.getZ(), 11, RADIUS * 0.62D, 0.15D, RADIUS * 0.62D, 0.12D);
            }
        }
    }

    /**
     * Null when no owner is stored or the owner is not loaded in this level; then damage counts as
     * magic and no XP is given.
     */
    private static Entity owner(ServerLevel level, CompoundTag tag) {
        return tag.hasUUID(OWNER_KEY) ? level.getEntity(tag.getUUID(OWNER_KEY)) : null;
    }

    /**
     * Missing keys read as zero, so an unset direction falls back to +Z.
     */
    private static Vec3 direction(CompoundTag tag) {
        return normalized(new Vec3(
            tag.getDouble(DIRECTION_X_KEY),
            tag.getDouble(DIRECTION_Y_KEY),
            tag.getDouble(DIRECTION_Z_KEY)
        ), new Vec3(0.0D, 0.0D, 1.0D));
    }

    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        return vector.lengthSqr() < 1.0E-6D ? fallback : vector.normalize();
    }

    /**
     * Per-tornado victim tracking: capturedTicks maps each held target to the ticks it has been
     * held, and thrown lists targets already launched. throwTarget moves an entry from the first
     * to the second, so a UUID is never in both.
     */
    private static final class VictimState {
        private final Map<UUID, Integer> capturedTicks = new HashMap<>();
        private final Set<UUID> thrown = new HashSet<>();
    }
}
