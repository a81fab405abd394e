// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class ClientHooks {
    /** The model to draw the armour stack with: its client extension's, or the given one. */
    public static Model getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return IClientItemExtensions.of(stack).getGenericArmorModel(entity, stack, slot, original);
    }

    /** The texture of one armour layer: the item's own choice, or the layer's default. */
    public static ResourceLocation getArmorTexture(Entity entity, ItemStack stack, ArmorMaterial.Layer layer, boolean innerModel, EquipmentSlot slot) {
        ResourceLocation own = stack.getItem().getArmorTexture(stack, entity, slot, layer, innerModel);
        return own != null ? own : layer.texture(innerModel);
    }
}
