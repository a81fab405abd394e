/*
 * Carries a short-lived flash-blade visual from the server to clients, and picks on the server
 * which hand a player swings with. swing chooses the hand, broadcasts the payload to the player
 * and everyone tracking them, then swings that hand and plays two sounds. On the receiving side,
 * handle queues the payload for CloverOriginFlashLayer on the main thread. The payload names the
 * caster by UUID and gives the hand and an absolute game-time tick at which the blade expires.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverOriginFlashLayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverOriginFlashBladePayload(UUID caster, InteractionHand hand, long expires) implements CustomPacketPayload {
	public static final Type<CloverOriginFlashBladePayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:origin_flash_blade"));
	/**
	 * Fields are written and read in the same order: UUID, then hand enum, then expiry long.
	 * Changing one side alone breaks decoding.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverOriginFlashBladePayload> CODEC = StreamCodec.ofMember(
			(payload, buf) -> {
				buf.writeUUID(payload.caster); buf.writeEnum(payload.hand); buf.writeLong(payload.expires);
			}, buf -> new CloverOriginFlashBladePayload(buf.readUUID(), buf.readEnum(InteractionHand.class), buf.readLong()));
	@Override public Type<CloverOriginFlashBladePayload> type() { return TYPE; }

	/**
	 * An item counts as a sword either by its class or by the swords item tag, so tagged items
	 * that are not SwordItem also qualify.
	 */
	private static boolean sword(ItemStack item) { return item.getItem() instanceof SwordItem || item.is(ItemTags.SWORDS); }

	static InteractionHand swing(ServerPlayer player) {
		// Prefer the hand holding a sword. Without any sword, the offhand swings when only the
		// main hand holds an item, and a flash blade is shown on the chosen hand.
		InteractionHand hand = InteractionHand.MAIN_HAND;
		if (!sword(player.getMainHandItem())) {
			if (sword(player.getOffhandItem())) hand = InteractionHand.OFF_HAND;
			else {
				if (!player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) hand = InteractionHand.OFF_HAND;
		// The payload is sent only from this branch, where neither hand holds a sword. Its expiry
		// is the current game time plus 20 ticks.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
		new CloverOriginFlashBladePayload(player.getUUID(), hand, player.level().getGameTime() + 20L));
			}
		}
		player.swing(hand, true);
		// Both sounds are played with a null player, so the swinging player hears them along with
		// everyone nearby.
		player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 1.0f, 1.35f);
		player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.PLAYERS, 0.85f, 1.65f);
		return hand;
	}

	public static void handle(CloverOriginFlashBladePayload packet, IPayloadContext context) {
		context.enqueueWork(() -> CloverOriginFlashLayer.show(packet));
	}
}
