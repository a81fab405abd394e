/*
 * Lets a Witch Queen take control of a server player for up to 100 game ticks, tracked in a static
 * map keyed by the victim's UUID. start refuses victims who are creative, spectating, dead, or
 * already under bloodflow or avatar control. It then cancels pending casts and the queen's
 * scaffold, and records an expiry time. Each server tick freezes the victim's horizontal motion
 * and aims them at the nearest eligible entity within 24 blocks. Every 10 ticks it also fires the
 * first discovered spell that is affordable and off cooldown. Control ends on expiry, separation,
 * death, disconnect, a restraint block, the queen's release, or server shutdown.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverQueenPuppet {
    /**
     * Keyed by victim UUID, so there is at most one Control per victim; entries are removed only
     * through end.
     */
    private static final Map<UUID, Control> ACTIVE = new HashMap<>();
    public static boolean active(Entity entity) { return entity != null && ACTIVE.containsKey(entity.getUUID()); }
    public static boolean start(WitchQueenEntity queen, ServerPlayer victim) {
        if (victim.isCreative() || victim.isSpectator() || !victim.isAlive() || CloverPuppetBloodflow.controlled(victim) || CloverPuppetAvatar.active(victim)) return false;
        CloverMagicServerHandler.cancelPendingCastForBinding(victim);
        CloverBloodScaffold.cancel(queen);
        // The expiry is an absolute game time 100 ticks ahead, checked against the victim's level
        // time in tick.
        ACTIVE.put(victim.getUUID(), new Control(queen, victim, victim.level().getGameTime() + 100L));
        victim.displayClientMessage(Component.literal("Witch Queen is controlling you"), true);
        return true;
    }
    private static void end(Control c) {
        ACTIVE.remove(c.victim.getUUID());
        CloverMagicServerHandler.cancelPendingCastForBinding(c.victim);
        c.victim.setDeltaMovement(Vec3.ZERO);
        CloverRestraintCorrection.clear(c.victim);
        c.victim.displayClientMessage(Component.literal("Witch Queen's control has ended"), true);
    }
    /**
     * Iterates over a copy because end removes entries from ACTIVE; queens are compared by
     * identity.
     */
    public static void release(WitchQueenEntity queen) { for (Control c : List.copyOf(ACTIVE.values())) if (c.queen == queen) end(c); }
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Control c : List.copyOf(ACTIVE.values())) {
            ServerPlayer p = c.victim; WitchQueenEntity q = c.queen;
            // Any one of these conditions ends control. 900 is 30 squared, so a victim more than
            // 30 blocks from the queen is released.
            if (!q.isAlive() || q.isRemoved() || !p.isAlive() || p.hasDisconnected() || p.isCreative() || p.isSpectator() || q.level() != p.level() || p.level().getGameTime() >= c.until || p.distanceToSqr(q) > 900.0D || CloverRestraintGate.blocked(q)) { end(c); continue; }
            // Only X and Z are zeroed, so vertical motion such as falling still applies.
            p.setDeltaMovement(0.0D, p.getDeltaMovement().y, 0.0D);
            CloverRestraintCorrection.correct(p);
            if (p.tickCount % 20 == 0) p.displayClientMessage(Component.literal("Witch Queen is controlling you"), true);
            // Targeting and casting run through CloverPuppetBloodflow.authorized, and a restraint
            // on the victim skips both for this tick.
            CloverPuppetBloodflow.authorized(p, () -> {
                if (CloverRestraintGate.blocked(p)) return;
                // Picks the closest living entity in a box inflated by 24 blocks. It excludes the
                // victim, the queen, spectators, creative players, queen allies, Black Crescent
                // friends and anything out of line of sight.
                LivingEntity target = p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(24.0D), t -> t != p && t != q && t.isAlive() && !t.isSpectator() && !(t instanceof ServerPlayer s && s.isCreative()) && !q.isAlliedTo(t) && !CloverBlackCrescentHandler.friendly(p, t) && p.hasLineOfSight(t)).stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
                if (target == null) return;
                Vec3 d = target.getEyePosition().subtract(p.getEyePosition());
                // Yaw comes from atan2(-dx, dz), and pitch is the negated atan2 of dy over
                // horizontal distance. For example, a target straight along +Z gives yaw 0, and
                // one straight along +X gives yaw -90.
                float yaw = (float)Math.toDegrees(Math.atan2(-d.x, d.z)), pitch = (float)-Math.toDegrees(Math.atan2(d.y, d.horizontalDistance()));
                p.setYRot(yaw); p.setYHeadRot(yaw); p.setXRot(pitch);
                // Aiming happens every tick, but casting is tried only every 10 ticks and only
                // when nothing is already charging or casting.
                if (p.tickCount % 10 != 0 || CloverMagicServerHandler.chargingOrCasting(p)) return;
                int magic = CloverMagicServerHandler.getActiveMagicType(p), count = CloverMagicData.spellCount(magic);
                for (int j = 0; j < count; j++) {
                    // Rotates the starting slot by tickCount/10 so attempts begin at different
                    // spells. With 4 spells and tickCount 30, the order is 3, 0, 1, 2.
                    int spell = Math.floorMod(p.tickCount / 10 + j, count);
                    if (CloverPuppetBloodflow.matches(magic, spell) || "Magic Bullet".equals(CloverMagicData.spellName(magic, spell)) || !CloverSpellDiscoveryData.isDiscovered(p, magic, spell)) continue;
                    CloverPuppetSpellInfo info = CloverMagicServerHandler.possessedSpellInfo(p, spell);
                    // Issues spell use codes 0 then 2 back to back, and stops after the first
                    // spell that passes the cooldown and mana checks.
                    if (info.cooldown() <= 0 && info.cost() <= CloverMagicServerHandler.getCurrentMana(p)) { CloverMagicServerHandler.handleSpellUse(p, 0, magic, spell, 0); CloverMagicServerHandler.handleSpellUse(p, 2, magic, spell, 0); break; }
                }
            });
        }
    }
    /**
     * Ends every active control on shutdown so no entry outlives the server.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { for (Control c : List.copyOf(ACTIVE.values())) end(c); }
    private record Control(WitchQueenEntity queen, ServerPlayer victim, long until) {}
}
