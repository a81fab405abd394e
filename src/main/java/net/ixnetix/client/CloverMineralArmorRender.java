/*
 * Draws one worn armor piece onto a humanoid model, layer by layer. It copies the pose from
 * `parent` into `base` and shows only the parts that the slot covers. It then gets the armor model
 * and its animations through NeoForge's item hooks and draws each layer of the armor material.
 * Entities that `CloverGuardianLayer` marks active, or that are `TalosPuppetEntity`, have the
 * layer tint turned to greyscale and use different render types. All other entities draw with a
 * white tint through `CloverTalosRenderTypes.solid`.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.entity.TalosPuppetEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class CloverMineralArmorRender {
    public static <T extends LivingEntity> void piece(
            T entity,
            ItemStack stack,
            EquipmentSlot slot,
            HumanoidModel<T> parent,
            HumanoidModel<T> base,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            float swingProgress,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float headYaw,
            float headPitch
    ) {
        // Items that are not `ArmorItem`, and any call made while the Talos render types are not
        // ready, draw nothing.
        if (!(stack.getItem() instanceof ArmorItem item) || !CloverTalosRenderTypes.ready()) return;
        parent.copyPropertiesTo(base);
        // The parts are hidden after the pose is copied, so the switch below decides on its own
        // which parts end up visible.
        base.setAllVisible(false);
        switch (slot) {
            case HEAD -> base.head.visible = true;
            case CHEST -> {
                base.body.visible = true;
                base.leftArm.visible = true;
                base.rightArm.visible = true;
            }
            case LEGS -> {
                base.body.visible = true;
                base.leftLeg.visible = true;
                base.rightLeg.visible = true;
            }
            case FEET -> {
                base.leftLeg.visible = true;
                base.rightLeg.visible = true;
            }
            // The other slots (the hands and `BODY`) have no humanoid parts here, so nothing is
            // drawn for them.
            default -> {
                return;
            }
        }

        // `base`, with its pose and visibility already set, is passed as the default model for
        // this stack and slot.
        Model model = ClientHooks.getArmorModel(entity, stack, slot, base);
        IClientItemExtensions extensions = IClientItemExtensions.of(stack);
        extensions.setupModelAnimations(entity, stack, slot, model, swingProgress, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        // The index goes up for every layer, even one skipped for a zero tint, so each tint lookup
        // sees the layer's true position in the material.
        int layerIndex = 0;
        boolean guardian = CloverGuardianLayer.active(entity.getUUID());
        boolean copied = guardian || entity instanceof TalosPuppetEntity;
        for (ArmorMaterial.Layer layer : item.getMaterial().value().layers()) {
            // The `slot == LEGS` flag selects the inner-layer texture, which leggings use.
            ResourceLocation texture = ClientHooks.getArmorTexture(
                    entity,
                    stack,
                    layer,
                    slot == EquipmentSlot.LEGS,
                    slot
            );
            // Only copied armor asks the item for a layer tint; everything else always uses opaque
            // white.
            int tint = copied
                    ? extensions.getArmorLayerTintColor(stack, entity, layer, layerIndex, extensions.getDefaultDyeColor(stack))
                    : 0xFFFFFFFF;
            layerIndex++;
            // Rec. 709 luma on the RGB bytes: tint 0xFF8040C0 gives 128*0.2126 + 64*0.7152 +
            // 192*0.0722 = 86.848, which rounds to 87 (0x57), so the tint becomes 0xFF575757.
            if (copied && tint != 0) {
                // Copied armor is drawn in greyscale, keeping the tint's alpha
                int y = Math.round(((tint >>> 16) & 0xFF) * 0.2126f
                                + ((tint >>> 8) & 0xFF) * 0.7152f
                                + (tint & 0xFF) * 0.0722f);
                tint = (tint & 0xFF_000000) | y << 16 | y << 8 | y;
            }
            // A zero tint means the layer is skipped; a nonzero tint whose greyscale result is all
            // zero bits is skipped too.
            if (tint == 0) continue;
            // Guardian entities use a cutout, no-cull type over a texture from
            // `CloverGuardianTextures`; other copied entities use the surface type; everything
            // else uses the solid type.
            RenderType renderType = guardian
                    ? RenderType.entityCutoutNoCull(CloverGuardianTextures.texture(texture, false))
                    : copied
                            ? CloverTalosRenderTypes.surface(texture)
                            : CloverTalosRenderTypes.solid(texture);
            model.renderToBuffer(
                    pose,
                    buffers.getBuffer(renderType),
                    light,
                    OverlayTexture.NO_OVERLAY,
                    tint
            );
        }
    }
}
