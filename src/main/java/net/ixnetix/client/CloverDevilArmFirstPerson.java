/*
 * Replaces the first-person right arm with the devil arm model. This happens when the player shows
 * a permanent devil arm or wears the devil arm item on the chest, unless unionArmor applies or the
 * player is invisible. Cancelling the event stops the normal arm from drawing.
 */
package net.ixnetix.client;

import net.ixnetix.init.CloverDevilArmItems;
import net.ixnetix.item.DevilArmItem;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDevilArmFirstPerson {
    private static ModelPart arm;

    @SubscribeEvent
    public static void render(RenderArmEvent e) {
        if (e.getArm() != HumanoidArm.RIGHT || e.getPlayer().isInvisible()) return;
        if (CloverPermanentDevilArm.unionArmor(e.getPlayer())) return;
        if (!CloverPermanentDevilArm.visible(e.getPlayer()) && !e.getPlayer().getItemBySlot(EquipmentSlot.CHEST).is(CloverDevilArmItems.DEVIL_ARM.get())) return;
        if (arm == null) arm = CloverDevilArmModel.layer().bakeRoot().getChild("right_arm");
        // The cached part keeps the tilt and slim-skin offset between calls, so its pose is reset
        // every frame.
        arm.resetPose();
        arm.zRot = 0.1F;
        if (e.getPlayer().getSkin().model() == PlayerSkin.Model.SLIM) arm.y = 2.5F;
        arm.render(e.getPoseStack(), e.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(DevilArmItem.TEXTURE)), e.getPackedLight(), OverlayTexture.NO_OVERLAY);
        e.setCanceled(true);
    }
}
