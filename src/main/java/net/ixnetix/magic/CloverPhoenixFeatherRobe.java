/*
 * Defines a timed, beneficial fire-themed effect that the player cast applies for 160 ticks. While
 * it runs, each server tick puts out the entity's fire and every twentieth tick heals it. Standing
 * in water or bubbles ends it early. visualTicks gives other code a remaining-time figure, falling
 * back to the effect's attribute modifier when the instance itself is not found.
 */
package net.ixnetix.magic;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverPhoenixFeatherRobe extends MobEffect {
    private static final int DURATION = 160;
    private static final ResourceLocation ID = ResourceLocation.parse("ixnetix:phoenix_feather_robe");

    private CloverPhoenixFeatherRobe() {
        super(MobEffectCategory.BENEFICIAL, 0xFF823E);
        // A zero-valued add changes no speed; its only job is to mark the entity with the ID that
        // visualTicks checks.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, ID, 0.0, AttributeModifier.Operation.ADD_VALUE);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, registry -> registry.register(ID, new CloverPhoenixFeatherRobe()));
    }

    public static void cast(ServerPlayer player) {
        // Amplifier 0, not ambient, particles hidden, icon shown.
        player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(ID).orElseThrow(),
                DURATION, 0, false, false, true));
    }

    public static int visualTicks(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(BuiltInRegistries.MOB_EFFECT.getHolder(ID).orElseThrow());
        if (effect != null) return effect.getDuration();
        // Without the effect instance, fall back to the attribute modifier as a marker
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // The fallback counts down from 80 to 41 and wraps every 40 ticks; for example, tickCount
        // 45 gives 75.
        return speed != null && speed.hasModifier(ID) ? 80 - entity.tickCount % 40 : 0;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Returning false makes the game remove the effect, so water cancels the robe.
        if (entity.isInWaterOrBubble()) return false;
        if (!entity.level().isClientSide()) {
            entity.clearFire();
            int remaining = entity.getEffect(BuiltInRegistries.MOB_EFFECT.getHolder(ID).orElseThrow()).getDuration();
            // Duration is read before this tick's countdown, so the first tick gives remaining 160
            // and elapsed 1. Remaining 141 gives elapsed 20, the first heal, which is 0.5 health
            // at 20 max health.
            int elapsed = DURATION - remaining + 1;
            // Heal 2.5% of max health once every 20 ticks
            if (elapsed % 20 == 0) entity.heal(entity.getMaxHealth() * 0.025F);
        }
        return true;
    }
}
