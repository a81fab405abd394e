/*
 * Draws a grimoire entity in one of two ways: as the posed Julius model, or for every other magic
 * type as a grimoire item stack rendered like a dropped item. render pushes a pose, shifts it by
 * the entity's client visual offset, and then picks the branch through isJulius.
 * getTextureLocation uses that same test, so the texture it reports matches the branch taken. The
 * book's pitch comes from the entity's animation when animationControlled is set, and otherwise
 * from castPitch, which looks through the client level for the owning LotusWhomaltEntity.
 * renderBook is static and takes plain values plus a level and id, so it does not need a
 * GrimoireEntity.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.ixnetix.client.model.Modeljuliusgrimoire;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GrimoireEntityRenderer extends EntityRenderer<GrimoireEntity> {
	/**
	 * Within this class this texture is only returned from getTextureLocation; the non-Julius
	 * branch draws through the item renderer instead.
	 */
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/item/astagrimoirenew.png");
	private static final ResourceLocation JULIUS_TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/juliusgrimoire.png");
	private final Modeljuliusgrimoire<GrimoireEntity> juliusModel;

	public GrimoireEntityRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.15F;
		this.juliusModel = new Modeljuliusgrimoire<>(context.bakeLayer(Modeljuliusgrimoire.LAYER_LOCATION));
	}

	@Override
	public void render(GrimoireEntity entity, float yaw, float ticks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Invisible books return before super.render, so the base renderer's extras are skipped as
		// well.
		if (entity.isInvisible()) {
			return;
		}
		// This push is paired with the popPose before super.render, so the visual offset, the
		// Julius translate and scale, and renderBook's transforms do not leak into the base
		// rendering.
		poseStack.pushPose();
		Vec3 visualOffset = entity.clientVisualOffset(ticks);
		poseStack.translate(visualOffset.x, visualOffset.y, visualOffset.z);
		if (isJulius(entity)) {
			// The translate comes before the scale, so the 0.70-block drop stays the same size
			// whatever the entity's scale is.
			poseStack.translate(0.0D, -0.70D, 0.0D);
			poseStack.scale(entity.scaleX(), entity.scaleY(), entity.scaleZ());
			// Only the age argument (tickCount plus partial tick) drives the animation; limb swing
			// and head angles are fixed at zero.
			this.juliusModel.setupAnim(entity, 0.0F, 0.0F, entity.tickCount + ticks, 0.0F, 0.0F);
			// The foil glint is on only when both fourLeaf and fourLeafGlow are true; 0xFFFFFFFF
			// is opaque white, so no tint is applied.
			this.juliusModel.renderToBuffer(poseStack,
					ItemRenderer.getFoilBufferDirect(bufferSource, RenderType.entityCutout(JULIUS_TEXTURE), false, entity.fourLeaf() && entity.fourLeafGlow()),
					packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		} else {
			float rotation = entity.clientVisualYaw(ticks);
			float pitch = entity.animationControlled() ? entity.animationXRot() : castPitch(entity, ticks);
			ItemStack book = GrimoireItem.createForMagicType(entity.magicType(), entity.fourLeaf(), entity.fourLeafGlow(), 1.0F, 1.0F, 1.0F);
			// A coverModel of 0 keeps the stack's own model data; any other value overwrites
			// CUSTOM_MODEL_DATA.
			if (entity.coverModel() != 0) {
				book.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(entity.coverModel()));
			}
			// Animation scale multiplies the entity's scale, so scaleX 2 with animationScaleX 0.5
			// draws at 1. Roll stays 0 unless the animation is in control.
			renderBook(book, rotation, pitch, entity.animationControlled() ? entity.animationZRot() : 0.0F,
					entity.scaleX() * (entity.animationControlled() ? entity.animationScaleX() : 1.0F),
					entity.scaleY() * (entity.animationControlled() ? entity.animationScaleY() : 1.0F),
					entity.scaleZ() * (entity.animationControlled() ? entity.animationScaleZ() : 1.0F),
					poseStack, bufferSource, packedLight, entity.level(), entity.getId());
		}
		poseStack.popPose();
		// super.render runs after the pop, so it sees the caller's untransformed pose.
		super.render(entity, yaw, ticks, poseStack, bufferSource, packedLight);
	}

	// Smoke grimoires tilt up while their owning Lotus is casting.
	private static float castPitch(GrimoireEntity book, float partialTick) {
		// Non-smoke books, and any level that is not a ClientLevel, keep the resting pitch of 65
		// degrees.
		if (!"smoke".equals(CloverMagicData.magicId(book.magicType()))
				|| !(book.level() instanceof ClientLevel level)) {
			return 65.0F;
		}
		UUID owner = book.ownerUuid().orElse(null);
		if (owner == null) {
			return 65.0F;
		}
		// Returns on the first entity whose UUID matches the owner and that is casting; if none
		// matches, it falls through to 65.
		for (Entity entity : level.entitiesForRendering()) {
			if (entity instanceof LotusWhomaltEntity lotus && lotus.getUUID().equals(owner) && lotus.casting() != LotusWhomaltEntity.Cast.NONE) {
				float progress = Math.clamp(lotus.castProgress(partialTick), 0.0F, 1.0F);
				// Lift rises over the first fifth of the cast and falls over the last fifth. For
				// example, progress 0.1 gives min(0.1, 0.9) * 5 = 0.5 and a pitch of 82.5; any
				// progress from 0.2 to 0.8 gives lift 1 and a pitch of 100.
				float lift = Math.min(1.0F, Math.min(progress, 1.0F - progress) * 5.0F);
				return Mth.lerp(lift, 65.0F, 100.0F);
			}
		}
		return 65.0F;
	}

	@Override
	public ResourceLocation getTextureLocation(GrimoireEntity entity) {
		return isJulius(entity) ? JULIUS_TEXTURE : TEXTURE;
	}

	public static void renderBook(ItemStack book, float yaw, float pitch, float roll, float scaleX, float scaleY, float scaleZ,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Level level, int id) {
		// The book is raised 0.65 blocks before rotating, so it pivots around that point. The
		// order is yaw (negated), then pitch, then roll, then scale, so the scale runs along the
		// book's own axes.
		poseStack.translate(0.0D, 0.65D, 0.0D);
		poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
		poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
		poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
		poseStack.scale(scaleX, scaleY, scaleZ);
		// The GROUND display context draws the stack as a dropped item would be drawn, and the id
		// passed in is used as the render seed.
		Minecraft.getInstance().getItemRenderer().renderStatic(book, ItemDisplayContext.GROUND, packedLight,
				OverlayTexture.NO_OVERLAY, poseStack, bufferSource, level, id);
	}

	private static boolean isJulius(GrimoireEntity entity) {
		return "time_julius".equals(CloverMagicData.magicId(entity.magicType()));
	}
}
