/*
 * Applies an Anti Magic mob effect either to one aimed target or to nearby party and squad allies,
 * and draws spiral particles around any living entity that carries it. useDemonDweller raycasts
 * for a target through findAimedTarget and gives it a short visible burst through applyAntiMagic,
 * while shareWithAllies charges mana once and gives each eligible ally a longer, stronger hidden
 * effect. The per-tick handler syncs Demon Dweller item visuals, keeps a short effect topped up
 * while the star infusion holds, and emits strand particles every third tick. Both cast paths set
 * the Demon Dweller item cooldown only after they succeed.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.GaucheFinalArcEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverSpellRaycast;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverAntiMagicEffectHandler {
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second; set after a single-target
     * cast succeeds.
     */
    public static final int TARGET_COOLDOWN_TICKS = 6000;
    /**
     * Twice the single-target cooldown, set only after sharing reaches at least one ally.
     */
    public static final int SQUAD_COOLDOWN_TICKS = 12000;
    /**
     * One minute at amplifier 0, used for the single-target burst.
     */
    private static final int EFFECT_DURATION_TICKS = 1200;
    /**
     * Five minutes at amplifier 3, used by sharing.
     */
    private static final int GROUP_DURATION_TICKS = 6000;
    /**
     * Upper limit on the aim ray in blocks; a block hit closer than this shortens the ray.
     */
    private static final double TARGET_RANGE = 32.0;
    /**
     * Compared against squared distance, so the real limit is 625 squared blocks.
     */
    public static final int SHARING_RADIUS = 25;
    /**
     * Near-black dust at scale 1.3, shared by the cast burst and the per-tick strands.
     */
    private static final DustParticleOptions BLACK_ANTI_MAGIC = new DustParticleOptions(
            new Vector3f(0.025F, 0.025F, 0.025F), 1.3F);

    private CloverAntiMagicEffectHandler() {
    }

    public static boolean useDemonDweller(ServerPlayer caster) {
        // A null caster skips the tree check here and is rejected on the next line.
        if (caster != null && !CloverAntiMagicTree.require(caster, 10)) return false;
        if (caster == null || caster.getCooldowns().isOnCooldown(IxnetixModItems.DEMON_DWELLER.get())) return false;
        LivingEntity target = findAimedTarget(caster);
        if (target == null) {
            caster.displayClientMessage(Component.literal(
                    "Aim at a target, or hold Use to share with nearby allies."), true);
            return false;
        }
        // Fails when the target already has a long enough or infinite effect; no cooldown is spent
        // then.
        if (!applyAntiMagic(caster, target)) return false;
        caster.getCooldowns().addCooldown(IxnetixModItems.DEMON_DWELLER.get(), TARGET_COOLDOWN_TICKS);
        caster.displayClientMessage(Component.literal("Anti Magic infused "
                + target.getName().getString()), true);
        return true;
    }

    /**
     * Half the maximum mana rounded up, but never below 1000: a maximum of 1500 gives 750, raised
     * to 1000, and 3001 gives 1501.
     */
    public static int sharingCost(int maximum) {
        return Math.max(1000, (int) Math.ceil(maximum * 0.5));
    }

    static boolean shareWithAllies(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        int cost = sharingCost(CloverProgressionData.maxMana(caster));
        // Being free only skips the pre-check below; the spend call on the first ally still runs.
        boolean free = (caster.isCreative() || CloverChallengeRules.infinite(caster))
                && !CloverSoulChainHandler.active(caster);
        if (!free && CloverMagicServerHandler.getCurrentMana(caster) < cost) {
            caster.displayClientMessage(Component.literal(
                    "Anti-Magic Sharing needs " + cost + " Anti-Magic."), true);
            return false;
        }
        CloverSquadData squads = CloverSquadData.get(caster.server);
        List<Integer> infused = new ArrayList<>();
        for (ServerPlayer ally : level.players()) {
            // Skips the caster, dead players, spectators, anyone beyond 25 blocks, opponents, and
            // players who share neither a party nor a squad with the caster.
            if (ally == caster || !ally.isAlive() || ally.isSpectator()
                    || caster.distanceToSqr(ally) > SHARING_RADIUS * SHARING_RADIUS
                    || CloverSocialServer.opponents(caster, ally)
                    || !(CloverSocialServer.sameParty(caster, ally)
                    || squads.sameSquad(caster, ally))) continue;
            MobEffectInstance previous = ally.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
            // A snapshot is taken only for the first ally, the one case that can be rolled back,
            // so the old effect survives being overwritten.
            if (infused.isEmpty() && previous != null) previous = new MobEffectInstance(previous);
            // Allies who already hold at least 5980 ticks, or an infinite effect, are skipped and
            // do not count as infused.
            if (!applyAntiMagic(caster, ally, false)) continue;
            // Mana is charged once, on the first ally; if that fails the ally's previous effect is restored
            if (infused.isEmpty()
                    && !CloverMagicServerHandler.trySpendMana(caster, cost, "Anti-Magic Sharing")) {
                ally.removeEffect(IxnetixModMobEffects.ANTI_MAGIC);
                if (previous != null) ally.addEffect(previous);
                return false;
            }
            // Entity ids go into the pulse packet so clients can link the effect to each ally.
            infused.add(ally.getId());
        }
        if (infused.isEmpty()) {
            caster.displayClientMessage(Component.literal(
                    "No squad or party members within 25 blocks need Anti-Magic."), true);
            return false;
        }
        Vec3 source = caster.getEyePosition().add(0.0, 0.4, 0.0);
        // Broadcast to players within 96 blocks of a point 0.4 above the caster's eyes.
        PacketDistributor.sendToPlayersNear(level, null, source.x, source.y, source.z, 96.0,
                new CloverSharingPulse(source, List.copyOf(infused)));
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.3F, 0.6F);
        caster.getCooldowns().addCooldown(IxnetixModItems.DEMON_DWELLER.get(), SQUAD_COOLDOWN_TICKS);
        caster.displayClientMessage(Component.literal("Shared Anti-Magic with "
                + infused.size() + (infused.size() == 1 ? " ally" : " allies")), true);
        return true;
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Computed once per tick and reused for every Demon Dweller stack below.
            boolean yuno = CloverStarInfusion.dwellerInfusion(player);
            // In the main inventory, only the stack that is the held item itself shows the infused
            // look; every other copy is switched off.
            for (ItemStack stack : player.getInventory().items)
                if (stack.is(IxnetixModItems.DEMON_DWELLER.get()))
                    CloverDemonDwellerCopyHandler.updateYunoVisual(stack,
                            yuno && stack == player.getMainHandItem());
            for (ItemStack stack : player.getInventory().offhand)
                if (stack.is(IxnetixModItems.DEMON_DWELLER.get()))
                    CloverDemonDwellerCopyHandler.updateYunoVisual(stack, yuno);
        }
        if (event.getEntity() instanceof ServerPlayer player
                && CloverStarInfusion.dwellerInfusion(player)) {
            MobEffectInstance effect = player.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
            // Only a missing effect, or a finite one with under 10 ticks left, is replaced, so
            // longer casts are never cut short by this 20-tick refresh.
            if (effect == null || (!effect.isInfiniteDuration() && effect.getDuration() < 10))
                player.addEffect(new MobEffectInstance(IxnetixModMobEffects.ANTI_MAGIC,
                        20, 0, false, false, true));
        }
        // From here on the code runs for any living entity on the server that has the effect, not
        // just players.
        if (!(event.getEntity() instanceof LivingEntity living)
                || !(living.level() instanceof ServerLevel level)
                || !living.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)) return;
        long time = level.getGameTime();
        // Adding the entity id spreads emitters across ticks; each entity draws on one tick in
        // three.
        if ((time + living.getId()) % 3 != 0) return;
        double height = Math.max(0.8, living.getBbHeight());
        double radius = Math.max(0.42, living.getBbWidth() * 0.72);
        for (int strand = 0; strand < 3; strand++) {
            // Three strands 120 degrees apart rotate at 0.23 radians per game tick.
            double angle = time * 0.23 + strand * 6.2831855F / 3.0;
            // Height rises 0.035 of the body height per tick and wraps at 1.0, so a strand loops
            // from 0.18 above the feet about every 29 ticks; strands are offset by 0.31 of that
            // cycle.
            double y = living.getY() + 0.18 + ((time * 0.035 + strand * 0.31) % 1.0) * height;
            Vec3 point = new Vec3(living.getX() + Math.cos(angle) * radius, y,
                    living.getZ() + Math.sin(angle) * radius);
            // With a count of 0, sendParticles treats the offsets as a motion vector, so each
            // particle drifts along the circle and slightly upward.
            Vec3 tangent = new Vec3(-Math.sin(angle) * 0.055, 0.035, Math.cos(angle) * 0.055);
            // For a shared-cast player, the strands go only to other viewers within 32 blocks
            // (1024 squared), never to the recipient.
            if (CloverSharedCast.shared(living) && living instanceof ServerPlayer recipient) {
                for (ServerPlayer viewer : level.players())
                    if (viewer != recipient && viewer.distanceToSqr(living) < 1024.0)
                        level.sendParticles(viewer, BLACK_ANTI_MAGIC, false, point.x, point.y, point.z,
                                0, tangent.x, tangent.y, tangent.z, 1.0);
            } else {
                level.sendParticles(BLACK_ANTI_MAGIC, point.x, point.y, point.z, 0,
                        tangent.x, tangent.y, tangent.z, 1.0);
            }
        }
        // Ink puffs appear on one tick in nine and are left out for shared casts.
        if (!CloverSharedCast.shared(living) && (time + living.getId()) % 9 == 0)
            level.sendParticles(ParticleTypes.SQUID_INK, living.getX(),
                    living.getY() + height * 0.52, living.getZ(),
                    1, radius * 0.5, height * 0.22, radius * 0.5, 0.01);
    }

    /**
     * Returns the nearest living, non-spectator entity along the look ray, or null.
     */
    private static LivingEntity findAimedTarget(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        HitResult blockHit = CloverSpellRaycast.aim(caster, TARGET_RANGE);
        // Cutting the ray at the first block keeps entities behind walls from being picked.
        double range = blockHit.getType() == HitResult.Type.MISS ? TARGET_RANGE
                : Math.min(TARGET_RANGE, eye.distanceTo(blockHit.getLocation()));
        Vec3 end = eye.add(look.scale(range));
        // The caster's box is swept along the whole ray and grown by one block to form the search
        // area.
        AABB search = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster.serverLevel(), caster,
                eye, end, search, entity -> entity instanceof LivingEntity candidate
                        && candidate != caster && candidate.isAlive() && !candidate.isSpectator());
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    private static boolean applyAntiMagic(ServerPlayer caster, LivingEntity target) {
        return applyAntiMagic(caster, target, true);
    }

    /**
     * A burst gives 1200 ticks at amplifier 0 with visible particles plus effects and sound, while
     * a group cast gives 6000 ticks at amplifier 3 with hidden particles and no effects or sound.
     */
    private static boolean applyAntiMagic(ServerPlayer caster, LivingEntity target, boolean instantBurst) {
        MobEffectInstance current = target.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
        int duration = instantBurst ? EFFECT_DURATION_TICKS : GROUP_DURATION_TICKS;
        // The 20-tick slack rejects targets that hold nearly a full duration, for example 1180 or
        // more ticks left for a burst.
        if (current != null && (current.isInfiniteDuration() || current.getDuration() >= duration - 20))
            return false;
        // GaucheFinalArcEntity decides through its own receiver; every other target gets the
        // effect credited to the caster.
        if (target instanceof GaucheFinalArcEntity gauche
                ? !gauche.receiveSharedAntiMagic(caster)
                : !target.addEffect(new MobEffectInstance(IxnetixModMobEffects.ANTI_MAGIC,
                duration, instantBurst ? 0 : 3, false, instantBurst, true), caster))
            return false;
        // Group casts return here because sharing plays its own pulse and sound once for all
        // allies.
        if (!instantBurst) return true;
        ServerLevel level = caster.serverLevel();
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
        double spread = Math.max(0.45, target.getBbWidth() * 0.7);
        level.sendParticles(BLACK_ANTI_MAGIC, center.x, center.y, center.z,
                36, spread, target.getBbHeight() * 0.38, spread, 0.075);
        level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z,
                18, spread * 0.82, target.getBbHeight() * 0.32, spread * 0.82, 0.045);
        level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.1F, 0.55F);
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.35F, 0.7F);
        return true;
    }
}
