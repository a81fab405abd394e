/*
 * Server-side dodge visuals: a smoke burst at the dodger's center and a short trail behind them.
 * The player entry point shows it only when the player's active magic id is smoke, and reports
 * whether it did.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Smoke puffs and a short trail shown when a smoke mage dodges. */
public final class CloverSmokeDodge {
    private CloverSmokeDodge() {}

    /**
     * Returns false and shows nothing unless the active magic id is smoke.
     */
    static boolean showForPlayer(ServerPlayer player, Vec3 direction) {
        if (!"smoke".equals(CloverMagicData.magicId(
                CloverMagicServerHandler.getActiveMagicType(player)))) return false;
        show(player, direction);
        return true;
    }

    public static void show(LivingEntity dodger, Vec3 direction) {
        // No-op on the client, since particles are sent from the server level.
        if (!(dodger.level() instanceof ServerLevel level)) return;
        // A direction too short to normalize becomes zero, which stacks the whole trail straight
        // below the center.
        Vec3 center = dodger.getBoundingBox().getCenter(), trail = direction.normalize();
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 11,
                .30, .34, .30, .045);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, center.x, center.y - .30, center.z,
                3, .22, .18, .22, .006);
        // Each puff sits further along the trail, lower and sparser: step 0 is 0.30 out, 0.10 down
        // with 5 particles; step 3 is 1.56 out, 0.49 down with 2.
        for (int step = 0; step < 4; step++) {
            Vec3 puff = center.add(trail.scale(.30 + step * .42)).add(0,
                    -.10 - step * .13, 0);
            level.sendParticles(ParticleTypes.SMOKE, puff.x, puff.y, puff.z, 5 - step, .14, .14, .14, .025);
        }
    }
}
