/*
 * Draws the warrior on the player humanoid model, with a body texture and two see-through overlay
 * shells. Soul warriors swap in recoloured copies of both textures. Those copies are built once
 * per renderer instance, when its fields are set. Each frame the added layer scrolls a flame
 * texture over a slightly enlarged copy of the model. It then draws a wider glow shell. The scale
 * override makes the warrior rise from a flat sliver over its first twelve ticks.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;

import net.ixnetix.IxnetixMod;
import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class ExercitusLeonumWarriorRenderer extends HumanoidMobRenderer<ExercitusLeonumWarriorEntity, HumanoidModel<ExercitusLeonumWarriorEntity>> {
	private static final ResourceLocation SKIN = ResourceLocation.parse("ixnetix:textures/entities/exercitus_warrior.png");
	private static final ResourceLocation FIRE = ResourceLocation.parse("ixnetix:textures/entities/exercitus_flame.png");
	/**
	 * These are instance fields, so every renderer built reads both source textures again and
	 * registers them again under the same dynamic names.
	 */
	private final ResourceLocation soulSkin = soulTexture(SKIN), soulFire = soulTexture(FIRE);

	// Builds a recoloured copy of the texture: red drives blue, green is lifted toward red.
	private static ResourceLocation soulTexture(ResourceLocation source) {
		// This needs a running client with its resource and texture managers ready, because it is
		// called while the renderer's fields are set.
		Minecraft mc = Minecraft.getInstance();
		// For the skin, this gives ixnetix:dynamic/soul/textures/entities/exercitus_warrior.png,
		// which keeps the recoloured copy apart from its source.
		ResourceLocation target = ResourceLocation.fromNamespaceAndPath("ixnetix", "dynamic/soul/" + source.getPath());
		try (InputStream stream = mc.getResourceManager().open(source)) {
			var image = NativeImage.read(stream);
			for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
				// NativeImage packs red in the low byte and blue in bits 16 to 23, so the shifts
				// read the channels in that order.
				int p = image.getPixelRGBA(x, y), r = p & 255, g = p >>> 8 & 255, b = p >>> 16 & 255;
				// Alpha is kept. Red and blue trade places, and green is raised to at least three
				// quarters of the old red. For example, r=200, g=60, b=20 becomes red 20, green
				// max(60,150)=150, blue 200.
				image.setPixelRGBA(x, y, (p & 0xFF000000) | (r << 16) | (Math.max(g, r * 3 / 4) << 8) | b);
			}
			// The image is handed to the DynamicTexture and is not closed here.
			mc.getTextureManager().register(target, new DynamicTexture(image));
			return target;
		} catch (IOException exception) {
			IxnetixMod.LOGGER.error("Could not load soul flame texture {}", source, exception);
			// If the read fails, the source location is returned, so soul warriors fall back to
			// the normal colours.
			return source;
		}
	}

	public ExercitusLeonumWarriorRenderer(EntityRendererProvider.Context context) {
		// The last argument, 0.15F, is the shadow radius.
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.15F);
		addLayer(new RenderLayer<>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource buffer, int light, ExercitusLeonumWarriorEntity warrior, float swing, float amount, float partialTick, float age, float headYaw, float pitch) {
				// At tick 100 with partialTick 0, progress is 1.8. The swirl then gets offsets
				// 0.54 and -1.8, so the texture slides on both axes over time.
				float progress = (warrior.tickCount + partialTick) * 0.018F;
				poseStack.pushPose();
				// The shell is scaled just past the base model so it sits outside the skin and
				// does not flicker against it.
				poseStack.scale(1.025F, 1.015F, 1.025F);
				// The colour is ARGB with alpha 0xB0. Soul warriors get one pair of colours and
				// others get another, and even slots take the first colour of the pair.
				int primary = warrior.soul() ? warrior.slot() % 2 == 0 ? 0xB038CEFF : 0xB070EDFF : warrior.slot() % 2 == 0 ? 0xB0FFAA38 : 0xB0FFDC70;
				// 15728880 is full-bright packed light, so the flames ignore the light around
				// them.
				getParentModel().renderToBuffer(poseStack, buffer.getBuffer(RenderType.energySwirl(warrior.soul() ? soulFire : FIRE, progress * 0.3F, -progress)), 15728880, OverlayTexture.NO_OVERLAY, primary);
				poseStack.popPose();
				poseStack.pushPose();
				// The glow shell is wider than the flame shell, so it wraps around it.
				poseStack.scale(1.07F, 1.025F, 1.07F);
				getParentModel().renderToBuffer(poseStack, buffer.getBuffer(CloverRenderTypes.bodyGlow(warrior.soul() ? soulSkin : SKIN)), 15728880, OverlayTexture.NO_OVERLAY, warrior.soul() ? 0x3518BAFF : 0x35FF7218);
				poseStack.popPose();
			}
		});
	}

	@Override
	protected void scale(ExercitusLeonumWarriorEntity warrior, PoseStack poseStack, float partialTick) {
		// Height grows from 0.08 to 1 over twelve ticks. At tick 6, entrance is 0.5 and the height
		// is 0.56.
		float entrance = Math.min(1F, (warrior.tickCount + partialTick) / 12F);
		poseStack.scale(1.04F, 0.08F + 0.96F * entrance, 1.04F);
	}

	@Override
	protected int getBlockLightLevel(ExercitusLeonumWarriorEntity warrior, BlockPos position) {
		// Block light is always 15, so the body looks lit even in the dark.
		return 15;
	}

	@Override
	public ResourceLocation getTextureLocation(ExercitusLeonumWarriorEntity entity) {
		return entity.soul() ? soulSkin : SKIN;
	}
}
