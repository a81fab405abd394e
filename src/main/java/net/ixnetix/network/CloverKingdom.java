/*
 * Keeps barrier walls that living entities raise. The server map holds the walls that count, one
 * per owner and kind, and the client map mirrors them from payloads. The cast methods build a
 * payload, wrap it in a Wall with a per-section health capacity and install it; installing ends
 * any earlier wall under the same key and broadcasts the new one. Each server tick drops walls
 * whose owner is gone, whose time is up or whose upkeep is unpaid, repairs damaged sections with
 * mana, and resyncs when needed. Segment hits pass through nearestHit into damageSection, and
 * collisions adds shapes for intact sections.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registering on the event bus is what lets the static tick and unload handlers below run.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverKingdom {
    /**
     * Lifetime in ticks: plain walls and sanctuaries get LIFE, enclosures twice as long, and
     * sustained walls never expire by age.
     */
    public static final int LIFE = 300;
    /**
     * Both rates are fractions of the owner's max mana, charged once per 20 ticks by payUpkeep and
     * only from players.
     */
    public static final double SANCTUARY_MANA_PER_SECOND = 0.02;
    public static final double KINGDOM_MANA_PER_SECOND = 0.03;
    /**
     * State of a damaged section: its current health, the tick when its next repair step is due,
     * and the last contact point, where restore effects play.
     */
    private record Injury(float health,long repairAt,Vec3 contact){}
    /**
     * Ticks from a hit until repair may start, then ticks between steps or between retries after a
     * failed payment.
     */
    private static final int REPAIR_DELAY=40,REPAIR_INTERVAL=6;

    /**
     * Box in wall-local units: x is the offset along the wall, bottom and top are heights, width
     * runs along the wall and depth across it; kind tags the style, 0 to 4 in PLAN.
     */
    public record Stone(double x,double bottom,double top,double width,double depth,int kind){}
    private static final List<Stone> PLAN=plan();
    // Nine bays along the wall; the centre and both ends are taller towers with a crown.
    private static List<Stone> plan(){
        ArrayList<Stone> out=new ArrayList<>();
        // Bays sit 2.25 apart but are 2.3 wide, so they overlap slightly. Example: i=0 gives x=0
        // and top 8.6, i=4 gives x=9 and top 7.8, and i=2 gives x=4.5 and top 5.7.
        for(int i=-4;i<=4;i++){double x=i*2.25;boolean gate=i==0||Math.abs(i)==4;double top=i==0?8.6:gate?7.8:5.7;
        // Plinth from 0 to 1.05, deeper on towers.
        out.add(new Stone(x,0,1.05,2.3,gate?3.4:2.1,0));
        // The body starts at .85 and ends .42 below top, so it overlaps both the plinth and the
        // cap band and leaves no gaps.
        out.add(new Stone(x,.85,top-.42,2.28,gate?2.8:1.15,gate?2:1));
        out.add(new Stone(x,top-.55,top,2.3,gate?3.2:1.6,3));
        // Towers get a two-step crown (a ledge, then a narrow spire), while other bays get one
        // small block.
        if(gate){out.add(new Stone(x,top,top+.56,1.75,2.45,0));out.add(new Stone(x,top+.56,top+1.72,.87,1.15,4));}
        else out.add(new Stone(x,top,top+.72,1,1.2,2));}return List.copyOf(out);}
    public static List<Stone> planStones(){return PLAN;}

    private record Contact(int section,Vec3 point){}
    /**
     * Maps a stone back to its integrity slot 0 to 8: x=-9 gives 4-4=0 and x=6.75 gives 4+3=7, so
     * every stone in one bay shares that bay's health.
     */
    public static int bay(Stone stone){return 4+(int)Math.round(stone.x/2.25);}
    /**
     * One barrier in one of three shapes: a sanctuary (curved shell or flat screen made of pattern
     * panels), an enclosure (non-sanctuary with tier above 0, 8 faces) or a plain wall (9 bays).
     * On the client, info is replaced by each update.
     */
    public static final class Wall {
        public CloverVoodooKingdomPayload info; public final Level level;
        /**
         * h is the full health of each section; client copies pass 0 because only the server
         * applies damage. Integrity starts at 15 for every section and is then overwritten from
         * the packet.
         */
        private Wall(Level l,CloverVoodooKingdomPayload i,float h){level=l;info=i;impactPoint=i.impactPoint();fortressFaces=enclosure()?CloverFortressShape.collisionFaces(i.base(),half()):List.of();pattern=i.sanctuary()?CloverSanctuaryPattern.get(i.plane(),i.tier()):null;capacity=h;integrity=new byte[pattern!=null?pattern.panels.size():enclosure()?8:9];Arrays.fill(integrity,(byte)15);receiveHealth(i);lastImpact=i.impact();}
        public int life(){return info.sustained()?Integer.MAX_VALUE:enclosure()?2*LIFE:LIFE;}
        /**
         * Needs a sanctuary pattern. Once the shell has fully formed and nothing is open, the
         * panel lookup is skipped; otherwise the panel under the point must exist and be intact.
         */
        boolean coversShell(Vec3 local,double age){if(age>=pattern.formed&&openSections==0)return true;int panel=pattern.shellPanel(local,age);return panel>=0&&intact(panel);}
        // Smoothstep rise that starts later for stones further from the centre and sinks back over the last 8 ticks.
        public double rise(Stone s,double t){double d=t-info.start();double a=Math.clamp((d-Math.abs(s.x)*.36)/10,0,1),flow=a*a*(3-2*a);return flow*Math.clamp((life()-d)/8,0,1);}
        public int health(int section){return integrity[section];}
        /**
         * Dome radius grows 3 per tier: tier 0 gives 12 and tier 4 gives 24.
         */
        public int radius(){return 12+3*info.tier();}
        /**
         * For enclosures the tier is the half side of the box, so enclose's half argument sets the
         * size.
         */
        public double half(){return info.tier();}
        /**
         * Enclosure faces neither block hits nor collide until 16 ticks after the start.
         */
        public boolean sealed(double t){return t-info.start()>=16;}
        public boolean intact(int k){return integrity[k]>0;}
        public boolean enclosure(){return !info.sanctuary()&&info.tier()>0;}
        private Vec3 faceHit(int face,Vec3 from,Vec3 to){return CloverFortressShape.hit(face,info.base(),half(),from,to);}
        /**
         * Computed once in the constructor, empty for non-enclosures, and indexed by face 0 to 7
         * by collisions.
         */
        private final List<CloverFortressShape.Panel> fortressFaces;
        /**
         * Age is capped at the pattern's formed time, so once the screen has formed the strips are
         * rebuilt only when panelTick is reset to Long.MIN_VALUE after a section opens or closes.
         */
        private List<CloverHexScreen.Strip> screenPanels(){long age=Math.min(level.getGameTime()-info.start(),(long)Math.ceil(pattern.formed));if(age!=panelTick){screenPanels=CloverHexScreen.bounds(info,pattern,age,this);panelTick=age;}return screenPanels;}
        private List<CloverHexScreen.Strip> screenPanels=List.of();private long panelTick=Long.MIN_VALUE;
        /**
         * A dome sanctuary clips the curved shell and maps the point to a panel, and a point
         * outside every panel counts as a miss. A flat screen tests each strip box, uses from
         * itself when it lies inside, and keeps the contact nearest to from.
         */
        private Contact shellHit(Vec3 from,Vec3 to){long age=level.getGameTime()-info.start();if(!info.plane()){Vec3 point=CloverSanctuaryShell.hit(info.base(),from,to,radius(),this,age);if(point==null)return null;int panel=pattern.shellPanel(point.subtract(info.base()),age);return panel<0?null:new Contact(panel,point);}Contact best=null;for(CloverHexScreen.Strip strip:screenPanels()){AABB bounds=strip.box();var contact=bounds.contains(from)?from:bounds.clip(from,to).orElse(null);if(contact!=null&&(best==null||from.distanceToSqr(contact)<from.distanceToSqr(best.point)))best=new Contact(strip.panel(),contact);}return best;}
        /**
         * openSections counts sections at zero health. dirty asks for a resend on the next tick.
         * lastSync is the client tick of the last packet. nextUpkeep is the server tick when
         * upkeep is next charged.
         */
        private final float capacity;private final Map<Integer,Injury>injuries=new LinkedHashMap<>();private final byte[]integrity;private int openSections;private final CloverSanctuaryPattern pattern;private boolean dirty;private Vec3 impactPoint;private long lastImpact,lastSync,nextUpkeep;
        // An empty array means every section is whole; a length mismatch belongs to another wall shape and is ignored.
        private void receiveHealth(CloverVoodooKingdomPayload packet){byte[]source=packet.integrity();if(source.length!=0&&source.length!=integrity.length)return;int open=0;for(int slot=0;slot<integrity.length;slot++){byte health=source.length==0?(byte)15:source[slot];if(health==0!=(integrity[slot]==0))panelTick=Long.MIN_VALUE;integrity[slot]=health;if(health==0)open++;}openSections=open;}
        /**
         * The sanctuary flag in the key lets one owner hold a sanctuary and a kingdom wall at the
         * same time.
         */
        private BarrierKey key(){return new BarrierKey(info.owner(),info.sanctuary());}
        /**
         * Scales the stone by info.scale and lifts its heights by rise, so at rise 0 the box is
         * flat at base y and callers skip it. Example: x=2.25, width 2.3, scale 1, base x 0,
         * alongX gives x 1.1 to 3.4. Without alongX the wall runs along z with x mirrored.
         */
        public AABB bounds(Stone s,double t){double rise=rise(s,t),sx=info.scale();Vec3 p=info.base();double x=s.x*sx,w=s.width*.5*sx,d=s.depth*.5*sx,y0=p.y+s.bottom*rise*sx,y1=p.y+s.top*rise*sx;return info.alongX()?new AABB(p.x+x-w,y0,p.z-d,p.x+x+w,y1,p.z+d):new AABB(p.x-d,y0,p.z-x-w,p.x+d,y1,p.z-x+w);}
        /**
         * Cheap broad test done before exact hits. The plain-wall box reaches 11*scale each way
         * and upward, enough for the end bays (9+1.15) and the tallest crown (8.6+1.72).
         */
        boolean near(AABB box){Vec3 p=info.base();if(enclosure())return box.intersects(new AABB(p,p).inflate(half()+.12));if(info.plane()){double width=CloverHexScreen.width(info.tier()),height=CloverHexScreen.height(info.tier());return box.intersects(new AABB(p,p).inflate(info.alongX()?width:.13,height+.01,info.alongX()?.13:width));}return info.sanctuary()?box.intersects(new AABB(p,p).inflate(radius()+1)):box.intersects(p.x-11*info.scale(),p.y-.01,p.z-11*info.scale(),p.x+11*info.scale(),p.y+11*info.scale(),p.z+11*info.scale());}
        /**
         * Goes to players within 128 blocks. Integrity is sent only while some injury is pending;
         * an empty array tells receivers that every section is whole.
         */
        void send(boolean ended){Vec3 p=info.base();PacketDistributor.sendToPlayersNear((ServerLevel)level,null,p.x,p.y,p.z,128,new CloverVoodooKingdomPayload(info.owner(),p,info.alongX(),info.start(),lastImpact,ended,info.sanctuary(),info.tier(),info.plane(),injuries.isEmpty()?new byte[0]:integrity.clone(),impactPoint,info.scale(),info.sustained()));}
    }

    /**
     * enclosureFace holds the section index for every wall type: an enclosure face, a sanctuary
     * panel or a wall bay.
     */
    private record WallHit(Wall wall,int enclosureFace,Vec3 point){}
    /**
     * collisions picks the map from the level's client flag; damage, repair and upkeep touch only
     * SERVER.
     */
    private static final Map<BarrierKey,Wall> SERVER=new HashMap<>(),CLIENT=new HashMap<>();
    public static Collection<Wall> visible(){return Collections.unmodifiableCollection(CLIENT.values());}
    private record BarrierKey(UUID owner,boolean sanctuary){}
    /**
     * The server resends at least every 20 ticks, so more than 45 silent ticks means the wall has
     * gone; walls from other levels or past their lifetime are dropped too.
     */
    public static void expireVisuals(Level l){CLIENT.values().removeIf(w->w.level!=l||l.getGameTime()-w.lastSync>45||!w.info.sustained()&&l.getGameTime()-w.info.start()>=w.life());}
    /**
     * A different level, start tick, tier or plane means a new wall, so it is rebuilt; otherwise
     * info and health update in place so cached strips survive.
     */
    public static void receive(Level l,CloverVoodooKingdomPayload p){BarrierKey key=new BarrierKey(p.owner(),p.sanctuary());if(p.ended()){CLIENT.remove(key);return;}Wall old=CLIENT.get(key);if(old==null||old.level!=l||old.info.start()!=p.start()||p.tier()!=old.info.tier()||p.plane()!=old.info.plane()){old=new Wall(l,p,0);CLIENT.put(key,old);}else{old.info=p;old.receiveHealth(p);}old.lastSync=l.getGameTime();}
    public static void cast(ServerPlayer p){cast(p,1);}
    /**
     * Aims along the caster's cardinal facing, not the look vector: up to 6 blocks ahead, backed
     * off .4 from any block, then dropped onto ground up to 10 below and sunk .25; with no ground
     * it uses the caster's feet height.
     */
    public static void cast(LivingEntity p,double intensity){ServerLevel l=(ServerLevel)p.level();Vec3 f=Vec3.atLowerCornerOf(p.getDirection().getNormal()),eye=p.getEyePosition(),forward=eye.add(f.scale(6));BlockHitResult hit=l.clip(new ClipContext(eye,forward,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));Vec3 at=hit.getType()==HitResult.Type.MISS?forward:hit.getLocation().subtract(f.scale(.4));BlockHitResult ground=l.clip(new ClipContext(at,at.add(0,-10,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));Vec3 base=new Vec3(at.x,ground.getType()==HitResult.Type.MISS?p.getY()-.25:ground.getLocation().y-.25,at.z);
        // Facing north or south sets alongX, so the wall runs across the facing. lastImpact -1000
        // means no recent hit. Section capacity is 60 times mastery times charged strength.
        var packet=new CloverVoodooKingdomPayload(p.getUUID(),base,f.z!=0,l.getGameTime(),-1000,false,false,0,false,new byte[0],Vec3.ZERO,chargedStrength(intensity),p instanceof ServerPlayer);install(new Wall(l,packet,60*CloverBarrierCaster.mastery(p,"Voodoo Kingdom")*chargedStrength(intensity)));}
    public static void castSanctuary(ServerPlayer p,boolean plane,int charge){castSanctuary(p,plane,charge,1);}
    /**
     * Square root of intensity clamped to 1..4, so the result lies between 1 and 2; intensity 2.25
     * gives 1.5.
     */
    static float chargedStrength(double intensity){return(float)Math.sqrt(Math.clamp(intensity,1,4));}
    /**
     * A screen sits .18 in front of the first block within 4 blocks, or 4 blocks out if none. Tier
     * is charge/10 clamped to 0..4, so charge 27 gives tier 2. A dome uses the caster's position.
     */
    public static void castSanctuary(LivingEntity p,boolean plane,int charge,double intensity){ServerLevel l=(ServerLevel)p.level();Vec3 f=Vec3.atLowerCornerOf(p.getDirection().getNormal()),base=p.position();if(plane){Vec3 eye=p.getEyePosition();BlockHitResult hit=l.clip(new ClipContext(eye,eye.add(f.scale(4)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));base=hit.getLocation().subtract(f.scale(.18));}int tier=Math.clamp(charge/10,0,4);var packet=new CloverVoodooKingdomPayload(p.getUUID(),base,!plane||f.z!=0,l.getGameTime(),-1000,false,true,tier,plane,new byte[0],Vec3.ZERO,1f,p instanceof ServerPlayer);install(new Wall(l,packet,40*CloverBarrierCaster.mastery(p,"Voodoo Shangrila")*chargedStrength(intensity)));}
    public static void enclose(LivingEntity p,Vec3 c,int half){enclose(p,c,half,1);}
    /**
     * half becomes the tier, so a half of 0 gives a plain wall rather than an enclosure. A
     * Jester's sections get 76 base health instead of 100.
     */
    public static void enclose(LivingEntity p,Vec3 c,int half,double intensity){var packet=new CloverVoodooKingdomPayload(p.getUUID(),c,true,p.level().getGameTime(),-1000,false,false,half,false,new byte[0],c,1f,p instanceof ServerPlayer);float strength=p instanceof JesterGarandrosEntity?76f:100f;install(new Wall(p.level(),packet,strength*CloverBarrierCaster.mastery(p,"Voodoo Kingdom")*chargedStrength(intensity)));}
    public static boolean ownsWall(LivingEntity p,boolean sanctuary){Wall w=SERVER.get(new BarrierKey(p.getUUID(),sanctuary));return w!=null&&w.level==p.level();}
    public static boolean playerWallSpell(int domain,int ability){return"barrier".equals(CloverMagicData.magicId(domain))&&(ability==0||ability==2);}
    /**
     * Client-side counterpart of ownsWall that also needs a packet within the last 45 ticks.
     */
    public static boolean visibleWall(LivingEntity p,boolean sanctuary){Wall w=CLIENT.get(new BarrierKey(p.getUUID(),sanctuary));return w!=null&&w.level==p.level()&&w.level.getGameTime()-w.lastSync<=45;}
    /**
     * Removing before sending ensures the next tick does not end the wall a second time.
     */
    static boolean dismiss(ServerPlayer p,boolean sanctuary){if(!ownsWall(p,sanctuary))return false;SERVER.remove(new BarrierKey(p.getUUID(),sanctuary)).send(true);return true;}
    public static void dismissWalls(JesterGarandrosEntity jester){
        for(boolean sanctuary:new boolean[]{true,false}){
            Wall wall=SERVER.remove(new BarrierKey(jester.getUUID(),sanctuary));
            if(wall!=null)wall.send(true);
        }
    }
    /**
     * Any wall counts, the caster's own included.
     */
    public static boolean obstructs(ServerLevel l,Vec3 from,Vec3 to){return nearestHit(l,from,to,w->true)!=null;}
    /**
     * Only Jester-owned walls not owned by the cutter are eligible, and damage equal to capacity
     * breaks the hit section in one blow.
     */
    public static void cutJesterWall(ServerLevel l,UUID cutter,Vec3 from,Vec3 to){WallHit h=nearestHit(l,from,to,w->!w.info.owner().equals(cutter)&&l.getEntity(w.info.owner()) instanceof JesterGarandrosEntity);if(h!=null)damageSection(h.wall,h.enclosureFace,h.point,h.wall.capacity,l);}
    /**
     * Players need sword powers unlocked; other attackers need the anti_magic slash attribute.
     */
    static boolean antiMagicStrike(LivingEntity attacker){return CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(attacker.getMainHandItem())&&(attacker instanceof ServerPlayer p?CloverAntiMagicSwordThrowHandler.canUseSwordPowers(p):"anti_magic".equals(CloverSlashAdaptation.attribute(attacker)));}
    public static boolean cutWall(ServerLevel l,UUID cutter,Vec3 from,Vec3 to){WallHit hit=nearestHit(l,from,to,w->!w.info.owner().equals(cutter));if(hit==null)return false;damageSection(hit.wall,hit.enclosureFace,hit.point,hit.wall.capacity,l);return true;}
    /**
     * Searches every wall in the level and keeps the hit with the smallest squared distance from
     * from. Enclosures count only once sealed and only on intact faces. Broken bays and flat
     * stones of plain walls are skipped, and a segment starting inside a stone hits at from.
     */
    private static WallHit nearestHit(ServerLevel l,Vec3 from,Vec3 to,Predicate<Wall>eligible){if(SERVER.isEmpty())return null;int face=-1;Wall found=null;Vec3 hit=null;double best=Double.POSITIVE_INFINITY;AABB path=new AABB(from,to).inflate(.01);for(Wall w:SERVER.values()){if(w.level!=l||!w.near(path)||!eligible.test(w))continue;if(w.enclosure()){if(w.sealed(l.getGameTime()))for(int index=0;index<8;index++)if(w.intact(index)){var p=w.faceHit(index,from,to);if(p!=null&&from.distanceToSqr(p)<best){best=from.distanceToSqr(p);hit=p;found=w;face=index;}}}else if(w.info.sanctuary()){var p=w.shellHit(from,to);if(p!=null&&from.distanceToSqr(p.point)<best){best=from.distanceToSqr(p.point);hit=p.point;found=w;face=p.section;}}else for(Stone s:PLAN){if(!w.intact(bay(s)))continue;AABB box=w.bounds(s,l.getGameTime());if(box.getYsize()<.01)continue;var p=box.contains(from)?Optional.of(from):box.clip(from,to);if(p.isPresent()&&from.distanceToSqr(p.get())<best){best=from.distanceToSqr(p.get());hit=p.get();found=w;face=bay(s);}}}
    return found==null?null:new WallHit(found,face,hit);}
    /**
     * Rejects NaN, infinite or non-positive damage. A player owner earns defence XP capped at one
     * section's capacity.
     */
    public static boolean intercept(ServerLevel l,Vec3 from,Vec3 to,float damage){if(!Float.isFinite(damage)||damage<=0)return false;WallHit h=nearestHit(l,from,to,w->true);if(h==null)return false;var wizard=l.getEntity(h.wall.info.owner());if(wizard instanceof ServerPlayer p)CloverSpellProgressionData.addDefenseXp(p,h.wall.info.sanctuary()?"Voodoo Shangrila":"Voodoo Kingdom",Math.min(h.wall.capacity,damage));
        damageSection(h.wall,h.enclosureFace,h.point,damage,l);return true;}
    /**
     * A first hit starts from full capacity, and every hit pushes repair back by REPAIR_DELAY.
     * While injured, integrity stays at 14 or less so 15 means whole: capacity 60 and damage 20
     * leave 40, giving ceil(10)=10.
     */
    private static void damageSection(Wall w,int sectionId,Vec3 hit,float damage,ServerLevel l){Injury s=w.injuries.get(sectionId);float current=s==null?w.capacity:s.health,remaining=Math.max(0,current-damage);long now=l.getGameTime();w.injuries.put(sectionId,new Injury(remaining,now+REPAIR_DELAY,hit));w.integrity[sectionId]=(byte)(int)Math.min(14,Math.ceil(15*remaining/w.capacity));
        var wizard=l.getEntity(w.info.owner());if(wizard instanceof JesterGarandrosEntity j){j.barrierBlocked();if(remaining==0)j.barrierBroken();}
        // A broken section no longer blocks, so screen strips are rebuilt.
        if(remaining==0){w.openSections++;w.panelTick=Long.MIN_VALUE;l.playSound(null,BlockPos.containing(hit),SoundEvents.AMETHYST_BLOCK_BREAK,SoundSource.PLAYERS,1.3f,.72f);}
        l.sendParticles(ParticleTypes.END_ROD,hit.x,hit.y,hit.z,remaining==0?12:3,.18,.18,.18,.04);
        // dirty makes the next tick broadcast the new integrity and impact point.
        w.lastImpact=now;w.impactPoint=hit;w.dirty=true;}
    // Each due section regains up to a quarter of capacity per step, paid in mana; unpaid steps are retried later.
    private static void repair(Wall w,LivingEntity owner,long now){for(var it=w.injuries.entrySet().iterator();it.hasNext();){var entry=it.next();var s=entry.getValue();if(now<s.repairAt)continue;float restored=Math.min(w.capacity-s.health,w.capacity*.25f);int mana=Math.max(1,(int)Math.ceil(restored*.5f));
            // Players pay through the mana handler, and a Jester pays only when not restrained;
            // any other owner never pays, so its sections stay damaged.
            boolean paid=owner instanceof ServerPlayer p?CloverMagicServerHandler.trySpendMana(p,mana,"Barrier repair",false):owner instanceof JesterGarandrosEntity j&&!CloverRestraintGate.blocked(j)&&j.spendRepairMana(mana);
            if(!paid){entry.setValue(new Injury(s.health,now+REPAIR_INTERVAL,s.contact));continue;}
            // Restoring a broken section lowers openSections and rebuilds strips. Reaching
            // capacity drops the injury and sets integrity to 15; otherwise the next step is due
            // after REPAIR_INTERVAL.
            int sectionId=entry.getKey();float health=Math.min(w.capacity,s.health+restored);boolean broken=s.health==0;if(broken){w.openSections--;w.panelTick=Long.MIN_VALUE;Vec3 contact=s.contact;((ServerLevel)w.level).sendParticles(ParticleTypes.END_ROD,contact.x,contact.y,contact.z,6,.25,.28,.25,.015);w.level.playSound(null,BlockPos.containing(contact),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,.7f,1.45f);}if(health>=w.capacity){it.remove();w.integrity[sectionId]=15;}else{entry.setValue(new Injury(health,now+REPAIR_INTERVAL,s.contact));w.integrity[sectionId]=(byte)(int)Math.min(14,Math.ceil(15*health/w.capacity));}
            w.dirty=true;}}
    /**
     * Needs a live, non-spectator attacker with at least 85% attack charge who is not restrained,
     * frozen or bound. Checks the segment from the eye to the picked point. Anti-magic deals full
     * capacity, otherwise attack damage. The attack charge resets only when a wall is hit.
     */
    static boolean strikeWall(ServerPlayer attacker){if(!attacker.isAlive()||attacker.isSpectator()||attacker.getAttackStrengthScale(.5f)<.85f||CloverRestraintGate.blocked(attacker)||CloverBlackHoleServerHandler.isFrozen(attacker)||CloverDarkBindingServerHandler.isBound(attacker))return false;Vec3 from=attacker.getEyePosition(),to=attacker.pick(attacker.entityInteractionRange(),1,false).getLocation();WallHit hit=nearestHit(attacker.serverLevel(),from,to,w->true);if(hit==null)return false;float damage=antiMagicStrike(attacker)?hit.wall.capacity:(float)attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);if(damage<=0)return false;attacker.resetAttackStrengthTicker();damageSection(hit.wall,hit.enclosureFace,hit.point,damage,attacker.serverLevel());return true;}
    static boolean present(){return!SERVER.isEmpty();}
    /**
     * The list is copied only when the first shape is added, so callers get base back untouched
     * when no wall touches the area. Enclosures add precomputed face strips, screens add cached
     * strips, domes add shell squares and plain walls add stone boxes at their current rise.
     */
    public static List<VoxelShape> collisions(Level l,AABB area,List<VoxelShape> base){Map<BarrierKey,Wall> map=l.isClientSide()?CLIENT:SERVER;if(map.isEmpty())return base;List<VoxelShape> out=base;for(Wall w:map.values())if(w.level==l&&w.near(area)){if(w.enclosure()){if(w.sealed(l.getGameTime()))for(int k=0;k<8;k++)if(w.intact(k)){var p=w.fortressFaces.get(k);if(p.bounds().intersects(area)){for(AABB strip:p.strips()){if(strip.intersects(area)){if(out==base)out=new java.util.ArrayList<>(base);out.add(Shapes.create(strip));}}}}}else if(w.info.sanctuary()){if(w.info.plane()){for(var strip:w.screenPanels())if(strip.box().intersects(area)){if(out==base)out=new java.util.ArrayList<>(base);out.add(strip.shape());}}else{var squares=CloverSanctuaryShell.collisions(w.info.base(),area,w.radius(),w,l.getGameTime()-w.info.start());if(!squares.isEmpty()){if(out==base)out=new java.util.ArrayList<>(base);out.addAll(squares);}}}else for(Stone s:PLAN){if(!w.intact(bay(s)))continue;AABB box=w.bounds(s,l.getGameTime());if(box.getYsize()<.01||!box.intersects(area))continue;if(out==base)out=new java.util.ArrayList<>(base);out.add(Shapes.create(box));}}return out;}
    /**
     * Checks server walls only, so it matters only on the server.
     */
    static boolean crossesSanctuary(Level l,Vec3 a,Vec3 b){for(Wall w:SERVER.values())if(w.level==l&&w.info.sanctuary()&&w.shellHit(a,b)!=null)return true;return false;}
    /**
     * First upkeep falls 20 ticks after the start. The replaced wall's end packet goes out before
     * the new wall's packet.
     */
    private static void install(Wall w){w.nextUpkeep=w.info.start()+20;Wall old=SERVER.put(w.key(),w);if(old!=null)old.send(true);w.send(false);w.level.playSound(null,BlockPos.containing(w.info.base()),SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,1.1f,.62f);} 
    /**
     * Non-players and calls before the due tick pass free. A player pays a share of max mana per
     * 20 ticks, and a failed payment ends the wall in tick.
     */
    private static boolean payUpkeep(Wall w,LivingEntity p,long now){if(!(p instanceof ServerPlayer player)||now<w.nextUpkeep)return true;w.nextUpkeep=now+20;boolean sanctuary=w.info.sanctuary();return CloverMagicServerHandler.trySpendManaDrain(player,CloverProgressionData.maxMana(player)*(sanctuary?SANCTUARY_MANA_PER_SECOND:KINGDOM_MANA_PER_SECOND),sanctuary?"Voodoo Shangrila":"Voodoo Kingdom");}
    /**
     * Ends walls whose owner is gone or not present, whose time ran out or whose upkeep failed.
     * Sanctuaries chime at ages 9 and 19. Repair runs each tick, and a resend happens when dirty
     * or every 20 ticks.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e){Iterator<Wall> it=SERVER.values().iterator();while(it.hasNext()){Wall w=it.next();long age=w.level.getGameTime()-w.info.start();ServerLevel level=(ServerLevel)w.level;Entity live=level.getEntity(w.info.owner());if(!(live instanceof LivingEntity p)||!CloverBarrierCaster.present(p,level)||!w.info.sustained()&&age>=w.life()||!payUpkeep(w,p,w.level.getGameTime())){it.remove();w.send(true);continue;}if(w.info.sanctuary()&&(age==9||age==19)){Vec3 seed=w.info.base().add(w.pattern.seed.center());w.level.playSound(null,BlockPos.containing(seed),age==9?SoundEvents.AMETHYST_BLOCK_RESONATE:SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,1.1f,age==9?.78f:1.4f);}repair(w,p,w.level.getGameTime());if(w.dirty||age%20==0){w.send(false);w.dirty=false;}}}
    /**
     * Removes walls of the unloading level from whichever map that level's side uses, so no wall
     * outlives its level.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload e){if(e.getLevel() instanceof Level l)(l.isClientSide()?CLIENT:SERVER).values().removeIf(w->w.level==l);}
}
