/*
 * Brackets a server player's melee attack with begin and end calls to the combat-title tracker.
 * The attack's hurt call goes through the cooldown handler, which can act around the hit.
 * Client-side players skip all three hooks and deal damage as vanilla does.
 */
package net.ixnetix.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.social.CloverCombatTitles;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class TitleMeleeMixin {

    /**
     * Runs before any part of attack, so the tracker knows a melee is underway before the hurt
     * call below.
     */
    @Inject(method = "attack", at = @At("HEAD"))
    private void ixnetix$beginMelee(Entity target, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p) {
            CloverCombatTitles.beginMelee(p);
        }
    }

    /**
     * The original hurt is passed to meleeContact as a supplier. The handler decides whether and
     * when damage is applied, and its boolean becomes the result attack sees.
     */
    @WrapOperation(method = "attack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean ixnetix$meleeContact(Entity target, DamageSource source, float damage,
                                             Operation<Boolean> original) {
        return (Object) this instanceof ServerPlayer player
                ? CloverSkillCooldownServerHandler.meleeContact(player, source,
                () -> original.call(target, source, damage))
                : original.call(target, source, damage);
    }

    /**
     * endMelee takes no player, so it closes whatever beginMelee opened for this same attack.
     */
    @Inject(method = "attack", at = @At("RETURN"))
    private void ixnetix$endMelee(Entity target, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer) {
            CloverCombatTitles.endMelee();
        }
    }
}
