/*
 * Describes one Keraunos visual event: an action code, the caster's UUID, a world position, a
 * direction vector, a duration in ticks and a seed. The record is written field by field in
 * declaration order and read back in that same order. It is then handled on the main thread, where
 * a physical client reflectively forwards it to CloverKeraunosVisualClientHandler.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverKeraunosVisualPayload(
		int action,
		UUID casterId,
		double x,
		double y,
		double z,
		double directionX,
		double directionY,
		double directionZ,
		int durationTicks,
		int seed
) implements CustomPacketPayload {
	/**
	 * These are the codes for action. The value is sent as a VarInt and is not checked on read, so
	 * any other number reaches the client handler as it is.
	 */
	public static final int START_CAST = 0;
	public static final int CANCEL = 1;
	public static final int RELEASE = 2;
	public static final int MANA_METHOD_RUNE = 3;
	public static final int BATTLE_FIEND_START = 4;
	public static final int BATTLE_FIEND_STOP = 5;
	public static final int BATTLE_FIEND_DASH = 6;
	public static final Type<CloverKeraunosVisualPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_keraunos_visual")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverKeraunosVisualPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverKeraunosVisualPayload::write, CloverKeraunosVisualPayload::read);

	@Override
	public Type<CloverKeraunosVisualPayload> type() {
		return TYPE;
	}

	/**
	 * The wire layout is a VarInt action, a 16-byte UUID, six 8-byte doubles, a VarInt duration
	 * and a fixed 4-byte seed. A negative seed would take 5 bytes as a VarInt, but writeInt always
	 * takes 4.
	 */
	private void write(final RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.action);
		buffer.writeUUID(this.casterId);
		buffer.writeDouble(this.x);
		buffer.writeDouble(this.y);
		buffer.writeDouble(this.z);
		buffer.writeDouble(this.directionX);
		buffer.writeDouble(this.directionY);
		buffer.writeDouble(this.directionZ);
		buffer.writeVarInt(this.durationTicks);
		buffer.writeInt(this.seed);
	}

	/**
	 * The arguments must follow write's order; Java evaluates them left to right, so the reads
	 * happen in sequence.
	 */
	private static CloverKeraunosVisualPayload read(final RegistryFriendlyByteBuf buffer) {
		return new CloverKeraunosVisualPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
				buffer.readVarInt(), buffer.readInt());
	}

	public static void handle(final CloverKeraunosVisualPayload payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}

			try {
				Class.forName("net.ixnetix.network.CloverKeraunosVisualClientHandler")
						.getMethod("handle", CloverKeraunosVisualPayload.class)
						.invoke(null, payload);
			} catch (final ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Keraunos visual packet", exception);
			}
		});
	}
}
