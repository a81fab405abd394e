/*
 * Runs a timed area fire spell on the server. cast records an ActivePurgatory under a fresh cast
 * id, sends the visual to nearby players and plays the opening sounds. Each server tick,
 * onServerTick advances every recorded field: the radius grows, flames are emitted, living
 * entities are hit every ten ticks, and terrain is stripped column by column. Two per-tick block
 * budgets are shared by all fields, and each field keeps its own cursor into a precomputed column
 * list, so work cut short by the budget resumes on the next tick. After its duration, a field
 * keeps burning at full radius until its cursor has passed every column, and only then is it
 * dropped.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverPurgatoryShape;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Registered on the game event bus, so the static tick and stop handlers run without manual
 * wiring; all state is static and is cleared when the server stops.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverCalidusPurgatoryServerHandler {
    /**
     * Base lifetime in ticks; it is passed through runes.duration before being stored, so the
     * stored lifetime may differ from this value.
     */
    public static final int DURATION_TICKS = 200;
    /**
     * Radius at charge 1. Since charge is clamped to 1–3, a cast spans 35 to 105 blocks before
     * rune scaling, and 1.5 times that during a Mana Zone release.
     */
    public static final float RADIUS_PER_CHARGE = 35.0F;
    /**
     * Entities are hit on ticks where age is a multiple of this, which is twice a second at 20
     * ticks per second.
     */
    private static final int DAMAGE_INTERVAL = 10;
    /**
     * Block removals allowed per server tick across all fields together; only successful
     * replacements count against it.
     */
    public static final int MAX_BLOCKS_PER_TICK = 1000;
    /**
     * Block reads allowed per tick, 16000 in total; it also bounds ground searches and skipped
     * blocks, which never count as removals.
     */
    private static final int MAX_SCANS_PER_TICK = MAX_BLOCKS_PER_TICK * 16;
    /**
     * Remaining budget for the current tick; it is refilled at the start of onServerTick and
     * drained by whichever fields run first.
     */
    private static int removalBudget;
    private static int scanBudget;
    /**
     * Rotating start index, so a different field is served first each tick and no single field
     * keeps the whole budget; floorMod keeps the index valid even after the counter wraps
     * negative.
     */
    private static int firstField;
    /**
     * Dust colours for the flame ring and the core burst; they are built once and reused.
     */
    private static final DustParticleOptions CYAN = dust(0.02F, 0.74F, 1.0F, 1.8F);
    private static final DustParticleOptions SOUL_WHITE = dust(0.68F, 1.0F, 1.0F, 2.0F);
    /**
     * Running fields keyed by cast id, so one caster may hold several at once. Entries leave when
     * tick reports completion, through clear, or on server stop.
     */
    private static final Map<UUID, ActivePurgatory> ACTIVE = new HashMap<>();

    private CloverCalidusPurgatoryServerHandler() {
    }

    /**
     * damageMultiplier scales every later hit, and chargeMultiplier sets the field's size.
     */
    public static void cast(ServerPlayer caster, float damageMultiplier, float chargeMultiplier) {
        ServerLevel level = caster.serverLevel();
        if (CloverManaZoneRelease.active(caster)) caster.displayClientMessage(Component.literal("Mana Zone Full Release: Calidus Brachium Purgatory"), true);
        // Clamping means a missing or oversized charge still yields a field between 1x and 3x.
        float charge = Mth.clamp(chargeMultiplier, 1.0F, 3.0F);
        CloverRuneSpell runes = new CloverRuneSpell(caster);
        // Example: charge 2, rune scale 1 and an active Mana Zone give 35 × 2 × 1 × 1.5 = 105
        // blocks.
        float radius = RADIUS_PER_CHARGE * charge * runes.scale() * (CloverManaZoneRelease.active(caster) ? 1.5F : 1.0F);
        Vec3 center = caster.position();
        UUID castId = CloverSharedCast.spellId();
        // Soul-flame state is sampled once here and fixed for the field's whole life; it raises
        // sound pitch and lengthens ignition from 5 to 7 seconds.
        boolean soul = CloverCalidusBrachiumServerHandler.isSoulFlame(caster);
        // Game time at the cast; tick derives age from the level clock rather than from its own
        // counter.
        long now = level.getGameTime();
        // The stored field and the payload both receive the same rune-adjusted duration.
        ACTIVE.put(castId, new ActivePurgatory(castId, caster.getUUID(), level.dimension(), center,
                radius, damageMultiplier, soul, now, runes.duration(DURATION_TICKS)));

        CloverCalidusPurgatoryVisualPayload payload = new CloverCalidusPurgatoryVisualPayload(castId,
                center.x, center.y, center.z, radius, runes.duration(DURATION_TICKS), true);
        // Only players within the radius plus 160 blocks receive the visual, compared as squared
        // distances. Players outside that range, or who arrive later, get no payload.
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(center) <= square(radius + 160.0D))
                PacketDistributor.sendToPlayer(viewer, payload);
        }

        caster.swing(caster.getMainArm() == HumanoidArm.RIGHT
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND, true);
        // A null player makes these sounds audible to everyone nearby, the caster included.
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.8F, soul ? 1.45F : 0.72F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.5F, 0.48F);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Budgets are refilled once, before any field runs, so they are shared across fields
        // rather than given to each one.
        removalBudget = MAX_BLOCKS_PER_TICK;
        scanBudget = MAX_SCANS_PER_TICK;
        // Iterating over a copy means removing finished fields from ACTIVE inside the loop cannot
        // disturb the iteration.
        ArrayList<ActivePurgatory> fields = new ArrayList<>(ACTIVE.values());
        for (int index = 0; index < fields.size(); index++) {
            // Example: with 3 fields and firstField 4, the visit order is index 1, then 2, then 0.
            ActivePurgatory field = fields.get(Math.floorMod(firstField + index, fields.size()));
            // A true result means the field is finished or orphaned, so it is removed by its id.
            if (tick(event, field)) ACTIVE.remove(field.castId);
        }
        firstField++;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every field and resets the rotation, so a restarted server begins with no fields.
        ACTIVE.clear();
        firstField = 0;
    }

    /**
     * Returns true when the field should be removed. The checks run in order: orphan checks first,
     * then the post-duration cleanup phase, then the active phase.
     */
    private static boolean tick(ServerTickEvent.Post event, ActivePurgatory field) {
        ServerLevel level = event.getServer().getLevel(field.dimension);
        ServerPlayer caster = event.getServer().getPlayerList().getPlayer(field.casterId);
        // The field ends at once, with no final burst, if its dimension is gone, its caster is
        // offline or dead, or the caster is in another dimension.
        if (level == null || caster == null || !caster.isAlive() || caster.level() != level)
            return true;

        int age = (int) (level.getGameTime() - field.startedAt);
        // After the duration, damage and flames stop but terrain keeps burning at full radius. The
        // field is only removed once the cursor has passed every column, which may take several
        // ticks under the budget.
        if (age > field.duration) {
            // finishedVisual ensures the burst fires only on the first post-duration tick.
            if (!field.finishedVisual) {
                spawnFinalBurst(level, field);
                field.finishedVisual = true;
            }
            destroySurfaceBlocks(level, field, field.maxRadius);
            return field.column >= field.columns.size();
        }

        // progress runs from 0 to 1 across the duration, and the radius comes from the shape curve
        // at that point.
        float progress = Mth.clamp((float) age / field.duration, 0.0F, 1.0F);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        float radius = CloverPurgatoryShape.radius(field.maxRadius, progress);
        // Flames are spawned on every other tick only.
        if ((age & 1) == 0) spawnFlames(level, field, radius, age);
        // Damage, shake and the ambient sound share the ten-tick cadence; the 40-tick sound check
        // can sit inside it because 40 is a multiple of 10.
        if (age % DAMAGE_INTERVAL == 0 && caster != null && caster.isAlive()) {
            damage(level, caster, field, radius);
            // Example: radius 20 gives a shake range of min(34, 13 + 6) = 19 and a strength of
            // 0.55 + 20/75 × 1.05 = 0.83. The range caps at 34 once the radius reaches about 43.
            float shakeRange = Math.min(34.0F, radius * 0.65F + 6.0F);
            CloverMagicServerHandler.sendSpellScreenShake(level, field.center, shakeRange,
                    12, 0.55F + radius / 75.0F * 1.05F, 0);
            if (age % 40 == 0)
                level.playSound(null, field.center.x, field.center.y, field.center.z,
                        SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS,
                        2.2F, field.soul ? 1.4F : 0.55F);
        }
        // Terrain burns every tick up to the current radius, limited by the shared budgets.
        destroySurfaceBlocks(level, field, radius);
        return false;
    }

    /**
     * Removes every field cast by this player, with no final burst and no further block work.
     */
    public static void clear(ServerPlayer player) {
        ACTIVE.values().removeIf(field -> field.casterId.equals(player.getUUID()));
    }

    private static void damage(ServerLevel level, ServerPlayer caster, ActivePurgatory field, float radius) {
        // The box is only a coarse filter: its half-height is max(8, 0.75 × radius), and the
        // horizontal distance check below trims the square down to a circle.
        AABB bounds = new AABB(field.center, field.center)
                .inflate(radius, Math.max(8.0D, radius * 0.75D), radius);
        // Skips the caster, dead entities and armor stands, and defers to the cocoon rule on
        // whether this caster may hit the candidate.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate.isAlive()
                        && candidate != caster
                        && !(candidate instanceof ArmorStand)
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, caster.getUUID()))) {
            double distance = horizontalDistance(target.position(), field.center);
            if (distance > radius) continue;
            // closeness is 1 at the center and 0 at the edge, so base damage falls quadratically
            // from 12 to 3. Example: radius 20 and distance 10 give closeness 0.5 and a base of 3
            // + 9 × 0.25 = 5.25.
            float closeness = 1.0F - Mth.clamp((float) (distance / radius), 0.0F, 1.0F);
            float baseDamage = 3.0F + 9.0F * closeness * closeness;
            // Health plus absorption is recorded first so the real loss, including absorption, can
            // be measured after the hit.
            float before = target.getHealth() + target.getAbsorptionAmount();
            // Damage goes through the cast's area budget, with the multiplier floored at 0.05.
            // Ignition, knockback and XP happen only when that call reports a hit.
            if (CloverSpellBudget.area(field.budget, target,
                    level.damageSources().indirectMagic(caster, caster),
                    baseDamage * Math.max(0.05F, field.damageMultiplier), "fire")) {
                target.igniteForSeconds(field.soul ? 7.0F : 5.0F);
                Vec3 outward = target.position().subtract(field.center);
                // knockback pushes opposite to the vector it is given, so the negated offset
                // drives the target away from the center. Strength runs from 0.18 at the edge to
                // 0.5 at the center.
                target.knockback(0.18D + closeness * 0.32D,
                        -outward.x, -outward.z);
                // Clamped to zero, so healing during the hit never produces negative XP.
                float dealt = Math.max(0.0F, before
                        - target.getHealth() - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(caster,
                        "Calidus Brachium Purgatory", dealt);
            }
        }
    }

    /**
     * Each call resumes from the cursor stored in the field and handles columns in front order,
     * top block downward. It stops when a budget runs out, when the next column lies beyond the
     * front, or when that column's chunk is not loaded.
     */
    private static void destroySurfaceBlocks(ServerLevel level, ActivePurgatory field, float radius) {
        while (removalBudget > 0 && scanBudget > 0 && field.column < field.columns.size()) {
            BlockPos offset = field.columns.get(field.column);
            double distanceSquared = offset.getX() * offset.getX() + offset.getZ() * offset.getZ();
            // Columns beyond the full radius, out to 1.5 times it, only lose nature fuel, and
            // their front moves 1.5 times faster. Example: with maxRadius 35, offset (45, 0) is in
            // the outer band and is reached at radius 30, the same moment as (30, 0).
            boolean natureOnly = distanceSquared > field.maxRadius * field.maxRadius;
            double front = radius * (natureOnly ? 1.5D : 1.0D);
            // Columns are sorted by when their front reaches them, so once one is beyond the front
            // every later one is too.
            if (distanceSquared > front * front) return;

            int x = Mth.floor(field.center.x) + offset.getX();
            int z = Mth.floor(field.center.z) + offset.getZ();
            // An unloaded chunk stops the whole pass, not just this column; the cursor stays put
            // and the column is retried next tick.
            if (!level.hasChunk(x >> 4, z >> 4)) return;
            // Integer.MIN_VALUE marks y and bottomY as not yet computed for the current column;
            // WORLD_SURFACE minus one is the topmost non-air block.
            if (field.y == Integer.MIN_VALUE) {
                field.y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                field.groundY = field.y;
            }
            if (field.bottomY == Integer.MIN_VALUE) {
                // Walks down through air and fuel to the first other block. If the scan budget
                // runs out mid-walk, groundY keeps its progress because bottomY is still unset.
                while (field.groundY >= level.getMinBuildHeight()) {
                    if (scanBudget-- <= 0) return;
                    BlockState ground = level.getBlockState(new BlockPos(x, field.groundY, z));
                    if (!ground.isAir() && !isNatureFuel(ground)) break;
                    field.groundY--;
                }
                // The column is cleared down to three blocks below the ground found, but never
                // below the world's minimum build height.
                field.bottomY = Math.max(level.getMinBuildHeight(), field.groundY - 3);
            }
            // Column finished: advance and reset both markers so the next column computes its own
            // heights.
            if (field.y < field.bottomY) {
                field.column++;
                field.y = Integer.MIN_VALUE;
                field.bottomY = Integer.MIN_VALUE;
                scanBudget--;
                continue;
            }
            // y is decremented as it is read, so a rejected block is simply passed over.
            BlockPos pos = new BlockPos(x, field.y--, z);
            scanBudget--;
            BlockState state = level.getBlockState(pos);
            // Outer-band blocks that are not fuel are skipped, but they still cost a scan.
            if (natureOnly && !isNatureFuel(state)) continue;
            // Only blocks that pass canDestroy and that the terrain helper actually turns into air
            // count against the removal budget.
            if (canDestroy(level, pos, state)
                    && CloverSpellTerrain.replace(level, pos, Blocks.AIR.defaultBlockState(),
                            50, level.getServer().getPlayerList().getPlayer(field.casterId)))
                removalBudget--;
        }
    }

    /**
     * Returns an offset, with y of 0, for every column within 1.5 × radius of the center, sorted
     * by squared distance. Example: radius 10 scans x and z from −15 to 15 and keeps offsets with
     * x² + z² ≤ 225.
     */
    public static List<BlockPos> diskColumns(float radius) {
        ArrayList<BlockPos> columns = new ArrayList<>();
        int limit = Mth.floor(radius * 1.5F);
        for (int x = -limit; x <= limit; x++)
            for (int z = -limit; z <= limit; z++)
                if (x * x + z * z <= radius * radius * 2.25F) columns.add(new BlockPos(x, 0, z));
        columns.sort(Comparator.comparingInt(p -> p.getX() * p.getX() + p.getZ() * p.getZ()));
        return columns;
    }

    /**
     * Squared distance scaled by the front speed of the column's band: outer-band columns are
     * reached 1.5 times sooner.
     */
    private static double frontKey(BlockPos offset, float maxRadius) {
        double distanceSquared = offset.getX() * offset.getX() + offset.getZ() * offset.getZ();
        // Dividing by 2.25 is the same as dividing the distance by 1.5, which matches the 1.5
        // times front in destroySurfaceBlocks.
        return distanceSquared > maxRadius * maxRadius ? distanceSquared / 2.25D : distanceSquared;
    }

    /**
     * A block counts as fuel if it sounds like any kind of wood, carries one of the listed wooden,
     * plant or sign tags, or is a bush.
     */
    public static boolean isNatureFuel(BlockState state) {
        SoundType sound = state.getSoundType();
        return sound == SoundType.WOOD || sound == SoundType.NETHER_WOOD
                || sound == SoundType.CHERRY_WOOD || sound == SoundType.BAMBOO_WOOD
                || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.is(BlockTags.PLANKS) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.WOODEN_STAIRS)
                || state.is(BlockTags.WOODEN_SLABS) || state.is(BlockTags.WOODEN_FENCES)
                || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_TRAPDOORS) || state.is(BlockTags.WOODEN_BUTTONS)
                || state.is(BlockTags.WOODEN_PRESSURE_PLATES) || state.is(BlockTags.ALL_SIGNS)
                || state.getBlock() instanceof BushBlock;
    }

    /**
     * Refuses positions the terrain helper forbids, air, wither-immune blocks, any block with a
     * block entity, and unbreakable blocks whose destroy speed is negative.
     */
    public static boolean canDestroy(ServerLevel level, BlockPos pos, BlockState state) {
        return CloverSpellTerrain.canAlter(level, pos) && !state.isAir()
                && !state.is(BlockTags.WITHER_IMMUNE) && !state.hasBlockEntity()
                && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Draws a rotating, wobbling ring of rising flames inside the current radius, plus a small
     * burst at the core.
     */
    private static void spawnFlames(ServerLevel level, ActivePurgatory field, float radius, int age) {
        ParticleOptions flame = ParticleTypes.SOUL_FIRE_FLAME;
        ParticleOptions glow = CYAN;
        ParticleOptions core = SOUL_WHITE;
        // The point count grows with radius: radius 20 gives 28 + 11 = 39 points.
        int points = 28 + Mth.floor(radius * 0.55F);
        for (int i = 0; i < points; i++) {
            // The ring turns 0.075 radians per tick, and each point's distance wobbles between
            // 0.45 and 0.95 of the radius.
            double angle = i * Math.PI * 2.0D / points + age * 0.075D;
            double ring = radius * (0.70D + 0.25D * Math.sin(i * 2.17D + age * 0.09D));
            double x = field.center.x + Math.cos(angle) * ring;
            double z = field.center.z + Math.sin(angle) * ring;
            double y = field.center.y + 0.30D + level.random.nextDouble()
                    * Math.max(2.0D, radius * 0.45D);
            // Every third point uses cyan dust. Each particle drifts slightly toward the center
            // and rises at 0.22 to 0.44.
            emit(level, i % 3 == 0 ? glow : flame, new Vec3(x, y, z),
                    new Vec3(-Math.cos(angle) * 0.035D,
                            0.22D + level.random.nextDouble() * 0.22D,
                            -Math.sin(angle) * 0.035D));
        }
        level.sendParticles(core, field.center.x, field.center.y + 1.0D, field.center.z,
                6, radius * 0.14D, 1.2D, radius * 0.14D, 0.08D);
    }

    /**
     * A single 180-particle burst spread over about a third of the full radius.
     */
    private static void spawnFinalBurst(ServerLevel level, ActivePurgatory field) {
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, field.center.x, field.center.y + 2.0D,
                field.center.z, 180, field.maxRadius * 0.35D, field.maxRadius * 0.30D,
                field.maxRadius * 0.35D, 0.16D);
    }

    /**
     * A count of 0 makes sendParticles treat the offset arguments as one particle's motion, scaled
     * by the final speed of 1.
     */
    private static void emit(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        level.sendParticles(particle, position.x, position.y, position.z, 0,
                velocity.x, velocity.y, velocity.z, 1.0D);
    }

    private static DustParticleOptions dust(float red, float green, float blue, float scale) {
        return new DustParticleOptions(new Vector3f(red, green, blue), scale);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.sqrt(square(a.x - b.x) + square(a.z - b.z));
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Per-cast state: the fixed parameters plus the block-burning cursor that destroySurfaceBlocks
     * advances across ticks.
     */
    private static final class ActivePurgatory {
        /**
         * The area damage budget is captured when the field is created, so every hit of this cast
         * goes through the same budget.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();
        private final UUID castId;
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final float maxRadius;
        private final float damageMultiplier;
        private final boolean soul;
        private final long startedAt;
        private final int duration;
        /**
         * Built once per field; its front order is what makes the early return at the front
         * correct.
         */
        private final List<BlockPos> columns;
        /**
         * Index of the column being burned; it equals columns.size() once terrain work is
         * finished.
         */
        private int column;
        /**
         * Next block height to remove; MIN_VALUE means the current column has not started.
         */
        private int y = Integer.MIN_VALUE;
        /**
         * Ground search cursor, meaningful only while bottomY is unset.
         */
        private int groundY;
        /**
         * Lowest height to remove in this column; MIN_VALUE means the ground search is still
         * pending.
         */
        private int bottomY = Integer.MIN_VALUE;
        private boolean finishedVisual;

        private ActivePurgatory(UUID castId, UUID casterId, ResourceKey<Level> dimension,
                                Vec3 center, float maxRadius, float damageMultiplier,
                                boolean soul, long startedAt, int duration) {
            this.duration = duration;
            this.castId = castId;
            this.casterId = casterId;
            this.dimension = dimension;
            this.center = center;
            this.maxRadius = maxRadius;
            this.columns = diskColumns(maxRadius);
            // Re-sorts the distance-ordered list by front key, so inner-band and outer-band
            // columns interleave by the time the front reaches them.
            this.columns.sort(Comparator.comparingDouble((BlockPos p) -> frontKey(p, maxRadius)));
            this.damageMultiplier = damageMultiplier;
            this.soul = soul;
            this.startedAt = startedAt;
        }
    }
}
