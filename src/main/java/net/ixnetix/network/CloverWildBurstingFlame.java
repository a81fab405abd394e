/*
 * Handles spell 2 of the fire_leopold magic in two steps. A windup sends a ground marker under the
 * caster to tracking players. A cast broadcasts the burst visual at a point, plays a fire charge
 * sound and passes damage to the exploding fireball handler. Both steps send a CloverAviorPayload
 * tagged with the VISUAL id.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverWildBurstingFlame {
    public static final int VISUAL = 7;
    public static final double RADIUS = 1.8;
    static final int SHOTS = 12;

    private CloverWildBurstingFlame() {
    }

    public static boolean matches(int magic, int spell) {
        return spell == 2 && "fire_leopold".equals(CloverMagicData.magicId(magic));
    }

    /**
     * Probes from 0.25 above the feet down to 4 below. A miss returns null; otherwise the hit
     * point is lifted 0.035 so the marker sits just above the surface.
     */
    public static Vec3 ground(LivingEntity caster) {
        Vec3 feet = caster.position();
        BlockHitResult hit = CloverLampOfAvior.clip((ServerLevel) caster.level(), caster,
                feet.add(0.0, 0.25, 0.0), feet.add(0.0, -4.0, 0.0));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation().add(0.0, 0.035, 0.0);
    }

    public static void windup(LivingEntity caster, int ticks, double output) {
        Vec3 at = ground(caster);
        // With a positive tick count and no ground below, nothing is sent. Zero or negative tick
        // counts still send, using Vec3.ZERO in place of a position.
        if (ticks > 0 && at == null) return;
        float scale = CloverLampOfAvior.scale(output) * new CloverRuneSpell(caster).scale();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new CloverAviorPayload(caster.getId(),
                at == null ? Vec3.ZERO : at, Vec3.ZERO, scale, ticks, false, VISUAL, List.of()));
    }

    public static void cast(LivingEntity caster, Vec3 at, float power, double output) {
        // Damage scaling uses the plain output scale, while the visual scale also multiplies in
        // the caster's rune scale.
        float scale = CloverLampOfAvior.scale(output), visualScale = scale * new CloverRuneSpell(caster).scale();
        ServerLevel level = (ServerLevel) caster.level();
        // The burst visual goes to every player within 96 blocks of the point, with -1 ticks and
        // the flag set to true.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96.0, new CloverAviorPayload(caster.getId(),
                at, at, visualScale, -1, true, VISUAL, List.of()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.3F, 0.68F);
        CloverExplodingFireballHandler.castWildBurst(caster, at, power, scale);
    }
}
