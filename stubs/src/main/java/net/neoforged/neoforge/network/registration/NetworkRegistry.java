// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The payloads registered for each direction, and the one local connection of single player:
 * a payload is encoded with its codec, decoded again and handed to the receiving side's handler
 * in the same process.
 */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final List<Throwable> FAILURES = new ArrayList<>();
    /** Client-bound payloads the server sent while handling a server-bound one, not yet received. */
    private static final List<Runnable> REPLIES = new ArrayList<>();
    private static int serverHandling;
    private static ServerPlayer connected;

    private NetworkRegistry() {}

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, PacketFlow flow, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Registration<?>> map = flow == PacketFlow.SERVERBOUND ? TO_SERVER : TO_CLIENT;
        if (map.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered " + flow.id());
        map.put(type.id(), new Registration<>(codec, handler));
    }

    public static synchronized boolean isRegistered(CustomPacketPayload.Type<?> type, PacketFlow flow) {
        return (flow == PacketFlow.SERVERBOUND ? TO_SERVER : TO_CLIENT).containsKey(type.id());
    }

    /** The payloads registered to be received on that side, by id, with their codecs. */
    public static synchronized Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs(PacketFlow flow) {
        Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();
        (flow == PacketFlow.SERVERBOUND ? TO_SERVER : TO_CLIENT).forEach((id, reg) -> codecs.put(id, reg.codec()));
        return codecs;
    }

    /** Joins the local client to this server player (single player has one). */
    public static synchronized void connect(ServerPlayer player) {
        connected = player;
    }

    /** Closes the local connection: nothing more is delivered until a player connects again. */
    public static synchronized void disconnect() {
        connected = null;
        REPLIES.clear();
    }

    public static synchronized ServerPlayer connectedPlayer() { return connected; }

    public static List<ServerPlayer> connectedPlayers() {
        ServerPlayer p = connectedPlayer();
        return p == null ? List.of() : List.of(p);
    }

    /** Errors thrown by payload handlers or their queued work, oldest first. */
    public static synchronized List<Throwable> failures() { return List.copyOf(FAILURES); }

    public static synchronized void clearFailures() { FAILURES.clear(); }

    private static synchronized void fail(String what, Throwable t) {
        FAILURES.add(t);
        System.err.println("[network] " + what + ": " + t);
        t.printStackTrace();
    }

    /**
     * Delivers a client-bound payload if that player is the local client's. One sent while the server handles a
     * payload from the client is a reply: the client code that sent it runs on first, and the reply is received
     * at the client's next tick (see receiveReplies).
     */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration<?> reg = lookup(TO_CLIENT, payload, "client");
        if (target == null || target != connectedPlayer()) return;
        synchronized (NetworkRegistry.class) {
            if (serverHandling > 0) {
                REPLIES.add(() -> sendToClient(target, payload));
                return;
            }
        }
        Player receiver = Minecraft.getInstance().player;
        deliver(reg, payload, access(target), new PayloadContext(PacketFlow.CLIENTBOUND, receiver));
    }

    /** Delivers a server-bound payload to the server side of the local client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> reg = lookup(TO_SERVER, payload, "server");
        ServerPlayer sender = connectedPlayer();
        if (sender == null) return;
        synchronized (NetworkRegistry.class) { serverHandling++; }
        try {
            deliver(reg, payload, access(sender), new PayloadContext(PacketFlow.SERVERBOUND, sender));
        } finally {
            synchronized (NetworkRegistry.class) { serverHandling--; }
        }
    }

    /** The client receives the server's replies to what it sent, oldest first (the start of its tick). */
    public static void receiveReplies() {
        while (true) {
            Runnable next;
            synchronized (NetworkRegistry.class) {
                if (serverHandling > 0 || REPLIES.isEmpty()) return;
                next = REPLIES.remove(0);
            }
            next.run();
        }
    }

    private static synchronized Registration<?> lookup(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload payload, String side) {
        ResourceLocation id = payload.type().id();
        Registration<?> reg = map.get(id);
        if (reg == null) throw new IllegalStateException("Payload " + id + " is not registered to be sent to the " + side);
        return reg;
    }

    private static RegistryAccess access(ServerPlayer player) {
        RegistryAccess access = player.registryAccess();
        return access != null ? access : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Registration reg, CustomPacketPayload payload, RegistryAccess access, PayloadContext context) {
        CustomPacketPayload received;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            reg.codec().encode(buf, payload);
            received = (CustomPacketPayload) reg.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        } finally {
            buf.release();
        }
        try {
            reg.handler().handle(received, context);
        } catch (RuntimeException e) {
            fail("handler of " + payload.type().id() + " threw", e);
        }
    }

    private record PayloadContext(PacketFlow flow, Player player) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                fail("queued work of a payload threw", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override public Connection connection() { return new Connection(); }
    }
}
