/*
 * Renders a puppet entity in one of two ways. With no copied player it uses a custom model and a
 * fixed texture. Otherwise it uses a wide or slim player model with that player's skin. `render`
 * reassigns `this.model` on every call before delegating, so the model, `getTextureLocation` and
 * the layer parent all follow `getCopiedPlayer`. An extra layer draws worn armor through
 * `CloverMineralArmorRender` and, for elf copies, ears. `getRenderType` routes non-caster bodies
 * to a custom surface type once it reports ready.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.ixnetix.client.CloverMineralArmorRender;
import net.ixnetix.client.CloverTalosRenderTypes;
import net.ixnetix.client.model.ModelElfEarsModel;
import net.ixnetix.client.model.ModelMars;
import net.ixnetix.entity.TalosPuppetEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

public class TalosPuppetRenderer extends MobRenderer<TalosPuppetEntity, EntityModel<TalosPuppetEntity>> {
	private static final ResourceLocation MARS = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/mars.png");
	/**
	 * Keeps the model passed to `super` because `this.model` is overwritten per frame in `render`.
	 */
	private final EntityModel<TalosPuppetEntity> mars = this.model;
	private final PlayerModel<TalosPuppetEntity> player;
	private final PlayerModel<TalosPuppetEntity> slimPlayer;

	public TalosPuppetRenderer(EntityRendererProvider.Context pContext) {
		super(pContext, new ModelMars<>(pContext.bakeLayer(ModelMars.LAYER_LOCATION)) {
			// Resets every part under `Waist` first, so poses from an earlier frame do not
			// accumulate. Head angles convert degrees to radians. With cos 1 and swing amount 1,
			// the left leg gets 1.4 rad, the right leg -1.4, the left arm -0.98 and the right arm
			// 0.98.
			@Override
			public void setupAnim(TalosPuppetEntity pEntity, float pLimbSwing, float pLimbSwingAmount, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
				this.Waist.getAllParts().forEach(ModelPart::resetPose);
				this.Head.yRot = pNetHeadYaw * Mth.PI / 180;
				this.Head.xRot = pHeadPitch * Mth.PI / 180;
				this.Left_Leg.xRot = (float) Math.cos(pLimbSwing * 0.6662F) * 1.4F * pLimbSwingAmount;
				this.Right_Leg.xRot = -this.Left_Leg.xRot;
				this.Left_Arm.xRot = -this.Left_Leg.xRot * 0.7F;
				this.Right_Arm.xRot = -this.Left_Arm.xRot;
			}
		}, 0.5F);
		player = new PlayerModel<>(pContext.bakeLayer(ModelLayers.PLAYER), false);
		slimPlayer = new PlayerModel<>(pContext.bakeLayer(ModelLayers.PLAYER_SLIM), true);
		// Gives armor and ears a humanoid model to pose against, using the current player model or
		// falling back to the wide one.
		RenderLayerParent<TalosPuppetEntity, HumanoidModel<TalosPuppetEntity>> parent = new RenderLayerParent<>() {
			@Override
			public HumanoidModel<TalosPuppetEntity> getModel() {
				return model instanceof PlayerModel<TalosPuppetEntity> bodyModel ? bodyModel : player;
			}

			@Override
			public ResourceLocation getTextureLocation(TalosPuppetEntity entity) {
				return TalosPuppetRenderer.this.getTextureLocation(entity);
			}
		};
		HumanoidModel<TalosPuppetEntity> innerArmor = new HumanoidModel<>(pContext.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
		HumanoidModel<TalosPuppetEntity> outerArmor = new HumanoidModel<>(pContext.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
		ModelElfEarsModel<TalosPuppetEntity> ears = new ModelElfEarsModel<>(pContext.bakeLayer(ModelElfEarsModel.LAYER_LOCATION));
		addLayer(new RenderLayer<TalosPuppetEntity, EntityModel<TalosPuppetEntity>>(this) {
			@Override
			public void render(PoseStack poses, MultiBufferSource buffers, int light, TalosPuppetEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
				// Armor and ears are skipped for the caster body, for puppets without a copied
				// player and while invisible.
				if (entity.casterBody() || entity.getCopiedPlayer() == null || entity.isInvisible())
					return;
				for (EquipmentSlot slot : EquipmentSlot.values()) {
					// Only the humanoid armor slots are drawn; leggings use the inner armor model
					// and the rest use the outer one.
					if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
						CloverMineralArmorRender.piece(entity, entity.getItemBySlot(slot), slot, parent.getModel(), slot == EquipmentSlot.LEGS ? innerArmor : outerArmor, poses, buffers, light, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
					}
				}
				if (entity.copiedElf()) {
					// Ears follow the head's current pose, then shift by -12 on y before drawing
					// with the surface render type.
					ears.Head.copyFrom(parent.getModel().head);
					ears.Head.y -= 12.0F;
					ears.renderToBuffer(poses, buffers.getBuffer(CloverTalosRenderTypes.surface(ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/elfearstexture.png"))), light, LivingEntityRenderer.getOverlayCoords(entity, 0.0F), 0xFFFFFFFF);
				}
			}
		});
	}

	/**
	 * Looks up the copied player's skin from the connection's player list. It falls back to the
	 * default skin for that UUID when there is no connection or the player is not listed.
	 */
	private PlayerSkin skin(TalosPuppetEntity entity) {
		UUID player = entity.getCopiedPlayer();
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		PlayerInfo info = connection == null ? null : connection.getPlayerInfo(player);
		return info == null ? DefaultPlayerSkin.get(player) : info.getSkin();
	}

	@Override
	public void render(TalosPuppetEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		// Must run before `super.render`, which animates and draws whatever `this.model` holds.
		// The slim model is chosen only when the skin reports the slim type.
		this.model = entity.getCopiedPlayer() == null ? mars : skin(entity).model() == PlayerSkin.Model.SLIM ? slimPlayer : player;
		super.render(entity, entityYaw, partialTick, pose, buffers, light);
	}

	@Override
	protected RenderType getRenderType(TalosPuppetEntity entity, boolean shown, boolean translucent, boolean glowing) {
		// The custom surface type is used only for a visible non-caster body once `ready()` is
		// true; otherwise the standard choice applies.
		if (!entity.casterBody() && shown && CloverTalosRenderTypes.ready()) {
			return CloverTalosRenderTypes.surface(this.getTextureLocation(entity));
		}
		return super.getRenderType(entity, shown, translucent, glowing);
	}

	@Override
	public ResourceLocation getTextureLocation(TalosPuppetEntity entity) {
		// Uses the same skin lookup as the model choice, so texture and arm width stay consistent.
		return entity.getCopiedPlayer() == null ? MARS : skin(entity).texture();
	}
}
