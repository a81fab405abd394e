/*
 * Syncs a list of sensed entities as parallel arrays, where each index holds an entity id, a magic
 * type, current and max mana and a spell flag, along with an overall active flag. write sends at
 * most 256 entries, limited by the shortest array. read consumes every encoded entry but keeps
 * only the first 256, so the buffer stays aligned. Static helpers tag a 24-bit RGB value with a
 * flag bit, test for that bit and strip it. handle queues its work, does nothing off the client
 * dist, and reaches CloverManaSenseSyncClientHandler by reflection.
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

public record CloverManaSenseSyncPayload(boolean active, int[] entityIds, int[] magicTypes,
		int[] mana, int[] maxMana, boolean[] spells) implements CustomPacketPayload {
	/**
	 * Limits both the entries written and the array size allocated on read.
	 */
	private static final int MAX_ENTITIES = 256;
	/**
	 * This is bit 24, just above the RGB bits. For example, 0xFF8800 encodes to 0x1FF8800 and
	 * decodes back to 0xFF8800.
	 */
	private static final int ATTRIBUTE_COLOR_FLAG = 0x1000000;
	public static final Type<CloverManaSenseSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_sense_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaSenseSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
			(payload, buffer) -> payload.write((RegistryFriendlyByteBuf) buffer),
			buffer -> read((RegistryFriendlyByteBuf) buffer));

	public Type<CloverManaSenseSyncPayload> type() {
		return TYPE;
	}

	public static int encodeAttributeColor(int rgb) {
		return ATTRIBUTE_COLOR_FLAG | (rgb & 0xFFFFFF);
	}

	public static boolean hasEncodedAttributeColor(int value) {
		return (value & ATTRIBUTE_COLOR_FLAG) != 0;
	}

	public static int decodeAttributeColor(int value) {
		return value & 0xFFFFFF;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(active);
		// The count is the shortest array capped at 256. With 300 ids but 10 spell flags, only 10
		// entries are written.
		int length = Math.min(MAX_ENTITIES,
				Math.min(entityIds.length, Math.min(magicTypes.length,
						Math.min(mana.length, Math.min(maxMana.length, spells.length)))));
		buffer.writeVarInt(length);
		for (int i = 0; i < length; i++) {
			buffer.writeVarInt(entityIds[i]);
			buffer.writeVarInt(magicTypes[i]);
			buffer.writeVarInt(Math.max(0, mana[i]));
			// Max mana is sent as at least 1, and read applies the same floor.
			buffer.writeVarInt(Math.max(1, maxMana[i]));
			buffer.writeBoolean(spells[i]);
		}
	}

	private static CloverManaSenseSyncPayload read(RegistryFriendlyByteBuf buffer) {
		boolean active = buffer.readBoolean();
		// A negative count is treated as zero entries.
		int encodedLength = Math.max(0, buffer.readVarInt());
		int length = Math.min(MAX_ENTITIES, encodedLength);
		int[] entityIds = new int[length];
		int[] magicTypes = new int[length];
		int[] mana = new int[length];
		int[] maxMana = new int[length];
		boolean[] spells = new boolean[length];
		// The loop runs to encodedLength rather than length, so entries past 256 are still read
		// and then dropped.
		for (int index = 0; index < encodedLength; index++) {
			int entityId = buffer.readVarInt();
			int magicType = buffer.readVarInt();
			int currentMana = buffer.readVarInt();
			int maximumMana = buffer.readVarInt();
			boolean spell = buffer.readBoolean();
			if (index < length) {
				entityIds[index] = entityId;
				magicTypes[index] = magicType;
				mana[index] = currentMana;
				// Only max mana is floored on read. Current mana is kept as it was decoded.
				maxMana[index] = Math.max(1, maximumMana);
				spells[index] = spell;
			}
		}
		return new CloverManaSenseSyncPayload(active, entityIds, magicTypes, mana, maxMana,
				spells);
	}

	public static void handle(CloverManaSenseSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				Class.forName("net.ixnetix.network.CloverManaSenseSyncClientHandler")
						.getMethod("handle", CloverManaSenseSyncPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				// A reflection failure is logged and the payload is ignored.
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover Mana Sense sync packet",
						exception);
			}
		});
	}
}
