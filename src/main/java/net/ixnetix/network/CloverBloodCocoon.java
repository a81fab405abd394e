/*
 * Runs a heal-over-time spell. cast ends any healing that shares the caster or target, then
 * registers a new Healing in ACTIVE. tick advances each Healing once per server tick, heals
 * total/16 every 5 ticks, and at age 80 cleanses harmful effects and ends. Visuals are resent
 * every 2 ticks, and end sends an off visual. ACTIVE is cleared when the server stops.
 */
package net.ixnetix.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBloodCocoon {
    private static final Map<UUID, Healing> ACTIVE = new HashMap<>();

    private static final class Healing {
        final UUID id = CloverSharedCast.spellId();
        final LivingEntity caster, target; final ServerLevel level;
        /**
         * total is fixed at creation from the target's maximum health at that moment; age counts
         * server ticks.
         */
        final float total; int age;
        Healing(LivingEntity caster, LivingEntity target, float output) {
            this.caster = caster; this.target = target; this.level = (ServerLevel)caster.level();
            this.total = healingAmount(target.getMaxHealth(), output);
        }
    }

    public static boolean matches(int magic,int spell) { return "blood_witch_queen".equals(CloverMagicData.magicId(magic)) && spell==2; }
    /** Heals 70–100% of maximum health, rising 10% per output. */
    public static float healingAmount(float maxHealth, float output) {
        // Output is clamped to 1..5 and the fraction is capped at 1, so output 3 gives 0.9 (18 of
        // 20 health), while outputs 4 and 5 both give the full amount.
        return maxHealth * Math.min(1, .60F + .10F * Math.clamp(output, 1, 5));
    }
    /**
     * When not targeting self, casts a 12-block ray from the eyes that stops at the first
     * colliding block. It picks the living entity whose slightly inflated box the ray hits
     * closest, and falls back to the caster. The inner loop runs at most once and acts as an if.
     */
    public static LivingEntity target(ServerPlayer p,boolean self){
        if(self)return p; Vec3 from=p.getEyePosition(), end=from.add(p.getLookAngle().scale(12)); end=p.level().clip(new net.minecraft.world.level.ClipContext(from,end,net.minecraft.world.level.ClipContext.Block.COLLIDER,net.minecraft.world.level.ClipContext.Fluid.NONE,p)).getLocation();
        LivingEntity best=null; double nearest=from.distanceToSqr(end);
        for(LivingEntity t:p.serverLevel().getEntitiesOfClass(LivingEntity.class,new AABB(from,end).inflate(1),candidate->candidate!=p&&candidate.isAlive()&&!candidate.isSpectator()&&!(candidate instanceof ArmorStand)))
            for(Optional<Vec3> hit=t.getBoundingBox().inflate(.25).clip(from,end);hit.isPresent()&&hit.get().distanceToSqr(from)<nearest;){nearest=hit.get().distanceToSqr(from); best=t; break;}
        return best==null?p:best;
    }
    public static void cast(LivingEntity p,LivingEntity target,float output){
        // Iterates over a copy because end removes entries from ACTIVE.
        for(Healing h:List.copyOf(ACTIVE.values()))if(h.caster==p||h.target==target)end(h); Healing h=new Healing(p,target,output); ACTIVE.put(h.id,h); visual(h,true);
    }
    public static void cleanse(LivingEntity target){
        for(var e:List.copyOf(target.getActiveEffects()))if(e.getEffect().value().getCategory()==MobEffectCategory.HARMFUL)target.removeEffect(e.getEffect());
        // Key names are copied first so removal does not disturb iteration.
        CompoundTag data=target.getPersistentData(); for(String k:new HashSet<>(data.getAllKeys()))if(k.startsWith("ixnetix_magic_curse_"))data.remove(k);
    }
    /**
     * Heals land at ages 5, 10 and so on up to 80, which makes 16 heals of total/16. The heal at
     * age 80 happens before the cleanse and the end. A healing also stops early on disconnect,
     * death, removal, level change, spectating, or more than 16 blocks of separation (squared
     * 256).
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e){for(Healing h:List.copyOf(ACTIVE.values())){if(h.caster instanceof ServerPlayer s&&s.hasDisconnected()||!h.caster.isAlive()||!h.target.isAlive()||h.target.isRemoved()||h.caster.level()!=h.level||h.target.level()!=h.level||h.caster.distanceToSqr(h.target)>256||h.caster.isSpectator()||h.target.isSpectator()){end(h);continue;}h.age++;if(h.age%5==0)h.target.heal(h.total/16);if(h.age>=80){cleanse(h.target);if(h.caster instanceof ServerPlayer sp)CloverPuppetBloodflow.mark(sp,h.target);end(h);continue;}if(h.age%2==0)visual(h,true);}}
    /**
     * Uses visual code 13 while active and -1 to end, with a radius of at least 0.8 that grows
     * with the target's size. When the caster is not the target, it draws three wavy beams of six
     * segments toward the target. Segment ids are name-based UUIDs built from the spell id, beam
     * and segment, so each resend reuses the same ids.
     */
    private static void visual(Healing h,boolean on){Vec3 at=h.target.getBoundingBox().getCenter();float radius=Math.max(.8F,Math.max(h.target.getBbWidth()*.8F,h.target.getBbHeight()*.5F));PacketDistributor.sendToPlayersNear(h.level,null,at.x,at.y,at.z,96,new CloverFinralGatePayload(h.id,on?13:-1,at,radius,h.age,h.target.getId()));if(on&&h.caster!=h.target){Vec3 from=h.caster.getEyePosition().add(h.caster.getLookAngle().scale(.4)).add(0,-.35,0);for(int b=0;b<3;b++){Vec3 prior=from;for(int i=1;i<=6;i++){double t=i/6.0,wave=Math.sin(t*Math.PI)*.22,phase=h.age*.15+b*2;Vec3 point=from.lerp(at,t).add(Math.sin(t*13+phase)*wave,Math.cos(t*11+h.age*.10+b)*wave,0);UUID id=UUID.nameUUIDFromBytes((h.id+":"+b+":"+i).getBytes(StandardCharsets.UTF_8));PacketDistributor.sendToPlayersNear(h.level,null,at.x,at.y,at.z,96,new CloverMagicBulletPayload(id,prior,point.subtract(prior),0x8F1025,4,.5F));prior=point;}}}}
    public static void cancel(LivingEntity caster){for(Healing h:List.copyOf(ACTIVE.values()))if(h.caster==caster)end(h);}
    /**
     * Removing the entry before sending the off visual means no later tick refreshes it.
     */
    private static void end(Healing h){ACTIVE.remove(h.id);visual(h,false);}
    @SubscribeEvent public static void stop(ServerStoppedEvent e){ACTIVE.clear();}
}
