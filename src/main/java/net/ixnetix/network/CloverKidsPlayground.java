/*
 * Runs the two-mage Kids' Playground combo. start adds a Field fixed at the target's position to a
 * static list; each server tick updates every field and drops those that ended or became invalid,
 * and server stop clears the list. After a RISE delay, each INTERVAL-tick wave re-aims at the
 * target and sends View to nearby clients. It strikes from a tower point if the target stayed near
 * the aim and the line is clear, and lets mob mages shadow-step behind the target. Player mages
 * step through press. While a field exists, a mob mage's hits on its partner are cancelled, and a
 * mage trying to target its partner is pointed at the target instead.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.client.CloverPlaygroundEffects;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverKidsPlayground {
    /**
     * Ages are in game ticks from start. With RISE 20 and INTERVAL 28, waves begin at ages 20, 48,
     * 76 and 104, and strikes land at 30, 58, 86 and 114. Age 132 ends the field before a fifth
     * wave.
     */
    public static final int DURATION=132;
    public static final int RISE=20;
    public static final int INTERVAL=28;
    public static final int STRIKE=10;
    /**
     * Compared squared (81) against the fixed center, for both the target and the step spots.
     */
    public static final double RADIUS=9;
    /**
     * One list shared by all levels; it is changed only by start, the tick removeIf and stop.
     */
    private static final List<Field> fields=new ArrayList<>();

    private static final class Field{
        /**
         * Each damage source this field deals is passed through this one allowance's mark.
         */
        final CloverComboDamage allowance=new CloverComboDamage(.65F);
        final CloverComboSpells.Pair pair;
        final ServerLevel level;
        final Vec3 center;
        final long start;
        /**
         * Each mage may step at most once per field.
         */
        final List<LivingEntity> stepped=new ArrayList<>(2);
        /**
         * Refreshed at each wave start. The strike hits only if the target's box, grown by 0.8,
         * still contains this point.
         */
        Vec3 aim;

        Field(CloverComboSpells.Pair pair,long now){
            this.pair=pair;
            level=(ServerLevel)pair.caller().level();
            // Taken once at start; the field does not follow the target.
            center=pair.target().position();
            start=now;
            aim=pair.target().getBoundingBox().getCenter();
        }

        boolean contains(Vec3 position){
            return center.distanceToSqr(position)<=RADIUS*RADIUS;
        }

        /**
         * Sent to players within 96 blocks of the center. The last send carries ended=true.
         */
        void sync(boolean ended){
            PacketDistributor.sendToPlayersNear(level,null,center.x,center.y,center.z,96,
                    new View(pair.caller().getId(),start,center,aim,ended));
        }
    }

    public record View(int caller,long start,Vec3 center,Vec3 aim,boolean ended)implements CustomPacketPayload{
        public static final Type<View>TYPE=new Type<>(ResourceLocation.parse("ixnetix:kids_playground"));
        /**
         * Writes caller id, start, center, aim, ended; read takes them back in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,View>CODEC=StreamCodec.ofMember(
                (v,b)->{b.writeVarInt(v.caller);b.writeLong(v.start);b.writeVec3(v.center);b.writeVec3(v.aim);b.writeBoolean(v.ended);},
                b->new View(b.readVarInt(),b.readLong(),b.readVec3(),b.readVec3(),b.readBoolean()));

        public Type<View>type(){return TYPE;}

        public static void handle(View view,IPayloadContext ctx){
            // Work is queued, so the client effect runs on the client's main thread, not the
            // network thread.
            ctx.enqueueWork(()->CloverPlaygroundEffects.receive(view));
        }
    }

    static void start(CloverComboSpells.Pair pair,long now){
        Field field=new Field(pair,now);
        fields.add(field);
        // Clients get the field before the opening sound and messages.
        field.sync(false);
        field.level.playSound(null,pair.target().blockPosition(),SoundEvents.WARDEN_SONIC_CHARGE,SoundSource.PLAYERS,.8F,.65F);
        for(LivingEntity mage:List.of(pair.caller(),pair.partner())){
            mage.swing(InteractionHand.MAIN_HAND,true);
            if(mage instanceof ServerPlayer player)player.displayClientMessage(Component.literal("Kids' Playground \u2022 ")
                    .append(Component.keybind("key.ixnetix.combo")).append(" to step behind your target"),true);
        }
    }

    public static Vec3 tower(Vec3 center,int index){
        // Ten points spaced π/5 apart, offset by 0.21 rad. The radius drops 0.8 per step of index
        // mod 3: index 0 gives 9, 1 gives 8.2, 2 gives 7.4, and 3 gives 9 again.
        double angle=index*Math.PI/5+.21,radius=RADIUS-index%3*.8;
        return center.add(Math.cos(angle)*radius,0,Math.sin(angle)*radius);
    }

    /**
     * True if the mage belongs to any active field, whether as caller or partner.
     */
    static boolean participating(LivingEntity mage){
        return fields.stream().anyMatch(f->mage==f.pair.caller()||mage==f.pair.partner());
    }

    private static boolean participating(Field f,LivingEntity mage){
        // 225 is 15 squared, so the mage must stay within 15 blocks of the center and in the same
        // level.
        return mage.level()==f.level&&CloverComboSpells.available(mage)&&mage.position().distanceToSqr(f.center)<225;
    }

    private static boolean valid(Field f){
        LivingEntity a=f.pair.caller(),b=f.pair.partner(),t=f.pair.target();
        return participating(f,a)&&participating(f,b)&&t.level()==f.level
                &&f.pair.spell().matches(CloverComboSpells.role(a),CloverComboSpells.role(b))
                &&CloverComboSpells.partners(a,b,t)&&CloverComboSpells.enemy(a,t)
                &&CloverComboSpells.enemy(b,t);
    }

    /**
     * Tries the point straight behind the target, then 0.7 and 1.1 rad to either side, and takes
     * the first spot inside the field that passes the safe check. Separation is half of both
     * widths plus 1; two 0.6-wide bodies give 1.6.
     */
    private static boolean step(Field f,LivingEntity mage){
        LivingEntity target=f.pair.target();
        if(f.stepped.contains(mage)||!f.contains(target.position())||!f.contains(mage.position()))return false;
        // Facing direction at zero pitch, reversed, so the spots lie behind the target.
        Vec3 back=Vec3.directionFromRotation(0,target.getYRot()).scale(-1);
        double separation=(target.getBbWidth()+mage.getBbWidth())*.5+1;
        for(double angle:new double[]{0,.7,-.7,1.1,-1.1}){
            Vec3 spot=target.position().add(back.yRot((float)angle).scale(separation));
            if(f.contains(spot)&&CloverShadowServerHandler.safe(mage,spot)){
                f.stepped.add(mage);
                puff(f.level,mage.position());
                mage.teleportTo(spot.x,spot.y,spot.z);
                // Cleared after the teleport so the jump cannot add to fall damage.
                mage.fallDistance=0;
                mage.lookAt(EntityAnchorArgument.Anchor.EYES,target.getEyePosition());
                puff(f.level,spot);
                mage.swing(InteractionHand.MAIN_HAND,true);
                // Both mages fill the indirect-magic source: the stepping mage and the other one.
                // It deals 8 damage through the field's allowance.
                target.hurt(f.allowance.mark(f.level.damageSources().indirectMagic(
                        mage==f.pair.caller()?f.pair.partner():f.pair.caller(),mage)),8);
                return true;
            }
        }
        return false;
    }

    private static void puff(ServerLevel level,Vec3 feet){
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,feet.x,feet.y+.8,feet.z,25,.32,.55,.32,.04);
        level.playSound(null,feet.x,feet.y,feet.z,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,.6F,.72F);
    }

    /**
     * Returns true for the first field that includes the player, even when nothing happens, so the
     * key press counts as used. Before RISE, or while the field is invalid, it is silent; a failed
     * step explains why.
     */
    static boolean press(ServerPlayer player){
        for(Field f:fields){
            if(f.pair.caller()!=player&&f.pair.partner()!=player)continue;
            if(f.level.getGameTime()-f.start>=RISE&&valid(f)&&!step(f,player))player.displayClientMessage(Component.literal(
                    f.stepped.contains(player)?"Shadow step already used":"No clear opening inside the shadows"),true);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void protectPartner(LivingIncomingDamageEvent event){
        // Only mob attackers are filtered, so player mages can still hurt each other.
        if(!(event.getSource().getEntity()instanceof Mob attacker))return;
        for(Field f:fields){
            CloverComboSpells.Pair pair=f.pair;
            if(attacker==pair.caller()&&event.getEntity()==pair.partner()
                    ||attacker==pair.partner()&&event.getEntity()==pair.caller()){
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void keepSharedTarget(LivingChangeTargetEvent event){
        LivingEntity next=event.getNewAboutToBeSetTarget();
        if(next==null)return;
        for(Field f:fields){
            CloverComboSpells.Pair pair=f.pair;
            if(event.getEntity()==pair.caller()&&next==pair.partner()
                    ||event.getEntity()==pair.partner()&&next==pair.caller()){
                // A dead target leaves the mage with no target rather than its partner.
                event.setNewAboutToBeSetTarget(pair.target().isAlive()?pair.target():null);
                return;
            }
        }
    }

    /**
     * Returns true when the field should be removed; it has then already sent its final ended
     * sync.
     */
    private static boolean tick(Field f){
        int age=(int)(f.level.getGameTime()-f.start);
        if(age>=DURATION||!valid(f)){
            f.sync(true);
            return true;
        }
        if(age<RISE)return false;
        // For example, age 58 gives wave 1 and phase 10, the strike tick of the second wave.
        int wave=(age-RISE)/INTERVAL,phase=(age-RISE)%INTERVAL;
        LivingEntity target=f.pair.target();
        if(phase==0){f.aim=target.getBoundingBox().getCenter();f.sync(false);}
        // Once the target leaves the field, no strikes or ambushes happen, but the field still
        // runs until it expires.
        if(!f.contains(target.position()))return false;
        if(phase==STRIKE&&target.getBoundingBox().inflate(.8).contains(f.aim)){
            // The tower index is wave*3 mod 10, so waves 0 to 3 fire from towers 0, 3, 6 and 9,
            // raised 1.8 blocks.
            Vec3 from=CloverKidsPlayground.tower(f.center,wave*3%10).add(0,1.8,0);
            // The target is excluded from the ray. A MISS means no block lies between the tower
            // and the aim point, so 7 damage lands.
            if(f.level.clip(new ClipContext(from,f.aim,ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,target)).getType()==HitResult.Type.MISS){
                target.hurt(f.allowance.mark(f.level.damageSources().indirectMagic(f.pair.partner(),f.pair.caller())),7);
                f.level.sendParticles(ParticleTypes.SWEEP_ATTACK,f.aim.x,f.aim.y,f.aim.z,2,.35,.3,.35,0);
                f.level.playSound(null,target.blockPosition(),SoundEvents.PLAYER_ATTACK_SWEEP,SoundSource.PLAYERS,.9F,.66F);
            }
        }
        // Mob mages take turns stepping behind the target each wave
        LivingEntity ambusher=wave%2==0?f.pair.caller():f.pair.partner();
        // Phase 21 is eleven ticks after the strike. Only mob mages act here; players step through
        // press.
        if(phase==21&&ambusher instanceof Mob)step(f,ambusher);
        return false;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event){fields.removeIf(CloverKidsPlayground::tick);}

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event){fields.clear();}
}
