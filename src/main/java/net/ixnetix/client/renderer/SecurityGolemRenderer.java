/*
 * Draws the security golem from a model whose parts are split by block texture, binding one cutout
 * buffer per material and rendering the matching part into it. Each frame it applies a bob, the
 * entity yaw, a roll from turning and a forward tilt from speed, then animates the model and draws
 * it. The static register method adds the renderer on the client mod bus.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverSecurityGolemModel;
import net.ixnetix.entity.SecurityGolemEntity;
import net.ixnetix.init.CloverSecurityGolems;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SecurityGolemRenderer extends EntityRenderer<SecurityGolemEntity> {
	private final CloverSecurityGolemModel model = new CloverSecurityGolemModel();
	private static final String[] MATERIALS = {"terracotta", "brown_terracotta", "black_concrete", "green_terracotta", "green_concrete"};

	public SecurityGolemRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.5F;
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.withDefaultNamespace("textures/block/" + name + ".png");
	}

	@Override
	public ResourceLocation getTextureLocation(SecurityGolemEntity entity) {
		// Only the first material is reported, because render binds each texture itself.
		return texture(MATERIALS[0]);
	}

	@Override
	public void render(SecurityGolemEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		float age = entity.tickCount + partialTick;
		float speed = (float) entity.getDeltaMovement().horizontalDistance();
		pose.pushPose();
		pose.translate(0.0D, Math.sin(age * 0.12D) * 0.035D, 0.0D);
		pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
		// Roll is this tick's yaw change times -1.5, capped at 12 degrees, so turning 4 degrees
		// per tick rolls by -6.
		pose.mulPose(Axis.ZP.rotationDegrees(Mth.clamp(Mth.wrapDegrees(entity.getYRot() - entity.yRotO) * -1.5F, -12.0F, 12.0F)));
		// A horizontal speed of 0.2 blocks per tick tilts by 7 degrees, and the tilt is capped at
		// 12.
		pose.mulPose(Axis.XP.rotationDegrees(Math.min(speed * 35.0F, 12.0F)));
		// The negative X and Y scale flips model space the way mob renderers do, so the following
		// -1.5 shift moves the model up.
		pose.scale(-0.85F, -0.85F, 0.85F);
		pose.translate(0.0D, -1.5D, 0.0D);
		// The attack term is 0 at the start and end of the swing and peaks at 1.1 halfway through.
		model.animate(age, speed, (float) Math.sin(entity.getAttackAnim(partialTick) * Math.PI) * 1.1F);
		// model.materials must hold a part for each index of MATERIALS, in the same order.
		for (int i = 0; i < MATERIALS.length; i++) {
			// The hurt overlay is on while the golem is hurt or dying.
			model.materials[i].render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(texture(MATERIALS[i]))), light,
					OverlayTexture.pack(0.0F, entity.hurtTime > 0 || entity.deathTime > 0));
		}
		pose.popPose();
		// Runs after popPose so the base renderer sees the untransformed stack.
		super.render(entity, yaw, partialTick, pose, buffers, light);
	}

	@SubscribeEvent
	public static void register(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(CloverSecurityGolems.TYPE.get(), SecurityGolemRenderer::new);
	}
}
