/*
 * Adds a layer to each player skin renderer that, while CloverNemeanArmor reports the player
 * active and the player is visible, draws a full diamond armor set. The pieces are not taken from
 * the player's worn equipment. Each piece is passed with its slot and a matching armor model to
 * CloverMineralArmorRender.piece.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.network.CloverNemeanArmor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Renders a full set of diamond armor on visible players while the Nemean armor is active. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverNemeanVisual {
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers e) {
        for (PlayerSkin.Model skin : e.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) e.getSkin(skin); if (renderer == null) continue;
            // Inner and outer armor models are baked per renderer and captured by that renderer's
            // layer.
            HumanoidModel<AbstractClientPlayer> inner = new HumanoidModel<>(e.getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
            HumanoidModel<AbstractClientPlayer> outer = new HumanoidModel<>(e.getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
            renderer.addLayer(new RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>(renderer) { @Override public void render(PoseStack p, MultiBufferSource b, int light, AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw, float pitch) {
                if (!CloverNemeanArmor.active(player) || player.isInvisible()) return;
                // All four items are armor items, so the cast below succeeds and gives each piece
                // its slot.
                for (Item item : new Item[] { Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS }) {
                    EquipmentSlot slot = ((ArmorItem) item).getEquipmentSlot();
                    // Leggings use the inner armor model and the other slots use the outer one; a
                    // new stack is built per piece on every render.
                    CloverMineralArmorRender.piece(player, new ItemStack(item), slot, getParentModel(), slot == EquipmentSlot.LEGS ? inner : outer, p, b, light, swing, amount, partial, age, yaw, pitch);
                }
            }});
        }
    }
}
