/*
 * Simulates a straight-flying roar projectile on the server and streams its state to nearby
 * clients. cast builds a Roar, stores it in the static ACTIVE map under its spell id and
 * broadcasts it, and each post-server tick then advances every roar in turn: end checks,
 * deflecting guards, living-entity interactions, shields, terrain breaking, then damage along the
 * segment actually travelled, followed by a state resend. finish removes a roar and sends its
 * final state, and a second call for the same roar does nothing. track replays live roars to
 * players who begin tracking the owner, and stopped empties the map.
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

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Runs the roar projectile on the server and syncs its flight to nearby players. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverChimerasRoar {
    /**
     * Spell id checked by matches and reported with damage XP in strike.
     */
    public static final int SPELL = 1;
    /**
     * Maximum distance in blocks a roar may travel; tick shortens the last step so travel lands
     * exactly on it.
     */
    public static final double RANGE = 40.0;
    /**
     * Live roars keyed by their spell id; entries leave only through finish or stopped.
     */
    private static final Map<UUID, Roar> ACTIVE = new HashMap<>();

    /**
     * Mutable per-flight state; owner, direction, damage, speed and beast are rewritten when
     * stepLiving's redirect callback fires.
     */
    private static final class Roar {
        final UUID id;
        final ServerLevel level;
        LivingEntity owner;
        /**
         * UUIDs already struck, so each target is hit at most once per flight; the redirect
         * callback clears it.
         */
        final Set<UUID> hit = new HashSet<>();
        Vec3 origin;
        Vec3 position;
        Vec3 direction;
        final float size;
        float damage;
        float speed = 2.5f;
        double travel;
        int age;
        /**
         * Blocks this roar may still destroy over its whole flight; terrain also caps breaking at
         * 48 per tick.
         */
        int blocks = 192;
        boolean beast = true;
        final CloverSpellBudget budget = CloverSpellBudget.current();

        Roar(LivingEntity owner, float budget, float output) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.id = CloverSharedCast.spellId();
            // Size is the square root of output clamped to 1..5, so 1 to about 2.24; output 4
            // gives size 2 and a hit radius of 2.2.
            this.size = (float) Math.sqrt(Math.clamp(output, 1.0f, 5.0f));
            // Damage scales linearly with the budget: budget 1.5 gives 42.
            this.damage = 28.0f * budget;
            this.direction = owner.getLookAngle().normalize();
            this.origin = owner.getEyePosition().add(0.0, -0.1, 0.0);
            this.position = origin;
        }
    }

    /** Returns whether the magic and spell ids name this spell. */
    public static boolean matches(int magicId, int spellId) {
        return "demon_beast".equals(CloverMagicData.magicId(magicId)) && spellId == SPELL;
    }

    /** Launches a roar from the owner's eyes along their look direction. */
    public static void cast(LivingEntity owner, float budget, float output) {
        Roar roar = new Roar(owner, budget, output);
        ACTIVE.put(roar.id, roar);
        // State 0 is the in-flight update; finish sends 1 for a normal end and 2 for a guard
        // deflection.
        send(roar, 0);
        roar.level.playSound(null, owner.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.9f, 0.8f);
    }

    public static int activeCount() { return ACTIVE.size(); }

    private static void send(Roar roar, int state) {
        // The tail trails the head by the distance flown, capped at 9: after 4 blocks it sits 4
        // behind, after 20 blocks 9 behind.
        double half = Math.min(9.0, roar.travel);
        Vec3 tail = roar.position.subtract(roar.direction.scale(half));
        CloverChimeraPayload payload = new CloverChimeraPayload(roar.id, roar.owner.getUUID(),
                roar.origin, tail, roar.position, roar.direction, roar.size, roar.age, state,
                roar.beast);
        for (ServerPlayer player : roar.level.players()) {
            // 16,384 is 128 squared, so players within 128 blocks of either the head or the launch
            // point receive it.
            if (player.distanceToSqr(roar.position) < 16_384.0
                    || player.distanceToSqr(roar.origin) < 16_384.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private static void end(Roar roar) { finish(roar, 1); }

    private static void finish(Roar roar, int state) {
        // A null return means the roar already ended, so the forget call and the final packet
        // happen only once.
        if (ACTIVE.remove(roar.id) == null) return;
        CloverProjectileInteractions.forget(roar.id);
        send(roar, state);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because end removes entries from ACTIVE during the loop.
        for (Roar roar : List.copyOf(ACTIVE.values())) {
            // ACTIVE is static, so roars belonging to another server instance are skipped.
            if (roar.level.getServer() != event.getServer()) continue;
            if (!roar.owner.isAlive()
                    || roar.owner instanceof ServerPlayer p && p.hasDisconnected()
                    || roar.owner.level() != roar.level || roar.owner.isSpectator()
                    || CloverRestraintGate.blocked(roar.owner) || roar.age > 50
                    || roar.travel >= RANGE) { end(roar); continue; }
            // While held, the roar neither ages nor moves, but the end checks above still run.
            if (CloverProjectileInteractions.held(roar.id)) continue;
            roar.age++;
            Vec3 from = roar.position;
            // The step is speed clamped to the remaining range: at travel 39 with speed 2.5 it
            // moves only 1 block.
            Vec3 to = from.add(roar.direction.scale(Math.min(roar.speed, RANGE - roar.travel)));
            // Ends instead of stepping into an unloaded chunk or past the world border.
            if (!roar.level.hasChunkAt(BlockPos.containing(to))
                    || !roar.level.getWorldBorder().isWithinBounds(BlockPos.containing(to))) {
                end(roar); continue;
            }
            // Where the step stops on block colliders; used only to test guards against the
            // reachable part of the path.
            Vec3 visible = roar.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, roar.owner)).getLocation();
            boolean shielded = false;
            // The first non-friendly guarding player whose guard the segment touches deflects it:
            // the roar is placed 0.8 blocks in front of their eyes and finished with state 2.
            for (ServerPlayer player : roar.level.players()) {
                if (CloverProjectileInteractions.friendly(player, roar.owner.getUUID())
                        || !CloverDemonSlayerDeflectHandler.guarding(player)
                        || !CloverDemonSlayerDeflectHandler.touchesGuard(from, visible, player)) continue;
                roar.level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS, 1f, 0.65f);
                roar.position = player.getEyePosition().add(player.getLookAngle().scale(0.8));
                shielded = true;
                break;
            }
            if (shielded) { finish(roar, 2); continue; }
            // A true result means stepLiving handled this tick; its callbacks end the roar,
            // redirect it, or just resend the state.
            if (CloverProjectileInteractions.stepLiving(roar.level, roar.id, roar.owner, from, to,
                    roar.size, roar.damage, () -> end(roar), (owner, direction, scale, multiplier) -> {
                        // Redirect hands the roar to the new owner, scales damage, multiplies
                        // speed up to a cap of 5, clears hit so targets can be struck again, and
                        // restarts 0.4 blocks past from.
                        roar.owner = owner; roar.direction = direction.normalize();
                        roar.damage *= scale; roar.speed = Math.min(5.0f, roar.speed * multiplier);
                        roar.beast = false; roar.hit.clear();
                        roar.position = from.add(roar.direction.scale(0.4));
                        send(roar, 0);
                    }, () -> send(roar, 0))) continue;
            // A silver shield in the path absorbs the full damage and ends the roar.
            var shield = CloverSilverShields.contact(roar.level, roar.owner, from, to, Double.MAX_VALUE);
            if (shield != null) { CloverSilverShields.strike(shield, roar.damage); end(roar); continue; }
            if (CloverScutumServerHandler.interceptSpell(roar.level, from, to,
                    roar.damage, roar.owner) != null) { end(roar); continue; }
            // terrain returns the target point when the path clears, otherwise a stop point just
            // short of the first unbreakable block.
            Vec3 moved = terrain(roar, from, to);
            // 1.0e-6 is squared, so moving 0.001 blocks short of the target counts as blocked.
            boolean blocked = moved.distanceToSqr(to) > 1.0e-6;
            // Damage covers only the stretch actually moved, so entities behind a wall are not
            // struck.
            strike(roar, from, moved);
            roar.travel += from.distanceTo(moved);
            roar.position = moved;
            send(roar, 0);
            if (blocked || roar.travel >= RANGE) end(roar);
        }
    }

    /**
     * Scans every cell of the swept box grown by the hit radius, returning from at once if any
     * cell is unloaded or outside the border. Colliding blocks whose box, inflated by 0.7 of the
     * radius, contains from or crosses the segment are sorted nearest first and broken while
     * allowed; the first that cannot be broken stops the roar.
     */
    private static Vec3 terrain(Roar roar, Vec3 from, Vec3 to) {
        double radius = 1.1 * roar.size;
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos position : BlockPos.betweenClosed(
                BlockPos.containing(new Vec3(Math.min(from.x, to.x), Math.min(from.y, to.y),
                        Math.min(from.z, to.z)).subtract(radius, radius, radius)),
                BlockPos.containing(new Vec3(Math.max(from.x, to.x), Math.max(from.y, to.y),
                        Math.max(from.z, to.z)).add(radius, radius, radius)))) {
            if (!roar.level.hasChunkAt(position) || !roar.level.getWorldBorder().isWithinBounds(position)) return from;
            if (roar.level.getBlockState(position).getCollisionShape(roar.level, position).isEmpty()) continue;
            AABB box = new AABB(position).inflate(radius * 0.7);
            if (box.contains(from) || box.clip(from, to).isPresent()) blocks.add(position.immutable());
        }
        blocks.sort(Comparator.comparingDouble(position -> Vec3.atCenterOf(position).distanceToSqr(from)));
        int destroyed = 0;
        for (BlockPos position : blocks) {
            BlockState state = roar.level.getBlockState(position);
            // Breakable when not wither-immune and either holding fluid or having destroy speed of
            // at most 5, while flight and per-tick allowances remain and destroy succeeds.
            if (!state.is(BlockTags.WITHER_IMMUNE) && (!state.getFluidState().isEmpty()
                    || !(state.getDestroySpeed(roar.level, position) > 5.0f))
                    && roar.blocks > 0 && destroyed < 48
                    && CloverSpellTerrain.destroy(roar.level, position, false, roar.owner)) {
                roar.blocks--; destroyed++; continue;
            }
            AABB box = new AABB(position).inflate(radius * 0.7);
            Vec3 stop = box.contains(from) ? from : box.clip(from, to).orElse(from);
            // Backs off 0.01 blocks so the next tick does not start inside the inflated box.
            return stop.subtract(roar.direction.scale(0.01));
        }
        return to;
    }

    /**
     * Damages each eligible living entity whose box, inflated by the hit radius, contains the
     * start point or crosses the moved segment and is in clear sight of it.
     */
    private static void strike(Roar roar, Vec3 from, Vec3 to) {
        double radius = 1.1 * roar.size;
        var targets = roar.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1.0),
                target -> target != roar.owner && target.isAlive() && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !roar.hit.contains(target.getUUID())
                        && !CloverBlackCrescentHandler.friendly(roar.owner, target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, roar.owner.getUUID()));
        for (LivingEntity target : targets) {
            AABB box = target.getBoundingBox().inflate(radius);
            if (!box.contains(from) && box.clip(from, to).isEmpty()) continue;
            // Skips targets whose centre is hidden from the segment start by a block collider.
            if (roar.level.clip(new ClipContext(from, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, roar.owner)).getType()
                    != HitResult.Type.MISS) continue;
            // Recorded before damage is tried, so a target whose hit is refused is not retried
            // this flight.
            roar.hit.add(target.getUUID());
            // Health plus absorption before the hit; XP gets the actual loss, floored at 0.
            float before = target.getHealth() + target.getAbsorptionAmount();
            if (!CloverSpellBudget.hit(roar.budget, target,
                    roar.owner.damageSources().indirectMagic(roar.owner, roar.owner), roar.damage)) continue;
            if (roar.owner instanceof ServerPlayer caster) {
                CloverSpellProgressionData.addDamageXp(caster, CloverMagicData.findMagicType("demon_beast"),
                        SPELL, Math.max(0f, before - target.getHealth() - target.getAbsorptionAmount()));
            }
            // Knockback follows the flight direction with a small fixed upward lift.
            target.push(roar.direction.x * 0.9, 0.12 + roar.direction.y * 0.4, roar.direction.z * 0.9);
            target.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // When a player starts tracking an entity, each live roar owned by it is sent as a state-0
        // snapshot so the new watcher sees flights already under way.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target)) return;
        for (Roar roar : ACTIVE.values()) {
            if (roar.owner != target) continue;
            PacketDistributor.sendToPlayer(player, new CloverChimeraPayload(roar.id, roar.owner.getUUID(),
                    roar.origin, roar.position.subtract(roar.direction.scale(Math.min(9.0, roar.travel))),
                    roar.position, roar.direction, roar.size, roar.age, 0, roar.beast));
        }
    }

    /**
     * Drops all roars when the server stops so none carry over into the next server run.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); }
}
