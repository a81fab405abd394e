/*
 * Registers one plain single-stack item, origin_flash_blade, on the item RegisterEvent; BLADE is a
 * holder on the same id and resolves to that item only after registration.
 */
package net.ixnetix.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverOriginFlashItems {
    public static final DeferredHolder<Item, Item> BLADE = DeferredHolder.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("ixnetix", "origin_flash_blade"));
    private CloverOriginFlashItems() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(BLADE.getId(), new Item(new Item.Properties().stacksTo(1))));
    }
}
