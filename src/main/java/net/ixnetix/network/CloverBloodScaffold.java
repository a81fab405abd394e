/*
 * Runs a timed ground field around a caster that pins qualifying living entities in place, keeping
 * per-field and per-target state in two static maps. cast records a field keyed by the caster and
 * ends any earlier one first. The server tick ages each field and ends it on timeout, or when the
 * caster dies, leaves, switches level or strays too far. Every fourth tick it scans for new
 * targets and binds each one as a hold keyed by the target's UUID, which freezes the target at its
 * capture point until the hold times out or its field ends. Every creation, update and removal is
 * broadcast to nearby clients as a state-coded payload.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBloodScaffold {
    /**
     * Keyed by caster UUID, so a caster has at most one field; cast ends the previous field before
     * storing the next.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    /**
     * Keyed by the bound target's UUID, so bound and heldBy are plain lookups; each hold points
     * back to the field that caught it.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final class Field {
        final UUID id = CloverSharedCast.spellId();
        final LivingEntity caster;
        final ServerLevel level;
        final Vec3 center;
        final float radius;
        /**
         * UUIDs this field has ever bound. Entries are never removed, so a target released early
         * cannot be caught again by the same field, and the set's size enforces the 16-capture
         * cap.
         */
        final Set<UUID> caught = new HashSet<>();
        /**
         * Ticks since cast, incremented at the start of each server tick; it drives expiry at 160,
         * the four-tick scan cadence and the radius growth in eligible.
         */
        int age;

        Field(LivingEntity caster, float output) {
            this.caster = caster;
            this.level = (ServerLevel) caster.level();
            // Fixed at cast time, so the field does not follow the caster; instead it ends once
            // the caster is more than 64 blocks from this point.
            this.center = caster.position();
            this.radius = radius(output);
        }
    }

    private static final class Hold {
        final UUID id = CloverSharedCast.spellId();
        final Field field;
        final LivingEntity target;
        /**
         * Position and yaw captured when bound. The tick loop teleports the target back to this
         * anchor, and the yaw travels to clients in the payload's radius slot.
         */
        final Vec3 anchor;
        final float yaw;
        /**
         * Ticks since capture; the hold is released at 120 however long its field still has left.
         */
        int age;

        Hold(Field field, LivingEntity target) {
            this.field = field;
            this.target = target;
            this.anchor = target.position();
            this.yaw = target.getYRot();
        }
    }

    public static boolean matches(int magicSlot, int spellSlot) {
        return "blood_witch_queen".equals(CloverMagicData.magicId(magicSlot)) && spellSlot == 3;
    }

    /**
     * Output is clamped to 1..5 before scaling, giving 8 to 16 blocks; e.g. output 3 gives 6 + 3*2
     * = 12, and output 0 or below gives 8.
     */
    public static float radius(float output) {
        return 6F + Math.clamp(output, 1F, 5F) * 2F;
    }

    public static boolean bound(Entity entity) {
        return entity != null && HOLDS.containsKey(entity.getUUID());
    }

    public static boolean heldBy(ServerPlayer caster, Entity entity) {
        Hold hold = HOLDS.get(entity.getUUID());
        return hold != null && hold.field.caster.getUUID().equals(caster.getUUID());
    }

    /**
     * Releases the hold only when the given player's field owns it; holds belonging to other
     * casters are left alone.
     */
    public static void transfer(ServerPlayer caster, Entity entity) {
        Hold hold = HOLDS.get(entity.getUUID());
        if (hold != null && heldBy(caster, entity)) {
            release(hold);
        }
    }

    public static void cast(LivingEntity caster, float output) {
        Field old = FIELDS.get(caster.getUUID());
        if (old != null) {
            end(old);
        }

        Field field = new Field(caster, output);
        FIELDS.put(caster.getUUID(), field);
        sync(field);
    }

    /**
     * Player casters defer to the shared target and friendliness checks, while mob casters may
     * bind only the mob's current attack target and never spectators or creative players.
     */
    private static boolean valid(Field field, LivingEntity target) {
        if (field.caster instanceof ServerPlayer player) {
            return CloverShadowServerHandler.validTarget(player, target)
                    && !CloverBlackCrescentHandler.friendly(player, target);
        }

        return field.caster instanceof Mob mob && mob.getTarget() == target && target.isAlive()
                && !target.isSpectator() && !(target instanceof Player p && p.isCreative());
    }

    public static void cancel(LivingEntity caster) {
        Field field = FIELDS.get(caster.getUUID());
        if (field != null) {
            end(field);
        }
    }

    private static boolean eligible(Field field, LivingEntity target) {
        if (!valid(field, target) || CloverRestraintGate.blocked(target) || field.caught.contains(target.getUUID())) {
            return false;
        }

        double dx = target.getX() - field.center.x;
        double dz = target.getZ() - field.center.z;
        // The capture radius grows linearly over the first 20 ticks: a 12-block field reaches 12 *
        // 0.5 = 6 blocks at age 10, then stays at 12. The vertical band is 2 blocks either side of
        // the center.
        double radius = field.radius * Math.min(1D, field.age / 20D);
        if (dx * dx + dz * dz > radius * radius || Math.abs(target.getY() - field.center.y) > 2D) {
            return false;
        }

        // A short downward ray from just above the feet to half a block below must hit a block, so
        // airborne or falling targets are skipped.
        var ground = field.level.clip(new ClipContext(
                target.position().add(0, 0.15, 0),
                target.position().add(0, -0.5, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                target));
        if (ground.getType() == HitResult.Type.MISS) {
            return false;
        }

        // The ray from one block above the center to the target's middle must arrive without
        // hitting a block, so targets behind walls are not bound.
        var block = field.level.clip(new ClipContext(
                field.center.add(0, 1, 0),
                target.getBoundingBox().getCenter(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                field.caster));
        return block.getType() == HitResult.Type.MISS;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Copies are iterated because end and release remove map entries during the loop.
        for (Field field : List.copyOf(FIELDS.values())) {
            field.age++;
            // Expires after 160 ticks, or when the caster dies, disconnects, turns spectator,
            // changes level or ends up more than 64 blocks from the center (4096 is the squared
            // distance).
            if (field.age >= 160 || !field.caster.isAlive()
                    || field.caster instanceof ServerPlayer p && p.hasDisconnected()
                    || field.caster.isSpectator()
                    || field.caster.level() != field.level
                    || field.caster.distanceToSqr(field.center) > 4096D) {
                end(field);
                continue;
            }

            // The query box spans the full radius horizontally and 3 blocks vertically; eligible
            // then narrows it to the grown circle, the 2-block band and the ray tests.
            if (field.age % 4 == 0) {
                for (LivingEntity target : field.level.getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(field.center, field.center).inflate(field.radius, 3, field.radius),
                        entity -> eligible(field, entity))) {
                    // The cap counts every capture over the field's lifetime and is checked before
                    // each new one, so it is never exceeded.
                    if (field.caught.size() >= 16) {
                        break;
                    }

                    Hold hold = new Hold(field, target);
                    field.caught.add(target.getUUID());
                    // A target already held by another field that still passes eligible has its
                    // map entry replaced by this newer hold.
                    HOLDS.put(target.getUUID(), hold);
                    if (field.caster instanceof ServerPlayer owner) {
                        CloverPuppetBloodflow.mark(owner, target);
                    }

                    if (target instanceof ServerPlayer player) {
                        CloverMagicServerHandler.cancelActiveSpellCharge(player);
                    }

                    sync(hold);
                }

                // The field itself is re-sent on every scan so clients can follow its age and
                // growth.
                sync(field);
            }
        }

        // Runs after the field loop, so a hold created this tick is aged and pinned in the same
        // tick.
        for (Hold hold : List.copyOf(HOLDS.values())) {
            LivingEntity target = hold.target;
            Field field = hold.field;
            hold.age++;
            if (hold.age >= 120 || !target.isAlive()
                    || target.isRemoved()
                    || target.isSpectator()
                    || target.level() != field.level
                    || target.isPassenger()
                    || target instanceof ServerPlayer player && player.hasDisconnected()) {
                release(hold);
                continue;
            }

            // Zeroing velocity and fall distance and marking the entity hurt every tick keeps it
            // frozen and sends the stopped motion to clients; a teleport happens only after it
            // drifts more than 0.01 blocks (0.0001 squared).
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0F;
            target.hurtMarked = true;
            if (target.position().distanceToSqr(hold.anchor) > 0.0001D) {
                target.teleportTo(hold.anchor.x, hold.anchor.y, hold.anchor.z);
            }

            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }

            if (hold.age % 4 == 0) {
                sync(hold);
            }

            // A player caster gains 20 binding XP for every 20 ticks of each hold, so several
            // holds add up in parallel.
            if (hold.age % 20 == 0 && field.caster instanceof ServerPlayer caster) {
                CloverSpellProgressionData.addBindingXp(caster, "Scaffold of Fresh Blood", 20L);
            }
        }
    }

    /**
     * Sends to players within 96 blocks of the field center wherever the hold anchor lies; state
     * 14 marks a field, 15 a hold and -1 a removal.
     */
    private static void send(Field field, UUID id, int state, Vec3 anchor, float radius, int age) {
        PacketDistributor.sendToPlayersNear(
                field.level,
                null,
                field.center.x,
                field.center.y,
                field.center.z,
                96.0D,
                new CloverFinralGatePayload(id, state, anchor, radius, age));
    }

    private static void sync(Field field) {
        send(field, field.id, 14, field.center, field.radius, field.age);
    }

    private static void sync(Hold hold) {
        send(hold.field, hold.id, 15, hold.anchor, hold.yaw, hold.age);
    }

    private static void release(Hold hold) {
        HOLDS.remove(hold.target.getUUID());
        send(hold.field, hold.id, -1, hold.anchor, 0F, 0);
        if (hold.target instanceof ServerPlayer player) {
            CloverRestraintCorrection.clear(player);
        }
    }

    /**
     * Removes the field first, then releases its holds, then tells clients the field is gone.
     */
    private static void end(Field field) {
        FIELDS.remove(field.caster.getUUID());
        for (Hold hold : List.copyOf(HOLDS.values())) {
            if (hold.field == field) {
                release(hold);
            }
        }

        send(field, field.id, -1, field.center, 0F, 0);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops all fields and holds without sending any removal packets.
        FIELDS.clear();
        HOLDS.clear();
    }
}
