/*
 * Supplies a custom item renderer for the regalia sword that builds crystal meshes as it draws
 * instead of using a baked model. The handler runs on the mod bus and registers one client
 * extension whose renderer is created on first request. Each render sets the crystal material's
 * time, positions the mesh for the display context and weapon kind, and passes the resulting
 * matrix to the mesh builder. active tells other code whether an entity holds a regalia weapon in
 * its main hand.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.item.RegaliaSwordItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverRegaliaHands {
    public static boolean active(LivingEntity entity) {
        return entity != null
                && entity.getMainHandItem().getItem() instanceof RegaliaSwordItem;
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Created lazily, so the dispatchers the constructor reads are fetched at first use
            // rather than during registration.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new SwordRenderer();
                return renderer;
            }
        }, CloverGravityItems.REGALIA_SWORD.get());
    }

    private static final class SwordRenderer extends BlockEntityWithoutLevelRenderer {
        SwordRenderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                           MultiBufferSource source, int light, int overlay) {
            // Nothing is drawn until the crystal material exists.
            if (CloverShangrilaEffects.Material.crystal == null) return;
            // Pass the current game time to the crystal material.
            var level = Minecraft.getInstance().level;
            // The time is 0 when no level is loaded.
            CloverShangrilaEffects.material(level == null ? 0 : level.getGameTime());
            var weapon = RegaliaSwordItem.kind(stack);
            // Left-hand contexts are mirrored on X.
            var leftHand = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
            // Held covers every first-person context and both third-person hands; ground, fixed
            // and head contexts get only the centring.
            var held = context.firstPerson() || leftHand
                    || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            pose.pushPose();
            // Moves to the centre of the item's unit cube before any rotation or scale.
            pose.translate(0.5, 0.5, 0.5);
            if (held) {
                if (leftHand) pose.scale(-1, 1, 1);
                // Per-weapon hold angle, scale and offset.
                switch (weapon) {
                    // Kinds 2 and 5 tilt around X, more in first person, shrink to 0.78 and then
                    // lift by 0.87 for kind 5 or 0.24 for kind 2 in the scaled space.
                    case 2, 5 -> {
                        pose.mulPose(Axis.XP.rotationDegrees(context.firstPerson()
                                ? -24 : -18));
                        pose.scale(0.78F, 0.78F, 0.78F);
                        pose.translate(0, weapon == 5 ? 0.87 : 0.24, 0);
                    }
                    case 3 -> {
                        // Kind 3 turns around Y instead, 112 degrees in first person against 8 in
                        // third.
                        pose.mulPose(Axis.YP.rotationDegrees(context.firstPerson()
                                ? 112 : 8));
                        pose.scale(0.79F, 0.79F, 0.79F);
                        pose.translate(0, 0.24, 0);
                    }
                    // Other kinds, kind 1 included, keep the plain centred pose.
                    default -> {}
                }
            } else if (context == ItemDisplayContext.GUI) {
                // In GUI slots the mesh is lowered, less for kind 5, and shrunk to 0.8 except for
                // kind 1.
                pose.translate(0, weapon == 5 ? -0.08 : -0.34, 0);
                if (weapon != 1) pose.scale(0.80F, 0.80F, 0.80F);
            }
            // The mesh takes the matrix as it stands now, so every transform above has to come
            // before it.
            var body = new CloverRegaliaMesh(source.getBuffer(CloverShangrilaEffects.CRYSTAL),
                    pose.last().pose());
            body.draw(weapon);
            pose.popPose();
        }
    }
}
