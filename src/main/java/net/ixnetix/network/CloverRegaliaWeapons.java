/*
 * Runs the server side of the Voodoo Regalia Barrier weapons: a channelled guard that blocks hits,
 * buzz saws, airborne lance dives, ground volleys, and weapons that embed in terrain and can be
 * picked up. Each weapon is a Construct held in the static maps, moved through its phases once per
 * server tick, and announced to nearby clients as a phase payload after each change. Channelled
 * constructs are also keyed by caster so that input packets, the guard intercept and the damage
 * and projectile event handlers can find them. Flight is cut into contact steps that check
 * terrain, enemies, shields and gates in a fixed order before damage or embedding.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Server lifetime, dive movement, projectile motion and Barrier interaction for Thousand Weapon Vajra Clover Shangrila. **/
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRegaliaWeapons {
    /**
     * Phase lengths in ticks: PRESS turns into GUARD after 5, FOLD launches after 14, FLIGHT ends
     * after 90, GUARD ends after 100, and an embedded weapon lasts 100.
     */
    private static final int PRESS_TICKS=5;public static final int FOLD_TICKS=14,FLIGHT_TICKS=90;private static final int GUARD_TICKS=100;public static final int EMBEDDED_TICKS=100;
    /**
     * WIDTH and HEIGHT are half-extents of the guard plane as intercept measures it. RANGE caps a
     * flight's total travel at 48 blocks. MIN_APPROACH demands a strictly negative approach along
     * the guard normal.
     */
    public static final double WIDTH=1.3,HEIGHT=1.5;public static final double JESTER_SHOT_SPEED=2.45;private static final double RANGE=48,MIN_APPROACH=-1.0E-6;
    /**
     * active holds every live construct by its own id. channels holds at most one channelled
     * construct per caster UUID, and each of those is also in active.
     */
    private static final Map<UUID,Construct>active=new HashMap<>(),channels=new HashMap<>();
    /**
     * Buzz saw settings: weapon kind 4, a cutting radius of 1.65 blocks and a 25-tick windup
     * before launch.
     */
    public static final int BUZZ_SAW=4;public static final double SAW_RADIUS=1.65;public static final int SAW_WINDUP=25;

    // Server-side state of a single Regalia construct.
    private static final class Construct{
        /**
         * owner starts as the caster but a redirect during flight can replace it; hits and clips
         * then use the new owner. travel counts the distance flown so far, toward RANGE.
         */
        final UUID id=CloverSharedCast.spellId();final ServerLevel level;final LivingEntity caster;LivingEntity owner;
        CloverShangrilaPayload.Phase phase=CloverShangrilaPayload.Phase.PRESS;Vec3 center,normal;int age,weapon,launchDelay;
        List<Construct>lances=List.of();final CloverSpellBudget budget=CloverSpellBudget.current();BlockPos anchor;
        Set<UUID>pierced=Set.of();long heartbeat;double travel;float damage,guard;double speed=1.65;boolean absorbed;
        /**
         * Damage scales as 16 per unit of power, so power 1.5 gives 24. A Jester guard gets 39
         * points; any other caster gets 32 times its mastery. The constructor calls aim, so center
         * and normal are always set.
         */
        Construct(LivingEntity caster,float power){owner=this.caster=caster;level=(ServerLevel)caster.level();damage=16*power;
            guard=caster instanceof JesterGarandrosEntity?39:32*CloverBarrierCaster.mastery(caster,"Voodoo Regalia");
            if(caster instanceof JesterGarandrosEntity)speed=JESTER_SHOT_SPEED;heartbeat=level.getGameTime();aim();}
        /**
         * Puts the center 1.75 blocks ahead of the eye, or 0.05 short of the first block in the
         * way so that it never sits inside terrain.
         */
        void aim(){normal=caster.getLookAngle().normalize();Vec3 eye=caster.getEyePosition(),far=eye.add(normal.scale(1.75));BlockHitResult hit=clip(this,eye,far);
            center=hit.getType()==HitResult.Type.MISS?far:hit.getLocation().subtract(normal.scale(0.05));}
        /**
         * Sends to players within 96 blocks of the current center, so the center must be updated
         * before the phase is sent.
         */
        void send(CloverShangrilaPayload.Phase p)             {PacketDistributor.sendToPlayersNear(level,null,center.x,center.y,center.z,96,new CloverShangrilaPayload(id,p,center,normal,age,weapon),new CustomPacketPayload[0]);}
        void sound(SoundEvent s,float p){level.playSound(null,BlockPos.containing(center),s,SoundSource.PLAYERS,0.65F,p);}
    }
    /**
     * Only spell slot 1 of the magic whose id is "barrier" counts as Regalia.
     */
    public static boolean matches(int magic,int spell){return spell==1&&"barrier".equals(CloverMagicData.magicId(magic));}
    public static boolean channeling(LivingEntity caster){return channels.containsKey(caster.getUUID());}

    /**
     * A new channel replaces any earlier entry for the caster in channels, but the older construct
     * stays in active until tick or finish ends it.
     */
    public static void begin(LivingEntity caster,float power){Construct construct=new Construct(caster,power);channels.put(caster.getUUID(),construct);active.put(construct.id,construct);}

    /**
     * Tilts the in-plane up axis toward the right: 0.82 up plus 0.57 right, about 35 degrees from
     * vertical, then normalised. The saw's cutting edge is sampled along this axis.
     */
    public static Vec3 sawRadialAxis(Vec3 forward){Vec3 right=right(forward);return forward.cross(right).scale(0.82).add(right.scale(0.57)).normalize();}
    /**
     * Holds the saw 1.55 ahead of the eye, 0.32 to the right and 0.2 up, clipped against blocks
     * and pulled 0.04 back from any hit.
     */
    private static void aimSaw(Construct c){c.normal=c.caster.getLookAngle().normalize();Vec3 eye=c.caster.getEyePosition(),spawn=eye.add(c.normal.scale(1.55)).add(right(c.normal).scale(.32)).add(0,.2,0);c.center=clip(c,eye,spawn).getLocation().subtract(c.normal.scale(.04));}
    // A buzz saw winds up in front of the caster before it is launched.
    public static void buzzSaw(LivingEntity caster,float power){Construct c=new Construct(caster,power);aimSaw(c);c.weapon=BUZZ_SAW;c.pierced=new HashSet<>();
        // The saw is never put in channels; it sits in GATHER for SAW_WINDUP ticks and deals 24
        // per power instead of 16.
        c.phase=CloverShangrilaPayload.Phase.GATHER;c.launchDelay=SAW_WINDUP;c.speed=2.25;c.damage=24*power;active.put(c.id,c);c.send(CloverShangrilaPayload.Phase.GATHER);c.sound(SoundEvents.AMETHYST_BLOCK_RESONATE,.78F);}

    /**
     * On the ground this fires the volley at once. In the air it opens a DIVE_HOLD channel with
     * eight kind-5 lances at 13 damage per power. The lances are not yet in active, so tick does
     * not move them.
     */
    public static void barrage(LivingEntity caster,float power){if(caster.onGround()){rain(caster,power);return;}Construct c=new Construct(caster,power);
        c.phase=CloverShangrilaPayload.Phase.DIVE_HOLD;c.lances=new ArrayList<>();for(int i=0;i<8;i++){Construct lance=new Construct(caster,power);lance
            .weapon=5;lance.damage=13*power;c.lances.add(lance);}channels.put(caster.getUUID(),c);active.put(c.id,c);}
    /**
     * Forces the dive at least 0.55 downward before normalising: a level look (0,0,1) becomes
     * about (0,-0.48,0.88).
     */
    private static Vec3 diveAim(LivingEntity caster){Vec3 look=caster.getLookAngle();return new Vec3(look.x,Math.min(-.55,look.y),look.z).normalize();}
    /**
     * Spaces the lances every 45 degrees on a ring of radius 2 around the eye, in the plane across
     * the dive direction. Each lance point is clipped from the eye so that none spawns inside a
     * wall.
     */
    private static void formation(Construct c){Vec3 normal=diveAim(c.caster),right=right(normal),up=normal.cross(right);for(int i=0;i<c.lances.size();i++){Construct lance=c.lances.get(i);double a=i*Math.PI/4;lance.normal=normal;
        lance.center=c.caster.getEyePosition().add(right.scale(2*Math.cos(a))).add(up.scale(2*Math.sin(a)));lance.center=clip(lance,c.caster.getEyePosition(),lance.center).getLocation();
        // The lance age trails the holder by 4 ticks and is sent with the GATHER payload.
        lance.age=c.age-4;lance.send(CloverShangrilaPayload.Phase.GATHER);}}

    /**
     * Aims the volley at the first block within 32 blocks, or at 22 blocks along the look if none
     * is hit.
     */
    static void rain(LivingEntity caster,float power){Vec3 eye=caster.getEyePosition(),look=caster.getLookAngle(),far=eye.add(look.scale(32));ServerLevel level=(ServerLevel)caster.level();
        BlockHitResult terrain=level.clip(new ClipContext(eye,far,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster));Vec3 impact=terrain.getType()==HitResult.Type.MISS?eye.add(look.scale(22)):terrain.getLocation();
        // Candidates are found in a box along the eye-to-terrain segment; allies, the dead and
        // spectators are skipped.
        double range=eye.distanceToSqr(terrain.getLocation());for(LivingEntity target:level.getEntitiesOfClass(LivingEntity.class,new AABB(eye,terrain.getLocation()).inflate(0.6),e->e!=caster&&e
            .isAlive()&&!e.isSpectator()&&!CloverBlackCrescentHandler.friendly(caster,e))){Optional<Vec3>hit=target.getBoundingBox().inflate(.3).clip(eye,terrain.getLocation());
            // The closest entity whose box, grown by 0.3, crosses the segment wins, and the volley
            // then centres on its bounding box rather than the crossing point.
            if(hit.isPresent()&&eye.distanceToSqr(hit.get())<range){range=eye.distanceToSqr(hit.get());impact=target.getBoundingBox().getCenter();}}
        rainAt(caster,power,impact);}

    /**
     * Lays out 15 weapons on a sunflower spiral using the golden angle. The radius is 4.2 times
     * sqrt(i/14), so i=0 lands on the impact point, i=7 at about 2.97 and i=14 at 4.2.
     */
    public static void rainAt(LivingEntity caster,float power,Vec3 impact){ServerLevel level=(ServerLevel)caster.level();Vec3 right=right(caster.getLookAngle()),fore=new Vec3(-right.z,0,right.x);for(int i=0;i<15;i++){double angle=i*
        2.399963,radius=4.2*Math.sqrt(i/14.0);Vec3 target=impact.add(right.scale(radius*Math.cos(angle))).add(fore.scale(radius*Math.sin(angle)));Vec3 start=target.add(0,8+i%4*1.15,0).subtract(fore
            .scale(3.6+i%3)).add(right.scale(3.8+2.4*Math.cos(angle)));BlockPos marker=BlockPos.containing(start);if(!level.hasChunkAt(marker)||!level.getWorldBorder().isWithinBounds(marker))continue;
        // The spawn is clipped from just above the target toward the start, so a ceiling pulls the
        // spawn down under it.
        Construct c=new Construct(caster,power);Vec3 spawn=clip(c,target.add(0,.12,0),start).getLocation();c.normal=target.subtract(spawn).normalize();c.center=spawn.add(c.normal.scale(.12));
        // A spawn closer than about 1.1 blocks to its target is dropped. Kinds cycle 1, 2, 3, and
        // the launch delay staggers them: i=14 waits 14+2*5+2=26 ticks.
        if(c.center.distanceToSqr(target)<1.2)continue;c.weapon=1+i%3;c.launchDelay=14+i%3*5+i/6;c.speed=1.25;c.damage=11*power;c.phase=CloverShangrilaPayload.Phase.GATHER;active
            .put(c.id,c);c.send(CloverShangrilaPayload.Phase.GATHER);}
        level.playSound(null,caster.blockPosition(),SoundEvents.AMETHYST_BLOCK_RESONATE,SoundSource.PLAYERS,.85F,1.18F);}

    // Action 1 keeps the channel alive, 2 releases it and 3 cancels it.
    public static void input(LivingEntity caster,int action){Construct c=channels.get(caster.getUUID());if(c==null)return;if(action==1)c.heartbeat=c.level.getGameTime();
        // A release by a caster who is no longer present, or who no longer has the spell selected,
        // ends the channel without a launch.
        if(action==3)finish(c,false);if(action!=2)return;if(!valid(c)||!canChannel(caster)){finish(c,false);return;}
        // A dive released within 5 ticks of starting becomes a ground volley for players, at power
        // damage/16. Other casters just lose the channel.
        if(c.phase==CloverShangrilaPayload.Phase.DIVE_HOLD){if(c.age<5){if(caster instanceof ServerPlayer p)rain(p,c.damage/16F);finish(c,false);return;}
            // Throws the caster 2.15 blocks per tick along the dive, clears fall distance and
            // marks the motion for the client so that it is applied.
            formation(c);Vec3 impulse=diveAim(caster).scale(2.15);caster.setDeltaMovement(impulse);caster.hurtMarked=true;caster.fallDistance=0;
            if(caster instanceof ServerPlayer p)p.setIgnoreFallDamageFromCurrentImpulse(true);for(Construct lance:c.lances){lance
                .phase=CloverShangrilaPayload.Phase.FLIGHT;lance.age=0;lance.speed=2.35;active.put(lance.id,lance);lance.send(CloverShangrilaPayload.Phase.FLIGHT);}
            // The lance list is emptied before finish so that finish does not send END for lances
            // that are now flying on their own.
            c.lances=List.of();c.sound(SoundEvents.TRIDENT_THROW.value(),.8F);finish(c,false);return;}
        // The construct leaves channels before the launch, so guard intercept and input no longer
        // see it. A held guard folds first; an early PRESS release flies at once from the eye.
        channels.remove(caster.getUUID(),c);c.aim();boolean folding=c.phase==CloverShangrilaPayload.Phase.GUARD;c.phase=folding?CloverShangrilaPayload.Phase.FOLD:CloverShangrilaPayload.Phase
            .FLIGHT;c.age=0;if(!folding)c.center=caster.getEyePosition();c.send(c.phase);c.sound(folding?SoundEvents.AMETHYST_BLOCK_RESONATE:SoundEvents.TRIDENT_THROW.value(),folding?1.6F:1.35F);caster.swing(InteractionHand.MAIN_HAND,true);}

    /**
     * Both the caster and the current owner must be present; after a redirect these can differ.
     */
    private static boolean valid(Construct c){return CloverBarrierCaster.present(c.caster,c.level)&&CloverBarrierCaster.present(c.owner,c.level);}
    // Players must keep Voodoo Regalia selected; other casters may always channel.
    private static boolean canChannel(LivingEntity caster){return !(caster instanceof ServerPlayer p)||CloverMagicServerHandler.isSpellSelected(p,"Voodoo Regalia");}
    // Whether the caster's current channel has absorbed a hit.
    public static boolean caughtAttack(LivingEntity caster){Construct c=channels.get(caster.getUUID());return c!=null&&c.absorbed;}
    // Ends every construct cast by this Jester.
    public static void endNpcCasts(JesterGarandrosEntity caster){for(Construct c:List.copyOf(active.values()))if(c.caster==caster)finish(c,false);}

    /**
     * Normalising a near-zero vector gives a zero vector, so a point at the target's center fires
     * nothing.
     */
    static void returnPressureShot(JesterGarandrosEntity caster,Vec3 point,LivingEntity target,float shockwaveDamage){Vec3 normal=target.getBoundingBox().getCenter().subtract(point).normalize();
        if(normal.lengthSqr()<.1)return;Construct c=new Construct(caster,1);c.damage=shockwaveDamage;c.phase=CloverShangrilaPayload.Phase.FLIGHT;c.normal=normal;c.center=point.add(normal.scale(.28));c.speed=1.9;active.put(c.id,c);c.send(CloverShangrilaPayload.Phase.FLIGHT);c.sound(SoundEvents.AMETHYST_BLOCK_CHIME,1.65F);}

    /**
     * finish returns early if the construct is no longer in active, so a second call does nothing.
     * channels.remove(key, c) only drops the entry if it still belongs to this construct.
     */
    private static void finish(Construct c,boolean impact){if(active.remove(c.id)==null)return;for(Construct lance:c.lances)lance.send(CloverShangrilaPayload.Phase.END);channels.remove(c.caster
        .getUUID(),c);CloverProjectileInteractions.forget(c.id);c.age=0;c.send(!impact?CloverShangrilaPayload.Phase.END:c.phase==CloverShangrilaPayload.Phase.GUARD?CloverShangrilaPayload
        .Phase.GUARD_BREAK:CloverShangrilaPayload.Phase.SHATTER);if(impact&&c.weapon==BUZZ_SAW)CloverSharedCast.particles(c.owner,c.level,ParticleTypes.END_ROD,c.center.x,c.center.y,c.center.z,9,.26,.26,.26,.065);
        if(impact)c.sound(SoundEvents.AMETHYST_BLOCK_BREAK,1.35F);}

    /**
     * Iterates over a copy, because finish removes entries from active during the loop. Constructs
     * of another server instance are left alone.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){for(Construct c:List.copyOf(active.values())){if(c.level.getServer()!=event.getServer())continue;
        // A dive hold ends after 13 ticks without a heartbeat, at 100 ticks, under restraint or if
        // the spell is deselected. From 5 ticks on it limits the fall to 0.03 per tick and
        // re-forms the ring.
        if(!valid(c)){finish(c,false);continue;}c.age++;if(c.phase==CloverShangrilaPayload.Phase.DIVE_HOLD){if(c.level.getGameTime()-c.heartbeat>12||c.age>=100||CloverRestraintGate.blocked(c.caster)||!canChannel(c.caster))finish(c,false);else if(c.age>=5){Vec3 motion=c.caster.getDeltaMovement();if(motion.y<-0.03){c.caster.setDeltaMovement(motion.x,-0.03,motion.z);c.caster.hurtMarked=true;}formation(c);}continue;}
        // An embedded weapon falls out when its anchor block is unloaded or has no collision
        // shape, and is resent every 6 ticks so that late-joining clients see it.
        if(c.phase==CloverShangrilaPayload.Phase.EMBEDDED){if(c.age>=EMBEDDED_TICKS||!c.level.hasChunkAt(c.anchor)||c.level.getBlockState(c.anchor).getCollisionShape(c.level,c.anchor)
            .isEmpty())finish(c,false);else if(c.age%6==0)c.send(CloverShangrilaPayload.Phase.EMBEDDED);continue;}
        // A guard that times out or loses its channel ends with an impact, so clients see
        // GUARD_BREAK. PRESS ends with a plain END. Both follow the caster's aim each tick.
        if(c.phase==CloverShangrilaPayload.Phase.PRESS||c.phase==CloverShangrilaPayload.Phase.GUARD){if(c.level.getGameTime()-c.heartbeat>12||c.age>=GUARD_TICKS||CloverRestraintGate
            .blocked(c.caster)||!canChannel(c.caster))finish(c,c.phase==CloverShangrilaPayload.Phase.GUARD);else{c.aim();if(c.phase==CloverShangrilaPayload.Phase.PRESS&&c.age>=PRESS_TICKS){c.phase=CloverShangrilaPayload.Phase.GUARD;c.age=0;c.sound(SoundEvents.AMETHYST_BLOCK_CHIME,.8F);}
                if(c.phase==CloverShangrilaPayload.Phase.GUARD)c.send(CloverShangrilaPayload.Phase.GUARD);}continue;}
        // The saw keeps tracking the caster's aim and chimes at tick 12 while winding up. All
        // GATHER weapons switch to FLIGHT once age reaches launchDelay.
        if(c.phase==CloverShangrilaPayload.Phase.GATHER){if(c.weapon==BUZZ_SAW){aimSaw(c);if(c.age<c.launchDelay)c.send(CloverShangrilaPayload.Phase.GATHER);if(c.age==12)c.sound(SoundEvents.TRIDENT_RETURN,1.65F);}if(c.age>=c.launchDelay){c.phase=CloverShangrilaPayload.Phase.FLIGHT;c.age=0;c.send(CloverShangrilaPayload.Phase.FLIGHT);if(c.weapon==1||c.weapon
            ==BUZZ_SAW)c.sound(SoundEvents.TRIDENT_THROW.value(),1.6F);}continue;}
        // FOLD is resent once at its midpoint, tick 7, then flies after 14.
        if(c.phase==CloverShangrilaPayload.Phase.FOLD){if(c.age>=FOLD_TICKS){c.phase=CloverShangrilaPayload.Phase.FLIGHT;c.age=0;c.send(CloverShangrilaPayload.Phase.FLIGHT);c
            .sound(SoundEvents.TRIDENT_THROW.value(),1.45F);}else if(c.age==FOLD_TICKS/2)c.send(CloverShangrilaPayload.Phase.FOLD);continue;}
        // A flight that hits its tick or range limit shatters if it is a saw and ends quietly
        // otherwise. Flight pauses while the projectile interactions hold the id.
        if(c.age>=FLIGHT_TICKS||RANGE-c.travel<=1.0E-6)finish(c,c.weapon==BUZZ_SAW);else if(!CloverProjectileInteractions.held(c.id))fly(c);}}

    /**
     * Block collision ignores fluids and uses the current owner as the clip context entity.
     */
    private static BlockHitResult clip(Construct c,Vec3 start,Vec3 end){return c.level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,c.owner));}

    // Advances in contact steps until this tick's distance is used up.
    private static void fly(Construct c){Vec3 previous=c.center;double target=Math.min(RANGE,c.travel+c.speed);for(int i=0;i<48&&target-c.travel>1.0E-6
        &&advance(c,target-c.travel);i++){}if(!active.containsKey(c.id)||c.phase!=CloverShangrilaPayload.Phase.FLIGHT)return;if(!CloverProjectileInteractions.held(c.id)&&(RANGE-c
            .travel<=1.0E-6||c.center.distanceToSqr(previous)<1.0E-8))finish(c,c.weapon==BUZZ_SAW);else c.send(CloverShangrilaPayload.Phase.FLIGHT);}

    /**
     * Performs one contact step of at most length. It returns true only when a saw cuts an entity
     * or breaks a block, which lets fly spend the distance left in the tick. A step ending in
     * unloaded terrain ends the construct silently.
     */
    private static boolean advance(Construct c,double length){Vec3 start=c.center,end=start.add(c.normal.scale(length));if(CloverVoodooTravel.loadedEnd(c.level,start,end)
        .distanceToSqr(end)>1.0E-8){finish(c,false);return false;}BlockHitResult block=clip(c,start,end);Vec3 terrain=block.getLocation();boolean blocked=block
            .getType()!=HitResult.Type.MISS;boolean lateralSaw=c.weapon==BUZZ_SAW;Vec3 radial=lateralSaw?sawRadialAxis(c.normal):Vec3.ZERO;if(lateralSaw)for(int i=-4;i<=4;i++){double s=i*.25;Vec3 lateral=radial.scale(s*SAW_RADIUS),low=c.normal
        .scale(SAW_RADIUS*Math.sqrt(1-s*s)),edgeEnd=end.add(lateral).add(low);if(CloverVoodooTravel.loadedEnd(c.level,start.add(lateral),edgeEnd).distanceToSqr(edgeEnd)>1.0E-8){finish(c,false);return false;}BlockHitResult edge=c.level.clip(
            new ClipContext(start.add(lateral),edgeEnd,ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,c.owner));if(edge.getType()!=HitResult.Type.MISS){double inward=Math.max(0,edge.getLocation().subtract(start.add(lateral)).dot(c.normal)-low.length());
                // An edge contact no farther than the center's own contact replaces it, so the saw
                // stops where its rim first meets terrain.
                if(inward<=start.distanceTo(terrain)){block=edge;terrain=start.add(c.normal.scale(inward));blocked=true;}}}
        // Finds the nearest enemy not already pierced. Saws search a box widened by their radius.
        double bestSquared=start.distanceToSqr(terrain);LivingEntity hurt=null;for(LivingEntity living:c.level.getEntitiesOfClass(LivingEntity.class,new AABB
            (start,terrain).inflate(lateralSaw?SAW_RADIUS+.18:.45),e->!c.pierced.contains(e.getUUID())&&CloverBarrierCaster.enemy(c.owner,e))){AABB box=living.getBoundingBox().inflate(lateralSaw?.12:.35);
            // An entity already around the start counts as hit at distance zero.
            Optional<Vec3>hit=box.contains(start)?Optional.of(start):box.clip(start,terrain);if(lateralSaw)for(int i=-4;i<=4;i++){double s=i*.25,reach=SAW_RADIUS*Math.sqrt(1-s*s);Vec3 edgeStart=start.add(radial.scale(s*SAW_RADIUS)),edgeEnd=terrain.add(radial.scale(s*SAW_RADIUS)).add(c.normal.scale(reach));
                Optional<Vec3>edge=box.contains(edgeStart)?Optional.of(edgeStart):box.clip(edgeStart,edgeEnd);if(edge.isEmpty())continue;double progress=Math.max(0,edgeStart.distanceTo(edge.get())-reach);
                // If terrain blocks the path, an entity must be strictly closer than it to win; on
                // a clear path a tie at the step's end still counts as a hit.
                if(hit.isEmpty()||progress<start.distanceTo(hit.get()))hit=Optional.of(start.add(c.normal.scale(progress)));}if(hit.isPresent()&&(blocked?start.distanceToSqr(hit.get())<bestSquared:start
                .distanceToSqr(hit.get())<=bestSquared)){terrain=hit.get();bestSquared=start.distanceToSqr(terrain);hurt=living;}}
        // If the projectile interactions take over, the step stops. Their redirect callback hands
        // the construct to a new owner, caps speed at 4 and multiplies damage, then restarts 0.4
        // blocks along the new normal.
        if(CloverProjectileInteractions.stepLiving(c.level,c.id,c.owner,start,terrain,1,c.damage,()->finish(c,true),(owner,normal,power,streak)->{c.owner=owner;c.normal=normal
            .normalize();c.speed=Math.min(4,c.speed*streak);c.damage*=power;c.center=start.add(c.normal.scale(.4));c.send(CloverShangrilaPayload.Phase.FLIGHT);},()->c.send(CloverShangrilaPayload.Phase .FLIGHT)))return false;var silverContact=CloverSilverShields.contact(c.level,c.owner,start,terrain,Double.MAX_VALUE);if(silverContact!=null){c.center=silverContact.point();CloverSilverShields.strike(silverContact,c.damage);finish(c,true);return false;}
        // Scutum shields are checked before Finral gates may transport the spell.
        if(CloverScutumServerHandler.interceptSpell(c.level,start,terrain,c.damage,c.owner)!=null){finish(c,true);return false;}
        // Travel grows only by the distance actually covered to the contact point.
        c.travel+=Math.sqrt(bestSquared);c.center=CloverFinralGateHandler.transportSpell(c.level,c.id,start,terrain);
        // A gate moved the construct; this step's hit and embed are skipped.
        if(c.center.distanceToSqr(terrain)>1.0E-2)return false;
        // The saw hits with kind BUZZ_SAW; every other weapon hits with kind 1.
        if(hurt!=null)CloverBarrierCaster.hurt(c.owner,hurt,start,c.damage,lateralSaw?BUZZ_SAW:1,c.budget);
        // A saw passes through: the victim joins pierced so that later steps skip it, and stepping
        // goes on.
        if(lateralSaw&&hurt!=null){c.pierced.add(hurt.getUUID());return true;}
        // A saw that breaks the block in its way keeps going; a block it cannot break falls
        // through to the shatter below.
        if(lateralSaw&&blocked&&CloverSpellTerrain.destroy(c.level,block.getBlockPos(),false,c.owner))return true;
        // Kinds other than 0 that hit only terrain embed 0.12 blocks into the anchor block and
        // restart their age. Kind 0, and anything that hit an entity, shatters. A clear step
        // returns false without change.
        if(hurt==null&&blocked&&c.weapon!=0&&!lateralSaw){c.anchor=block.getBlockPos();c.center=terrain.add(c.normal.scale(.12));c.age=0;c.phase=CloverShangrilaPayload
            .Phase.EMBEDDED;c.sound(SoundEvents.AMETHYST_BLOCK_HIT,.86F);c.send(CloverShangrilaPayload.Phase.EMBEDDED);}else if(hurt!=null||blocked)finish(c,true);return false;}

    /**
     * Kind 2 starts at 1.78 and the rest at 2.2, plus 0 to 0.39 from the id hash: hash mod 7 of 3
     * gives 2.2+0.195=2.395.
     */
    public static float weaponScale(UUID id,int kind){return (kind == 2 ? 1.78F : 2.2F) + Math.floorMod(id.hashCode(), 7) * .065F;}

    /**
     * Turns the model's +Y onto the normal and spins it about its own long axis by 0 to 179
     * degrees from the id, so each weapon keeps a fixed, varied roll.
     */
    public static Quaternionf weaponOrientation(UUID id,Vec3 normal){return new Quaternionf().rotationTo(0,1,0,(float)normal.x,(float)normal.y,(float)normal.z).rotateY((float)Math.toRadians(Math.floorMod(id.hashCode(),180)));}

    // Distance along the pick ray to the weapon model, or infinity when the ray misses it.
    public static double pickupDistance(UUID id,int kind,Vec3 tip,Vec3 normal,Vec3 eye,Vec3 rayEnd){double limit=eye.distanceTo(rayEnd);
        // Gives up on rays shorter than 0.01 or tips more than 6 blocks beyond the ray's end. The
        // shaft length is 1.34, 2.15 or 1.8 times the scale for kinds 1, 5 and others.
        if(limit<.01||eye.distanceToSqr(tip)>(limit+6)*(limit+6))return Double.POSITIVE_INFINITY;Vec3 ray=rayEnd.subtract(eye).scale(1/limit);double scale=weaponScale(id,kind),length=(kind==1?1.34:kind==5?2.15:1.8)*scale,best=Double.POSITIVE_INFINITY;
        // Kind 3 also places spheres of radius 0.22*scale along the model's X axis, starting from
        // a point 0.32*scale behind the tip.
        if(kind==3){Vector3f blade=weaponOrientation(id,normal).transform(new Vector3f(1,0,0));Vec3 hilt=tip.subtract(normal.scale(.32*scale)),along=new Vec3(blade.x,blade.y,blade.z);
            for(double distance=.12;distance<=.4;distance+=.12)best=Math.min(best,pickupSphere(hilt.add(along.scale(distance*scale)).subtract(eye),ray,limit,.22*scale));}
        // Spheres of radius 0.23 are placed every 0.16 blocks from the tip back along the shaft,
        // and the nearest hit among them is kept.
        for(double distance=0;distance<=length+.09;distance+=.16)best=Math.min(best,pickupSphere(tip.subtract(normal.scale(distance)).subtract(eye),ray,limit,.23));return best;}

    /**
     * This is a ray-sphere test: at projects the center onto the ray, and squared is the radius
     * squared minus the perpendicular distance squared. For a center at (0,0,3), ray +Z and radius
     * 0.23, entry is at 2.77.
     */
    private static double pickupSphere(Vec3 center,Vec3 ray,double limit,double radius){double at=center.dot(ray),squared=radius*radius-Math.max(0,center.lengthSqr()-at*at);if(squared<0)return Double.POSITIVE_INFINITY;
        // A sphere entirely behind the eye, or entered past the limit, misses. An eye inside the
        // sphere gives 0.
        double root=Math.sqrt(squared);return at+root>=0&&at-root<=limit?Math.max(0,at-root):Double.POSITIVE_INFINITY;}

    // End of the player's pick ray: the first block or pickable entity within reach.
    public static Vec3 pickupRayEnd(Player player){Vec3 eye=player.getEyePosition(),far=eye.add(player.getLookAngle().scale(player.blockInteractionRange())),hit=player.level().clip(
        new ClipContext(eye,far,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,player)).getLocation();EntityHitResult living=ProjectileUtil.getEntityHitResult(player,eye,hit,new AABB(eye,hit)
            .inflate(1),e->!e.isSpectator()&&e.isPickable(),eye.distanceToSqr(hit));return living==null?hit:living.getLocation();}

    /**
     * Repeats tick's own expiry checks so that a weapon tick is about to drop cannot be collected.
     */
    static void pickup(ServerPlayer player,UUID id){Construct c=active.get(id);if(c==null||c.phase!=CloverShangrilaPayload.Phase.EMBEDDED||c.level!=player.level()||!player.isAlive()||player
        .isSpectator()||CloverRestraintGate.blocked(player)||c.age>=EMBEDDED_TICKS||!c.level.hasChunkAt(c.anchor)||c.level.getBlockState(c.anchor).getCollisionShape(c.level,c.anchor).isEmpty())return;
        // Divides damage by 13 for lances and 11 for other weapons to get back the casting power,
        // which assumes the volley rate of 11 per power.
        if(!Double.isFinite(pickupDistance(id,c.weapon,c.center,c.normal,player.getEyePosition(),pickupRayEnd(player))))return;float power=c.damage/(c.weapon==5?13F:11F);
        // The construct is only removed once takeWeapon accepts it, so a refusal leaves it
        // embedded.
        if(!CloverRegalia.takeWeapon(player,c.weapon,c.budget==null?power:c.budget.weaponPower(power)))return;finish(c,false);player.level().playSound(null,player.blockPosition(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,.65F,1.35F);}

    /**
     * Returns the horizontal right of a direction: (0,0,1) gives (1,0,0), and (1,0,0) gives
     * (0,0,-1). Near-vertical directions fall back to +X.
     */
    public static Vec3 right(Vec3 normal){return Math.abs(normal.y)>.999?new Vec3(1,0,0):new Vec3(normal.z,0,-normal.x).normalize();}

    /**
     * Uses the segment's earliest crossing of any guard plane; best starts at 2, above any valid
     * t.
     */
    static boolean intercept(ServerLevel level,UUID attacker,Vec3 start,Vec3 end,float amount){if(channels.isEmpty()||amount<=0)return
        false;Construct hit=null;double best=2;for(Construct c:channels.values()){if(c.level!=level||c.phase!=CloverShangrilaPayload.Phase.GUARD||!valid(c)||CloverProjectileInteractions.friendly(c
            .caster,attacker))continue;double toward=end.subtract(start).dot(c.normal);if(toward>=MIN_APPROACH)continue;double t=c.center.subtract(start).dot(c.normal)/toward;if(t<0||t>1||t>=best)continue;Vec3 local=start.lerp(end,t).subtract(c.center),r=right(c.normal);
            // The hit point is scaled by the half-extents and must also satisfy across+down<=1.84,
            // which trims the corners: 0.95 and 0.95 sum to 1.9 and miss.
            double across=Math.abs(local.dot(r))/WIDTH,down=Math.abs(local.dot(c.normal.cross(r)))/HEIGHT;if(across<=1&&down<=1&&across+down<=1.84){best=t;hit=c;}}if(hit==null)return false;if(hit.caster instanceof ServerPlayer
            p)CloverSpellProgressionData.addDefenseXp(p,"Voodoo Regalia",Math.min(amount,hit.guard));if(hit.caster instanceof JesterGarandrosEntity jester)jester.barrierBlocked();
        // Guard points drain by the blocked amount; at zero or below, finish with impact sends
        // GUARD_BREAK. The block still counts even on the hit that breaks it.
        hit.absorbed=true;hit.guard-=amount;hit.sound(SoundEvents.AMETHYST_BLOCK_HIT,1.25F);if(hit.guard<=0)finish(hit,true);return true;}

    /**
     * Skips all work when no guards are channelled and CloverKingdom.present() is false.
     */
    @SubscribeEvent public static void projectile(EntityTickEvent.Pre event){Entity entity=event.getEntity();if(!(entity.level()instanceof ServerLevel level)||channels.isEmpty()&&!CloverKingdom.present())return
        ;if(entity instanceof AntiMagicSwordProjectileEntity sword)
        {if(sword.isReturning()||sword.isStuck()||sword.handoffPending()||sword.getOwner()instanceof ServerPlayer owner&&!CloverAntiMagicSwordThrowHandler.canUseSwordPowers(owner))return;
            // Anti-magic swords are only checked against CloverKingdom.cutWall, over the part of
            // their motion that stays clear of blocks, and only when they moved more than 0.01
            // blocks.
            Vec3 start=entity.position(),end=clipProjectile(level,entity,start,start.add(entity.getDeltaMovement()));if(start.distanceToSqr(end)>1.0E-4)CloverKingdom.cutWall(level,CloverProjectileInteractions.owner(entity),start,end);return;}
        if(!CloverProjectileInteractions.projectile(entity))return;Vec3 start=entity.position(),end=start.add(entity.getDeltaMovement());
        // Reflectable spells use their own head point and speed instead of the entity's position
        // and motion.
        if (TrapSpellEntity.isReflectableSpell(entity)) {
            start = TrapSpellEntity.reflectableSpellHead(entity);
            end = start.add(TrapSpellEntity.reflectableSpellDirection(entity).scale(TrapSpellEntity
                    .reflectableSpellSpeed(entity)));
        }
        // The segment stops at the first block, so a guard behind a wall is not hit.
        end = clipProjectile(level, entity, start, end);
        float barrier = BarrierProtection.impactDamage(entity);
        // CloverKingdom.intercept is tried first; the second check runs only if it returns false.
        // A blocked projectile is discarded and its tick is cancelled.
        if (CloverKingdom.intercept(level, start, end, barrier) || intercept(level, CloverProjectileInteractions.owner(entity), start, end, barrier)) {
            entity.discard();
            event.setCanceled(true);
        }}

    /**
     * Runs at high priority and ignores damage that is already cancelled, has no source entity,
     * bypasses invulnerability or comes from an exempt direct entity.
     */
    @SubscribeEvent(priority=EventPriority.HIGH)public static void damage(LivingIncomingDamageEvent event){if((channels.isEmpty()&&!CloverKingdom.present())||event.isCanceled()||!(
        event.getEntity().level()instanceof ServerLevel level))return;DamageSource source=event.getSource();if(source.getEntity()==null||source.is(DamageTypeTags
            .BYPASSES_INVULNERABILITY)||CloverProjectileInteractions.exempt(source.getDirectEntity()))return;Vec3 start=source.getDirectEntity()instanceof LivingEntity living?living
            .getEyePosition():source.getSourcePosition();if(start!=null&&source.getDirectEntity()==source.getEntity()&&source.getEntity()instanceof LivingEntity attacker&&(source.is
            (DamageTypeTags.IS_PLAYER_ATTACK)||source.is(DamageTypes.MOB_ATTACK))&&CloverKingdom.antiMagicStrike(attacker)){Vec3 end=clipProjectile(level,attacker,start,event.getEntity()
            .getBoundingBox().getCenter());if(CloverKingdom.cutWall(level,attacker.getUUID(),start,end)){event.setCanceled(true);return;}}
        // The incoming damage is tested as a segment from the start to the victim's center. A
        // block by CloverKingdom or a Regalia guard cancels it.
        if(start!=null&&(CloverKingdom.intercept(level,start,event.getEntity().getBoundingBox().getCenter(),event.getAmount())||intercept(level,source.getEntity
            ().getUUID(),start,event.getEntity().getBoundingBox().getCenter(),event.getAmount())))event.setCanceled(true);}

    /**
     * Clips against block collision shapes with fluids ignored, with the entity as context.
     */
    private static Vec3 clipProjectile(ServerLevel level,Entity entity,Vec3 start,Vec3 end){return level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext
        .Fluid.NONE,entity)).getLocation();}

    /**
     * The static maps outlive a server, so they are emptied when it stops, and constructs holding
     * that server's levels are not carried into the next one.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event){active.clear();channels.clear();}
}
