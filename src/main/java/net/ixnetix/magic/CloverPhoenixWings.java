/*
 * Grants a player timed flight with a 4% total speed boost, tracked by a tick counter in
 * persistent data and a transient speed modifier. cast sets the counter and applies both. The
 * post-tick handler keeps the modifier in place and counts down, and dismiss clears both once time
 * runs out or the player dies. Whether the wings are up is read from the modifier, not the
 * counter.
 */
package net.ixnetix.magic;

import net.ixnetix.network.CloverPuppetAvatar;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverPhoenixWings {
    private static final String REMAINING = "ixnetix_phoenix_wing_ticks";
    private static final AttributeModifier SPEED = new AttributeModifier(
            ResourceLocation.parse("ixnetix:phoenix_wings"), 0.04,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    public static boolean active(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.hasModifier(SPEED.id());
    }

    public static void dismiss(ServerPlayer player) {
        player.getPersistentData().remove(REMAINING);
        player.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SPEED.id());
        CloverTransformationServerHandler.updateDevilUnionFlight(player);
    }

    public static void cast(ServerPlayer player) {
        // When the puppet avatar check says to keep existing wings, the cast changes nothing.
        if (CloverPuppetAvatar.keepPersonalPhoenixWings(player)) return;
        player.getPersistentData().putInt(REMAINING, 400);
        enable(player);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.fallDistance = 0;
        player.playSound(SoundEvents.FIRECHARGE_USE, 1, 0.8F);
    }

    private static void enable(ServerPlayer player) {
        // The active check keeps the same modifier from being added twice, which the attribute
        // would reject with an exception.
        if (!active(player)) player.getAttribute(Attributes.MOVEMENT_SPEED).addTransientModifier(SPEED);
        CloverTransformationServerHandler.updateDevilUnionFlight(player);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int remaining = player.getPersistentData().getInt(REMAINING);
        // A missing key reads as 0. With 400 ticks, the countdown goes from 400 down to 2, so
        // dismiss fires on the 400th tick, when 1 is read.
        if (remaining <= 1 || !player.isAlive()) {
            // Nothing to clean up here; a modifier left without a counter still reaches dismiss.
            if (remaining == 0 && !active(player)) return;
            dismiss(player);
            return;
        }
        // Transient modifiers are not saved, so this puts the boost back after a reload while
        // ticks remain.
        if (!active(player)) enable(player);
        player.getPersistentData().putInt(REMAINING, remaining - 1);
    }
}
