/*
 * Declares and registers a beneficial mob effect under the ixnetix:nemean_armor id. It adds no
 * attribute modifiers and no tick behaviour of its own, so it acts as a flag that other code can
 * test through effect().
 */
package net.ixnetix.magic;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverNemeanEffect extends MobEffect {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "nemean_armor");

    private CloverNemeanEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB9DBE5);
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        e.register(Registries.MOB_EFFECT, h -> h.register(ID, new CloverNemeanEffect()));
    }

    public static Holder<MobEffect> effect() {
        // Throws if called before the registration event has added the effect to the registry.
        return BuiltInRegistries.MOB_EFFECT.getHolder(ID).orElseThrow();
    }
}
