package net.ixnetix.network;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * A fire spell planned when its charge begins: windup shows the array while the cast charges (0
 * ticks takes it down again), and fire releases it with the caster's power. Players and Leopold
 * drive it alike; a plan is dropped when its caster leaves the plan's level.
 */
public interface CloverFireArray {
    ServerLevel level();

    void windup(LivingEntity caster, int ticks);

    void fire(LivingEntity caster, float power);
}
