/*
 * Keeps a mana reserve on the held Elsdocia item and spends it. The reserve refills once a second
 * while the player is idle. It also fills through channeling while the item is in use, and through
 * donations from a sneaking player nearby. Other classes in the package can draw from it with
 * withdraw. A non-channeling use held long enough empties the reserve into a forward-moving Wave.
 * Waves live in a static list, are advanced every server tick and are dropped when they end or
 * their server stops. Use flags and timers sit in the player's persistent data, so begin, useTick,
 * release and refill share state through those keys.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.item.ElsdociaItem;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverElsdocia {
    /**
     * Minimum use duration, in ticks, for release to fire a wave; shorter holds only add a 28-tick
     * cooldown.
     */
    private static final int RELEASE_TICKS = 14;
    /**
     * Reserve needed both to fire a wave and for the charge chime at tick 15.
     */
    private static final int MIN_RESERVE = 2_400;
    /**
     * Added every 20 ticks by refill, so an empty item gains 240 per second while below 24000.
     */
    private static final int PASSIVE_REFILL = 240;
    /**
     * Added free on each channel step, every 10 ticks of channeling.
     */
    private static final int AMBIENT_CHANNEL = 400;
    /**
     * Drawn from the channeler's own mana on each channel step, on top of the ambient amount.
     */
    private static final int PERSONAL_CHANNEL = 320;
    /**
     * Upper limit on the mana one donation moves.
     */
    private static final int DONATION = 1_200;
    /**
     * Persistent-data flag set by begin, read by channeling and cleared by release.
     */
    private static final String CHANNELING = "ixnetix_elsdocia_channeling";
    /**
     * Game time before which refill does nothing.
     */
    private static final String RECOVERY = "ixnetix_elsdocia_recovery";
    /**
     * Game time before which this player may not donate again.
     */
    private static final String DONATION_READY = "ixnetix_elsdocia_donation";
    /**
     * Active waves from every server; tick and stop compare each wave's server, so waves from
     * other servers are left alone.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final DustParticleOptions AZURE =
            new DustParticleOptions(new Vector3f(0.11F, 0.58F, 1F), 1.25F);
    private static final DustParticleOptions ICE =
            new DustParticleOptions(new Vector3f(0.62F, 0.94F, 1F), 1.05F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1F, 0.76F, 0.29F), 0.9F);

    private CloverElsdocia() {}

    /**
     * Base gate for refilling, using and releasing; available applies a stricter set of checks
     * before others may draw on the reserve.
     */
    public static boolean canUse(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !CloverRestraintGate.blocked(player)
                && !LiebePowerLock.active(player);
    }

    /**
     * Returns 0 when the player is dead, spectating, has no active magic type, uses anti-magic, is
     * under finite challenge rules, is soul-chained or power-locked, or holds no Elsdocia;
     * otherwise returns the whole reserve.
     */
    public static int available(ServerPlayer player) {
        if (!player.isAlive()
                || player.isSpectator()
                || CloverMagicServerHandler.getActiveMagicType(player) < 0
                || CloverMagicServerHandler.usesAntiMagic(player)
                || CloverChallengeRules.finite(player)
                || CloverSoulChainHandler.active(player)
                || LiebePowerLock.active(player)) {
            return 0;
        }
        ItemStack stack = ElsdociaItem.heldBy(player);
        return stack.isEmpty() ? 0 : ElsdociaItem.reserve(stack);
    }

    /**
     * Takes at most what available reports. With 3000 requested and 2000 stored, cost is 2000 and
     * the reserve drops to 0. A request of 0 or less, or an empty reserve, returns 0 and leaves
     * the refill timer alone; a successful draw pushes refill back by 60 ticks.
     */
    static int withdraw(ServerPlayer player, int requested) {
        int cost = Math.min(requested, available(player));
        if (cost <= 0) {
            return 0;
        }
        ItemStack stack = ElsdociaItem.heldBy(player);
        ElsdociaItem.setReserve(stack, ElsdociaItem.reserve(stack) - cost);
        delayRefill(player);
        return cost;
    }

    /**
     * The flag stays set until release removes it, so a use that stops without release keeps it
     * stored.
     */
    public static void begin(ServerPlayer player, boolean channeling) {
        player.getPersistentData().putBoolean(CHANNELING, channeling);
    }

    /**
     * All three checks must hold; the stored flag alone is not enough once the player stops using
     * the item.
     */
    private static boolean channeling(ServerPlayer player) {
        return player.isUsingItem()
                && player.getUseItem().getItem() instanceof ElsdociaItem
                && player.getPersistentData().getBoolean(CHANNELING);
    }

    /**
     * Sets the recovery time 60 ticks ahead, so passive refill waits three seconds after a draw or
     * a release.
     */
    private static void delayRefill(ServerPlayer player) {
        player.getPersistentData().putLong(
                RECOVERY, player.serverLevel().getGameTime() + 60L);
    }

    /**
     * Runs only on players whose tickCount is a multiple of 20. Any item use pauses passive
     * refill, so channeling and charging use only their own gains.
     */
    @SubscribeEvent
    public static void refill(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 0
                || !canUse(player)
                || player.isUsingItem()
                || player.serverLevel().getGameTime()
                        < player.getPersistentData().getLong(RECOVERY)) {
            return;
        }
        ItemStack stack = ElsdociaItem.heldBy(player);
        if (stack.isEmpty()) return;
        int reserve = ElsdociaItem.reserve(stack);
        if (reserve < 24000) {
            ElsdociaItem.setReserve(stack, reserve + PASSIVE_REFILL);
        }
    }

    /**
     * The chant step fires at ticks 10, 20, 30 and so on while channeling. Particles come every 5
     * ticks; a charging (non-channeling) use stops drawing them after tick 35, so at tick 40 it
     * returns right away.
     */
    public static void useTick(ServerPlayer player, ItemStack stack, int ticks) {
        if (!canUse(player)) return;
        boolean channeling = channeling(player);
        if (channeling && ticks > 0 && ticks % 10 == 0) {
            channelMana(player, stack);
        }
        if (ticks % 5 != 0 || (!channeling && ticks > 35)) return;

        // Builds a right and an up axis across the look direction, so the ring of particles faces
        // where the player looks.
        Vec3 look = player.getLookAngle();
        Vec3 side = rightOf(look);
        Vec3 up = look.cross(side).normalize();
        Vec3 origin = guardCenter(player);
        int reserve = ElsdociaItem.reserve(stack);
        // Fraction of the 24000 cap; 12000 gives 0.5.
        double charge = reserve / 24000.0;
        for (int i = 0; i < 6; i++) {
            double angle = ticks * 0.22D + i * Math.PI * 2D / 6D;
            // While channeling, the six points spiral inward from 0.92 to 0.27; while charging,
            // the ring grows with charge from 0.35 to 0.61.
            double radius = channeling ? 0.92D - i * 0.13D : 0.35D + charge * 0.26D;
            Vec3 position = origin.add(side.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius))
                    .add(0D, channeling ? charge * 0.35D : 0D, 0D);
            // Points 0 and 3 are gold, the rest azure.
            particle(player.serverLevel(), i % 3 == 0 ? GOLD : AZURE, position);
        }
        // Plays once, at tick 15, the first multiple of 5 at or past RELEASE_TICKS, and only when
        // the reserve is enough to fire.
        if (!channeling && ticks == 15 && reserve >= MIN_RESERVE) {
            player.serverLevel().playSound(
                    null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.62F, 1.65F);
        }
    }

    /**
     * Does nothing at the cap. With a reserve of 23500, target becomes 23900, and the personal
     * part is clamped to 100 so the total lands on exactly 24000. If trySpendMana fails, the free
     * ambient 400 still applies. Reaching the cap plays a burst and a sound.
     */
    private static void channelMana(ServerPlayer player, ItemStack stack) {
        int reserve = ElsdociaItem.reserve(stack);
        if (reserve >= 24000) return;
        int target = Math.min(24000, reserve + AMBIENT_CHANNEL);
        if (!CloverMagicServerHandler.usesAntiMagic(player)) {
            int extra = Math.min(PERSONAL_CHANNEL, CloverMagicServerHandler.getCurrentMana(player));
            extra = Math.min(extra, 24000 - target);
            if (extra > 0
                    && CloverMagicServerHandler.trySpendMana(player, extra, "Elsdocia", false)) {
                target += extra;
            }
        }
        ElsdociaItem.setReserve(stack, target);
        if (target == 24000) {
            gathering(player.serverLevel(), guardCenter(player), 24);
            player.serverLevel().playSound(
                    null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.85F, 1.3F);
        }
    }

    /**
     * Sneak-interacting with a channeling player in reach transfers mana. Both players must be
     * able to use the item, see each other, stand within 4 blocks (16 squared), and neither may be
     * in an active social session.
     */
    @SubscribeEvent
    public static void donate(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer donor)
                || !(event.getTarget() instanceof ServerPlayer holder)
                || donor == holder
                || !donor.isShiftKeyDown()
                || !channeling(holder)
                || !canUse(holder)
                || !canUse(donor)
                || !donor.hasLineOfSight(holder)
                || donor.distanceToSqr(holder) > 16D
                || CloverSocialServer.active(holder)
                || CloverSocialServer.active(donor)) {
            return;
        }

        // The interaction is consumed from here on, even when the cooldown or a failed spend below
        // stops the transfer.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        long now = donor.serverLevel().getGameTime();
        if (now < donor.getPersistentData().getLong(DONATION_READY)) {
            return;
        }
        if (CloverMagicServerHandler.usesAntiMagic(donor)) {
            return;
        }

        // channeling(holder) already confirmed this use item is an Elsdocia.
        ItemStack stack = holder.getUseItem();
        int reserve = ElsdociaItem.reserve(stack);
        // A donor with 500 mana and a holder at 23800 gives min(1200, 500) = 500, then min(500,
        // 200) = 200. A full reserve gives 0 and ends here.
        int transfer = Math.min(DONATION, CloverMagicServerHandler.getCurrentMana(donor));
        transfer = Math.min(transfer, 24000 - reserve);
        if (transfer <= 0
                || !CloverMagicServerHandler.trySpendMana(
                        donor, transfer, "Elsdocia", false)) {
            return;
        }
        ElsdociaItem.setReserve(stack, reserve + transfer);
        // The 30-tick donation cooldown starts only after a transfer succeeds.
        donor.getPersistentData().putLong(DONATION_READY, now + 30L);

        // Eight particles along a line from just below the donor's eyes to the holder's guard
        // point, alternating ice and gold.
        Vec3 start = donor.getEyePosition().add(0D, -0.35D, 0D);
        Vec3 end = guardCenter(holder);
        for (int i = 1; i <= 8; i++) {
            particle(donor.serverLevel(), i % 2 == 0 ? GOLD : ICE,
                    start.lerp(end, i / 8D));
        }
        gathering(donor.serverLevel(), end, 12);
        donor.serverLevel().playSound(
                null, holder.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.9F, 1.5F);
        donor.displayClientMessage(
                Component.literal(
                        "Gave " + transfer + " mana to " + holder.getScoreboardName()),
                true);
        showReserve(holder, reserve + transfer);
    }

    /**
     * The flag is read and removed before any check, so a channeling use never fires and the flag
     * does not carry into the next use. Cooldown blocks release entirely.
     */
    public static void release(ServerPlayer player, ItemStack stack, int ticks) {
        boolean channeling = player.getPersistentData().getBoolean(CHANNELING);
        player.getPersistentData().remove(CHANNELING);
        if (channeling || !canUse(player) || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return;
        }
        int reserve = ElsdociaItem.reserve(stack);
        // A hold that is too short, or a reserve below 2400, costs a 28-tick cooldown; the reserve
        // text appears only when the hold was long enough.
        if (ticks < RELEASE_TICKS || reserve < MIN_RESERVE) {
            player.getCooldowns().addCooldown(stack.getItem(), 28);
            if (ticks >= RELEASE_TICKS) showReserve(player, reserve);
            return;
        }

        // The whole reserve goes into the wave, and refill is delayed as with withdraw.
        ElsdociaItem.setReserve(stack, 0);
        delayRefill(player);
        player.getCooldowns().addCooldown(stack.getItem(), 165);
        player.swing(player.getUsedItemHand(), true);
        // The Wave constructor reads power from reserve, so it must receive the value captured
        // before the reset to 0.
        Wave wave = new Wave(player, reserve);
        WAVES.add(wave);
        gathering(wave.level, wave.center, 28);
        particle(wave.level, ParticleTypes.FLASH, wave.center);
        wave.level.playSound(
                null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_3.value(),
                SoundSource.PLAYERS, 0.86F, 1.22F);
        wave.level.playSound(
                null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.08F, 0.82F);
        showReserve(player, 0);
    }

    private static void showReserve(ServerPlayer player, int reserve) {
        player.displayClientMessage(ElsdociaItem.reserveText(reserve), true);
    }

    /**
     * Point 0.78 blocks ahead along the look vector and 0.26 below eye level, used as the ring,
     * beam and wave start point.
     */
    private static Vec3 guardCenter(ServerPlayer player) {
        return player.getEyePosition()
                .add(player.getLookAngle().scale(0.78D))
                .add(0D, -0.26D, 0D);
    }

    /**
     * Looking straight up or down makes the cross product with the vertical near zero, so the
     * world x axis stands in to keep the ring basis valid.
     */
    private static Vec3 rightOf(Vec3 look) {
        Vec3 right = look.cross(new Vec3(0D, 1D, 0D)).normalize();
        return right.lengthSqr() > 0.01D ? right : new Vec3(1D, 0D, 0D);
    }

    /**
     * One particle at the exact position with no spread or speed.
     */
    private static void particle(ServerLevel level, ParticleOptions particle, Vec3 position) {
        level.sendParticles(
                particle, position.x, position.y, position.z,
                1, 0D, 0D, 0D, 0D);
    }

    /**
     * Sends amount ice dust plus half as many end-rod particles around center.
     */
    private static void gathering(ServerLevel level, Vec3 center, int amount) {
        level.sendParticles(ICE, center.x, center.y, center.z,
                amount, 0.29D, 0.26D, 0.29D, 0.03D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                amount / 2, 0.22D, 0.22D, 0.22D, 0.13D);
    }

    /**
     * A wave whose tick returns false is removed from the list and its id released from projectile
     * interactions.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Iterator<Wave> waves = WAVES.iterator();
        while (waves.hasNext()) {
            Wave wave = waves.next();
            if (wave.level.getServer() == event.getServer() && !wave.tick()) {
                CloverProjectileInteractions.forget(wave.id);
                waves.remove();
            }
        }
    }

    /**
     * Clears the waves belonging to the stopped server so none outlive it.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        WAVES.removeIf(wave -> wave.level.getServer() == event.getServer());
    }

    /**
     * State of one released wave: it moves forward each tick, damages enemies in a flat band along
     * its path and can be erased or redirected by projectile interactions.
     */
    private static final class Wave {
        /**
         * Same id is used for projectile interactions and sent in every payload, so clients can
         * link segments of one wave.
         */
        final UUID id = CloverSharedCast.spellId();
        final ServerLevel level;
        /**
         * Entities already struck; cleared on a bounce so a redirected wave can strike them again.
         */
        final Set<UUID> hit = new HashSet<>();
        ServerPlayer owner;
        Vec3 center;
        Vec3 direction;
        double speed = 2.3D;
        final float power;
        float damage;
        int remaining;
        boolean erased;

        /**
         * The start point is clipped from the eye to the guard point and pulled 5% back toward the
         * eye. Reserve 12000 gives power 0.5, damage 27 and 30 steps; a full reserve gives 42
         * damage and 36 steps.
         */
        Wave(ServerPlayer caster, int reserve) {
            owner = caster;
            level = caster.serverLevel();
            direction = caster.getLookAngle().normalize();
            Vec3 eye = caster.getEyePosition();
            Vec3 target = guardCenter(caster);
            BlockHitResult ground = CloverLampOfAvior.clip(level, caster, eye, target);
            center = ground.getLocation().lerp(eye, 0.05D);
            power = reserve / 24000.0F;
            damage = 12F + power * 30F;
            remaining = 24 + (int) (power * 12F);
        }

        /**
         * Returns false to end the wave. The post-decrement lets it run exactly the initial
         * remaining count of steps.
         */
        boolean tick() {
            if (erased
                    || !CloverBarrierCaster.present(owner, level)
                    || remaining-- <= 0) {
                return false;
            }
            Vec3 start = center;
            Vec3 projected = start.add(direction.scale(speed));
            // The wave ends if the next point lies in an unloaded chunk or outside the world
            // border.
            if (!level.hasChunkAt(BlockPos.containing(projected))
                    || !level.getWorldBorder().isWithinBounds(BlockPos.containing(projected))) {
                return false;
            }
            BlockHitResult block = CloverLampOfAvior.clip(level, owner, start, projected);
            Vec3 end = block.getLocation();
            // When step reports it handled this segment, the tick ends here and the wave lives on
            // unless the erase callback fired. The bounce callback hands the wave to a new owner,
            // turns it, scales damage and raises speed up to 5.5.
            if (CloverProjectileInteractions.step(level, id, owner, start, end,
                    1F + power, damage, () -> erased = true,
                    (replacement, bounce, multiplier, boost) -> {
                        owner = replacement;
                        direction = bounce.normalize();
                        damage *= multiplier;
                        speed = Math.min(5.5D, speed * boost);
                        center = start.add(direction.scale(0.55D));
                        hit.clear();
                    }, () -> {})) {
                return !erased;
            }
            // Half-width of the damage band: 5 blocks at power 0, 9 at full power.
            double width = CloverElsdociaWavePayload.halfWidth(power);
            Vec3 side = rightOf(direction);
            Vec3 up = side.cross(direction).normalize();
            // Broad search box around the segment; the loop below narrows it to the actual band.
            for (LivingEntity victim : level.getEntitiesOfClass(
                    LivingEntity.class, new AABB(start, end).inflate(width + 0.7D),
                    entity -> !hit.contains(entity.getUUID())
                            && CloverBarrierCaster.enemy(owner, entity)
                            && !CloverManaSenseServerHandler.isSpellEntity(entity))) {
                // Projects the victim's center onto the wave axes. It must lie along the segment
                // and within the band width, each padded by half the victim's width, and within
                // half its height plus 0.65 vertically. Blocks, kingdom walls and anti-magic
                // barriers between start and victim spare it.
                Vec3 body = victim.getBoundingBox().getCenter();
                Vec3 relative = body.subtract(start);
                double distance = relative.dot(direction);
                double tolerance = victim.getBbWidth() * 0.5D;
                if (distance < -tolerance
                        || distance > start.distanceTo(end) + tolerance
                        || Math.abs(relative.dot(side)) > width + tolerance
                        || Math.abs(relative.dot(up)) > victim.getBbHeight() * 0.5D + 0.65D
                        || CloverLampOfAvior.clip(level, owner, start, body).getType()
                                != HitResult.Type.MISS
                        || CloverKingdom.obstructs(level, start, body)
                        || !CloverScutumServerHandler.antiMagicBarriers(owner, start, body).isEmpty()) {
                    continue;
                }
                // Recorded before the hurt call, so a victim is tried once per wave even if no
                // damage lands.
                hit.add(victim.getUUID());
                if (CloverSlashAdaptation.scaledAreaHurt(
                        victim, level.damageSources().indirectMagic(owner, owner),
                        damage, "light")) {
                    gathering(level, body, 10);
                    // Knockback takes the direction opposite the vector passed, so negating the
                    // wave direction pushes the victim along the wave. At full power the strength
                    // is 1.05.
                    victim.knockback(
                            0.45D + 0.6D * power,
                            -direction.x,
                            -direction.z);
                }
            }
            // The next tick starts where this segment stopped.
            center = end;
            // Skips the client packet and trail particles when the wave barely moved, such as when
            // the clip stops right at the start.
            if (start.distanceToSqr(end) > 0.001D) {
                PacketDistributor.sendToPlayersNear(
                        level, null, end.x, end.y, end.z, 72D,
                        new CloverElsdociaWavePayload(
                                id, start, end, power));
                level.sendParticles(
                        AZURE, end.x, end.y, end.z,
                        4, width * 0.28D, 0.16D, 0.24D, 0.01D);
            }
            // A wave that struck a block bursts there and ends.
            if (block.getType() == HitResult.Type.MISS) return true;
            gathering(level, end, 18);
            return false;
        }
    }
}
