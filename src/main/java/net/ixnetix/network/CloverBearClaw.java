/*
 * Tracks a timed beast-magic claw state per player UUID. A cast creates it, and it ends on expiry,
 * a magic change, a dimension change, logout, death or server stop. While the state is active, the
 * per-tick handler keeps two transient attribute bonuses on a bare-handed player and strips them
 * when an item is held. Clear removes the state and both bonuses and tells tracking clients the
 * effect is off. Swipe launches a projectile under a cooldown kept in the player's persistent
 * data, and a damage listener adds crit particles and progression XP for bare-hand hits.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Short timed melee enhancement for beast magic. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBearClaw {
    /**
     * One key names the modifier on both attributes, so hasModifier and removeModifier find it on
     * either attribute.
     */
    private static final ResourceLocation BONUS = ResourceLocation.parse("ixnetix:bear_claw");
    /**
     * end is an absolute game time in ticks; power scales the damage bonus.
     */
    private record State(long end, float power) {}
    /**
     * A recast replaces a player's entry; entries leave only through clear or server stop.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    public static boolean matches(int magicType, int slot) {
        return "beast".equals(CloverMagicData.magicId(magicType)) && slot == 0;
    }

    public static void cast(ServerPlayer p, float power) {
        // Lasts 600 ticks from now, and recasting restarts that timer. Power is floored at 0.1, so
        // power 0 still gives 6.0 × 0.1 = 0.6 extra damage.
        ACTIVE.put(p.getUUID(), new State(p.level().getGameTime() + 600L, Math.max(0.1F, power)));
        send(p, true);
    }

    public static void swipe(ServerPlayer p) {
        State s = ACTIVE.get(p.getUUID());
        long now = p.level().getGameTime();
        // Requires an unexpired claw, a living non-spectator with an empty main hand, no
        // restraint, and beast as the active magic.
        if (s == null || s.end <= now || p.isSpectator() || !p.isAlive()
                || !p.getMainHandItem().isEmpty() || CloverRestraintGate.blocked(p)
                || !matches(CloverMagicServerHandler.getActiveMagicType(p), 0)) return;
        var data = p.getPersistentData();
        // The 24-tick cooldown is kept in persistent NBT. A missing key reads as 0, so a first
        // swipe is never blocked by it.
        if (data.getLong("ixnetix_bear_swipe_ready") > now) return;
        data.putLong("ixnetix_bear_swipe_ready", now + 24L);
        CloverBearClawSwipe.launch(p, s.power);
    }

    private static void send(ServerPlayer p, boolean on) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new CloverBearClawPayload(p.getId(), on));
    }

    private static void clear(ServerPlayer p) {
        ACTIVE.remove(p.getUUID());
        // Both removals run even if the modifiers were never added.
        p.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(BONUS);
        p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE).removeModifier(BONUS);
        send(p, false);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        // Uses >= to match swipe's end <= now check, so the last usable tick is end - 1.
        if (!p.isAlive() || p.level().getGameTime() >= s.end
                || !"beast".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(p)))) {
            clear(p); return;
        }
        AttributeInstance damage = p.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance range = p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        boolean weaponless = p.getMainHandItem().isEmpty() && !CloverRestraintGate.blocked(p);
        if (weaponless) {
            // Added once and then kept while bare-handed; power 1.5 adds 9 attack damage. The
            // amount is fixed when the modifier is added, so a recast with new power changes
            // nothing until the modifier is removed and re-added.
            if (!damage.hasModifier(BONUS)) damage.addTransientModifier(new AttributeModifier(BONUS, 6.0F * s.power, AttributeModifier.Operation.ADD_VALUE));
            if (!range.hasModifier(BONUS)) range.addTransientModifier(new AttributeModifier(BONUS, 0.75D, AttributeModifier.Operation.ADD_VALUE));
        } else {
            damage.removeModifier(BONUS); range.removeModifier(BONUS);
        }
        // Re-sends the on state every 20 ticks, so clients that begin tracking the player later
        // also receive it.
        if (p.tickCount % 20 == 0) send(p, true);
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post event) {
        // Only direct melee counts: the player must be both source and direct entity, bare-handed,
        // active, with positive final damage. Swipe projectile hits use a null direct entity and
        // are therefore excluded.
        if (event.getSource().getEntity() instanceof ServerPlayer p
                && event.getSource().getDirectEntity() == p && p.getMainHandItem().isEmpty()
                && ACTIVE.containsKey(p.getUUID()) && event.getNewDamage() > 0.0F) {
            LivingEntity target = event.getEntity();
            p.serverLevel().sendParticles(ParticleTypes.CRIT, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 12, 0.3D, 0.3D, 0.3D, 0.12D);
            CloverSpellProgressionData.addDamageXp(p, "Bear Claw", event.getNewDamage());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops every entry without touching any player's attributes.
        ACTIVE.clear();
    }
}
