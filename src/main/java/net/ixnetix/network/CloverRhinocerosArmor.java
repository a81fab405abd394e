package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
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

import org.joml.Vector3f;

/**
 * Beast magic spell 1 wraps the caster in a rhinoceros aura for 400 ticks: incoming damage is cut
 * by 40% and knockback resistance rises by 0.6. The end time is tracked per player UUID in game
 * ticks.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRhinocerosArmor {
    private static final ResourceLocation BONUS = ResourceLocation.parse("ixnetix:rhinoceros_armor");
    private static final long DURATION = 400L;
    private static final float DAMAGE_TAKEN = 0.6F;
    /**
     * Maps a player UUID to the game time at which the aura ends. Emptied on server stop so
     * entries cannot leak into the next server in the same process.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    public static boolean matches(int magic, int spell) {
        return "beast".equals(CloverMagicData.magicId(magic))
                && spell == 1;
    }

    /**
     * Also requires beast to still be the active magic, so switching magic ends the aura on the
     * next tick.
     */
    public static boolean active(ServerPlayer p) {
        return p.isAlive()
                && ACTIVE.getOrDefault(p.getUUID(), 0L) > p.level().getGameTime()
                && "beast".equals(CloverMagicData.magicId(
                CloverMagicServerHandler.getActiveMagicType(p)));
    }

    public static void cast(ServerPlayer p) {
        // Recasting restarts the 20 seconds from now rather than extending them.
        ACTIVE.put(p.getUUID(), p.level().getGameTime() + DURATION);

        AttributeInstance knockback = p.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            // Removing first avoids the error raised when a modifier id is already applied.
            knockback.removeModifier(BONUS);
            knockback.addTransientModifier(new AttributeModifier(
                    BONUS, 0.60D,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        p.serverLevel().playSound(null, p.getX(), p.getY() + 1.0D, p.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.0F, 0.7F);
        send(p, true);
    }

    private static void send(ServerPlayer p, boolean on) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                p, new CloverRhinocerosArmorPayload(p.getId(), on));
    }

    /**
     * Safe to call for players with no aura. It still sends an "off" packet.
     */
    private static void clear(ServerPlayer p) {
        ACTIVE.remove(p.getUUID());
        AttributeInstance knockback = p.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) knockback.removeModifier(BONUS);
        send(p, false);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !ACTIVE.containsKey(p.getUUID())) return;

        if (!active(p)) {
            clear(p);
            return;
        }

        // Resending once a second corrects clients that missed the start packet; the client
        // stops drawing the aura 40 ticks after the last refresh.
        if (p.tickCount % 20 == 0) {
            send(p, true);
        }

        if (p.tickCount % 5 == 0) {
            p.serverLevel().sendParticles(
                    new DustParticleOptions(
                            new Vector3f(1.0F, 0.72F, 0.2F), 1.0F),
                    p.getX(), p.getY() + p.getBbHeight() * 0.55D, p.getZ(),
                    2, 0.35, 0.45, 0.35, 0.0);
        }
    }

    /**
     * Damage tagged to bypass effects keeps its full amount. The damage kept off counts as
     * defense XP for the spell.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !ACTIVE.containsKey(p.getUUID())
                || !active(p) || event.getSource().is(DamageTypeTags.BYPASSES_EFFECTS)) return;
        float before = event.getNewDamage();
        event.setNewDamage(before * DAMAGE_TAKEN);
        CloverSpellProgressionData.addDefenseXp(p, "Rhinoceros Armor", before - event.getNewDamage());
    }

    /**
     * Players who start tracking later missed the original broadcast, so they get the current
     * state here.
     */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target
                && ACTIVE.containsKey(target.getUUID()) && active(target)) {
            PacketDistributor.sendToPlayer(viewer,
                    new CloverRhinocerosArmorPayload(target.getId(), true));
        }
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { ACTIVE.clear(); }

    private CloverRhinocerosArmor() {
    }
}
