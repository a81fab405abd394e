/*
 * Runs a charged star-spear spell on the server for players and for YunoSpadeRaidEntity mobs. A
 * cast is created on press, kept alive by hold inputs, then released into a beam segment that
 * moves forward each server tick. Live casts sit in a static map keyed by caster UUID; input(),
 * fireMob() and the tick handler create and advance entries, and stop() removes them and restores
 * star visuals. Each fired tick moves a head and tail along the aim line and lets steering,
 * reflection, gate transport, block clipping and shields reshape it. It then damages living
 * entities crossed by the segment and broadcasts the segment to nearby players; the atrum variant
 * also spends a capacity pool cancelling magic.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHastaServerHandler {
    /**
     * Charge values are game ticks: power goes from 1 at 12 ticks held to 2 at 12+28 = 40 ticks,
     * matching FULL_CHARGE. RANGE is the normal beam length in blocks and SPEED the blocks the
     * head moves per tick before reflection scaling.
     */
    public static final int MIN_CHARGE = 12, FULL_CHARGE = 40; public static final double RANGE = 64, SPEED = 4;
    /**
     * Holds at most one cast per caster UUID; fields of a cast are mutated in place by each tick.
     */
    private static final Map<UUID, Cast> ACTIVE = new HashMap<>(); private static class Cast {
        /**
         * id keys the spell in projectile interaction and gate transport; casterKey stays fixed so
         * stop() removes the right entry even after a reflection changes owner.
         */
        final UUID id = CloverSharedCast.spellId(), casterKey; final ServerLevel level; final boolean atrum;
        /**
         * owner starts as caster and is replaced on reflection. A charging cast dies if lastInput
         * is more than 12 ticks old.
         */
        final long started; final CloverRuneSpell runes; final LivingEntity caster; LivingEntity owner; long lastInput;
        /**
         * The beam lies on origin + dir * distance; head is the drawn head distance, limit caps it
         * at the first block or shield hit. hit stops an entity being damaged twice per flight,
         * and capacity is only nonzero for atrum casts.
         */
        Vec3 origin, dir; CloverSpellBudget budget; boolean fired; int age; double limit=RANGE, head,
        reflectedSpeed=1; float damage, capacity, initialCapacity; final Set<UUID> hit=new HashSet<>();
        /**
         * Atrum ignores the rune speed and uses 1. The constructor aims immediately so origin and
         * dir are set before any packet is sent.
         */
        Cast(LivingEntity p, boolean atrum){runes=new CloverRuneSpell(p);reflectedSpeed=atrum?1.0:runes.speed;caster=p;casterKey=p.getUUID();this.atrum=atrum;owner=p;level=(ServerLevel)p.level();started=lastInput=level.getGameTime();aim(this);}}
    public static boolean flying(YunoSpadeRaidEntity p){Cast c=ACTIVE.get(p.getUUID());return c!=null&&c.fired;} public static void stopMob(YunoSpadeRaidEntity p){Cast c=ACTIVE.get(p.getUUID());if(c!=null)stop(c);}
    /**
     * Skips charging entirely. Example non-atrum with ch 0.5 and base attack 12: 18 * 1.5 * 1 = 27
     * damage. Atrum gets a fixed 240 capacity and a 128-block trace.
     */
    public static void fireMob(YunoSpadeRaidEntity p,float ch){stopMob(p);Cast c=new Cast(p,p.infusedStarMagic());c.fired=true;c.capacity=c.initialCapacity=c.atrum?240.0F:0;c.damage=(c.atrum?36:18)*(1+Math.clamp(ch,0,1))*(float)(p.getAttributeBaseValue(Attributes.ATTACK_DAMAGE)/12);c.limit=clip(c,c.origin,c.origin.add(c.dir.scale(c.atrum?128.0:RANGE))).distanceTo(c.origin);ACTIVE.put(p.getUUID(),c);stars(c);send(c,c.origin,c.origin,0,1);}
    private static int magic(){return CloverMagicData.findMagicType("star"); }
    public static boolean active(ServerPlayer p){return ACTIVE.containsKey(p.getUUID());} public static boolean flying(ServerPlayer p){Cast c=ACTIVE.get(p.getUUID());return c!=null&&c.fired;}
    /**
     * Atrum needs spell slot 8, active infusion and slot 2 usable; any of the listed other spell
     * states blocks casting. Re-checked every charging tick and on release.
     */
    private static boolean eligible(ServerPlayer p,boolean atrum){return !CloverFlagellumServerHandler.active(p)&&p.isAlive()&&!p.isSpectator()&&CloverMagicServerHandler.getActiveMagicType(p)==magic()&&CloverSpellDiscoveryData.canUseSpell(p,magic(),atrum?8:2,false)&&(!atrum||CloverStarInfusion.active(p)&&CloverSpellDiscoveryData.canUseSpell(p,magic(),2,false))&&!CloverScutumServerHandler.active(p)&&!CloverDarkBindingServerHandler.isBound(p)&&!CloverBlackHoleServerHandler.isFrozen(p)&&!CloverSecondSightHandler.active(p)&&!CloverNachtDevilHandler.paralyzed(p)&&!CloverShadowServerHandler.active(p)&&!CloverShadowCorridorHandler.casting(p)&&!CloverMonumentHandler.bound(p);}
    /**
     * Counts only unexpired Conjunction stars: four for the normal spear, five for atrum.
     */
    private static boolean anchors(ServerPlayer p,boolean atrum){return CloverConjunctionServerHandler.stars(p).stream().filter(s->s.expires()>p.serverLevel().getGameTime()).count()>=(atrum?5:4);}
    // action: 0 starts charging, 1 keeps holding, 2 releases, 3 cancels
    public static void input(ServerPlayer p,int action){input(p,action,false);} public static void input(ServerPlayer p,int action,boolean atrum){Cast c=ACTIVE.get(p.getUUID());if(c!=null&&c.atrum!=atrum)return;if(action==3){if(c!=null&&!c.fired)stop(c);return;}
        // Starts only with no existing cast. The phase 0 packet carries the direction as its
        // second vector.
        if(action==0){if(c==null&&eligible(p,atrum)&&CloverMagicServerHandler.canChargeSpell(p,magic(),atrum?8:2,true,false)){if(!anchors(p,atrum)){p.displayClientMessage(Component.literal(atrum?"Activate infusion and place five Conjunction stars first":"Place four Conjunction stars first"),true);return;}c=new Cast(p,atrum);ACTIVE.put(p.getUUID(),c);stars(c);send(c,c.origin,c.dir,0,0);c.level.playSound(null,p.blockPosition(),SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,.8f,1.3f);}return;}
        // A hold only refreshes lastInput; after this only a release (2) does anything.
        if(c==null||c.fired)return;if(action==1){c.lastInput=c.level.getGameTime();return;}if(action!=2)return;
        // Release requires 12 to 200 ticks held and a hold within the last 12 ticks. Example held
        // 26: charge 1 + 14/28 = 1.5, needed 90 reserve, atrum capacity 180. Reserve is checked
        // first but consumed only after mana is spent. The immediate tickPlayer draws the first
        // segment in the release tick. clip stops at block colliders, ignores fluids and excludes
        // the owner.
        long held=c.level.getGameTime()-c.started;if(!eligible(p,atrum)||!anchors(p,atrum)||c.level!=p.level()||held<MIN_CHARGE||held>200||c.level.getGameTime()-c.lastInput>12){p.displayClientMessage(Component.literal(atrum?"Hold Atrum Hasta for at least 0.6 seconds":"Hold Quartile Hasta for at least 0.6 seconds"),true);stop(c);return;}float charge=1+(float)Math.min(1,(held-MIN_CHARGE)/28.0),needed=60*charge;if(atrum&&CloverStarInfusion.reserve(p)<needed){p.displayClientMessage(Component.literal("Not enough Anti Magic reserve for this charge"),true);stop(c);return;}if(!CloverMagicServerHandler.canChargeSpell(p,magic(),atrum?8:2,true,false)||!CloverMagicServerHandler.trySpendSpellMana(p,CloverProgressionData.spellManaCost(p,CloverMagicBalance.cost("star",atrum?8:2)),atrum?"Atrum Hasta":"Quartile Hasta")){stop(c);return;}aim(c);c.fired=true;float power=1+(float)Math.min(1,(held-MIN_CHARGE)/28.0);if(atrum){CloverStarInfusion.consume(p,needed);c.capacity=c.initialCapacity=needed*2f;}c.budget=CloverSpellBudget.release(p,magic(),atrum?8:2,power,CloverMagicServerHandler.castDamageMultiplier(p,magic(),atrum?8:2,power));c.damage=(atrum?36:18)*power*(float)CloverProgressionData.outgoingMagicDamageMultiplier(p)*(float)CloverTransformationStats.forPlayer(p).magicDamageMultiplier()*(float)CloverSpellProgressionData.damageMultiplier(p,magic(),atrum?8:2);c.limit=clip(c,c.origin,c.origin.add(c.dir.scale(atrum?128.0:RANGE))).distanceTo(c.origin);CloverMagicServerHandler.setSpellCooldown(p,magic(),atrum?8:2,CloverProgressionData.spellCooldownTicks(p,atrum?160:120));CloverMagicServerHandler.syncSpellCooldowns(p);CloverMagicServerHandler.recordSuccessfulCast(p,magic(),atrum?8:2,CloverProgressionData.spellManaCost(p,CloverMagicBalance.cost("star",atrum?8:2)));c.level.playSound(null,p.blockPosition(),SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,1.5f,.6f);tickPlayer(p);} private static Vec3 clip(Cast c,Vec3 a,Vec3 b){return c.level.clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,c.owner)).getLocation();}
    /**
     * Origin is where a 1.6-block ray from the eye (0.8 higher for atrum) first meets a block, so
     * the beam never starts inside a wall.
     */
    private static void aim(Cast c){c.dir=c.owner.getLookAngle().normalize();c.origin=clip(c,c.owner.getEyePosition(),c.owner.getEyePosition().add(0,c.atrum?.8:0,0).add(c.dir.scale(1.6)));}
    /**
     * Only the original caster's stars move. They circle 0.4 behind origin at radius 1.8 (2.1
     * atrum), evenly spaced from 45 degrees (90 atrum): four stars sit at 45, 135, 225 and 315.
     * 16384 is 128 squared blocks.
     */
    private static void stars(Cast c){if(c.owner!=c.caster)return;if(c.owner instanceof YunoSpadeRaidEntity y){y.positionHastaStars(c.origin,c.dir);return;}ServerPlayer p=(ServerPlayer)c.owner;Vec3 r=CloverScutumServerHandler.right(c.dir),u=r.cross(c.dir).normalize();int i=0;for(var s:CloverConjunctionServerHandler.stars(p).stream().limit(c.atrum?5:4).toList()){double a=(c.atrum?Math.PI/2:Math.PI/4)+i++*Math.PI*2/(c.atrum?5:4);Vec3 at=c.origin.subtract(c.dir.scale(.4)).add(r.scale(Math.cos(a)*(c.atrum?2.1:1.8))).add(u.scale(Math.sin(a)*(c.atrum?2.1:1.8)));for(ServerPlayer x:c.level.players())if(x.distanceToSqr(c.owner)<16384)PacketDistributor.sendToPlayer(x,new CloverConjunctionPayload(s.id(),c.owner.getUUID(),at,at,s.color(),c.atrum?3:0));}}
    /**
     * While the projectile interaction system holds this spell id, the cast is frozen.
     */
    public static void tickPlayer(ServerPlayer p){Cast c=ACTIVE.get(p.getUUID());if(c!=null)tickCast(c);} private static void tickCast(Cast c){if(CloverProjectileInteractions.held(c.id))return;LivingEntity p=c.owner;long now=c.level.getGameTime();if(!p.isAlive()||p.level()!=c.level){stop(c);return;}
        // A charging cast re-aims each tick and reports ticks held.
        if(!c.fired){if(!(p instanceof ServerPlayer sp)||!eligible(sp,c.atrum)||!anchors(sp,c.atrum)||now-c.lastInput>12||now-c.started>200){stop(c);return;}aim(c);stars(c);send(c,c.origin,c.dir,(int)(now-c.started),0);return;}
        // Example speed 1, age 6: head min(limit, 24), tail (6 - 4) * 4 = 8, a 16-block segment.
        // Once tail catches head at the limit, an end packet is sent and the cast stops.
        c.age++;double tail=Math.max(0,(c.age-(c.atrum?5:4))*SPEED*c.reflectedSpeed),head=Math.min(c.limit,c.age*SPEED*c.reflectedSpeed);if(tail>=head){send(c,c.origin.add(c.dir.scale(c.limit)),c.dir,0,2);stop(c);return;}
        // Steering pivots the line around the current head: origin moves by (old - next) * head so
        // that point stays fixed.
        if(!c.atrum){Vec3 old=c.dir,next=c.runes.steer(c.level,c.origin.add(c.dir.scale(c.head)),CloverGravityHandler.warpVelocity(c.level,c.origin.add(c.dir.scale(c.head)),c.dir,c.owner.getUUID()).normalize());c.origin=c.origin.add(old.subtract(next).scale(c.head));c.dir=next;}
        // oldHead uses last tick's stored head, nextHead this tick's target distance.
        Vec3 oldHead=c.origin.add(c.dir.scale(c.head)),nextHead=c.origin.add(c.dir.scale(head));
        // A true result ends the tick. On reflection the cast restarts from the contact point
        // under the new owner, with damage scaled, speed capped at 8, age, head and hit list
        // reset, and the limit retraced.
        if(!c.atrum&&CloverProjectileInteractions.stepLiving(c.level,c.id,c.owner,oldHead,nextHead,(float)c.reflectedSpeed,c.damage,()->stop(c),(owner,dir,power,speed)->{restoreStars(c);c.owner=owner;c.dir=dir;c.damage*=power;c.reflectedSpeed=Math.min(8,c.reflectedSpeed*speed);c.origin=oldHead.add(dir);c.age=0;c.head=0;c.limit=clip(c,c.origin,c.origin.add(dir.scale(RANGE*c.reflectedSpeed))).distanceTo(c.origin);c.hit.clear();send(c,c.origin,c.origin,0,1);},()->send(c,oldHead,oldHead,c.age,1)))return;
        // If a gate moves the head more than 0.1 blocks, the whole line shifts by that offset and
        // no damage is dealt this tick.
        Vec3 routed=CloverFinralGateHandler.transportSpell(c.level,c.id,oldHead,nextHead);if(routed.distanceToSqr(nextHead)>.01){var offset=routed.subtract(nextHead);c.origin=c.origin.add(offset);c.head=head;send(c,c.origin.add(c.dir.scale(tail)),routed,c.age,1);return;}
        // A block hit shortens limit; then atrum cancellation or a Scutum shield may cut the
        // segment shorter. An unloaded chunk at the end stops the cast.
        Vec3 a=c.origin.add(c.dir.scale(tail));Vec3 b=clip(c,a,c.origin.add(c.dir.scale(head)));if(b.distanceTo(c.origin)<head-.001)c.limit=Math.min(c.limit,b.distanceTo(c.origin));Vec3 shield=c.atrum?cancelMagic(c,a,b):CloverScutumServerHandler.interceptSpell(c.level,c.origin.add(c.dir.scale(c.head)),b,c.damage,c.owner);if(shield!=null){b=shield;c.limit=Math.min(c.limit,b.distanceTo(c.origin));}c.head=Math.min(head,c.limit);if(!c.level.hasChunkAt(BlockPos.containing(b))){stop(c);return;}
        // A target must cross the segment against its inflated box (0.95, or 0.55 times rune
        // scale) and be visible from the tail to its centre. Atrum damage scales with remaining
        // capacity, e.g. 90/180 gives half. Knockback lifts at least 0.15; XP uses health plus
        // absorption lost.
        for(LivingEntity t:c.level.getEntitiesOfClass(LivingEntity.class,new AABB(a,b).inflate(c.atrum?1.4:1),t->(!(p instanceof YunoGrinberryallEntity y)||y.canDamageTarget(t))&&t!=p&&t.isAlive()&&!t.isSpectator()&&!(t instanceof ArmorStand)&&!p.isAlliedTo(t)&&!(t instanceof ServerPlayer sp&&p instanceof ServerPlayer sp2&&!sp2.canHarmPlayer(sp))&&CloverBlackCocoonServerHandler.canSpellHit(t,p.getUUID()))){if(c.hit.contains(t.getUUID()))continue;if(t.getBoundingBox().inflate((c.atrum?.95:.55)*(c.atrum?1:c.runes.scale())).clip(a,b).isEmpty())continue;Vec3 center=t.getBoundingBox().getCenter();if(clip(c,a,center).distanceToSqr(center)>.01)continue;c.hit.add(t.getUUID());float before=t.getHealth()+t.getAbsorptionAmount();if(CloverSpellBudget.hit(c.budget,t,p.damageSources().indirectMagic(p,p),c.damage*(c.atrum?Math.max(0,c.capacity/c.initialCapacity):1))){t.push(c.dir.x*.8,Math.max(.15,c.dir.y*.8),c.dir.z*.8);t.hurtMarked=true;if(p instanceof ServerPlayer sp)CloverSpellProgressionData.addDamageXp(sp,c.atrum?"Quintile: Atrum Hasta":"Quartile Hasta",Math.max(0,before-t.getHealth()-t.getAbsorptionAmount()));}}
        // cancellationStrength returns remaining capacity, 0 when no cast exists.
        send(c,a,b,c.age,1);stars(c);} public static float cancellationStrength(ServerPlayer p){Cast c=ACTIVE.get(p.getUUID());return c==null?0:c.capacity;}
    /**
     * Contacts are handled nearest the tail first. An arrow costs max(4, base damage * speed),
     * e.g. base 2 at speed 3 costs 6; other projectiles cost 12. When capacity cannot pay or drops
     * to 0, the beam ends at that contact; null means nothing stopped it.
     */
    private record Contact(Vec3 point,Projectile projectile,CloverScutumServerHandler.AntiMagicBarrier barrier){} private static Vec3 cancelMagic(Cast c,Vec3 a,Vec3 b){var p=c.owner;List<Contact>found=new ArrayList<>();for(var x:CloverScutumServerHandler.antiMagicBarriers(p,a,b))found.add(new Contact(x.point(),null,x));for(var q:c.level.getEntitiesOfClass(Projectile.class,new AABB(a,b).inflate(1.3),q->!q.isRemoved()&&CloverStarInfusion.magic(q)&&!CloverBlackCrescentHandler.friendly(c.owner,q.getOwner()))){var r=q.getBoundingBox().inflate(.95).clip(a,b);if(r.isPresent())found.add(new Contact(r.get(),q,null));}found.sort(Comparator.comparingDouble(x->a.distanceToSqr(x.point())));for(var e:found){if(e.barrier()!=null)c.capacity-=CloverScutumServerHandler.strikeAntiMagic(e.barrier(),c.capacity);else{float cost=e.projectile() instanceof AbstractArrow ar?(float)Math.max(4,ar.getBaseDamage()*e.projectile().getDeltaMovement().length()):12;if(c.capacity<cost){c.capacity=0;return e.point();}c.capacity-=cost;e.projectile().discard();CloverSharedCast.particles(c.owner,c.level,ParticleTypes.SQUID_INK,e.point().x,e.point().y,e.point().z,12,.25,.25,.25,.02);}if(c.capacity<=0)return e.point();}return null;}
    /**
     * Sent within 160 blocks; the last value is the capacity fraction, 1 for non-atrum.
     */
    private static void send(Cast c,Vec3 a,Vec3 b,int age,int phase){for(ServerPlayer p:c.level.players())if(p.distanceToSqr(c.owner)<160*160)PacketDistributor.sendToPlayer(p,new CloverHastaPayload(c.id,c.owner.getUUID(),a,b,age,phase,c.atrum,c.atrum&&c.initialCapacity>0?c.capacity/c.initialCapacity:1));}
    /**
     * stop() removes the entry only if it still maps to this cast, and sends the cancel phase -1
     * only for unfired casts.
     */
    private static void restoreStars(Cast c){if(c.caster instanceof YunoSpadeRaidEntity y){y.restoreStarVisuals();return;}ServerPlayer p=(ServerPlayer)c.caster;for(var s:CloverConjunctionServerHandler.stars(p).stream().limit(c.atrum?5:4).toList())for(ServerPlayer x:c.level.players())PacketDistributor.sendToPlayer(x,new CloverConjunctionPayload(s.id(),c.casterKey,s.point(),s.point(),s.color(),CloverConjunctionServerHandler.blackStars(p)?3:0));} private static void stop(Cast c){CloverProjectileInteractions.forget(c.id);ACTIVE.remove(c.casterKey,c);if(!c.fired)send(c,c.origin,c.dir,0,-1);restoreStars(c);}
    /**
     * Iterates a copy because stop() mutates the map. A player cast stops when the player list no
     * longer holds that same player object; a mob cast stops without AI, life or a living target.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e){for(Cast c:List.copyOf(ACTIVE.values())){if((c.owner instanceof ServerPlayer p&&e.getServer().getPlayerList().getPlayer(p.getUUID())!=p)||(c.caster instanceof YunoSpadeRaidEntity y&&(y.isNoAi()||!y.isAlive()||y.getTarget()==null||!y.getTarget().isAlive()))){stop(c);continue;}tickCast(c);}} @SubscribeEvent public static void stopped(ServerStoppedEvent e){ACTIVE.clear();}
}
