/*
 * Key-event message for the grimoire menu, encoded as two fixed-width ints for 8 bytes in all. On
 * the server, an eventType of 0 triggers a progression sync for the sending player. That sync is
 * throttled per player through a game-time stamp kept in persistent data. Registration happens
 * during common setup through the mod event bus.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public record GrimoireMenuMessage(int eventType, int pressedms) implements CustomPacketPayload {
	public static final Type<GrimoireMenuMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "key_grimoire_menu"));
	public static final StreamCodec<RegistryFriendlyByteBuf, GrimoireMenuMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, GrimoireMenuMessage message) -> {
		buffer.writeInt(message.eventType);
		buffer.writeInt(message.pressedms);
	}, (RegistryFriendlyByteBuf buffer) -> new GrimoireMenuMessage(buffer.readInt(), buffer.readInt()));

	@Override
	public Type<GrimoireMenuMessage> type() {
		return TYPE;
	}

	public static void handleData(final GrimoireMenuMessage message, final IPayloadContext context) {
		// Only packets arriving at the server are acted on, and clientbound copies are ignored.
		if (context.flow() == PacketFlow.SERVERBOUND) {
			context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer p && message.eventType() == 0) {
				long now = p.serverLevel().getGameTime();
				// getLong returns 0 when the key is absent, so a player's first request syncs once
				// game time reaches 10.
				long last = p.getPersistentData().getLong("ixnetix_tree_sync_tick");

				// Allows at most one sync per 10 ticks: with last at 100, a request at 105 is
				// ignored, while one at 110 syncs and stores 110.
				if (now - last >= 10) {
					p.getPersistentData().putLong("ixnetix_tree_sync_tick", now);
					CloverProgressionServerHandler.sync(p);
				}
			}
			}).exceptionally(e -> {
				// If the queued work throws, the future completes exceptionally and the sender is
				// disconnected with the exception's message.
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// Runs during common setup and pairs the type id with its codec and handler.
		IxnetixMod.addNetworkMessage(TYPE, STREAM_CODEC, GrimoireMenuMessage::handleData);
	}	
}
