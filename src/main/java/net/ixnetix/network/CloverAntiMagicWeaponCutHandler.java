/*
 * Decides, when a server-side player attacks, whether a held anti-magic weapon blocks the swing,
 * breaks a binding or seal, or cuts a dispellable magic entity, cancelling the normal attack
 * whenever it acts. onAttackEntity filters by power lock, sword-power permission and frozen or
 * bound state, tries the binding cuts and unseal, then falls back to cut. The public cut repeats
 * its own checks, discards the entity and plays particles and sounds at its visual center.
 */
package net.ixnetix.network;

import net.ixnetix.entity.RougeEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.progression.CloverLiebeBond;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverAntiMagicWeaponCutHandler {
    /**
     * Dust colour is RGB in 0 to 1 plus a size scale; the red and black dusts alternate along the
     * cut line.
     */
    private static final DustParticleOptions ANTI_MAGIC_RED = new DustParticleOptions(new Vector3f(0.62F, 0.012F, 0.025F), 1.15F);
    private static final DustParticleOptions ANTI_MAGIC_BLACK = new DustParticleOptions(new Vector3f(0.008F, 0F, 0.006F), 1.05F);

    private CloverAntiMagicWeaponCutHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Client-side events and non-player attackers return without touching the event.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        // While the power lock is active the attack proceeds as an ordinary hit.
        if (LiebePowerLock.active(player)) return;
        // Holding one of these weapons without sword-power permission cancels the hit outright
        // instead of letting it land as a plain attack.
        if (isAntiMagicWeapon(player.getMainHandItem()) && !CloverAntiMagicSwordThrowHandler.canUseSwordPowers(player)) {
            event.setCanceled(true);
            return;
        }
        // Frozen or bound players fall through to an uncancelled, ordinary attack.
        if (!isAntiMagicWeapon(player.getMainHandItem())
                || CloverBlackHoleServerHandler.isFrozen(player)
                || CloverDarkBindingServerHandler.isBound(player)) return;
        // The first of these to return true stops the rest, and cancelling means the target takes
        // no damage.
        if (CloverSmokeBinding.cut(player, event.getTarget())
                || CloverLightSwordBinding.cut(player, event.getTarget())
                || CloverEternalPrison.unseal(event.getTarget())) {
            event.setCanceled(true);
            return;
        }
        if (!CloverBlackMeteoriteServerHandler.isDispellableMagic(event.getTarget())) return;
        event.setCanceled(true);
        cut(level, player, event.getTarget());
    }

    /** Discards dispellable magic at its visual center and plays the cut effects; returns whether it was cut. */
    public static boolean cut(ServerLevel level, Entity cutter, Entity magic) {
        // The lock is checked again because cut can be reached without the event.
        if (cutter instanceof ServerPlayer player && LiebePowerLock.active(player)) return false;
        // An already removed entity yields false, so a second cut on it does nothing.
        if (level == null || cutter == null || magic == null || magic.isRemoved() || !CloverBlackMeteoriteServerHandler.isDispellableMagic(magic)) return false;
        if (magic instanceof RougeEntity r && cutter.getUUID().equals(r.ownerId())) return false;
        // The center is read before discard so the effects appear where the entity was.
        Vec3 impact = visualCenter(magic);
        if (cutter instanceof ServerPlayer p) CloverLiebeBond.cancelled(p, magic);
        magic.discard();
        spawnCutLine(level, cutter, impact);
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z, 1, 0D, 0D, 0D, 0D);
        level.sendParticles(ANTI_MAGIC_RED, impact.x, impact.y, impact.z, 18, 0.42D, 0.42D, 0.42D, 0.065D);
        level.sendParticles(ANTI_MAGIC_BLACK, impact.x, impact.y, impact.z, 14, 0.48D, 0.48D, 0.48D, 0.055D);
        level.sendParticles(ParticleTypes.SQUID_INK, impact.x, impact.y, impact.z, 5, 0.28D, 0.28D, 0.28D, 0.025D);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.35F, 0.58F);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.05F, 0.48F);
        return true;
    }

    private static void spawnCutLine(ServerLevel level, Entity cutter, Vec3 impact) {
        // If eye and impact nearly coincide (squared length under 1e-6), the look angle is used to
        // avoid normalizing a zero vector.
        Vec3 forward = impact.subtract(cutter.getEyePosition());
        if (forward.lengthSqr() < 1.0E-6D) forward = cutter.getLookAngle();
        forward = forward.normalize();
        // Crossing with world up gives a horizontal axis across the view; looking straight up or
        // down makes it zero, so the x axis is used instead.
        Vec3 cutAxis = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (cutAxis.lengthSqr() < 1.0E-6D) cutAxis = new Vec3(1.0D, 0.0D, 0.0D);
        // Adding 0.45 upward and renormalizing tilts the slash diagonally.
        cutAxis = cutAxis.normalize().add(0.0D, 0.45D, 0.0D).normalize();
        // Eleven points span -1.1 to +1.1 blocks (step times 0.22); even steps are red, odd black,
        // so step 0 is red and step -5 black.
        for (int step = -5; step <= 5; step++) {
            Vec3 point = impact.add(cutAxis.scale(step * 0.22D));
            level.sendParticles((step & 1) == 0 ? ANTI_MAGIC_RED : ANTI_MAGIC_BLACK, point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0D);
        }
    }

    private static Vec3 visualCenter(Entity magic) { return CloverMagicConstructTargeting.visualCenter(magic); }

    /**
     * Any other stack, including an empty one, returns false.
     */
    public static boolean isAntiMagicWeapon(ItemStack stack) {
        return stack.is(IxnetixModItems.DEMON_SLAYER.get())
                || stack.is(IxnetixModItems.BLACK_DIVIDER.get())
                || stack.is(IxnetixModItems.DEMON_DWELLER.get())
                || stack.is(IxnetixModItems.DEMON_DESTROYER.get())
                || stack.is(IxnetixModItems.DEMON_SLASHER.get());
    }
}
