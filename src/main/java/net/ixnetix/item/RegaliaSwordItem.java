/*
 * A single item class covers the sword, spear, axe and lance forms. The form is stored as custom
 * model data and selects the translation key and fallback name. The item is temporary: each server
 * inventory tick deletes it unless a JesterGarandrosEntity with regalia blades or an armed
 * ServerPlayer holds it, and dropped copies are discarded.
 */
package net.ixnetix.item;

import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.network.CloverRegalia;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;

public class RegaliaSwordItem extends SwordItem {
    public RegaliaSwordItem() {
        super(Tiers.IRON, new Item.Properties()
                .stacksTo(1)
                .attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F)));
    }

    /**
     * The kind becomes the model data value, so weapon(3) yields a stack named Regalia Axe.
     */
    public static ItemStack weapon(int kind) {
        ItemStack stack = new ItemStack(CloverGravityItems.REGALIA_SWORD.get());
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(kind));
        return stack;
    }

    /**
     * Missing model data reads as 1. Kind 1 and any kind other than 2, 3 or 5 use the sword key
     * and name.
     */
    public static int kind(ItemStack stack) {
        CustomModelData model = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return model == null ? 1 : model.value();
    }

    @Override
    public String getDescriptionId(ItemStack stack) {
        return switch (kind(stack)) {
            case 2 -> "item.ixnetix.regalia_spear";
            case 3 -> "item.ixnetix.regalia_axe";
            case 5 -> "item.ixnetix.regalia_lance";
            default -> super.getDescriptionId(stack);
        };
    }

    @Override
    public Component getName(ItemStack stack) {
        String fallback = switch (kind(stack)) {
            case 2 -> "Regalia Spear";
            case 3 -> "Regalia Axe";
            case 5 -> "Regalia Lance";
            default -> "Regalia Sword";
        };
        // Uses the translated key when it exists and otherwise falls back to the English name
        // chosen above.
        return Component.translatableWithFallback(getDescriptionId(stack), fallback);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide()) {
            return;
        }
        if (entity instanceof JesterGarandrosEntity jester && jester.hasRegaliaBlades()) {
            return;
        }
        // Any holder that is not an armed ServerPlayer loses the stack, including a jester without
        // blades.
        if (!(entity instanceof ServerPlayer p) || !CloverRegalia.armed(p)) {
            stack.setCount(0);
        }
    }

    /**
     * Discarded on the server, so a dropped copy never stays in the world.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!entity.level().isClientSide()) {
            entity.discard();
        }
        return true;
    }
}
