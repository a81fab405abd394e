/*
 * Keeps a per-player set of variables as a saved data attachment and mirrors it to the owning
 * client. The server sends a full copy on login, respawn and dimension change. It also sends one
 * at the end of any tick in which markSyncDirty was called. The client handler then overwrites its
 * own attachment with the received values. When a player entity is replaced, clonePlayer copies
 * each public field across, so the values survive both death and returning from the End.
 */
package net.ixnetix.network;

import java.util.function.Supplier;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@EventBusSubscriber
public class IxnetixModVariables {
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "ixnetix");
	/**
	 * A serializable attachment is saved and loaded through PlayerVariables' NBT methods, and
	 * getData creates a default instance the first time it is called on a player.
	 */
	public static final Supplier<AttachmentType<PlayerVariables>> PLAYER_VARIABLES = ATTACHMENT_TYPES.register("player_variables", () -> AttachmentType.serializable(() -> new PlayerVariables()).build());

	/**
	 * Registers the sync payload's type, codec and client handler through the mod's network
	 * helper, which the sends below rely on.
	 */
	public static void init(FMLCommonSetupEvent event) {
		IxnetixMod.addNetworkMessage(PlayerVariablesSyncMessage.TYPE, PlayerVariablesSyncMessage.STREAM_CODEC, PlayerVariablesSyncMessage::handleData);
	}

	@SubscribeEvent
	public static void onPlayerLoggedInSyncPlayerVariables(PlayerEvent.PlayerLoggedInEvent event) {
		// Login sends the saved values so the client does not start from defaults.
		if (event.getEntity() instanceof ServerPlayer player)
			PacketDistributor.sendToPlayer(player, new PlayerVariablesSyncMessage(player.getData(PLAYER_VARIABLES)));
	}

	@SubscribeEvent
	public static void onPlayerRespawnedSyncPlayerVariables(PlayerEvent.PlayerRespawnEvent event) {
		// The respawned player is a new entity whose attachment was filled by clonePlayer, so the
		// client copy is refreshed.
		if (event.getEntity() instanceof ServerPlayer player)
			PacketDistributor.sendToPlayer(player, new PlayerVariablesSyncMessage(player.getData(PLAYER_VARIABLES)));
	}

	@SubscribeEvent
	public static void onPlayerChangedDimensionSyncPlayerVariables(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			PacketDistributor.sendToPlayer(player, new PlayerVariablesSyncMessage(player.getData(PLAYER_VARIABLES)));
	}

	@SubscribeEvent
	public static void onPlayerTickUpdateSyncPlayerVariables(PlayerTickEvent.Post event) {
		// Sends at most one sync per player per tick, however many times markSyncDirty was called
		// during it.
		if (event.getEntity() instanceof ServerPlayer player && player.getData(PLAYER_VARIABLES)._syncDirty) {
			PacketDistributor.sendToPlayer(player, new PlayerVariablesSyncMessage(player.getData(PLAYER_VARIABLES)));
			// Clearing the flag after sending stops the same values from being resent on every
			// later tick.
			player.getData(PLAYER_VARIABLES)._syncDirty = false;
		}
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		PlayerVariables original = event.getOriginal().getData(PLAYER_VARIABLES);
		// A new instance is filled field by field instead of reusing the original object, so the
		// old and new player never share state; _syncDirty starts false on the copy.
		PlayerVariables clone = new PlayerVariables();
		clone.character = original.character;
		clone.currentspell = original.currentspell;
		clone.currentmagic = original.currentmagic;
		clone.cooldown = original.cooldown;
		clone.devmode = original.devmode;
		clone.firstjoined = original.firstjoined;
		if (!event.isWasDeath()) {
		}
		event.getEntity().setData(PLAYER_VARIABLES, clone);
	}

	public static class PlayerVariables implements INBTSerializable<CompoundTag> {
		/**
		 * Read and reset by the tick handler; it is neither saved to NBT nor copied on clone.
		 */
		boolean _syncDirty = false;
		public double character = 0;
		/**
		 * The default is two quote characters, not an empty string.
		 */
		public String currentspell = "\"\"";
		public String currentmagic = "\"\"";
		public double cooldown = 0;
		public boolean devmode = false;
		public boolean firstjoined = false;
		@Override
		public CompoundTag serializeNBT(HolderLookup.Provider lookupProvider) {
			CompoundTag nbt = new CompoundTag();
			nbt.putDouble("character", character);
			nbt.putString("currentspell", currentspell);
			nbt.putString("currentmagic", currentmagic);
			nbt.putDouble("cooldown", cooldown);
			nbt.putBoolean("devmode", devmode);
			nbt.putBoolean("firstjoined", firstjoined);
			return nbt;
		}

		@Override
		public void deserializeNBT(HolderLookup.Provider lookupProvider, CompoundTag nbt) {
			// Missing keys fall back to the NBT defaults of 0, false or an empty string, not to
			// the field initializers above.
			character = nbt.getDouble("character");
			currentspell = nbt.getString("currentspell");
			currentmagic = nbt.getString("currentmagic");
			cooldown = nbt.getDouble("cooldown");
			devmode = nbt.getBoolean("devmode");
			firstjoined = nbt.getBoolean("firstjoined");
		}

		/**
		 * Call after changing any field on the server; the next player tick then sends the whole
		 * set to the client.
		 */
		public void markSyncDirty() {
			_syncDirty = true;
		}
	}

	public record PlayerVariablesSyncMessage(PlayerVariables data) implements CustomPacketPayload {
		public static final Type<PlayerVariablesSyncMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "player_variables_sync"));
		/**
		 * The whole variable set travels as one NBT compound, encoded with the buffer's registry
		 * access.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PlayerVariablesSyncMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, PlayerVariablesSyncMessage message) -> buffer.writeNbt(message.data().serializeNBT(buffer.registryAccess())),
				(RegistryFriendlyByteBuf buffer) -> {
					// Decoding fills a default instance from the compound, so any field missing
					// from the tag takes its NBT default.
					PlayerVariablesSyncMessage message = new PlayerVariablesSyncMessage(new PlayerVariables());
					message.data.deserializeNBT(buffer.registryAccess(), buffer.readNbt());
					return message;
				});

		@Override
		public Type<PlayerVariablesSyncMessage> type() {
			return TYPE;
		}

		public static void handleData(final PlayerVariablesSyncMessage message, final IPayloadContext context) {
			// Only clientbound messages are applied; a message arriving on the server is dropped.
			if (context.flow() == PacketFlow.CLIENTBOUND && message.data != null) {
				// On the main thread, the values are copied into the client player's existing
				// attachment by writing them to NBT and reading them back, instead of replacing
				// the attachment.
				context.enqueueWork(() -> context.player().getData(PLAYER_VARIABLES).deserializeNBT(context.player().registryAccess(), message.data.serializeNBT(context.player().registryAccess()))).exceptionally(e -> {
					// Any exception while applying disconnects the client, with the exception's
					// message as the reason.
					context.connection().disconnect(Component.literal(e.getMessage()));
					return null;
				});
			}
		}
	}
}
