/*
 * Freezes a living target in place for a limited time and lets its caster carry it and set it
 * down. activate picks the best-aimed target and hands it to bind. bind records a BindState in the
 * shared BINDINGS map, keyed by target UUID, tells tracking clients to show the effect and returns
 * the duration. On each server tick, onEntityTick reads the state through activeBinding, which
 * drops expired or cross-dimension entries, then pins the target to its anchor or to a point
 * behind its carrier. Every binding that ends goes through finishBinding, which grants the caster
 * XP, finishes the deferred cooldown and gives bound players a short immunity.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDarkBindingServerHandler {
    /**
     * Bounds in ticks for the health-based duration; bind raises the upper one by 27% to leave
     * room for the level bonus, giving 254.
     */
    public static final int MIN_BIND_TICKS = 10;
    public static final int MAX_BIND_TICKS = 200;
    /**
     * Persistent-data key holding the game time until which a player cannot be bound again;
     * finishBinding sets it 60 ticks ahead.
     */
    private static final String PLAYER_BIND_IMMUNITY = "ixnetix_dark_binding_immune_until";
    private static final double TARGET_RANGE = 15.0D;
    /**
     * Live bindings keyed by the bound entity's UUID, held only in memory and shared across all
     * levels; states are immutable records, so every update puts a new one.
     */
    private static final Map<UUID, BindState> BINDINGS = new HashMap<>();

    private CloverDarkBindingServerHandler() {
    }

    /**
     * Returns the bind duration in ticks, or 0 when nothing is in sight or bind refuses the
     * target.
     */
    public static int activate(ServerPlayer player) {
        LivingEntity target = findTarget(player);
        if (target == null) {
            player.displayClientMessage(Component.literal("No target in sight"), true);
            return 0;
        }
        int level = CloverSpellProgressionData.level(player, "Dark Binding");
        return bind(player, target, level);
    }

    public static int bind(LivingEntity caster, LivingEntity target, int level) {
        ServerLevel casterLevel = (ServerLevel) caster.level();
        Vec3 anchor = target.position();
        // Scales the health-based duration by 3% per level above 1, then clamps it to 10..254.
        // Example: a target at half health gets 110 ticks, and at level 5 that becomes 110 × 1.12
        // = 123.2, rounded to 123.
        int duration = Mth.clamp(Math.round(bindDuration(target) * (1.0F + Math.max(0, level - 1) * 0.03F)), MIN_BIND_TICKS, Math.round(MAX_BIND_TICKS * 1.27F));
        long now = casterLevel.getGameTime();
        if (target instanceof ServerPlayer) {
            // Players already held by any binding spell, or still inside their post-binding
            // immunity window, are refused.
            if (isBound(target) || target.getPersistentData().getLong(PLAYER_BIND_IMMUNITY) > now) {
                if (caster instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.literal("Target is recovering from Dark Binding"), true);
                }
                return 0;
            }
            // Players are held much shorter than mobs
            duration = Math.min(25, duration);
        }
        long expiresAt = now + duration;
        BindState state = new BindState(caster.getUUID(), anchor, target.level().dimension(), now, expiresAt, null);
        // Re-binding an already bound target replaces its state; the old state is finished so its
        // caster still gets XP and the cooldown resolves.
        BindState previous = BINDINGS.put(target.getUUID(), state);
        if (previous != null) {
            finishBinding(target, previous);
        }
        if (target instanceof ServerPlayer targetPlayer) {
            // A bound player's pending cast and in-progress moves from the other handlers are
            // cancelled, and the trade handler is told.
            CloverMagicServerHandler.cancelPendingCastForBinding(targetPlayer);
            CloverIaiSlashServerHandler.cancel(targetPlayer, true);
            CloverBluntStrikeServerHandler.cancel(targetPlayer);
            CloverBluntSlashServerHandler.cancel(targetPlayer);
            CloverTradeServerHandler.onPlayerBound(targetPlayer);
        }
        // Clients tracking the target, and the target itself, get the caster, target, duration and
        // a random seed drawn from the caster's RNG.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new CloverDarkBindingVisualPayload(caster.getUUID(), target.getUUID(), duration, caster.getRandom().nextInt()));
        spawnBindingBurst(casterLevel, target);
        casterLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.45F, 0.55F);
        casterLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.68F);
        return duration;
    }

    /**
     * True if any of the binding spells holds the entity; the Dark Binding check here can also
     * expire a stale state as a side effect.
     */
    public static boolean isBound(Entity entity) {
        return CloverDancingDoll.controlled(entity)
                || CloverArrestingDarkWeave.bound(entity)
                || CloverSmokeBinding.bound(entity)
                || CloverLightSwordBinding.bound(entity)
                || CloverEternalPrison.bound(entity)
                || activeBinding(entity) != null
                || CloverLiableTempestServerHandler.isBound(entity)
                || CloverFlameRopeHandler.isBound(entity);
    }

    /**
     * Ends a binding early; does nothing when the entity has none.
     */
    public static void cancel(Entity entity) {
        BindState state = BINDINGS.remove(entity.getUUID());
        if (state == null) {
            return;
        }
        finishBinding(entity, state);
        if (entity.level() instanceof ServerLevel) {
            // A zero duration tells clients to clear the binding visual
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new CloverDarkBindingVisualPayload(entity.getUUID(), entity.getUUID(), 0, 0));
        }
    }

    /**
     * Unlike isBound, this checks only this spell's binding.
     */
    static boolean hasDarkBinding(Entity entity) {
        return activeBinding(entity) != null;
    }

    /**
     * The attacking player is the event entity, so a player held by any binding cannot start melee
     * attacks; HIGHEST priority cancels the attack before other listeners act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isBound(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The credited attacker is preferred, falling back to the entity that directly dealt the
        // damage.
        Entity attacker = event.getSource().getEntity();
        if (attacker == null) {
            attacker = event.getSource().getDirectEntity();
        }
        // Damage from an entity held by Dark Binding or Liable Tempest is cancelled; Flame Rope
        // only blocks damage dealt by mobs.
        if (attacker != null
                && (activeBinding(attacker) != null
                || CloverLiableTempestServerHandler.isBound(attacker)
                || (attacker instanceof Mob && CloverFlameRopeHandler.isBound(attacker)))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only a sneaking, main-hand click by a server player on a living entity is handled here.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !player.isShiftKeyDown()) {
            return;
        }
        BindState state = activeBinding(target);
        // Only the player who cast the binding may carry its target.
        if (state == null || !state.casterUuid().equals(player.getUUID())) {
            return;
        }
        // The event is consumed even when carrying is then refused, so the click does nothing
        // else.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (isBound(player)) {
            player.displayClientMessage(Component.literal("You cannot carry someone while bound"), true);
            return;
        }
        // Sneak-clicking the target you already carry puts it down again
        boolean release = player.getUUID().equals(state.carrierUuid());
        if (!release) {
            // A player carries one target at a time through this path; any other target they carry
            // is set down first.
            releaseOtherCarriedTargets(player, target.getUUID());
        }
        // Releasing leaves the target where it now is, while carrying computes a spot behind the
        // player that onEntityTick keeps updating. Start time and expiry are kept, so carrying
        // does not extend the bind.
        Vec3 anchor = release ? target.position() : carryAnchor(player, target);
        BINDINGS.put(target.getUUID(), new BindState(state.casterUuid(), anchor, state.dimension(), state.startedAt(), state.expiresAt(), release ? null : player.getUUID()));
        player.displayClientMessage(Component.literal((release ? "Released " : "Carrying ") + target.getDisplayName().getString()), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !player.isShiftKeyDown()) {
            return;
        }
        // Only a player who is carrying something changes block clicks; otherwise right-clicking a
        // block works as normal.
        CarriedBinding carried = carriedBy(player);
        if (carried == null) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The target goes into the block next to the clicked face; for example, clicking the top
        // of a block at y 64 aims at y 65.
        BlockPos destinationBlock = event.getPos().relative(event.getFace());
        Vec3 anchor = safePlacementAnchor(player.serverLevel(), carried.target(), destinationBlock);
        BindState state = carried.state();
        BINDINGS.put(carried.target().getUUID(), new BindState(state.casterUuid(), anchor, state.dimension(), state.startedAt(), state.expiresAt(), null));
        // The target is teleported at once, not on the next tick, with momentum cleared; its
        // carrierUuid is null, so it stays at the new anchor.
        carried.target().teleportTo(anchor.x, anchor.y, anchor.z);
        carried.target().setDeltaMovement(Vec3.ZERO);
        player.displayClientMessage(Component.literal("Placed " + carried.target().getDisplayName().getString()), true);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // activeBinding also expires finished states here, so a binding ends on the first tick at
        // or after its expiry even if nothing else checks it.
        BindState state = activeBinding(entity);
        if (state == null || !(entity instanceof LivingEntity target) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // A dead or spectating target ends the binding at once, with the usual finish rewards.
        if (!target.isAlive() || target.isSpectator()) {
            BindState oldState = BINDINGS.remove(target.getUUID());
            finishBinding(target, oldState);
            return;
        }
        Vec3 anchor = state.anchor();
        // While the target is carried, its anchor follows the carrier every tick and the refreshed
        // state is stored.
        if (state.carrierUuid() != null) {
            Entity carrierEntity = level.getEntity(state.carrierUuid());
            if (carrierEntity instanceof LivingEntity carrier
                    && carrier.isAlive()
                    && !carrier.isSpectator()
                    && !isBound(carrier)) {
                anchor = carryAnchor(carrier, target);
                state = new BindState(state.casterUuid(), anchor, state.dimension(), state.startedAt(), state.expiresAt(), state.carrierUuid());
                BINDINGS.put(target.getUUID(), state);
            } else {
                // Carrier is gone or unable to carry: drop the target where it is
                anchor = target.position();
                state = new BindState(state.casterUuid(), anchor, state.dimension(), state.startedAt(), state.expiresAt(), null);
                BINDINGS.put(target.getUUID(), state);
            }
        }
        // Velocity and fall distance are reset every tick; hurtMarked makes the server send the
        // zeroed motion to the client.
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        target.hasImpulse = true;
        target.hurtMarked = true;
        // Teleports only when the target is more than 0.01 blocks off its anchor (0.0001 squared),
        // so a target already in place is not teleported every tick.
        if (target.position().distanceToSqr(anchor) > 0.0001D) {
            target.teleportTo(anchor.x, anchor.y, anchor.z);
        }
        if (target instanceof Mob mob) {
            // Stopping navigation keeps a mob from planning moves it would only be snapped back
            // from.
            mob.getNavigation().stop();
        }
        // Ring particles are sent every fourth tick.
        if ((target.tickCount & 3) == 0) {
            spawnBindingParticles(level, target);
        }
    }

    /**
     * Returns the live state, or null on the client, when unbound, or once the target has changed
     * dimension or reached expiresAt. Those last two cases remove the entry and finish it here, so
     * any lookup can end a binding.
     */
    private static BindState activeBinding(Entity entity) {
        if (entity.level().isClientSide()) {
            return null;
        }
        BindState state = BINDINGS.get(entity.getUUID());
        if (state == null) {
            return null;
        }
        if (!entity.level().dimension().equals(state.dimension()) || entity.level().getGameTime() >= state.expiresAt()) {
            BINDINGS.remove(entity.getUUID());
            finishBinding(entity, state);
            return null;
        }
        return state;
    }

    /**
     * Shared end step for expiry, cancellation, replacement and death; a null state or a
     * client-side level does nothing.
     */
    private static void finishBinding(Entity target, BindState state) {
        if (state == null || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        if (target instanceof ServerPlayer) {
            // 60 ticks of immunity, which bind checks before it will hold a player again.
            target.getPersistentData().putLong(PLAYER_BIND_IMMUNITY, level.getGameTime() + 60L);
        }
        ServerPlayer caster = level.getServer().getPlayerList().getPlayer(state.casterUuid());
        if (caster != null) {
            // XP equals the ticks the binding lasted; an offline caster gets none, but the
            // cooldown is still finished.
            CloverSpellProgressionData.addBindingXp(caster, "Dark Binding", Math.max(0L, level.getGameTime() - state.startedAt()));
        }
        CloverMagicServerHandler.finishDeferredSpellCooldown(level, state.casterUuid(), "Dark Binding");
    }

    // The more health the target has lost, the longer the bind lasts
    private static int bindDuration(LivingEntity target) {
        // Max health is floored at 1 so the division below never divides by zero.
        float maxHealth = Math.max(1.0F, target.getMaxHealth());
        float healthPercent = Mth.clamp(target.getHealth() / maxHealth, 0.0F, 1.0F);
        // Dividing by 0.95 lets a target at 5% health or less reach full strength. Example: 50%
        // health gives 0.5 / 0.95 ≈ 0.526, so 10 + 190 × 0.526 ≈ 110 ticks; full health gives the
        // minimum of 10.
        float bindStrength = Mth.clamp((1.0F - healthPercent) / 0.95F, 0.0F, 1.0F);
        return Mth.clamp(Math.round(Mth.lerp(bindStrength, MIN_BIND_TICKS, MAX_BIND_TICKS)), MIN_BIND_TICKS, MAX_BIND_TICKS);
    }

    private static Vec3 carryAnchor(LivingEntity carrier, LivingEntity target) {
        // The look vector is flattened so the carried target stays level behind the carrier
        // however it looks up or down.
        Vec3 horizontalLook = carrier.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (horizontalLook.lengthSqr() < 0.00001D) {
            // Looking straight up or down flattens to almost zero, so the yaw alone gives the
            // direction.
            horizontalLook = Vec3.directionFromRotation(0.0F, carrier.getYRot()).multiply(1.0D, 0.0D, 1.0D);
        }
        horizontalLook = horizontalLook.normalize();
        // Places the target behind the carrier, 0.85 blocks plus a quarter of its width back and
        // 0.35 above the carrier's feet; a target 0.6 wide sits 1.0 block back.
        return carrier.position().subtract(horizontalLook.scale(0.85D + target.getBbWidth() * 0.25D)).add(0.0D, 0.35D, 0.0D);
    }

    private static void releaseOtherCarriedTargets(ServerPlayer carrier, UUID exceptTargetUuid) {
        // setValue replaces values without changing the map's structure, so updating entries while
        // iterating does not throw.
        for (Map.Entry<UUID, BindState> entry : BINDINGS.entrySet()) {
            BindState state = entry.getValue();
            if (!entry.getKey().equals(exceptTargetUuid) && carrier.getUUID().equals(state.carrierUuid())) {
                Entity target = carrier.serverLevel().getEntity(entry.getKey());
                // A target not loaded in the carrier's level keeps its old anchor.
                Vec3 anchor = target == null ? state.anchor() : target.position();
                entry.setValue(new BindState(state.casterUuid(), anchor, state.dimension(), state.startedAt(), state.expiresAt(), null));
            }
        }
    }

    /**
     * Returns the first live carried target found; stale entries are skipped, not removed, and are
     * left for activeBinding to clean up.
     */
    private static CarriedBinding carriedBy(ServerPlayer carrier) {
        long gameTime = carrier.serverLevel().getGameTime();
        for (Map.Entry<UUID, BindState> entry : BINDINGS.entrySet()) {
            BindState state = entry.getValue();
            if (!carrier.getUUID().equals(state.carrierUuid())
                    || !carrier.level().dimension().equals(state.dimension())
                    || gameTime >= state.expiresAt()) {
                continue;
            }
            Entity target = carrier.serverLevel().getEntity(entry.getKey());
            if (target instanceof LivingEntity living && living.isAlive() && !living.isSpectator()) {
                return new CarriedBinding(living, state);
            }
        }
        return null;
    }

    // Finds the lowest free spot up to three blocks above the clicked face
    private static Vec3 safePlacementAnchor(ServerLevel level, LivingEntity target, BlockPos destinationBlock) {
        // When no checked height is free, the target is still put at the bottom centre of the
        // destination block.
        Vec3 fallback = Vec3.atBottomCenterOf(destinationBlock);
        for (int yOffset = 0; yOffset <= 3; yOffset++) {
            Vec3 candidate = fallback.add(0.0D, yOffset, 0.0D);
            AABB movedBox = target.getBoundingBox()
                    .move(candidate.subtract(target.position()))
                    .deflate(0.0001D);
            if (level.noCollision(target, movedBox)) {
                return candidate;
            }
        }
        return fallback;
    }

    private static LivingEntity findTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // A box swept 15 blocks along the look and grown by 1.5 gives the coarse candidate set
        // before the exact aim test.
        AABB area = player.getBoundingBox().expandTowards(look.scale(TARGET_RANGE)).inflate(1.5D);
        List<LivingEntity> targets = player.serverLevel().getEntitiesOfClass(LivingEntity.class, area, target -> {
            if (!isValidTarget(player, target) || !player.hasLineOfSight(target)) {
                return false;
            }
            Vec3 center = centerOf(target);
            // The projection is the distance along the aim line; targets behind the player, closer
            // than 0.2 or beyond 15 blocks are dropped.
            double projection = center.subtract(eye).dot(look);
            if (projection < 0.2D || projection > TARGET_RANGE) {
                return false;
            }
            // Accepts targets whose centre lies within 1 block plus half their width of the aim
            // line.
            double radius = 1.0D + target.getBbWidth() * 0.5D;
            return center.distanceToSqr(eye.add(look.scale(projection))) <= radius * radius;
        });
        // The lowest score wins.
        targets.sort(Comparator.comparingDouble(target -> targetScore(eye, look, target)));
        return targets.isEmpty() ? null : targets.getFirst();
    }

    /**
     * Scores distance along the aim plus three times the squared offset from it, so being centred
     * outweighs being close. Example: a mob 5 blocks out and 0.5 off scores 5.75. It loses to one
     * 4 blocks out and 0.3 off, which scores 4.27, but beats one 4 blocks out and 1.0 off, which
     * scores 7.
     */
    private static double targetScore(Vec3 eye, Vec3 look, LivingEntity target) {
        Vec3 center = centerOf(target);
        double projection = Mth.clamp(center.subtract(eye).dot(look), 0.0D, TARGET_RANGE);
        return projection + center.distanceToSqr(eye.add(look.scale(projection))) * 3.0D;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        // Excludes the caster, dead or spectating entities, armor stands, the listed spell
        // entities and the caster's allies.
        return target != player
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !(target instanceof BlackBladeEntity)
                && !(target instanceof LightlessSlashEntity)
                && !(target instanceof DimensionSlashEntity)
                && !(target instanceof DeathThrustEntity)
                && !(target instanceof BlackHoleEntity)
                && !(target instanceof BlackMoonEntity)
                && !(target instanceof BlackCocoonEntity)
                && !(target instanceof BroomEntityEntity)
                && !player.isAlliedTo(target);
    }

    /**
     * One-time burst of ink and smoke around the target, with the spread scaled to its size.
     */
    private static void spawnBindingBurst(ServerLevel level, LivingEntity target) {
        Vec3 center = centerOf(target);
        level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, 24,
                target.getBbWidth() * 0.65D + 0.25D,
                target.getBbHeight() * 0.42D,
                target.getBbWidth() * 0.65D + 0.25D,
                0.055D);
        level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 18,
                target.getBbWidth() * 0.72D + 0.3D,
                target.getBbHeight() * 0.45D,
                target.getBbWidth() * 0.72D + 0.3D,
                0.035D);
    }

    private static void spawnBindingParticles(ServerLevel level, LivingEntity target) {
        double radius = target.getBbWidth() * 0.65D + 0.24D;
        // The angle advances 0.31 radians per tick, so the ring turns.
        double angle = target.tickCount * 0.31D;
        for (int index = 0; index < 3; index++) {
            // Three points 120 degrees apart, at 25%, 49% and 73% of the target's height; the
            // first is ink and the others smoke.
            double currentAngle = angle + index * 6.2831855F / 3.0D;
            double y = target.getY() + target.getBbHeight() * (0.25D + index * 0.24D);
            level.sendParticles(index == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE,
                    target.getX() + Math.cos(currentAngle) * radius,
                    y,
                    target.getZ() + Math.sin(currentAngle) * radius,
                    1, 0.025D, 0.035D, 0.025D, 0.01D);
        }
    }

    /**
     * Middle of the bounding box, used for aiming and for particles.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * carrierUuid is null unless a player is carrying the target; startedAt sets the XP and
     * expiresAt the end.
     */
    private record BindState(UUID casterUuid, Vec3 anchor, ResourceKey<Level> dimension, long startedAt, long expiresAt, UUID carrierUuid) {
    }

    /**
     * A carried target paired with its state, as returned by carriedBy.
     */
    private record CarriedBinding(LivingEntity target, BindState state) {
    }
}
