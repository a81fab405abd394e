/*
 * Simulates claw projectiles on the server without spawning entities. Each launch stores an
 * instance in a static map, and each server tick advances every instance that is not held by one
 * step of 1.6 blocks. A step traces blocks and then living entities along its segment, lets a
 * shared interaction layer and a shield intercept it, and broadcasts the move to nearby players.
 * It then damages the entity hit, or breaks the struck block and its vertical neighbours. A
 * projectile ends on an entity hit, a refused block break, an interception, its caster leaving, or
 * after 15 steps.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Bear claw projectile: flies forward, hits the first living target or breaks the blocks it runs into. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBearClawSwipe {
    /**
     * Keyed by spell id; entries leave only through remove or server stop.
     */
    private static final Map<UUID, CloverBearClawSwipe> active = new HashMap<>();
    private final UUID id = CloverSharedCast.spellId();
    private final ServerLevel level;
    /**
     * Not final because the redirect callback in the interaction step can reassign the owner.
     */
    private LivingEntity caster;
    /**
     * Fixed at launch; for player casters, damage is wrapped as a spell source.
     */
    private final boolean bounded;
    private Vec3 position, velocity;
    private float damage;
    /**
     * Step budget, decremented only on steps without an entity hit.
     */
    private int remaining = 15;

    private CloverBearClawSwipe(LivingEntity caster, float power) {
        this.caster = caster; bounded = caster instanceof ServerPlayer; level = (ServerLevel) caster.level();
        // Starts at eye height and moves along the look vector at 1.6 blocks per tick; damage is 6
        // × power, so power 1.5 gives 9.
        position = caster.getEyePosition(); velocity = caster.getLookAngle().scale(1.6D); damage = 6.0F * power;
    }
    public static void launch(LivingEntity caster, float power) {
        var self = new CloverBearClawSwipe(caster, power); active.put(self.id, self);
    }
    private void display() { display(position); }
    /**
     * Targets players within 80 blocks of the current position; source is the segment start, so
     * clients receive both ends of the step.
     */
    private void display(Vec3 source) { PacketDistributor.sendToPlayersNear(level, null, position.x, position.y, position.z, 80.0D,
            new BearClawFlightPayload(id, source, position, velocity.normalize())); }
    /**
     * Also releases this id's entry in the shared interaction layer.
     */
    private void remove() { active.remove(id); CloverProjectileInteractions.forget(id); }
    private void advance() {
        // Stops if the caster is gone or has changed dimension, since level is fixed at launch.
        if (caster.isRemoved() || caster.level() != level) { remove(); return; }
        // A held projectile neither moves nor spends its step budget.
        if (CloverProjectileInteractions.held(id)) return;
        BlockHitResult block = CloverSpellTerrain.flightCollision(level, new ClipContext(position,
                position.add(velocity), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getLocation();
        // Searches only up to the block hit, in a box widened by 0.8 and with 0.45 hitbox
        // inflation. Brooms owned or ridden by the caster and friendly targets are skipped.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, caster,
                position, end, new AABB(position, end).inflate(0.8D),
                target -> target instanceof LivingEntity && target.isAlive() && !target.isSpectator()
                        && (!(target instanceof BroomEntityEntity broom) || !broom.isOwnedBy(caster) && !broom.hasPassenger(caster))
                        && !CloverBlackCrescentHandler.friendly(caster, target),
                0.45F);
        // An entity hit shortens the segment to the impact point.
        if (entity != null) end = entity.getLocation();
        // If step returns true, the rest of this tick is skipped. The redirect lambda reassigns
        // the caster, rescales velocity to 1.6 × speed and multiplies damage by power.
        if (CloverProjectileInteractions.step(level, id, caster, position, end, 1.0F, damage, this::remove,
                (owner, direction, power, speed) -> { caster = owner; velocity = direction.normalize().scale(1.6D * speed); damage *= power; },
                this::display)) return;
        if (CloverScutumServerHandler.interceptSpell(level, position, end, damage, caster) != null) {
            remove(); return;
        }
        // Position moves before damage is applied, so the broadcast already shows the impact
        // point.
        Vec3 source = position; position = end; display(source);
        if (entity != null) {
            LivingEntity target = (LivingEntity) entity.getEntity(); float before = target.getHealth();
            DamageSource source2 = level.damageSources().indirectMagic(null, caster);
            // XP uses the health actually lost, clamped at zero, rather than the requested damage.
            if (target.hurt(bounded ? new CloverDarkDamage.SpellSource(source2) : source2, damage)
                    && caster instanceof ServerPlayer player)
                CloverSpellProgressionData.addDamageXp(player, "Bear Claw", Math.max(0.0F, before - target.getHealth()));
        }
        if (entity == null && block.getType() != HitResult.Type.MISS) {
            BlockPos hit = block.getBlockPos();
            // A refused break of the main block ends the projectile; the results of the neighbour
            // breaks are ignored.
            if (!CloverSpellTerrain.destroy(level, hit, false, caster)) { remove(); return; }
            // Also break the blocks directly above and below the hit block
            for (int dy : new int[] {-1, 1}) {
                BlockPos cell = hit.offset(0, dy, 0);
                if (!level.isEmptyBlock(cell)) CloverSpellTerrain.destroy(level, cell, false, caster);
            }
        }
        // Prefix decrement: the 15th step without an entity hit removes it.
        if (entity != null || --remaining == 0) remove();
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because advance can remove entries from the map.
        for (var self : List.copyOf(active.values())) self.advance();
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { active.clear(); }
}
