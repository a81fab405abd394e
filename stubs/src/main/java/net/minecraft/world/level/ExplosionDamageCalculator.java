// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Decides which blocks an explosion breaks and how entities take it. */
public class ExplosionDamageCalculator {
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.isAir() && fluid.isEmpty()) return Optional.empty();
        return Optional.of(Math.max(state.getBlock().getExplosionResistance(), fluid.getExplosionResistance()));
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) { return true; }
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }

    /** Full damage at the centre, falling off linearly to none at twice the radius. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        double reach = explosion.radius() * 2.0F;
        double impact = 1.0D - Math.sqrt(entity.distanceToSqr(explosion.center())) / reach;
        if (impact <= 0.0D) return 0.0F;
        return (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D);
    }
}
