/*
 * Replaces a server player's melee hit with a flame punch while CloverSoulChainHandler.caster
 * holds for them: the vanilla attack is cancelled and attack applies its own damage, fire and
 * knockback.
 */
package net.ixnetix.network;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFlameKnucklesHandler {
    @SubscribeEvent public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !CloverSoulChainHandler.caster(player) || !(event.getTarget() instanceof LivingEntity target)) return;
        // Cancelled before the target checks, so friendly or spell-protected targets get no hit at
        // all.
        event.setCanceled(true);
        if (!target.isAlive() || CloverBlackCrescentHandler.friendly(player, target) || !CloverBlackCocoonServerHandler.canSpellHit(target, player.getUUID())) return;
        // Damage is (attack damage, at least 1, plus 2) times 0.2+0.8*charge²: attack damage 1
        // gives 3 at full charge and 1.2 at half.
        float charge = player.getAttackStrengthScale(.5f); float damage = (float) (Math.max(1, player.getAttributeValue(Attributes.ATTACK_DAMAGE)) + 2) * (.2f + charge * charge * .8f);
        player.resetAttackStrengthTicker();
        // Fire, knockback and particles follow only when the hurt call succeeds.
        if (!target.hurt(player.damageSources().playerAttack(player), damage)) return;
        // Above 80% charge the target burns for 2 seconds and is knocked back along the player's
        // facing.
        if (charge > .8f) { target.igniteForSeconds(2); target.knockback(.25, Math.sin(Math.toRadians(player.getYRot())), -Math.cos(Math.toRadians(player.getYRot()))); }
        player.serverLevel().sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + target.getBbHeight() * .55, target.getZ(), 8, .18, .2, .18, .035);
        player.setLastHurtMob(target);
    }
}
