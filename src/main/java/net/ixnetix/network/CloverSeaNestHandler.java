/*
 * Runs the Sea Dragon's Nest barrier. Each caster owns at most one nest, kept in a static map by
 * owner UUID; it is a sphere when cast in the air and a dome when cast on the ground. Admitted
 * entities pass freely, while others have their movement clipped at the shell and are pushed back
 * out if they end up inside. Projectiles and incoming damage that cross the shell drain the nest's
 * guard pool through strike, and the nest breaks when guard reaches zero; spell entities are
 * checked each tick through a shared interception call. The server tick drives tickNest, which
 * charges players mana each second or times out other casters, and state changes are broadcast to
 * nearby players as payloads.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.magic.CloverDomeGeometry;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSeaNestHandler {
    /**
     * Base tick count handed to the rune spell's duration for non-player casters; player nests end
     * through mana drain instead.
     */
    private static final int NPC_DURATION = 100;
    /**
     * Guard for player casters before power scaling; other casters start from 65. With spell power
     * 4 a player's nest gets 240 × sqrt(4) = 480 guard.
     */
    public static final float BASE_GUARD = 240.0f;
    /**
     * Fraction of maximum mana charged every 20 ticks; with 500 max mana that is 10 per second.
     */
    public static final double MANA_PER_SECOND = 0.02;
    /**
     * Keyed by owner UUID, so a second put for the same owner replaces the first; every handler
     * below reads and mutates this one map.
     */
    private static final Map<UUID, Nest> ACTIVE = new HashMap<>();

    public static boolean matches(int magicIndex, int spellIndex) {
        return "water_noelle".equals(CloverMagicData.magicId(magicIndex))
                && "Sea Dragon's Nest".equals(CloverMagicData.spellName(magicIndex, spellIndex));
    }

    /**
     * Stopping any existing nest first sends its end state before the replacement is stored. The
     * caster and every entity whose box center is already inside the new shell are admitted, so
     * nobody is ejected at cast time.
     */
    public static void cast(LivingEntity caster, float power, float output) {
        stop(caster, false);
        Nest nest = new Nest(caster, power, output);
        nest.admitted.add(caster.getUUID());
        // The search box spans radius + 2 around the center; inside() then decides which of those
        // entities are really within the shell.
        for (Entity entity : nest.level.getEntities((Entity) null,
                new AABB(nest.center, nest.center).inflate(nest.radius + 2.0f))) {
            if (inside(nest, entity.getBoundingBox().getCenter())) nest.admitted.add(entity.getUUID());
        }
        ACTIVE.put(caster.getUUID(), nest);
        send(nest, nest.center, 0);
        nest.level.playSound(null, caster.blockPosition(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS, 2.0f, 0.65f);
    }

    /**
     * These lookups return false, 0 guard or a null center when the entity has no nest.
     */
    public static boolean active(LivingEntity player) { return ACTIVE.containsKey(player.getUUID()); }
    public static float guard(LivingEntity owner) { Nest n = ACTIVE.get(owner.getUUID()); return n == null ? 0f : n.guard; }
    public static Vec3 center(ServerPlayer player) { Nest n = ACTIVE.get(player.getUUID()); return n == null ? null : n.center; }

    /**
     * Admission requires a live nest, a living entity or vehicle on the same level within 6 blocks
     * (36 is the squared distance), and a target not yet admitted. Set.add returning false makes a
     * repeat invite fail, so the interaction is not consumed twice.
     */
    public static boolean invite(ServerPlayer owner, Entity target) {
        Nest nest = ACTIVE.get(owner.getUUID());
        if (nest == null || target == null || target.level() != nest.level || !target.isAlive() || owner.distanceToSqr(target) > 36.0
                || !(target instanceof LivingEntity) && !(target instanceof VehicleEntity) || !nest.admitted.add(target.getUUID())) return false;
        owner.displayClientMessage(Component.literal(target.getDisplayName().getString()
                 + " can enter your Sea Dragon's Nest."), true);
        if (target instanceof ServerPlayer guest) guest.displayClientMessage(Component.literal(owner.getDisplayName().getString()
                + " invited you into Sea Dragon's Nest."), true);
        return true;
    }

    /**
     * False when the owner has no active nest.
     */
    public static boolean admitted(ServerPlayer owner, Entity target) {
        Nest n = ACTIVE.get(owner.getUUID());
        return n != null && n.admitted.contains(target.getUUID());
    }

    /**
     * Runs at highest priority and cancels with SUCCESS only when the invite went through, so a
     * failed invite leaves the normal interaction untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void inviteInteraction(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer owner) {
            if (invite(owner, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        }
    }

    /**
     * Same invite handling for the position-specific interaction event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void inviteSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer owner) {
            if (invite(owner, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        }
    }

    /**
     * An entity is kept out when it, or any of its passengers, has not been admitted to the nest.
     */
    private static boolean restricted(Nest nest, Entity source) {
        // By operator precedence, an entity that is neither living nor a vehicle and carries no
        // passengers is never restricted; spectators, removed entities and entities on another
        // level are ignored too.
        if (source.level() != nest.level || source.isSpectator() || source.isRemoved() || !(source instanceof LivingEntity)
                && !(source instanceof VehicleEntity) && !source.isVehicle()) return false;
        if (!nest.admitted.contains(source.getUUID())) return true;
        // An admitted mount still counts as restricted while it carries any non-spectator rider
        // who is not admitted.
        for (Entity rider : source.getIndirectPassengers()) {
            if (!rider.isSpectator() && !nest.admitted.contains(rider.getUUID())) return true;
        }
        return false;
    }

    /**
     * Clips the movement of restricted entities so they stop at the barrier surface.
     */
    public static Vec3 clipMovement(Entity entity, Vec3 movement) {
        // Does nothing on the client, with no nests, or for near-zero movement. The movement is
        // threaded through every nest in turn, so several overlapping shells each clip what the
        // previous one left.
        if (!(entity.level() instanceof ServerLevel) || ACTIVE.isEmpty() || movement.lengthSqr() < 1.0e-12) return movement;
        Vec3 start = entity.getBoundingBox().getCenter();
        Vec3 adjusted = movement;
        for (Nest nest : ACTIVE.values()) {
            if (!restricted(nest, entity)) continue;
            // Growing the radius by half the entity's width stops the edge of its box at the shell
            // rather than its center.
            double radius = nest.radius + entity.getBbWidth() * 0.5;
            Vec3 hit = intersection(nest.center, radius, nest.sphere, start, start.add(adjusted));
            if (hit == null) continue;
            Vec3 normal = CloverDomeGeometry.normal(nest.center, nest.sphere, hit);
            // When the normal has no horizontal part it is kept as it is, since flattening it
            // would leave a zero vector.
            if (entity.onGround() || Math.abs(adjusted.y) < 1.0e-6) {
                // Grounded or level movement is pushed back horizontally only.
                if (normal.horizontalDistanceSqr() > 1.0e-8) normal = new Vec3(normal.x, 0, normal.z).normalize();
            }
            // The movement past the hit point is kept, minus its component against the normal, so
            // the entity slides along the shell and ends 0.025 off it. Example: start (-10,0,0),
            // radius 9.5, move (1,0,0), hit (-9.5,0,0), normal (-1,0,0): the remainder (0.5,0,0)
            // cancels fully, giving (0.475,0,0).
            Vec3 remainder = start.add(adjusted).subtract(hit);
            double outward = Math.min(0, remainder.dot(normal));
            adjusted = hit.subtract(start).add(normal.scale(0.025)).add(remainder.subtract(normal.scale(outward)));
        }
        return adjusted;
    }

    /** Moves restricted entities that ended up inside back out to the barrier surface. */
    public static void enforceEntry(Entity entity) {
        // Passengers are skipped because their vehicle is moved instead, and restricted() already
        // checks a vehicle's riders.
        if (!(entity.level() instanceof ServerLevel) || ACTIVE.isEmpty() || entity.isPassenger()) return;
        for (Nest nest : ACTIVE.values()) {
            if (!restricted(nest, entity)) continue;
            Vec3 foot = entity.getBoundingBox().getCenter();
            if (!inside(nest, foot)) continue;
            Vec3 offset = foot.subtract(nest.center);
            // Target distance is the shell plus half the entity's width plus 0.05, just outside
            // where clipMovement stops it.
            double distance = nest.radius + entity.getBbWidth() * 0.5 + 0.05;
            Vec3 normal;
            // An entity exactly at the center of a sphere is pushed along +x.
            if (nest.sphere) normal = offset.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : offset.normalize();
            else {
                // For a dome the entity keeps its height: with distance 10, offset.y 6 and
                // direction (1,0,0), the horizontal reach is sqrt(100 − 36) = 8 and the normal is
                // (0.8, 0.6, 0).
                double y = Math.sqrt(Math.max(0, distance * distance - Math.max(0, offset.y) * Math.max(0, offset.y)));
                Vec3 horizontal = new Vec3(offset.x, 0, offset.z).normalize();
                // Directly above or below the center the horizontal direction has no length, so +x
                // is used.
                if (horizontal.lengthSqr() < 1.0e-9) horizontal = new Vec3(1, 0, 0);
                normal = horizontal.scale(y).add(0, offset.y, 0).scale(1.0 / distance);
            }
            // The target is computed for the box center, so half the height is subtracted to get
            // the position passed to teleportTo.
            Vec3 corrected = nest.center.add(normal.scale(distance)).subtract(0, entity.getBbHeight() * 0.5, 0);
            entity.teleportTo(corrected.x, corrected.y, corrected.z);
            Vec3 motion = entity.getDeltaMovement();
            // Only the inward part of the velocity is removed, so the entity keeps sliding but
            // does not carry back inside next tick.
            double inward = Math.min(0, motion.dot(normal));
            entity.setDeltaMovement(motion.subtract(normal.scale(inward)));
            entity.hasImpulse = true;
        }
    }

    /**
     * Runs after each entity's own tick, catching anything that got inside despite movement
     * clipping.
     */
    @SubscribeEvent
    public static void entryTick(EntityTickEvent.Post event) { enforceEntry(event.getEntity()); }

    public static Vec3 intersection(Vec3 center, double radius, boolean sphere, Vec3 start, Vec3 end) {
        return CloverDomeGeometry.intersection(center, radius, sphere, start, end);
    }
    private static boolean inside(Nest nest, Vec3 point) {
        return CloverDomeGeometry.inside(nest.center, nest.radius, nest.sphere, point);
    }

    /**
     * Returns how much the guard absorbed, at most its current value; NaN, infinite or
     * non-positive amounts absorb nothing. Example: guard 100 and amount 150 absorb 100, drop
     * guard to 0 and stop the nest with broken state 3.
     */
    public static float strike(UUID ownerId, Vec3 impact, float amount) {
        Nest nest = ACTIVE.get(ownerId);
        if (nest == null || !Float.isFinite(amount) || amount <= 0) return 0.0f;
        float remainder = Math.min(nest.guard, amount);
        nest.guard -= remainder;
        send(nest, impact, 1);
        nest.level.playSound(null, BlockPos.containing(impact), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.8f, 1.35f);
        if (nest.guard <= 0.0f) stop(nest.owner, true);
        return remainder;
    }

    public static List<CloverScutumServerHandler.AntiMagicBarrier> barriers(ServerPlayer attacker, Vec3 start, Vec3 end) {
        return barriers(attacker.serverLevel(), attacker, start, end);
    }

    /**
     * Every nest on the level whose shell the segment crosses is returned, ordered nearest to the
     * segment start first, so the first entry is hit first.
     */
    public static List<CloverScutumServerHandler.AntiMagicBarrier> barriers(ServerLevel level, Entity attacker, Vec3 start, Vec3 end) {
        List<CloverScutumServerHandler.AntiMagicBarrier> result = new ArrayList<>();
        for (Nest nest : ACTIVE.values()) {
            // Nests of friendly owners do not block the attacker.
            if (nest.level != level || CloverBlackCrescentHandler.friendly(nest.owner, attacker)) continue;
            Vec3 point = intersection(nest.center, nest.radius, nest.sphere, start, end);
            if (point != null) result.add(new CloverScutumServerHandler.AntiMagicBarrier(nest.owner.getUUID(), point, nest.guard, false, true));
        }
        result.sort(Comparator.comparingDouble(barrier -> barrier.point().distanceToSqr(start)));
        return result;
    }

    /**
     * Stops the nest when the caster check fails. Players pay mana once every 20 ticks and lose
     * the nest when they cannot pay; other casters expire once age reaches the rune duration.
     */
    public static void tickNest(LivingEntity player) {
        Nest nest = ACTIVE.get(player.getUUID());
        if (nest == null) return;
        if (!CloverBarrierCaster.present(player, nest.level)) { stop(player, false); return; }
        nest.age++;
        if (player instanceof ServerPlayer serverPlayer) {
            if (nest.age % 20 == 0 && !CloverMagicServerHandler.trySpendManaDrain(serverPlayer,
                    CloverProgressionData.maxMana(serverPlayer) * MANA_PER_SECOND, "Sea Dragon's Nest")) {
                stop(player, false); return;
            }
        } else if (nest.age >= nest.runes.duration(NPC_DURATION)) {
            stop(player, false); return;
        }
        // The search box reaches 40 blocks past the shell so fast projectiles are found before
        // they arrive; projectiles of friendly owners are left alone.
        for (Projectile projectile : nest.level.getEntitiesOfClass(Projectile.class, new AABB(nest.center, nest.center)
                .inflate(nest.radius + 40.0f), entity -> !entity.isRemoved()
                && !CloverBlackCrescentHandler.friendly(nest.owner, entity.getOwner()))) {
            Vec3 start = projectile.position();
            Vec3 end = start.add(projectile.getDeltaMovement());
            Vec3 point = intersection(nest.center, nest.radius, nest.sphere, start, end);
            // If the next step does not cross the shell, the step just taken, from the previous
            // position, is tested, catching projectiles that crossed during this tick.
            if (point == null) {
                start = new Vec3(projectile.xo, projectile.yo, projectile.zo);
                point = intersection(nest.center, nest.radius, nest.sphere, start, projectile.position());
            }
            // A block between the start point and the shell hit shields the nest from that
            // projectile.
            if (point == null || nest.level.clip(new ClipContext(start, point,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, projectile)).getType() != HitResult.Type.MISS) continue;
            // Arrows hit for base damage times speed, never below 4: base 2 at speed 3 gives 6.
            // Other projectiles count as 12.
            float damage = projectile instanceof AbstractArrow arrow ? (float) Math.max(4, arrow.getBaseDamage()
                    * projectile.getDeltaMovement().length()) : 12.0f;
            projectile.discard();
            strike(player.getUUID(), point, damage);
            // A strike may have broken and removed the nest, so scanning ends before touching a
            // nest that is gone.
            if (!active(player)) return;
        }
        // Every 10 ticks the nest's current guard and age are rebroadcast.
        if (nest.age % 10 == 0) send(nest, nest.center, 0);
    }

    /**
     * Traces each live spell projectile one step ahead and discards it when a barrier intercepts it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void spellTick(EntityTickEvent.Pre event) {
        // Held or frozen spells are skipped. The owner is looked up on this level first, then
        // among all online players.
        Entity spell = event.getEntity();
        if (!(spell.level() instanceof ServerLevel level) || !CloverProjectileInteractions.projectile(spell)
                || CloverProjectileInteractions.held(spell.getUUID()) || CloverChronoStasisGrigoraServerHandler.frozen(spell)) return;
        UUID ownerId = CloverProjectileInteractions.owner(spell);
        Entity owner = ownerId == null ? null : level.getEntity(ownerId);
        if (owner == null && ownerId != null) owner = level.getServer().getPlayerList().getPlayer(ownerId);
        Vec3 start = TrapSpellEntity.reflectableSpellHead(spell);
        // The trace covers at least one tick of travel: the current speed, or the reflectable
        // spell speed, or 3 blocks when that is larger.
        double distance = Math.max(spell.getDeltaMovement().length(), TrapSpellEntity.isReflectableSpell(spell)
                ? TrapSpellEntity.reflectableSpellSpeed(spell) : 3.0);
        Vec3 end = start.add(CloverProjectileInteractions.direction(spell).scale(distance));
        // The end point is cut at the first block, so barriers behind walls do not intercept.
        end = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spell)).getLocation();
        float multiplier = 1.0f;
        // The largest value under any persistent key ending in "_damage_multiplier" is used, never
        // below 1; a multiplier of 1.5 makes a non-arrow spell count as 36.
        for (String key : spell.getPersistentData().getAllKeys()) if (key.endsWith("_damage_multiplier"))
            multiplier = Math.max(multiplier, spell.getPersistentData().getFloat(key));
        float amount = spell instanceof AbstractArrow arrow ? (float) Math.max(4, arrow.getBaseDamage()
                * spell.getDeltaMovement().length()) : 24.0f * multiplier;
        // Non-projectile spells always count as magic; projectiles only when star-infused.
        boolean magical = !(spell instanceof Projectile meta) || CloverStarInfusion.magic(meta);
        // Canceling the pre-tick event after discarding keeps the spell from moving or acting this
        // tick.
        if (CloverScutumServerHandler.interceptSpell(level, start, end, amount, owner, magical) != null) {
            spell.discard();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // Already canceled, zero or negative, and invulnerability-bypassing damage passes through
        // untouched.
        if (event.isCanceled() || event.getAmount() <= 0 || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        DamageSource source = event.getSource();
        Vec3 origin = source.getSourcePosition();
        // A projectile's previous position is used so the origin lies on the side it came from
        // before crossing.
        if (source.getDirectEntity() instanceof Projectile projectile) origin = new Vec3(projectile.xo, projectile.yo, projectile.zo);
        if (origin == null) return;
        // Iterates a copy because strike can remove a nest. Only nests holding the victim count,
        // and only when the line from origin to victim crosses the shell, so damage dealt from
        // inside the same nest is not blocked.
        for (Nest nest : List.copyOf(ACTIVE.values())) {
            if (nest.level != event.getEntity().level() || !inside(nest,
                    event.getEntity().getBoundingBox().getCenter())) continue;
            Vec3 point = intersection(nest.center, nest.radius, nest.sphere, origin,
                    event.getEntity().getBoundingBox().getCenter());
            if (point == null) continue;
            float damage = event.getAmount();
            float blocked = strike(nest.owner.getUUID(), point, damage);
            // Partly blocked damage continues to the next nest at its reduced amount: 10 damage
            // against 4 guard leaves 6 for the next one.
            if (blocked >= damage) event.setCanceled(true); else event.setAmount(damage - blocked);
            if (event.isCanceled()) return;
        }
    }

    /**
     * Sends state 3 when broken and 2 otherwise; does nothing if the entity had no nest.
     */
    public static void stop(LivingEntity entity, boolean broken) {
        Nest nest = ACTIVE.remove(entity.getUUID());
        if (nest != null) send(nest, nest.center, broken ? 3 : 2);
    }
    /**
     * Players on the nest's level within 192 blocks of the center receive the payload, and the
     * owner always does; guard is sent as a fraction of max guard.
     */
    private static void send(Nest nest, Vec3 hit, int state) {
        var payload = new CloverSeaNestPayload(nest.owner.getUUID(), nest.center, hit, nest.radius,
                nest.guard / nest.maxGuard, nest.age, state, nest.sphere);
        for (ServerPlayer player : nest.level.players()) if (player.position().distanceToSqr(nest.center) < 192.0 * 192.0
                || player == nest.owner) PacketDistributor.sendToPlayer(player, payload);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre event) {
        // Iterates a copy because tickNest may stop nests and remove them from the map.
        for (Nest nest : List.copyOf(ACTIVE.values())) tickNest(nest.owner);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, false);
    }
    /**
     * Clears all nests without sending end states, since no players remain to receive them.
     */
    @SubscribeEvent public static void stopServer(ServerStoppedEvent event) { ACTIVE.clear(); }

    private static final class Nest {
        final CloverRuneSpell runes; final LivingEntity owner; final ServerLevel level; final Vec3 center;
        final float radius; final float maxGuard; final boolean sphere; final Set<UUID> admitted = new HashSet<>();
        float guard; int age;
        /**
         * Casting while airborne makes a sphere centered 1 block up; on the ground it is a dome
         * 0.05 above the feet. Radius is 5 × output clamped to 1..5 × rune scale, so output 2 at
         * scale 1 gives 10.
         */
        Nest(LivingEntity owner, float spellPower, float outputPower) {
            this.runes = new CloverRuneSpell(owner);
            this.owner = owner; level = (ServerLevel) owner.level();
            sphere = !owner.onGround();
            center = owner.position().add(0, sphere ? 1.0 : 0.05, 0);
            radius = 5.0f * Math.clamp(outputPower, 1.0f, 5.0f) * runes.scale();
            maxGuard = guard = (owner instanceof ServerPlayer ? BASE_GUARD : 65.0f)
                    * (float) Math.sqrt(Math.max(1.0f, spellPower));
        }
    }
}
