/*
 * Carries one player's full squad view from server to client: membership, role, stars, pay timer,
 * member and invite lists, per-mission arrays, festival countdown and dungeon timer. STREAM_CODEC
 * pairs write and read, which must handle the fields in the same order as the record components,
 * because a shift on one side misreads every later field. On arrival, handle queues work on the
 * game thread and passes the payload to CloverSquadSyncClientHandler, which stores it in
 * CloverSquadClientState.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSquadSyncPayload(
	boolean inSquad,
	String squadName,
	int role,
	int personalStars,
	int personalBlackStars,
	int squadStars,
	int squadBlackStars,
	String rank,
	int payTicksRemaining,
	int payAmount,
	String[] members,
	String[] invitablePlayers,
	String inviteSquadName,
	String inviteInviterName,
	int[] squadMissionStates,
	int[] squadMissionProgress,
	int[] squadMissionMemberStates,
	String[] squadMissionParticipants,
	String[] squadMissionTargets,
	int squadMissionRefreshTicks,
	boolean squadMissionRefreshBlocked,
	int squadMissionFailTicks,
	int festivalTicksRemaining,
	String pendingFestivalRewardLine,
	String dungeonTimer
) implements CustomPacketPayload {
	/**
	 * Channel id clover_squad_sync in the ixnetix namespace, used to route this payload to its
	 * codec and handler.
	 */
	public static final Type<CloverSquadSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_squad_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSquadSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
		CloverSquadSyncPayload::write,
		CloverSquadSyncPayload::read
	);

	@Override
	public Type<CloverSquadSyncPayload> type() {
		return TYPE;
	}

	/**
	 * Null arrays go out as empty and null array elements as "". Among the plain strings, only
	 * pendingFestivalRewardLine and dungeonTimer are mapped from null to "".
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(inSquad);
		buffer.writeUtf(squadName);
		buffer.writeVarInt(role);
		buffer.writeVarInt(personalStars);
		buffer.writeVarInt(personalBlackStars);
		buffer.writeVarInt(squadStars);
		buffer.writeVarInt(squadBlackStars);
		buffer.writeUtf(rank);
		buffer.writeVarInt(payTicksRemaining);
		buffer.writeVarInt(payAmount);
		writeStringArray(buffer, members);
		writeStringArray(buffer, invitablePlayers);
		buffer.writeUtf(inviteSquadName);
		buffer.writeUtf(inviteInviterName);
		writeIntArray(buffer, squadMissionStates);
		writeIntArray(buffer, squadMissionProgress);
		writeIntArray(buffer, squadMissionMemberStates);
		writeStringArray(buffer, squadMissionParticipants);
		writeStringArray(buffer, squadMissionTargets);
		buffer.writeVarInt(squadMissionRefreshTicks);
		buffer.writeBoolean(squadMissionRefreshBlocked);
		buffer.writeVarInt(squadMissionFailTicks);
		buffer.writeVarInt(festivalTicksRemaining);
		buffer.writeUtf(pendingFestivalRewardLine == null ? "" : pendingFestivalRewardLine);
		buffer.writeUtf(dungeonTimer == null ? "" : dungeonTimer);
	}

	private static CloverSquadSyncPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverSquadSyncPayload(
			buffer.readBoolean(),
			buffer.readUtf(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readUtf(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			readStringArray(buffer),
			readStringArray(buffer),
			buffer.readUtf(),
			buffer.readUtf(),
			readIntArray(buffer),
			readIntArray(buffer),
			readIntArray(buffer),
			readStringArray(buffer),
			readStringArray(buffer),
			buffer.readVarInt(),
			buffer.readBoolean(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readUtf(),
			buffer.readUtf()
		);
	}

	/**
	 * enqueueWork runs the body on the game thread rather than the network thread, and it returns
	 * without effect outside the client distribution. Method.invoke wraps anything the client
	 * handler throws in InvocationTargetException, a ReflectiveOperationException, so those errors
	 * are logged as warnings and not rethrown.
	 */
	public static void handle(CloverSquadSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			// Looked up by name so the dedicated server never loads client classes
			try {
				Class.forName("net.ixnetix.network.CloverSquadSyncClientHandler")
					.getMethod("handle", CloverSquadSyncPayload.class)
					.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover squad sync packet", exception);
			}
		});
	}

	/**
	 * Writes a VarInt count, then each string. A null array goes out as count 0. Example: {"A",
	 * null} is written as 2, "A", "".
	 */
	private static void writeStringArray(RegistryFriendlyByteBuf buffer, String[] values) {
		String[] safeValues = values == null ? new String[0] : values;
		buffer.writeVarInt(safeValues.length);
		for (String value : safeValues) {
			buffer.writeUtf(value == null ? "" : value);
		}
	}

	/**
	 * A negative count is clamped to 0 and gives an empty array, and the result never holds nulls.
	 */
	private static String[] readStringArray(RegistryFriendlyByteBuf buffer) {
		String[] values = new String[Math.max(0, buffer.readVarInt())];
		for (int i = 0; i < values.length; i++) {
			values[i] = buffer.readUtf();
		}
		return values;
	}

	/**
	 * Same layout as the string arrays: a VarInt count, then each value as a VarInt; a null array
	 * gives count 0.
	 */
	private static void writeIntArray(RegistryFriendlyByteBuf buffer, int[] values) {
		int[] safeValues = values == null ? new int[0] : values;
		buffer.writeVarInt(safeValues.length);
		for (int value : safeValues) {
			buffer.writeVarInt(value);
		}
	}

	/**
	 * A negative count is clamped to 0, giving an empty array.
	 */
	private static int[] readIntArray(RegistryFriendlyByteBuf buffer) {
		int[] values = new int[Math.max(0, buffer.readVarInt())];
		for (int i = 0; i < values.length; i++) {
			values[i] = buffer.readVarInt();
		}
		return values;
	}
}
