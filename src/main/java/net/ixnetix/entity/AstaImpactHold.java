/*
 * Pins an AstaEntity caster and its living target in place on the server until a delayed hit is
 * due. begin registers a single hold under both entities' UUIDs, picks a free spot in front of the
 * target for the caster, stores each entity's no-gravity flag in persistent data and freezes both.
 * Entity tick events, before and after each tick, re-freeze held entities or release the hold once
 * it stops being valid, while callers poll ready for the hit time. Releasing restores the saved
 * flags and clears the map entries. Leaving the level cancels a hold, and a saved flag left with
 * no hold is restored on the next tick.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class AstaImpactHold {
    /**
     * Caster and target both map to the same hold, so a lookup from either entity finds it; begin
     * refuses entities already present, so each entity belongs to at most one hold.
     */
    private static final Map<UUID, AstaImpactHold> HELD = new HashMap<>();
    private static final String SAVED_GRAVITY = "ixnetix_asta_impact_old_gravity";

    private final AstaEntity caster;
    private final LivingEntity target;
    private final Vec3 casterAnchor;
    private final Vec3 targetAnchor;
    /**
     * Both values are no-gravity flags handed back to setNoGravity on release; the caster's comes
     * from the caller, while the target's is read at construction.
     */
    private final boolean casterGravity;
    private final boolean targetGravity;
    /**
     * Example: delay 5 at game time 100 gives 105, so ready turns true from 105 and valid fails
     * after 107.
     */
    private final long hitAt;
    /**
     * Snapshot of the caster's combat action; any change makes the hold invalid.
     */
    private final int action;
    private boolean released;

    private AstaImpactHold(AstaEntity caster, LivingEntity target, Vec3 direction, int delay, boolean originalGravity) {
        this.caster = caster;
        this.target = target;
        this.casterGravity = originalGravity;
        this.targetGravity = target.isNoGravity();
        this.action = caster.combatAction();
        this.hitAt = caster.level().getGameTime() + delay;
        this.targetAnchor = target.position();
        this.casterAnchor = destination(caster, target, direction);
        // Keeping the flags on the entities lets tick restore them even when the static map has no
        // hold for that entity.
        caster.getPersistentData().putBoolean(SAVED_GRAVITY, casterGravity);
        target.getPersistentData().putBoolean(SAVED_GRAVITY, targetGravity);
        HELD.put(caster.getUUID(), this);
        HELD.put(target.getUUID(), this);
        // Freezing here moves the caster to its anchor during the begin call itself.
        freeze();
    }

    public static AstaImpactHold begin(AstaEntity caster, LivingEntity target, Vec3 direction,
                                       int delay, boolean originalGravity) {
        // Returns null when either entity is already held, so callers must check the result.
        if (HELD.containsKey(caster.getUUID()) || HELD.containsKey(target.getUUID())) return null;
        return new AstaImpactHold(caster, target, direction, delay, originalGravity);
    }

    public LivingEntity target() { return target; }

    public boolean valid() {
        return !released
                && caster.isAlive() && !caster.isRemoved() && !caster.isNoAi()
                && caster.combatAction() == action
                && target.isAlive() && !target.isRemoved()
                && target.level() == caster.level()
                && caster.canDamageTarget(target)
                && caster.level().getGameTime() <= hitAt + 2;
    }

    /**
     * Releases and answers false once the hold is invalid; otherwise it re-pins both entities
     * before comparing the time.
     */
    public boolean ready() {
        if (!valid()) {
            release();
            return false;
        }
        freeze();
        return caster.level().getGameTime() >= hitAt;
    }

    public boolean released() { return released; }

    private void freeze() {
        freezeAt(caster, casterAnchor);
        freezeAt(target, targetAnchor);
    }

    private static void freezeAt(LivingEntity entity, Vec3 point) {
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        // These flags mark the zeroed velocity as changed, so it is sent to clients.
        entity.hasImpulse = true;
        entity.hurtMarked = true;
        // Teleports only when the entity is more than about 0.003 blocks from its anchor (the
        // square root of 1.0E-5).
        if (entity.position().distanceToSqr(point) > 1.0E-5D) {
            entity.teleportTo(point.x, point.y, point.z);
        }
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setXxa(0.0F);
            mob.setZza(0.0F);
        }
    }

    public void release() {
        // Repeat calls do nothing, so tick, cancel and ready can all release the same hold.
        if (released) return;
        released = true;
        // The two-argument remove deletes the entry only while it still points at this hold.
        HELD.remove(caster.getUUID(), this);
        HELD.remove(target.getUUID(), this);
        restore(caster, casterGravity);
        restore(target, targetGravity);
    }

    private static void restore(LivingEntity entity, boolean gravity) {
        entity.setNoGravity(gravity);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        // Dropping the key stops tick from restoring the flag again.
        entity.getPersistentData().remove(SAVED_GRAVITY);
        entity.hasImpulse = true;
        entity.hurtMarked = true;
    }

    public static void cancel(Entity entity) {
        AstaImpactHold hold = HELD.get(entity.getUUID());
        if (hold != null) hold.release();
    }

    /**
     * Runs before and after each tick, so movement applied during the tick is undone.
     */
    private static void tick(Entity entity) {
        if (entity.level().isClientSide) return;
        AstaImpactHold hold = HELD.get(entity.getUUID());
        if (hold != null) {
            if (hold.valid()) hold.freeze();
            else hold.release();
            return;
        }
        // Entity still carries saved gravity without an active hold (e.g. after a reload): put it back
        if (entity instanceof LivingEntity living && entity.getPersistentData().contains(SAVED_GRAVITY)) {
            restore(living, entity.getPersistentData().getBoolean(SAVED_GRAVITY));
        }
    }

    @SubscribeEvent
    public static void before(EntityTickEvent.Pre event) { tick(event.getEntity()); }

    @SubscribeEvent
    public static void after(EntityTickEvent.Post event) { tick(event.getEntity()); }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // A departing caster or target releases the whole hold, which also restores the entity
        // that stays.
        if (!event.getLevel().isClientSide()) cancel(event.getEntity());
    }

    // Searches for a free spot in front of the target, stepping forward, sideways and vertically,
    // that the caster fits into and can see from its eyes; falls back to the caster's position
    private static Vec3 destination(AstaEntity caster, LivingEntity target, Vec3 direction) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 start = caster.position();
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x).normalize();
        // Example: two entities 0.6 wide give 2.0 blocks from the target, and forward steps
        // stretch this up to 4.94.
        double distance = (target.getBbWidth() + caster.getBbWidth()) * 0.5D + 1.4D;
        for (int forward = 0; forward < 8; forward++) {
            for (int lateral = 0; lateral < 7; lateral++) {
                for (double up : new double[] {0.0D, 0.5D, 1.0D, -0.5D, 1.5D, 2.0D}) {
                    // Lateral 0..6 maps to 0, +0.42, -0.42, +0.84, -0.84, +1.26, -1.26 along the
                    // side axis.
                    double offset = lateral == 0 ? 0.0D : ((lateral & 1) == 0 ? -1 : 1) * ((lateral + 1) / 2) * 0.42D;
                    Vec3 point = target.position().add(direction.scale(distance + forward * 0.42D))
                            .add(side.scale(offset)).add(0.0D, up, 0.0D);
                    // Moves the caster's current box by the offset from its position to the
                    // candidate point.
                    if (!level.noCollision(caster, caster.getBoundingBox().move(point.subtract(start)))) continue;
                    // The ray runs from the current eyes to eye height over the candidate point; a
                    // MISS means no block collider lies between.
                    var clip = level.clip(new ClipContext(caster.getEyePosition(),
                            point.add(0.0D, caster.getEyeHeight(), 0.0D),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                    if (clip.getType() == HitResult.Type.MISS) return point;
                }
            }
        }
        // With no candidate found, the caster is held where it already stands.
        return start;
    }
}
