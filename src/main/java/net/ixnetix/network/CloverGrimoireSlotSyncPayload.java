/*
 * Mirrors a player's grimoire slot to the client: magic type, four-leaf and glow flags, a
 * three-axis scale, an optional second grimoire and an entity-form flag. The fields travel in a
 * fixed order with no version marker, so write and read must list them identically. On receipt the
 * work is queued to the main thread and passed by reflection to the client handler, which keeps
 * client classes from loading on a dedicated server.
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

public record CloverGrimoireSlotSyncPayload(int magicType, boolean fourLeaf, boolean fourLeafGlow, float scaleX, float scaleY, float scaleZ, boolean twoGrimoires, int secondMagicType, boolean secondFourLeaf, boolean entityForm) implements CustomPacketPayload {
	public static final Type<CloverGrimoireSlotSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_slot_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireSlotSyncPayload> STREAM_CODEC = StreamCodec.of((buf, msg) -> msg.write(buf), CloverGrimoireSlotSyncPayload::read);

	@Override
	public Type<CloverGrimoireSlotSyncPayload> type() {
		return TYPE;
	}

	/**
	 * With both magic types below 128, the size is 1 + 1 + 1 + 12 for the floats + 1 + 1 + 1 + 1 =
	 * 19 bytes; the second-grimoire fields are written even when twoGrimoires is false.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(magicType);
		buf.writeBoolean(fourLeaf);
		buf.writeBoolean(fourLeafGlow);
		buf.writeFloat(scaleX);
		buf.writeFloat(scaleY);
		buf.writeFloat(scaleZ);
		buf.writeBoolean(twoGrimoires);
		buf.writeVarInt(secondMagicType);
		buf.writeBoolean(secondFourLeaf);
		buf.writeBoolean(entityForm);
	}

	private static CloverGrimoireSlotSyncPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverGrimoireSlotSyncPayload(buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
				buf.readBoolean());
	}

	public static void handle(CloverGrimoireSlotSyncPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				Class<?> client = Class.forName("net.ixnetix.network.CloverGrimoireSlotSyncClientHandler");
				client.getMethod("handle", CloverGrimoireSlotSyncPayload.class).invoke(null, message);
			} catch (ReflectiveOperationException ex) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover grimoire slot sync packet", ex);
			}
		});
	}
}
