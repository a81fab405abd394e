/*
 * Gives the two headwear items a custom item renderer and their own armor models through client
 * item extensions. Each Extension builds its model on first use, from the hat layer or the glasses
 * mesh. On every call it copies the wearer's pose into that model and shows only the head, and
 * only for the head slot.
 */
package net.ixnetix.client;

import net.ixnetix.client.renderer.CloverArmorItemRenderer;
import net.ixnetix.init.CloverHeadwearItems;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverHeadwearArmor {
    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent e) {
        e.registerItem(new Extension(true), CloverHeadwearItems.VANESSA_HAT.get());
        e.registerItem(new Extension(false), CloverHeadwearItems.MAGNA_GLASSES.get());
    }

    private static final class Extension implements IClientItemExtensions {
        private final boolean hat;
        private HumanoidModel model;

        Extension(boolean hat) {
            this.hat = hat;
        }

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return CloverArmorItemRenderer.get();
        }

        @Override
        public HumanoidModel getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                   EquipmentSlot slot, HumanoidModel original) {
            // The model is cached per extension, so one instance is reused and changed for every
            // wearer.
            if (model == null) {
                model = new HumanoidModel(hat
                        ? CloverHeadwearModels.hat().bakeRoot()
                        : CloverGlassesMesh.root());
            }
            original.copyPropertiesTo(model);
            model.setAllVisible(false);
            // Nothing is visible for any slot other than HEAD.
            model.head.visible = slot == EquipmentSlot.HEAD;
            return model;
        }
    }
}
