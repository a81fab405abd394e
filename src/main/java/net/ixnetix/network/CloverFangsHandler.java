/*
 * Runs a channelled bone spell for each server player. A press starts the channel after
 * eligibility, cooldown and mana checks. On each tick it grows six curved branches toward the
 * aimed point, damages living targets along them, stops hostile projectiles and sends the geometry
 * to nearby clients. All state lives in the static ACTIVE map keyed by player UUID, and each way a
 * channel ends goes through stop, which writes the cooldown and sends age -1. Each server tick
 * runs defend first and tickPlayer afterwards, and both loop over a copy of the map because stop
 * removes entries. Other players can break branches by melee through strike, and a broken branch
 * regrows after a countdown.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFangsHandler {
    public static final int STRIKE = 77;
    public static final int BRANCHES = 6;
    /**
     * The per-branch stride used when indexing points (i*19); six branches times 19 gives the 114
     * that segments and the payload check.
     */
    public static final int NODES = 19;
    /**
     * Channels keyed by owner UUID; a player has at most one, and a missing entry means no
     * channel.
     */
    private static final Map<UUID, Channel> ACTIVE = new HashMap<>();
    // Set while this handler deals its own damage, so other handlers can recognise it
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);
    /**
     * True only during damage's hurt call on the same thread, since damage removes the flag in a
     * finally block.
     */
    public static boolean applyingDamage() { return DAMAGE.get(); }
    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }
    private static int magic() { return CloverMagicData.findMagicType("bone"); }
    /**
     * Persistent-data key holding the game tick until which the spell cannot restart; stop writes
     * it and input compares against it.
     */
    @SuppressWarnings("null")private static String cooldown() { return "ixnetix_spell_" + CloverMagicData.spellKey(magic(), 0) + "_until"; }
    /**
     * These checks run on every tick as well as at start, and any failure in tickPlayer ends the
     * channel.
     */
    private static boolean eligible(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && CloverMagicServerHandler.getActiveMagicType(p) == magic() && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(p), magic()) && CloverSpellDiscoveryData.canUseSpell(p, magic(), 0, false) && CloverSpiritDiveAccess.canUse(p, magic()) && !CloverDarkBindingServerHandler.isBound(p) && !CloverBlackHoleServerHandler.isFrozen(p) && !CloverNachtDevilHandler.paralyzed(p) && !CloverShadowServerHandler.active(p) && !CloverMonumentHandler.bound(p); }
    /**
     * Actions 2 and 3 end the channel; 0 and 1 refresh the keep-alive tick of a running channel;
     * other values are ignored. Only action 0 starts a new channel, and mana is spent before the
     * channel is created, so a failed spend leaves nothing active.
     */
    public static void input(ServerPlayer p, int action) { if (action == 2 || action == 3) stop(p);
        else if (action != 0 && action != 1) return;
        else { Channel c = ACTIVE.get(p.getUUID()); if (c != null) { c.input = p.serverLevel().getGameTime(); return; } if (action == 0 && eligible(p) && CloverMagicServerHandler.canChargeSpell(p, magic(), 0, true, false) && p.getPersistentData().getLong(cooldown()) <= p.serverLevel().getGameTime() && CloverMagicServerHandler.trySpendMana(p, CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("bone", 0)), "Eternal Fangs")) { ACTIVE.put(p.getUUID(), new Channel(p)); p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_PLACE, SoundSource.PLAYERS, 1, .65F); CloverMagicServerHandler.recordSuccessfulCast(p, magic(), 0, CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("bone", 0))); } } }
    /**
     * Removing first makes repeated calls harmless: a second call finds no channel and returns
     * before touching the cooldown or sending. The -1 age tells clients the fangs are gone.
     */
    public static void stop(ServerPlayer p) { Channel c = ACTIVE.remove(p.getUUID()); if (c == null) return; p.getPersistentData().putLong(cooldown(), c.level.getGameTime() + CloverProgressionData.spellCooldownTicks(p, 240)); send(c, -1); CloverMagicServerHandler.syncState(p); }
    /**
     * The channel ends when eligibility fails, the player changes level, or more than 12 ticks
     * pass without input. Output ramps by 1/40 per tick toward the player's multiplier clamped to
     * 1..5; with multiplier 3 it reaches 3 at age 80. Intact branches gain 8 hp per unit of ramp,
     * and every 10 ticks a drain of 25 times output must succeed.
     */
    public static void tickPlayer(ServerPlayer p) { Channel c = ACTIVE.get(p.getUUID()); if (c == null) return; if (!eligible(p) || p.level() != c.level || c.level.getGameTime() - c.input > 12) { stop(p); return; } c.age++; float previous = c.output; c.output = (float)Math.min(Math.min(5, Math.max(1, CloverProgressionData.manaOutputMultiplier(p))), 1 + c.age / 40.0); for (int i = 0; i < BRANCHES; i++) if (c.regrow[i] == 0) c.hp[i] += 8 * (c.output - previous); if (c.age % 10 == 0 && !CloverMagicServerHandler.trySpendManaDrain(p, 25 * c.output, "Eternal Fangs")) { stop(p); return; }
        // The aim point starts 18 blocks along the look vector. It snaps to the centre of the
        // nearest target inside a narrow cone (dot above .9, about 26 degrees) that is more than 1
        // block away and in clear line of sight.
        Vec3 look = p.getLookAngle().normalize(), eye = p.getEyePosition(), aim = eye.add(look.scale(18)); double nearest=19; for (LivingEntity t : targets(c, new AABB(eye, aim).inflate(3))) { Vec3 v=t.getBoundingBox().getCenter().subtract(eye); double d=v.length(); if (d<nearest && d>1 && v.normalize().dot(look)>.9 && clear(c,eye,t.getBoundingBox().getCenter())) { nearest=d; aim=t.getBoundingBox().getCenter(); } }
        // side is the horizontal perpendicular to the look; looking straight up or down makes the
        // cross product near zero, so the x axis is used instead.
        ArrayList<Vec3> points=new ArrayList<>(114); Vec3 side=look.cross(new Vec3(0,1,0)).normalize(); if (side.lengthSqr()<.01) side=new Vec3(1,0,0);
        // A regrowing branch counts down and, on reaching zero, returns with hp 12+8*output and
        // zero growth; otherwise growth advances by one per tick. Roots sit in three rows of two,
        // mirrored about the player, and each curve bends outward through two control points
        // toward a tip spread around the aim. While sneaking, the six branches instead point
        // radially outward for 18 blocks.
        for (int i=0;i<BRANCHES;i++){if(c.regrow[i]>0){if(--c.regrow[i]==0){c.hp[i]=12+8*c.output;c.growth[i]=0;}}else c.growth[i]++;double sign=i%2==0?-1:1,row=i/2; Vec3 root=p.position().add(0,.65+row*.48,0).subtract(look.scale(.30)).add(side.scale(sign*.38)); Vec3 tip=aim.add(side.scale(sign*.18)).add(0,(row-1)*.20,0); tip=aim.add(side.scale(sign*(.65+row*.65))).add(0,(row-1)*.55,0); Vec3 a=root.add(look.scale(3)).add(side.scale(sign*(.80+row*.35))); Vec3 b=tip.subtract(look.scale(4)); Vec3 branchSide=side; if(p.isShiftKeyDown()){ Vec3 outward=radialDirection(i); branchSide=outward.cross(new Vec3(0,1,0)).normalize(); root=p.position().add(outward.scale(.6)).add(0,1,0); tip=p.position().add(outward.scale(18)).add(0,1,0); a=root.add(outward.scale(4)).add(0,1.1,0); b=tip.subtract(outward.scale(5)).add(0,.6,0); }
            // Visible length is growth (full after 16 ticks) times the strike-cycle extension;
            // sneaking uses branch 0's phase for all, so they strike together. Each of the 13
            // curve points is clipped against blocks and barriers, and after the first clip the
            // remaining points collapse onto the last point reached. Forks start at point 9 and
            // inherit the main curve's blocked state.
            double growth=Math.min(1,c.growth[i]/16.0)*extension(c.age,p.isShiftKeyDown()?0:i,c.output); Vec3 prev=root; boolean blocked=false; for(int j=0;j<=12;j++){double t=j/12.0*growth;Vec3 next=bezier(root,a,b,tip,t);if(j>0&&!blocked){Vec3 clipped=clip(c,prev,next);blocked=clipped.distanceToSqr(next)>1.0E-4;next=clipped;}else if(blocked)next=prev;points.add(next);prev=next;} Vec3 fork=points.get(i*19+9); for(int k=0;k<2;k++){Vec3 end=tip.add(branchSide.scale(k==0?-.5:.5)).add(0,k==0?.35:-.35,0);prev=fork;boolean cut=blocked;for(int j=1;j<=3;j++){Vec3 next=fork.lerp(end,j/3.0*growth);if(!cut){Vec3 clipped=clip(c,prev,next);cut=clipped.distanceToSqr(next)>1.0E-4;next=clipped;}else next=prev;points.add(next);prev=next;}}}
        // Hits start at age 16 and come only from intact, fully grown branches at peak extension
        // (phases 5 and 6). The hit set limits a target to one hit per tick across all segments,
        // and nextHit delays the next hit on that target by one cycle, which is 24 ticks at output
        // 1.
        c.points=List.copyOf(points);defend(c);int interval=cycle(c.output);if(c.age>=16){Set<UUID> hit=new HashSet<>();for(int i=0;i<BRANCHES;i++)if(c.regrow[i]==0&&c.growth[i]>=16&&extension(c.age,p.isShiftKeyDown()?0:i,c.output)>=.99)for(Vec3[]s:segments(c,i))for(LivingEntity t:targets(c,new AABB(s[0],s[1]).inflate(width(c.output)))) {if(hit.contains(t.getUUID())||c.age<c.nextHit.getOrDefault(t.getUUID(),0)||!intersects(t.getBoundingBox().inflate(width(c.output)),s[0],s[1])||!clear(c,s[0],t.getBoundingBox().getCenter()))continue;damage(c,t);hit.add(t.getUUID());c.nextHit.put(t.getUUID(),c.age+interval);} }
        // Geometry is broadcast on every second tick; a break sends an extra update at once.
        if((c.age&1)==0)send(c,c.age); }
    /**
     * Branch i points at i times 60 degrees in the horizontal plane.
     */
    public static Vec3 radialDirection(int branch) { double angle = branch * Math.PI * 2.0 / BRANCHES; return new Vec3(Math.cos(angle), 0, Math.sin(angle)); }
    /**
     * Strike cycle length in ticks: output 1 gives 24, output 5 gives 16, and 2.3 gives 26-4=22.
     */
    public static int cycle(float output) { return 26 - (int)(Math.clamp(output, 1, 5) * 2); }
    // Extension factor of a branch over its strike cycle: extend, hold, retract, rest
    public static double extension(int age, int branch, float output) { int phase = Math.floorMod(age - 16 + branch * 2, cycle(output)); if (phase < 5) return .18 + .82 * (phase / 5.0); if (phase < 7) return 1; if (phase < 10) return 1 - .82 * ((phase - 7) / 3.0); return .18; }
    /**
     * Hit radius grows linearly from .205 at output 1 to .385 at output 5.
     */
    public static float width(float output) { return .16F + .045F * Math.clamp(output, 1, 5); }
    /**
     * Cubic Bezier from a to d with control points b and c; t=0 returns a and t=1 returns d.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) { double u=1-t; return a.scale(u*u*u).add(b.scale(3*u*u*t)).add(c.scale(3*u*t*t)).add(d.scale(t*t*t)); }
    /**
     * True when no block collider lies between a and b; fluids are ignored.
     */
    private static boolean clear(Channel c, Vec3 a, Vec3 b) { return c.level.clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,c.p)).getType()==HitResult.Type.MISS; }
    /**
     * If the endpoint's chunk is not loaded, the segment does not advance at all. Otherwise it
     * stops at the first block hit, and then at the first anti-magic barrier point along the part
     * that remains.
     */
    private static Vec3 clip(Channel c,Vec3 a,Vec3 b){if(!c.level.hasChunkAt(BlockPos.containing(b)))return a;Vec3 end=c.level.clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,c.p)).getLocation();var barriers=CloverScutumServerHandler.antiMagicBarriers(c.p,a,end);return barriers.isEmpty()?end:barriers.get(0).point();}
    /**
     * This one filter serves both aiming and damage. It excludes armor stands, targets the owner's
     * friendly check accepts, targets the cocoon check shields from this owner, and players inside
     * their own black moon.
     */
    private static List<LivingEntity> targets(Channel c, AABB box) { return c.level.getEntitiesOfClass(LivingEntity.class, box, t -> t.isAlive() && !t.isSpectator() && !(t instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(c.p, t) && CloverBlackCocoonServerHandler.canSpellHit(t, c.p.getUUID()) && (!(t instanceof ServerPlayer playerTarget) || !CloverBlackHoleServerHandler.isInsideOwnedBlackMoon(playerTarget))); }
    /**
     * The containment test covers a segment that starts inside the box, where the box clip finds
     * no entry point.
     */
    private static boolean intersects(AABB box, Vec3 a, Vec3 b) { return box.contains(a) || box.clip(a, b).isPresent(); }
    // Each branch holds 19 points: 13 along the main curve, then two forks of 3 starting at point 9
    public static List<Vec3[]> segments(List<Vec3> points, int i) { ArrayList<Vec3[]> result=new ArrayList<>(); if(points.size()!=114)return result; int n=i*19; for(int j=0;j<12;j++)result.add(new Vec3[]{points.get(n+j),points.get(n+j+1)}); for(int k=0;k<2;k++){int start=n+13+k*3;Vec3 prev=points.get(n+9);for(int j=0;j<3;j++){Vec3 next=points.get(start+j);result.add(new Vec3[]{prev,next});prev=next;}}return result; }
    private static List<Vec3[]> segments(Channel c, int i) { return segments(c.points, i); }
    /**
     * Damage is 7 times output times three player multipliers. XP comes from the drop in health
     * plus absorption, so damage that is ignored gives none, and nothing is credited when hurt
     * returns false.
     */
    private static void damage(Channel c, LivingEntity t) { float power=c.output*(float)CloverProgressionData.outgoingMagicDamageMultiplier(c.p)*(float)CloverTransformationStats.forPlayer(c.p).magicDamageMultiplier()*(float)CloverSpellProgressionData.damageMultiplier(c.p,magic(),0);float before=t.getHealth()+t.getAbsorptionAmount();DAMAGE.set(true);boolean hit;try{hit=t.hurt(c.p.damageSources().indirectMagic(c.p,c.p),7*power);}finally{DAMAGE.remove();}if(hit)CloverSpellProgressionData.addDamageXp(c.p,"Eternal Fangs",Math.max(0,before-t.getHealth()-t.getAbsorptionAmount())); }
    /**
     * Damage to a regrowing branch is ignored. On breaking, regrow time is max(10,
     * 30-(int)(output*4)) ticks, so 26 at output 1 and 10 at output 5, and clients get the new
     * broken mask at once.
     */
    private static void hurtBranch(Channel c, int i, float damage) { if(c.regrow[i]>0)return;c.hp[i]-=damage;if(c.hp[i]<=0){c.regrow[i]=Math.max(10,30-(int)(c.output*4));c.growth[i]=0;send(c,c.age);c.level.playSound(null,c.p.blockPosition(),SoundEvents.BONE_BLOCK_BREAK,SoundSource.PLAYERS,1,.7F);} }
    /**
     * Scans projectiles within 22 blocks whose owner is known and not friendly, so ownerless
     * projectiles are never stopped. Only intact branches with growth of at least 8 intercept, and
     * the projectile's box is swept along its motion so that fast shots are caught. Types whose id
     * matches the listed words break the branch outright and keep flying; others deal speed times
     * 8 clamped to 4..24 (speed 1.5 gives 12) and are removed. Each projectile hits at most one
     * branch.
     */
    private static void defend(Channel c) { for(Projectile q:c.level.getEntitiesOfClass(Projectile.class,c.p.getBoundingBox().inflate(22))){ if(q.getOwner()==null||CloverBlackCrescentHandler.friendly(c.p,q.getOwner()))continue; boolean intercepted=false; for(int i=0;i<BRANCHES&&!intercepted;i++){ if(c.regrow[i]!=0||c.growth[i]<8)continue; for(Vec3[]s:segments(c,i)) if(intersects(q.getBoundingBox().expandTowards(q.getDeltaMovement()).inflate(width(c.output)),s[0],s[1])) { boolean anti=q.getType().toString().matches(".*(demon|black_slash|lightless|anti_magic).*"); hurtBranch(c,i,anti?10000:(float)Math.clamp(q.getDeltaMovement().length()*8,4,24)); if(!anti)q.discard(); intercepted=true; break; } } } }
    /**
     * Needs at least 90% attack charge and casts a 4-block ray from the eye that stops at blocks.
     * It picks the closest hit on any intact segment of a non-friendly channel in the same level.
     * That branch takes the attacker's attack damage, at least 1, and the attack timer resets only
     * on a hit.
     */
    public static boolean strike(ServerPlayer p) { if(!p.isAlive()||p.isSpectator()||p.getAttackStrengthScale(.5F)<.9F||CloverBlackHoleServerHandler.isFrozen(p)||CloverDarkBindingServerHandler.isBound(p))return false; Vec3 from=p.getEyePosition(),to=from.add(p.getLookAngle().scale(4)); to=p.serverLevel().clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).getLocation(); Channel selected=null;int branch=-1;double nearest=Double.MAX_VALUE; for(Channel c:ACTIVE.values())if(c.level==p.level()&&!CloverBlackCrescentHandler.friendly(c.p,p))for(int i=0;i<BRANCHES;i++)if(c.regrow[i]==0)for(Vec3[]s:segments(c,i)){Optional<Vec3>hit=new AABB(s[0],s[1]).inflate(width(c.output)+.1).clip(from,to);if(hit.isPresent()&&hit.get().distanceToSqr(from)<nearest){nearest=hit.get().distanceToSqr(from);selected=c;branch=i;}} if(selected==null)return false; hurtBranch(selected,branch,(float)Math.max(1,p.getAttributeValue(Attributes.ATTACK_DAMAGE))); p.resetAttackStrengthTicker(); return true; }
    /**
     * Bit i is set while branch i regrows; for example, branches 0 and 3 broken give 9.
     */
    public static int broken(ServerPlayer p) { Channel c=ACTIVE.get(p.getUUID());if(c==null)return 0;int mask=0;for(int i=0;i<BRANCHES;i++)if(c.regrow[i]>0)mask|=1<<i;return mask; }
    public static List<Vec3> points(ServerPlayer p) { Channel c=ACTIVE.get(p.getUUID());return c==null?List.of():c.points; }
    /**
     * Goes to the owner and to players in the same level within 160 blocks (25600 is 160 squared).
     */
    private static void send(Channel c,int age){CloverFangsPayload packet=new CloverFangsPayload(c.p.getUUID(),age,c.output,broken(c.p),c.points);for(ServerPlayer p:c.level.players())if(p==c.p||p.distanceToSqr(c.p)<25600)PacketDistributor.sendToPlayer(p,packet);} 
    /**
     * Runs at the start of the server tick, so projectiles are checked against the previous tick's
     * geometry before this tick's movement.
     */
    @SubscribeEvent public static void beforeProjectiles(ServerTickEvent.Pre e){for(Channel c:List.copyOf(ACTIVE.values()))if(c.p.isAlive()&&c.p.level()==c.level)defend(c);} 
    /**
     * Iterating a copy avoids concurrent modification when tickPlayer stops a channel.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e){for(Channel c:List.copyOf(ACTIVE.values()))tickPlayer(c.p);} 
    /**
     * Logging out, dying and changing dimension each end the channel and apply the cooldown.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity()instanceof ServerPlayer p)stop(p);} 
    @SubscribeEvent public static void death(LivingDeathEvent e){if(e.getEntity()instanceof ServerPlayer p)stop(p);} 
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity()instanceof ServerPlayer p)stop(p);} 
    /**
     * Ends every channel, so each owner's cooldown is written during shutdown.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e){for(Channel c:List.copyOf(ACTIVE.values()))stop(c.p);} 
    /**
     * input is the last keep-alive tick and age counts ticks since start. Each branch starts with
     * 20 hp, a regrow value above 0 marks it broken, and growth counts ticks since it last grew
     * back. nextHit maps a target UUID to the age at which it can be hit again.
     */
    private static final class Channel{final ServerPlayer p;final ServerLevel level;long input;int age;float output=1;final float[] hp=new float[BRANCHES];final int[] regrow=new int[BRANCHES];final int[] growth=new int[BRANCHES];final Map<UUID,Integer> nextHit=new HashMap<>();List<Vec3> points=List.of();Channel(ServerPlayer p){this.p=p;level=p.serverLevel();input=level.getGameTime();Arrays.fill(hp,20);}}
}
