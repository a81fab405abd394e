/*
 * Transformations key message with eventType and pressedms encoded as two fixed 4-byte ints.
 * handleData handles serverbound packets only, queueing its work onto the main thread.
 * registerMessage registers the type, codec and handler at common setup through the mod event bus.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public record TransformationsMessage(int eventType, int pressedms) implements CustomPacketPayload {
	public static final Type<TransformationsMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "key_transformations"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TransformationsMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, TransformationsMessage message) -> {
		buffer.writeInt(message.eventType);
		// The two ints are fixed-width, so each message body is 8 bytes, and the decoder reads
		// eventType first and pressedms second, matching this order.
		buffer.writeInt(message.pressedms);
	}, (RegistryFriendlyByteBuf buffer) -> new TransformationsMessage(buffer.readInt(), buffer.readInt()));

	@Override
	public Type<TransformationsMessage> type() {
		return TYPE;
	}

	public static void handleData(final TransformationsMessage message, final IPayloadContext context) {
		// Clientbound packets of this type fall through without any work being queued.
		if (context.flow() == PacketFlow.SERVERBOUND) {
			context.enqueueWork(() -> {
			}).exceptionally(e -> {
				// When the queued task throws, the future completes exceptionally and the sending
				// connection is disconnected with the exception's message.
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// The mod event bus runs this during common setup, pairing this type id with its codec and
		// handler.
		IxnetixMod.addNetworkMessage(TYPE, STREAM_CODEC, TransformationsMessage::handleData);
	}	
}
