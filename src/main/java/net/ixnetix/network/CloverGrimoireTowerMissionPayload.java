/*
 * Sends the Grimoire Tower mission status to the client: active and announce flags, whether a
 * target exists, and its block coordinates. handle queues the work to the main thread and returns
 * at once outside the client dist. Otherwise it invokes the client handler through reflection and
 * logs any reflective failure.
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

public record CloverGrimoireTowerMissionPayload(boolean active, boolean announce, boolean hasTarget, int x, int y, int z) implements CustomPacketPayload {
	public static final Type<CloverGrimoireTowerMissionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_tower_mission"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireTowerMissionPayload> STREAM_CODEC = StreamCodec.of((buf, msg) -> msg.write(buf), CloverGrimoireTowerMissionPayload::read);

	@Override
	public Type<CloverGrimoireTowerMissionPayload> type() {
		return TYPE;
	}

	/**
	 * Coordinates use fixed four-byte ints, so the packet is always 3 + 12 = 15 bytes. x, y and z
	 * are written even when hasTarget is false, and read must take the three booleans before them.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(active);
		buf.writeBoolean(announce);
		buf.writeBoolean(hasTarget);
		buf.writeInt(x);
		buf.writeInt(y);
		buf.writeInt(z);
	}

	private static CloverGrimoireTowerMissionPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverGrimoireTowerMissionPayload(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt());
	}

	public static void handle(CloverGrimoireTowerMissionPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT)
				return;
			try {
				Class<?> client = Class.forName("net.ixnetix.network.CloverGrimoireTowerMissionClientHandler");
				client.getMethod("handle", CloverGrimoireTowerMissionPayload.class).invoke(null, message);
			} catch (ReflectiveOperationException ex) {
				IxnetixMod.LOGGER.warn("Failed to handle Grimoire Tower mission packet", ex);
			}
		});
	}
}
