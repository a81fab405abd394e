/*
 * Pins a living target in place with a flame rope for a limited number of ticks. Player casts go
 * through findTarget, a search up to 24 blocks along the look direction. bind then checks
 * eligibility, line of sight and anti-magic barriers, gathers up to four nearby flame points and
 * stores a Bind keyed by the target's UUID; a MagnaSwingEntity overload makes a fixed 60-tick
 * bind. On each entity tick, tickBind holds the target at its anchor, syncs clients every fourth
 * tick, and releases the bind when it expires or the target gets wet. Death, level changes,
 * leaving, logout, extinguishAlong and server stop also end binds.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFlameRopeHandler {
    /**
     * Tick counts for a bind without or with a fire source nearby; CloverRuneSpell.duration
     * adjusts them for player casters.
     */
    public static final int BASE_DURATION = 80;
    public static final int FUELED_DURATION = 140;
    /**
     * Keyed by target UUID, so binding an already bound target replaces its old record.
     */
    private static final Map<UUID, Bind> BINDS = new HashMap<>();

    /**
     * Matches only the fire_magna magic id combined with spell index 9.
     */
    public static boolean matches(int magic, int spell) {
        return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 9;
    }

    /**
     * Also checks the level and that age is below duration, so a record not yet released still
     * reads as unbound once it has expired or moved.
     */
    public static boolean isBound(Entity entity) {
        Bind bind = BINDS.get(entity.getUUID());
        return bind != null && entity.isAlive() && entity.level() == bind.level && bind.age < bind.duration;
    }

    /**
     * Ticks left for the entity's bind; 0 when there is no record, and never negative.
     */
    public static int remaining(Entity entity) {
        Bind bind = BINDS.get(entity.getUUID());
        return bind == null ? 0 : Math.max(0, bind.duration - bind.age);
    }

    /**
     * Serves both as the search filter in findTarget and as the first check in the player bind.
     */
    private static boolean eligible(ServerPlayer caster, LivingEntity target) {
        return target.isAlive() && !wet(target) && !target.isSpectator() && !(target instanceof ArmorStand)
                && !CloverBlackCrescentHandler.friendly(caster, target)
                && !CloverDarkBindingServerHandler.isBound(target)
                && CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID());
    }

    /**
     * Searches a box from the eye to 24 blocks along the look direction, widened by 0.5. Each
     * candidate's box, widened by 0.4, is clipped against that segment, and the candidate with the
     * nearest hit point and a clear line from the eye to its center wins. nearest starts at 576
     * (24 squared), so only hits closer than 24 blocks count.
     */
    public static LivingEntity findTarget(ServerPlayer caster) {
        Vec3 from = caster.getEyePosition();
        Vec3 end = from.add(caster.getLookAngle().scale(24.0));
        LivingEntity found = null;
        double nearest = 576.0;
        for (LivingEntity target : caster.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(.5), candidate -> eligible(caster, candidate))) {
            Optional<Vec3> hit = target.getBoundingBox().inflate(.4).clip(from, end);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < nearest
                    && clear(caster, from, target.getBoundingBox().getCenter())) {
                found = target;
                nearest = hit.get().distanceToSqr(from);
            }
        }
        return found;
    }

    /**
     * Tests only block colliders and ignores fluids; true when nothing is hit.
     */
    private static boolean clear(LivingEntity caster, Vec3 start, Vec3 end) {
        return caster.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
    }

    /**
     * Checks only that some target exists; otherwise it shows an action-bar hint and returns
     * false.
     */
    public static boolean prepare(ServerPlayer caster) {
        if (findTarget(caster) != null)
            return true;
        caster.displayClientMessage(Component.literal("Aim at an unbound enemy within 24 blocks"), true);
        return false;
    }

    /**
     * Counts the target as wet when it is in water or bubbles, or when any block state inside its
     * box holds water fluid, including waterlogged blocks.
     */
    private static boolean wet(LivingEntity target) {
        return target.isInWaterOrBubble() || target.level().getBlockStates(target.getBoundingBox())
                .anyMatch(state -> state.getFluidState().is(FluidTags.WATER));
    }

    public static boolean cast(ServerPlayer caster) {
        LivingEntity target = findTarget(caster);
        return target != null && bind(caster, target);
    }

    /**
     * Repeats the findTarget checks so a direct call cannot bind an ineligible, distant (over 24
     * blocks), hidden or wet target.
     */
    public static boolean bind(ServerPlayer caster, LivingEntity target) {
        if (!eligible(caster, target) || caster.level() != target.level()
                || caster.distanceToSqr(target) > 576.0
                || !clear(caster, caster.getEyePosition(), target.getBoundingBox().getCenter()) || wet(target))
            return false;
        List<CloverScutumServerHandler.AntiMagicBarrier> barriers = CloverScutumServerHandler
                .antiMagicBarriers(caster, caster.getEyePosition(), target.getBoundingBox().getCenter());
        // The first barrier in the path is struck for 20 and the bind fails.
        if (!barriers.isEmpty()) {
            CloverScutumServerHandler.strikeAntiMagic(barriers.get(0), 20);
            return false;
        }
        ArrayList<Vec3> sources = new ArrayList<>();
        Vec3 center = target.getBoundingBox().getCenter();
        // Takes explosive flame points within 5 blocks of the target, keeping those with a clear
        // line to a point 0.15 above them, up to four.
        for (Vec3 explosive : CloverExplodingFireballHandler.flameSources(caster.serverLevel(), center, 5))
            if (clear(caster, center, explosive.add(0, .15, 0)) && sources.size() < 4)
                sources.add(explosive);
        // Fills any remaining slots by scanning a 9×5×9 block region around the target, stopping
        // once four points are collected.
        for (BlockPos pos : BlockPos.betweenClosed(target.blockPosition().offset(-4, -2, -4),
                target.blockPosition().offset(4, 2, 4))) {
            if (sources.size() >= 4)
                break;
            BlockState state = caster.level().getBlockState(pos);
            // The && binds tighter than ||, so the LIT check applies only to the two campfire
            // types; fire, soul fire and lava count as they are.
            boolean fire = state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.getFluidState().is(FluidTags.LAVA)
                    || (state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
                    && state.getValue(CampfireBlock.LIT);
            // The point is the block's top center, 0.5 above its middle.
            Vec3 point = Vec3.atCenterOf(pos).add(0, .5, 0);
            if (fire && clear(caster, center, point))
                sources.add(point);
        }
        // The bind counts as fueled when the target is already burning or any flame point was
        // found; fueled raises the base from 80 to 140 ticks.
        boolean fueled = target.isOnFire() || !sources.isEmpty();
        // With no flame points, the caster's eye becomes the single rope source, so the payload
        // never carries an empty list.
        if (sources.isEmpty())
            sources.add(caster.getEyePosition());
        Bind bind = new Bind(caster, target, List.copyOf(sources), fueled);
        target.stopRiding();
        BINDS.put(target.getUUID(), bind);
        // A bound player's pending cast is cancelled and any spirit storm is stopped.
        if (target instanceof ServerPlayer targetPlayer) {
            CloverMagicServerHandler.cancelPendingCastForBinding(targetPlayer);
            CloverSpiritStormServerHandler.stop(targetPlayer);
        }
        // The target is pinned and clients are told at once, before the first tickBind.
        hold(bind);
        send(bind, true);
        caster.serverLevel().playSound(null, target.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.3F, .7F);
        return true;
    }

    /**
     * Binds for the swing entity: it uses canDamageTarget and hasLineOfSight instead of eligible,
     * and refuses targets already bound. A barrier blocks the bind without being struck.
     */
    public static boolean bind(MagnaSwingEntity caster, LivingEntity target) {
        if (!(caster.level() instanceof ServerLevel) || target.level() != caster.level()
                || !caster.canDamageTarget(target)
                || caster.distanceToSqr(target) > 576.0
                || !caster.hasLineOfSight(target) || wet(target) || isBound(target))
            return false;
        if (!CloverScutumServerHandler.antiMagicBarriers(caster, caster.getEyePosition(),
                target.getBoundingBox().getCenter()).isEmpty())
            return false;
        Bind bind = new Bind(caster, target);
        BINDS.put(target.getUUID(), bind);
        if (target instanceof ServerPlayer targetPlayer) {
            CloverMagicServerHandler.cancelPendingCastForBinding(targetPlayer);
            CloverSpiritStormServerHandler.stop(targetPlayer);
        }
        hold(bind);
        send(bind, true);
        return true;
    }

    /**
     * Clears velocity and fall distance, and sets hurtMarked so the zeroed motion is sent to the
     * client. It teleports the target back only when it has drifted more than 0.01 blocks (0.0001
     * squared) from the anchor.
     */
    private static void hold(Bind bind) {
        LivingEntity target = bind.target;
        target.stopRiding();
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0;
        target.hurtMarked = true;
        if (target instanceof Mob mob)
            mob.getNavigation().stop();
        if (target.position().distanceToSqr(bind.anchor) > .0001)
            target.teleportTo(bind.anchor.x, bind.anchor.y, bind.anchor.z);
    }

    /**
     * Thanks to short-circuiting, age increments only when every earlier check passes. With
     * duration 80, the 80th successful tick makes age 80 and releases the bind.
     */
    public static void tickBind(LivingEntity target) {
        Bind bind = BINDS.get(target.getUUID());
        if (bind == null)
            return;
        if (!target.isAlive() || target.isRemoved() || target.isSpectator() || !bind.caster.isAlive()
                || bind.caster.isRemoved() || target.level() != bind.level || bind.caster.level() != bind.level
                || wet(target) || ++bind.age >= bind.duration) {
            release(target);
            return;
        }
        hold(bind);
        // Clients are resynced every fourth tick, when age is 4, 8, 12 and so on.
        if (bind.age % 4 == 0)
            send(bind, true);
    }

    /**
     * The record is removed first, so repeated calls do nothing. A player caster gets binding XP
     * equal to the ticks held.
     */
    public static void release(LivingEntity target) {
        Bind bind = BINDS.remove(target.getUUID());
        if (bind == null)
            return;
        send(bind, false);
        if (bind.caster instanceof ServerPlayer player)
            CloverSpellProgressionData.addBindingXp(player, "Flame Rope Solid Binding Formation", bind.age);
    }

    /**
     * For every bind in the caster's level, projects the target center onto the segment from to,
     * clamped to its ends; a zero-length segment uses from. For example, from (0,0,0), to (10,0,0)
     * and center (4,1,0) give fraction 0.4, near (4,0,0) and distance 1. With width 0.5 and a
     * target 1 wide, the limit is 1, so the fire is cleared and the bind released, provided the
     * line is clear and unbarred.
     */
    public static void extinguishAlong(LivingEntity caster, Vec3 from, Vec3 to, double width) {
        // Iterates over a copy because release removes entries from BINDS.
        for (Bind bind : List.copyOf(BINDS.values())) {
            if (bind.level != caster.level())
                continue;
            Vec3 center = bind.target.getBoundingBox().getCenter();
            Vec3 delta = to.subtract(from);
            double fraction = delta.lengthSqr() < 1.0E-8 ? 0
                    : Math.clamp(center.subtract(from).dot(delta) / delta.lengthSqr(), 0, 1);
            Vec3 near = from.add(delta.scale(fraction));
            if (near.distanceToSqr(center) <= Math.pow(width + bind.target.getBbWidth() * .5, 2)
                    && clear(caster, near, center)
                    && CloverScutumServerHandler.antiMagicBarriers(caster, near, center).isEmpty()) {
                bind.target.clearFire();
                release(bind.target);
            }
        }
    }

    /**
     * The rope radius is 0.65 of the target's width plus 0.08, but never below 0.38. The packet
     * goes to the caster, the target and any player within 192 blocks of the anchor.
     */
    private static void send(Bind bind, boolean active) {
        CloverFlameRopePayload payload = new CloverFlameRopePayload(bind.caster.getUUID(), bind.target.getUUID(),
                bind.anchor.x, bind.anchor.y, bind.anchor.z,
                Math.max(.38, bind.target.getBbWidth() * .65 + .08), bind.target.getBbHeight(),
                bind.duration, bind.age, active, bind.sources);
        for (ServerPlayer player : bind.level.players())
            if (player == bind.caster || player == bind.target || player.distanceToSqr(bind.anchor) < 192 * 192)
                PacketDistributor.sendToPlayer(player, payload);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // Runs only on the server, for every living entity; tickBind returns at once when the
        // entity has no bind.
        if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof LivingEntity living)
            tickBind(living);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide())
            return;
        // Works on a copy, since release mutates the map; the bind ends whether the target or the
        // caster left.
        for (Bind bind : List.copyOf(BINDS.values()))
            if (bind.target == event.getEntity() || bind.caster == event.getEntity())
                release(bind.target);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        for (Bind bind : List.copyOf(BINDS.values()))
            if (bind.target == event.getEntity() || bind.caster == event.getEntity())
                release(bind.target);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops all records without sending inactive packets or awarding XP.
        BINDS.clear();
    }

    private static final class Bind {
        final LivingEntity caster;
        final LivingEntity target;
        final ServerLevel level;
        /**
         * Fixed at the target's position when the bind is made; hold keeps returning the target
         * here.
         */
        final Vec3 anchor;
        final List<Vec3> sources;
        final int duration;
        /**
         * Mutable tick counter, raised only in tickBind and reported in each payload.
         */
        int age;

        Bind(ServerPlayer caster, LivingEntity target, List<Vec3> sources, boolean fueled) {
            this.caster = caster;
            this.target = target;
            this.level = caster.serverLevel();
            this.anchor = target.position();
            this.sources = sources;
            // The fueled flag chooses the 140- or 80-tick base before CloverRuneSpell scales it.
            this.duration = new CloverRuneSpell(caster).duration(fueled ? FUELED_DURATION : BASE_DURATION);
        }

        Bind(MagnaSwingEntity caster, LivingEntity target) {
            this.caster = caster;
            this.target = target;
            this.level = (ServerLevel) caster.level();
            this.anchor = target.position();
            // The swing entity's rope runs from its eye to the target's feet, with a fixed 60-tick
            // duration.
            this.sources = List.of(caster.getEyePosition(), target.position());
            this.duration = 60;
        }
    }
}
