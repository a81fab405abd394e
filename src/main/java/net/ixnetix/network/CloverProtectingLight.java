/*
 * Implements a two-caster combo spell. `cast` works out which participant holds the sword role and
 * which holds the light role, then marks every allied living entity within 24 blocks of the sword
 * caster with a persistent deadline, a speed effect and a beam visual. `protect` reads that
 * deadline on incoming damage and cuts magic or scaled spell damage to 60% while it lies in the
 * future. `partners` and `ally` are relationship checks built on party, squad, team and pet
 * ownership.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverProtectingLight {
    public static final int VISUAL = 15;
    /**
     * 400 ticks, which is 20 seconds at 20 ticks per second.
     */
    public static final int DURATION = 20 * 20;
    /**
     * Persistent-data key that holds the absolute game time at which protection ends.
     */
    private static final String UNTIL = "ixnetix_protecting_light_until";

    /**
     * Opponents, or either side being hostile to the other, are never partners. Two players must
     * be allies; otherwise entities count as partners when either has no team or they are on the
     * same team.
     */
    static boolean partners(LivingEntity first, LivingEntity second) {
        if (CloverSocialServer.opponents(first, second) || hostile(first, second) || hostile(second, first)) return false;
        if (first instanceof ServerPlayer && second instanceof ServerPlayer) return ally(first,second);
        return first.getTeam()==null || second.getTeam()==null || first.isAlliedTo(second);
    }

    /**
     * A mob is hostile if it targets the other entity or was hurt by it within the last 100 ticks.
     */
    private static boolean hostile(LivingEntity first, LivingEntity second) {return first instanceof Mob mob && (mob.getTarget()==second || mob.getLastHurtByMob()==second && mob.tickCount-mob.getLastHurtByMobTimestamp()<100);}

    /**
     * Covers the caster itself, team allies, pets the caster owns, and players sharing a party or
     * squad.
     */
    static boolean ally(LivingEntity caster, LivingEntity target) {
        return caster == target || caster.isAlliedTo(target)
                || target instanceof TamableAnimal pet && caster.getUUID().equals(pet.getOwnerUUID())
                || caster instanceof ServerPlayer first && target instanceof ServerPlayer second
                && (CloverSocialServer.sameParty(first, second) || CloverSquadData.get(first.server).sameSquad(first, second));
    }

    static void cast(CloverComboSpells.Pair pair) {
        // The participant whose role matches the spell's first role holds the sword, and the other
        // supplies the light.
        LivingEntity sword = CloverComboSpells.role(pair.caller()) == pair.spell().first() ? pair.caller() : pair.partner();
        LivingEntity light = sword == pair.caller() ? pair.partner() : pair.caller();
        ServerLevel level=(ServerLevel)sword.level();
        // Swings the main hand if it holds the Licht item, and the off hand otherwise.
        InteractionHand hand = sword.getMainHandItem().is(IxnetixModItems.DEMON_DWELLER_LICHT.get()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        sword.swing(hand,true);
        light.swing(InteractionHand.MAIN_HAND,true);
        Vec3 hilt = sword.getEyePosition().add(sword.getLookAngle().scale(.45));
        // The box pre-filters and the squared-distance check trims to a 24-block sphere. Targets
        // must be opposed to neither caster and allied to at least one of them.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,sword.getBoundingBox().inflate(24),entity -> entity.isAlive() && !entity.isSpectator() && !(entity instanceof ArmorStand) && sword.distanceToSqr(entity)<=24*24 && !CloverSocialServer.opponents(sword,entity) && !CloverSocialServer.opponents(light,entity) && (ally(sword,entity) || ally(light,entity)))) {
            // An absolute deadline, so casting again resets the full duration instead of stacking.
            target.getPersistentData().putLong(UNTIL,level.getGameTime()+DURATION);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,DURATION,0,false,false,true));
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,new CloverAviorPayload(target.getId(),hilt,light.getEyePosition(),1,DURATION,false,VISUAL,List.of()));
        }
        level.playSound(null,sword.blockPosition(),SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,1.3F,1.4F);
    }

    @SubscribeEvent
    public static void protect(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // A missing key reads as 0, so unmarked or expired entities take no reduction.
        if (target.getPersistentData().getLong(UNTIL)<=target.level().getGameTime()) return;
        // Scales damage by 0.6, a 40% cut: 10 damage becomes 6.
        if (CloverStatServerHandler.isMagicDamage(event.getSource()) || CloverScaledSpellDamage.applyingDamage()) event.setAmount(event.getAmount()*0.6F);
    }
}
