package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dark magic's Black Hole and Black Moon.
 *
 * <p>Black Hole opens a hole for 200 ticks where the caster aims. Enemy spells that come within
 * five blocks of it are drawn in and swallowed, and enemies caught within that radius cannot move,
 * attack or cast (isFrozen, isMovementLocked). It deals no damage. Black Moon spreads a dome of
 * seven blocks around the caster for 500 ticks, with a hole at its centre that swallows every enemy
 * spell inside the dome; its owner inside it cannot be hit by spells and cuts with Iai Slash at
 * full strength. Spell levels add 1% size each.</p>
 *
 * <p>Both bodies are entities (BlackHoleEntity, and BlackMoonEntity for the dome) that only this
 * handler configures and moves. Their state lives in memory, so a body without state, such as one
 * reloaded after a restart, is removed on its first tick.</p>
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackHoleServerHandler {
    public static final float HOLE_RADIUS = 5.0F;
    public static final int HOLE_TICKS = 200;
    public static final float MOON_RADIUS = 7.0F;
    public static final int MOON_TICKS = 500;
    /**
     * The hidden name of the hole at a Black Moon's centre. Names are synced, so clients can tell
     * it from a plain hole (it lives 500 ticks instead of 200).
     */
    public static final String MOON_CORE_MARKER = "ixnetix:black_moon_core";
    /**
     * Player and mob holes open at the first block hit within this range along the look.
     */
    private static final double HOLE_RANGE = 20.0D;
    /**
     * Holes are looked up within this distance of an absorbed spell on the client.
     */
    private static final double NEAREST_SEARCH = 16.0D;

    /**
     * A player's Black Hole is prepared before the spell procedure spawns the hole entity; the
     * hole takes it when it joins the level. Cleared by clearSpawnContext in every case.
     */
    private record SpawnConfig(UUID owner, Vec3 center, float scale) {}

    private static final ThreadLocal<SpawnConfig> SPAWN_CONTEXT = new ThreadLocal<>();

    private static final class Field {
        final UUID owner;
        final ServerLevel level;
        final Vec3 center;
        final float scale;
        final float radius;
        final boolean moon;
        final long until;
        UUID core;
        UUID dome;

        Field(UUID owner, ServerLevel level, Vec3 center, float scale, boolean moon) {
            this.owner = owner;
            this.level = level;
            this.center = center;
            this.scale = scale;
            this.moon = moon;
            this.radius = (moon ? MOON_RADIUS : HOLE_RADIUS) * scale;
            this.until = level.getGameTime() + (moon ? MOON_TICKS : HOLE_TICKS);
        }

        boolean body(UUID entity) {
            return entity.equals(core) || entity.equals(dome);
        }

        String spell() {
            return moon ? "Black Moon" : "Black Hole";
        }
    }

    /**
     * A body of a hole that holds an enemy still. The anchor is where it was caught.
     */
    private record Lock(Field field, Vec3 anchor, ResourceKey<Level> dimension) {}

    /**
     * Touched only from server events and ticks, and cleared when the server stops.
     */
    private static final List<Field> FIELDS = new ArrayList<>();
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();

    private CloverBlackHoleServerHandler() {
    }

    /**
     * The hole opens at the first block hit within 20 blocks along the look, or at the end of that
     * ray. Its size grows 1% per Black Hole level above 1.
     */
    public static void prepareSpawn(ServerPlayer caster) {
        SPAWN_CONTEXT.set(new SpawnConfig(caster.getUUID(), aimPoint(caster),
                levelScale(caster, "Black Hole")));
    }

    public static void clearSpawnContext() {
        SPAWN_CONTEXT.remove();
    }

    public static void spawnForMob(Mob caster, Vec3 at) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        BlackHoleEntity hole = IxnetixModEntities.BLACK_HOLE.get().create(level);
        if (hole == null) return;
        Field field = open(level, caster.getUUID(), at, 1.0F, false);
        attachCore(field, hole);
        level.addFreshEntity(hole);
    }

    public static void spawnBlackMoon(ServerPlayer caster) {
        spawnBlackMoon(caster, levelScale(caster, "Black Moon"));
    }

    public static void spawnBlackMoonForMob(Mob caster) {
        spawnBlackMoon(caster, 1.0F);
    }

    private static void spawnBlackMoon(LivingEntity caster, float scale) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        BlackMoonEntity dome = IxnetixModEntities.BLACK_MOON.get().create(level);
        BlackHoleEntity core = IxnetixModEntities.BLACK_HOLE.get().create(level);
        if (dome == null || core == null) return;
        Field field = open(level, caster.getUUID(), caster.position(), scale, true);
        field.dome = dome.getUUID();
        pin(dome, field);
        core.setCustomName(Component.literal(MOON_CORE_MARKER));
        core.setCustomNameVisible(false);
        attachCore(field, core);
        level.addFreshEntity(dome);
        level.addFreshEntity(core);
        level.playSound(null, field.center.x, field.center.y, field.center.z,
                SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.4F, 0.55F);
    }

    /**
     * One hole and one moon per owner: a new one ends the owner's earlier one of the same kind.
     */
    private static Field open(ServerLevel level, UUID owner, Vec3 center, float scale, boolean moon) {
        for (Field old : List.copyOf(FIELDS)) {
            if (old.owner.equals(owner) && old.moon == moon) end(old);
        }
        Field field = new Field(owner, level, center, scale, moon);
        FIELDS.add(field);
        level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z,
                30, field.radius * 0.3D, field.radius * 0.3D, field.radius * 0.3D, 0.04D);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.3F, 0.6F);
        return field;
    }

    private static void attachCore(Field field, BlackHoleEntity core) {
        field.core = core.getUUID();
        pin(core, field);
    }

    /**
     * Re-applied every tick: the body stays at the centre, still, silent and unharmed, at the
     * field's size.
     */
    private static void pin(Mob body, Field field) {
        body.setNoAi(true);
        body.setNoGravity(true);
        body.setSilent(true);
        body.setInvulnerable(true);
        body.setInvisible(true);
        body.noPhysics = true;
        body.setDeltaMovement(Vec3.ZERO);
        body.setPos(field.center.x, field.center.y, field.center.z);
        AttributeInstance size = body.getAttribute(Attributes.SCALE);
        if (size != null && size.getBaseValue() != field.scale) size.setBaseValue(field.scale);
    }

    private static float levelScale(ServerPlayer caster, String spell) {
        return 1.0F + Math.max(0, CloverSpellProgressionData.level(caster, spell) - 1) * 0.01F;
    }

    private static Vec3 aimPoint(LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        return caster.level().clip(new ClipContext(eye, eye.add(caster.getLookAngle().scale(HOLE_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
    }

    /**
     * The hole a player's procedure spawns takes the prepared config. The context is consumed, so
     * a second hole spawned in the same cast gets none and is removed.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof BlackHoleEntity hole) || !(event.getLevel() instanceof ServerLevel level)
                || event.loadedFromDisk() || field(hole.getUUID()) != null) return;
        SpawnConfig config = SPAWN_CONTEXT.get();
        if (config == null) return;
        SPAWN_CONTEXT.remove();
        Field field = open(level, config.owner(), config.center(), config.scale(), false);
        attachCore(field, hole);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel)) return;
        if (entity instanceof BlackHoleEntity || entity instanceof BlackMoonEntity) {
            Field field = field(entity.getUUID());
            if (field == null) {
                entity.discard();
            } else {
                pin((Mob) entity, field);
            }
            return;
        }
        Lock lock = lock(entity);
        if (lock == null || !(entity instanceof LivingEntity target)) return;
        // Held as Dark Binding holds: no motion, no fall damage stored, and back to the anchor on
        // any drift.
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        target.hasImpulse = true;
        target.hurtMarked = true;
        if (target.position().distanceToSqr(lock.anchor()) > 0.0001D) {
            target.teleportTo(lock.anchor().x, lock.anchor().y, lock.anchor().z);
        }
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (Field field : List.copyOf(FIELDS)) {
            if (!FIELDS.contains(field)) continue;
            LivingEntity owner = owner(field);
            Entity core = field.core == null ? null : field.level.getEntity(field.core);
            if (owner == null || !owner.isAlive() || owner.level() != field.level || core == null
                    || field.level.getGameTime() >= field.until) {
                end(field);
                continue;
            }
            absorbSpells(field, owner);
            if (!field.moon) catchEnemies(field, owner);
            ambience(field);
        }
        LOCKS.values().removeIf(lock -> !FIELDS.contains(lock.field()));
    }

    private static LivingEntity owner(Field field) {
        Entity owner = field.level.getEntity(field.owner);
        if (owner == null) owner = field.level.getServer().getPlayerList().getPlayer(field.owner);
        return owner instanceof LivingEntity living ? living : null;
    }

    /**
     * Enemy spell bodies within the radius are drawn into the hole. Slashes and blades spiral in
     * on their own; every other spell projectile is swallowed at once. Dimension slashes, black
     * slashes and anti-magic blades are exempt.
     */
    private static void absorbSpells(Field field, LivingEntity owner) {
        ServerLevel level = field.level;
        AABB area = new AABB(field.center, field.center).inflate(field.radius + 2.0D);
        for (LightlessSlashEntity slash : level.getEntitiesOfClass(LightlessSlashEntity.class, area.inflate(4.0D),
                slash -> slash.isAlive() && !slash.isBeingAbsorbed() && !CloverProjectileInteractions.exempt(slash)
                        && inside(field, slash.visualHeadPosition())
                        && !CloverProjectileInteractions.friendly(owner, slash.ownerUuid().orElse(null)))) {
            if (slash.beginBlackHoleAbsorption(field.center))
                absorbed(field, slash.visualHeadPosition(), slash.baseDamage() * slash.damageMultiplier());
        }
        for (BlackBladeEntity blade : level.getEntitiesOfClass(BlackBladeEntity.class, area.inflate(4.0D),
                blade -> blade.isAlive() && !blade.isBeingAbsorbed() && !CloverProjectileInteractions.exempt(blade)
                        && inside(field, blade.visualHeadPosition())
                        && !CloverProjectileInteractions.friendly(owner, blade.ownerUuid().orElse(null)))) {
            if (blade.beginBlackHoleAbsorption(field.center))
                absorbed(field, blade.visualHeadPosition(), blade.baseDamage() * blade.damageMultiplier());
        }
        for (Entity spell : level.getEntities((Entity) null, area,
                candidate -> !(candidate instanceof LightlessSlashEntity) && !(candidate instanceof BlackBladeEntity)
                        && CloverProjectileInteractions.projectile(candidate)
                        && inside(field, candidate.position())
                        && !CloverProjectileInteractions.friendly(owner, CloverProjectileInteractions.owner(candidate)))) {
            Vec3 at = spell.position();
            CloverProjectileInteractions.forget(spell.getUUID());
            spell.discard();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 12, 0.24D, 0.24D, 0.24D, 0.06D);
            absorbed(field, at, 10.0F);
        }
    }

    /**
     * Enemies within the hole's radius are held where they were caught until the hole closes.
     */
    private static void catchEnemies(Field field, LivingEntity owner) {
        for (LivingEntity target : field.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(field.center, field.center).inflate(field.radius),
                target -> target != owner && target.isAlive() && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !(target instanceof Player player && player.isCreative())
                        && !CloverManaSenseServerHandler.isSpellEntity(target)
                        && !CloverBlackCrescentHandler.friendly(owner, target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, owner.getUUID())
                        && inside(field, target.getBoundingBox().getCenter()))) {
            if (LOCKS.containsKey(target.getUUID())) continue;
            LOCKS.put(target.getUUID(), new Lock(field, target.position(), field.level.dimension()));
            field.level.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                    target.getZ(), 10, 0.3D, 0.4D, 0.3D, 0.02D);
            field.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.9F, 0.5F);
        }
    }

    private static void ambience(Field field) {
        long age = field.until - field.level.getGameTime();
        if ((age & 1L) == 0L) {
            double spread = field.moon ? field.radius * 0.45D : 0.6D * field.scale;
            field.level.sendParticles(ParticleTypes.PORTAL, field.center.x, field.center.y, field.center.z,
                    field.moon ? 6 : 4, spread, spread, spread, 0.6D);
        }
        if (age % 40L == 0L) {
            field.level.playSound(null, field.center.x, field.center.y, field.center.z,
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.5F, 0.5F);
        }
    }

    private static void absorbed(Field field, Vec3 at, float damage) {
        field.level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 6, 0.15D, 0.15D, 0.15D, 0.02D);
        field.level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6F, 0.5F);
        ServerPlayer owner = field.level.getServer().getPlayerList().getPlayer(field.owner);
        // Swallowed damage is credited as defense XP, but only while the owner is online.
        if (owner != null) CloverSpellProgressionData.addDefenseXp(owner, field.spell(), Math.max(0.0F, damage));
    }

    private static boolean inside(Field field, Vec3 point) {
        return point.distanceToSqr(field.center) <= field.radius * field.radius;
    }

    private static void end(Field field) {
        if (!FIELDS.remove(field)) return;
        LOCKS.values().removeIf(lock -> lock.field() == field);
        for (UUID body : new UUID[] { field.core, field.dome }) {
            if (body == null) continue;
            Entity entity = field.level.getEntity(body);
            if (entity != null && !entity.isRemoved()) entity.discard();
        }
        field.level.sendParticles(ParticleTypes.REVERSE_PORTAL, field.center.x, field.center.y, field.center.z,
                24, field.radius * 0.2D, field.radius * 0.2D, field.radius * 0.2D, 0.05D);
    }

    private static Field field(UUID body) {
        for (Field field : FIELDS) {
            if (field.body(body)) return field;
        }
        return null;
    }

    private static Lock lock(Entity entity) {
        Lock lock = LOCKS.get(entity.getUUID());
        if (lock == null) return null;
        // A lock ends with its field, or when the held entity changes dimension or dies.
        if (!FIELDS.contains(lock.field()) || !entity.level().dimension().equals(lock.dimension())
                || !entity.isAlive()) {
            LOCKS.remove(entity.getUUID());
            return null;
        }
        return lock;
    }

    /** True while a Black Hole holds this player. */
    public static boolean isFrozen(Player player) {
        return lock(player) != null;
    }

    /** True while a Black Hole holds this entity, player or mob. */
    public static boolean isMovementLocked(Entity entity) {
        return lock(entity) != null;
    }

    /** Whether the entity is a hole or dome of a field cast by owner. */
    public static boolean isOwnedBy(Entity entity, UUID owner) {
        Field field = field(entity.getUUID());
        return field != null && owner != null && field.owner.equals(owner);
    }

    /** Whether the player stands inside a Black Moon of their own. */
    public static boolean isInsideOwnedBlackMoon(ServerPlayer player) {
        Vec3 center = player.getBoundingBox().getCenter();
        for (Field field : FIELDS) {
            if (field.moon && field.level == player.level() && field.owner.equals(player.getUUID())
                    && inside(field, center)) return true;
        }
        return false;
    }

    /**
     * Read on both sides: the hole at a Black Moon's centre carries the marker name.
     */
    public static boolean isBlackMoon(BlackHoleEntity entity) {
        Component name = entity.getCustomName();
        return name != null && MOON_CORE_MARKER.equals(name.getString());
    }

    /**
     * The hole nearest the point in the entity's level, within 16 blocks. Read on both sides, so
     * it looks at the entities rather than the server's fields.
     */
    public static Optional<BlackHoleEntity> nearestBlackHole(Entity entity, Vec3 point) {
        BlackHoleEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (BlackHoleEntity hole : entity.level().getEntitiesOfClass(BlackHoleEntity.class,
                new AABB(point, point).inflate(NEAREST_SEARCH), BlackHoleEntity::isAlive)) {
            double distance = hole.position().distanceToSqr(point);
            if (distance < best) {
                best = distance;
                nearest = hole;
            }
        }
        return Optional.ofNullable(nearest);
    }

    public static Vec3 absorbVirtualRay(ServerLevel level, UUID attacker, Vec3 from, Vec3 to, float damage) {
        return absorbVirtualRay(level, attacker, from, to, damage, false);
    }

    /**
     * A spell drawn as a path rather than an entity is swallowed by the first enemy field its
     * segment enters. Returns the point where it enters (from itself when it starts inside), or
     * null when no field takes it. Anti-magic is never swallowed.
     */
    public static Vec3 absorbVirtualRay(ServerLevel level, UUID attacker, Vec3 from, Vec3 to, float damage,
            boolean antiMagic) {
        if (antiMagic || FIELDS.isEmpty()) return null;
        Field best = null;
        Vec3 bestPoint = null;
        double bestDistance = Double.MAX_VALUE;
        for (Field field : FIELDS) {
            if (field.level != level || field.owner.equals(attacker)) continue;
            Vec3 point = entry(field, from, to);
            if (point == null) continue;
            LivingEntity owner = owner(field);
            if (owner == null || CloverProjectileInteractions.friendly(owner, attacker)) continue;
            double distance = point.distanceToSqr(from);
            if (distance < bestDistance) {
                best = field;
                bestPoint = point;
                bestDistance = distance;
            }
        }
        if (best == null) return null;
        absorbed(best, bestPoint, damage);
        return bestPoint;
    }

    /**
     * The first point of the segment inside the field's sphere, or null when it stays outside.
     */
    private static Vec3 entry(Field field, Vec3 from, Vec3 to) {
        if (inside(field, from)) return from;
        Vec3 d = to.subtract(from);
        Vec3 f = from.subtract(field.center);
        double a = d.lengthSqr();
        if (a < 1.0E-9D) return null;
        double b = 2.0D * f.dot(d);
        double c = f.lengthSqr() - field.radius * field.radius;
        double disc = b * b - 4.0D * a * c;
        if (disc < 0.0D) return null;
        double t = (-b - Math.sqrt(disc)) / (2.0D * a);
        return t >= 0.0D && t <= 1.0D ? from.add(d.scale(t)) : null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().getUUID();
        LOCKS.remove(player);
        // Logging out closes the player's holes and moons.
        for (Field field : List.copyOf(FIELDS)) {
            if (field.owner.equals(player)) end(field);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Field field = field(event.getEntity().getUUID());
        if (field != null) end(field);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        FIELDS.clear();
        LOCKS.clear();
    }
}
