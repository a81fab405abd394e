/*
 * Registers a single-stack dungeon atlas item whose right-click opens the dungeon map for the
 * server player, and lists it in the items creative tab. The item is an anonymous subclass built
 * inside RegisterEvent, and ATLAS is a holder on the same id that resolves to it once registration
 * has run.
 */
package net.ixnetix.init;

import java.util.List;

import net.ixnetix.dungeon.DungeonMap;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverMapItem {

    private static final ResourceLocation ID = ResourceLocation.parse("ixnetix:dungeon_atlas");
    /**
     * ATLAS.get() only works after the item registry is filled, as it is when the creative-tab
     * listener runs.
     */
    public static final DeferredHolder<Item, Item> ATLAS = DeferredHolder.create(Registries.ITEM, ID);

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(ID, new Item(new Item.Properties().stacksTo(1)) {
            @Override
            public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
                // Only the server acts; each open blocks the next for 40 ticks, two seconds at 20
                // ticks per second.
                if (player instanceof ServerPlayer server && !server.getCooldowns().isOnCooldown(this)) {
                    server.getCooldowns().addCooldown(this, 40);
                    DungeonMap.open(server);
                }
                // Reports success on both sides without consuming the stack, also while on
                // cooldown, so the client still swings the hand.
                return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
            }

            @Override
            public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> components, TooltipFlag flag) {
                components.add(Component.literal("Right-click inside a dungeon to view its 3D map.").withStyle(ChatFormatting.AQUA));
            }
        }));
    }

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) event.accept(ATLAS.get());
    }
}
