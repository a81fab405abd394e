/*
 * Renders the Mereoleona mob with one fixed texture and two extra layers. Each layer reads the
 * controller player's client state when there is one, and otherwise the entity's own flags. The
 * first redraws the model at a fixed light value in a palette color from heat, with alpha rising
 * with heat, and adds a fainter white shell. The second draws a colored outline through the
 * outline buffer while the mana skin state is active.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverHellfireEffects;
import net.ixnetix.client.CloverManaSkinClientState;
import net.ixnetix.client.CloverPuppetAvatarClient;
import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.client.CloverShaderCompatibility;
import net.ixnetix.client.model.Modelmereoleona_vermillion;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.MereoleonaSpadeRaidEntity;
import net.ixnetix.transformation.CloverHellfirePalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class MereoleonaRenderer extends MobRenderer<MereoleonaEntity, Modelmereoleona_vermillion<MereoleonaEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/mereoleona_vermillion.png");

	public MereoleonaRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelmereoleona_vermillion<>(context.bakeLayer(Modelmereoleona_vermillion.LAYER_LOCATION)), 0.5F);
		this.addLayer(new RenderLayer<>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn,
					MereoleonaEntity entity, float limbSwing, float limbSwingAmount, float partialTicks,
					float ageInTicks, float netHeadYaw, float headPitch) {
				Player controller = CloverPuppetAvatarClient.controller(entity);
				// With a controller, visibility follows that player's UUID in
				// CloverHellfireEffects; without one, only a MereoleonaSpadeRaidEntity whose
				// hellfireActive is true qualifies.
				boolean visible = controller != null
						? CloverHellfireEffects.active(controller.getUUID())
						: entity instanceof MereoleonaSpadeRaidEntity r && r.hellfireActive();
				if (!visible || entity.isInvisible() || !entity.isAlive()) return;
				// The cast runs only with no controller and visible true, which the pattern test
				// above allows only for MereoleonaSpadeRaidEntity.
				float heat = controller != null
						? CloverHellfireEffects.meter(controller.getUUID())
						: ((MereoleonaSpadeRaidEntity) entity).hellfireHeat();
				// Heat raises the glow alpha from a base of 125: heat 100 gives 125 + 60 = 185,
				// which goes into the top byte above the palette RGB.
				int alpha = 125 + (int)(heat * 0.6f);
				int rgb = CloverHellfirePalette.color(heat);
				poseStack.pushPose();
				// The 1.008 scale puts both passes just outside the base model's surface.
				poseStack.scale(1.008F, 1.008F, 1.008F);
				this.getParentModel().renderToBuffer(poseStack,
						bufferIn.getBuffer(CloverRenderTypes.bodyGlow(entityTexture)),
						15728880, OverlayTexture.NO_OVERLAY, (alpha << 24) | rgb);
				VertexConsumer shell = bufferIn.getBuffer(CloverRenderTypes.bodyGlow(
						ResourceLocation.parse("neoforge:textures/white.png")));
				// The shell uses a lower alpha of 40 plus 0.35 per unit of heat, so heat 100 gives
				// 75 over the same color.
				int shellColor = ((40 + (int)(heat * 0.35f)) << 24) | rgb;
				this.getParentModel().renderToBuffer(poseStack, shell,
						15728880, OverlayTexture.NO_OVERLAY, shellColor);
				poseStack.popPose();
			}
		});
		this.addLayer(new RenderLayer<>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn,
					MereoleonaEntity entity, float limbSwing, float limbSwingAmount, float partialTicks,
					float ageInTicks, float netHeadYaw, float headPitch) {
				Player controller = CloverPuppetAvatarClient.controller(entity);
				// With a controller, any non-negative magicType counts as active; otherwise the
				// entity's manaSkinActive flag decides.
				boolean invulnerable = controller != null
						? CloverManaSkinClientState.magicType(controller.getUUID()) >= 0
						: entity.manaSkinActive();
				if (entity.isInvisible() || !entity.isAlive() || !invulnerable) return;
				Minecraft mc = Minecraft.getInstance();
				// Returns during shadow passes reported by CloverShaderCompatibility, so no
				// outline is queued there.
				if (CloverShaderCompatibility.shadowPass()) return;
				OutlineBufferSource outline = mc.renderBuffers().outlineBufferSource();
				// The hellfire palette is used only for a spade-raid entity with hellfire active;
				// otherwise 0xFF6C1C is used and split into 255, 108 and 28 for setColor.
				int rgb = entity instanceof MereoleonaSpadeRaidEntity r && r.hellfireActive()
						? CloverHellfirePalette.color(r.hellfireHeat()) : 0xFF6C1C;
				outline.setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255);
				this.getParentModel().renderToBuffer(poseStack,
						outline.getBuffer(CloverRenderTypes.manaSkinGlow(entityTexture)),
						packedLightIn, LivingEntityRenderer.getOverlayCoords(entity, 0F), -1);
				// Without this request the level renderer would not run its outline pass for the
				// buffer filled above.
				mc.levelRenderer.requestOutlineEffect();
			}
		});
	}

	@Override
	public ResourceLocation getTextureLocation(MereoleonaEntity entity) {
		return entityTexture;
	}
}
