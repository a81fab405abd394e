/*
 * Builds the geometry once for a three-stream fire spell and reuses it for the windup visual and
 * for firing. prepare derives scale and range from output and runes, and picks a base point in
 * front of the caster or from a mana zone. It then sets the aim point and places three origins
 * around the base. Because Plan stores these points, later caster movement does not shift the
 * streams.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Fire spell that shoots three flame streams from points around the caster toward the aim point. */
public final class CloverProfoundSpiralFlames {
    public static final int SPELL = 3;
    /**
     * Visual id sent in the windup payload.
     */
    public static final int VISUAL = 8;
    public static final int TRAVEL_TICKS = 8;
    public static final int VISUAL_TICKS = 18;

    private CloverProfoundSpiralFlames() {
    }

    public static boolean matches(int magic, int spell) {
        // Matches only spell slot 3 of the magic whose id is fire_leopold.
        return spell == SPELL && "fire_leopold".equals(CloverMagicData.magicId(magic));
    }

    public static Plan prepare(LivingEntity player, double output) {
        ServerLevel level = (ServerLevel) player.level();
        CloverRuneSpell runes = new CloverRuneSpell(player);
        float outputScale = CloverLampOfAvior.scale(output);
        float scale = outputScale * runes.scale();
        // Starts at 44 blocks times the output scale and is then adjusted by the runes.
        double range = runes.range(44 * outputScale);
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        CloverManaZoneProjectilePlacement zone = CloverZoneCasting.placement(player, 0.65D * scale);
        Vec3 aim = CloverLampOfAvior.aimPoint(level, player, range);
        Vec3 base = zone.originOr(eye.add(look.scale(1.55)).add(0, -.12, 0));
        // Without a zone, the base is clipped against blocks from the eyes and pulled 3.5% back
        // toward them.
        if (!zone.active()) {
            base = CloverLampOfAvior.clip(level, player, eye, base).getLocation()
                    .lerp(eye, .035);
        }
        // A zone fixes both the direction and the aim. Otherwise, an aim point less than .10
        // blocks ahead of the base along the look is replaced by one straight ahead at full range.
        if (zone.active()) {
            look = zone.directionOr(look);
            aim = base.add(look.scale(range));
        } else if (aim.subtract(base).dot(look) < .10) {
            aim = base.add(look.scale(range));
        }
        Vec3 right = CloverReflectRay.right(look);
        // right and up form a frame across the look direction. The origins sit 3.05 above the base
        // and 2.9 to each side (raised .25), times scale, and each is clipped back from blocks
        // toward the base.
        Vec3 up = right.cross(look).normalize();
        ArrayList<Vec3> origins = new ArrayList<>(3);
        for (Vec3 offset : List.of(up.scale(3.05), right.scale(-2.9).add(up.scale(.25)),
                right.scale(2.9).add(up.scale(.25)))) {
            Vec3 wanted = base.add(offset.scale(scale));
            origins.add(CloverLampOfAvior.clip(level, player, base, wanted).getLocation()
                    .lerp(base, .025));
        }
        return new Plan(level, List.copyOf(origins), aim, scale, range);
    }

    /**
     * windup and fire use the stored aim and origins chosen in prepare.
     */
    public record Plan(ServerLevel level, List<Vec3> origins, Vec3 aim,
                       float scale, double range) implements CloverFireArray {
        @Override
        public void windup(LivingEntity player, int ticks) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new CloverAviorPayload(player.getId(), player.getEyePosition(), aim,
                            scale, ticks, false, CloverProfoundSpiralFlames.VISUAL, origins));
        }

        @Override
        public void fire(LivingEntity player, float power) {
            level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 1.35f, .68f);
            for (Vec3 origin : origins) {
                Vec3 direction = aim.subtract(origin).normalize();
                // normalize yields a zero vector when an origin coincides with the aim point, and
                // that origin is skipped.
                if (direction.lengthSqr() < .5) continue;
                CloverFlameStream.fire(level, player, origin, direction, scale, range,
                        24f * power, CloverSpellBudget.current(),
                        CloverProfoundSpiralFlames.TRAVEL_TICKS, true);
            }
        }
    }
}
