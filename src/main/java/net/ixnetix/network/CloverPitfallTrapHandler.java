/*
 * Turns spell index 3 of the "ash" magic into a pitfall trap. cast raycasts to a block's top face,
 * checks that a 3x3 column three blocks deep can be dug, and places a TrapSpellEntity just above
 * it. tickTrap finds the online owner and calls tryTrigger, which waits through a 20-tick arming
 * delay and then looks for a visible, non-friendly living entity standing on the trap. The
 * suitable check runs both at cast time and at trigger time, so terrain that changes in between
 * cancels the trap instead of digging. When the trap fires, the 27 blocks are destroyed, the
 * target is pushed down, and the trap removes itself.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CloverPitfallTrapHandler {
    /**
     * True only for spell index 3 of the magic whose id resolves to "ash".
     */
    public static boolean matches(int magic, int spell) {
        return "ash".equals(CloverMagicData.magicId(magic)) && spell == 3;
    }

    /**
     * Raycasts 20 blocks along the look direction from the eyes, stopping at block collision
     * shapes and passing through fluids; both prepare and cast aim with this.
     */
    private static BlockHitResult aim(ServerPlayer p) {
        return p.serverLevel().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(20.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
    }

    /**
     * Lists the 27 positions of a 3x3 square centred on top, repeated for the top layer and the
     * two layers below it, so the pit spans y, y-1 and y-2.
     */
    private static List<BlockPos> blocks(BlockPos top) {
        ArrayList<BlockPos> result = new ArrayList<>();
        for (int y = 0; y < 3; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) result.add(top.offset(x, -y, z));
        return result;
    }

    public static boolean suitable(ServerPlayer p, BlockPos top) {
        ServerLevel l = p.serverLevel();
        // Both the world-wide terrain toggle and the player's build permission must pass before
        // any block is inspected.
        if (!CloverSpellTerrain.enabled(l) || !p.mayBuild()) return false;
        for (BlockPos pos : blocks(top)) {
            if (!l.hasChunkAt(pos) || !l.isInWorldBounds(pos) || !l.mayInteract(p, pos)) return false;
            BlockState s = l.getBlockState(pos);
            // Rejects air, blocks with block entities, any block holding fluid, unbreakable blocks
            // (negative destroy speed) and blocks this player may not destroy.
            if (s.isAir() || s.hasBlockEntity() || !s.getFluidState().isEmpty() || s.getDestroySpeed(l, pos) < 0f || !s.canEntityDestroy(l, pos, p)) return false;
        }
        // The 3x3 layer at y-3 must offer a sturdy upward face, so the finished pit has a solid
        // floor.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos pos = top.offset(x, -3, z);
            if (!l.hasChunkAt(pos) || !l.getBlockState(pos).isFaceSturdy(l, pos, Direction.UP)) return false;
        }
        return true;
    }

    public static boolean prepare(ServerPlayer p) {
        if (!CloverSpellTerrain.enabled(p.level())) { p.displayClientMessage(Component.literal("Magic block destruction is disabled in this world"), true); return false; }
        BlockHitResult hit = aim(p);
        // Only a hit on a block's upward face counts, so aiming at a wall or ceiling is refused
        // even if the block itself could be dug.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP || !suitable(p, hit.getBlockPos())) {
            p.displayClientMessage(Component.literal("Aim at solid ground within 20 blocks with room for a safe 3x3 pit, three blocks deep"), true);
            return false;
        }
        return true;
    }

    public static TrapSpellEntity cast(ServerPlayer p) {
        if (!prepare(p)) return null;
        // prepare returns only success or failure, so the target block comes from a second
        // raycast.
        BlockPos top = aim(p).getBlockPos();
        TrapSpellEntity t = (TrapSpellEntity) ((EntityType) IxnetixModEntities.TRAP_SPELL.get()).create(p.serverLevel());
        if (t == null) return null;
        t.setOwner(p);
        t.setPitfall(true);
        // Sits 1.04 above the top block's base, just over its surface; tryTrigger subtracts 0.1 to
        // get back to that block, e.g. top y 64 gives trap y 65.04, probe 64.94, block 64.
        t.setPos(top.getX() + .5, top.getY() + 1.04, top.getZ() + .5);
        t.setFacing(new Vec3(0, 1, 0));
        t.getPersistentData().putBoolean("ixnetix_zora_counter_trap", true);
        // A failed placeAshTrap returns null, the same result as a failed prepare.
        if (!t.placeAshTrap(p.serverLevel(), p)) return null;
        return t;
    }

    public static void tickTrap(TrapSpellEntity t) {
        ServerLevel l = (ServerLevel) t.level();
        // If the owner UUID is absent or that player is not online, nothing triggers the trap on
        // this call.
        ServerPlayer owner = (ServerPlayer) t.ownerUuid().map(l.getServer().getPlayerList()::getPlayer).orElse(null);
        if (owner != null) tryTrigger(t, owner);
    }

    public static void tryTrigger(TrapSpellEntity t, ServerPlayer owner) {
        // The first 20 ticks arm the trap, and an owner in another level cannot trigger it.
        if (t.tickCount < 20 || t.isRemoved() || owner.serverLevel() != t.level()) return;
        ServerLevel l = owner.serverLevel();
        // The trigger box covers the 3x3 pit footprint and reaches from 0.1 below to 0.8 above the
        // trap.
        AABB box = new AABB(t.position().add(-1.5, -.1, -1.5), t.position().add(1.5, .8, 1.5));
        for (LivingEntity target : l.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator() && !e.noPhysics && !(e instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(owner, e))) {
            // A target hidden behind a block from the trap's position is skipped, and later
            // targets in the list are still tried.
            if (l.clip(new ClipContext(t.position().add(0, .1, 0), target.position().add(0, .15, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, t)).getType() != HitResult.Type.MISS) continue;
            BlockPos top = BlockPos.containing(t.position().add(0, -.1, 0));
            if (!suitable(owner, top)) { t.discard(); return; }
            // Every break event is posted before any block is removed, so one cancelled position
            // aborts the whole pit and discards the trap with nothing dug.
            for (BlockPos pos : blocks(top)) if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(l, pos, l.getBlockState(pos), owner)).isCanceled()) { t.discard(); return; }
            for (BlockPos pos : blocks(top)) {
                BlockState state = l.getBlockState(pos);
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), pos.getX()+.5, pos.getY()+.9, pos.getZ()+.5, 3, .25, .1, .25, .06);
                CloverSpellTerrain.destroy(l, pos, false, owner);
            }
            CloverSpellProgressionData.addBindingXp(owner, "Pitfall Trap", 60L);
            target.stopRiding();
            target.setDeltaMovement(target.getDeltaMovement().add(0, -.25, 0));
            // Setting hurtMarked makes the server resend the target's velocity, so the downward
            // push also reaches a player's client.
            target.hurtMarked = true;
            l.playSound(null, t.blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 1.5F, .65F);
            // Only the first qualifying target triggers the trap; the trap is then discarded and
            // the loop ends.
            t.discard();
            return;
        }
    }
}
