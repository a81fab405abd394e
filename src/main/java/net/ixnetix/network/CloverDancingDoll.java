/*
 * Runs a server-side spell that lets a player pick a living target and drag it, tick by tick,
 * toward an aimed destination while paying mana upkeep. select stores the pick, prepare checks it
 * and cast starts a Link recorded in both ACTIVE and TARGETS. The server tick then revalidates
 * each link, charges upkeep, steers the body and syncs nearby clients, and release tears the link
 * down. Event handlers cancel fall damage, end links when either entity leaves, resend state to
 * new trackers and wipe all static state when the server stops.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDancingDoll {
    public static final double RANGE = 20.0D;
    /**
     * Duration and upkeep figures are in game ticks; UPKEEP is also the base mana cost, the
     * duration against hostile players and the length of the fall-damage grace.
     */
    public static final int MAX_DURATION = 120;
    public static final int UPKEEP = 40;
    /**
     * Keyed by caster UUID, while TARGETS is keyed by the held body's UUID; both hold the same
     * Link object and are filled and emptied together.
     */
    private static final Map<UUID, Link> ACTIVE = new HashMap<>();
    private static final Map<UUID, Link> TARGETS = new HashMap<>();
    // Entity currently being moved by the doll itself; exempt from the control check while it moves.
    private static Entity executing;
    // Friendly targets protected from fall damage for a short time after release.
    private static final Map<UUID, Grace> SAFE_FALL = new HashMap<>();
    /**
     * Caster UUID to the UUID of the entity picked with select, waiting for cast.
     */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();
    /**
     * Persistent-data key storing each caster's chosen drag reach.
     */
    private static final String DISTANCE = "ixnetix_doll_distance";

    public static boolean matches(int magic,int spell){return "thread".equals(CloverMagicData.magicId(magic))&&spell==1;}
    public static int activeCount(){return ACTIVE.size();}
    public static boolean active(ServerPlayer p){return p!=null&&ACTIVE.containsKey(p.getUUID());}
    public static boolean linked(Entity e){return e!=null&&TARGETS.containsKey(e.getUUID());}
    /**
     * Only hostile links count as control, and not while the doll itself is moving the body.
     */
    public static boolean controlled(Entity e){Link l=e==null?null:TARGETS.get(e.getUUID());return l!=null&&!l.friendly&&executing!=e;}
    public static int remaining(ServerPlayer p){Link l=ACTIVE.get(p.getUUID());return l==null?0:(int)Math.max(0,l.end-l.level.getGameTime());}

    private static boolean clear(ServerPlayer p,Vec3 a,Vec3 b){return p.serverLevel().clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).getType()==HitResult.Type.MISS;}
    /**
     * Either the spell may hit the entity, or it is a friendly player and neither side has the
     * social state active.
     */
    private static boolean permitted(ServerPlayer p,LivingEntity e){return CloverBlackCocoonServerHandler.canSpellHit(e,p.getUUID())||(e instanceof ServerPlayer q&&CloverBlackCrescentHandler.friendly(p,q)&&!CloverSocialServer.active(p)&&!CloverSocialServer.active(q));}
    /**
     * Excluding already linked entities keeps one body from being held by two dolls at once.
     */
    private static boolean valid(ServerPlayer p,LivingEntity e){return e!=p&&e.isAlive()&&!e.isRemoved()&&!e.isSpectator()&&!(e instanceof ArmorStand)&&(!(e instanceof Player q)||!q.isCreative())&&!linked(e)&&!CloverRestraintGate.blocked(e)&&!CloverDarkBindingServerHandler.isBound(e)&&permitted(p,e);}
    /**
     * Scans entities near the 20-block look ray and keeps the one whose slightly inflated box the
     * ray enters closest to the eye, with a clear line to its centre; the starting bound 400 is
     * RANGE squared.
     */
    public static LivingEntity target(ServerPlayer p){Vec3 a=p.getEyePosition();Vec3 m=a.add(p.getLookAngle().scale(RANGE));LivingEntity best=null;double d=400.0D;for(LivingEntity e:p.serverLevel().getEntitiesOfClass(LivingEntity.class,new AABB(a,m).inflate(1.0D),candidate->valid(p,candidate))){var hit=e.getBoundingBox().inflate(.3D).clip(a,m);if(hit.isPresent()&&a.distanceToSqr(hit.get())<d&&clear(p,a,e.getBoundingBox().getCenter())){best=e;d=a.distanceToSqr(hit.get());}}return best;}
    /**
     * Stored reach is clamped to 3..20, so a stored 25 reads as 20; with nothing stored the reach
     * is 12.
     */
    private static int range(ServerPlayer p){return p.getPersistentData().contains(DISTANCE)?Math.clamp(p.getPersistentData().getInt(DISTANCE),3,(int)RANGE):12;}
    public static boolean authorized(ServerPlayer p){int t=CloverMagicData.findMagicType("thread");return p.isAlive()&&!p.isSpectator()&&CloverMagicServerHandler.getActiveMagicType(p)==t&&CloverSpellDiscoveryData.canUseSpell(p,t,1,false);}

    /**
     * Only single steps are accepted; at reach 20 a +1 scroll clamps back to 20.
     */
    public static void scroll(ServerPlayer p,int delta){if(!authorized(p)||Math.abs(delta)!=1)return;p.getPersistentData().putInt(DISTANCE,Math.clamp(range(p)+delta,3,(int)RANGE));p.displayClientMessage(Component.literal("Dancing Doll reach: "+range(p)+" blocks"),true);}
    public static void select(ServerPlayer p){if(!authorized(p))return;LivingEntity e=target(p);if(e==null){SELECTED.remove(p.getUUID());p.displayClientMessage(Component.literal("Aim at a visible player or mob within 20 blocks"),true);return;}SELECTED.put(p.getUUID(),e.getUUID());p.displayClientMessage(Component.literal(e.getName().getString()+" selected | Aim and use to drag | Scroll for reach"),true);}
    /**
     * The stored pick is revalidated on every use: it must still resolve, pass valid, be within 24
     * blocks (576 is 24 squared) and be in clear sight.
     */
    private static LivingEntity selected(ServerPlayer p){var id=SELECTED.get(p.getUUID());return id!=null&&p.serverLevel().getEntity(id) instanceof LivingEntity e&&valid(p,e)&&p.distanceToSqr(e)<=576.0D&&clear(p,p.getEyePosition(),e.getBoundingBox().getCenter())?e:null;}
    /**
     * Returns true only when there is a usable selection and a destination for it at the current
     * reach.
     */
    public static boolean prepare(ServerPlayer p,boolean message){LivingEntity e=selected(p);if(e!=null&&CloverFinralTeleportHandler.destination(p,e,range(p))!=null)return true;if(message)p.displayClientMessage(Component.literal(e==null?"Shift + Use to select a nearby player or mob":"Aim at a clear destination for the drag"),true);return false;}
    /**
     * Any existing link of this caster is released first, and the output is clamped to 1..4 before
     * it shapes pull speed and upkeep.
     */
    public static boolean cast(ServerPlayer p,float output,boolean alternate){LivingEntity e=selected(p);if(e==null)return false;Vec3 dest=CloverFinralTeleportHandler.destination(p,e,range(p));if(dest==null)return false;release(p);SELECTED.remove(p.getUUID());Link link=new Link(p,e,Math.clamp(output,1F,4F),dest);ACTIVE.put(p.getUUID(),link);TARGETS.put(e.getUUID(),link);e.stopRiding();if(!link.friendly&&e instanceof ServerPlayer player){CloverMagicServerHandler.cancelPendingCastForBinding(player);CloverSpiritStormServerHandler.stop(player);}if(e instanceof Mob mob)mob.getNavigation().stop();sync(link,true);show(link);link.level.playSound(null,e.blockPosition(),SoundEvents.LEASH_KNOT_PLACE,SoundSource.PLAYERS,1.2F,1.4F);return true;}
    /**
     * Remaining ticks are shown as seconds, so 50 ticks reads "2.5s".
     */
    private static void show(Link l){int ticks=(int)Math.max(0,l.end-l.level.getGameTime());l.caster.displayClientMessage(Component.literal("Dancing Doll: "+l.body.getDisplayName().getString()+" | "+String.format(Locale.ROOT,"%.1fs",ticks/20.0)+" | Use: redirect | Sneak + Use: release"),true);}
    /**
     * Goes to players within 144 blocks of the caster, carrying both UUIDs and entity ids so
     * clients can resolve either.
     */
    private static void sync(Link l,boolean active){PacketDistributor.sendToPlayersNear(l.level,null,l.caster.getX(),l.caster.getY(),l.caster.getZ(),144,new CloverDancingDollPayload(l.caster.getUUID(),l.body.getUUID(),l.caster.getId(),l.body.getId(),(int)Math.max(0,l.end-l.level.getGameTime()),l.friendly,active));}
    /**
     * executing is pointed at the body for the checks and then restored, so any check that
     * consults controlled meanwhile does not count the doll's own hold.
     */
    private static boolean otherRestraint(Link l){Entity previous=executing;executing=l.body;try{return CloverRestraintGate.blocked(l.body)||CloverDarkBindingServerHandler.isBound(l.body);}finally{executing=previous;}}
    /**
     * Moves at most pullSpeed per tick; a tick moving under 0.05 blocks (0.0025 squared) counts as
     * stalled, and the link ends within 0.3 blocks of the destination (0.09 squared) or after 4
     * stalled ticks.
     */
    private static void steer(Link l){ServerPlayer p=l.caster;LivingEntity body=l.body;Vec3 before=body.position();Vec3 delta=l.destination.subtract(before);double pull=l.pullSpeed;if(delta.length()>pull)delta=delta.normalize().scale(pull);if(body instanceof Mob mob)mob.getNavigation().stop();body.setDeltaMovement(Vec3.ZERO);Entity previous=executing;executing=body;try{body.move(MoverType.SELF,delta);}finally{executing=previous;}body.fallDistance=0;body.hurtMarked=true;body.hasImpulse=true;if(body instanceof ServerPlayer sp){sp.setDeltaMovement(body.position().subtract(before));CloverRestraintCorrection.correct(sp);}l.stalled=before.distanceToSqr(body.position())<0.0025D?l.stalled+1:0;if(body.position().distanceToSqr(l.destination)<0.09D||l.stalled>=4)release(p);}
    /**
     * Sneaking or being restrained ends the drag; otherwise the destination is re-aimed, kept
     * unchanged when none is found, and the stall counter restarts.
     */
    public static void command(ServerPlayer p){Link l=ACTIVE.get(p.getUUID());if(l==null)return;if(p.isShiftKeyDown()||CloverRestraintGate.blocked(p)){release(p);return;}Vec3 d=CloverFinralTeleportHandler.destination(p,l.body,range(p));if(d!=null){l.destination=d;l.stalled=0;}}
    /**
     * The two-argument remove drops the target entry only if it still maps to this link. Friendly
     * bodies get 40 ticks of fall protection, player bodies are teleported in place to resync
     * their client, and XP grows with the ticks the link lasted.
     */
    public static void release(ServerPlayer p){Link l=ACTIVE.remove(p.getUUID());if(l==null)return;TARGETS.remove(l.body.getUUID(),l);l.body.setDeltaMovement(Vec3.ZERO);l.body.fallDistance=0;if(l.friendly)SAFE_FALL.put(l.body.getUUID(),new Grace(l.level,l.level.getGameTime()+UPKEEP));sync(l,false);if(l.body instanceof ServerPlayer sp){sp.hurtMarked=true;if(sp.isAlive()&&!sp.isRemoved()&&!sp.hasDisconnected()&&sp.level()==l.level)sp.connection.teleport(sp.getX(),sp.getY(),sp.getZ(),sp.getYRot(),sp.getXRot());CloverRestraintCorrection.clear(sp);}CloverSpellProgressionData.addBindingXp(p,"Dancing Doll",Math.max(0,l.level.getGameTime()-l.start));}
    /**
     * Iterates a copy because release removes from ACTIVE. Any failed condition releases at once;
     * every 20 ticks after the start, upkeep is round(40 × min(output, 1.5)) before spellManaCost,
     * so output 4 gives a base of 60, and creative casters skip payment. Expired grace entries are
     * purged at the end.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){for(Link l:List.copyOf(ACTIVE.values())){if(l.level.getServer()!=event.getServer())continue;ServerPlayer p=l.caster;LivingEntity b=l.body;long now=l.level.getGameTime();if(now>=l.end||!p.isAlive()||p.hasDisconnected()||p.isSpectator()||p.level()!=l.level||!b.isAlive()||b.isRemoved()||b.isSpectator()||b.level()!=l.level||b instanceof ServerPlayer s&&(s.hasDisconnected()||s.isCreative()||l.friendly&&s.isShiftKeyDown())||p.distanceToSqr(b)>576.0D||!clear(p,p.getEyePosition(),b.getBoundingBox().getCenter())||CloverRestraintGate.blocked(p)||otherRestraint(l)||l.friendly!=CloverBlackCrescentHandler.friendly(p,b)||!permitted(p,b)||CloverMagicServerHandler.getActiveMagicType(p)!=CloverMagicData.findMagicType("thread")){release(p);continue;}if(now>l.start&&(now-l.start)%20==0){int mana=CloverProgressionData.spellManaCost(p,Math.round(UPKEEP*Math.min(l.output,1.5F)));if(!p.isCreative()&&!CloverMagicServerHandler.trySpendMana(p,mana,"Dancing Doll")){release(p);continue;}show(l);}steer(l);if(active(p)&&now%2==0)sync(l,true);}SAFE_FALL.entrySet().removeIf(e->e.getValue().level.getServer()==event.getServer()&&e.getValue().until<e.getValue().level.getGameTime());}
    /**
     * Cancels fall damage while the entity is held, or during its grace window if it is still in
     * the same level.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e){Grace g=SAFE_FALL.get(e.getEntity().getUUID());if(linked(e.getEntity())||g!=null&&e.getEntity().level()==g.level&&g.level.getGameTime()<=g.until){e.setCanceled(true);e.getEntity().fallDistance=0;}}
    /**
     * Client-side leaves are ignored; a leaving caster or body ends every link it takes part in.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event){if(event.getLevel().isClientSide())return;SELECTED.remove(event.getEntity().getUUID());for(Link l:List.copyOf(ACTIVE.values()))if(l.caster==event.getEntity()||l.body==event.getEntity())release(l.caster);SAFE_FALL.remove(event.getEntity().getUUID());}
    /**
     * A player who starts tracking a caster or held body receives that link's current state.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event){if(event.getEntity() instanceof ServerPlayer p)for(Link l:ACTIVE.values())if(l.caster==event.getTarget()||l.body==event.getTarget())PacketDistributor.sendToPlayer(p,new CloverDancingDollPayload(l.caster.getUUID(),l.body.getUUID(),l.caster.getId(),l.body.getId(),(int)Math.max(0,l.end-l.level.getGameTime()),l.friendly,true));}
    /**
     * All maps hold entity references, so they are emptied when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){ACTIVE.clear();SELECTED.clear();TARGETS.clear();SAFE_FALL.clear();executing=null;}
    private CloverDancingDoll(){}
    private record Grace(ServerLevel level,long until){}
    /**
     * pullSpeed is 0.65 × min(1.5, √output) × the travel multiplier, so output 4 gives 0.975 times
     * it. Friendly links last 120 ticks and hostile players 40; mobs last 120 / √max(1,
     * maxHealth/40), clamped to 20..120, so a 160-health mob lasts 60 ticks.
     */
    private static final class Link{final ServerPlayer caster;final LivingEntity body;final ServerLevel level;final boolean friendly;final float output;final double pullSpeed;final long start,end;Vec3 destination;int stalled;Link(ServerPlayer c,LivingEntity b,float o,Vec3 d){caster=c;body=b;level=c.serverLevel();friendly=CloverBlackCrescentHandler.friendly(c,b);output=o;pullSpeed=0.65D*Math.min(1.5D,Math.sqrt(o))*CloverSpellProgressionData.travelSpeedMultiplier(c,"Dancing Doll");start=level.getGameTime();int ideal=friendly?MAX_DURATION:b instanceof Player?UPKEEP:(int)Math.clamp(MAX_DURATION/Math.sqrt(Math.max(1,b.getMaxHealth()/40D)),20,MAX_DURATION);end=start+ideal;destination=d;}}
}
