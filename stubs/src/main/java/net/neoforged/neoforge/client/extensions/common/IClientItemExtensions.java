// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** How an item looks on the client: its armour model, its item renderer, its layer tints. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};
    Map<Item, IClientItemExtensions> REGISTERED = new ConcurrentHashMap<>();

    static IClientItemExtensions of(ItemStack stack) { return of(stack.getItem()); }

    static IClientItemExtensions of(Item item) { return REGISTERED.getOrDefault(item, DEFAULT); }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) { return original; }

    default Model getGenericArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        HumanoidModel<?> replacement = getHumanoidArmorModel(livingEntity, itemStack, equipmentSlot, original);
        if (replacement != original) {
            copyProperties(original, replacement);
            return replacement;
        }
        return original;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyProperties(HumanoidModel from, HumanoidModel to) { from.copyPropertiesTo(to); }

    default void setupModelAnimations(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, Model model, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Gives null in this stub, unlike NeoForge, which by default returns the item renderer's
     * shared block-entity-without-level renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }

    /** The stack's dye colour (opaque), or white when it has none. */
    default int getDefaultDyeColor(ItemStack stack) { return 0xFFFFFFFF; }

    default int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx, int fallbackColor) {
        return layer.dyeable() ? fallbackColor : 0xFFFFFFFF;
    }
}
