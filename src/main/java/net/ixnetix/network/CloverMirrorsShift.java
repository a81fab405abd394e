/*
 * Runs a mirror teleport spell on the server: a caster may pick a living target (or themselves),
 * aim at a destination, optionally wind up, then shift the target there. select() stores a timed
 * target in SELECTED, windup() stores a checked Plan in PREPARING, and cast() re-checks that Plan,
 * moves the target and moves its id into EFFECTS for a short mirror visual. The server tick
 * handler expires stale selections, windups and effects and streams CloverMirrorPayload updates.
 * Tracking, logout, dimension-change and server-stop handlers keep these static maps and clients'
 * mirror visuals in step.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMirrorsShift {
    /**
     * Base reach in blocks; the effective reach from range() scales it by the caster's progression
     * multiplier, so a multiplier of 1.5 gives 30 blocks.
     */
    public static final double RANGE = 20.0D;
    private static double range(ServerPlayer player) {
        return RANGE * CloverSpellProgressionData.utilityDistanceMultiplier(player, "Mirrors Shift");
    }
    /**
     * Keyed by caster UUID; an absent entry means the spell acts on the caster. Entries expire 200
     * game ticks after selection.
     */
    private static final Map<UUID, Selection> SELECTED = new HashMap<>();
    /**
     * Keyed by caster UUID, one active windup per caster; windup() cancels any earlier one before
     * adding a new one.
     */
    private static final Map<UUID, Plan> PREPARING = new HashMap<>();
    /**
     * Keyed by Plan id rather than caster, so one caster can hold several finished mirror effects
     * at once.
     */
    private static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();

    private record Selection(LivingEntity target, ServerLevel level, long until) {}
    /**
     * Snapshot taken when the spell is planned: from is the target's position then, feet is where
     * its feet will land, and center, normal, width and height describe the mirror frame. until is
     * the game tick when the windup lapses and total is the windup length used for progress.
     */
    private record Plan(
            UUID id,
            ServerPlayer caster,
            ServerLevel level,
            LivingEntity target,
            Vec3 from,
            Vec3 feet,
            Vec3 center,
            Vec3 normal,
            float width,
            float height,
            long until,
            int total
    ) {}
    private record Effect(Plan plan, long until) {}

    public static boolean matches(int type, int spell) {
        return "mirror".equals(CloverMagicData.magicId(type)) && spell == 3;
    }
    public static int preparingCount() {
        return PREPARING.size();
    }
    public static int effectCount() {
        return EFFECTS.size();
    }

    /**
     * Caster-side gate, re-run on every check and every tick: the caster must still be alive,
     * connected, in the plan's level, holding mirror spell 3 and not restrained.
     */
    private static boolean valid(ServerPlayer player, ServerLevel level) {
        return player.isAlive()
                && !player.hasDisconnected()
                && !player.isSpectator()
                && player.level() == level
                && matches(CloverMagicServerHandler.getActiveMagicType(player), 3)
                && !CloverRestraintGate.blocked(player);
    }
    /**
     * Target-side gate. Mounted or ridden entities, armor stands, the two vanilla bosses and
     * entities blocked by the ritual or exam handlers are refused. Invulnerability only refuses
     * others, so a caster can always shift themselves if the other checks pass.
     */
    private static boolean permitted(ServerPlayer player, LivingEntity target) {
        if (target == null
                || !target.isAlive()
                || target.isRemoved()
                || target.isSpectator()
                || target.level() != player.level()
                || target.isPassenger()
                || target.isVehicle()
                || target instanceof ArmorStand
                || CloverRestraintGate.blocked(target)
                || target instanceof EnderDragon
                || target instanceof WitherBoss
                || LiebeEntity.blocksRitualInteraction(player, target)
                || CloverEntranceExamServerHandler.blocksExamInteraction(player, target)) return false;
        if (target != player && target.isInvulnerable()) return false;
        // Another player is allowed only as an ally, or when server PvP is on and the caster could
        // harm them.
        return !(target instanceof ServerPlayer other)
                || other == player
                || player.isAlliedTo(other)
                || (player.server.isPvpAllowed() && player.canHarmPlayer(other));
    }

    public static LivingEntity selection(ServerPlayer player) {
        Selection selection = SELECTED.get(player.getUUID());
        return selection == null ? null : selection.target();
    }
    /**
     * Shift + Use handler: a miss clears the selection back to self mode, while hitting a refused
     * entity keeps whatever was selected before.
     */
    public static void select(ServerPlayer player) {
        int magic = CloverMagicData.findMagicType("mirror");
        if (!valid(player, player.serverLevel())
                || !CloverSpellDiscoveryData.canUseSpell(player, magic, 3, true)) return;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range(player)));
        BlockHitResult wall = player.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // Entities are only searched up to the first solid block, so a target behind a wall cannot
        // be picked.
        Vec3 search = wall.getLocation();
        LivingEntity best = null;
        // Starting at the wall distance means only entities whose box is entered strictly before
        // the wall can win, and each later win must be strictly closer.
        double bestDistance = eye.distanceToSqr(search);
        for (LivingEntity candidate : player.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(eye, search).inflate(1.0D),
                entity -> entity != player
                        && entity.isAlive()
                        && !entity.isSpectator()
                        && !(entity instanceof ArmorStand)
                )) {
            // A caster whose eye is inside a candidate's box (inflated by 0.1) counts as hitting
            // it at distance zero, because AABB.clip finds no entry point from inside.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.10D)
                    .contains(eye) ? Optional.of(eye) : candidate.getBoundingBox().inflate(0.10D).clip(eye, search);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestDistance) {
                best = candidate;
                bestDistance = eye.distanceToSqr(hit.get());
            }
        }
        if (best == null) {
            SELECTED.remove(player.getUUID());
            message(player, "Mirrors Shift: self mode");
            return;
        }
        if (!permitted(player, best)) {
            message(player, "That entity cannot be shifted");
            return;
        }
        // The selection expires 200 game ticks (10 seconds at 20 ticks per second) after this
        // call.
        SELECTED.put(player.getUUID(), new Selection(best, player.serverLevel(), player.level().getGameTime() + 200L));
        message(player, "Mirrors Shift: " + best.getName().getString()
                + " selected. Aim at a destination and Use; Shift + Use empty space to clear.");
    }
    private static LivingEntity subject(ServerPlayer player) {
        Selection selection = SELECTED.get(player.getUUID());
        return selection == null ? player : selection.target();
    }
    /**
     * True when nothing is selected. With a selection, it must be in the caster's level, not
     * expired, within range of the caster and still permitted; && binds tighter than ||, so all
     * four apply together.
     */
    private static boolean selectedValid(ServerPlayer player) {
        Selection selection = SELECTED.get(player.getUUID());
        return selection == null
                || selection.level() == player.level()
                && player.level().getGameTime() < selection.until()
                && player.distanceToSqr(selection.target()) <= Mth.square(range(player))
                && permitted(player, selection.target());
    }

    /**
     * Turns the block the caster looks at into a landing spot for the target's feet.
     */
    public static Vec3 destination(ServerPlayer player, LivingEntity target) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye,
                eye.add(player.getLookAngle().scale(range(player))),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        if (hit.getType() == HitResult.Type.MISS) {
            // On a miss the point is measured from the caster's feet, not the eye, at full reach
            // along the look direction.
            return player.position().add(player.getLookAngle().scale(range(player)));
        }
        // Top face: feet land just above the surface.
        if (hit.getDirection() == Direction.UP) return hit.getLocation().add(0.0D, 0.02D, 0.0D);
        if (hit.getDirection() == Direction.DOWN) {
            // Bottom face (a ceiling): the whole body hangs below it with a 0.08 gap, e.g. a
            // 1.8-tall target's feet go 1.88 below the hit point.
            return hit.getLocation().add(0.0D, -target.getBbHeight() - 0.08D, 0.0D);
        }
        // Side face: drop by the caster's eye height, then push out of the wall by half the
        // target's width plus 0.16, e.g. 0.46 blocks for a 0.6-wide target.
        return hit.getLocation()
                .subtract(0.0D, player.getEyeHeight(), 0.0D)
                .add(Vec3.atLowerCornerOf(hit.getDirection().getNormal())
                        .scale(target.getBbWidth() / 2.0D + 0.16D));
    }
    /**
     * Builds a Plan for the current subject, or null if the subject or selection fails its gates;
     * the destination itself is only checked later by safe().
     */
    private static Plan plan(ServerPlayer player, int ticks) {
        LivingEntity target = subject(player);
        if (!permitted(player, target) || !selectedValid(player)) return null;
        Vec3 feet = destination(player, target);
        Vec3 normal = CloverRealDouble.forward(player);
        float scale = target.getScale();
        // The frame is never smaller than a scaled 1.05 by 1.85 panel. For a scale-1 target 0.6
        // wide and 1.8 tall this gives width max(1.05, 0.66) = 1.05 and height max(1.85, 1.836) =
        // 1.85.
        float width = Math.max(1.05F * scale, target.getBbWidth() * 1.10F);
        float height = Math.max(1.85F * scale, target.getBbHeight() * 1.02F);
        // The mirror stands behind the landing spot along the normal: in the example above it is
        // 0.3 + 0.25 = 0.55 back and 0.975 up from the feet.
        Vec3 center = feet.subtract(normal.scale(target.getBbWidth() / 2.0D + 0.25D * scale))
                .add(0.0D, height * 0.5D + 0.05D, 0.0D);
        return new Plan(
                UUID.randomUUID(),
                player,
                player.serverLevel(),
                target,
                target.position(),
                feet,
                center,
                normal,
                width,
                height,
                player.level().getGameTime() + ticks + 2L,
                Math.max(1, ticks)
        );
    }
    /**
     * Re-validates a Plan just before use, since the world and the target may have changed since
     * planning.
     */
    private static boolean safe(Plan plan) {
        ServerPlayer player = plan.caster();
        LivingEntity target = plan.target();
        ServerLevel level = plan.level();
        Vec3 feet = plan.feet();
        // Besides the gates, the target must not have drifted more than 3 blocks from where the
        // plan found it, and the jump must cover at least 1 block.
        if (!valid(player, level)
                || !permitted(player, target)
                || !selectedValid(player)
                || player.distanceToSqr(target) > Mth.square(range(player))
                || target.position().distanceToSqr(plan.from()) > 9.0D
                || player.position().distanceToSqr(feet) > Mth.square(range(player) + 1.0D)
                || target.position().distanceToSqr(feet) < 1.0D) return false;
        // The target's current box translated to the landing spot; the later block, fluid and
        // collision checks all use this box.
        AABB body = target.getBoundingBox().move(feet.subtract(target.position()));
        if (feet.y < level.getMinBuildHeight() + 1
                || body.maxY > level.getMaxBuildHeight() - 1
                || !level.getWorldBorder().isWithinBounds(body)
                || BarrierProtection.blocksTeleport(player, level, feet)
                || !CloverFinralGateHandler.safeEntity(target, feet)) return false;
        // The upper corner is pulled in by 1.0E-5 so a box ending exactly on a block boundary does
        // not scan the next block up.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY, body.minZ),
                BlockPos.containing(body.maxX - 1.0E-5D, body.maxY - 1.0E-5D, body.maxZ - 1.0E-5D)
        )) {
            // Unloaded chunks and any fluid inside the body box reject the destination.
            if (!level.hasChunkAt(pos) || !level.getFluidState(pos).isEmpty()) return false;
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.FIRE)
                    || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.WITHER_ROSE)) return false;
        }
        // Samples the block 0.05 below the feet to find what the target would stand on.
        BlockPos floor = BlockPos.containing(feet.add(0.0D, -0.05D, 0.0D));
        BlockState beneath = level.getBlockState(floor);
        if (beneath.is(Blocks.MAGMA_BLOCK)
                || beneath.is(Blocks.CACTUS)
                || beneath.is(Blocks.CAMPFIRE)
                || beneath.is(Blocks.SOUL_CAMPFIRE)) return false;
        Vec3 n = plan.normal();
        // x is n turned 90 degrees about the vertical, i.e. the horizontal direction across the
        // mirror's face.
        Vec3 x = new Vec3(n.z, 0.0D, -n.x);
        // Frame depth grows with its size: 1.05 + 1.85 = 2.9 gives 0.116 blocks.
        double thickness = (plan.width() + plan.height()) * 0.04D;
        // Half-extents of the frame box, using 0.61 of the width and height plus the depth along
        // the normal, projected onto the world axes.
        Vec3 extent = new Vec3(
                Math.abs(x.x) * plan.width() * 0.61D + Math.abs(n.x) * thickness,
                plan.height() * 0.61D,
                Math.abs(x.z) * plan.width() * 0.61D + Math.abs(n.z) * thickness
        );
        AABB frame = new AABB(plan.center().subtract(extent), plan.center().add(extent));
        if (!level.getWorldBorder().isWithinBounds(frame)
                || !level.hasChunkAt(BlockPos.containing(plan.center()))
                || !level.noCollision(target, body)) return false;
        // Line of sight runs from the caster's eye to the destination at the lower of the two eye
        // heights; any solid block on the way blocks the cast.
        BlockHitResult clear = level.clip(new ClipContext(
                player.getEyePosition(),
                feet.add(0.0D, Math.min(player.getEyeHeight(), target.getEyeHeight()), 0.0D),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        return clear.getType() == HitResult.Type.MISS;
    }

    /**
     * Dry-run check used before casting: it reuses a stored windup plan or builds a throwaway
     * one-tick plan, and never stores anything.
     */
    public static boolean prepare(ServerPlayer player, boolean message) {
        Plan existing = PREPARING.get(player.getUUID());
        Plan plan = existing == null ? plan(player, 1) : existing;
        boolean valid = plan != null && safe(plan);
        if (!valid && message) {
            message(player, "Mirrors Shift needs a clear destination and mirror, with a movable target within 20 blocks");
        }
        return valid;
    }
    public static Vec3 pendingDestination(ServerPlayer player) {
        Plan plan = PREPARING.get(player.getUUID());
        return plan == null ? null : plan.feet();
    }
    /**
     * Broadcasts the mirror's current state. Every teardown path in this code sends timeout 0 with
     * progress 0, while live updates carry the remaining ticks.
     */
    private static void send(Plan plan, int timeout, float progress) {
        CloverMirrorPayload payload = new CloverMirrorPayload(
                plan.id(),
                plan.caster().getUUID(),
                plan.center(),
                plan.normal(),
                plan.width(),
                plan.height(),
                Math.max(0, timeout),
                progress
        );
        // The caster always gets the update; other players only within 128 blocks of the mirror.
        for (ServerPlayer player : plan.level().players()) {
            if (player == plan.caster() || player.distanceToSqr(plan.center()) < 16_384.0D) {
                PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
            }
        }
    }
    /**
     * Cancelling first clears the previous mirror on clients before a new one, with a fresh id, is
     * sent. An unsafe plan is dropped silently.
     */
    public static void windup(ServerPlayer player, int ticks) {
        cancelWindup(player);
        Plan plan = plan(player, ticks);
        if (plan == null || !safe(plan)) return;
        PREPARING.put(player.getUUID(), plan);
        // ticks + 2 matches the slack built into Plan.until.
        send(plan, ticks + 2, 0.0F);
    }
    public static void cancelWindup(ServerPlayer player) {
        Plan plan = PREPARING.remove(player.getUUID());
        if (plan != null) send(plan, 0, 0.0F);
    }
    /**
     * Completes the spell from a stored windup or, without one, from a fresh one-tick plan.
     * Returns true only if the target ends within 0.1 blocks of the landing spot.
     */
    public static boolean cast(ServerPlayer player) {
        Plan plan = PREPARING.get(player.getUUID());
        if (plan == null) plan = plan(player, 1);
        if (plan == null || !safe(plan)) {
            cancelWindup(player);
            return false;
        }
        // Removing before the move keeps a failed move from leaving a stale windup behind.
        PREPARING.remove(player.getUUID());
        Vec3 from = plan.target().position();
        CloverFinralGateHandler.move(plan.target(), plan.feet().subtract(from));
        // Zeroing velocity and fall distance stops leftover motion or stored fall damage from
        // carrying over to the new spot; hurtMarked makes vanilla resend the entity's motion to
        // clients.
        plan.target().setDeltaMovement(Vec3.ZERO);
        plan.target().fallDistance = 0.0F;
        plan.target().hurtMarked = true;
        // 0.01 is 0.1 squared. On a miss the selection is kept, so the caster can retry on the
        // same target.
        if (plan.target().position().distanceToSqr(plan.feet()) > 0.01D) {
            send(plan, 0, 0.0F);
            return false;
        }
        SELECTED.remove(player.getUUID());
        // The mirror visual lingers for 26 game ticks and is keyed by plan id, so later casts do
        // not overwrite it.
        EFFECTS.put(plan.id(), new Effect(plan, plan.level().getGameTime() + 26L));
        send(plan, 26, 1.0F);
        plan.level().playSound(
                null,
                BlockPos.containing(from),
                SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS,
                0.55F,
                1.70F
        );
        plan.level().playSound(
                null,
                BlockPos.containing(plan.feet()),
                SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS,
                0.65F,
                1.35F
        );
        return true;
    }

    private static void message(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message), true);
    }
    /**
     * Clears everything the caster owns: the selection, any windup and every lingering effect,
     * with a clear packet for each.
     */
    public static void dismiss(ServerPlayer player) {
        SELECTED.remove(player.getUUID());
        cancelWindup(player);
        // Iterates a copy because entries are removed from EFFECTS inside the loop.
        for (Effect effect : List.copyOf(EFFECTS.values())) {
            if (effect.plan().caster() != player) continue;
            EFFECTS.remove(effect.plan().id());
            send(effect.plan(), 0, 0.0F);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Copies of each map are iterated, since entries may be removed during the pass. A player
        // who is offline loses the selection without a message.
        for (Map.Entry<UUID, Selection> entry : List.copyOf(SELECTED.entrySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null
                    || !valid(player, entry.getValue().level())
                    || !selectedValid(player)) {
                SELECTED.remove(entry.getKey());
                if (player != null && player.isAlive()) message(player, "Mirrors Shift target lost: self mode");
            }
        }
        for (Plan plan : List.copyOf(PREPARING.values())) {
            // Plans are skipped unless their caster belongs to the server being ticked.
            if (plan.caster().server != event.getServer()) continue;
            long remaining = plan.until() - plan.level().getGameTime();
            if (!valid(plan.caster(), plan.level()) || remaining <= 0L) {
                cancelWindup(plan.caster());
            } else if (remaining % 2L == 0L) {
                send(plan, (int) remaining, 1.0F - Mth.clamp(remaining / (float) plan.total(), 0.0F, 1.0F));
            }
        }
        for (Effect effect : List.copyOf(EFFECTS.values())) {
            Plan plan = effect.plan();
            if (plan.caster().server != event.getServer()) continue;
            int remaining = (int) (effect.until() - plan.level().getGameTime());
            if (!valid(plan.caster(), plan.level()) || remaining <= 0) {
                EFFECTS.remove(plan.id());
                send(plan, 0, 0.0F);
            } else if (remaining % 6 == 0) {
                send(plan, remaining, 1.0F);
            }
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer audience)
                || !(event.getTarget() instanceof ServerPlayer magic)) return;
        Plan plan = PREPARING.get(magic.getUUID());
        if (plan != null) {
            PacketDistributor.sendToPlayer(audience, new CloverMirrorPayload(
                    plan.id(),
                    magic.getUUID(),
                    plan.center(),
                    plan.normal(),
                    plan.width(),
                    plan.height(),
                    (int) Math.max(1L, plan.until() - plan.level().getGameTime()),
                    0.0F
            ), new CustomPacketPayload[0]);
        }
        for (Effect effect : EFFECTS.values()) {
            if (effect.plan().caster() != magic) continue;
            Plan current = effect.plan();
            PacketDistributor.sendToPlayer(audience, new CloverMirrorPayload(
                    current.id(),
                    magic.getUUID(),
                    current.center(),
                    current.normal(),
                    current.width(),
                    current.height(),
                    (int) Math.max(1L, effect.until() - current.level().getGameTime()),
                    1.0F
            ), new CustomPacketPayload[0]);
        }
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
    }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
    }
    /**
     * The maps are static and outlive a single server instance, so they are emptied when the
     * server stops.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SELECTED.clear();
        PREPARING.clear();
        EFFECTS.clear();
    }

    private CloverMirrorsShift() {}
}
