/*
 * Keeps one spatial defense field per owner, either a shield or a zone barrier, in a static map
 * keyed by UUID, and uses it to block magic aimed at or near that owner. cast registers a field
 * and sends its visual. The entity-tick hook tests each spell entity's path for this tick against
 * every field, and the damage hook cancels magical damage to targets inside a field. Each block
 * costs the owner mana. The server tick expires fields, charges upkeep every 20 owner ticks and
 * resends visuals every 2 ticks, and end removes a field and tells clients to drop its visual.
 */
package net.ixnetix.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.CrystalMarchEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.HarpeEntity;
import net.ixnetix.entity.JackSpadeRaidEntity;
import net.ixnetix.entity.LaevateinnEntity;
import net.ixnetix.entity.LangrisSpadeRaidEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpatialDefense {
    /**
     * Shield radius only; zone fields use 4.0 through radius(), but crosses always tests against
     * this value.
     */
    public static final double RADIUS = 4.5D;
    /**
     * Shield lifetime in game ticks; zone fields last 600 instead.
     */
    public static final int DURATION_TICKS = 160;

    /**
     * Loops over this map iterate a List.copyOf snapshot because end() removes entries mid-loop.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    public static boolean matches(int magic, int spell) {
        return "spatial_langris".equals(CloverMagicData.magicId(magic)) && spell == 3;
    }
    public static boolean zoneSpell(int magic, int spell) {
        return "spatial_langris".equals(CloverMagicData.magicId(magic)) && spell == 5;
    }
    public static boolean sameActive(ServerPlayer p, boolean zone) {
        Field f = FIELDS.get(p.getUUID()); return f != null && f.zone == zone;
    }
    public static boolean active(LivingEntity p) { return FIELDS.containsKey(p.getUUID()); }
    public static void cast(ServerPlayer p) { cast(p, false); }
    /**
     * Ending first sends the removal packet for any previous field, so a recast replaces it rather
     * than stacking. For example, a shield cast at game time 1000 lasts until 1160.
     */
    public static void cast(LivingEntity p, boolean zone) {
        end(p);
        FIELDS.put(p.getUUID(), new Field(p, (ServerLevel) p.level(),
                p.level().getGameTime() + (zone ? 600 : DURATION_TICKS), zone)); send(p, zone ? 12 : 8);
    }
    private static boolean zoneActive(LivingEntity p) {
        return p instanceof ServerPlayer player
                ? CloverSkillCooldownServerHandler.isManaZoneActive(player)
                : p instanceof LangrisSpadeRaidEntity langris && langris.manaZoneActive();
    }

    /**
     * Only players and Langris entities can pay; any other owner gets false, so its field ends at
     * the first upkeep or block.
     */
    private static boolean drain(LivingEntity p, int amount, String name) {
        return p instanceof ServerPlayer player
                ? CloverMagicServerHandler.trySpendManaDrain(player,amount,name)
                : p instanceof LangrisSpadeRaidEntity langris && langris.payForField(amount);
    }
    private static double radius(Field f) { return f.zone ? 4.0D : RADIUS; }
    private static String name(Field f) { return f.zone ? "Spatial Barrier" : "Automatic Spatial Defense"; }
    public static void end(LivingEntity p) { if (FIELDS.remove(p.getUUID()) != null) send(p, -1); }
    /**
     * A name-based UUID built from the owner's UUID gives the same id on every send, so updates
     * and the -1 removal all address one client visual.
     */
    private static UUID visualId(LivingEntity p) {
        return UUID.nameUUIDFromBytes((p.getUUID() + ":spatial_defense")
                .getBytes(StandardCharsets.UTF_8));
    }
    private static Vec3 center(LivingEntity p) { return p.getBoundingBox().getCenter(); }
    // kind 8 = shield, 12 = zone barrier, -1 = remove visual
    private static void send(LivingEntity p, int kind) {
        // For -1 the field was already removed, so f is null and only the center is sent.
        Vec3 at = center(p);
        Field f = FIELDS.get(p.getUUID());
        Vec3 offset = Vec3.ZERO;
        // A shield with no recent hit sits ahead of the owner's yaw at 3.9 blocks out and 0.6 up;
        // after a hit it sits 4.5 blocks along the stored direction.
        if (kind == 8 && f != null)
            offset = f.direction == null
                    ? Vec3.directionFromRotation(0.0F,p.getYRot()).scale(RADIUS-0.6D).add(0.0D,0.6D,0.0D)
                    : f.direction.scale(RADIUS);
        PacketDistributor.sendToPlayersNear((ServerLevel) p.level(), null,
                at.x, at.y, at.z, 128.0D, new CloverFinralGatePayload(
                visualId(p), kind,
                kind == 8 ? offset : at,
                p.getYRot(), 20, p.getId()), new CustomPacketPayload[0]);
    }
    /**
     * Zones have no facing, so they keep no direction. A near-zero offset (squared length under
     * 0.001) falls back to the look vector. The time is recorded so tick() keeps the facing for 10
     * ticks.
     */
    private static void moveShield(Field f, Vec3 from) {
        if (f.zone) return;
        Vec3 direction = from.subtract(center(f.owner));
        f.direction = direction.lengthSqr() < 1.0E-3D ? f.owner.getLookAngle()
                : direction.normalize();
        f.lastIntercept = f.level.getGameTime(); send(f.owner, 8);
    }

    /**
     * True when the segment passes within 4.5 blocks of the center, i.e. a squared distance of at
     * most 20.25.
     */
    static boolean crosses(Vec3 center, Vec3 from, Vec3 to) {
        return CloverSpatialErasure.distanceSquared(center,from,to) <= RADIUS * RADIUS;
    }
    /**
     * Only paths that start on or outside the sphere count, so spells cast from inside a zone
     * (radius 4, squared 16) pass through.
     */
    static boolean crossesBoundary(Vec3 center, Vec3 from, Vec3 to, double radius) {
        return from.distanceToSqr(center) >= radius * radius
                && CloverSpatialErasure.distanceSquared(center,from,to) <= radius * radius;
    }

    /**
     * The first qualifying field handles the hit and returns true. Spatial attacks cost the
     * defender no mana, but they clash and then end the field.
     */
    public static boolean intercept(ServerLevel level, UUID owner,
                                    Vec3 from, Vec3 to, Runnable erase,
                                    boolean spatial) {
        for (Field field : List.copyOf(FIELDS.values())) {
            LivingEntity p = field.owner;
            if (field.level != level || !p.isAlive() || p.level() != level
                    || level.getGameTime() >= field.until
                    || CloverProjectileInteractions.friendly(p,owner)
                    || CloverSpatialErasure.brothersCooperating(p,owner)) continue;
            // The owner is looked up as a loaded entity first, then as an online player, so an
            // attacker found neither way is still null.
            Entity attacker = owner == null ? null : level.getEntity(owner);
            if (attacker == null && owner != null)
                attacker = level.getServer().getPlayerList().getPlayer(owner);
            if (bypasses(attacker,null)) continue;
            double radius = radius(field);
            if (field.zone && !zoneActive(p)) { end(p); continue; }
            if (!(field.zone ? crossesBoundary(center(p),from,to,radius) : crosses(center(p),from,to))) continue;
            // Each block costs 20 mana for a zone and 15 for a shield; if the owner can't pay, the
            // field ends and the next one is tried.
            if (!spatial && !drain(p,field.zone ? 20 : 15,name(field))) { end(p); continue; }
            learnSpatial(attacker);
            erase.run();
            Vec3 offset = from.subtract(center(p));
            // The effect is placed on the field's surface facing the incoming path.
            Vec3 at = center(p).add(offset.lengthSqr() < 1.0E-3D
                    ? p.getLookAngle().scale(radius) : offset.normalize().scale(radius));
            moveShield(field, from);
            if(spatial)CloverSpatialErasure.clash(level,at);
            else CloverSpatialErasure.burst(level,at);
            if(spatial)end(p);
            return true;
        }
        return false;
    }
    /**
     * Death thrusts, exempt spells and anti-magic spells or owners always pass, as do
     * adaptation-enabled players with spatial progress at 100 or more and adapted Jack entities.
     */
    public static boolean bypasses(Entity owner, Entity spell) {
        if (spell != null && (spell instanceof DeathThrustEntity
                || CloverProjectileInteractions.exempt(spell)
                || "anti_magic".equals(CloverSlashAdaptation.attribute(spell)))) return true;
        if ("anti_magic".equals(CloverSlashAdaptation.attribute(owner))) return true;
        if (owner instanceof ServerPlayer p
                && CloverSlashAdaptation.enabled(p)
                && CloverSlashAdaptation.progress(p,"spatial")>=100.0D) return true;
        return owner instanceof JackSpadeRaidEntity jack && jack.adaptedToSpatial();
    }
    /**
     * Each blocked hit adds 10 spatial adaptation progress to an adaptation-enabled player, so
     * repeated blocks build toward the bypass threshold.
     */
    private static void learnSpatial(Entity owner) {
        if (owner instanceof ServerPlayer p && CloverSlashAdaptation.enabled(p))
            CloverSlashAdaptation.learn(p,"spatial",10.0D);
    }
    public static boolean spellEntity(Entity e) {
        return CloverProjectileInteractions.projectile(e)
                || e instanceof HarpeEntity || e instanceof LaevateinnEntity
                || e instanceof CrystalMarchEntity;
    }

    /**
     * Tests the segment from the previous position (or the current one on the first tick) to where
     * the velocity will carry the entity this tick. On a hit the entity is discarded and its tick
     * canceled.
     */
    @SubscribeEvent(priority=EventPriority.HIGH)
    public static void projectile(EntityTickEvent.Pre e) {
        Entity entity = e.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || !spellEntity(entity)) return;
        UUID owner = CloverProjectileInteractions.owner(entity);
        Entity caster = owner == null ? null : level.getEntity(owner);
        if (caster == null && owner != null) caster = level.getServer().getPlayerList().getPlayer(owner);
        if (bypasses(caster, entity)) return;
        Vec3 from = entity.tickCount > 0 ? new Vec3(entity.xo,entity.yo,entity.zo) : entity.position();
        Vec3 to = entity.position().add(entity.getDeltaMovement());
        if (intercept(level,owner,from,to,entity::discard,false)) e.setCanceled(true);
    }
    @SubscribeEvent(priority=EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity(), caster = source.getEntity();
        if (bypasses(caster, direct)) return;
        // Damage counts as magical by damage type, by scaled spell damage being applied, by a
        // spell entity as the direct source, or by a slash.
        boolean magical = source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || CloverScaledSpellDamage.applyingDamage()
                || direct != null && spellEntity(direct) || CloverSlashAdaptation.slash(source);
        if (!magical) return;
        // Falls back to the caster's position; with neither position known the hit cannot be
        // judged and is allowed.
        Vec3 from = source.getSourcePosition();
        if (from == null && caster != null) from = caster.position();
        if (from == null) return;
        for (Field field : List.copyOf(FIELDS.values())) {
            LivingEntity p = field.owner; double r = radius(field);
            if (field.level != level || !p.isAlive() || p.level() != level
                    || level.getGameTime() >= field.until
                    || CloverProjectileInteractions.friendly(p,caster==null?null:caster.getUUID())
                    || CloverSpatialErasure.brothersCooperating(p,
                    caster==null?null:caster.getUUID())
                    || target.getBoundingBox().getCenter().distanceToSqr(center(p)) > r * r
                    || field.zone && (!zoneActive(p)
                    || from.distanceToSqr(center(p)) < r * r)) continue;
            if (!drain(p,field.zone ? 20 : 15,name(field))) { end(p); continue; }
            learnSpatial(caster); event.setCanceled(true);
            // Only a spell entity distinct from the caster is discarded, so a melee caster is
            // never removed.
            if (direct != null && direct != caster && spellEntity(direct)) direct.discard();
            moveShield(field,from);
            CloverSpatialErasure.burst(level,target.getBoundingBox().getCenter());
            return;
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Field field : List.copyOf(FIELDS.values())) {
            LivingEntity p = field.owner;
            if (!p.isAlive() || p.isRemoved() || p.level() != field.level
                    || p.isSpectator() || field.level.getGameTime() >= field.until
                    || (p instanceof ServerPlayer player && (player.hasDisconnected()
                    || CloverMagicServerHandler.getActiveMagicType(player)
                    != CloverMagicData.findMagicType("spatial_langris")))) { end(p); continue; }
            if (field.zone && !zoneActive(p)) { end(p); continue; }
            // Upkeep uses the owner's tickCount, not game time: 25 mana per 20 ticks for a shield
            // and 50 for a zone.
            if (p.tickCount % 20 == 0
                    && !drain(p,field.zone ? 50 : 25,name(field))) { end(p); continue; }
            // Ten ticks after the last hit the shield drops its direction and returns to facing
            // forward.
            if (field.direction != null
                    && field.level.getGameTime() - field.lastIntercept >= 10L)
                field.direction = null;
            if (p.tickCount % 2 == 0) send(p, field.zone ? 12 : 8);
        }
    }
    /**
     * The static map would otherwise keep entity references after the server stops while the
     * process lives on.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { FIELDS.clear(); }
    private static final class Field {
        final LivingEntity owner;
        final ServerLevel level;
        final long until;
        final boolean zone;
        Vec3 direction;
        /**
         * Only read after direction is set, and moveShield sets both together, so this initial
         * value never reaches the subtraction in tick().
         */
        long lastIntercept=Long.MIN_VALUE;
        Field(LivingEntity owner, ServerLevel level, long until, boolean zone) {
            this.owner = owner; this.level = level; this.until = until; this.zone = zone;
        }
    }
}
