/*
 * Registers a beneficial mob effect under ixnetix:elf_reincarnation when the mod bus fires
 * RegisterEvent, and effect() later looks it up in the built-in registry by that same ID.
 */
package net.ixnetix.potion;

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
public final class ElfReincarnationMobEffect extends MobEffect {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("ixnetix", "elf_reincarnation");

    /**
     * The constructor is private, so the only instance is the one created in register.
     */
    private ElfReincarnationMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xF5BD5B);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, helper ->
                helper.register(ID, new ElfReincarnationMobEffect()));
    }

    public static Holder<MobEffect> effect() {
        // Throws if called before registration has run, because the holder lookup is empty until
        // then.
        return BuiltInRegistries.MOB_EFFECT.getHolder(ID).orElseThrow();
    }
}
