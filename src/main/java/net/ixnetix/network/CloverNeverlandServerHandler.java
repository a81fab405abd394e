/*
 * Runs the Neverland star-and-wind field on the server, for players and for the Yuno final-arc
 * mob. A player charges the spell through input(), and releasing the charge creates a Field. The
 * server tick ages each Field, drains mana and ends it. refresh() gives a movement-speed modifier
 * to allies and enemies inside any field and records them in AFFECTED so the modifier can be
 * removed later. Black fields also act as a barrier: eraseProjectiles() and the damage listener
 * stop hostile magic at the upper half of the sphere. All state is held in static maps keyed by
 * UUID and is cleared when the server stops.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.YunoFinalArcEntity;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverNeverlandServerHandler {
    /**
     * DURATION is the base field lifetime in ticks (400), which CloverRuneSpell adjusts when a
     * normal player field is built. EXPANSION is the number of ticks a normal field takes to reach
     * its full radius.
     */
    public static final int DURATION = 20 * 20, EXPANSION = 30;
    /**
     * Radius at output 1.0. Every radius below scales this value by the field's output.
     */
    public static final double RADIUS = 32.0;
    /**
     * Fixed modifier id, so each entity carries at most one speed modifier from this class, and
     * that modifier can be replaced or removed by id.
     */
    private static final ResourceLocation SPEED_ID = ResourceLocation.parse("ixnetix:neverland_speed");
    /**
     * Keyed by owner UUID, so an owner has at most one field at a time. Other handlers query it
     * through active(), black() and role().
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    /**
     * In-progress charges, keyed by player UUID. An entry is removed on release, cancel, timeout
     * or loss of eligibility.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * started fixes the charge strength and the 200-tick limit. lastInput is refreshed by action
     * 1, and a charge dies once more than 12 ticks pass without it.
     */
    private static final class Charge { final ServerPlayer owner; final ServerLevel level; final long started; long lastInput; final boolean black; Charge(ServerPlayer p, boolean b){black=b;owner=p;level=p.serverLevel();started=lastInput=level.getGameTime();}}
    /**
     * Entities that currently hold the speed modifier. This set lets refresh() and tick() find and
     * clear modifiers after an entity leaves every field.
     */
    private static final Map<UUID, LivingEntity> AFFECTED = new HashMap<>();
    /**
     * One active field. Its center stays where it was cast for players, but follows the owner for
     * mobs.
     */
    private static final class Field {
        /**
         * age counts ticks since creation and drives the radius growth. blackTicks is used only by
         * mob fields.
         */
        final LivingEntity owner; final ServerLevel level; Vec3 center; final double output,maxRadius; boolean black; int age,blackTicks; final int duration;
        /**
         * Black fields last 60 ticks. maxRadius is set from the uncapped output, while radius()
         * caps output at 5.
         */
        Field(LivingEntity p,double output,boolean black){this.black=black;duration=black?60:new CloverRuneSpell(p).duration(DURATION);owner=p;level=(ServerLevel)p.level();center=p.position();this.output=output;maxRadius=RADIUS*output;}
    }
    /**
     * active() is true for any owner with a field, whether player or mob, and whether the field is
     * black or normal.
     */
    private static int magic(){return CloverMagicData.findMagicType("star");} public static boolean active(LivingEntity p){return FIELDS.containsKey(p.getUUID());}
    /**
     * A mob field always has output 1.5, which gives a maxRadius of 48. It fails if the mob
     * already has a field or cannot sustain one.
     */
    public static boolean castMob(YunoFinalArcEntity mob) { if(!(mob.level() instanceof ServerLevel)||!mob.canSustainNeverland()||active(mob)) return false; Field field=new Field(mob,1.5,false); FIELDS.put(mob.getUUID(),field); send(field,false); refresh(field.level); field.level.playSound(null,mob.blockPosition(),SoundEvents.BEACON_ACTIVATE,SoundSource.HOSTILE,1.5F,.6F); return true; }
    /**
     * After the field is removed, refresh() clears the speed modifiers of entities that are no
     * longer covered.
     */
    public static void stopMob(YunoFinalArcEntity mob) { Field field=FIELDS.remove(mob.getUUID()); if(field!=null){send(field,true);refresh(field.level);} }
    /**
     * The center moves to the mob once the mob is beyond 0.9 × maxRadius (0.81 on the squared
     * distance). Black mode counts down blackTicks only while the mob stays anti-magic infused,
     * and otherwise drops back to a normal field. Every 20 ticks the field needs 150 flight mana
     * to continue. This path has no duration limit.
     */
    public static void tickMob(YunoFinalArcEntity mob) { Field field=FIELDS.get(mob.getUUID()); if(field==null)return; if(!mob.canSustainNeverland()||mob.level()!=field.level){stopMob(mob);return;} field.age++; if(mob.position().distanceToSqr(field.center)>field.maxRadius*field.maxRadius*.81)field.center=mob.position(); if(field.black){ if(mob.antiMagicInfused()&&--field.blackTicks>0)eraseProjectiles(field); else {field.black=false;send(field,false);} } if(field.age%20==0&&!mob.spendFlightMana(150)){stopMob(mob);return;} if(field.age%5==0){refresh(field.level);send(field,false);} }
    /**
     * Turns an existing normal mob field black for 60 ticks, and only while the mob is anti-magic
     * infused.
     */
    public static boolean empowerMob(YunoFinalArcEntity mob) { Field field=FIELDS.get(mob.getUUID()); if(field==null||field.black||!mob.antiMagicInfused())return false; field.black=true; field.blackTicks=60; send(field,false); refresh(field.level); return true; }
    public static boolean black(LivingEntity p){Field f=FIELDS.get(p.getUUID());return f!=null&&f.black;}
    /**
     * The radius grows linearly to RADIUS × output, with output clamped to 1..5. A normal field
     * grows over EXPANSION ticks and a black one over 6 ticks. For example, at age 15 with output
     * 2 the radius is 32 × 2 × 0.5 = 32. chargedOutput clamps the charge to 1..40 ticks and the
     * resulting multiplier to 1..5.
     */
    public static double radius(double age){return radius(age,1.0);} public static double radius(double age,double output){return RADIUS*Math.max(1.0,Math.min(5.0,output))*Math.min(1.0,Math.max(0.0,age)/EXPANSION);} public static double radius(double age,double output,boolean black){return black?RADIUS*Math.max(1.0,Math.min(5.0,output))*Math.min(1.0,Math.max(0.0,age)/6.0):radius(age,output);} public static double fieldOutput(ServerPlayer p){Field f=FIELDS.get(p.getUUID());return f==null?0.0:f.output;} public static double chargedOutput(ServerPlayer p,int ticks){return Math.max(1.0,Math.min(5.0,CloverProgressionData.spellChargeMultiplierForTicks(p,Math.min(40,Math.max(1,ticks)),40)));}
    /**
     * Outside creative mode, output is limited to what natural mana can pay for. For example, 300
     * mana with a base cost of 100 caps output at 3.0, but never below 1.0.
     */
    private static double affordableOutput(ServerPlayer p,int ticks,boolean black){double output=chargedOutput(p,ticks);int base=CloverProgressionData.spellManaCost(p,CloverMagicBalance.cost("star",black?5:4));return p.isCreative()?output:Math.min(output,Math.max(1.0,(double)CloverNaturalMana.total(p)/base));}
    /**
     * A black cast also requires star infusion to be active and slot 4 to be usable, on top of
     * slot 5. Any listed competing spell or control effect blocks casting.
     */
    private static boolean eligible(ServerPlayer p,boolean black){return p.isAlive()&&!p.isSpectator()&&CloverMagicServerHandler.getActiveMagicType(p)==magic()&&hasSpiritWind(p)&&CloverSpellDiscoveryData.canUseSpell(p,magic(),black?5:4,false)&&(!black||(CloverStarInfusion.active(p)&&CloverSpellDiscoveryData.canUseSpell(p,magic(),4,false)))&&!CloverScutumServerHandler.active(p)&&!CloverHastaServerHandler.active(p)&&!CloverFlagellumServerHandler.active(p)&&!CloverDarkBindingServerHandler.isBound(p)&&!CloverBlackHoleServerHandler.isFrozen(p)&&!CloverSecondSightHandler.active(p)&&!CloverNachtDevilHandler.paralyzed(p)&&!CloverShadowServerHandler.active(p)&&!CloverShadowCorridorHandler.casting(p)&&!CloverMonumentHandler.bound(p);}
    public static boolean hasSpiritWind(ServerPlayer p){return CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(p), CloverMagicData.findMagicType("spirit_wind"));}
    public static void input(ServerPlayer p,int action){input(p,action,false);}
    /**
     * Action 0 begins a charge, or dismisses an active normal field of the same kind. A black
     * field cannot be dismissed this way. Action 1 keeps the charge alive, action 2 releases it,
     * and action 3 cancels it. Input of the other kind is ignored while a charge is held. On
     * release, the charge strength is now − started + 1, capped at 40; releasing 25 ticks after
     * starting gives 26. The cost is ceil(base cost × output). A black cast also consumes 60
     * anti-magic reserve, which is checked before mana is spent.
     */
    public static void input(ServerPlayer p,int action,boolean black){Charge prior=CHARGES.get(p.getUUID());if(prior!=null&&prior.black!=black)return;if(action==3){CHARGES.remove(p.getUUID());PacketDistributor.sendToPlayer(p,new CloverSpellChargeSyncPayload(false,0));return;}if(action==0){PacketDistributor.sendToPlayer(p,new CloverSpellChargeSyncPayload(false,0));if(active(p)){if(black(p)==black){if(!black)stop(p);}else p.displayClientMessage(Component.literal("Dismiss your existing Neverland field first"),true);return;}if(CHARGES.containsKey(p.getUUID()))return;if(!hasSpiritWind(p)){p.displayClientMessage(Component.literal("Never-Never Land requires Spirit Wind and Star Magic"),true);return;}if(!eligible(p,black)||!CloverMagicServerHandler.canChargeSpell(p,magic(),black?5:4,true,false))return;CHARGES.put(p.getUUID(),new Charge(p,black));PacketDistributor.sendToPlayer(p,new CloverSpellChargeSyncPayload(true,1,CloverProgressionData.manaOutputMultiplier(p)));return;}Charge c=CHARGES.get(p.getUUID());if(c==null)return;if(!eligible(p,black)||p.level()!=c.level){CHARGES.remove(p.getUUID());return;}long now=c.level.getGameTime();int ticks=(int)Math.min(40L,now-c.started+1L);if(now-c.lastInput>12L||now-c.started>200L){CHARGES.remove(p.getUUID());return;}if(action==1){c.lastInput=now;return;}if(action!=2)return;PacketDistributor.sendToPlayer(p,new CloverSpellChargeSyncPayload(false,0));CHARGES.remove(p.getUUID());if(!CloverMagicServerHandler.canChargeSpell(p,magic(),black?5:4,true,false))return;double output=affordableOutput(p,ticks,black);int cost=(int)Math.ceil(CloverProgressionData.spellManaCost(p,CloverMagicBalance.cost("star",black?5:4))*output);if(black&&CloverStarInfusion.reserve(p)<60.0F){p.displayClientMessage(Component.literal("Black Neverland needs 60 Anti Magic reserve"),true);return;}if(!CloverMagicServerHandler.trySpendSpellMana(p,cost,black?"Black Neverland":"Never-Never Land"))return;if(black)CloverStarInfusion.consume(p,60.0F);Field f=new Field(p,output,black);FIELDS.put(p.getUUID(),f);send(f,false);refresh(f.level);CloverMagicServerHandler.recordSuccessfulCast(p,magic(),black?5:4,cost);f.level.playSound(null,p.blockPosition(),SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,1.5F,.6F);p.displayClientMessage(Component.literal(String.format(Locale.ROOT,black?"Black Neverland: %.1fx - three-second burst":"Never-Never Land: %.1fx - cast again to dismiss",output)),true);}
    /**
     * role() returns 1 as soon as any containing field's owner counts the target as an ally, so
     * ally status beats enemy status from another field. It returns −1 if only enemy fields
     * contain the target, and 0 otherwise. A black field covers only the dome at or above its
     * center. Allies get 1.25× magic and 1.5× mana, and enemies get 0.75× magic.
     * protectsFromTime() requires the target to be an ally of the field owner while the caster is
     * not.
     */
    private static boolean ally(LivingEntity owner,LivingEntity target){if(owner==target||owner.getUUID().equals(target.getUUID())||owner.isAlliedTo(target))return true;if(target instanceof TamableAnimal pet&&owner.getUUID().equals(pet.getOwnerUUID()))return true;return owner instanceof ServerPlayer a&&target instanceof ServerPlayer b&&CloverSquadData.get(a.server).sameSquad(a,b);} private static boolean enemy(LivingEntity owner,LivingEntity target){if(owner instanceof YunoFinalArcEntity y)return y.canDamageTarget(target);if(owner instanceof ServerPlayer a&&target instanceof ServerPlayer b)return a.canHarmPlayer(b);return target instanceof Enemy||target instanceof Mob mob&&mob.getTarget()!=null&&ally(owner,mob.getTarget());} private static boolean contains(Field f,LivingEntity t){double r=radius(f.age,f.output,f.black);return t.level()==f.level&&t.isAlive()&&!t.isSpectator()&&t.position().distanceToSqr(f.center)<=r*r&&(!f.black||t.getY()>=f.center.y-0.1);} public static int role(LivingEntity target){int result=0;for(Field f:FIELDS.values())if(contains(f,target)){if(ally(f.owner,target))return 1;if(enemy(f.owner,target))result=-1;}return result;} public static double magicMultiplier(LivingEntity t){int r=role(t);return r>0?1.25:r<0?.75:1.0;} public static double manaMultiplier(LivingEntity t){return role(t)>0?1.5:1.0;} public static boolean protectsFromTime(LivingEntity target,ServerPlayer caster){for(Field f:FIELDS.values())if(contains(f,target)&&ally(f.owner,target)&&!ally(f.owner,caster))return true;return false;}
    /**
     * A normal field ends when its owner leaves the maxRadius sphere or loses Spirit Wind. Every
     * 20 ticks it drains 100 × output mana. A black field ends at age 60 and erases projectiles
     * every tick. Clients are synced every 5 ticks.
     */
    public static void tickPlayer(ServerPlayer p){Field f=FIELDS.get(p.getUUID());if(f==null)return;if(!p.isAlive()||p.isSpectator()||p.level()!=f.level||(!f.black&&(!hasSpiritWind(p)||p.position().distanceToSqr(f.center)>f.maxRadius*f.maxRadius))||f.age>=f.duration){stop(p);return;}f.age++;if(f.black&&f.age>=60){stop(p);return;}if(!f.black&&f.age%20==0&&!CloverMagicServerHandler.trySpendManaDrain(p,100.0*f.output,"Never-Never Land")){stop(p);return;}if(f.black){eraseProjectiles(f); if(!active(p))return;} if(f.age%5==0){refresh(f.level);send(f,false);} }
    // Point where the segment from->to enters the field sphere from outside, limited to its upper half; null if it does not.
    public static Vec3 boundaryIntersection(Vec3 center,double radius,Vec3 from,Vec3 to){if(radius<0.01)return null;Vec3 offset=from.subtract(center),delta=to.subtract(from);double a=delta.lengthSqr(),c=offset.lengthSqr()-radius*radius;if(a<1.0E-9||c<-1.0E-3||offset.dot(delta)>=0)return null;double b=2*offset.dot(delta),disc=b*b-4*a*c;if(disc<0)return null;double t=(-b-Math.sqrt(disc))/(2*a);if(t<0||t>1)return null;Vec3 hit=from.add(delta.scale(t));return hit.y>=center.y-0.01?hit:null;}
    /**
     * The caster counts as friendly if it is an ally, or if it is a player the owner cannot harm.
     * A null or non-living caster is never friendly.
     */
    private static boolean friendly(Field f,net.minecraft.world.entity.Entity caster){return caster instanceof LivingEntity living&&(ally(f.owner,living)||f.owner instanceof ServerPlayer a&&living instanceof ServerPlayer b&&!a.canHarmPlayer(b));}
    public record Boundary(UUID owner,Vec3 point){}
    /**
     * Only black fields in the given level block the segment. Hits are ordered nearest to from
     * first, so callers can take the first barrier reached.
     */
    public static List<Boundary> boundaries(ServerLevel level,net.minecraft.world.entity.Entity caster,Vec3 from,Vec3 to){ArrayList<Boundary> hits=new ArrayList<>();for(Field f:FIELDS.values())if(f.black&&f.level==level&&!friendly(f,caster)){Vec3 hit=boundaryIntersection(f.center,radius(f.age,f.output,f.black),from,to);if(hit!=null)hits.add(new Boundary(f.owner.getUUID(),hit));}hits.sort(Comparator.comparingDouble(h->from.distanceToSqr(h.point())));return hits;}
    /**
     * A black field reports an unlimited reserve. A non-black player field reports the owner's
     * star-infusion reserve, and other cases report 0.
     */
    public static float boundaryReserve(UUID owner){Field f=FIELDS.get(owner);return f==null?0.0F:f.black?Float.MAX_VALUE:f.owner instanceof ServerPlayer player?CloverStarInfusion.reserve(player):0.0F;}
    /**
     * Sends an impact event for the point to nearby viewers and plays a break sound. It returns
     * the whole power passed in and leaves the field running.
     */
    public static float consumeBoundary(UUID owner,Vec3 point,float power){Field f=FIELDS.get(owner);if(f==null||!f.black||!Float.isFinite(power)||power<=0)return 0.0F;float spent=power;for(ServerPlayer viewer:f.level.players())if(viewer.position().distanceToSqr(f.center)<Math.pow(Math.max(192,f.maxRadius+96),2))PacketDistributor.sendToPlayer(viewer,new CloverNeverlandPayload(f.owner.getUUID(),f.owner.getUUID(),f.center,point,f.age,1,f.output,true));f.level.playSound(null,point.x,point.y,point.z,SoundEvents.AMETHYST_BLOCK_BREAK,SoundSource.PLAYERS,.8F,.7F);return spent;}
    /**
     * The search box extends 32 blocks past the radius to reach fast projectiles. A crossing is
     * tested three ways: along the projectile's next motion, along the segment from its previous
     * position to its current one, and finally at its current position if the field just grew past
     * it. Crossings hidden behind a block are skipped. Arrows hit with max(4, base damage × speed)
     * and other projectiles with 12.
     */
    private static void eraseProjectiles(Field f){double r=radius(f.age,f.output,f.black),lastRadius=radius(f.age-1,f.output,f.black);for(Projectile projectile:f.level.getEntitiesOfClass(Projectile.class,new AABB(f.center,f.center).inflate(r+32),q->!q.isRemoved()&&CloverStarInfusion.magic(q)&&!friendly(f,q.getOwner()))){Vec3 from=projectile.position(),hit=boundaryIntersection(f.center,r,from,from.add(projectile.getDeltaMovement()));if(hit==null)hit=boundaryIntersection(f.center,r,new Vec3(projectile.xo,projectile.yo,projectile.zo),from);double distance=from.distanceTo(f.center);if(hit==null&&r>lastRadius&&distance>lastRadius&&distance<=r&&from.y>=f.center.y)hit=from;if(hit==null)continue;if(f.level.clip(new ClipContext(from,hit,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,projectile)).getType()==HitResult.Type.BLOCK)continue;float power=projectile instanceof AbstractArrow arrow?(float)Math.max(4.0,arrow.getBaseDamage()*projectile.getDeltaMovement().length()):12.0F;projectile.discard();consumeBoundary(f.owner.getUUID(),hit,power);if(!active(f.owner))break;}}
    /**
     * Draws a segment from the direct attacker's eyes, or from the source position, to the
     * target's bounding-box center. If any hostile black boundary lies between them, the damage is
     * cancelled and its amount is spent on the nearest barrier.
     */
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent e){if(e.isCanceled()||e.getAmount()<=0||!CloverStarInfusion.magic(e.getSource())||!(e.getEntity().level() instanceof ServerLevel level))return;DamageSource source=e.getSource();net.minecraft.world.entity.Entity caster=source.getEntity(),direct=source.getDirectEntity();Vec3 origin=direct instanceof LivingEntity living?living.getEyePosition():source.getSourcePosition();if(origin==null)return;List<Boundary> hits=boundaries(level,caster,origin,e.getEntity().getBoundingBox().getCenter());if(hits.isEmpty())return;Boundary hit=hits.get(0);e.setCanceled(true);consumeBoundary(hit.owner(),hit.point(),e.getAmount());if(direct instanceof Projectile projectile)projectile.discard();}
    private static void clearSpeed(LivingEntity target){AttributeInstance attr=target.getAttribute(Attributes.MOVEMENT_SPEED);if(attr!=null)attr.removeModifier(SPEED_ID);}
    /**
     * Candidates are gathered from living entities near each field in this level, the field
     * owners, and entities already marked affected, so entities that have left still get cleaned
     * up. Allies get +0.2 and enemies −0.25 total-multiplied speed. The modifier is replaced only
     * when its value changes.
     */
    public static void refresh(ServerLevel level){Set<LivingEntity> candidates=new HashSet<>();for(Field f:FIELDS.values())if(f.level==level)candidates.addAll(level.getEntitiesOfClass(LivingEntity.class,new AABB(f.center,f.center).inflate(f.maxRadius+1)));for(Field f:FIELDS.values())if(f.level==level)candidates.add(f.owner);for(LivingEntity target:List.copyOf(AFFECTED.values()))if(target.level()==level||target.isRemoved())candidates.add(target);for(LivingEntity target:candidates){int role=target.isRemoved()?0:role(target);AttributeInstance attribute=target.getAttribute(Attributes.MOVEMENT_SPEED);if(role==0){clearSpeed(target);AFFECTED.remove(target.getUUID());continue;}if(attribute!=null){double value=role>0?.2:-.25;AttributeModifier old=attribute.getModifier(SPEED_ID);if(old==null||old.amount()!=value){attribute.removeModifier(SPEED_ID);attribute.addTransientModifier(new AttributeModifier(SPEED_ID,value,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}}AFFECTED.put(target.getUUID(),target);CloverChronoStasisServerHandler.releaseIfNeverlandProtected(target);} }
    /**
     * Ending a player field also puts that slot on a cooldown of 1200 base ticks, adjusted by
     * progression. send() reaches players within max(192, maxRadius + 96) blocks; a maxRadius of
     * 160 gives 256 blocks.
     */
    public static void stop(ServerPlayer p){CHARGES.remove(p.getUUID());Field f=FIELDS.remove(p.getUUID());if(f==null)return;send(f,true);refresh(f.level);CloverMagicServerHandler.setSpellCooldown(p,magic(),f.black?5:4,CloverProgressionData.spellCooldownTicks(p,1200));CloverMagicServerHandler.syncSpellCooldowns(p);} private static void send(Field f,boolean ended){for(ServerPlayer p:f.level.players())if(p.position().distanceToSqr(f.center)<Math.pow(Math.max(192,f.maxRadius+96),2))PacketDistributor.sendToPlayer(p,new CloverNeverlandPayload(f.owner.getUUID(),f.owner.getUUID(),f.center,Vec3.ZERO,f.age,ended?2:0,f.output,f.black));}
    /**
     * Works on copies of the maps because stop() and the cleanup loops remove entries during
     * iteration. A field ends if its owner object is no longer the one registered in the player
     * list.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e){for(Charge c:List.copyOf(CHARGES.values()))if(e.getServer().getPlayerList().getPlayer(c.owner.getUUID())!=c.owner||!eligible(c.owner,c.black)||c.owner.level()!=c.level||c.level.getGameTime()-c.lastInput>12||c.level.getGameTime()-c.started>200)CHARGES.remove(c.owner.getUUID());for(Field f:List.copyOf(FIELDS.values()))if(f.owner instanceof ServerPlayer p){if(e.getServer().getPlayerList().getPlayer(p.getUUID())!=p)stop(p);else tickPlayer(p);}else if(f.owner instanceof YunoFinalArcEntity mob)tickMob(mob);for(LivingEntity target:List.copyOf(AFFECTED.values()))if(target.isRemoved()||!target.isAlive()||role(target)==0){clearSpeed(target);AFFECTED.remove(target.getUUID());}}
    /**
     * Removes every speed modifier before clearing the maps, because the maps are static and would
     * otherwise carry state over to the next server start.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){for(LivingEntity t:AFFECTED.values())clearSpeed(t);AFFECTED.clear();FIELDS.clear();CHARGES.clear();}
}
