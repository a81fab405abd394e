/*
 * Runs the server side of a protective sphere spell, built on an invisible, AI-less cocoon entity
 * placed around the caster or around a target the caster picked while crouching. Per-cocoon state
 * lives in the static COCOONS map, keyed by the cocoon's UUID. Each tick of a cocoon pins it to
 * its stored center, may drag it toward the owner's look point, pushes out non-admitted living
 * entities and absorbs spell entities that cross its surface. Damage aimed at the cocoon or at
 * admitted occupants is moved onto the cocoon's health; when that health would reach zero, a short
 * break phase runs and then the entity is discarded. The player tick fills SELECTED_TARGETS for
 * the "Selected" message, spawn re-picks the target from the current look, and the leave-level
 * event clears the state and finishes the deferred cooldown.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The annotation registers every static handler below on the event bus. All state is held in
 * in-memory static maps shared across server levels, so a cocoon that is reloaded without a map
 * entry is discarded on its next tick.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackCocoonServerHandler {
    /**
     * Sphere radius in blocks, used for admission, pushing, absorption and the one-radius offset
     * between entity origin and center.
     */
    public static final float RADIUS = 3.0F;
    /**
     * Base health for a level-1 player cocoon; damageCocoon also divides by it for the hit-sound
     * pitch, even for 150-health mob cocoons.
     */
    public static final float MAX_HEALTH = 100.0F;
    /**
     * Enforced twice in onEntityTick: as an absolute expiry game time in persistent data, and
     * against the entity's own tickCount.
     */
    public static final int LIFETIME_TICKS = 400;
    /**
     * beginBreak sets the custom name to this prefix followed by the cocoon's tickCount at that
     * moment, so a break starting at tick 120 gives a name ending in ":120".
     */
    public static final String BREAK_MARKER_PREFIX = "ixnetix:black_cocoon_break:";

    /**
     * Kept in entity persistent data; a missing key reads as 0, which the tick handler treats as
     * having no stored expiry.
     */
    private static final String EXPIRE_TICK_KEY = "ixnetixBlackCocoonExpireTick";
    /**
     * Marks the short visual-only cocoons from spawnNullificationFlash, which never get a
     * CocoonState.
     */
    private static final String NULLIFICATION_FLASH_KEY = "ixnetixDestroyerNullificationFlash";
    /**
     * The break phase lasts this many game ticks before the final burst and discard.
     */
    private static final int BREAK_TICKS = 14;
    private static final double TARGET_RANGE = 24.0D;
    /**
     * The transported center chases a point this far ahead of the owner's eyes, moving at most
     * TRANSPORT_SPEED blocks per tick.
     */
    private static final double TRANSPORT_DISTANCE = 5.5D;
    private static final double TRANSPORT_SPEED = 0.45D;
    /**
     * Cocoon UUID to state. Entries leave through onEntityLeave when the entity is removed, or
     * directly in removeOwnedCocoons when the entity cannot be found in the level.
     */
    private static final Map<UUID, CocoonState> COCOONS = new HashMap<>();
    /**
     * Player UUID to currently highlighted target UUID; it only drives the one-time "Selected"
     * message, because spawn picks the target again from the current look.
     */
    private static final Map<UUID, UUID> SELECTED_TARGETS = new HashMap<>();

    private CloverBlackCocoonServerHandler() {
    }

    /**
     * Player cast: replaces any earlier cocoon of this caster, sizes health by spell level and
     * records who may stay inside.
     */
    public static void spawn(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        // One cocoon per owner: earlier ones are discarded, and onEntityLeave then drops their
        // state and finishes their cooldown.
        removeOwnedCocoons(level, caster.getUUID());
        // Non-null only when the caster is crouching and looking at a valid living entity;
        // otherwise the caster becomes the occupant.
        LivingEntity selected = consumeSelectedTarget(caster);
        LivingEntity occupant = selected != null ? selected : caster;
        Vec3 center = centerOf(occupant);
        BlackCocoonEntity cocoon = IxnetixModEntities.BLACK_COCOON.get()
                .spawn(level, BlockPos.containing(center), MobSpawnType.MOB_SUMMONED);
        // The spawn call can return null, in which case nothing is recorded and no effects play.
        if (cocoon == null) {
            return;
        }

        configure(cocoon, center);
        int cocoonLevel = CloverSpellProgressionData.level(caster, "Black Cocoon");
        // Health grows 5% per level above 1: level 1 or level 0 gives 100, level 5 gives 100 × (1
        // + 4 × 0.05) = 120.
        float health = MAX_HEALTH * (1.0F + Math.max(0, cocoonLevel - 1) * 0.05F);
        if (cocoon.getAttribute(Attributes.MAX_HEALTH) != null) {
            cocoon.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        }
        cocoon.setHealth(health);
        cocoon.getPersistentData().putLong(EXPIRE_TICK_KEY, level.getGameTime() + LIFETIME_TICKS);

        // Admission is decided once, at cast time. The cube query (6 blocks per side) is narrowed
        // to the true sphere by testing each entity's bounding-box center.
        Set<UUID> admitted = new HashSet<>();
        AABB searchBox = new AABB(center, center).inflate(RADIUS);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, searchBox, CloverBlackCocoonServerHandler::isOccupantCandidate)) {
            if (inside(centerOf(living), center, RADIUS)) {
                admitted.add(living.getUUID());
            }
        }
        // The caster and the chosen occupant are admitted even when their centers fall outside,
        // e.g. a caster shielding a target 20 blocks away.
        admitted.add(caster.getUUID());
        admitted.add(occupant.getUUID());
        // The center is stored apart from the entity position, because configure places the entity
        // origin one radius lower.
        COCOONS.put(cocoon.getUUID(), new CocoonState(caster.getUUID(), center, admitted));
        spawnCreationEffects(level, center);
    }

    /**
     * Mob variant: no target selection and no level scaling, fixed 150 health, and only the caster
     * is force-admitted.
     */
    public static void spawnForMob(Mob caster) {
        // Spawning happens only on a server level; on the client this does nothing.
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        removeOwnedCocoons(level, caster.getUUID());
        Vec3 center = centerOf(caster);
        BlackCocoonEntity cocoon = IxnetixModEntities.BLACK_COCOON.get()
                .spawn(level, BlockPos.containing(center), MobSpawnType.MOB_SUMMONED);
        if (cocoon == null) {
            return;
        }
        configure(cocoon, center);
        if (cocoon.getAttribute(Attributes.MAX_HEALTH) != null) {
            cocoon.getAttribute(Attributes.MAX_HEALTH).setBaseValue(150.0D);
        }
        cocoon.setHealth(150.0F);
        cocoon.getPersistentData().putLong(EXPIRE_TICK_KEY, level.getGameTime() + LIFETIME_TICKS);

        Set<UUID> admitted = new HashSet<>();
        AABB searchBox = new AABB(center, center).inflate(RADIUS);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, searchBox, CloverBlackCocoonServerHandler::isOccupantCandidate)) {
            if (inside(centerOf(living), center, RADIUS)) {
                admitted.add(living.getUUID());
            }
        }
        admitted.add(caster.getUUID());
        COCOONS.put(cocoon.getUUID(), new CocoonState(caster.getUUID(), center, admitted));
        spawnCreationEffects(level, center);
    }

    /**
     * Visual-only cocoon: invulnerable, gone after 16 game ticks, and with no CocoonState, so it
     * never pushes, absorbs or takes redirected damage, and leaving the level finishes no
     * cooldown.
     */
    public static void spawnNullificationFlash(ServerLevel level, Vec3 center) {
        BlackCocoonEntity cocoon = IxnetixModEntities.BLACK_COCOON.get()
                .spawn(level, BlockPos.containing(center), MobSpawnType.MOB_SUMMONED);
        if (cocoon == null) {
            return;
        }
        configure(cocoon, center);
        cocoon.setInvulnerable(true);
        cocoon.getPersistentData().putBoolean(NULLIFICATION_FLASH_KEY, true);
        cocoon.getPersistentData().putLong(EXPIRE_TICK_KEY, level.getGameTime() + 16L);
    }

    /**
     * Always clears the stored selection, then raycasts again only while crouching, so the result
     * depends on the current look and not on the map value.
     */
    private static LivingEntity consumeSelectedTarget(ServerPlayer caster) {
        SELECTED_TARGETS.remove(caster.getUUID());
        if (!caster.isShiftKeyDown()) {
            return null;
        }
        return findLookTarget(caster);
    }

    /**
     * Keeps a selection only while the player crouches, has Black Cocoon selected and owns no
     * cocoon; in every other case the entry is removed each tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isShiftKeyDown() || !hasBlackCocoonSelected(player) || hasOwnedCocoon(player.getUUID())) {
            SELECTED_TARGETS.remove(player.getUUID());
            return;
        }
        LivingEntity target = findLookTarget(player);
        if (target == null) {
            SELECTED_TARGETS.remove(player.getUUID());
            return;
        }
        // put returns the previous target, which is null on the first pick, so the message is
        // shown once per new target and not on every tick.
        UUID previous = SELECTED_TARGETS.put(player.getUUID(), target.getUUID());
        if (!target.getUUID().equals(previous)) {
            player.displayClientMessage(Component.literal(target.getDisplayName().getString() + " Selected"), true);
        }
    }

    /**
     * Raycasts blocks first so entities behind a wall are not picked: with a wall 10 blocks away,
     * the entity ray ends at 10 instead of 24.
     */
    private static LivingEntity findLookTarget(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        HitResult blockHit = caster.pick(TARGET_RANGE, 1.0F, false);
        double maxDistance = blockHit.getType() == HitResult.Type.MISS
                ? TARGET_RANGE
                : Math.min(TARGET_RANGE, eye.distanceTo(blockHit.getLocation()));
        Vec3 end = eye.add(caster.getLookAngle().scale(maxDistance));
        // The search box covers the whole ray plus one block of margin, so the entity hit test
        // sees every candidate along it.
        AABB bounds = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                caster.serverLevel(),
                caster,
                eye,
                end,
                bounds,
                entity -> entity instanceof LivingEntity candidate && candidate != caster && isOccupantCandidate(candidate));
        return hit != null && hit.getEntity() instanceof LivingEntity target ? target : null;
    }

    /**
     * Linear scan over all cocoons; true when any state names this owner.
     */
    private static boolean hasOwnedCocoon(UUID ownerUuid) {
        return COCOONS.values().stream().anyMatch(state -> state.ownerUuid.equals(ownerUuid));
    }

    /**
     * UUIDs are collected first and removed afterwards, so the map is not changed while forEach is
     * still running.
     */
    private static void removeOwnedCocoons(ServerLevel level, UUID ownerUuid) {
        List<UUID> owned = new ArrayList<>();
        COCOONS.forEach((cocoonUuid, state) -> {
            if (state.ownerUuid.equals(ownerUuid)) {
                owned.add(cocoonUuid);
            }
        });
        for (UUID uuid : owned) {
            // getEntity only searches this level, so a cocoon in another dimension has its entry
            // dropped here without the cooldown callback.
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                entity.discard();
            } else {
                COCOONS.remove(uuid);
            }
        }
    }

    /**
     * Runs every tick to undo any drift, so the entity never moves except through a changed
     * state.center. It clears invulnerability, so flash callers set it again right after.
     */
    private static void configure(BlackCocoonEntity cocoon, Vec3 center) {
        cocoon.setNoAi(true);
        cocoon.setNoGravity(true);
        cocoon.setInvisible(true);
        cocoon.setInvulnerable(false);
        cocoon.setSilent(true);
        cocoon.noPhysics = true;
        cocoon.setDeltaMovement(Vec3.ZERO);
        // The entity origin sits at the bottom of the sphere, one radius below its center.
        cocoon.setPos(center.x, center.y - RADIUS, center.z);
        cocoon.refreshDimensions();
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // Only cocoon entities on a server level are handled here.
        if (!(event.getEntity() instanceof BlackCocoonEntity cocoon) || !(cocoon.level() instanceof ServerLevel level)) {
            return;
        }

        long expireTick = cocoon.getPersistentData().getLong(EXPIRE_TICK_KEY);
        if (cocoon.getPersistentData().getBoolean(NULLIFICATION_FLASH_KEY)) {
            if ((expireTick > 0L && level.getGameTime() >= expireTick)) {
                cocoon.discard();
                return;
            }
            // Flash cocoons have no state, so their center is rebuilt from the origin plus one
            // radius, which keeps them where they are.
            configure(cocoon, cocoon.position().add(0.0D, RADIUS, 0.0D));
            cocoon.setInvulnerable(true);
            return;
        }

        // Either limit ends the cocoon: the stored game-time expiry or 400 ticks of the entity's
        // own age.
        if ((expireTick > 0L && level.getGameTime() >= expireTick) || cocoon.tickCount >= LIFETIME_TICKS) {
            cocoon.discard();
            return;
        }
        CocoonState state = COCOONS.get(cocoon.getUUID());
        // A cocoon without state, for example after a server restart cleared the map, is removed.
        if (state == null) {
            cocoon.discard();
            return;
        }
        Entity owner = level.getEntity(state.ownerUuid);
        // The cocoon only lives while its owner is loaded in the same level and alive.
        if (owner == null || !owner.isAlive()) {
            cocoon.discard();
            return;
        }

        configure(cocoon, state.center);
        // While breaking, the cocoon does not move, push or absorb; it only plays the break
        // effects until breakUntil.
        if (state.breaking) {
            tickBreaking(level, cocoon, state);
            return;
        }
        // Movement is armed once shift has been released after casting; holding
        // shift again from outside the shell drags it toward the owner's look point.
        if (!owner.isShiftKeyDown()) {
            state.movementArmed = true;
        }
        // Only players can transport; a mob owner never passes the ServerPlayer check.
        if (!inside(centerOf(owner), state.center, RADIUS)
                && state.movementArmed
                && owner instanceof ServerPlayer player
                && player.isShiftKeyDown()
                && hasBlackCocoonSelected(player)) {
            transport(level, cocoon, state, player);
        }
        // Pushing runs before absorption, and absorption may start the break phase partway
        // through.
        pushOutsiders(level, cocoon, state);
        absorbIncomingSpells(level, cocoon, state);
    }

    private static boolean hasBlackCocoonSelected(ServerPlayer owner) {
        return CloverMagicServerHandler.isSpellSelected(owner, "Black Cocoon");
    }

    /**
     * Example: eye at (0,64,0) looking along +x gives the point (5.5,64,0); from a center at
     * (0,64,0), the 5.5-block delta is clamped to 0.45, so the center moves to (0.45,64,0).
     */
    private static void transport(ServerLevel level, BlackCocoonEntity cocoon, CocoonState state, ServerPlayer owner) {
        Vec3 look = owner.getLookAngle();
        // A zero look vector cannot be normalized, so that tick is skipped.
        if (look.lengthSqr() < 1.0e-6D) {
            return;
        }

        Vec3 desired = owner.getEyePosition().add(look.normalize().scale(TRANSPORT_DISTANCE));
        Vec3 delta = desired.subtract(state.center);
        if (delta.lengthSqr() > TRANSPORT_SPEED * TRANSPORT_SPEED) {
            delta = delta.normalize().scale(TRANSPORT_SPEED);
        }
        // Once the center has reached the desired point, it is not set again.
        if (delta.lengthSqr() < 1.0e-6D) {
            return;
        }

        Vec3 previousCenter = state.center;
        state.center = previousCenter.add(delta);
        configure(cocoon, state.center);
    }

    private static void pushOutsiders(ServerLevel level, BlackCocoonEntity cocoon, CocoonState state) {
        // The box is one block wider than the sphere; the filter then keeps only non-admitted
        // candidates whose centers lie inside the sphere.
        AABB pushBox = new AABB(state.center, state.center).inflate(RADIUS + 1.0D);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, pushBox,
                candidate -> candidate != cocoon && isOccupantCandidate(candidate)
                        && !state.admitted.contains(candidate.getUUID())
                        && inside(centerOf(candidate), state.center, RADIUS))) {
            ejectOutsider(living, state.center);
        }
    }

    /**
     * Moves the entity to just outside the shell along the horizontal line from the center, at the
     * sphere center's height, and removes any velocity still pointing inward.
     */
    private static void ejectOutsider(LivingEntity living, Vec3 center) {
        Vec3 living_center = centerOf(living);
        Vec3 outward = living_center.subtract(center).multiply(1.0D, 0.0D, 1.0D);
        // An entity directly above or below the center has no horizontal direction, so it is
        // pushed along +x.
        if (outward.lengthSqr() < 1.0e-5D) {
            outward = new Vec3(1.0D, 0.0D, 0.0D);
        }
        outward = outward.normalize();

        // Example: a player 0.6 wide gets max(0.35, 0.3) = 0.35, so their center lands 3.0 + 0.35
        // + 0.12 = 3.47 blocks out.
        double footprint = Math.max(0.35D, living.getBbWidth() * 0.5D);
        Vec3 safeCenter = center.add(outward.scale(RADIUS + footprint + 0.12D));
        living.teleportTo(safeCenter.x, safeCenter.y - living.getBbHeight() * 0.5D, safeCenter.z);

        Vec3 velocity = living.getDeltaMovement();
        double inwardSpeed = velocity.dot(outward);
        // Only the inward component is removed, so outward or sideways motion is kept.
        if (inwardSpeed < 0.0D) {
            living.setDeltaMovement(velocity.subtract(outward.scale(inwardSpeed)));
        }
        // Flags the entity so the server sends its new velocity to clients.
        living.hurtMarked = true;
    }

    /**
     * Living entities that count as occupants or outsiders: alive, not spectators, and not armor
     * stands or this mod's living spell entities.
     */
    private static boolean isOccupantCandidate(LivingEntity living) {
        return living.isAlive()
                && !living.isSpectator()
                && !(living instanceof ArmorStand)
                && !(living instanceof BlackCocoonEntity)
                && !(living instanceof BlackHoleEntity)
                && !(living instanceof BlackMoonEntity)
                && !(living instanceof BlackBladeEntity)
                && !(living instanceof LightlessSlashEntity)
                && !(living instanceof DimensionSlashEntity)
                && !(living instanceof DeathThrustEntity);
    }

    /**
     * Each spell type gets its own query margin around the sphere and a movement segment from last
     * tick's head to the current head. Loops stop as soon as the cocoon is no longer alive.
     */
    private static void absorbIncomingSpells(ServerLevel level, BlackCocoonEntity cocoon, CocoonState state) {
        AABB core = new AABB(state.center, state.center).inflate(RADIUS);
        // Projectiles use their previous-tick position as the segment start and are charged a flat
        // 10 damage; with no owner, the source is null.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, core.inflate(16.0D),
                candidate -> crossesBoundary(new Vec3(candidate.xo, candidate.yo, candidate.zo), candidate.position(), state.center))) {
            absorb(level, cocoon, state, projectile, projectile.position(), 10.0F,
                    projectile.getOwner() == null ? null : projectile.getOwner().getUUID());
            if (!cocoon.isAlive()) {
                return;
            }
        }
        // A blade's previous head is estimated as its current head minus one tick of travel
        // (direction × speed).
        for (BlackBladeEntity blade : level.getEntitiesOfClass(BlackBladeEntity.class, core.inflate(15.0D),
                candidate -> {
                    Vec3 head = candidate.visualHeadPosition();
                    return crossesBoundary(head.subtract(candidate.direction().scale(candidate.speed())), head, state.center);
                })) {
            absorb(level, cocoon, state, blade, blade.visualHeadPosition(),
                    blade.baseDamage() * blade.damageMultiplier(), blade.ownerUuid().orElse(null));
            if (!cocoon.isAlive()) {
                return;
            }
        }
        for (LightlessSlashEntity slash : level.getEntitiesOfClass(LightlessSlashEntity.class, core.inflate(48.0D),
                candidate -> {
                    Vec3 head = candidate.visualHeadPosition();
                    return crossesBoundary(head.subtract(candidate.direction().scale(candidate.speed())), head, state.center);
                })) {
            // Storm slashes are charged 15 base instead of 10, before the multiplier.
            float baseDamage = slash.isStormSlash() ? 15.0F : 10.0F;
            absorb(level, cocoon, state, slash, slash.visualHeadPosition(),
                    baseDamage * slash.damageMultiplier(), slash.ownerUuid().orElse(null));
            if (!cocoon.isAlive()) {
                return;
            }
        }
        // This slash's head is its origin plus direction × traveled distance, worked out the same
        // way in the filter and for the impact point.
        for (DimensionSlashEntity slash : level.getEntitiesOfClass(DimensionSlashEntity.class, core.inflate(150.0D),
                candidate -> {
                    Vec3 head = candidate.visualOrigin(0.0F)
                            .add(candidate.direction().scale(candidate.traveledDistance()));
                    return crossesBoundary(head.subtract(candidate.direction().scale(candidate.speed())), head, state.center);
                })) {
            Vec3 head = slash.visualOrigin(0.0F)
                    .add(slash.direction().scale(slash.traveledDistance()));
            absorb(level, cocoon, state, slash, head,
                    slash.baseDamage() * slash.damageMultiplier(), slash.ownerUuid().orElse(null));
            if (!cocoon.isAlive()) {
                return;
            }
        }
        // Death thrusts are charged 100 × their multiplier.
        for (DeathThrustEntity thrust : level.getEntitiesOfClass(DeathThrustEntity.class, core.inflate(20.0D),
                candidate -> {
                    Vec3 head = candidate.visualOrigin(0.0F)
                            .add(candidate.direction().scale(candidate.traveledDistance()));
                    return crossesBoundary(head.subtract(candidate.direction().scale(candidate.speed())), head, state.center);
                })) {
            Vec3 head = thrust.visualOrigin(0.0F)
                    .add(thrust.direction().scale(thrust.traveledDistance()));
            absorb(level, cocoon, state, thrust, head,
                    100.0F * thrust.damageMultiplier(), thrust.ownerUuid().orElse(null));
            if (!cocoon.isAlive()) {
                return;
            }
        }
    }

    /**
     * Dead spells, a cocoon that is breaking, and the owner's own spells pass through untouched.
     * Otherwise the spell is discarded and the owner gains defense XP.
     */
    private static void absorb(ServerLevel level, BlackCocoonEntity cocoon, CocoonState state,
                               Entity spell, Vec3 impact, float damage, UUID sourceUuid) {
        if (!spell.isAlive() || state.breaking || state.ownerUuid.equals(sourceUuid)) {
            return;
        }
        spell.discard();
        // Only an online player owner gains defense XP; mob-owned cocoons grant none.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerUuid);
        if (owner != null) {
            CloverSpellProgressionData.addDefenseXp(owner, "Black Cocoon", damage);
        }
        level.sendParticles(ParticleTypes.SQUID_INK, impact.x, impact.y, impact.z,
                12, 0.22D, 0.22D, 0.22D, 0.035D);
        level.sendParticles(ParticleTypes.ASH, impact.x, impact.y, impact.z,
                10, 0.28D, 0.28D, 0.28D, 0.025D);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 0.58F);
        // If onIncomingDamage already charged this source for about the same amount within the
        // last two ticks, that pending hit is used up instead of charging the cocoon a second
        // time.
        if (!consumePendingHit(state, sourceUuid, damage, level.getGameTime())) {
            damageCocoon(level, cocoon, damage);
        }
    }

    /**
     * Runs for every living entity that takes damage. Hits on a tracked cocoon are always canceled
     * and turned into cocoon damage; hits on admitted occupants inside a cocoon may be moved onto
     * that cocoon.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        revokeAdmissionAfterAttackingOwner(level, event);
        if (event.getEntity() instanceof BlackCocoonEntity cocoon) {
            CocoonState state = COCOONS.get(cocoon.getUUID());
            if (state == null) {
                // Untracked cocoons, such as nullification flashes, keep normal damage handling.
                return;
            }
            event.setCanceled(true);
            // The vanilla hit is already canceled, so a breaking cocoon or the owner's own spell
            // leaves health unchanged.
            if (state.breaking || isOwnersSpell(event.getSource(), state.ownerUuid)) {
                return;
            }
            damageCocoon(level, cocoon, event.getAmount());
            return;
        }

        LivingEntity occupant = event.getEntity();
        for (Map.Entry<UUID, CocoonState> entry : new ArrayList<>(COCOONS.entrySet())) {
            CocoonState state = entry.getValue();
            // A cocoon only shields entities that are admitted, still inside, while it is not
            // breaking, and not against its owner's spells.
            if (!state.admitted.contains(occupant.getUUID())
                    || state.breaking
                    || !inside(centerOf(occupant), state.center, RADIUS)
                    || isOwnersSpell(event.getSource(), state.ownerUuid)) {
                continue;
            }
            // The causing entity is preferred; the direct entity is the fallback.
            Entity attacker = event.getSource().getEntity();
            if (attacker == null) {
                attacker = event.getSource().getDirectEntity();
            }
            // Attackers already inside the shell, and non-spell damage without an
            // attacker, are not blocked by this cocoon.
            if (attacker != null && inside(centerOf(attacker), state.center, RADIUS)) {
                continue;
            }
            if (attacker == null && !isSpellLikeDamage(event.getSource())) {
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            // The first live cocoon that qualifies takes the whole hit, and the loop ends there.
            if (entity instanceof BlackCocoonEntity cocoon && cocoon.isAlive()) {
                event.setCanceled(true);
                UUID sourceUuid = attacker == null ? null : attacker.getUUID();
                // Recorded so absorb, on this tick or within the next two, does not charge the
                // same spell again.
                state.pendingHits.add(new PendingHit(sourceUuid, event.getAmount(), level.getGameTime() + 2L));
                damageCocoon(level, cocoon, event.getAmount());
                return;
            }
        }
    }

    /**
     * An admitted entity that attacks a cocoon's owner loses admission, is ejected if inside, and
     * gets a smoke puff; self-damage and non-living attackers are ignored.
     */
    private static void revokeAdmissionAfterAttackingOwner(ServerLevel level, LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        if (attacker == null) {
            attacker = event.getSource().getDirectEntity();
        }
        if (!(attacker instanceof LivingEntity living) || attacker == event.getEntity()) {
            return;
        }
        UUID attackedUuid = event.getEntity().getUUID();
        for (Map.Entry<UUID, CocoonState> entry : COCOONS.entrySet()) {
            CocoonState state = entry.getValue();
            // remove returns false when the attacker was not admitted, so only admitted attackers
            // of the owner pass.
            if (!state.ownerUuid.equals(attackedUuid) || !state.admitted.remove(attacker.getUUID())) {
                continue;
            }
            if (inside(centerOf(living), state.center, RADIUS)) {
                ejectOutsider(living, state.center);
            }
            Entity cocoon = level.getEntity(entry.getKey());
            if (cocoon != null) {
                level.sendParticles(ParticleTypes.SMOKE, attacker.getX(),
                        attacker.getY() + attacker.getBbHeight() * 0.5D, attacker.getZ(),
                        12, 0.25D, 0.35D, 0.25D, 0.025D);
            }
            // Only the first matching cocoon is handled.
            break;
        }
    }

    /**
     * Projectile, explosion, magic, indirect magic, dragon breath and wither damage count as
     * spell-like for blocking and owner checks.
     */
    private static boolean isSpellLikeDamage(DamageSource source) {
        return source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH)
                || source.is(DamageTypes.WITHER);
    }

    /**
     * Checks the direct entity, then a distinct causing entity, for a spell owned by this UUID.
     */
    private static boolean isOwnersSpell(DamageSource source, UUID ownerUuid) {
        Entity direct = source.getDirectEntity();
        if (isOwnedSpellEntity(direct, ownerUuid)) {
            return true;
        }
        Entity causing = source.getEntity();
        if (causing != direct && isOwnedSpellEntity(causing, ownerUuid)) {
            return true;
        }
        // Spell-like damage caused directly by the owner also counts as the owner's spell.
        return isSpellLikeDamage(source) && causing != null && ownerUuid.equals(causing.getUUID());
    }

    /**
     * Each spell type is checked by its own owner accessor; an absent or null owner never matches,
     * and black holes and moons use their handler's ownership test.
     */
    private static boolean isOwnedSpellEntity(Entity entity, UUID ownerUuid) {
        if (entity instanceof Projectile projectile) {
            return projectile.getOwner() != null && ownerUuid.equals(projectile.getOwner().getUUID());
        }
        if (entity instanceof BlackBladeEntity blade) {
            return blade.ownerUuid().map(ownerUuid::equals).orElse(false);
        }
        if (entity instanceof LightlessSlashEntity slash) {
            return slash.ownerUuid().map(ownerUuid::equals).orElse(false);
        }
        if (entity instanceof DimensionSlashEntity slash) {
            return slash.ownerUuid().map(ownerUuid::equals).orElse(false);
        }
        if (entity instanceof DeathThrustEntity thrust) {
            return thrust.ownerUuid().map(ownerUuid::equals).orElse(false);
        }
        if (entity instanceof BlackHoleEntity || entity instanceof BlackMoonEntity) {
            return CloverBlackHoleServerHandler.isOwnedBy(entity, ownerUuid);
        }
        return false;
    }

    /**
     * Drops entries past expiry (kept through expiresAt itself), then removes one entry with the
     * same source (null matches null) and an amount within 0.25. Example: pending 10.0 matches
     * 10.2 but not 10.5.
     */
    private static boolean consumePendingHit(CocoonState state, UUID sourceUuid, float amount, long gameTime) {
        state.pendingHits.removeIf(hit -> hit.expiresAt < gameTime);
        for (int i = 0; i < state.pendingHits.size(); i++) {
            PendingHit hit = state.pendingHits.get(i);
            boolean sameSource = hit.sourceUuid == null ? sourceUuid == null : hit.sourceUuid.equals(sourceUuid);
            if (sameSource && Math.abs(hit.amount - amount) <= 0.25F) {
                state.pendingHits.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Health is floored at 1 so the entity never dies through vanilla death; crossing zero starts
     * the break instead. Example: 30 health hit for 45 gives -15, so health is set to 1 and
     * breaking begins.
     */
    private static void damageCocoon(ServerLevel level, BlackCocoonEntity cocoon, float amount) {
        if (amount <= 0.0F || !cocoon.isAlive()) {
            return;
        }
        CocoonState state = COCOONS.get(cocoon.getUUID());
        if (state == null || state.breaking) {
            return;
        }
        float newHealth = cocoon.getHealth() - amount;
        cocoon.setHealth(Math.max(1.0F, newHealth));
        // The particle count is ceil(amount × 0.3) clamped to 2..18, so a 45-damage hit gives 14
        // particles.
        level.sendParticles(ParticleTypes.ASH, state.center.x, state.center.y, state.center.z,
                Mth.clamp(Mth.ceil(amount * 0.3F), 2, 18), RADIUS * 0.55D, RADIUS * 0.55D, RADIUS * 0.55D, 0.025D);
        if (newHealth <= 0.0F) {
            beginBreak(level, cocoon, state);
        } else {
            // Pitch goes from 0.55 toward 0.9 at 100 health; a 150-health mob cocoon gets 1.075.
            level.playSound(null, state.center.x, state.center.y, state.center.z,
                    SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.75F,
                    0.55F + (cocoon.getHealth() / MAX_HEALTH) * 0.35F);
        }
    }

    /**
     * Sets breaking, which blocks further damage and absorption, and schedules the end BREAK_TICKS
     * later.
     */
    private static void beginBreak(ServerLevel level, BlackCocoonEntity cocoon, CocoonState state) {
        state.breaking = true;
        state.breakUntil = level.getGameTime() + BREAK_TICKS;
        cocoon.setCustomName(Component.literal(BREAK_MARKER_PREFIX + cocoon.tickCount));
        cocoon.setCustomNameVisible(false);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.72F);
    }

    /**
     * On even ticks, a random point is picked on the sphere surface from yaw and pitch angles; at
     * breakUntil the final burst plays and the discard leads to onEntityLeave cleanup.
     */
    private static void tickBreaking(ServerLevel level, BlackCocoonEntity cocoon, CocoonState state) {
        if ((cocoon.tickCount & 1) == 0) {
            double yaw = cocoon.getRandom().nextDouble() * (float) (Math.PI * 2.0D);
            double pitch = (cocoon.getRandom().nextDouble() - 0.5D) * Math.PI;
            double radial = Math.cos(pitch) * RADIUS;
            Vec3 point = state.center.add(Math.cos(yaw) * radial, Math.sin(pitch) * RADIUS, Math.sin(yaw) * radial);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.TINTED_GLASS.defaultBlockState()),
                    point.x, point.y, point.z, 5, 0.12D, 0.12D, 0.12D, 0.08D);
        }
        if (level.getGameTime() < state.breakUntil) {
            return;
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.TINTED_GLASS.defaultBlockState()),
                state.center.x, state.center.y, state.center.z, 90, RADIUS * 0.82D, RADIUS * 0.82D, RADIUS * 0.82D, 0.18D);
        level.sendParticles(ParticleTypes.POOF, state.center.x, state.center.y, state.center.z,
                28, RADIUS * 0.72D, RADIUS * 0.72D, RADIUS * 0.72D, 0.1D);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.6F, 0.5F);
        cocoon.discard();
    }

    /**
     * False for untracked cocoons, including flashes.
     */
    public static boolean isOwnedBy(BlackCocoonEntity cocoon, UUID ownerUuid) {
        CocoonState state = COCOONS.get(cocoon.getUUID());
        return state != null && state.ownerUuid.equals(ownerUuid);
    }

    /**
     * First refuses hits that the social check blocks. After that, a cocoon cannot be hit by its
     * own owner's spells; a null owner skips both checks and may hit.
     */
    public static boolean canSpellHit(LivingEntity target, UUID spellOwnerUuid) {
        if (spellOwnerUuid != null
                && target.level() instanceof ServerLevel level
                && CloverSocialServer.blocked(level.getEntity(spellOwnerUuid), target)) {
            return false;
        }
        return !(target instanceof BlackCocoonEntity cocoon)
                || spellOwnerUuid == null
                || !isOwnedBy(cocoon, spellOwnerUuid);
    }

    /**
     * Samples the segment every 0.25 blocks (1 to 64 steps, both ends included): a 5-block segment
     * gives 20 steps, while a 30-block one is capped at 64 steps of about 0.47.
     */
    private static boolean crossesBoundary(Vec3 start, Vec3 end, Vec3 center) {
        if (inside(start, center, RADIUS - 0.12D)) {
            // Spells that started inside the shell are not absorbed.
            return false;
        }
        double length = start.distanceTo(end);
        int samples = Mth.clamp(Mth.ceil(length / 0.25D), 1, 64);
        for (int i = 0; i <= samples; i++) {
            Vec3 sample = start.lerp(end, i / (double) samples);
            if (inside(sample, center, RADIUS)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inside(Vec3 point, Vec3 center, double radius) {
        // Squared distances avoid a square root; points exactly on the radius count as inside.
        return point.distanceToSqr(center) <= radius * radius;
    }

    private static Vec3 centerOf(Entity entity) {
        return entity.getBoundingBox().getCenter();
    }

    private static void spawnCreationEffects(ServerLevel level, Vec3 center) {
        level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z,
                38, RADIUS * 0.7D, RADIUS * 0.7D, RADIUS * 0.7D, 0.04D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                30, RADIUS * 0.65D, RADIUS * 0.65D, RADIUS * 0.65D, 0.06D);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.1F, 0.42F);
    }

    /**
     * Fires for any removal, including discard and chunk unload, and drops the state; only cocoons
     * that had state finish the owner's deferred cooldown.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof BlackCocoonEntity cocoon)) {
            return;
        }
        CocoonState state = COCOONS.remove(cocoon.getUUID());
        if (state != null) {
            CloverMagicServerHandler.finishDeferredSpellCooldown(level, state.ownerUuid, "Black Cocoon");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the selection and removes the owner's cocoons in the level the player is in when
        // logging out.
        if (event.getEntity() instanceof ServerPlayer player) {
            SELECTED_TARGETS.remove(player.getUUID());
            removeOwnedCocoons(player.serverLevel(), player.getUUID());
        }
    }

    /**
     * Mutable per-cocoon state; center is changed by transport, and admitted only ever shrinks
     * after spawn.
     */
    private static final class CocoonState {
        private final UUID ownerUuid;
        private Vec3 center;
        private final Set<UUID> admitted;
        /**
         * Hits moved from occupants onto the cocoon by onIncomingDamage, kept so absorb does not
         * charge them twice.
         */
        private final List<PendingHit> pendingHits = new ArrayList<>();
        /**
         * Starts false, so a cocoon cast while crouching cannot be dragged until the owner stops
         * crouching.
         */
        private boolean movementArmed;
        private boolean breaking;
        private long breakUntil;

        private CocoonState(UUID ownerUuid, Vec3 center, Set<UUID> admitted) {
            this.ownerUuid = ownerUuid;
            this.center = center;
            // The admitted set is copied, so the set built in spawn is not shared with the state.
            this.admitted = new HashSet<>(admitted);
        }
    }

    /**
     * One redirected hit: its source (or null), its amount, and the last game tick at which absorb
     * may match it.
     */
    private record PendingHit(UUID sourceUuid, float amount, long expiresAt) {
    }
}
