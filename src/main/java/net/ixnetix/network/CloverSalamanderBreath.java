/*
 * Simulates a salamander fireball on the server, from an optional windup through flight to an
 * explosion that can leave a crater. A windup is stored per caster in PREPARING. A cast puts a
 * Fireball into ACTIVE, and the tick handler moves it each server tick, checks it against blocks,
 * fluids, living targets and several interception hooks, and explodes it on contact or at full
 * range. An explosion damages and pushes exposed targets with distance falloff. If the owner is a
 * player and terrain is enabled, it queues a Crater whose blocks are removed nearest-first under a
 * per-tick budget shared by all craters. Clients follow along through payloads sent to players
 * within 160 blocks, and get a resend when they start tracking a caster.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.LadrosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Salamander spirit fireball: a traveling projectile that explodes on contact or at full range
 * and, when spell terrain is enabled, carves out a crater over several ticks.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSalamanderBreath {
    /**
     * Total distance a fireball may travel before the tick handler forces an explosion; a
     * reflection resets the count, giving a fresh full range.
     */
    public static final double RANGE = 56.0;
    /**
     * Scaled by the fireball size clamped to 1 to 1.5, so blast radii run from 14 to 21.
     */
    public static final double BASE_BLAST_RADIUS = 14.0;
    /**
     * Multiplied by power and falloff for explosion damage, and also passed as the strength to
     * every interception hook.
     */
    public static final float BASE_DAMAGE = 80.0F;

    /**
     * Keyed by fireball id; insertion order means the tick handler processes fireballs in the
     * order they were cast.
     */
    private static final Map<UUID, Fireball> ACTIVE = new LinkedHashMap<>();
    /**
     * Maps a caster UUID to its pending windup id, so each caster has at most one windup and its
     * cancel payload reuses that id.
     */
    private static final Map<UUID, UUID> PREPARING = new HashMap<>();
    private static final List<Crater> CRATERS = new ArrayList<>();

    /**
     * True only for spell index 0 of the magic whose id is "spirit_fire".
     */
    public static boolean matches(int magicType, int spellIndex) {
        return "spirit_fire".equals(CloverMagicData.magicId(magicType)) && spellIndex == 0;
    }

    public static int activeCount() { return ACTIVE.size(); }
    public static int craterCount() { return CRATERS.size(); }

    /**
     * Sizes below 1 count as 1 and sizes above 1.5 count as 1.5, so a size of 1.2 gives 16.8 and a
     * size of 2 gives 21.
     */
    public static double blastRadius(float size) {
        return BASE_BLAST_RADIUS * Math.min(Math.max(1.0F, size), 1.5);
    }

    /**
     * Launch point 2.2 blocks ahead of the eyes along the look direction.
     */
    public static Vec3 origin(LivingEntity caster) {
        return caster.getEyePosition().add(caster.getLookAngle().scale(2.2));
    }

    /**
     * Creative players, players borrowing Salamander through a puppet avatar and players bonded
     * with Salamander pass the first check. The launch point must then be loaded, inside the world
     * border and free of collision, and reachable from the eyes. The explain flag only controls
     * whether failure messages are shown.
     */
    public static boolean prepare(ServerPlayer player, boolean explain) {
        if (!player.isCreative() && !CloverPuppetAvatar.borrowsSalamander(player)
            && CloverSpiritData.get(player.server).spirit(player.getUUID()) != CloverSpiritData.Spirit.SALAMANDER) {
            if (explain) {
                player.displayClientMessage(Component.literal("Bond with Salamander before using its spirit spells"), true);
            }
            return false;
        }
        Vec3 start = origin(player);
        // The clip uses Fluid.ANY, so water or lava between the eyes and the launch point also
        // blocks the cast.
        boolean ready = player.serverLevel().hasChunkAt(BlockPos.containing(start))
            && player.level().getWorldBorder().isWithinBounds(BlockPos.containing(start))
            && player.level().noCollision(new AABB(start, start).inflate(0.2))
            && player.level().clip(new ClipContext(player.getEyePosition(), start, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, player)).getType() == HitResult.Type.MISS;
        if (!ready && explain) {
            player.displayClientMessage(Component.literal("Leave room in front of you to launch the fireball"), true);
        }
        return ready;
    }

    /**
     * Any existing windup is cancelled first, and a new one starts only if the silent prepare
     * check passes, so a failed check leaves the player with no windup.
     */
    public static void windup(ServerPlayer player, int windupTicks) {
        cancelWindup(player);
        if (prepare(player, false)) windupAt(player, origin(player), player.getLookAngle(), windupTicks);
    }

    /**
     * Sends a state-2 payload with origin as both position and tail and size 1; unlike windup, no
     * room check is made here.
     */
    public static void windupAt(LivingEntity caster, Vec3 origin, Vec3 forward, int windupTicks) {
        cancelWindup(caster);
        // A fresh id is kept in PREPARING so cancelWindup can address the same client effect
        // later.
        UUID id = CloverSharedCast.spellId();
        PREPARING.put(caster.getUUID(), id);
        send((ServerLevel) caster.level(), new CloverSalamanderPayload(
            id, caster.getUUID(), origin, origin, forward, 1.0F,
            2, windupTicks));
    }

    /**
     * When nothing is pending this returns without sending, so repeated calls send at most one
     * state-3 payload per windup.
     */
    public static void cancelWindup(LivingEntity caster) {
        UUID id = PREPARING.remove(caster.getUUID());
        if (id == null) return;
        // Uses the caster's current position and look direction.
        send((ServerLevel) caster.level(), new CloverSalamanderPayload(
            id, caster.getUUID(), caster.position(), caster.position(), caster.getLookAngle(), 1.0F,
            3, 0));
    }

    public static void cast(ServerPlayer player, float power, float sizeFactor) {
        cast((LivingEntity) player, power, sizeFactor);
    }

    public static void cast(LivingEntity caster, float power, float sizeFactor) {
        castFrom(caster, origin(caster), caster.getLookAngle(), power, sizeFactor);
    }

    /** Casts from the given point and direction instead of the caster's current eye position. */
    public static void castFrom(LivingEntity caster, Vec3 origin, Vec3 forward, float power, float sizeFactor) {
        cancelWindup(caster);
        Fireball fireball = new Fireball(caster, power, sizeFactor);
        fireball.tail = origin;
        fireball.position = origin;
        fireball.direction = forward.normalize();
        ACTIVE.put(fireball.id, fireball);
        packet(fireball, 0);
        fireball.level.playSound(null, BlockPos.containing(origin), SoundEvents.FIRECHARGE_USE,
            SoundSource.PLAYERS, 1.4F, 0.55F);
    }

    /**
     * Fireballs are matched by original caster, so a fireball reflected by someone else is still
     * removed. Craters are matched by owner, and the copy is needed because erase removes entries
     * from ACTIVE.
     */
    public static void stop(ServerPlayer player) {
        cancelWindup(player);
        for (Fireball fireball : List.copyOf(ACTIVE.values())) {
            if (fireball.caster == player) erase(fireball);
        }
        CRATERS.removeIf(crater -> crater.owner == player);
    }

    /**
     * Sends to every player in this level within 160 blocks of the payload position; the null
     * first argument excludes nobody.
     */
    private static void send(ServerLevel level, CloverSalamanderPayload payload) {
        PacketDistributor.sendToPlayersNear(level, null, payload.position().x, payload.position().y,
            payload.position().z, 160.0, payload);
    }

    /**
     * Sends the fireball's current position, tail, direction and size, with 0 in the windup-ticks
     * slot.
     */
    private static void packet(Fireball fireball, int state) {
        send(fireball.level, new CloverSalamanderPayload(
            fireball.id, fireball.caster.getUUID(), fireball.position, fireball.tail,
            fireball.direction, fireball.size, state, 0));
    }

    /**
     * Removes the fireball without any explosion. The ACTIVE check means a second call sends no
     * second state-3 payload.
     */
    private static void erase(Fireball fireball) {
        if (ACTIVE.remove(fireball.id) == null) return;
        CloverProjectileInteractions.forget(fireball.id);
        packet(fireball, 3);
    }

    /**
     * The caster stays fixed and decides lifetime checks and payload ids, while the owner changes
     * on reflection and decides targeting, damage credit and crater ownership.
     */
    private static final class Fireball {
        final UUID id;
        final LivingEntity caster;
        final ServerLevel level;
        final float size;
        /**
         * Captured when the fireball is built and passed later to area damage, so every hit of one
         * explosion shares the budget that was current at cast time.
         */
        final CloverSpellBudget budget;
        LivingEntity owner;
        Vec3 position;
        Vec3 tail;
        Vec3 direction;
        float power;
        /**
         * Distance per tick; each reflection multiplies it, capped at 5.
         */
        float speed = 1.8F;
        double traveled;
        /**
         * Ticks lived; the tick handler erases the fireball once this goes past 120.
         */
        int age;

        Fireball(LivingEntity caster, float power, float sizeFactor) {
            this.budget = CloverSpellBudget.current();
            this.id = CloverSharedCast.spellId();
            this.caster = caster;
            this.owner = caster;
            this.level = (ServerLevel) caster.level();
            // The square root damps growth, so sizeFactor 2.25 gives 1.5 and the clamp keeps size
            // between 1 and 2.
            this.size = (float) Math.sqrt(Math.clamp(sizeFactor, 1.0F, 4.0F));
            this.power = power;
            this.direction = caster.getLookAngle().normalize();
            this.position = origin(caster);
            this.tail = position;
        }
    }

    /**
     * Excludes the current owner, dead entities, spectators, armor stands, allies of the owner and
     * entities that refuse spells from the owner.
     */
    private static boolean target(Fireball fireball, LivingEntity entity) {
        return entity != fireball.owner && entity.isAlive() && !entity.isSpectator()
            && !(entity instanceof ArmorStand)
            && !CloverBlackCrescentHandler.friendly(fireball.owner, entity)
            && CloverBlackCocoonServerHandler.canSpellHit(entity, fireball.owner.getUUID());
    }

    /**
     * Point is where the fireball stops this tick (end if nothing was hit). Hit is set by any
     * contact, and direct is set only when the nearest contact is a living entity.
     */
    private record Collision(Vec3 point, boolean hit, LivingEntity direct) {}

    /**
     * Approximates a moving sphere by inflating each collision box by 0.8 times size and clipping
     * the segment, keeping the nearest contact. A box that already contains start gives a contact
     * at start. Because entities are checked after blocks with <=, an entity tied with a block
     * wins.
     */
    private static Collision collision(Fireball fireball, Vec3 start, Vec3 end) {
        double radius = 0.8 * fireball.size;
        double bestDistance = start.distanceToSqr(end);
        Vec3 bestPoint = end;
        boolean hit = false;
        LivingEntity direct = null;
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(new Vec3(
            Math.min(start.x, end.x) - radius, Math.min(start.y, end.y) - radius,
            Math.min(start.z, end.z) - radius)), BlockPos.containing(new Vec3(
                Math.max(start.x, end.x) + radius, Math.max(start.y, end.y) + radius,
                Math.max(start.z, end.z) + radius)))) {
            // Unloaded positions are skipped rather than read.
            if (!fireball.level.hasChunkAt(position)) continue;
            BlockState state = fireball.level.getBlockState(position);
            java.util.ArrayList<AABB> boxes = new java.util.ArrayList<>(
                state.getCollisionShape(fireball.level, position).toAabbs());
            // Any fluid counts as a full cube, so the fireball stops at water or lava surfaces.
            if (!state.getFluidState().isEmpty()) boxes.add(new AABB(0, 0, 0, 1, 1, 1));
            for (AABB local : boxes) {
                AABB box = local.move(position).inflate(radius);
                Optional<Vec3> candidate = box.contains(start) ? Optional.of(start) : box.clip(start, end);
                if (candidate.isPresent() && start.distanceToSqr(candidate.get()) <= bestDistance) {
                    bestDistance = start.distanceToSqr(candidate.get());
                    bestPoint = candidate.get();
                    hit = true;
                }
            }
        }
        // The search box gets one block of margin beyond the inflation so entities whose inflated
        // boxes reach the segment are found.
        for (LivingEntity entity : fireball.level.getEntitiesOfClass(LivingEntity.class,
            new AABB(start, end).inflate(radius + 1.0), candidate -> target(fireball, candidate))) {
            AABB box = entity.getBoundingBox().inflate(radius);
            Optional<Vec3> candidate = box.contains(start) ? Optional.of(start) : box.clip(start, end);
            if (candidate.isPresent() && start.distanceToSqr(candidate.get()) <= bestDistance) {
                bestDistance = start.distanceToSqr(candidate.get());
                bestPoint = candidate.get();
                hit = true;
                direct = entity;
            }
        }
        return new Collision(bestPoint, hit, direct);
    }

    /**
     * True if a block-only ray from the blast centre reaches the eyes, the box centre or a point
     * near the feet; fluids do not block.
     */
    private static boolean exposed(Fireball fireball, LivingEntity entity) {
        for (Vec3 point : new Vec3[] { entity.getEyePosition(), entity.getBoundingBox().getCenter(),
            entity.position().add(0, 0.2, 0) }) {
            if (fireball.level.clip(new ClipContext(fireball.position, point,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fireball.owner)).getType()
                == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * The ACTIVE removal check means each fireball explodes at most once, even if several paths
     * reach here in one tick.
     */
    private static void explode(Fireball fireball, LivingEntity direct) {
        if (ACTIVE.remove(fireball.id) == null) return;
        CloverProjectileInteractions.forget(fireball.id);
        double radius = blastRadius(fireball.size);
        for (LivingEntity entity : fireball.level.getEntitiesOfClass(LivingEntity.class,
            new AABB(fireball.position, fireball.position).inflate(radius + 2), candidate -> target(fireball, candidate))) {
            AABB box = entity.getBoundingBox();
            // Clamping the centre onto the box measures from the nearest surface, so an entity
            // containing the blast centre has distance 0.
            Vec3 closest = new Vec3(Math.clamp(fireball.position.x, box.minX, box.maxX),
                Math.clamp(fireball.position.y, box.minY, box.maxY),
                Math.clamp(fireball.position.z, box.minZ, box.maxZ));
            double distance = closest.distanceTo(fireball.position);
            if (distance > radius || !exposed(fireball, entity)) continue;
            // Falls from the full amount at the centre to a quarter at the edge; with power 1,
            // radius 14 and distance 7 this is 80 × 0.625 = 50.
            float amount = BASE_DAMAGE * fireball.power * (float) (1.0 - 0.75 * distance / radius);
            // Health plus absorption before the hit, so experience reflects the damage actually
            // dealt.
            float before = entity.getHealth() + entity.getAbsorptionAmount();
            DamageSource source = new DamageSource(
                fireball.owner.damageSources().indirectMagic(fireball.owner, fireball.owner).typeHolder(),
                null,
                fireball.owner,
                fireball.position);
            // Only the entity struck directly gets the Ladros contact reaction, which can change
            // the amount, possibly to zero.
            if (entity == direct && entity instanceof LadrosEntity ladros) {
                amount = ladros.spiritContact(fireball.owner, amount, true);
            }
            // When the budget refuses the damage, the fire, knockback and experience are skipped
            // as well.
            if (amount <= 0.0F || !CloverSpellBudget.area(
                fireball.budget, entity, source, amount, "fire")) continue;
            entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), 160));
            Vec3 push = entity.getBoundingBox().getCenter().subtract(fireball.position).normalize();
            // 2.6 at the centre, down to 0 at the edge; at distance 7 of radius 14 this gives a
            // horizontal push of 1.3 and a vertical push of 0.25 + 0.364.
            double knockback = 2.6 * (1.0 - distance / radius);
            entity.push(push.x * knockback, 0.25 + knockback * 0.28, push.z * knockback);
            // Marks the velocity change so the server sends it to clients.
            entity.hurtMarked = true;
            if (fireball.owner instanceof ServerPlayer player) {
                CloverSpellProgressionData.addDamageXp(player,
                    CloverMagicData.findMagicType("spirit_fire"), 0,
                    Math.max(0.0F, before - entity.getHealth() - entity.getAbsorptionAmount()));
            }
        }
        // State-1 payload carries the blast radius in the size slot and 32 in the windup-ticks
        // slot.
        send(fireball.level, new CloverSalamanderPayload(fireball.id, fireball.caster.getUUID(),
            fireball.position, fireball.position, fireball.direction, (float) radius,
            1, 32));
        fireball.level.playSound(null, BlockPos.containing(fireball.position), SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.PLAYERS, 4.0F, 0.6F);
        fireball.level.sendParticles(ParticleTypes.FLASH, fireball.position.x, fireball.position.y,
            fireball.position.z, 1, 0, 0, 0, 0);
        CloverMagicServerHandler.sendSpellScreenShake(fireball.level, fireball.position, 48.0F,
            14, 1.1F, 0);
        // Only player-owned explosions carve terrain, centred where the fireball ended.
        if (fireball.owner instanceof ServerPlayer && CloverSpellTerrain.enabled(fireball.level)) {
            CRATERS.add(new Crater(fireball, fireball.position));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Fireball fireball : List.copyOf(ACTIVE.values())) {
            // The static maps hold fireballs from any server instance, so entries from other
            // servers are skipped.
            if (fireball.level.getServer() != event.getServer()) continue;
            // Short-circuiting means age rises only when the caster and owner checks pass. The
            // fireball is erased on its 121st counted tick.
            if (!fireball.caster.isAlive() || fireball.caster.isRemoved()
                || fireball.caster.level() != fireball.level || !fireball.owner.isAlive()
                || fireball.owner.isRemoved() || fireball.owner.level() != fireball.level
                || ++fireball.age > 120) {
                erase(fireball);
                continue;
            }
            // A held fireball neither moves nor collides this tick, but its age has already
            // increased.
            if (CloverProjectileInteractions.held(fireball.id)) continue;
            Vec3 start = fireball.position;
            // The step is shortened to the remaining range, so the last step ends exactly at
            // RANGE.
            Vec3 end = start.add(fireball.direction.scale(
                Math.min(fireball.speed, RANGE - fireball.traveled)));
            // Leaving loaded chunks or the world border removes the fireball without exploding it.
            if (!fireball.level.hasChunkAt(BlockPos.containing(end))
                || !fireball.level.getWorldBorder().isWithinBounds(BlockPos.containing(end))) {
                erase(fireball);
                continue;
            }
            Collision hit = collision(fireball, start, end);
            Vec3 point = hit.point();
            // A true result ends this fireball's step; the callbacks let the hook erase it,
            // reflect it, or just resend its state.
            if (CloverProjectileInteractions.stepLiving(fireball.level, fireball.id, fireball.owner,
                start, point, fireball.size, BASE_DAMAGE * fireball.power, () -> erase(fireball),
                (source, direction, factor, newSpeed) -> {
                    // After reflection the new owner is excluded as a target and the old one can
                    // be hit. The fireball restarts just past the return origin with a full range.
                    fireball.owner = source;
                    fireball.direction = direction.normalize();
                    fireball.power *= factor;
                    fireball.speed = Math.min(5.0F, fireball.speed * newSpeed);
                    fireball.position = CloverFullReflection.returnOrigin(start)
                        .add(fireball.direction.scale(0.15));
                    fireball.tail = fireball.position;
                    fireball.traveled = 0.0;
                    packet(fireball, 0);
                }, () -> packet(fireball, 0))) continue;
            // A silver shield contact takes the damage and sets the explosion point at the shield.
            CloverSilverShields.Contact contact = CloverSilverShields.contact(fireball.level,
                fireball.owner, start, point, Double.MAX_VALUE);
            if (contact != null) {
                CloverSilverShields.strike(contact, BASE_DAMAGE * fireball.power);
                fireball.position = contact.point();
                explode(fireball, null);
                continue;
            }
            // A non-null result is the point where a scutum caught the spell, and the blast goes
            // off there.
            Vec3 intercepted = CloverScutumServerHandler.interceptSpell(fireball.level, start, point,
                BASE_DAMAGE * fireball.power, fireball.owner);
            if (intercepted != null) {
                fireball.position = intercepted;
                explode(fireball, null);
                continue;
            }
            fireball.tail = start;
            fireball.position = point;
            fireball.traveled += start.distanceTo(point);
            // The tolerance absorbs rounding; at speed 1.8 the 31st step reaches 55.8 and the 32nd
            // step of 0.2 ends the flight.
            if (hit.hit() || fireball.traveled >= RANGE - 1.0E-5) {
                explode(fireball, hit.direct());
            } else {
                packet(fireball, 0);
            }
        }
        // At most 256 block removals per tick across all craters, so earlier craters use up the
        // budget first.
        int budget = 256;
        for (Crater crater : List.copyOf(CRATERS)) {
            if (crater.level.getServer() != event.getServer()) continue;
            // A crater is dropped when terrain is disabled, its owner is removed, or the owner is
            // in another level.
            if (!CloverSpellTerrain.enabled(crater.level) || crater.owner.isRemoved()
                || crater.owner.level() != crater.level) {
                CRATERS.remove(crater);
                continue;
            }
            // Each crater is also capped at left removals in total, even if more candidates
            // remain.
            while (budget > 0 && crater.left > 0 && crater.blocks.hasNext()) {
                BlockPos position = crater.blocks.next();
                --budget;
                --crater.left;
                CloverSpellTerrain.replace(crater.level, position, Blocks.AIR.defaultBlockState(),
                    3, crater.owner);
            }
            // Finished craters are removed, and unfinished ones continue on the next tick.
            if (crater.left <= 0 || !crater.blocks.hasNext()) CRATERS.remove(crater);
            if (budget <= 0) break;
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
            || !(event.getTarget() instanceof LivingEntity owner)) return;
        for (Fireball fireball : ACTIVE.values()) {
            if (fireball.caster == owner) {
                PacketDistributor.sendToPlayer(viewer, new CloverSalamanderPayload(
                    fireball.id, owner.getUUID(), fireball.position, fireball.tail,
                    fireball.direction, fireball.size, 0, 0));
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the static state so nothing carries over into a later server in the same JVM.
        ACTIVE.clear();
        PREPARING.clear();
        CRATERS.clear();
    }

    /**
     * Holds a precomputed, nearest-first list of blocks to clear, consumed gradually by the tick
     * handler.
     */
    private static final class Crater {
        final ServerLevel level;
        final LivingEntity owner;
        final Iterator<BlockPos> blocks;
        int left = 4096;

        Crater(Fireball fireball, Vec3 center) {
            level = fireball.level;
            owner = fireball.owner;
            // Crater radius runs from 10 to 15 as size is clamped at 1.5.
            double radius = 10.0 * Math.min(fireball.size, 1.5);
            java.util.ArrayList<BlockPos> candidates = new java.util.ArrayList<>();
            for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(center.subtract(
                radius, radius, radius)), BlockPos.containing(center.add(radius, radius, radius)))) {
                // Skips positions outside build height, in unloaded chunks, or whose block centre
                // lies outside the sphere.
                if (position.getY() < level.getMinBuildHeight() || position.getY() >= level.getMaxBuildHeight()
                    || !level.hasChunkAt(position)
                    || Vec3.atCenterOf(position).distanceToSqr(center) > radius * radius) continue;
                BlockState state = level.getBlockState(position);
                // Keeps out air, block entities, wither-immune and unbreakable blocks, and dry
                // blocks harder than 5; blocks holding fluid are kept whatever their hardness.
                if (state.isAir() || state.hasBlockEntity() || state.is(BlockTags.WITHER_IMMUNE)
                    || state.getDestroySpeed(level, position) < 0
                    || (state.getFluidState().isEmpty() && state.getDestroySpeed(level, position) > 5.0F)) continue;
                candidates.add(position.immutable());
            }
            // Nearest-first order makes a budget-limited crater grow outward from the centre.
            candidates.sort(Comparator.comparingDouble(a -> Vec3.atCenterOf(a).distanceToSqr(center)));
            blocks = candidates.iterator();
        }
    }

    /**
     * Only static members exist, so instances are blocked.
     */
    private CloverSalamanderBreath() {}
}
