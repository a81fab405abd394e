/*
 * Carries a skill-key event from client to server as two ints: an event type and a press duration
 * in milliseconds. STREAM_CODEC serialises it, and registerMessage passes TYPE, the codec and
 * handleData to the mod's registry during common setup. handleData acts only on server-bound
 * messages.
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
public record UseSkillMessage(int eventType, int pressedms) implements CustomPacketPayload {
	public static final Type<UseSkillMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "key_use_skill"));
	/**
	 * Writes eventType and then pressedms. The decoder relies on Java evaluating constructor
	 * arguments left to right, so the first readInt fills eventType; the write and read orders
	 * must stay matched.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, UseSkillMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, UseSkillMessage message) -> {
		buffer.writeInt(message.eventType);
		buffer.writeInt(message.pressedms);
	}, (RegistryFriendlyByteBuf buffer) -> new UseSkillMessage(buffer.readInt(), buffer.readInt()));
	@Override
	public Type<UseSkillMessage> type() {
		return TYPE;
	}

	public static void handleData(final UseSkillMessage message, final IPayloadContext context) {
		if (context.flow() == PacketFlow.SERVERBOUND) {
			// The work is queued for the main game thread, and if it completes exceptionally the
			// sender is disconnected with the exception's message as the reason.
			context.enqueueWork(() -> {
			}).exceptionally(e -> {
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		IxnetixMod.addNetworkMessage(UseSkillMessage.TYPE, UseSkillMessage.STREAM_CODEC, UseSkillMessage::handleData);
	}
}
