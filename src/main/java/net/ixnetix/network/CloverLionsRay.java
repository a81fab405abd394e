/*
 * Binds spell slot 5 of one specific magic id to the shared lamp projectile, passing visual 10 for
 * both the windup and the shot from the hand.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.world.entity.LivingEntity;

public final class CloverLionsRay {
    public static final int SLOT = 5;
    public static final int VISUAL = 10;
    private CloverLionsRay(){}
    public static boolean matches(int magic, int spell) { return spell == SLOT && "fire_leopold".equals(CloverMagicData.magicId(magic)); }
    public static void windup(LivingEntity caster, int ticks, double output) { CloverLampOfAvior.windup(caster, ticks, output, VISUAL); }
    public static void cast(LivingEntity caster, float power, double output) { CloverLampOfAvior.shootFromHand(caster, power, output, VISUAL, 36.0D, 20.0F, 0.09D); }
}
