/*
 * Server-side binding spells that hold a living target at a fixed anchor for a duration scaled by
 * spell mastery and output. A static map keyed by target UUID holds at most one Bind per target;
 * cast validates the target, builds the Bind, pins the target and broadcasts a payload to nearby
 * players. Each server post-tick re-pins every live bind, resends its payload every 15 ticks, and
 * releases it once it has expired or its owner, target or friendship state stops allowing it.
 * release removes the entry, sends an ended payload and grants the owner binding XP for the ticks
 * held.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Binding Cross Prison and Leo Palma: pins a target at its position for a short, mastery-scaled time. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSmokeBinding {
    /**
     * Spell names used both for mastery lookup and for the progression XP key.
     */
    public static final String NAME = "Binding Cross Prison"; public static final String LEO_PALMA = "Leo Palma";
    public static final int PALMA_RANGE = 18;
    /**
     * Spell index 3 of the magic whose id is fire_fuegoleon.
     */
    public static boolean isLeoPalma(int magic, int spell) { return spell == 3 && "fire_fuegoleon".equals(CloverMagicData.magicId(magic)); }
    private static final double RANGE = 9.0;
    /**
     * A new cast on an already bound target replaces the stored Bind under the same UUID.
     */
    private static final Map<UUID, Bind> BINDS = new HashMap<>();
    /**
     * side is the horizontal axis across the owner-to-target line; width and height are the
     * target's clamped hitbox, used to size the visual.
     */
    private record Bind(LivingEntity owner, LivingEntity target, ServerLevel level, Vec3 anchor, Vec3 side,
            float width, float height, long start, long end, boolean firePaws, int bookId) {
        /**
         * Sent to players within 64 blocks of the anchor; the null source player excludes nobody.
         */
        void send(boolean ended) { PacketDistributor.sendToPlayersNear(level, null, anchor.x, anchor.y, anchor.z, 64,
                new CloverSmokeBindingPayload(owner.getUUID(), target.getUUID(), anchor, side, width, height, start, end, ended, firePaws, bookId)); }
    }

    private CloverSmokeBinding() {}
    /**
     * Spell index 1 of the magic whose id is smoke.
     */
    public static boolean matches(int magic, int spell) { return spell == 1 && "smoke".equals(CloverMagicData.magicId(magic)); }
    public static LivingEntity target(ServerPlayer owner) { return target(owner, RANGE); }
    /**
     * A block ray is cast first, so the entity search stops at walls: with range 9 and a wall 4
     * blocks ahead, only entities within those 4 blocks can be picked.
     */
    static LivingEntity target(ServerPlayer owner, double range) {
        ServerLevel level = owner.serverLevel(); Vec3 eye = owner.getEyePosition(), aim = eye.add(owner.getLookAngle().scale(range));
        Vec3 end = level.clip(new ClipContext(eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
        // The search box is the owner's box stretched along the ray plus one block on each side,
        // filtered by valid, and the closest hit within the ray length wins.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(owner, eye, end, owner.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity instanceof LivingEntity living && valid(owner, living), eye.distanceToSqr(end));
        // A hit is still rejected when the kingdom obstruction check or any anti-magic barrier
        // lies between the eye and the hit point.
        return hit == null || CloverKingdom.obstructs(level, eye, hit.getLocation())
                || !CloverScutumServerHandler.antiMagicBarriers(owner, eye, hit.getLocation()).isEmpty() ? null : (LivingEntity) hit.getEntity();
    }
    /**
     * Excludes the owner, dead, spectating and creative players, armor stands, spell entities,
     * friendly targets, targets held by the other restraints, and targets a black cocoon shields
     * from this owner.
     */
    private static boolean valid(LivingEntity owner, LivingEntity target) {
        return target != owner && target.isAlive() && !target.isSpectator() && !(target instanceof ArmorStand)
                && !(target instanceof Player player && player.isCreative()) && !CloverManaSenseServerHandler.isSpellEntity(target)
                && !CloverBlackCrescentHandler.friendly(owner, target) && !CloverDarkBindingServerHandler.isBound(target)
                && !CloverRestraintGate.blocked(target)
                && CloverBlackCocoonServerHandler.canSpellHit(target, owner.getUUID()); }
    /**
     * Checks the stored Bind is for this exact entity in the same level and before its end tick,
     * so an expired bind reads as unbound even before tick releases it.
     */
    public static boolean bound(Entity entity) { if (entity == null) return false;
        Bind bind = BINDS.get(entity.getUUID());
        return bind != null && bind.target == entity && entity.isAlive() && entity.level() == bind.level && bind.level.getGameTime() < bind.end; }
    public static boolean cast(LivingEntity owner, LivingEntity target, double output) { return cast(owner, target, output, false); }
    public static boolean cast(LivingEntity owner, LivingEntity target, double output, boolean firePaws) {
        if (!(owner.level() instanceof ServerLevel level) || target == null || !valid(owner, target)) return false;
        // normal points horizontally from the target toward the owner, with the vertical part
        // zeroed.
        Vec3 anchor = target.position(); Vec3 normal = owner.position().subtract(anchor).multiply(1, 0, 1).normalize();
        // When the owner stands straight above or below the target the horizontal vector is nearly
        // zero, so the owner's yaw gives the direction instead.
        if (normal.lengthSqr() < .001) normal = Vec3.directionFromRotation(0, owner.getYRot());
        // side is normal turned a quarter turn about the vertical axis: normal (1,0,0) gives side
        // (0,0,-1).
        Vec3 side = new Vec3(normal.z, 0, -normal.x); long now = level.getGameTime();
        double mastery = CloverBarrierCaster.mastery(owner, firePaws ? LEO_PALMA : NAME);
        // Output is clamped to 0.75 to 1.5. Against a mob with mastery 1.0 and output 2.0: 58 ×
        // 1.5 = 87 ticks, under the 90 cap; against a player: 34 × 1.5 = 51, capped to 50.
        boolean pvp = target instanceof Player; int duration = Math.min(pvp ? 50 : 90, (int) ((pvp ? 34 : 58) * mastery * Math.clamp(output, .75, 1.5)));
        if (firePaws) {
            // Leo Palma uses larger bases, so with the same numbers a mob gets base 129, which
            // passes through the rune-spell duration adjustment and is then capped at 130 (64 for
            // players).
            int base = (int) ((pvp ? 44 : 86) * mastery * Math.clamp(output, .75, 1.5));
            duration = Math.min(pvp ? 64 : 130, new CloverRuneSpell(owner).duration(base));
        }
        // -1 means no grimoire; only Leo Palma looks for one.
        int bookId = -1;
        if (firePaws) {
            // Takes the first grimoire entity within 5 blocks of the target whose owner is the
            // target.
            var books = level.getEntitiesOfClass(GrimoireEntity.class, target.getBoundingBox().inflate(5),
                    book -> book.ownerUuid().filter(target.getUUID()::equals).isPresent());
            if (!books.isEmpty()) bookId = books.getFirst().getId();
        }
        // Cross Prison keeps at least a 0.5 × 0.75 frame, Leo Palma allows down to 0.05; both cap
        // at 2.6 wide and 4 tall. The target is dismounted before pinning.
        Bind bind = new Bind(owner, target, level, anchor, side, Math.clamp(target.getBbWidth(), firePaws ? .05F : .5F, 2.6F),
                Math.clamp(target.getBbHeight(), firePaws ? .05F : .75F, 4F), now, now + duration, firePaws, bookId); BINDS.put(target.getUUID(), bind); target.stopRiding();
        // A bound player also loses any pending cast and an active spirit storm.
        if (target instanceof ServerPlayer player) { CloverMagicServerHandler.cancelPendingCastForBinding(player); CloverSpiritStormServerHandler.stop(player); } pin(bind);
        bind.send(false); level.playSound(null, BlockPos.containing(anchor), firePaws ? SoundEvents.FIRECHARGE_USE : SoundEvents.SOUL_SAND_BREAK, SoundSource.PLAYERS, 1, .64F); return true;
    }
    /**
     * Holds the target in place: motion and fall distance are reset each call, so no fall damage
     * builds up while held.
     */
    private static void pin(Bind bind) {
        LivingEntity target = bind.target; target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0; if (target instanceof Mob mob) mob.getNavigation().stop();
        // Teleports only when the target has drifted more than about 0.03 blocks (distance squared
        // 0.001) from the anchor.
        if (target.position().distanceToSqr(bind.anchor) > .001) target.teleportTo(bind.anchor.x, bind.anchor.y, bind.anchor.z);
        if (target instanceof ServerPlayer player) CloverRestraintCorrection.correct(player);
    }
    /** Releases the active bind on the target, if there is one. */
    static boolean unseal(Entity target) { if (!bound(target)) return false; release(BINDS.get(target.getUUID())); return true; }
    /**
     * remove(key, value) succeeds only if this exact Bind is still stored, so a replaced or
     * already released bind returns early and its ended payload and XP are never sent twice.
     */
    private static void release(Bind bind) {
        if (!BINDS.remove(bind.target.getUUID(), bind)) return;
        if (bind.target instanceof ServerPlayer player) CloverRestraintCorrection.clear(player);
        bind.send(true);
        // XP equals ticks held: a bind started at tick 1000 and released at 1060 gives 60, granted
        // only to a living, connected player owner.
        if (bind.owner instanceof ServerPlayer player && player.isAlive() && !player.hasDisconnected())
            CloverSpellProgressionData.addBindingXp(player, bind.firePaws ? LEO_PALMA : NAME, bind.level.getGameTime() - bind.start);
    }
    /** Cuts the bind on the target unless the cutter is restrained itself. */
    public static boolean cut(ServerPlayer cutter, Entity target) {
        // A restrained cutter fails without touching the bind; otherwise unseal releases it if it
        // is still active.
        if (CloverRestraintGate.blocked(cutter) || !unseal(target)) return false;
        cutter.serverLevel().playSound(null, target.blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.PLAYERS, .9F, .65F);
        return true;
    }
    /**
     * Iterates a copy because release removes entries from the map during the loop.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) { for (Bind bind : List.copyOf(BINDS.values())) {
        long now = bind.level.getGameTime();
        if (!bound(bind.target) || !CloverBarrierCaster.present(bind.owner, bind.level)
                || bind.target.isSpectator() || CloverBlackCrescentHandler.friendly(bind.owner, bind.target)) { release(bind); continue; }
        // Exactly 24 ticks after a Leo Palma bind starts, the caster sees the target's name and
        // the magic of the target's grimoire in the action bar, provided that book still exists
        // and still belongs to the target.
        if (now == bind.start + 24 && bind.bookId >= 0 && bind.owner instanceof ServerPlayer caster
                && bind.level.getEntity(bind.bookId) instanceof GrimoireEntity book
                && book.ownerUuid().filter(bind.target.getUUID()::equals).isPresent())
            caster.displayClientMessage(Component.literal(bind.target.getName().getString() + " - " + CloverMagicData.magicName(book.magicType())), true);
        // The periodic resend uses game time, so players who come within 64 blocks after the cast
        // still receive the bind.
        pin(bind); if (now % 15 == 0) bind.send(false);
    } }
    /**
     * Releases any bind whose owner or target leaves a server level.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) { if (event.getLevel().isClientSide() || BINDS.isEmpty()) return;
        for (Bind bind : List.copyOf(BINDS.values())) if (bind.owner == event.getEntity() || bind.target == event.getEntity()) release(bind); }
    /**
     * Drops all binds on server stop without sending ended payloads or granting XP, so no Bind
     * outlives the server.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { BINDS.clear(); }
}
