/*
 * Groups static checks shared by spell casters: whether a caster is still present, whether a
 * target may be hit, a per-spell mastery multiplier, and damage application. hurt filters through
 * enemy, routes damage through CloverSpellBudget.area, then measures what was actually lost. It
 * credits that amount as "barrier" progression XP for players or reports it to a
 * JesterGarandrosEntity caster.
 */
package net.ixnetix.network;

import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

final class CloverBarrierCaster {
    private CloverBarrierCaster() {
    }

    /**
     * A caster counts as present only while alive, not a spectator, not removed, in the given
     * level, and, for players, still connected.
     */
    static boolean present(LivingEntity caster, ServerLevel level) {
        return caster.isAlive() && !caster.isSpectator() && caster.level() == level
                && !caster.isRemoved()
                && (!(caster instanceof ServerPlayer player) || !player.hasDisconnected());
    }

    /**
     * Excludes the caster itself, dead or spectating targets, armor stands, friendly targets, and
     * targets that CloverBlackCocoonServerHandler says the caster cannot hit.
     */
    static boolean enemy(LivingEntity caster, LivingEntity target) {
        return target != caster && target.isAlive() && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !CloverBlackCrescentHandler.friendly(caster, target)
                && CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID());
    }

    /**
     * Mastery grows 3% per level above 1: level 1 gives 1.0, level 11 gives 1.3. Non-players
     * always get 1.0.
     */
    static float mastery(LivingEntity caster, String spell) {
        return caster instanceof ServerPlayer player
                ? 1.0F + 0.03F
                * (CloverSpellProgressionData.level(player, spell) - 1)
                : 1.0F;
    }

    /**
     * Convenience overload with no shared spell budget.
     */
    static boolean hurt(LivingEntity caster, LivingEntity target, Vec3 origin,
                        float damage, int spell) {
        return hurt(caster, target, origin, damage, spell, null);
    }

    static boolean hurt(LivingEntity caster, LivingEntity target, Vec3 origin,
                        float damage, int spell, CloverSpellBudget shared) {
        if (!enemy(caster, target)) return false;
        DamageSource source = caster.damageSources().indirectMagic(caster, caster);
        // For the Jester the source is rebuilt with no direct entity and origin as its position.
        if (caster instanceof JesterGarandrosEntity) {
            source = new DamageSource(source.typeHolder(), null, caster, origin);
        }
        // Health plus absorption must be captured before damage is applied so the difference can
        // be measured afterward.
        float before = target.getHealth() + target.getAbsorptionAmount();
        // When area reports no hit, no XP or landing callback happens and false is returned.
        if (!CloverSpellBudget.area(shared, target, source, damage, "barrier")) return false;
        // Damage dealt counts both lost health and lost absorption.
        float dealt = Math.max(0.0F, before - target.getHealth()
                - target.getAbsorptionAmount());
        if (caster instanceof ServerPlayer player) {
            CloverSpellProgressionData.addDamageXp(
                    player, CloverMagicData.findMagicType("barrier"), spell, dealt);
        }
        if (caster instanceof JesterGarandrosEntity jester) jester.spellLanded(spell, dealt);
        return true;
    }
}
