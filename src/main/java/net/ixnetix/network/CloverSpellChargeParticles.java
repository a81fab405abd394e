/*
 * Draws a ring of charge particles around a living, visible, non-spectating caster on every even
 * game tick. The particle count and ring radius depend on the magic kind, on whether the caster is
 * casting and on the output. A shared cast swaps the particle for dark dust.
 */
package net.ixnetix.network;

import net.ixnetix.init.CloverAntiMagicParticles;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3f;

/**
 * Charge particles drawn around a player while magic is being charged or cast.
 */
public final class CloverSpellChargeParticles {
    /**
     * Anti-magic uses the wisp particle; every other magic uses the charge particle.
     */
    public static SimpleParticleType type(int magicType) {
        return "anti_magic".equals(CloverMagicData.magicId(magicType))
                ? CloverAntiMagicParticles.WISP.get()
                : CloverAntiMagicParticles.CHARGE.get();
    }

    public static void tick(ServerPlayer caster, int magicType, double output, boolean casting) {
        if (!caster.isAlive() || caster.isSpectator() || caster.isInvisible()) return;
        ServerLevel level = caster.serverLevel();
        long ticks = level.getGameTime();
        // Skipping odd ticks halves the spawn rate.
        if ((ticks & 1L) != 0L) return;
        boolean anti = "anti_magic".equals(CloverMagicData.magicId(magicType));
        int count = anti ? 1 : casting ? 3 : 2;
        // Casting at output 3 gives 0.65 + 2 × 0.08 = 0.81; the output bonus stops growing at
        // output 5, where it adds 0.32.
        double radius = (casting ? 0.65D : 1.15D) + Math.min(4D, Math.max(0D, output - 1D)) * 0.08D;
        for (int i = 0; i < count; i++) {
            // Particles are spaced evenly around the ring, rotate with game time and get a small
            // random jitter.
            double phase = ticks * 0.32D + i * Math.PI * 2D / count + level.random.nextDouble() * 0.4D;
            double x = Math.cos(phase) * radius;
            double z = Math.sin(phase) * radius;
            double y = caster.getY() + 0.20D + level.random.nextDouble() * 0.90D;
            // The three motion values point from the particle back toward the caster's vertical
            // axis at one block above their feet, at 1/12 of the offset; anti-magic passes zeros.
            double speed = anti ? 0D : -x / 12D;
            double yaw = anti ? 0D : (caster.getY() + 1D - y) / 12D;
            double forward = anti ? 0D : -z / 12D;
            CloverSharedCast.particles(caster, level, CloverSharedCast.shared(caster) ?
                            new DustParticleOptions(new Vector3f(0.035F), 0.80F) : type(magicType),
                    caster.getX() + x, y, caster.getZ() + z,
                    0, speed, yaw, forward, 1D);
        }
    }

    private CloverSpellChargeParticles() {}
}
