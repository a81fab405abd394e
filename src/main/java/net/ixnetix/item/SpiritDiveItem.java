/*
 * Armor piece under the black-form armor material whose displayed name and worn texture both come
 * from the stack's custom data component. getName reads an integer transformation id from that
 * data to pick a literal name. getArmorTexture reads a spirit string from the same data and passes
 * it to the client texture lookup.
 */
package net.ixnetix.item;

import net.ixnetix.client.CloverSpiritDiveTextures;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;

public final class SpiritDiveItem extends ArmorItem {
    public SpiritDiveItem(Type type) {
        super(BlackFormItem.ARMOR_MATERIAL, type, new Properties().stacksTo(1).rarity(Rarity.RARE));
    }

    @Override
    public Component getName(ItemStack stack) {
        // A stack without custom data falls back to EMPTY, and getInt gives 0 for an absent key,
        // so unmarked stacks skip both literal names. Id 13 is tested before 12.
        if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getInt("ixnetix_transformation_id") == 13) {
            return Component
                    .literal(getType() == Type.HELMET ? "Saint Spirit Dive Crown" : "Saint Spirit Dive Robe");
        }
        if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getInt("ixnetix_transformation_id") == 12) {
            return Component
                    .literal(getType() == Type.HELMET ? "Full Spirit Dive Crown" : "Full Spirit Dive Robe");
        }
        // Any type other than HELMET gets the Robe fallback, which shows only when the description
        // key has no translation.
        return Component.translatableWithFallback(getDescriptionId(stack),
                getType() == Type.HELMET ? "Spirit Dive Crown" : "Spirit Dive Robe");
    }

    /**
     * On the client, the texture is chosen from the "ixnetix_dive_spirit" string in custom
     * data. The server always gets one fixed path, so the client texture lookup never runs there.
     */
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer,
            boolean innerModel) {
        return entity.level().isClientSide()
                ? CloverSpiritDiveTextures.texture(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getString("ixnetix_dive_spirit"))
                : ResourceLocation.parse("ixnetix:textures/entities/spirtdive.png");
    }
}
