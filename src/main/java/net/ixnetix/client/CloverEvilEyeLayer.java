/*
 * Draws a slightly domed, textured eye patch on the front of a player's head, on the client only,
 * when the player is visible and their armor attribute carries the CloverEvilEye.MARK modifier.
 * When the AddLayers event fires, one layer is attached to each player skin renderer. Each frame
 * that layer checks the attribute, and renderEye builds an 8 by 8 grid of quads placed by the head
 * part's transform.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.network.CloverEvilEye;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverEvilEyeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/evil_eye.png");

	public CloverEvilEyeLayer(PlayerRenderer renderer) {
		super(renderer);
	}

	@SubscribeEvent
	public static void register(EntityRenderersEvent.AddLayers event) {
		for (PlayerSkin.Model skin : event.getSkins()) {
			// The cast through Object lets the renderer from getSkin be used as a PlayerRenderer;
			// skins with no renderer are skipped.
			PlayerRenderer renderer = (PlayerRenderer)(Object)event.getSkin(skin);
			if (renderer != null) {
				renderer.addLayer(new CloverEvilEyeLayer(renderer));
			}
		}
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float swing,
			float amount, float partial, float age, float yaw, float pitch) {
		// getAttribute can return null, so the null test must come before hasModifier.
		AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
		if (!player.isInvisible() && armor != null && armor.hasModifier(CloverEvilEye.MARK)) {
			renderEye(pose, buffers, light, getParentModel().head);
		}
	}

	public static void renderEye(PoseStack pose, MultiBufferSource buffers, int light, ModelPart head) {
		pose.pushPose();
		head.translateAndRotate(pose);
		// The 1/16 scale lets vertex give its coordinates as sixteenths of the head transform's
		// unit.
		pose.scale(0.0625F, 0.0625F, 0.0625F);
		VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
		// Each cell emits its four corners in one winding order, giving 64 quads in total.
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				vertex(vertices, pose, x, y, light);
				vertex(vertices, pose, x, y + 1, light);
				vertex(vertices, pose, x + 1, y + 1, light);
				vertex(vertices, pose, x + 1, y, light);
			}
		}
		// Restores the pose pushed above, so later layers are not offset by the head transform.
		pose.popPose();
	}

	// Maps a grid point onto the eye quad in front of the face, pushed outward toward the centre.
	private static void vertex(VertexConsumer consumer, PoseStack pose, int x, int y, int light) {
		float u = x / 8.0F;
		float t = y / 8.0F;
		float dx = 2.0F * u - 1.0F;
		float dy = 2.0F * t - 1.0F;
		// The bulge is 1 at the grid centre and 0 at the edges. For x=y=4, dx=dy=0 and
		// z=-5.08-0.42=-5.50; for x=y=0, bulge is max(0,-1)=0 and z=-5.08.
		float bulge = Math.max(0.0F, 1.0F - dx * dx - dy * dy);
		// Across the grid, x spans -1.22 to 1.22 and y spans -7.73 to -4.77, while u and t run
		// over the whole texture.
		consumer.addVertex(pose.last().pose(), dx * 1.22F, -6.25F + dy * 1.48F, -5.08F - 0.42F * bulge).setColor(-1)
				.setUv(u, t).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0.0F, 0.0F, -1.0F);
	}
}
