/*
 * Tracks on the client which players' right arm shows the Devil Arm overlay, and draws that
 * overlay as an extra player render layer. Server state packets reach receive, which updates the
 * shared UUID set. When a packet is an offer addressed to the local player, receive also opens a
 * non-pausing confirm screen whose answer goes back to the server. The Layer checks visible() on
 * every frame, and logout empties the set so entries from one server never carry into the next.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverDevilArmItems;
import net.ixnetix.item.DevilArmItem;
import net.ixnetix.network.CloverDevilArmState;
import net.ixnetix.network.CloverLiebeBondAction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverPermanentDevilArm {
	/**
	 * UUIDs the server last reported as visible; receive writes it, logout clears it, and visible
	 * reads it.
	 */
	private static final Set<UUID> VISIBLE = new HashSet<>();

	public static boolean unionArmor(AbstractClientPlayer player) {
		return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
				|| player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
				|| player.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
	}

	/**
	 * Union armor in any of the three checked slots hides the overlay even when the server has
	 * flagged the player visible.
	 */
	public static boolean visible(AbstractClientPlayer player) {
		return VISIBLE.contains(player.getUUID()) && !unionArmor(player);
	}

	public static void receive(CloverDevilArmState state) {
		// The set is updated before the offer check, so every state packet changes visibility
		// whether or not it carries an offer.
		if (state.visible())
			VISIBLE.add(state.player());
		else
			VISIBLE.remove(state.player());
		Minecraft mc = Minecraft.getInstance();
		// Only the player named in the packet sees the offer; packets about other players only
		// update the set.
		if (!state.offer() || mc.player == null || !mc.player.getUUID().equals(state.player())) {
			return;
		}
		mc.setScreen(new ConfirmScreen(yes -> {
			// Accepting sends action 4 and declining sends 7, and either answer then closes the
			// screen.
			PacketDistributor.sendToServer(new CloverLiebeBondAction(yes ? 4 : 7));
			mc.setScreen(null);
		}, Component.literal("Liebe's bargain"), Component.literal(
				"Give me your right arm. It will stay changed in this world while you have Anti-Magic. Gain one Devil Arm power boost before binding. Accept?")) {
			// Client ticks this screen has been open.
			private int ticks;

			@Override
			public boolean isPauseScreen() {
				return false;
			}

			@Override
			public void tick() {
				super.tick();
				// After 400 ticks, or once the local player is gone or dead, the screen closes
				// without calling the callback, so no answer is sent.
				if (++ticks >= 400 || mc.player == null || !mc.player.isAlive()) {
					mc.setScreen(null);
				}
			}
		});
	}

	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void layers(EntityRenderersEvent.AddLayers e) {
			// Adds one Layer per player skin model; a model with no renderer is skipped.
			for (PlayerSkin.Model skin : e.getSkins()) {
				PlayerRenderer r = (PlayerRenderer) e.getSkin(skin);
				if (r != null) {
					r.addLayer(new Layer(r));
				}
			}
		}
	}

	public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		/**
		 * Baked from the arm model's root when the layer is built, so each skin renderer owns its
		 * own part.
		 */
		private final ModelPart arm = CloverDevilArmModel.layer().bakeRoot().getChild("right_arm");

		public Layer(PlayerRenderer renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
				float swing, float amount, float partial, float age, float yaw, float pitch) {
			// Skipped for invisible players and when the chest slot already holds the Devil Arm
			// item.
			if (!visible(player) || player.isInvisible() || player.getItemBySlot(EquipmentSlot.CHEST).is(CloverDevilArmItems.DEVIL_ARM.get()))
				return;
			// Copies the pose of the animated player arm so the overlay follows swings and
			// crouching.
			arm.copyFrom(getParentModel().rightArm);
			// A 2.5% scale-up draws the overlay just outside the skin surface instead of on it.
			arm.zScale = arm.yScale = arm.xScale = 1.025F;
			arm.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(DevilArmItem.TEXTURE)), light,
					OverlayTexture.NO_OVERLAY);
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		VISIBLE.clear();
	}
}
