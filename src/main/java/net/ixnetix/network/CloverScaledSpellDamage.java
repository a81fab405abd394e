package net.ixnetix.network;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Thread-local markers for damage dealt through this class. */
public final class CloverScaledSpellDamage {

    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<DamageSource> EXPLICIT_XP_SOURCE = new ThreadLocal<>();

    public static boolean creditsOwnXp(DamageSource source) {
        // Sources are compared by identity, so only the exact instance passed to
        // hurtWithExplicitXp matches.
        return EXPLICIT_XP_SOURCE.get() == source;
    }

    /** Hurts the target while marking the source as crediting its own XP; the previous marker is restored afterwards. */
    public static boolean hurtWithExplicitXp(LivingEntity target, DamageSource source, float damage) {

        DamageSource previous = EXPLICIT_XP_SOURCE.get();
        EXPLICIT_XP_SOURCE.set(source);
        try {
            return hurt(target, source, damage);
        } finally {
            // Removing the value instead of storing null leaves no thread-local entry behind once
            // the outermost call ends.
            if (previous == null) EXPLICIT_XP_SOURCE.remove();
            else EXPLICIT_XP_SOURCE.set(previous);
        }
    }

    /** Whether a hurt call from this class is in progress on the current thread. */
    public static boolean applyingDamage() {
        return APPLYING.get();
    }

    /** Hurts the target with the applying flag set, restoring the previous flag afterwards. */
    public static boolean hurt(LivingEntity target, DamageSource source, float damage) {

        boolean previous = APPLYING.get();
        APPLYING.set(true);
        try {
            return target.hurt(source, damage);
        } finally {
            // The previous value is restored rather than cleared, so a nested hurt does not end an
            // outer call's flag early.
            APPLYING.set(previous);
        }
    }

    private CloverScaledSpellDamage() {}
}
