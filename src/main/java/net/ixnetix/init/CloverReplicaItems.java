/*
 * Registers four copied-sword items named replica_demon_* and lets callers fetch one by position
 * as a default stack.
 */
package net.ixnetix.init;

import java.util.List;

import net.ixnetix.item.CopiedSwordItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverReplicaItems {
    /**
     * List order fixes the index used by stack: 0 slayer, 1 dweller, 2 destroyer, 3 slasher.
     */
    private static final List<ResourceLocation> IDS = List.of("slayer", "dweller", "destroyer", "slasher").stream()
            .map(name -> ResourceLocation.fromNamespaceAndPath("ixnetix", "replica_demon_" + name)).toList();

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> IDS.forEach(id -> helper.register(id, new CopiedSwordItem())));
    }

    /**
     * Negative indices and indices of 4 or more give ItemStack.EMPTY instead of throwing; valid
     * ones need the item registry already filled.
     */
    public static ItemStack stack(int index) {
        return index < 0 || index >= IDS.size() ? ItemStack.EMPTY : BuiltInRegistries.ITEM.get(IDS.get(index)).getDefaultInstance();
    }
}
