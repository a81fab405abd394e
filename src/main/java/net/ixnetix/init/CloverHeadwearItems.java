/*
 * Declares two headwear items in a deferred item register and lists them in the armor creative
 * tab, hat first. The register creates the items only once it is attached to the mod event bus;
 * until then the DeferredItem handles hold only their ids.
 */
package net.ixnetix.init;

import net.ixnetix.item.CharacterHeadwearItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverHeadwearItems {

    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("ixnetix");

    public static final DeferredItem<CharacterHeadwearItem> VANESSA_HAT =
            REGISTRY.register("vanessa_hat", () -> new CharacterHeadwearItem(true));

    public static final DeferredItem<CharacterHeadwearItem> MAGNA_GLASSES =
            REGISTRY.register("magna_glasses", () -> new CharacterHeadwearItem(false));

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Any other tab is skipped, so these two items appear in this one tab only.
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ARMOR.getKey())) {
            event.accept(VANESSA_HAT);
            event.accept(MAGNA_GLASSES);
        }
    }
}
