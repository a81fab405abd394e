/*
 * Sets up the mod when it loads. The constructor first repairs saved worlds under the game
 * directory. It then registers this instance on the game event bus for its server tick handler,
 * and hooks setup listeners and every deferred register onto the mod bus. Network messages collect
 * in a static map until the payload registration event registers them all as bidirectional play
 * payloads; after that, adding one throws. Work queued with a tick count is held under a lock and
 * runs after the server tick on which its count reaches zero.
 */
package net.ixnetix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.ixnetix.booth.EiliaBoothRegistry;
import net.ixnetix.dungeon.DungeonGateBlocks;
import net.ixnetix.dungeon.DungeonWater;
import net.ixnetix.init.CloverAntiMagicParticles;
import net.ixnetix.init.CloverBloodItems;
import net.ixnetix.init.CloverCloakItems;
import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.init.CloverDevilArmItems;
import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.init.CloverHeadwearItems;
import net.ixnetix.init.CloverSecurityGolems;
import net.ixnetix.init.CloverSlashArmorItems;
import net.ixnetix.init.CloverSpiritDiveItems;
import net.ixnetix.init.CloverStatueBlocks;
import net.ixnetix.init.CloverValkyrieArmorItems;
import net.ixnetix.init.IxnetixModBlockEntities;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModFeatures;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModLootModifiers;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.init.IxnetixModParticleTypes;
import net.ixnetix.init.IxnetixModTabs;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.worldgen.CloverWorldSaveRecovery;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("ixnetix")
public class IxnetixMod {
	public static final Logger LOGGER = LogManager.getLogger(IxnetixMod.class);
	public static final String MODID = "ixnetix";

	public IxnetixMod(IEventBus modEventBus) {
		// This runs before anything is registered, given only the game directory path.
		CloverWorldSaveRecovery.repairStartupWorlds(FMLPaths.GAMEDIR.get());
		// Registering the instance lets the annotated instance method tick receive
		// ServerTickEvent.Post.
		NeoForge.EVENT_BUS.register(this);
		modEventBus.addListener(this::registerNetworking);
		// Both classes subscribe to the game bus; their common setup steps join the mod bus here.
		modEventBus.addListener(IxnetixModVariables::init);
		modEventBus.addListener(CloverMagicChances::setup);
		IxnetixModBlocks.REGISTRY.register(modEventBus);
		IxnetixModBlockEntities.REGISTRY.register(modEventBus);
		IxnetixModItems.REGISTRY.register(modEventBus);
		IxnetixModEntities.REGISTRY.register(modEventBus);
		IxnetixModTabs.REGISTRY.register(modEventBus);
		IxnetixModMobEffects.REGISTRY.register(modEventBus);
		IxnetixModParticleTypes.REGISTRY.register(modEventBus);
		IxnetixModFeatures.REGISTRY.register(modEventBus);
		IxnetixModLootModifiers.REGISTRY.register(modEventBus);
		IxnetixModVariables.ATTACHMENT_TYPES.register(modEventBus);
		CloverAntiMagicParticles.TYPES.register(modEventBus);
		CloverBloodItems.REGISTRY.register(modEventBus);
		CloverCloakItems.MATERIALS.register(modEventBus);
		CloverCloakItems.ITEMS.register(modEventBus);
		CloverDevilArmItems.REGISTRY.register(modEventBus);
		CloverGravityItems.REGISTRY.register(modEventBus);
		CloverHeadwearItems.REGISTRY.register(modEventBus);
		CloverSlashArmorItems.REGISTRY.register(modEventBus);
		CloverSpiritDiveItems.REGISTRY.register(modEventBus);
		CloverValkyrieArmorItems.REGISTRY.register(modEventBus);
		CloverCrystalBlocks.register(modEventBus);
		CloverStatueBlocks.register(modEventBus);
		CloverSecurityGolems.register(modEventBus);
		EiliaBoothRegistry.register(modEventBus);
		DungeonGateBlocks.register(modEventBus);
		DungeonWater.register(modEventBus);
	}

	/**
	 * Set once the payload event has registered the map, after which addNetworkMessage refuses new
	 * entries.
	 */
	private static boolean networkingRegistered = false;
	/**
	 * Keyed by payload type, so adding the same type again replaces the earlier codec and handler.
	 */
	private static final Map<CustomPacketPayload.Type<?>, NetworkMessage<?>> MESSAGES = new HashMap<>();

	private record NetworkMessage<T extends CustomPacketPayload>(StreamCodec<RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
	}

	/**
	 * Must be called before RegisterPayloadHandlersEvent fires, since only the entries present
	 * then are registered.
	 */
	public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> id, StreamCodec<RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
		if (networkingRegistered)
			throw new IllegalStateException("Cannot register new network messages after networking has been registered");
		MESSAGES.put(id, new NetworkMessage<>(reader, handler));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void registerNetworking(final RegisterPayloadHandlersEvent event) {
		final PayloadRegistrar registrar = event.registrar(MODID);
		// The raw casts are needed because the map's wildcard value cannot be tied to its key's
		// type. Each pair was stored with one shared T in addNetworkMessage, so every codec and
		// handler matches its type.
		MESSAGES.forEach((id, networkMessage) -> registrar.playBidirectional(id, ((NetworkMessage) networkMessage).reader(), ((NetworkMessage) networkMessage).handler()));
		// Set after the loop, so an add made during registration would still land in the map but
		// never be registered.
		networkingRegistered = true;
	}

	private static final List<QueuedWork> workQueue = new ArrayList<>();

	private static final class QueuedWork {
		private final Runnable action;
		/**
		 * Counts down by one on each server tick; the work runs once it reaches zero or below.
		 */
		private int ticks;

		private QueuedWork(Runnable action, int ticks) {
			this.action = action;
			this.ticks = ticks;
		}
	}

	/** Runs the action on the server thread once that many server ticks have passed. */
	public static void queueServerWork(int tick, Runnable action) {
		synchronized (workQueue) {
			workQueue.add(new QueuedWork(action, tick));
		}
	}

	@SubscribeEvent
	public void tick(ServerTickEvent.Post event) {
		// Due work is gathered under the lock and run after it is released. An action that queues
		// more work therefore adds to the list outside removeIf's iteration.
		List<QueuedWork> due = new ArrayList<>();
		synchronized (workQueue) {
			workQueue.removeIf(work -> {
				// Example: work queued with 3 drops to 2, 1, then 0, and runs on the third tick.
				// Work queued with 0 or less runs on the next tick.
				if (--work.ticks > 0)
					return false;
				due.add(work);
				return true;
			});
		}
		// Actions run in the order they were queued, on the thread that posts the server tick.
		due.forEach(work -> work.action.run());
	}
}
