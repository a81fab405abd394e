// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;

/**
 * The console of single player: the loader's mod, a server with an overworld and one operator
 * player, and the client side of that player in the same process. Lines:
 * "/command" runs as the player, "tick N" runs N server and client ticks, "key NAME" presses a
 * registered key mapping for one client tick ("key NAME N" holds it for N ticks, "key A+B" presses
 * several at once), "quit" ends, any other line is said in chat.
 * run(line) returns what the line printed.
 */
public final class Console implements AutoCloseable {
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));

    private final Loader loader;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final LocalPlayer clientPlayer;
    private boolean echo;
    private boolean closed;

    private Console(Loader loader, MinecraftServer server, ServerPlayer player, LocalPlayer clientPlayer) {
        this.loader = loader;
        this.server = server;
        this.player = player;
        this.clientPlayer = clientPlayer;
    }

    /** Loads the mod, starts a server on a fresh temporary world and joins the operator player, client side included. */
    public static Console start() { return start(null); }

    /** The same on the world in that folder (a fresh temporary one if null), which keeps what was saved there. */
    public static Console start(Path worldDir) {
        Loader loader = Loader.load();
        MinecraftServer server = worldDir == null ? new MinecraftServer() : new MinecraftServer(worldDir);
        loader.startServer(server);

        GameProfile profile = new GameProfile(PLAYER_ID, PLAYER_NAME);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().op(profile);
        NetworkRegistry.connect(player);

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(server.overworld().dimension(), server.overworld());
        LocalPlayer local = new LocalPlayer(mc, level, new ClientPacketListener(mc, level), profile);
        // The login message gives the client's player the id the server's player has.
        local.setId(player.getId());
        mc.setLevel(level, local);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.gameMode, local));

        server.getPlayerList().placeNewPlayer(player);
        local.followServerPlayer(player);
        return new Console(loader, server, player, local);
    }

    public Loader loader() { return loader; }
    public MinecraftServer server() { return server; }
    /** The player now on the server (a respawn replaces the player object). */
    public ServerPlayer player() {
        ServerPlayer current = server.getPlayerList().getPlayer(PLAYER_ID);
        return current != null ? current : player;
    }
    public LocalPlayer clientPlayer() { return clientPlayer; }

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream original = System.out;
        PrintStream capture = new PrintStream(new Tee(buffer, echo ? original : null), true, StandardCharsets.UTF_8);
        System.setOut(capture);
        try {
            execute(line.strip());
        } catch (Throwable t) {
            capture.println("Error: " + t);
            t.printStackTrace(System.err);
        } finally {
            capture.flush();
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private void execute(String line) {
        if (line.isEmpty()) return;
        if (closed) {
            System.out.println("The console has ended.");
            return;
        }
        if (line.startsWith("/")) {
            command(line);
        } else if (line.equals("quit")) {
            close();
        } else if (line.startsWith("tick")) {
            String arg = line.substring(4).strip();
            int n;
            try {
                n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                System.out.println("Usage: tick N");
                return;
            }
            tick(n);
            System.out.println("Ran " + n + " tick" + (n == 1 ? "" : "s") + " (server tick " + server.getTickCount() + ")");
        } else if (line.startsWith("key ")) {
            String[] parts = line.substring(4).strip().split("\\s+");
            int ticks = 1;
            try {
                if (parts.length > 1) ticks = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                System.out.println("Usage: key NAME [TICKS]");
                return;
            }
            pressKey(parts[0], ticks);
        } else {
            chat(line);
        }
    }

    /** Says the line in chat, as the client's chat box sends it. */
    public void chat(String line) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) mc.getConnection().sendChat(line);
    }

    /** Runs a command as the player through the server's dispatcher; feedback and syntax errors are printed. */
    public void command(String line) {
        ServerPlayer player = player();
        CommandSource source = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { player.sendSystemMessage(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        CommandSourceStack stack = new CommandSourceStack(source, player.position(), new Vec2(player.getXRot(), player.getYRot()), player.serverLevel(),
                server.getProfilePermissions(player.getGameProfile()), player.getGameProfile().getName(), player.getDisplayName(), server, player);
        server.getCommands().performPrefixedCommand(stack, line);
    }

    /** N ticks: each one a server tick (with its level, entity and player tick events) and a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            clientTick();
        }
    }

    /**
     * One client tick: ClientTickEvent.Pre, the client player's tick in its client level (with its tick events), the
     * client's own tick (the key bindings, the screen, particles), ClientTickEvent.Post, then a frame. The console has
     * no death screen: once the death animation is over, its respawn button is pressed.
     */
    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        mc.offWindow("ClientTickEvent.Pre", () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre()));
        if (mc.level != null && mc.player != null) mc.level.tickEntity(mc.player);
        mc.tick();
        mc.offWindow("ClientTickEvent.Post", () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        mc.offWindow("frame", () -> mc.gameRenderer.render(mc.getTimer(), true));
        ServerPlayer current = player();
        if (mc.player != null && current.isDeadOrDying() && current.deathTime >= 20) mc.player.respawn();
    }

    /** Presses a registered key mapping for one client tick: down and clicked, InputEvent.Key, the tick, then released. */
    public void pressKey(String name) {
        pressKey(name, 1);
    }

    /**
     * Presses registered key mappings together ("a+b" names several) and holds them: the press's client tick, then (for
     * more than one tick) further server and client ticks while they are held, then released. A player holds a key
     * while the server's answer to the press comes back, as for a spell's charge.
     */
    public void pressKey(String name, int ticks) {
        List<KeyMapping> mappings = new ArrayList<>();
        for (String part : name.split("\\+")) {
            KeyMapping mapping = KeyMapping.get(part);
            if (mapping == null) {
                System.out.println("No registered key mapping named " + part);
                return;
            }
            mappings.add(mapping);
        }
        for (KeyMapping mapping : mappings) {
            mapping.press();
            NeoForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKey().getValue(), 0, GLFW.GLFW_PRESS, 0));
        }
        clientTick();
        if (ticks > 1) tick(ticks - 1);
        for (KeyMapping mapping : mappings) {
            mapping.release();
            NeoForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKey().getValue(), 0, GLFW.GLFW_RELEASE, 0));
        }
        System.out.println(ticks > 1 ? "Held " + name + " for " + ticks + " ticks" : "Pressed " + name);
    }

    /** Ends the session: the player logs out, the client leaves, the server stops. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        server.getPlayerList().remove(player());
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.gameMode, mc.player));
        // Leaving the world closes the client's screen and lets go of every key.
        mc.setScreen(null);
        KeyMapping.releaseAll();
        mc.setLevel(null, null);
        NetworkRegistry.disconnect();
        loader.stopServer(server);
    }

    public static void main(String[] args) throws IOException {
        Console console = start(FMLPaths.GAMEDIR.get().resolve("world"));
        console.echo = true;
        System.out.println("Ready: " + PLAYER_NAME + " is in " + console.player().level().dimension().location() + ". Lines: /command, tick N, key NAME [TICKS], quit; other lines are chat");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.closed && (line = in.readLine()) != null) console.run(line);
        console.close();
    }

    /** Writes to the buffer and, if given, to the real output too. */
    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override public void write(int c) throws IOException {
            a.write(c);
            if (b != null) b.write(c);
        }

        @Override public void write(byte[] bytes, int off, int len) throws IOException {
            a.write(bytes, off, len);
            if (b != null) b.write(bytes, off, len);
        }

        @Override public void flush() throws IOException {
            a.flush();
            if (b != null) b.flush();
        }
    }
}
