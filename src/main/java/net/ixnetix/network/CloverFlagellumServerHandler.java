/*
 * Runs the server side of a whip spell that a player keeps alive with repeated input packets:
 * input starts a Whip after its checks and payment, and each server tick advances every live Whip
 * through tickPlayer. Each tick the whip's spline is rebuilt from the smoothed aim and cut short
 * at the first block. It is then tested against living targets, and for the atrum form against
 * hostile magic projectiles, and broadcast with the player's Conjunction stars pinned along it.
 * ACTIVE holds one Whip per player UUID; stop alone removes an entry, restoring the stars and
 * starting the cooldown.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
public final class CloverFlagellumServerHandler {
    /**
     * Ticks of growth before the swing starts; curve scales reach by age/WARMUP, and damage begins
     * only once age reaches it.
     */
    public static final int WARMUP = 8;
    /**
     * Ticks per full swing cycle in curve's phase; the 16-tick damage window and the swing sound
     * period are half of this.
     */
    public static final int SWING_TICKS = 32;
    public static final int MAX_TICKS = 100;
    public static final double REACH = 14.0;
    /**
     * Keyed by owner UUID, so a player holds at most one whip; entries leave only through stop or
     * the server-stopped clear.
     */
    private static final Map<UUID, Whip> ACTIVE = new HashMap<>();
    private static final class Whip {
        final CloverSpellBudget budget;
        final ServerPlayer owner;
        final ServerLevel level;
        final boolean atrum;
        final CloverRuneSpell runes;
        /**
         * lastInput is the game time of the last keep-alive input, direction is the smoothed aim,
         * and points is the previous tick's clipped whip, used for swept hit tests between ticks.
         */
        long lastInput; int age; Vec3 direction; List<Vec3> points = List.of();
        /**
         * Per target UUID, the swing index in which it was last struck, so each target takes at
         * most one hit per swing.
         */
        final Map<UUID, Integer> lastSwing = new HashMap<>();
        Whip(ServerPlayer p, boolean infused) {
            // Tier 6 for the infused form and 3 otherwise; the same tier numbers recur in costs,
            // discovery checks and cooldowns.
            budget = CloverSpellBudget.release(p, magic(), infused ? 6 : 3, 1.0, CloverMagicServerHandler.castDamageMultiplier(p, magic(), infused ? 6 : 3, 1.0));
            // The infused form builds its rune modifiers from null rather than the player;
            // tickPlayer reads duration, speed and scale from them.
            runes = new CloverRuneSpell(infused ? null : p);
            atrum = infused; owner=p; level=p.serverLevel(); lastInput=level.getGameTime(); direction=p.getLookAngle();
        }
    }
    private static int magic() { return CloverMagicData.findMagicType("star"); }
    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }
    public static boolean atrum(ServerPlayer p) { Whip w=ACTIVE.get(p.getUUID()); return w!=null&&w.atrum; }
    /**
     * Checked on start, on every keep-alive input and every tick: star magic must be active and
     * unlocked, the infused form also needs tier 3 unlocked and an active infusion, and none of
     * the listed blocking states may hold.
     */
    private static boolean eligible(ServerPlayer p, boolean infused) {
        return p.isAlive()&&!p.isSpectator()&&CloverMagicServerHandler.getActiveMagicType(p)==magic()&&
                CloverSpellDiscoveryData.canUseSpell(p,magic(),infused?6:3,false)&&(!infused||CloverStarInfusion.active(p)&&CloverSpellDiscoveryData.canUseSpell(p,magic(),3,false))&&
                !CloverScutumServerHandler.active(p)&&!CloverHastaServerHandler.active(p)&&!CloverDarkBindingServerHandler.isBound(p)&&
                !CloverBlackHoleServerHandler.isFrozen(p)&&!CloverSecondSightHandler.active(p)&& !CloverNachtDevilHandler.paralyzed(p)&&
                !CloverShadowServerHandler.active(p)&& !CloverShadowCorridorHandler.casting(p)&& !CloverMonumentHandler.bound(p);
    }
    /**
     * Counts only Conjunction stars whose expiry is still ahead: four are needed, five for the
     * infused form.
     */
    private static boolean anchors(ServerPlayer p, boolean infused) { return CloverConjunctionServerHandler.stars(p).stream().filter(s->s.expires()>p.serverLevel().getGameTime()).count()>=(infused?5:4); }
    public static void input(ServerPlayer p,int action){input(p,action,false);}
    public static void input(ServerPlayer p,int action,boolean atrum){
        // Input for the other form is ignored while a whip is live, so it can neither refresh nor
        // stop it. Actions 2 and 3 stop, 0 and 1 refresh a live whip, and only 0 can start one.
        if(active(p)&&atrum(p)!=atrum)return; if(action==2||action==3){stop(p);return;} if(action!=0&&action!=1)return; Whip w=ACTIVE.get(p.getUUID());
        if(w!=null){if(eligible(p,atrum))w.lastInput=p.serverLevel().getGameTime();else stop(p);return;}
        // Every check runs before mana is spent, and the reserve is consumed only after the mana
        // payment succeeds, so a refused cast costs nothing.
        if(action!=0||!eligible(p,atrum)||!CloverMagicServerHandler.canChargeSpell(p,magic(),atrum?6:3,true,false))return;
        if(!anchors(p,atrum)){p.displayClientMessage(Component.literal(atrum?"Activate infusion and place five Conjunction stars first":"Place four Conjunction stars first"),true);return;}
        if(atrum&&CloverStarInfusion.reserve(p)<30){p.displayClientMessage(Component.literal("Atrum Flagellum requires 30 Anti Magic reserve"),true);return;}
        if(!CloverMagicServerHandler.trySpendSpellMana(p,CloverProgressionData.spellManaCost(p,CloverMagicBalance.cost("star",atrum?6:3)),atrum?"Atrum Flagellum":"Quartile Flagellum"))return;
        if(atrum)CloverStarInfusion.consume(p,30);
        ACTIVE.put(p.getUUID(),new Whip(p,atrum));
        CloverMagicServerHandler.recordSuccessfulCast(p,magic(),atrum?6:3,CloverProgressionData.spellManaCost(p,CloverMagicBalance.cost("star",atrum?6:3)));
        // Ticks once right away so the first frame is built and sent on the start tick.
        p.serverLevel().playSound(null,p.blockPosition(),SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,.6f,1.8f); tickPlayer(p);
    }
    public static List<Vec3> curve(Vec3 origin,Vec3 dir,double age){return curve(origin,dir,age,false);}
    public static List<Vec3> curve(Vec3 origin,Vec3 dir,double age,boolean atrum){
        // Node i sits at t=i/(n-1) along the whip; its distance d grows from 1 to reach as grow
        // goes from 0 to 1 during warmup, angle a swings it sideways with the tip lagging by 1.8
        // radians, and inner nodes bob along u. At age 0 every node is 1 block out; from age 8 the
        // normal tip is 14 out.
        int n=atrum?5:4; double reach=atrum?28:14; Vec3 r=CloverScutumServerHandler.right(dir),u=r.cross(dir).normalize(); double phase=Math.max(0,age-WARMUP)*Math.PI*2/SWING_TICKS,grow=Math.min(1,age/WARMUP); List<Vec3> nodes=new ArrayList<>();
        for(int i=0;i<n;i++){ double t=i/(double)(n-1),d=1+t*(reach-1)*grow,a=Math.sin(phase-t*1.8)*.75*t; nodes.add(origin.add(dir.scale(Math.cos(a)*d)).add(r.scale(Math.sin(a)*d)).add(u.scale(Math.sin(t*Math.PI)*Math.sin(phase)*.7))); }
        // Catmull-Rom interpolation, 12 samples per segment between the nodes
        List<Vec3> out=new ArrayList<>(); for(int s=0;s<n-1;s++) for(int j=0;j<12;j++){ Vec3 a=nodes.get(Math.max(0,s-1)),b=nodes.get(s),c=nodes.get(s+1),d=nodes.get(Math.min(n-1,s+2)); double t=j/12.0,tt=t*t,ttt=tt*t; out.add(b.scale(2).add(c.subtract(a).scale(t)).add(a.scale(2).subtract(b.scale(5)).add(c.scale(4)).subtract(d).scale(tt)).add(a.scale(-1).add(b.scale(3)).subtract(c.scale(3)).add(d).scale(ttt)).scale(.5)); }
        // Adds the last node itself, giving (n-1)*12+1 points: 37 for the normal whip and 49 for
        // the atrum one, with node k at index 12k since each segment starts exactly on its node.
        out.add(nodes.get(n-1)); return out;
    }
    /**
     * Returns the block hit point on a-b, or b itself when nothing is hit; fluids are ignored.
     */
    private static Vec3 clip(Whip w,Vec3 a,Vec3 b){return w.level.clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,w.owner)).getLocation();}
    public static void tickPlayer(ServerPlayer p){
        // Ends the whip on a dimension change, lost eligibility or stars, more than 12 ticks
        // without input, or once the rune-adjusted duration (base 100) runs out.
        Whip w=ACTIVE.get(p.getUUID()); if(w==null)return; if(w.level!=p.level()||!eligible(p,w.atrum)||!anchors(p,w.atrum)||w.level.getGameTime()-w.lastInput>12||w.age>=w.runes.duration(100)){stop(p);return;} w.age++;
        // Every 20 ticks the drain is paid: 45 mana, or 65 mana plus 8 reserve for atrum. A low
        // reserve ends the infusion and skips this tick, and the next tick's eligibility check
        // stops the whip once the infusion is no longer active.
        if(w.age%20==0){if(w.atrum&&CloverStarInfusion.reserve(p)<8){CloverStarInfusion.end(p);return;} if(!CloverMagicServerHandler.trySpendManaDrain(p,w.atrum?65:45,w.atrum?"Atrum Flagellum":"Quartile Flagellum")){stop(p);return;} if(w.atrum)CloverStarInfusion.consume(p,8);}
        // Aim moves 30% toward the current look each tick instead of snapping. Warmup runs at
        // normal rate and only the swing part is scaled by runes.speed: at age 12 with speed 1.5
        // curve gets 8+4*1.5=14. The curve is then scaled about origin by runes.scale().
        Vec3 desired=w.direction.scale(.7).add(p.getLookAngle().scale(.3)); w.direction=desired.lengthSqr()<.01?p.getLookAngle():desired.normalize(); Vec3 origin=p.getEyePosition().add(0,-.25,0); List<Vec3> raw=curve(origin,w.direction,Math.min(w.age,WARMUP)+Math.max(0,w.age-WARMUP)*w.runes.speed,w.atrum).stream().map(v->origin.add(v.subtract(origin).scale(w.runes.scale()))).toList(); List<Vec3> points=new ArrayList<>(); Vec3 first=clip(w,origin,raw.get(0)); points.add(first);
        // the whip stops at the first block it runs into
        if(first.distanceToSqr(raw.get(0))<.001)for(int i=1;i<raw.size();i++){Vec3 next=clip(w,points.get(points.size()-1),raw.get(i)); if(!w.level.hasChunkAt(BlockPos.containing(next)))break; points.add(next); if(next.distanceToSqr(raw.get(i))>.001)break;}
        // If projectile cancelling exhausts the infusion, the tick ends before damage, so points
        // and clients keep last tick's shape.
        if(w.age>=WARMUP){ if(w.atrum){cancelProjectiles(w,points,w.points,origin); if(!CloverStarInfusion.active(p)){CloverStarInfusion.end(p);return;}} damage(w,points,w.points,origin); if((w.age-WARMUP)%16==0)w.level.playSound(null,p.blockPosition(),SoundEvents.PLAYER_ATTACK_SWEEP,SoundSource.PLAYERS,1.2f,.75f);}
        // Stored after the hit tests so that next tick they see this shape as previous.
        w.points=List.copyOf(points); send(w,false); moveStars(w);
    }
    private static void damage(Whip w,List<Vec3> points,List<Vec3> previous,Vec3 origin){
        // Swing numbers 16-tick windows after warmup: ages 8 to 23 are swing 0 and 24 to 39 are
        // swing 1.
        int swing=(w.age-WARMUP)/16; float damage=(w.atrum?16:8)*(float)CloverProgressionData.outgoingMagicDamageMultiplier(w.owner)*(float)CloverTransformationStats.forPlayer(w.owner).magicDamageMultiplier()*(float)CloverSpellProgressionData.damageMultiplier(w.owner,magic(),w.atrum?6:3);
        // Candidates come from the owner's box grown by 16, or 30 for atrum, leaving out allies,
        // armor stands and players the owner cannot harm.
        for(LivingEntity target:w.level.getEntitiesOfClass(LivingEntity.class,w.owner.getBoundingBox().inflate(w.atrum?30:16),t->t!=w.owner&&t.isAlive()&&!t.isSpectator()&&!(t instanceof ArmorStand)&&!w.owner.isAlliedTo(t)&&(!(t instanceof ServerPlayer other)||w.owner.canHarmPlayer(other))&&CloverBlackCocoonServerHandler.canSpellHit(t,w.owner.getUUID()))){if(w.lastSwing.getOrDefault(target.getUUID(),-1)==swing)continue;
            // A hit is a whip segment crossing the target's box grown by .35, a point inside it,
            // or the path point i took since last tick crossing it, so a fast swing does not pass
            // over a thin target.
            AABB box=target.getBoundingBox().inflate(.35); boolean hit=false; for(int i=1;i<points.size()&&!hit;i++){hit=box.clip(points.get(i-1),points.get(i)).isPresent()||box.contains(points.get(i)); if(!hit&&i<previous.size())hit=box.clip(previous.get(i),points.get(i)).isPresent();} if(!hit)continue;
            // The target's centre must be in clear sight from origin; a shield intercept still
            // uses up this swing for that target.
            Vec3 center=target.getBoundingBox().getCenter(); if(clip(w,origin,center).distanceToSqr(center)>.01)continue; if(CloverScutumServerHandler.interceptSpell(w.level,origin,center,damage,w.owner)!=null){w.lastSwing.put(target.getUUID(),swing);continue;}
            // Health plus absorption is sampled first so XP counts only what the hit actually
            // removed.
            w.lastSwing.put(target.getUUID(),swing); float before=target.getHealth()+target.getAbsorptionAmount();
            // A landed hit pushes the target 0.3 horizontally away from origin and 0.12 up;
            // hurtMarked makes the new motion reach clients.
            if(CloverSpellBudget.hit(w.budget,target,w.owner.damageSources().indirectMagic(w.owner,w.owner),damage)){Vec3 push=center.subtract(origin).normalize();target.push(push.x*.3,.12,push.z*.3);target.hurtMarked=true;CloverSpellProgressionData.addDamageXp(w.owner,w.atrum?"Quintile: Atrum Flagellum":"Quartile Flagellum",Math.max(0,before-target.getHealth()-target.getAbsorptionAmount()));}
        }
    }
    // closest points between segments a-b and c-d; returns the point on a-b if they come within radius
    public static Vec3 sweptContact(Vec3 a,Vec3 b,Vec3 c,Vec3 d,double radius){ Vec3 u=b.subtract(a),v=d.subtract(c),r=a.subtract(c); double aa=u.lengthSqr(),ee=v.lengthSqr(),f=v.dot(r),s,t; if(aa<1.0E-9&&ee<1.0E-9)return a.distanceToSqr(c)<=radius*radius?a:null; if(aa<1.0E-9){s=0;t=Math.clamp(f/ee,0,1);}else{double cc=u.dot(r); if(ee<1.0E-9){t=0;s=Math.clamp(-cc/aa,0,1);}else{double bb=u.dot(v),den=aa*ee-bb*bb; s=den>1.0E-9?Math.clamp((bb*f-cc*ee)/den,0,1):0; t=(bb*s+f)/ee; if(t<0){t=0;s=Math.clamp(-cc/aa,0,1);}else if(t>1){t=1;s=Math.clamp((bb-cc)/aa,0,1);}}} Vec3 first=a.add(u.scale(s)); return first.distanceToSqr(c.add(v.scale(t)))<=radius*radius?first:null; }
    /**
     * Destroys magic projectiles touching the whip, paying infusion reserve for each.
     */
    private static void cancelProjectiles(Whip w,List<Vec3> points,List<Vec3> previous,Vec3 origin){
        // Skips the owner's projectiles and those of allies or unharmable players; projectiles
        // without an owner qualify.
        for(Projectile projectile:w.level.getEntitiesOfClass(Projectile.class,w.owner.getBoundingBox().inflate(20),q->!q.isRemoved()&&CloverStarInfusion.magic(q)&&q.getOwner()!=w.owner&&(q.getOwner()==null||!w.owner.isAlliedTo(q.getOwner()))&&(!(q.getOwner() instanceof ServerPlayer other)||w.owner.canHarmPlayer(other)))){
            // Box tests mirror damage with a .3 margin; failing those, each whip segment is
            // checked against the projectile's next-tick path with a .5 radius. The contact must
            // be in clear sight from both origin and the projectile.
            AABB box=projectile.getBoundingBox().inflate(.3); Vec3 contact=null; for(int i=1;i<points.size()&&contact==null;i++){var hit=box.clip(points.get(i-1),points.get(i)); if(hit.isPresent())contact=hit.get();else if(box.contains(points.get(i)))contact=points.get(i);else if(i<previous.size()){hit=box.clip(previous.get(i),points.get(i)); if(hit.isPresent())contact=hit.get();}} if(contact==null)for(int i=1;i<points.size()&&contact==null;i++)contact=sweptContact(points.get(i-1),points.get(i),projectile.position(),projectile.position().add(projectile.getDeltaMovement()),.5); if(contact==null||clip(w,origin,contact).distanceToSqr(contact)>.01||clip(w,projectile.position(),contact).distanceToSqr(contact)>.01)continue;
            // Arrows cost base damage times speed, at least 4; other projectiles cost 12. Too
            // little reserve ends the infusion and stops cancelling.
            float cost=projectile instanceof AbstractArrow arrow?(float)Math.max(4,arrow.getBaseDamage()*projectile.getDeltaMovement().length()):12; if(CloverStarInfusion.reserve(w.owner)<cost){CloverStarInfusion.end(w.owner);return;}
            // Returns once the infusion has ended, leaving the remaining projectiles alone.
            CloverStarInfusion.consume(w.owner,cost); projectile.discard(); CloverSharedCast.particles(w.owner,w.level,ParticleTypes.REVERSE_PORTAL,contact.x,contact.y,contact.z,14,.15,.15,.15,.03); w.level.playSound(null,contact.x,contact.y,contact.z,SoundEvents.AMETHYST_BLOCK_BREAK,SoundSource.PLAYERS,.5f,1.5f); if(!CloverStarInfusion.active(w.owner))return;
        }
    }
    /**
     * Star k is pinned at points[12k], which is node k on an unclipped curve; a clipped whip
     * clamps later stars to its last point. Only viewers within 128 blocks, 16384 squared, get
     * updates.
     */
    private static void moveStars(Whip w){ if(w.points.isEmpty())return; int i=0; for(CloverConjunctionServerHandler.Star s:CloverConjunctionServerHandler.stars(w.owner).stream().limit(w.atrum?5:4).toList()){Vec3 p=w.points.get(Math.min(i++*12,w.points.size()-1)); for(ServerPlayer viewer:w.level.players())if(viewer.distanceToSqr(w.owner)<16384)PacketDistributor.sendToPlayer(viewer,new CloverConjunctionPayload(s.id(),w.owner.getUUID(),p,p,s.color(),w.atrum?3:0));}}
    /**
     * Same 128-block radius; stopped tells clients to drop the whip.
     */
    private static void send(Whip w,boolean stopped){for(ServerPlayer p:w.level.players())if(p.distanceToSqr(w.owner)<16384)PacketDistributor.sendToPlayer(p,new CloverFlagellumPayload(w.owner.getUUID(),w.points,w.age,stopped,w.atrum));}
    /**
     * Restores every star to its own point for all players in the level, not only nearby ones,
     * then starts the cooldown with base 120 ticks for atrum and 100 otherwise.
     */
    public static void stop(ServerPlayer p){ Whip w=ACTIVE.remove(p.getUUID()); if(w==null)return; send(w,true); for(CloverConjunctionServerHandler.Star s:CloverConjunctionServerHandler.stars(p))for(ServerPlayer viewer:w.level.players())PacketDistributor.sendToPlayer(viewer,new CloverConjunctionPayload(s.id(),p.getUUID(),s.point(),s.point(),s.color(),CloverConjunctionServerHandler.blackStars(p)?3:0)); CloverMagicServerHandler.setSpellCooldown(p,magic(),w.atrum?6:3,CloverProgressionData.spellCooldownTicks(p,w.atrum?120:100)); CloverMagicServerHandler.syncSpellCooldowns(p); }
    /**
     * Iterates a copy because stop removes entries; a whip whose owner is no longer the player
     * object registered under its UUID is stopped rather than ticked.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){ for(Whip w:List.copyOf(ACTIVE.values())){ if(event.getServer().getPlayerList().getPlayer(w.owner.getUUID())!=w.owner){stop(w.owner);continue;} tickPlayer(w.owner);} }
    /**
     * Drops whips without stop, so no packets or cooldowns are produced at shutdown.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){ACTIVE.clear();}
}
