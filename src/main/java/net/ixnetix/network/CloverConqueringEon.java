/*
 * Runs a sword-magic beam spell that needs a particular sword in either hand. Up to six of the
 * closest allies are gathered as donors: their count widens the beam and raises its damage, and
 * their positions are sent to clients during the windup. The cast walks the beam toward an aim
 * point in short steps, stopping early at a barrier or kingdom intercept. It then damages enemies
 * on the beam or, if unblocked, near the impact point. Finally it breaks terrain and sends the
 * visual payload, sounds and screen shake.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.List;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverConqueringEon {
    /**
     * Sent as the visual selector in both payloads this class builds.
     */
    public static final int VISUAL = 13;
    private CloverConqueringEon() {}
    /**
     * True only for spell slot 5 of the magic whose id is "sword".
     */
    public static boolean matches(int magic, int slot) {
        return slot == 5 && "sword".equals(CloverMagicData.magicId(magic));
    }
    /**
     * isHolding checks both hands; with message set, a missing sword is reported on the action bar
     * rather than in chat.
     */
    public static boolean checkSword(Player player, boolean message) {
        boolean held = player.isHolding(IxnetixModItems.DEMON_DWELLER_LICHT.get());
        if (!held && message) player.displayClientMessage(Component.literal("Hold Licht's Demon-Dweller Sword in either hand"), true);
        return held;
    }
    /**
     * Being opponents overrides everything, even team alliance; otherwise two server players also
     * count as allies when they share a party or a squad.
     */
    private static boolean ally(LivingEntity caster, LivingEntity other) {
        if (CloverSocialServer.opponents(caster, other)) return false;
        return caster.isAlliedTo(other) || caster instanceof ServerPlayer user && other instanceof ServerPlayer player
                && (CloverSocialServer.sameParty(user, player) || CloverSquadData.get(user.server).sameSquad(user, player));
    }
    /**
     * The box inflated by 24 is a cube, so the 576 (24 squared) distance check trims its corners
     * to a sphere. Donors exclude the caster, dead entities, spectators, armor stands and spell
     * entities, and only the six nearest are kept, as bounding-box centers.
     */
    private static List<Vec3> donors(LivingEntity caster) {
        return ((ServerLevel) caster.level()).getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(24),
                        e -> e != caster && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                                && e.distanceToSqr(caster) <= 576 && ally(caster, e)
                                && !CloverManaSenseServerHandler.isSpellEntity(e))
                .stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(caster))).limit(6)
                .map(e -> e.getBoundingBox().getCenter()).toList();
    }
    /**
     * Each ally adds 0.12, and output above 1 adds 0.15 per unit up to 4 units; e.g. 3 allies and
     * output 2.5 give 1 + 0.36 + 0.225 = 1.585, and the largest value is 2.32.
     */
    private static float size(double output, int allies) {
        return (float) (1.0 + 0.12 * allies + .15 * Math.clamp(output - 1.0, 0, 4));
    }
    /**
     * With ticks of zero or less no donors are gathered and no sound plays, so the payload's size
     * comes from output alone; start and end are both the eye position.
     */
    public static void windup(LivingEntity caster, int ticks, double output) {
        List<Vec3> sources = ticks > 0 ? donors(caster) : List.of();
        Vec3 at = caster.getEyePosition();
        PacketDistributor.sendToPlayersNear((ServerLevel) caster.level(), null, at.x, at.y, at.z, 96,
                new CloverAviorPayload(caster.getId(), at, at, size(output, sources.size()), ticks, false, VISUAL, sources));
        if (ticks > 0) caster.level().playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.4F, 0.8F);
    }
    public static void cast(LivingEntity caster, float power, double output) {
        ServerLevel level = (ServerLevel) caster.level();
        List<Vec3> sources = donors(caster);
        float size = size(output, sources.size());
        Vec3 start = caster.getEyePosition();
        // Reach grows with size: size 1 aims up to 56 blocks.
        Vec3 target = CloverLampOfAvior.aimPoint(level, caster, 48 + 8 * size);
        Vec3 direction = target.subtract(start).normalize();
        // Each donor adds 7%; e.g. power 1 with 6 donors gives 52 * 1.42 = 73.84.
        float damage = 52 * power * (1 + .07F * sources.size());
        // Swings whichever hand holds the sword, falling back to the off hand when the main hand
        // does not.
        caster.swing(caster.getMainHandItem().is(IxnetixModItems.DEMON_DWELLER_LICHT.get()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        boolean blocked = false;
        Vec3 previous = start;
        // Steps 2 blocks at a time, and the last step is clamped onto the target so the final
        // partial segment is still checked. On an intercept the end point moves back to the last
        // clear step, so the beam stops short of the barrier.
        for (double d = 2; d < start.distanceTo(target) + 2; d += 2) {
            Vec3 next = start.add(direction.scale(Math.min(d, start.distanceTo(target))));
            if (BarrierProtection.intercept(level, previous, next, damage, () -> {})
                    || CloverKingdom.intercept(level, previous, next, damage)) {
                target = previous;
                blocked = true;
                break;
            }
            previous = next;
        }
        // Pulled 0.08 back toward the caster so the impact point sits just in front of whatever
        // the beam reached.
        Vec3 impact = target.subtract(direction.scale(.08));
        double length = start.distanceTo(target), radius = 3.6 * size;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, target).inflate(radius),
                e -> CloverBarrierCaster.enemy(caster, e) && !ally(caster, e)
                        && !CloverManaSenseServerHandler.isSpellEntity(e))) {
            Vec3 center = enemy.getBoundingBox().getCenter();
            // along is the enemy center's projection onto the beam, and nearest is the closest
            // point on the beam segment.
            double along = center.subtract(start).dot(direction);
            Vec3 nearest = start.add(direction.scale(Math.clamp(along, 0, length)));
            // A direct hit needs the bounding box within about 1.26 * size blocks of the beam (1.6
            // * size squared, compared as squared distance).
            boolean direct = along >= 0 && along <= length + .01
                    && enemy.getBoundingBox().distanceToSqr(nearest) <= 1.6 * size * size;
            // Off-beam enemies are only splashed when the beam was not blocked and they are within
            // radius of the impact.
            if (!direct && (blocked || enemy.getBoundingBox().distanceToSqr(impact) > radius * radius)) continue;
            Vec3 from = direct ? start : impact;
            // Line of sight is checked from the beam start for direct hits and from the impact for
            // splash hits; splash deals 68% damage.
            if (CloverLampOfAvior.clip(level, caster, from, center).getType() == HitResult.Type.MISS
                    && !CloverKingdom.obstructs(level, from, center)) CloverSpellBudget.hitCrediting(CloverSpellBudget.current(), enemy,
                    level.damageSources().indirectMagic(caster, caster), damage * (direct ? 1 : .68F));
        }
        // Terrain is only broken by unblocked beams cast by players.
        if (!blocked && caster instanceof ServerPlayer player) {
            CloverImpactTerrain.breakQuietSphere(player, impact, radius);
        }
        // Ticks of -1 mark the firing payload, and the flag tells clients whether the beam was
        // blocked; no donor positions are sent.
        PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, 128,
                new CloverAviorPayload(caster.getId(), start, target, size, -1, !blocked, VISUAL, List.of()));
        level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.8F, 1.25F);
        level.playSound(null, BlockPos.containing(target), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2, .72F);
        CloverMagicServerHandler.sendSpellScreenShake(level, target, 32, 0, .8F, 9);
    }
}
