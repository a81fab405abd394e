/*
 * Implements a healing spell. For player casts, prepare picks a target and the wound's height,
 * facing and size; cast applies the heal, sends the visual payload and plays sounds; castNpc
 * validates and casts in a single step for mobs. A self-cast heals the caster only if the caster
 * counts as wounded, and an aimed cast traces the look ray for a wounded ally, with reach and
 * healing scaled by output. Every target must pass the wounded checks: barrier data present, below
 * max health, not a spell entity, not bound, and not in last stand.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sealing spell that closes a wound on the caster or on an allied target in reach. */
public final class CloverClosedSorrow {
    public static final int SPELL = 2;
    public static final int MANA = 120;
    public static final int COOLDOWN = 240;
    public static final int CAST_TICKS = 14;
    public static final int VISUAL_TICKS = 28;
    private static final double RANGE = 4.5;

    private CloverClosedSorrow() {}
    /**
     * Putting the literal first means a null magic id simply gives false.
     */
    public static boolean matches(int magic, int spell) { return spell == SPELL && "sealing".equals(CloverMagicData.magicId(magic)); }

    /**
     * woundHeight is a fraction of the target's height, outward is a horizontal direction for the
     * visual, and healing is the amount passed to heal.
     */
    record Treatment(LivingEntity target, float woundHeight, Vec3 outward, float size, float healing) {}

    static Treatment prepare(ServerPlayer caster, boolean selfCast, double output) {
        // scale runs from 1 to 1.5, since output is clamped to 1..2.25 before the square root.
        // With output 2.25, a self heal is 12, an ally heal is 18 and the reach is 6.75 blocks.
        float scale = (float) Math.sqrt(Math.clamp(output, 1.0, 2.25));
        if (selfCast && wounded(caster, caster)) {
            return new Treatment(caster, 0.67F, caster.getLookAngle().multiply(1, 0, 1).normalize(),
                0.43F, 8.0F * scale);
        }
        // A self-cast by an unwounded caster does not fall back to aiming; it goes straight to the
        // failure message.
        if (!selfCast) {
            EntityHitResult hit = findWoundedAlly(caster, RANGE * scale);
            if (hit != null) {
                LivingEntity target = (LivingEntity) hit.getEntity();
                // A hit 1.2 blocks above the feet of a 1.8-tall target gives 0.667, which is then
                // clamped to 0.3..0.81.
                float fraction = (float) ((hit.getLocation().y - target.getY()) / target.getBbHeight());
                Vec3 outward = caster.getEyePosition().subtract(target.position())
                    .multiply(1, 0, 1).normalize();
                // A 0.6-wide target gives 0.27+0.192 = 0.462, inside the 0.37 to 1.45 clamp.
                float size = Math.clamp(0.27F + target.getBbWidth() * 0.32F, 0.37F, 1.45F);
                return new Treatment(target, Math.clamp(fraction, 0.3F, 0.81F), outward, size,
                    12.0F * scale);
            }
        }
        // The message appears in the action bar, and the null return tells the caller nothing was
        // cast.
        caster.displayClientMessage(Component.literal(selfCast
            ? "You have no wound to close" : "Aim at an injured ally for Closed Sorrow"), true);
        return null;
    }

