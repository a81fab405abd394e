/*
 * Drives the wraith magic's slot 1 summon. prepare, raise and valid delegate to
 * CloverOrdinaryCorpses under this class's data keys, and combat steers and fires the summon each
 * time it is called. curse and the bleed tick handler apply the lingering damage, sharing state
 * only through the victim's persistent data.
 */
package net.ixnetix.network;

import net.ixnetix.entity.No4JimmyEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Wraith spell raising No. 4 Jimmy, which fires curse shells; cursed targets bleed while the curse lasts. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverJimmy {
    public static final int COST = 75;
    private static final String OWNER = "ixnetix_wraith_owner";
    private static final String ACTIVE = "ixnetix_active_jimmy";
    private static final String END = "ixnetix_jimmy_end";
    private static final String POWER = "ixnetix_jimmy_power";
    private static final String CURSE_OWNER = "ixnetix_jimmy_curse_owner";
    private static final String BLEED_END = "ixnetix_jimmy_bleed_end";
    private static final String BLEED_NEXT = "ixnetix_jimmy_bleed_next";

    public static boolean matches(int magic,int slot){return slot==1&&"wraith".equals(CloverMagicData.magicId(magic));}
    public static No4JimmyEntity prepare(LivingEntity summoner){return CloverOrdinaryCorpses.prepare(summoner,1,IxnetixModEntities.NO_4_JIMMY.get()).stream().findFirst().orElse(null);}
    public static void raise(LivingEntity summoner,No4JimmyEntity jimmy,LivingEntity source,float size){CloverOrdinaryCorpses.raiseNamed(summoner,jimmy,source,size,ACTIVE,END,POWER);}
    public static boolean valid(No4JimmyEntity jimmy,ServerLevel level){return CloverOrdinaryCorpses.validNamed(jimmy,level,ACTIVE,END);}
    public static void combat(No4JimmyEntity jimmy){
        // If no stored owner resolves to a living entity, the summon counts as its own owner.
        ServerLevel level=(ServerLevel)jimmy.level();var data=jimmy.getPersistentData();LivingEntity owner=data.hasUUID(OWNER)&&level.getEntity(data.getUUID(OWNER)) instanceof LivingEntity found?found:jimmy;LivingEntity target=jimmy.getTarget();
        // When the target is outside the owner's reach, it falls back to the owner's mob target or
        // last mob it hurt, then the last mob that hurt the owner, else none.
        if(!CloverOrdinaryCorpses.inReach(owner,target)){target=owner instanceof Mob mob?mob.getTarget():owner.getLastHurtMob();if(!CloverOrdinaryCorpses.inReach(owner,target))target=owner.getLastHurtByMob();if(!CloverOrdinaryCorpses.inReach(owner,target))target=null;jimmy.setTarget(target);} 
        // While idle the volley resets, and every 8 ticks the summon walks back if it is more than
        // 4 blocks (16 squared) from its owner.
        if(target==null){jimmy.setAggressive(false);jimmy.volleyTick=0;if(jimmy.tickCount%8==0&&jimmy.distanceToSqr(owner)>16)jimmy.getNavigation().moveTo(owner,1.1);return;}
        double distance=jimmy.distanceToSqr(target);boolean sight=jimmy.getSensing().hasLineOfSight(target);jimmy.getLookControl().setLookAt(target,40,35);
        // Every 5 ticks it approaches when beyond 19 blocks (361) or out of sight, backs off 4
        // blocks horizontally inside 6 (36), and otherwise stops.
        if(jimmy.tickCount%5==0){if(distance>361||!sight)jimmy.getNavigation().moveTo(target,1.05);else if(distance<36){Vec3 retreat=jimmy.position().subtract(target.position()).multiply(1,0,1).normalize().scale(4).add(jimmy.position());jimmy.getNavigation().moveTo(retreat.x,retreat.y,retreat.z,1.15);}else jimmy.getNavigation().stop();}
        // Firing needs sight and at most 24 blocks (576), or the volley restarts at phase 0.
        if(!sight||distance>576){jimmy.volleyTick=0;jimmy.setAggressive(false);return;}
        // Volleys repeat every 65 ticks, aggressive for phases 0..23. The barrel sits 0.32 below
        // the eyes, 0.65 along the aim and 0.26 to one side.
        int phase=jimmy.volleyTick++%65;jimmy.setAggressive(phase<=23);Vec3 aim=target.getBoundingBox().getCenter().subtract(jimmy.getEyePosition()).normalize();Vec3 barrel=jimmy.getEyePosition().add(0,-0.32,0).add(aim.scale(0.65)).add(aim.cross(new Vec3(0,1,0)).scale(0.26));
        // Even phases 0 to 10 give a six-puff charge-up.
        if(phase<12&&phase%2==0)level.sendParticles(ParticleTypes.WITCH,barrel.x,barrel.y,barrel.z,2,0.09,0.09,0.09,0.005);
        // Three shells fire at phases 12, 17 and 22, using the stored power or 1.
        if(phase==12||phase==17||phase==22){CloverMagicBulletHandler.fireCurseShell(owner,target,barrel,data.contains(POWER)?data.getFloat(POWER):1);jimmy.swing(InteractionHand.MAIN_HAND,true);level.playSound(null,jimmy.blockPosition(),SoundEvents.SHULKER_SHOOT,SoundSource.HOSTILE,0.55F,1.35F);} 
    }
    /**
     * A new or expired curse schedules its first bleed 20 ticks out. A refresh keeps the running
     * schedule and only moves the end to 80 ticks from now, so a curse placed at tick 0 bleeds at
     * 20, 40, 60 and 80 and clears at 100.
     */
    static void curse(LivingEntity owner,LivingEntity target){long now=target.level().getGameTime();var data=target.getPersistentData();if(!data.hasUUID(CURSE_OWNER)||data.getLong(BLEED_END)<now)data.putLong(BLEED_NEXT,now+20);data.putUUID(CURSE_OWNER,owner.getUUID());data.putLong(BLEED_END,now+80);} 
    /**
     * Once the scheduled tick arrives, the curse is cleared if it has expired, if its owner cannot
     * be found as a living entity, or if the two are no longer enemies. Otherwise the target takes
     * 1 indirect magic damage from the owner.
     */
    @SubscribeEvent public static void bleed(EntityTickEvent.Post event){if(!(event.getEntity()instanceof LivingEntity target)||!(target.level()instanceof ServerLevel level))return;var data=target.getPersistentData();if(!data.hasUUID(CURSE_OWNER))return;long now=level.getGameTime();if(now<data.getLong(BLEED_NEXT))return;if(now>data.getLong(BLEED_END)||!(level.getEntity(data.getUUID(CURSE_OWNER)) instanceof LivingEntity owner)||!CloverOrdinaryCorpses.enemy(owner,target)){data.remove(CURSE_OWNER);data.remove(BLEED_NEXT);data.remove(BLEED_END);return;}data.putLong(BLEED_NEXT,now+20);target.hurt(level.damageSources().indirectMagic(owner,owner),1);level.sendParticles(ParticleTypes.CRIMSON_SPORE,target.getX(),target.getY(.55),target.getZ(),8,.2,.25,.2,.015);} 
}
