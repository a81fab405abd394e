/*
 * Carries mana zone state from server to client as seven fields, encoded as two booleans followed
 * by five VarInts. Handling is queued onto the main thread through the context's work queue. Only
 * in a client distribution does it forward the payload, by class name, to the client handler.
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

public record CloverManaZoneSyncPayload(
		boolean active,
		boolean airWalking,
		int directionMask,
		int lockedTargetId,
		int releaseTicks,
		int recoveryTicks,
		int range) implements CustomPacketPayload {
	/**
	 * Short form for packets without timing data: release and recovery ticks are 0 and range is
	 * 20.
	 */
	public CloverManaZoneSyncPayload(boolean active, boolean airWalking, int directionMask, int lockedTargetId) {
		this(active, airWalking, directionMask, lockedTargetId, 0, 0, 20);
	}

	public static final Type<CloverManaZoneSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_zone_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaZoneSyncPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverManaZoneSyncPayload::write, CloverManaZoneSyncPayload::read);

	@Override
	public Type<CloverManaZoneSyncPayload> type() {
		return TYPE;
	}

	/**
	 * The write order must match the argument order in read, or every later field is decoded into
	 * the wrong slot.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(this.active);
		buffer.writeBoolean(this.airWalking);
		buffer.writeVarInt(this.directionMask);
		buffer.writeVarInt(this.lockedTargetId);
		buffer.writeVarInt(this.releaseTicks);
		buffer.writeVarInt(this.recoveryTicks);
		buffer.writeVarInt(this.range);
	}

	private static CloverManaZoneSyncPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverManaZoneSyncPayload(buffer.readBoolean(), buffer.readBoolean(),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
				buffer.readVarInt());
	}

	public static void handle(CloverManaZoneSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Dedicated servers drop the packet here, so the reflective lookup below only runs in
			// a client distribution.
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			// 通过反射调用客户端处理器，避免服务端加载客户端类
			try {
				Class.forName("net.ixnetix.network.CloverManaZoneSyncClientHandler")
						.getMethod("handle", CloverManaZoneSyncPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				// Reflection failures are logged and the packet is dropped instead of throwing out
				// of the queued task.
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover mana zone sync packet", exception);
			}
		});
	}
}