    /**
     * The ray end is cut by the loaded-area and block-clip helpers first, then entities are
     * searched in the ray's box inflated by 1, limited to the squared ray length.
     */
    static EntityHitResult findWoundedAlly(ServerPlayer caster, double reach) {
        ServerLevel level = caster.serverLevel(); Vec3 eye = caster.getEyePosition();
        Vec3 end = CloverLampOfAvior.clip(level, caster, eye,
                CloverLampOfAvior.loadedEnd(level, eye, caster.getLookAngle(), reach)).getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster, eye, end,
            new AABB(eye, end).inflate(1.0),
            entity -> entity instanceof LivingEntity living && wounded(caster, living)
                && allied(caster, living), eye.distanceToSqr(end));
        // A hit is rejected if kingdom terrain or any anti-magic barrier lies between the eye and
        // the hit point.
        if (hit == null || CloverKingdom.obstructs(level, eye, hit.getLocation())
            || !CloverScutumServerHandler.antiMagicBarriers(caster, eye, hit.getLocation()).isEmpty())
            return null;
        return hit;
    }

    static boolean wounded(ServerPlayer caster, LivingEntity target) {
        return CloverBarrierCaster.present(target, caster.serverLevel())
            && target.getHealth() < target.getMaxHealth()
            && !CloverManaSenseServerHandler.isSpellEntity(target)
            && !CloverEternalPrison.bound(target)
            && (!(target instanceof ServerPlayer player) || !CloverFinalSlashLastStand.active(player));
    }
    private static boolean allied(ServerPlayer caster, LivingEntity target) {
        // Any active social state on either side refuses the heal before any ally rule is tried.
        if (CloverSocialServer.active(caster) || CloverSocialServer.active(target)) return false;
        if (caster.isAlliedTo(target)) return true;
        if (target instanceof TamableAnimal pet && pet.isOwnedBy(caster)) return true;
        return target instanceof ServerPlayer player && (CloverSocialServer.sameParty(caster, player)
            || CloverSquadData.get(caster.server).sameSquad(caster, player));
    }

    /** Whether an NPC caster may heal the wounded target within range and without obstruction. */
    static boolean canTreatNpc(Mob caster, LivingEntity target, double range) {
        // Range is compared squared, so a range of 4.5 accepts a squared distance up to 20.25.
        if (!(caster.level() instanceof ServerLevel level)
            || !CloverBarrierCaster.present(target, level)
            || target.getHealth() >= target.getMaxHealth()
            || caster.distanceToSqr(target) > range * range
            || CloverManaSenseServerHandler.isSpellEntity(target)
            || CloverEternalPrison.bound(target)
            || CloverSocialServer.active(target)
            || CloverEntranceExamServerHandler.blocksExamInteraction(caster, target)
            || target instanceof ServerPlayer player && CloverFinalSlashLastStand.active(player))
            return false;
        // Self-treatment skips the sight and barrier tests.
        if (caster == target) return true;
        Vec3 from = caster.getEyePosition(), to = target.getBoundingBox().getCenter();
        return caster.hasLineOfSight(target) && !CloverKingdom.obstructs(level, from, to)
            && CloverScutumServerHandler.antiMagicBarriers(caster, from, to).isEmpty();
    }

    /** Heals the target from an NPC caster; returns false when the target cannot be treated. */
    public static boolean castNpc(Mob caster, LivingEntity target) {
        if (!canTreatNpc(caster, target, RANGE)) return false;
        Vec3 outward = caster.getEyePosition().subtract(target.position()).multiply(1, 0, 1).normalize();
        // Falls back to the caster's horizontal look when the target is almost directly above or
        // below, where the flattened vector would be near zero.
        if (outward.lengthSqr() < 0.01) outward = caster.getLookAngle().multiply(1, 0, 1).normalize();
        float size = Math.clamp(0.27F + target.getBbWidth() * 0.32F, 0.37F, 1.45F);
        // Heals 15% of max health, kept within 7 to 24: a 20-health target gets 7 (from 3), and a
        // 200-health target gets 24 (from 30).
        float heal = Math.clamp(target.getMaxHealth() * 0.15F, 7.0F, 24.0F);
        cast(caster, new Treatment(target, 0.64F, outward, size, heal));
        return true;
    }

    /**
     * Heals unconditionally; callers must validate the target first. The payload goes to everyone
     * tracking the target, and to the target itself if it is a player.
     */
    static void cast(LivingEntity caster, Treatment treatment) {
        LivingEntity target = treatment.target(); target.heal(treatment.healing());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new CloverClosedSorrowPayload(caster.getUUID(),
            target.getId(), treatment.woundHeight(), treatment.outward(), treatment.size()));
        target.level().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.PLAYERS, 0.8F, 1.78F);
        target.level().playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
            SoundSource.PLAYERS, 0.48F, 1.65F);
        caster.swing(InteractionHand.MAIN_HAND, true);
    }
}
