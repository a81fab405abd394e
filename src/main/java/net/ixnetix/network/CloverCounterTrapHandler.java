/*
 * Places an ash counter-trap entity where the player is looking. A 20-block ray against block
 * colliders decides the spot: on a block hit the trap sits just off the face and points along its
 * normal; otherwise it floats 4 blocks ahead, facing the look direction. cast checks that the
 * chunk is loaded, creates the entity, positions it, tags it and hands it to placeAshTrap. Any
 * failure along the way returns null.
 */
package net.ixnetix.network;

import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CloverCounterTrapHandler {
    /**
     * Persistent-data key set to true on every trap created by cast.
     */
    public static final String SPELL_TRAP = "ixnetix_zora_counter_trap";

    public static boolean matches(int magic, int spell) {
        // True only for spell 0 of the magic whose id is "ash".
        return "ash".equals(CloverMagicData.magicId(magic)) && spell == 0;
    }

    /**
     * Recomputes the placement and checks only that its chunk is loaded.
     */
    public static boolean prepare(ServerPlayer p) {
        return p.serverLevel().hasChunkAt(BlockPos.containing(placement(p)[0]));
    }

    private static Vec3[] placement(ServerPlayer p) {
        Vec3 from = p.getEyePosition(), look = p.getLookAngle().normalize();
        BlockHitResult hit = p.serverLevel()
                .clip(new ClipContext(from, from.add(look.scale(20)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            // Offset 0.06 blocks along the face normal so the trap sits just outside the surface;
            // the second element is the facing.
            return new Vec3[] { hit.getLocation().add(normal.scale(.06)), normal };
        }
        return new Vec3[] { from.add(look.scale(4)), look };
    }

    public static TrapSpellEntity cast(ServerPlayer p) {
        if (!prepare(p)) return null;
        Vec3[] where = placement(p);
        TrapSpellEntity trap = (TrapSpellEntity) IxnetixModEntities.TRAP_SPELL.get().create(p.serverLevel());
        if (trap == null) return null;
        trap.setPos(where[0]);
        trap.setFacing(where[1]);
        trap.setOwner(p);
        trap.getPersistentData().putBoolean(SPELL_TRAP, true);
        // The entity is only returned when placeAshTrap reports success.
        if (!trap.placeAshTrap(p.serverLevel(), p)) return null;
        return trap;
    }
}
