/*
 * Runs a mirror-magic spell on the server that surrounds an aimed target with six copies. A windup
 * builds a plan of six anchor positions beside the target, stores it per caster and shows a mirror
 * "eye" effect to nearby clients. The cast takes that plan, or a fresh one, checks the target and
 * anchors again, and spawns the copies. Two static maps keyed by caster UUID hold the pending
 * plans and the live copies. The server tick, logout, dimension change and server stop all clear
 * that state.
 */
package net.ixnetix.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMirrorsBrigade {
    public static final int COUNT = 6;

    /**
     * Live copies per caster, as the same mutable list that cast stores, so removed can prune
     * single copies from it.
     */
    private static final Map<UUID, List<RealDoubleEntity>> ACTIVE = new HashMap<>();

    public static final int LIFETIME = 300;
    /**
     * Used both as the length of the aim ray and, squared, as the caster-to-target distance limit:
     * 12 blocks, as the player message says.
     */
    public static final double RANGE = 12.0;

    /**
     * True only for the Mirror magic with spell index 5, the index the tick handler also checks.
     */
    public static boolean matches(int magicType, int spell) {
        return "mirror".equals(CloverMagicData.magicId(magicType))
                && spell == 5;
    }
    /**
     * Returns an empty list for a caster with no entry; otherwise a read-only snapshot that skips
     * dead or removed copies.
     */
    public static List<RealDoubleEntity> active(ServerPlayer caster) {
        List<RealDoubleEntity> copies = ACTIVE.get(caster.getUUID());
        return copies == null ? List.of() : copies.stream().filter(e -> e.isAlive() && !e.isRemoved()).toList();
    }

    /**
     * A pending cast: the anchor list is immutable, normal is the outward direction given to each
     * copy, and visibleUntil is a game-time deadline.
     */
    private record Plan(ServerPlayer caster, LivingEntity target, List<Vec3> anchors, Vec3 normal,
                        long visibleUntil) {
    }

    private static final Map<UUID, Plan> PREPARING = new HashMap<>();

    /**
     * Rejects a target that is out of range, hidden, riding or ridden, another copy, blocked by
     * another spell, or not visible to the caster, and also a mob that is targeting the caster.
     */
    private static boolean valid(ServerPlayer caster, LivingEntity target) {
        if (target == null || target == caster || !target.isAlive() || target.isRemoved()
                || target.isSpectator() || target.level() != caster.level()
                || caster.distanceToSqr(target) > RANGE * RANGE || target instanceof RealDoubleEntity
                || target instanceof ArmorStand || target.isPassenger() || target.isVehicle()
                || CloverRestraintGate.blocked(target) || target.isInvisible()
                || CloverYouBeGoneCloak.covered(target) || !caster.hasLineOfSight(target)
                || LiebeEntity.blocksRitualInteraction(caster, target)
                || CloverEntranceExamServerHandler.blocksExamInteraction(caster, target)) return false;
        if (target instanceof Mob mob && mob.getTarget() == caster) return false;
        // The target must face the caster: the dot product of its look vector with the direction
        // to the caster's eyes must be at least 0.35, which is within about 69.5 degrees of
        // straight on.
        if (target.getLookAngle().dot(caster.getEyePosition()
                .subtract(target.getEyePosition()).normalize()) < 0.35) return false;
        return CloverBrigadeCopy.supported(target);
    }

    /**
     * Clips a RANGE-long ray against block colliders first, so entities behind a wall are not hit,
     * then finds the first living entity along the shortened ray; returns null when there is none.
     */
    private static LivingEntity aimed(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 end = caster.level().clip(new ClipContext(eye, eye.add(caster.getLookAngle().scale(RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
        var hit = ProjectileUtil.getEntityHitResult(caster.serverLevel(), caster, eye, end,
                caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity != caster && !(entity instanceof RealDoubleEntity));
        return hit == null ? null : (LivingEntity) hit.getEntity();
    }

    /**
     * Each anchor needs a box 2.1 × scale wide, from 0.03 up to 3.18 × scale high; at scale 1 that
     * is 2.1 wide and 3.15 tall. One failing anchor rejects the whole plan.
     */
    private static boolean room(Plan plan) {
        ServerPlayer caster = plan.caster;
        double scale = plan.target.getScale();
        for (Vec3 anchor : plan.anchors) {
            AABB body = new AABB(anchor.add(-1.05 * scale,
                    0.03,
                    -1.05 * scale),
                    anchor.add(1.05 * scale,
                            3.18 * scale,
                            1.05 * scale));
            if (!caster.serverLevel().hasChunkAt(BlockPos.containing(anchor))
                    || anchor.y < caster.level().getMinBuildHeight()
                    || anchor.y + 3.18 * scale >= caster.level().getMaxBuildHeight()
                    || !caster.level().getWorldBorder().isWithinBounds(body)
                    || !caster.level().noCollision(body)
                    || BarrierProtection.blocksTeleport(caster, caster.serverLevel(), anchor)
                    || caster.level().clip(new ClipContext(caster.getEyePosition(),
                    anchor.add(0, 1.6 * scale, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType()
                    != HitResult.Type.MISS) return false;
        }
        return true;
    }

    /**
     * Returns null when the aimed target fails valid or any anchor lacks room, so a non-null plan
     * is already checked.
     */
    private static Plan plan(ServerPlayer caster) {
        LivingEntity target = aimed(caster);
        if (!valid(caster, target)) return null;
        Vec3 outward = CloverRealDouble.forward(caster).scale(-1);
        Vec3 right = CloverReflectRay.right(outward);
        List<Vec3> anchors = new ArrayList<>();
        double scale = target.getScale();
        for (int i = 0; i < COUNT; i++) {
            // Three columns on each side of the target, alternating in front of and behind it.
            int column = i % 3;
            // At scale 1, i = 0, 1, 2 give offsets 2.45, 4.9 and 7.35 along right, and i = 3, 4, 5
            // give the same offsets to the other side.
            double side = (column + 1) * 2.45 * scale * (i < 3 ? 1 : -1);
            anchors.add(target.position().add(right.scale(side)).add(outward.scale(onFrontLine(column)
                    ? 1.6 * scale
                    : -1.6 * scale)));
        }
        // The deadline is 100 ticks after planning, enforced by prepare and the tick handler.
        Plan result = new Plan(caster, target, List.copyOf(anchors), outward,
                caster.level().getGameTime() + 100L);
        return room(result) ? result : null;
    }

    /**
     * Without a stored plan this builds a fresh one only to test it and does not store it; a
     * stored plan is checked again for target, deadline and room.
     */
    public static boolean prepare(ServerPlayer caster, boolean notify) {
        Plan plan = PREPARING.get(caster.getUUID());
        boolean ready = plan == null ? (plan = plan(caster)) != null
                : valid(caster, plan.target) && caster.level().getGameTime() < plan.visibleUntil
                && room(plan);
        if (!ready && notify) {
            LivingEntity aimed = aimed(caster);
            // Names the supported mages only when an entity is aimed at but cannot be copied; any
            // other failure gets the general hint.
            caster.displayClientMessage(Component.literal(aimed != null && !CloverBrigadeCopy.supported(aimed)
                    ? "Brigade supports Asta, Magna, Mereoleona, Yuno, Yami, Mars, Jack and "
                    + "players of those attributes or Mirror Magic."
                    : "Face a willing mage within 12 blocks and have them look at you. "
                    + "Six clear mirrors need room beside them."), true);
        }
        return ready;
    }

    /**
     * Columns 0 and 2 sit on the outward side of the target and column 1 on the opposite side.
     */
    private static boolean onFrontLine(int column) {
        return column % 2 == 0;
    }

    /**
     * Stores the plan only when planning succeeds; the eye stays up two ticks longer than the
     * windup.
     */
    public static void windup(ServerPlayer caster, int ticks) {
        Plan plan = plan(caster);
        if (plan != null) {
            PREPARING.put(caster.getUUID(), plan);
            eye(caster, ticks + 2);
        }
    }

    /**
     * A name-based UUID gives the same id on every call for a caster, so later payloads, including
     * the zero-tick one, address the same effect.
     */
    private static UUID eyeId(LivingEntity caster) {
        return UUID.nameUUIDFromBytes((caster.getUUID() + ":brigade-eye")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Places the effect 0.28 in front of the caster's eyes and 0.12 against the right vector, and
     * sends it to the caster and to every player tracking them.
     */
    static void eye(LivingEntity caster, int ticks) {
        Vec3 forward = caster.getLookAngle();
        Vec3 origin = caster.getEyePosition().add(forward.scale(0.28))
                .add(CloverReflectRay.right(forward).scale(-0.12));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new CloverMirrorPayload(eyeId(caster), caster.getUUID(),
                        origin, forward, 0.23F, 0.32F, ticks, 1.0F));
    }

    /**
     * Sends the zero-tick eye only when a plan was actually pending.
     */
    public static void cancelWindup(ServerPlayer caster) {
        if (PREPARING.remove(caster.getUUID()) != null) eye(caster, 0);
    }

    public static void cast(ServerPlayer caster, float attack) {
        Plan plan = PREPARING.remove(caster.getUUID());
        // Without a recorded windup, plan from the current aim.
        if (plan == null) plan = plan(caster);
        // The eye payload goes out even when the cast then fails its checks.
        eye(caster, 0);
        if (plan == null || !valid(caster, plan.target)
                || !room(plan)) return;
        List<RealDoubleEntity> copies = new ArrayList<>();
        // Create every copy before spawning any, so a failed creation leaves no partial set.
        for (Vec3 anchor : plan.anchors) {
            RealDoubleEntity clone = IxnetixModEntities.REAL_DOUBLE.get().create(caster.serverLevel());
            if (clone == null) return;
            clone.summonBrigade(caster, plan.target, anchor, plan.normal, attack);
            copies.add(clone);
        }
        // The previous set is dismissed only after every new copy exists, so a failed creation
        // leaves the old set in place.
        dismiss(caster);
        for (RealDoubleEntity clone : copies) {
            caster.serverLevel().addFreshEntity(clone);
            CloverRealDouble.sendMirror(clone, 56);
        }
        ACTIVE.put(caster.getUUID(), copies);
        caster.serverLevel().playSound(null, plan.target.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    public static void dismiss(ServerPlayer caster) {
        // Removing the entry before discarding means a removed call made during a discard finds no
        // list, and the loop runs over a copy.
        List<RealDoubleEntity> copies = ACTIVE.remove(caster.getUUID());
        if (copies != null) List.copyOf(copies).forEach(Entity::discard);
    }

    /**
     * Drops the caster's entry once the last copy is gone, so the map keeps no empty lists.
     */
    public static void removed(RealDoubleEntity clone) {
        List<RealDoubleEntity> copies = ACTIVE.get(clone.ownerId());
        if (copies != null) {
            copies.remove(clone);
            if (copies.isEmpty()) ACTIVE.remove(clone.ownerId());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears both the live copies and any pending windup for the player who left.
        if (event.getEntity() instanceof ServerPlayer player) {
            dismiss(player);
            cancelWindup(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Copies and plans are bound to the old dimension, so both are cleared on a change.
        if (event.getEntity() instanceof ServerPlayer player) {
            dismiss(player);
            cancelWindup(player);
        }
    }

    // Drop plans whose caster died, left, switched magic or ran past the plan's deadline.
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy because cancelWindup removes entries from PREPARING during the
        // loop.
        for (Plan plan : List.copyOf(PREPARING.values())) {
            boolean ready = plan.caster.isAlive() && !plan.caster.hasDisconnected()
                    && matches(CloverMagicServerHandler.getActiveMagicType(plan.caster), 5)
                    && plan.caster.level().getGameTime() < plan.visibleUntil;
            if (!ready) cancelWindup(plan.caster);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps are static, so they would otherwise keep players and entities from a stopped
        // server.
        ACTIVE.clear();
        PREPARING.clear();
    }

    private CloverMirrorsBrigade() {
    }
}
