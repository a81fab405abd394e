/*
 * Runs a spell on the server that fires 21 quills in a fan from the caster's eyes. A player first
 * gets a windup, which is a timed charge broadcast to the player and anyone tracking them. cast
 * then checks the player and calls release, which builds a Burst. Each server tick moves every
 * live quill against blocks, entities, interaction hooks, gate transport and shields. It damages
 * each entity at most once per burst and re-sends a snapshot to nearby players. All state lives in
 * the static WINDUPS and ACTIVE maps, which the event handlers prune on logout, dimension change
 * and server stop.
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

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDemonPorcupinesStingers {
    /**
     * SPELL is the spell index that matches accepts. COUNT is the number of quills per burst,
     * indexed 0 to 20 by the ring layout below.
     */
    public static final int SPELL = 2, COUNT = 21;
    /**
     * Base damage per quill, multiplied by the cast power, so a power of 1.5 gives 33.
     */
    public static final float DAMAGE = 22;
    /**
     * Blocks each quill may travel. The last step is shortened so that it lands exactly on this
     * distance.
     */
    public static final double RANGE = 36;
    /**
     * Keyed by player UUID, and windup replaces any earlier entry, so each player has at most one
     * charge.
     */
    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();
    /**
     * Keyed by burst id. tick and the event handlers iterate over copies because end removes
     * entries from this map.
     */
    private static final Map<UUID, Burst> ACTIVE = new HashMap<>();

    /**
     * until is the game time at which the charge ends; tick drops the windup once the game time
     * passes until + 2.
     */
    private record Windup(ServerPlayer player, ServerLevel level, long until) {}

    /**
     * Mutable per-quill state. The redirect callback in tick rewrites owner, direction, damage,
     * speed and position. The quill spawns 2.4 blocks ahead of start, but its first tick sweeps
     * from start, so that gap is still checked for hits.
     */
    private static final class Quill {
        final CloverSpellBudget budget = CloverSpellBudget.current(); final UUID id = CloverSharedCast.spellId(); final Vec3 start;
        LivingEntity owner; Vec3 position, direction; float damage, speed = 1.9F; double travel; int age; boolean alive = true;
        Quill(LivingEntity p, Vec3 at, Vec3 dir, float power) {
            owner = p; start = at; position = at.add(dir.scale(2.4)); direction = dir; damage = DAMAGE * power;
        }
    }

    private static final class Burst {
        final UUID id = CloverSharedCast.spellId(); final LivingEntity caster; final ServerLevel level; final Vec3 origin, direction; final float size;
        final Set<UUID> viewers = new HashSet<>(), hit = new HashSet<>(); final List<Quill> quills = new ArrayList<>(); int age;
        /**
         * Origin sits 0.30 below the eyes. size is the square root of output clamped to 1..2.56,
         * which gives 1..1.6; for example, an output of 2 gives about 1.414. The hit radius used
         * in tick is 0.17 * size.
         */
        Burst(LivingEntity p, float power, float output) {
            caster = p; level = (ServerLevel) p.level(); origin = p.getEyePosition().add(0, -0.30, 0); direction = p.getLookAngle().normalize();
            size = (float) Math.sqrt(Math.clamp(output, 1, 2.56));
            for (int i = 0; i < COUNT; i++) quills.add(new Quill(p, launchPoint(origin, direction, i), launchDirection(direction, i), power));
        }
    }

    /**
     * Requires both the "demon_beast" magic id and spell index 2.
     */
    public static boolean matches(int magic, int spell) { return "demon_beast".equals(CloverMagicData.magicId(magic)) && spell == SPELL; }
    public static int activeCount() { return ACTIVE.size(); }
    /**
     * Counts only live quills, summed across all bursts.
     */
    public static int quillCount() { return ACTIVE.values().stream().mapToInt(b -> (int) b.quills.stream().filter(q -> q.alive).count()).sum(); }

    /**
     * Computes up × forward, a horizontal vector perpendicular to forward. When looking straight
     * up or down this is near zero, so it falls back to +X.
     */
    public static Vec3 side(Vec3 forward) { Vec3 v = new Vec3(0, 1, 0).cross(forward); return v.lengthSqr() < 0.001 ? new Vec3(1,0,0) : v.normalize(); }
    // Index 0 flies straight ahead, 1-8 form the inner ring and 9-20 the outer ring.
    private static double angle(int index) { return index <= 8 ? (index - 1) * Math.PI / 4 : (index - 9) * Math.PI / 6; }
    /**
     * Places ring quills on a disc around origin that is perpendicular to forward, with radius
     * 0.35 for the inner ring and 0.65 for the outer ring. For example, index 3 has angle π/2 and
     * lands at origin + up * 0.35.
     */
    public static Vec3 launchPoint(Vec3 origin, Vec3 forward, int index) {
        if (index == 0) return origin;
        double a = angle(index), radius = index <= 8 ? 0.35 : 0.65; Vec3 right = side(forward), up = forward.cross(right);
        return origin.add(right.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
    }
    /**
     * Bends forward toward the quill's ring angle by a spread of 0.28 (inner) or 0.70 (outer). The
     * vertical part is scaled by 0.6 and given an upward bias of 0.04 or 0.17, then the result is
     * normalized. For example, index 9 gives forward + side * 0.70 + up * 0.17.
     */
    public static Vec3 launchDirection(Vec3 forward, int index) {
        if (index == 0) return forward;
        double a = angle(index), spread = index <= 8 ? 0.28 : 0.70; Vec3 right = side(forward), up = forward.cross(right);
        return forward.add(right.scale(Math.cos(a) * spread)).add(up.scale((index <= 8 ? 0.04 : 0.17) + Math.sin(a) * spread * 0.60)).normalize();
    }

    /**
     * Checked at cast time and again on every tick, so dying, disconnecting, being restrained or
     * switching magic cancels windups and ends bursts.
     */
    private static boolean valid(ServerPlayer p, ServerLevel level) { return p.isAlive() && !p.hasDisconnected() && !p.isSpectator() && p.level() == level && !CloverRestraintGate.blocked(p) && matches(CloverMagicServerHandler.getActiveMagicType(p), SPELL); }
    /**
     * Clears any earlier charge first, which sends the cancel packet, then records the end time
     * and broadcasts the new charge.
     */
    public static void windup(ServerPlayer p, int ticks) {
        cancelWindup(p); WINDUPS.put(p.getUUID(), new Windup(p, p.serverLevel(), p.level().getGameTime() + ticks));
        sendCharge(p, ticks);
    }
    /**
     * The player UUID serves as both the id and the caster, with size 1 and no quills. ticks is
     * the charge length, or -1 when cancelling.
     */
    private static void sendCharge(ServerPlayer p, int ticks) { PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new CloverStingersPayload(p.getUUID(), p.getUUID(), p.getEyePosition().add(0, -0.30, 0), p.getLookAngle(), 1, ticks, List.of())); }
    public static void cancelWindup(ServerPlayer p) { if (WINDUPS.remove(p.getUUID()) != null) sendCharge(p, -1); }
    /**
     * The windup is cleared even when the validity check then fails.
     */
    public static void cast(ServerPlayer p, float power, float output) { cancelWindup(p); if (!valid(p, p.serverLevel())) return; release(p, power, output); }
    /**
     * Accepts any LivingEntity and does not run the player validity check. When the caster already
     * has three or more bursts, it ends the first one in the map's iteration order. The sound is
     * played to everyone nearby.
     */
    public static void release(LivingEntity p, float power, float output) {
        List<Burst> previous = ACTIVE.values().stream().filter(burst -> burst.caster == p).toList(); if (previous.size() >= 3) end(previous.getFirst());
        Burst b = new Burst(p, power, output); ACTIVE.put(b.id, b); send(b);
        b.level.playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1, 0.6F);
    }

    /**
     * Snapshot of live quills only, with ticks 0.
     */
    private static CloverStingersPayload packet(Burst b) { return new CloverStingersPayload(b.id, b.caster.getUUID(), b.origin, b.direction, b.size, 0, b.quills.stream().filter(q -> q.alive).map(q -> new CloverStingersPayload.Quill(q.id, q.position, q.direction)).toList()); }
    /**
     * Same header as the snapshot but with an empty quill list; it goes to viewers when a burst
     * ends or leaves their range.
     */
    private static CloverStingersPayload removal(Burst b) { return new CloverStingersPayload(b.id, b.caster.getUUID(), b.origin, b.direction, b.size, 0, List.of()); }
    // Players within 128 blocks of the origin or any quill get the snapshot; earlier viewers out of range get a removal.
    private static void send(Burst b) {
        CloverStingersPayload snapshot = packet(b);
        // The squared range is 16384. viewers records who received a snapshot, so removals go only
        // to those players.
        for (ServerPlayer player : b.level.players()) if (player.distanceToSqr(b.origin) < 128 * 128 || snapshot.quills().stream().anyMatch(q -> player.distanceToSqr(q.point()) < 128 * 128)) { b.viewers.add(player.getUUID()); PacketDistributor.sendToPlayer(player, snapshot); }
        else if (b.viewers.remove(player.getUUID())) PacketDistributor.sendToPlayer(player, removal(b));
    }
    /**
     * Idempotent: only the first call marks the quill dead and forgets its id.
     */
    private static void erase(Quill q) { if (q.alive) { q.alive = false; CloverProjectileInteractions.forget(q.id); } }
    private static void end(Burst b) {
        // Returns early if the burst was already removed, so a second end sends nothing.
        if (ACTIVE.remove(b.id) == null) return; for (Quill q : b.quills) erase(q); CloverStingersPayload removed = removal(b);
        for (ServerPlayer p : b.level.players()) if (b.viewers.contains(p.getUUID())) PacketDistributor.sendToPlayer(p, removed);
    }
    /**
     * Sweeps a sphere of the given radius from from to to against block collision boxes inflated
     * by that radius, and returns the nearest contact point, or to if nothing is hit. If from is
     * already inside a box, the contact is from. Any unloaded or out-of-border block in the swept
     * region returns from, which stops the quill where it is.
     */
    private static Vec3 wall(ServerLevel level, Vec3 from, Vec3 to, double radius) {
        Vec3 hit=to; double distance=from.distanceToSqr(to);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(new Vec3(Math.min(from.x,to.x)-radius,Math.min(from.y,to.y)-radius,Math.min(from.z,to.z)-radius)), BlockPos.containing(new Vec3(Math.max(from.x,to.x)+radius,Math.max(from.y,to.y)+radius,Math.max(from.z,to.z)+radius)))) {
            if (!level.hasChunkAt(pos)||!level.getWorldBorder().isWithinBounds(pos)) return from;
            for (AABB local : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                AABB box=local.move(pos).inflate(radius); Optional<Vec3> at=box.contains(from)?Optional.of(from):box.clip(from,to);
                if (at.isPresent()&&from.distanceToSqr(at.get())<distance) {distance=from.distanceToSqr(at.get());hit=at.get();}
            }
        }
        return hit;
    }
    /**
     * Gathers candidates in the segment's box grown by 0.17 * size + 1 blocks. It excludes the
     * owner, dead entities, spectators, armor stands, friendlies and anything canSpellHit rejects,
     * then returns the candidate whose inflated box is entered first along the segment.
     */
    private static LivingEntity firstTarget(Burst b, Quill q, Vec3 from, Vec3 to) {
        LivingEntity nearest=null; double distance=Double.MAX_VALUE;
        for (LivingEntity target : b.level.getEntitiesOfClass(LivingEntity.class,new AABB(from,to).inflate(0.17*b.size+1), t->t!=q.owner&&t.isAlive()&&!t.isSpectator()&&!(t instanceof ArmorStand)&&!CloverBlackCrescentHandler.friendly(q.owner,t)&&CloverBlackCocoonServerHandler.canSpellHit(t,q.owner.getUUID()))) {
            AABB box=target.getBoundingBox().inflate(0.17*b.size); Optional<Vec3> hit=box.contains(from)?Optional.of(from):box.clip(from,to);
            if (hit.isPresent()&&from.distanceToSqr(hit.get())<distance) {distance=from.distanceToSqr(hit.get());nearest=target;}
        }
        return nearest;
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // The check against the event's server skips entries that belong to a different server
        // instance.
        for (Windup w : List.copyOf(WINDUPS.values())) if (w.player().server == event.getServer() && (!valid(w.player(), w.level()) || w.level().getGameTime() > w.until + 2)) cancelWindup(w.player());
        for (Burst b : List.copyOf(ACTIVE.values())) {
            if (b.level.getServer() != event.getServer()) continue;
            // The burst ends if the caster died, changed level or fails valid, or once it is older
            // than 100 ticks.
            if (!b.caster.isAlive() || b.caster.level() != b.level || (b.caster instanceof ServerPlayer player && !valid(player, b.level)) || ++b.age > 100) { end(b); continue; }
            for (Quill q : b.quills) {
                // A quill expires when its owner is gone, disconnected or on another level, at
                // RANGE, or after 80 ticks.
                if (!q.alive) continue; if (!q.owner.isAlive() || (q.owner instanceof ServerPlayer player && player.hasDisconnected()) || q.owner.level() != b.level || q.travel>=RANGE || ++q.age > 80) { erase(q); continue; }
                // Held quills stay frozen this tick. The step is capped at the remaining range;
                // for example, travel 35 with speed 1.9 steps 1.0 and sets finalStep.
                if (CloverProjectileInteractions.held(q.id)) continue; boolean finalStep=RANGE-q.travel<=q.speed; Vec3 from=q.age==1?q.start:q.position, to=q.position.add(q.direction.scale(Math.min(q.speed,RANGE-q.travel)));
                // blocked means the wall stopped the sweep more than 1e-4 blocks short. Targets
                // are searched only up to wallEnd, so quills cannot hit through blocks.
                Vec3 wallEnd=wall(b.level,from,to,0.17*b.size); boolean blocked=wallEnd.distanceToSqr(to)>1.0E-8; LivingEntity target=firstTarget(b,q,from,wallEnd);
                // destination is where the sweep enters the target's inflated box, or from if the
                // quill already starts inside it.
                Vec3 destination=target==null?wallEnd:target.getBoundingBox().inflate(0.17*b.size).contains(from)?from:target.getBoundingBox().inflate(0.17*b.size).clip(from,wallEnd).orElse(from);
                // When stepLiving returns true it has handled this step. The redirect callback
                // hands the quill to the new owner, scales its damage, caps speed at 5 and
                // restarts it 0.35 blocks along the new direction.
                if (CloverProjectileInteractions.stepLiving(b.level,q.id,q.owner,from,destination,b.size,q.damage,()->erase(q),(owner,dir,power,speed)->{q.owner=owner;q.direction=dir.normalize();q.damage*=power;q.speed=Math.min(5,q.speed*speed);q.position=from.add(q.direction.scale(0.35));},()->{})) continue;
                // A gate has moved the quill when the result is more than 0.1 blocks from
                // destination. It is erased if it lands unloaded, outside the border or inside
                // collision; otherwise travel adds the distance covered before the jump.
                Vec3 transported=CloverFinralGateHandler.transportSpell(b.level,q.id,from,destination); if (transported.distanceToSqr(destination)>0.01) { if (!b.level.hasChunkAt(BlockPos.containing(transported))||!b.level.getWorldBorder().isWithinBounds(BlockPos.containing(transported))||!b.level.noCollision(new AABB(transported,transported).inflate(0.17*b.size))) erase(q); else { q.travel+=from.distanceTo(destination); q.position=transported; if(q.travel>=35.9999999) erase(q);} continue; }
                // A shield takes the full quill damage and stops the quill.
                CloverSilverShields.Contact shield=CloverSilverShields.contact(b.level,q.owner,from,destination,Double.MAX_VALUE); if(shield!=null){CloverSilverShields.strike(shield,q.damage);erase(q);continue;}
                if (CloverScutumServerHandler.interceptSpell(b.level,from,destination,q.damage,q.owner)!=null){erase(q);continue;}
                // b.hit is shared by the whole burst, so each entity is damaged by at most one
                // quill, though later quills that strike it are still erased. XP equals the health
                // plus absorption lost, floored at 0, and knockback applies only when the damage
                // call reports success.
                if (target!=null){if(b.hit.add(target.getUUID())){float before=target.getHealth()+target.getAbsorptionAmount();if(CloverSpellBudget.area(q.budget,target,q.owner.damageSources().indirectMagic(q.owner,q.owner),q.damage,"demon_beast")){if(q.owner instanceof ServerPlayer player2)CloverSpellProgressionData.addDamageXp(player2,CloverMagicData.findMagicType("demon_beast"),SPELL,Math.max(0,before-target.getHealth()-target.getAbsorptionAmount()));target.push(q.direction.x*0.5,0.12+q.direction.y*0.25,q.direction.z*0.5);target.hurtMarked=true;}}erase(q);continue;}
                // 35.9999999 absorbs rounding error when the accumulated travel should equal
                // RANGE.
                q.travel+=from.distanceTo(destination); q.position=destination; if (blocked || finalStep || q.travel>=35.9999999) erase(q);
            }
            // The burst ends once no quill is alive; otherwise the current snapshot is broadcast.
            if (b.quills.stream().noneMatch(quill -> quill.alive)) end(b); else send(b);
        }
    }
    /**
     * When a player starts tracking a caster, it resends the remaining charge time (at least 1
     * tick) and every active burst, and adds the viewer so it later receives removals.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer p) { Windup w=WINDUPS.get(p.getUUID()); if(w!=null)PacketDistributor.sendToPlayer(viewer,new CloverStingersPayload(p.getUUID(),p.getUUID(),p.getEyePosition().add(0,-0.30,0),p.getLookAngle(),1,(int)Math.max(1,w.until-p.level().getGameTime()),List.of())); for(Burst b:ACTIVE.values())if(b.caster==p){b.viewers.add(viewer.getUUID());PacketDistributor.sendToPlayer(viewer,packet(b));}}}
    /**
     * Logout cancels the charge and ends all of that player's bursts, which notifies their
     * viewers.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if(event.getEntity() instanceof ServerPlayer p){cancelWindup(p);for(Burst b:List.copyOf(ACTIVE.values()))if(b.caster==p)end(b);}}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if(event.getEntity() instanceof ServerPlayer p){cancelWindup(p);for(Burst b:List.copyOf(ACTIVE.values()))if(b.caster==p)end(b);}}
    /**
     * Clears both maps without sending any packets.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { ACTIVE.clear(); WINDUPS.clear(); }
}
