/*
 * Runs a timed water field around the caster for the water_leviathan slot-1 spell. A cast stores
 * one Vortex per owner in VORTICES. Each server tick drops invalid vortices, pulses damage every
 * 12 ticks and broadcasts state every other tick. Two hooks read the same map to stop outside
 * magic. projectile discards spell entities whose step crosses into a hostile field. damage
 * cancels magical hits on the owner that come from beyond the radius. Both share bypasses and mark
 * the stop with a splash on the boundary.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.NoelleFinalArcEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sea Dragon God's Vortex: a water field around the owner that periodically damages nearby targets and
 * stops magical attacks coming from outside its radius at the field boundary.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverDragonVortexHandler {
    /**
     * Lasts 80 ticks. The radius is 3 blocks times the square-rooted scale, so it ranges from 3 to
     * about 6.7.
     */
    public static final int DURATION = 80; public static final double BASE_RADIUS = 3.0;
    private static final Map<UUID, Vortex> VORTICES = new HashMap<>();
    /**
     * Age is game time minus the start tick, so no counter has to be advanced.
     */
    private static final class Vortex { final CloverSpellBudget budget = CloverSpellBudget.current(); final UUID id = UUID.randomUUID(); final LivingEntity owner; final ServerLevel level; final long started; final float scale, damage; Vec3 origin;
        /**
         * Scale is clamped to 1..5 and square-rooted. Each pulse deals 12 damage per unit of
         * power.
         */
        Vortex(LivingEntity owner, float power, float scale) { this.owner = owner; this.level = (ServerLevel) owner.level(); this.started = level.getGameTime(); this.origin = owner.position(); this.scale = (float) Math.sqrt(Math.clamp(scale, 1, 5)); this.damage = 12 * power; }
        int age() { return (int) (level.getGameTime() - started); } double radius() { return BASE_RADIUS * scale; } Vec3 center() { return owner.getBoundingBox().getCenter(); }
        /**
         * Also requires that the owner moved no more than 8 blocks since origin was last set by
         * tick.
         */
        boolean valid() { return age() < DURATION && owner.isAlive() && !(owner instanceof ServerPlayer player && player.hasDisconnected()) && owner.level() == level && !owner.isSpectator() && CloverDragonVortexHandler.ready(owner) && !CloverRestraintGate.blocked(owner) && owner.position().distanceToSqr(origin) <= 64; }
    }

    public static boolean matches(int magicIndex, int slot) { return "water_leviathan".equals(CloverMagicData.magicId(magicIndex)) && slot == 1; }
    public static boolean prepare(ServerPlayer player, boolean notify) { boolean ready = CloverTransformationServerHandler.activeTransformationId(player) == 14; if (!ready && notify) player.displayClientMessage(Component.literal("Sea Dragon God's Vortex requires Dragon Form"), true); return ready; }
    /**
     * Rechecks validity, so an expired vortex not yet removed by tick reads as inactive.
     */
    public static boolean active(LivingEntity owner) { Vortex vortex = VORTICES.get(owner.getUUID()); return vortex != null && vortex.valid(); }
    private static boolean ready(LivingEntity owner) { return owner instanceof ServerPlayer player ? prepare(player, false) : owner instanceof NoelleFinalArcEntity noelle && noelle.dragonForm(); }
    public static boolean castMob(NoelleFinalArcEntity noelle, float power, float scale) { if (!(noelle.level() instanceof ServerLevel) || !ready(noelle)) return false; castLiving(noelle, power, scale); return true; }
    public static void cast(ServerPlayer player, float power, float scale) { if (!prepare(player, false)) return; castLiving(player, power, scale); }
    /**
     * Ending the earlier vortex first sends its -1 before the new vortex's mode-13 update.
     */
    private static void castLiving(LivingEntity owner, float power, float scale) { end(owner.getUUID()); Vortex vortex = new Vortex(owner, power, scale); VORTICES.put(owner.getUUID(), vortex); send(vortex, 13); vortex.level.playSound(null, owner.blockPosition(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 1.4F, 0.7F); }
    private static void end(UUID ownerId) { Vortex vortex = VORTICES.remove(ownerId); if (vortex != null) send(vortex, -1); }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Vortex vortex : List.copyOf(VORTICES.values())) {
            if (!vortex.valid()) { end(vortex.owner.getUUID()); continue; }
            vortex.origin = vortex.owner.position();
            // Pulses at ages 8, 20, 32, 44, 56 and 68: six strikes. There is no hit set, so a
            // target can take every pulse.
            if (vortex.age() >= 8 && vortex.age() % 12 == 8) strike(vortex);
            if (vortex.age() % 20 == 0) vortex.level.playSound(null, vortex.owner.blockPosition(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 0.8F, 1.2F);
            // Sends state only on even ages, half as often as the tail does.
            if (vortex.age() % 2 == 0) send(vortex, 13);
        }
    }
    /**
     * Ignores fluids, so only solid blocks between the owner's center and the point hide it.
     */
    private static boolean visible(Vortex vortex, Vec3 target) { return vortex.level.clip(new ClipContext(vortex.center(), target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vortex.owner)).getType() == HitResult.Type.MISS; }
    private static void strike(Vortex vortex) {
        double radius = vortex.radius();
        // The box query is a coarse filter. The next line keeps only targets whose center is
        // inside the sphere around the owner's center and in view.
        for (LivingEntity candidate : vortex.level.getEntitiesOfClass(LivingEntity.class, vortex.owner.getBoundingBox().inflate(radius), target -> target != vortex.owner && target.isAlive() && !target.isSpectator() && !(target instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(vortex.owner, target) && CloverBlackCocoonServerHandler.canSpellHit(target, vortex.owner.getUUID()))) {
            Vec3 point = candidate.getBoundingBox().getCenter(); if (point.distanceToSqr(vortex.center()) > radius * radius || !visible(vortex, point)) continue;
            // An anti-magic barrier between the vortex center and the target takes the hit instead.
            List<CloverScutumServerHandler.AntiMagicBarrier> barriers=CloverScutumServerHandler.antiMagicBarriers(vortex.owner,vortex.center(),point);
            if(!barriers.isEmpty()){CloverScutumServerHandler.strikeAntiMagic(barriers.getFirst(),vortex.damage);continue;}
            float before = candidate.getHealth() + candidate.getAbsorptionAmount();
            if (CloverSpellBudget.area(vortex.budget, candidate, vortex.owner.damageSources().indirectMagic(vortex.owner, vortex.owner), vortex.damage, "water")) {// Push outward and sideways with a slight lift.
                // outward is the horizontal unit vector from the center to the target, and the
                // perpendicular term adds a swirl. For a target due +X, the velocity is (0.18,
                // 0.12, 0.28). XP goes to slot 1.
                Vec3 outward = point.subtract(vortex.center()).multiply(1, 0, 1).normalize(); candidate.setDeltaMovement(outward.scale(0.18).add(-outward.z * 0.28, 0.12, outward.x * 0.28)); candidate.hurtMarked = true; candidate.clearFire(); if (vortex.owner instanceof ServerPlayer player) CloverSpellProgressionData.addDamageXp(player, CloverMagicData.findMagicType("water_leviathan"), 1, Math.max(0, before - candidate.getHealth() - candidate.getAbsorptionAmount()));
            }
        }
    }

    /**
     * The projectile lets the attack through if it is exempt, a DeathThrustEntity or anti_magic.
     * Otherwise the caster does if it is anti_magic or spatial, or a player with adaptation
     * enabled and water progress of at least 100.
     */
    private static boolean bypasses(Entity caster, Entity projectile) {
        if (projectile != null && (CloverProjectileInteractions.exempt(projectile) || projectile instanceof DeathThrustEntity || "anti_magic".equals(CloverSlashAdaptation.attribute(projectile)))) return true;
        return "anti_magic".equals(CloverSlashAdaptation.attribute(caster)) || "spatial".equals(CloverSlashAdaptation.attribute(caster)) || caster instanceof ServerPlayer player && CloverSlashAdaptation.enabled(player) && CloverSlashAdaptation.progress(player, "water") >= 100;
    }
    /**
     * Stops a spell whose segment enters a hostile vortex from outside, erasing it at the field boundary.
     * Returns true when the spell was intercepted.
     */
    public static boolean intercept(ServerLevel level, UUID ownerId, Vec3 previous, Vec3 current, Runnable discard) {
        Entity caster = ownerId == null ? null : level.getEntity(ownerId);
        // Only the caster can pass here, since no projectile is given.
        if (bypasses(caster, null)) return false;
        for (Vortex vortex : List.copyOf(VORTICES.values())) {
            // Skips vortices in other levels, invalid ones, and those friendly to the spell's
            // owner.
            if (vortex.level != level || !vortex.valid() || CloverProjectileInteractions.friendly(vortex.owner, ownerId)) continue;
            double radius = vortex.radius();
            // The segment must start on or outside the sphere and come within the radius at some
            // point. Spells that start inside the field are not stopped.
            boolean entering = !(previous.distanceToSqr(vortex.center()) < radius * radius)
                    && !(CloverSpatialErasure.distanceSquared(vortex.center(), previous, current) > radius * radius);
            if (!entering) continue;
            // Where the line from the center toward the start point meets the sphere. With radius
            // 3 and a start 10 blocks due east, this is 3 blocks east of the center.
            Vec3 wall = vortex.center().add(previous.subtract(vortex.center()).normalize().scale(radius));
            // A boundary point hidden behind blocks lets this vortex pass, and the next one is
            // tried.
            if (!visible(vortex, wall)) continue;
            // The first vortex that stops the spell wins, so discard runs at most once.
            discard.run(); splash(vortex, wall); return true;
        }
        return false;
    }
    /**
     * Checks flying spell entities each tick and discards those entering an active vortex.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projectile(EntityTickEvent.Pre event) {
        Entity projectile = event.getEntity();
        // Only server-side spell entities are checked.
        if (!(projectile.level() instanceof ServerLevel level) || !CloverSpatialDefense.spellEntity(projectile)) return;
        UUID ownerId = CloverProjectileInteractions.owner(projectile); Entity owner = ownerId == null ? null : level.getEntity(ownerId);
        if (bypasses(owner, projectile)) return;
        // Use the previous position once the entity has ticked, otherwise its current one.
        Vec3 previous = projectile.tickCount > 0 ? new Vec3(projectile.xo, projectile.yo, projectile.zo) : projectile.position();
        // The segment ends at the position plus this tick's motion, so the spell is stopped before
        // it moves. Canceling also skips its tick.
        if (intercept(level, ownerId, previous, projectile.position().add(projectile.getDeltaMovement()), projectile::discard)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity owner = event.getEntity(); Vortex vortex = VORTICES.get(owner.getUUID());
        // Protects only the owner of a valid vortex.
        if (vortex == null || !vortex.valid()) return; DamageSource source = event.getSource(); Entity direct = source.getDirectEntity(), causer = source.getEntity();
        if (bypasses(causer, direct) || CloverProjectileInteractions.friendly(owner, causer == null ? null : causer.getUUID())) return;
        // Magical by damage type, by CloverScaledSpellDamage reporting a spell under way, or by a
        // spell entity as the direct source.
        boolean magical = source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || CloverScaledSpellDamage.applyingDamage() || direct != null && CloverSpatialDefense.spellEntity(direct);
        // Uses the causer's center, or the source position when there is no causer.
        Vec3 sourcePoint = causer != null ? causer.getBoundingBox().getCenter() : source.getSourcePosition();
        // Non-magical damage, damage with no known origin, and damage from strictly inside the
        // radius are let through.
        if (!magical || sourcePoint == null || sourcePoint.distanceToSqr(vortex.center()) < vortex.radius() * vortex.radius()) return;
        // A separate spell projectile is discarded with the blocked hit. A causer that is its own
        // direct entity is not discarded.
        event.setCanceled(true); if (direct != null && direct != causer && CloverSpatialDefense.spellEntity(direct)) direct.discard();
        splash(vortex, vortex.center().add(sourcePoint.subtract(vortex.center()).normalize().scale(vortex.radius())));
    }

    private static void splash(Vortex vortex, Vec3 point) {
        // Visible splash where an attack is stopped at the field.
        CloverSharedCast.particles(vortex.owner, vortex.level, ParticleTypes.SPLASH, point.x, point.y, point.z, 8, 0.2, 0.2, 0.2, 0.1);
    }
    /**
     * Has no heading, so the payload carries a fixed +Z direction. Mode 13 is an update and -1 is
     * the end.
     */
    private static void send(Vortex vortex, int mode) { PacketDistributor.sendToPlayersNear(vortex.level, null, vortex.origin.x, vortex.origin.y, vortex.origin.z, 128, new CloverSeaDragonPayload(vortex.id, vortex.owner.getUUID(), vortex.origin, new Vec3(0, 0, 1), vortex.age(), mode, vortex.scale)); }
    /**
     * Empties the static map when the server stops, so no vortex remains in it.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { VORTICES.clear(); }
    private CloverDragonVortexHandler() {}
}
