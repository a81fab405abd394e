// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A blast at a point: the blocks it breaks and the entities it hurts, worked out plainly. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource == null ? level.damageSources().explosion(this) : damageSource;
        this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public List<BlockPos> getToBlow() { return toBlow; }
    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity living) return living;
        // Minecraft also returns the owner of primed TNT; this stub does not, so a TNT blast has
        // no indirect source here.
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    /** Collects the blocks the blast can break: inside the radius, where its force beats their resistance. */
    public void explode() {
        // Minecraft casts rays of random strength from the centre, so blocks shield the ones
        // behind them; here each block in the sphere is judged alone, without randomness.
        Set<BlockPos> found = new LinkedHashSet<>();
        int r = Mth.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    double ex = pos.getX() + 0.5D - x;
                    double ey = pos.getY() + 0.5D - y;
                    double ez = pos.getZ() + 0.5D - z;
                    double distance = Math.sqrt(ex * ex + ey * ey + ez * ez);
                    if (distance > radius || !level.isInWorldBounds(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, level.getFluidState(pos));
                    if (resistance.isEmpty()) continue;
                    float power = radius * 1.3F * (float) (1.0D - distance / (radius + 1.0D)) - (resistance.get() + 0.3F) * 0.3F;
                    if (power > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) found.add(pos);
                }
            }
        }
        toBlow.addAll(found);
    }

    /** The entities near enough to be caught, as the detonation event lists them. */
    public List<Entity> affectedEntities() {
        double reach = radius * 2.0D;
        AABB box = new AABB(x - reach - 1.0D, y - reach - 1.0D, z - reach - 1.0D, x + reach + 1.0D, y + reach + 1.0D, z + reach + 1.0D);
        return new ArrayList<>(level.getEntities(source, box, e -> e.distanceToSqr(x, y, z) <= reach * reach));
    }

    /** Hurts the listed entities and, when the blast breaks blocks, removes the collected ones. */
    public void finalizeExplosion(List<Entity> entities) {
        for (Entity entity : entities) {
            if (!damageCalculator.shouldDamageEntity(this, entity)) continue;
            float amount = damageCalculator.getEntityDamageAmount(this, entity);
            if (amount > 0.0F) entity.hurt(damageSource, amount);
        }
        if (!interactsWithBlocks()) return;
        for (BlockPos pos : toBlow) {
            // Every interaction but KEEP clears the blocks here, with no drops; Minecraft leaves
            // them standing under TRIGGER_BLOCK and drops items from broken ones.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            if (fire && level.getBlockState(pos).isAir() && level.random.nextInt(3) == 0 && !level.getBlockState(pos.below()).isAir()) {
                level.setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState());
            }
        }
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK;
    }
}
