/*
 * Runs the Explosive Reheating fire spell, plus a helper that smelts items held in hand. cast aims
 * a point up to RANGE blocks ahead and either spends the cast on an anti-magic barrier or stores a
 * Heat in ACTIVE under a random UUID. Every server tick, tickHeat ages each stored Heat, resends
 * its state to nearby clients and fires pulse at fixed ages until it expires. While pulse applies
 * damage, DAMAGE is true on that thread so other handlers can check applyingDamage.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverExplosiveReheatingHandler {
    public static final int DURATION = 40; public static final double RANGE = 10;
    private static final Map<UUID, Heat> ACTIVE = new HashMap<>();
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);

    private static final class Heat {
        /**
         * The budget is captured at construction, so every pulse charges the budget that was
         * active at cast time.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current(); final UUID id = UUID.randomUUID(); final ServerPlayer owner; final ServerLevel level; final Vec3 point; final float power, scale; final int duration; int age;
        /**
         * x is clamped to 1..5 and then scaled by the rune, e.g. x=7 with rune scale 1 gives 5.
         */
        Heat(ServerPlayer p, Vec3 t, float hp, float x) { owner=p; level=p.serverLevel(); point=t; power=hp; CloverRuneSpell rune=new CloverRuneSpell(p); scale=Math.clamp(x,1,5)*rune.scale(); duration=rune.duration(DURATION); }
    }

    public static boolean matches(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 3; }
    public static boolean applyingDamage() { return DAMAGE.get(); }
    /**
     * Returns the smelting output for one input item, or EMPTY when no recipe matches.
     */
    public static ItemStack cookedResult(ServerPlayer p, ItemStack stack) { if (stack.isEmpty()) return ItemStack.EMPTY; SingleRecipeInput input = new SingleRecipeInput(stack); return p.serverLevel().getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, p.serverLevel()).map(r -> r.value().assemble(input, p.registryAccess())).orElse(ItemStack.EMPTY); }
    public static boolean prepareCooking(ServerPlayer p) { for (InteractionHand hand : InteractionHand.values()) if (!cookedResult(p, p.getItemInHand(hand)).isEmpty()) return true; p.displayClientMessage(Component.literal("Hold an item with a furnace recipe in either hand"), true); return false; }
    /**
     * Both results are computed before either hand changes. Output is the input count times the
     * recipe count: 20 items yielding 4 each make 80, with 64 in hand and 16 added to the
     * inventory, or dropped if it is full.
     */
    public static void cookHands(ServerPlayer p) { InteractionHand[] hands=InteractionHand.values(); ItemStack[] result=new ItemStack[hands.length]; int[] count=new int[hands.length]; for (int i=0;i<hands.length;i++) { count[i]=p.getItemInHand(hands[i]).getCount(); result[i]=cookedResult(p, p.getItemInHand(hands[i])); } for (int i=0;i<hands.length;i++) if (!result[i].isEmpty()) { int total=count[i]*result[i].getCount(), first=Math.min(total, result[i].getMaxStackSize()); p.setItemInHand(hands[i], result[i].copyWithCount(first)); for (total -= first; total>0; total -= first) { first=Math.min(total, result[i].getMaxStackSize()); ItemStack extra=result[i].copyWithCount(first); if (!p.getInventory().add(extra)) p.drop(extra, false); } } p.getInventory().setChanged(); p.containerMenu.broadcastChanges(); p.serverLevel().playSound(null,p.blockPosition(),SoundEvents.FIRECHARGE_USE,SoundSource.PLAYERS,.7f,1.3f); }
    public static int activeCount(ServerPlayer p) { return (int)ACTIVE.values().stream().filter(h -> h.owner==p).count(); }
    /**
     * Null once the heat has expired or was blocked at cast.
     */
    public static Vec3 position(UUID id) { Heat h=ACTIVE.get(id); return h==null?null:h.point; }

    private static boolean targetable(ServerPlayer p, LivingEntity t) { return t.isAlive() && !t.isSpectator() && !(t instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(p,t) && CloverBlackCocoonServerHandler.canSpellHit(t, p.getUUID()); }

    public static UUID cast(ServerPlayer p, float hp, float x) {
        Vec3 eye=p.getEyePosition(), look=p.getLookAngle().normalize(), end=eye.add(look.scale(RANGE));
        BlockHitResult block=p.serverLevel().clip(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
        // A block hit is pulled back 0.08 so the point sits in front of the face.
        Vec3 point=block.getType()==HitResult.Type.MISS?end:block.getLocation().subtract(look.scale(.08));
        LivingEntity hit=null; double best=eye.distanceToSqr(point);
        // The nearest target whose 0.25-inflated box the ray crosses before the point wins; an eye
        // inside a box counts as distance zero.
        for (LivingEntity t : p.serverLevel().getEntitiesOfClass(LivingEntity.class,new AABB(eye,point).inflate(.35),t->targetable(p,t))) { AABB box=t.getBoundingBox().inflate(.25); Optional<Vec3> ray=box.contains(eye)?Optional.of(eye):box.clip(eye,point); if (ray.isPresent() && eye.distanceToSqr(ray.get())<best) { best=eye.distanceToSqr(ray.get()); hit=t; } }
        if (hit != null) point=hit.position().add(0,.08,0);
        // With no entity hit, the point drops onto a floor up to 3 blocks below.
        if (hit == null) { BlockHitResult floor=p.serverLevel().clip(new ClipContext(point,point.add(0,-3,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); if (floor.getType()!=HitResult.Type.MISS) point=floor.getLocation().add(0,.06,0); }
        // The moved point must still be visible from the eye, otherwise it is pulled back 0.08
        // toward the eye.
        BlockHitResult cover=p.serverLevel().clip(new ClipContext(eye,point,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); if (cover.getType()!=HitResult.Type.MISS) point=cover.getLocation().subtract(point.subtract(eye).normalize().scale(.08));
        var shields=CloverScutumServerHandler.antiMagicBarriers(p,eye,point);
        if (!shields.isEmpty()) {
            // The barrier takes 24 times hp and clients get phase 2 at the barrier, but this Heat
            // is never added to ACTIVE, so it never pulses.
            var shield=shields.get(0); CloverScutumServerHandler.strikeAntiMagic(shield,24*hp); Heat blocked=new Heat(p,shield.point(),hp,x); send(blocked,2); return blocked.id;
        }
        Heat h=new Heat(p,point,hp,x); ACTIVE.put(h.id,h); send(h,4); h.level.playSound(null,p.blockPosition(),SoundEvents.FIRECHARGE_USE,SoundSource.PLAYERS,1.2f,.7f); return h.id;
    }

    public static void tickHeat(UUID id) {
        Heat h=ACTIVE.get(id); if (h==null) return;
        // Age is incremented before the check, so the heat ends on the tick age reaches duration;
        // owner death, removal or a level change end it earlier, each with phase -1.
        if (!h.owner.isAlive() || h.owner.isRemoved() || h.owner.level()!=h.level || ++h.age>=h.duration) { send(h,-1); ACTIVE.remove(id); return; }
        if (h.age%5==0) send(h,4);
        // Pulses fire at ages 6, 16, 26 and so on while more than 10 ticks remain; with duration
        // 40 that is 6, 16 and 26.
        if (h.age>=6 && h.age<h.duration-10 && (h.age-6)%10==0) pulse(h);
    }

    private static void pulse(Heat h) {
        // At scale 1 the radius is 2.2; the box reaches from 0.25 below the point to 3 times scale
        // above it.
        double radius=2.2*h.scale; Vec3 smokeEye=h.point.add(0,.35,0); AABB area=new AABB(h.point.x-radius,h.point.y-.25,h.point.z-radius,h.point.x+radius,h.point.y+3*h.scale,h.point.z+radius); HashSet<UUID> shields=new HashSet<>();
        for (LivingEntity t : h.level.getEntitiesOfClass(LivingEntity.class,area,e->targetable(h.owner,e))) {
            // Targets outside the circle, which is widened by half their width, or with a block
            // between the raised point and their centre are skipped.
            Vec3 mid=t.getBoundingBox().getCenter(); if (Math.hypot(mid.x-h.point.x,mid.z-h.point.z)>radius+t.getBbWidth()*.5 || h.level.clip(new ClipContext(smokeEye,mid,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,h.owner)).getType()!=HitResult.Type.MISS) continue;
            // A shielded target is spared, and each barrier owner is struck at most once per
            // pulse.
            var shield=CloverScutumServerHandler.antiMagicBarriers(h.owner,smokeEye,mid); if (!shield.isEmpty()) { var s=shield.get(0); if (shields.add(s.owner())) CloverScutumServerHandler.strikeAntiMagic(s,8*h.power); continue; }
            // Invulnerability ticks are zeroed so every pulse lands, then restored to the larger
            // value; finally clears DAMAGE even if the hit throws.
            int iframes=t.invulnerableTime; float before=t.getHealth()+t.getAbsorptionAmount(); DAMAGE.set(true); boolean hit; try { t.invulnerableTime=0; hit=CloverSpellBudget.hit(h.budget,t,h.owner.damageSources().indirectMagic(h.owner,h.owner),8*h.power); } finally { t.invulnerableTime=Math.max(iframes,t.invulnerableTime); DAMAGE.remove(); }
            // XP uses the real drop in health plus absorption, floored at 0.
            if (hit) { t.igniteForSeconds(4); CloverSpellProgressionData.addDamageXp(h.owner,"Explosive Reheating",Math.max(0,before-t.getHealth()-t.getAbsorptionAmount())); }
        }
        // Pitch rises with age, e.g. 0.65+6×0.012=0.722 on the first pulse.
        h.level.playSound(null,BlockPos.containing(h.point),SoundEvents.FIRECHARGE_USE,SoundSource.PLAYERS,.7f,.65f+h.age*.012f);
        CloverMagicServerHandler.sendSpellScreenShake(h.level,h.point,16,4,.09f,0);
    }

    private static void send(Heat h,int phase) {
        var p=new CloverExplodingFireballPayload(h.id,h.owner.getUUID(),h.point,new Vec3(0,1,0),h.age,phase,h.scale);
        // The owner always receives it; other players receive it within 192 blocks, which is the
        // square root of 36864.
        for (ServerPlayer p2 : h.level.players()) if (p2==h.owner || p2.position().distanceToSqr(h.point)<36864) PacketDistributor.sendToPlayer(p2,p);
    }

    /**
     * A copy is iterated because tickHeat removes expired ids.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) { for (UUID id : List.copyOf(ACTIVE.keySet())) tickHeat(id); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); DAMAGE.remove(); }
}
