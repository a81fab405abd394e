/*
 * Server-side entry points for the 3D animator: sending a player the packet that opens the editor,
 * and playing a saved clip by name. playAnimation loads the clip and works on a copy. It can swap
 * the clip's item and, for grimoire clips, requires a nearby grimoire the player owns. It then
 * sends the clip as JSON to the player and to everyone tracking them. The shorter overloads only
 * fill in defaults: no item override, and chat messages on.
 */
package net.ixnetix.network;

import java.util.List;
import java.util.Optional;

import net.ixnetix.animation.CloverAnimatorData;
import net.ixnetix.animation.CloverAnimatorStorage;
import net.ixnetix.entity.GrimoireEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverAnimatorServerHandler {
	private CloverAnimatorServerHandler() {
	}

	/**
	 * Players that are not server players are ignored, so a call on the client side sends nothing.
	 */
	public static void openAnimator(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			PacketDistributor.sendToPlayer(serverPlayer, new CloverAnimatorOpenPayload());
		}
	}

	public static void playAnimation(ServerPlayer player, String animationName) {
		playAnimation(player, animationName, true);
	}

	public static int playAnimation(ServerPlayer player, String animationName, boolean notify) {
		return playAnimation(player, animationName, ItemStack.EMPTY, notify);
	}

	/**
	 * Returns the clip's duration in ticks on success, or -1 when no clip has that name or a
	 * grimoire clip finds no owned grimoire; chat messages are sent only when notify is true.
	 */
	public static int playAnimation(ServerPlayer player, String animationName, ItemStack itemOverride, boolean notify) {
		CloverAnimatorData.AnimationClip clip = CloverAnimatorStorage.load(animationName);
		if (clip == null) {
			if (notify) {
				player.sendSystemMessage(Component.literal("No saved 3D animation named " + animationName).withStyle(ChatFormatting.RED));
			}
			return -1;
		}
		// Work on a copy so the stored clip is not modified
		clip = CloverAnimatorStorage.fromJson(CloverAnimatorStorage.toJson(clip));
		// A null or empty stack keeps the clip's own item; otherwise the item's registry id, such
		// as minecraft:diamond_sword, replaces itemId on the copy.
		if (itemOverride != null && !itemOverride.isEmpty()) {
			clip.itemId = BuiltInRegistries.ITEM.getKey(itemOverride.getItem()).toString();
		}
		if (clip.grimoireEnabled) {
			Optional<GrimoireEntity> grimoire = findOwnedGrimoire(player);
			if (!grimoire.isPresent()) {
				if (notify) {
					player.sendSystemMessage(Component.literal("Open your real grimoire before playing grimoire animations.").withStyle(ChatFormatting.YELLOW));
				}
				return -1;
			}
			// The grimoire plays the same modified copy that is serialized below, so its item
			// matches what clients receive.
			grimoire.get().playAnimation(clip);
		}
		// Serialized after the override, so tracking clients see the swapped item as well.
		String json = CloverAnimatorStorage.toJson(clip);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloverDebugAnimationPlayPayload(player.getUUID(), json));
		if (notify) {
			player.sendSystemMessage(Component.literal("Playing 3D animation: " + clip.name).withStyle(ChatFormatting.AQUA));
		}
		return clip.durationTicks;
	}

	public static Iterable<String> animationNames() {
		return Optional.of(CloverAnimatorStorage.animationNames()).orElseGet(List::of);
	}

	private static Optional<GrimoireEntity> findOwnedGrimoire(ServerPlayer player) {
		Level level = player.level();
		// Searches the player's bounding box grown by 16 blocks on each side for grimoires the
		// player owns, and picks the one with the smallest squared distance to the player.
		return level.getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(16.0), grimoire -> grimoire.isOwnedBy(player)).stream()
				.min((first, second) -> Double.compare(first.distanceToSqr(player), second.distanceToSqr(player)));
	}
}
