/*
 * Runs melee with the off-hand item for a player held by the power lock (LiebePowerLock.active),
 * and cancels that player's normal attacks, item use, block and entity interaction and block
 * breaking. attackLooking picks a target along the look ray: first the entity the client named, if
 * the ray crosses its box, and otherwise the nearest pickable living entity. attack then gates on
 * the lock, a per-player cooldown kept in persistent data under "liebe_offhand_next", target
 * filters, a reach check and PvP rules. Only after all of these does it deal damage through
 * CloverAntiMagicDamage.offhandHit, with crit, knockback, durability and sound following a
 * successful hit.
 */
package net.ixnetix.ritual;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.network.CloverAntiMagicDamage;
import net.ixnetix.network.CloverCombatServerHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class LiebeOffhandCombat {
    /**
     * Ticks that must pass between off-hand swings; at 20 ticks per second this is 0.6 seconds.
     */
    public static final int ATTACK_RECOVERY_TICKS = 12;
    /**
     * Reach in blocks. It serves as the ray length and, squared (12.25), as the limit for both the
     * pick distance and the closest-point check.
     */
    private static final double REACH = 3.5;

    /**
     * Same as passing 0, so the ray pick alone chooses the target.
     */
    public static void attackLooking(ServerPlayer player) {
        attackLooking(player, 0);
    }

    // clientTarget is the client's entity id plus one; 0 means no target was sent
    public static void attackLooking(ServerPlayer player, int clientTarget) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(REACH));
        // A value of 43 looks up entity id 42; 0 or a negative value gives null and skips straight
        // to the ray pick.
        Entity requested = clientTarget > 0 ? player.level().getEntity(clientTarget - 1) : null;
        // The client's choice is accepted only if the look ray crosses its box grown by 0.35 on
        // each side, so a ray that passes just outside the server's box still counts.
        if (requested instanceof LivingEntity
                && requested.isPickable()
                && requested.getBoundingBox().inflate(0.35).clip(eye, end).isPresent()) {
            attack(player, requested);
            return;
        }
        // Fallback pick: this is the nearest alive, pickable, non-spectator living entity on the
        // ray, searched within the player's box swept along the look and grown by 1. If nothing
        // qualifies, null goes to attack, which still swings and starts the cooldown.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player,
                eye,
                end,
                player.getBoundingBox().expandTowards(player.getLookAngle().scale(REACH)).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity.isAlive() && entity.isPickable() && !entity.isSpectator(),
                REACH * REACH);
        attack(player, hit == null ? null : hit.getEntity());
    }

    public static void attack(ServerPlayer player, Entity target) {
        // Without the lock nothing happens, not even the cooldown.
        if (!LiebePowerLock.active(player) || !player.isAlive() || player.isSpectator()) {
            return;
        }
        // Pulls the caught blade into the off hand first, so the stack used below is the blade if
        // the player has it.
        LiebePowerLock.keepCaughtBladeInOffhand(player);
        long now = player.level().getGameTime();
        // getLong gives 0 when the key is absent, so the first attack after a lock or a release is
        // never blocked.
        if (now < player.getPersistentData().getLong("liebe_offhand_next")) {
            return;
        }
        // The cooldown is stamped before any target checks, so a miss or a rejected target also
        // costs the full delay; at game time 1000 the next swing is allowed at 1012.
        player.getPersistentData().putLong("liebe_offhand_next", now + ATTACK_RECOVERY_TICKS);
        player.swing(InteractionHand.OFF_HAND, true);
        // Hitting one's own broom or a broom being ridden only swings and consumes the cooldown.
        if (target instanceof BroomEntityEntity broom && (broom.isOwnedBy(player) || broom.hasPassenger(player))) {
            return;
        }
        if (!(target instanceof LivingEntity victim) || !victim.isAlive() || victim == player
                || victim.isSpectator() || !player.hasLineOfSight(target)) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        AABB box = victim.getBoundingBox();
        // The point on the victim's box nearest the eye; reach is measured to it rather than to
        // the victim's position, so it is 0 when the eye is inside the box.
        Vec3 closest = new Vec3(
                Mth.clamp(eye.x, box.minX, box.maxX),
                Mth.clamp(eye.y, box.minY, box.maxY),
                Mth.clamp(eye.z, box.minZ, box.maxZ));
        if (eye.distanceToSqr(closest) > REACH * REACH) {
            return;
        }
        // Another player is hit only if the server allows PvP and the team rules let this player
        // harm them.
        if (victim instanceof ServerPlayer other
                && (!player.server.isPvpAllowed() || !player.canHarmPlayer(other))) {
            return;
        }

        ItemStack stack = player.getOffhandItem();
        // Crit rule: falling, airborne, not climbing, not in water, not blind, not riding and not
        // sprinting. It multiplies the damage by 1.5, so a base of 8 becomes 12.
        boolean critical = player.fallDistance > 0.0F && !player.onGround()
                && !player.onClimbable() && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && !player.isSprinting();
        // Crit particles, knockback, durability loss and sound happen only when offhandHit reports
        // the hit landed.
        if (CloverAntiMagicDamage.offhandHit(player, victim,
                (float) (CloverCombatServerHandler.offhandDamage(player) * (critical ? 1.5 : 1.0)))) {
            if (critical) {
                player.crit(victim);
            }
            // The offsets point from the victim toward the player, so the victim is pushed away
            // from the player with strength 0.25.
            victim.knockback(0.25, player.getX() - victim.getX(), player.getZ() - victim.getZ());
            stack.hurtAndBreak(1, player, EquipmentSlot.OFFHAND);
            player.level().playSound(null, player.blockPosition(),
                    critical ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.PLAYERS, 0.7F, 1.0F);
        }
    }

    /**
     * A locked player's normal attack is cancelled and replaced by the off-hand attack on the same
     * target.
     */
    @SubscribeEvent
    public static void attackEvent(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && LiebePowerLock.active(player)) {
            event.setCanceled(true);
            attack(player, event.getTarget());
        }
    }

    /**
     * This and the handlers below cancel every right-click use, entity interaction and block break
     * while the lock is active, leaving the off-hand attack as the only action.
     */
    @SubscribeEvent
    public static void item(PlayerInteractEvent.RightClickItem event) {
        if (LiebePowerLock.active(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (LiebePowerLock.active(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (LiebePowerLock.active(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void entityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (LiebePowerLock.active(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (LiebePowerLock.active(event.getPlayer())) {
            event.setCanceled(true);
        }
    }
}
