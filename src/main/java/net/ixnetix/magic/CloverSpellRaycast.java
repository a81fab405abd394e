/*
 * Casts a ray from the caster's eyes along its look direction for range blocks. It stops at block
 * collision shapes and passes through fluids; if nothing is hit, the result is a miss at the far
 * end.
 */
package net.ixnetix.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class CloverSpellRaycast {
    private CloverSpellRaycast() {
    }

    public static BlockHitResult aim(Entity caster, double range) {
        Vec3 eye = caster.getEyePosition();
        return caster.level().clip(new ClipContext(eye, eye.add(caster.getViewVector(1.0F).scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }
}
