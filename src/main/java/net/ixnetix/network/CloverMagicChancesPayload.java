/*
 * Carries magic-chance weights and lock bits both ways. A client sends its edited weights together
 * with the weights and locks it started from, and the server compares that snapshot with the
 * current game rules before saving anything. If the snapshot is stale, the server sends back the
 * current settings with empty previous fields, and the client branch opens them in the chances
 * screen. Both sides size the bit sets and cap each array by settingsCount, so they must agree on
 * that count.
 */
package net.ixnetix.network;

import java.util.Arrays;
import java.util.BitSet;

import net.ixnetix.client.CloverMagicChancesScreen;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverMagicChancesPayload(int[] weights, BitSet locks,
                                        int[] previousWeights, BitSet previousLocks) implements CustomPacketPayload {
	public static final Type<CloverMagicChancesPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "magic_chances"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverMagicChancesPayload> CODEC = StreamCodec.of((buf, payload) -> {
		buf.writeVarIntArray(payload.weights);
		buf.writeFixedBitSet(payload.locks, CloverMagicChances.settingsCount());
		buf.writeVarIntArray(payload.previousWeights);
		buf.writeFixedBitSet(payload.previousLocks, CloverMagicChances.settingsCount());
	}, buf -> {
		int size = CloverMagicChances.settingsCount();
		return new CloverMagicChancesPayload(buf.readVarIntArray(size), buf.readFixedBitSet(size),
				buf.readVarIntArray(size), buf.readFixedBitSet(size));
	});

	@Override
	public Type<CloverMagicChancesPayload> type() {
		return TYPE;
	}

	public static void handle(CloverMagicChancesPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer player) {
				// Packets from players who fail canEdit, or with a weights array of the wrong
				// length, are dropped with no reply.
				if (!CloverMagicChances.canEdit(player) || payload.weights.length != CloverMagicChances.settingsCount()) {
					return;
				}
				GameRules rules = player.server.overworld().getGameRules();
				int[] current = CloverMagicChances.settings(rules);
				BitSet locks = CloverMagicChances.locks(rules);
				// Nothing is saved if the settings changed since this client opened the editor.
				// The sender gets the current values, and the empty previous arrays mark the reply
				// as a refresh rather than an edit.
				if (!Arrays.equals(current, payload.previousWeights) || !locks.equals(payload.previousLocks)) {
					player.sendSystemMessage(Component.literal("Magic chances changed while you were editing. The latest settings are open."));
					PacketDistributor.sendToPlayer(player, new CloverMagicChancesPayload(current, locks, new int[0], new BitSet()));
					return;
				}
				for (CloverMagicChances.Group group : CloverMagicChances.Group.values()) {
					int start = group.offset();
					int end = start + group.size();
					int[] values = Arrays.copyOfRange(payload.weights, start, end);
					// Hybrid entries are 0/1 flags, and a 1 is refused where origin magic type i
					// is anti_magic. Any refusal returns from the whole handler, so no group of
					// the packet is saved.
					if (group == CloverMagicChances.Group.HYBRID) {
						for (int i = 0; i < values.length; i++) {
							if (values[i] < 0 || values[i] > 1 || values[i] != 0
									&& "anti_magic".equals(CloverMagicData.magicId(CloverMagicData.playableOriginMagicTypeAt(i)))) {
								return;
							}
						}
					} else if (!Arrays.equals(values, Arrays.copyOfRange(current, start, end))
							&& (Arrays.stream(values).anyMatch(v -> v < 0 || v > 10_000) || Arrays.stream(values).sum() != 10_000)) {
						// Other groups are checked only if they differ from the current ones, so
						// an unchanged group passes as is. A changed group needs every weight in
						// 0..10,000 and a total of exactly 10,000, for example four weights of
						// 2,500.
						return;
					}
				}
				// Reached only after every group passes, so an edit is never saved in part.
				CloverMagicChances.save(rules, payload.weights, payload.locks, player.server);
			} else if (payload.weights.length == CloverMagicChances.settingsCount()) {
				CloverMagicChancesScreen.openInGame(payload.weights, payload.locks);
			}
		});
	}
}
