/*
 * Chest-slot cloak under the shared cloak material whose worn texture is fixed at construction
 * from the given name. texture() and getArmorTexture return that same location for every stack,
 * wearer, slot and layer. The tooltip adds one gray translated line after the base lines.
 */
package net.ixnetix.item;

import java.util.List;

import net.ixnetix.init.CloverCloakItems;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class SquadCloakItem extends ArmorItem {
    /**
     * Built once in the constructor and shared by every stack of this item.
     */
    private final ResourceLocation texture;

    public SquadCloakItem(String name) {
        super(CloverCloakItems.MATERIAL, Type.CHESTPLATE, new Properties().stacksTo(1));
        // For example, the name "x" gives ixnetix:textures/entities/x.png. The name must be a
        // valid resource path, or construction throws.
        texture = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/" + name + ".png");
    }

    public ResourceLocation texture() {
        return texture;
    }

    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer,
            boolean innerModel) {
        return texture;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Appended after the super call, so the gray line sits below any base tooltip lines.
        tooltip.add(Component.translatable("tooltip.ixnetix.squad_cloak").withStyle(ChatFormatting.GRAY));
    }
}
