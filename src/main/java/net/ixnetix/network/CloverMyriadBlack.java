/*
 * Builds and fires a volley of up to eight portal pairs for the spatial Valtos spell: entrances
 * open in a ring before the caster, exits in a ring around the target, and one shot goes through
 * each pair on a stagger. Players go through prepare, which aims and validates, then cast; Valtos
 * NPCs use castNpc, which skips aiming and uses fixed strength. formation computes the gate
 * positions and drops blocked ones, and fire shows every portal to nearby clients and queues the
 * delayed shots.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverMyriadBlack {
    public static final int GATE = 21, GATE_TICKS = 54;

    record Pair(Vec3 entrance, Vec3 exit) {
    }

    record Volley(LivingEntity target, List<Pair> gates) {
    }

    /**
     * Myriad Black is slot 1 of the magic whose id is spatial_valtos.
     */
    public static boolean matches(int magic, int slot) {
        return slot == 1 && "spatial_valtos".equals(CloverMagicData.magicId(magic));
    }

    // Furthest point along from -> to before hitting a block
    private static Vec3 clearEnd(LivingEntity caster, Vec3 from, Vec3 to) {
        // Uses block collision shapes and ignores fluids, so water does not stop the ray.
        return caster.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).getLocation();
    }

    static Volley prepare(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition(), forward = caster.getLookAngle();
        // The entity search runs only along the unobstructed part of the 32-block look ray, so
        // targets behind walls are not picked.
        Vec3 end = clearEnd(caster, eye, eye.add(forward.scale(32)));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster, eye, end,
                caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1), e -> e instanceof LivingEntity t
                        && t.isAlive() && !t.isSpectator() && !t.isInvulnerable() && !(t instanceof ArmorStand)
                        && !CloverManaSenseServerHandler.isSpellEntity(t)
                        && !CloverBlackCrescentHandler.friendly(caster, t), eye.distanceToSqr(end));
        // A hit is also refused if a kingdom obstruction or an anti-magic barrier lies between the
        // eye and the hit point.
        if (hit == null || CloverKingdom.obstructs(caster.serverLevel(), eye, hit.getLocation())
                || !CloverScutumServerHandler.antiMagicBarriers(caster, eye, hit.getLocation()).isEmpty()) {
            caster.displayClientMessage(Component.literal("Aim at an enemy within 32 blocks for Myriad Black."), true);
            return null;
        }
        Volley volley = formation(caster, (LivingEntity) hit.getEntity(), forward);
        if (volley == null)
            caster.displayClientMessage(Component.literal("There is no room to open the portals."), true);
        return volley;
    }

    // Eight gate pairs: entrances in a ring in front of the caster, exits in a ring around the target
    private static Volley formation(LivingEntity caster, LivingEntity target, Vec3 forward) {
        Vec3 eye = caster.getEyePosition(), center = target.getBoundingBox().getCenter();
        // right is the horizontal perpendicular to the look direction; when looking straight up or
        // down it collapses to near zero and is rebuilt from yaw plus 90 degrees.
        Vec3 right = new Vec3(-forward.z, 0, forward.x).normalize();
        if (right.lengthSqr() < 0.01) right = Vec3.directionFromRotation(0, caster.getYRot() + 90);
        Vec3 up = right.cross(forward).normalize();
        ArrayList<Pair> gates = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            double baseAngle = i * Math.PI / 4, angle = baseAngle + Math.toRadians(caster.getYRot());
            // Exits sit 5.4 blocks out from the target's centre, turned by the caster's yaw, at
            // heights cycling 0.25, 1.35 and 2.45 above it.
            Vec3 offset = new Vec3(Math.cos(angle) * 5.4, 0.25 + i % 3 * 1.1, Math.sin(angle) * 5.4);
            // Each exit is cut short at the first block in its path, then pulled 0.55 further
            // toward the centre so it does not sit inside the wall.
            Vec3 exit = clearEnd(caster, center, center.add(offset)).subtract(offset.normalize().scale(0.55));
            // Entrances form an ellipse 3.3 blocks ahead of the eye, 1.75 wide and 0.85 tall in
            // the caster's view plane.
            Vec3 entrance = eye.add(forward.scale(3.3)).add(right.scale(Math.cos(baseAngle) * 1.75))
                    .add(up.scale(Math.sin(baseAngle) * 0.85));
            // A pair is dropped if its exit ends within 1.5 blocks of the centre, in an unloaded
            // chunk or outside the world border, or if a block stands between the eye and the
            // entrance.
            if (exit.distanceToSqr(center) < 2.25
                    || !caster.level().hasChunkAt(BlockPos.containing(exit))
                    || !caster.level().getWorldBorder().isWithinBounds(BlockPos.containing(exit))
                    || clearEnd(caster, eye, entrance).distanceToSqr(entrance) > 0.01) continue;
            gates.add(new Pair(entrance, exit));
        }
        if (gates.isEmpty()) return null;
        return new Volley(target, List.copyOf(gates));
    }

    static void cast(ServerPlayer caster, Volley volley, double output) {
        // Player strength comes from the dark-damage scaling for valtos slot 1 and the charged
        // output.
        fire(caster, volley, output, CloverDarkDamage.strength(caster,
                CloverMagicData.findMagicType("valtos"), 1, output));
    }

    public static boolean castNpc(ValtosEntity caster, LivingEntity target) {
        // NPCs need line of sight within 32 blocks (1024 squared) and an unobstructed eye-to-eye
        // line.
        if (!caster.hasLineOfSight(target) || caster.distanceToSqr(target) > 1024
                || CloverKingdom.obstructs((ServerLevel) caster.level(), caster.getEyePosition(), target.getEyePosition())) return false;
        Volley volley = formation(caster, target, target.getBoundingBox().getCenter().subtract(
                caster.getEyePosition()).normalize());
        if (volley == null) return false;
        // NPC volleys use output 1 and a fixed power of 1.85.
        fire(caster, volley, 1, 1.85F);
        return true;
    }

    private static void fire(LivingEntity caster, Volley volley, double output, float power) {
        ServerLevel level = (ServerLevel) caster.level();
        LivingEntity target = volley.target();
        for (Pair pair : volley.gates()) {
            // Entrances face the caster and exits face the target, all shown before any shot is
            // fired.
            show(caster, pair.entrance(), caster.position());
            show(caster, pair.exit(), target.position());
        }
        level.playSound(null, target.blockPosition(), SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.4F, 1.7F);
        for (int i = 0; i < volley.gates().size(); i++) {
            // Alternate between the first and second half of the gates
            int half = (volley.gates().size() + 1) / 2;
            Pair pair = volley.gates().get(i / 2 + i % 2 * half);
            // Shots fire 8 ticks after casting and then every 5 ticks, so 8 gates span ticks 8 to
            // 43.
            IxnetixMod.queueServerWork(8 + i * 5, () -> {
                // Each shot re-checks at fire time: a Valtos must still target the same entity and
                // be firing, the caster must stay within 10 blocks of the entrance, and the target
                // within 16 of the exit.
                if (!caster.isAlive() || caster.isRemoved() || caster instanceof ServerPlayer player && player.hasDisconnected()
                        || caster instanceof ValtosEntity v && (v.getTarget() != target
                        || !v.firingVolley() || CloverRestraintGate.blocked(v)) || caster.level() != level
                        || !target.isAlive() || target.level() != level || target.isRemoved()
                        || caster.distanceToSqr(pair.entrance()) > 100 || target.distanceToSqr(pair.exit()) > 256) return;
                CloverMagicBulletHandler.fireThroughMyriad(caster, pair,
                        target.getBoundingBox().getCenter(), power, (float) output);
                level.playSound(null, BlockPos.containing(pair.exit()), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.5F, 1.3F);
            });
        }
    }

    private static void show(LivingEntity caster, Vec3 at, Vec3 face) {
        // Yaw is the angle in degrees from the portal toward the point it should face, measured
        // from the x axis.
        float yaw = (float) Math.toDegrees(Math.atan2(face.z - at.z, face.x - at.x));
        // Each portal is sent to players within 96 blocks under a fresh random id, with kind GATE.
        PacketDistributor.sendToPlayersNear((ServerLevel) caster.level(), null, at.x, at.y, at.z, 96,
                new CloverFinralGatePayload(UUID.randomUUID(), GATE, at, yaw, 0));
    }
}
