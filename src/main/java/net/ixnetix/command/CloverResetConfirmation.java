/*
 * Runs a two-step confirmation for a full player reset. `request` stores a pending entry under a
 * random UUID token, then sends clickable Confirm and Cancel buttons. `confirm` and `cancel`
 * accept the token only from the same server and the same issuer, at permission level 4, before
 * the expiry tick. Confirm looks the target UUIDs up again as online players and calls
 * `CloverPlayerReset.reset` on each one. The buttons run the hard-coded path `/ixnetix reset
 * player`, so `command()` must be mounted at that path for them to work.
 */
package net.ixnetix.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.ixnetix.progression.CloverPlayerReset;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverResetConfirmation {
    /**
     * Targets are kept as UUIDs so that confirm finds the current player objects. `expires` is a
     * server tick count, not wall-clock time.
     */
    private record Pending(MinecraftServer server, String issuer, List<UUID> targets, int expires) {}
    /**
     * Keyed by token. The map is static, so it can hold entries from more than one server in the
     * same JVM; the `server` field keeps those entries apart.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();
    /**
     * An entity source is identified by its UUID. Other sources, such as the console, are
     * identified by text name, dimension and position, so a confirm from such a source must match
     * all three.
     */
    private static String issuer(CommandSourceStack source) {
        return source.getEntity() != null ? source.getEntity().getUUID().toString() : source.getTextName() + ":" + source.getLevel().dimension().location() + ":" + source.getPosition();
    }
    /**
     * Builds three branches under "player", all at permission level 4: a target selector, then
     * `confirm <token>` and `cancel <token>`.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("player").requires(s -> s.hasPermission(4))
            .then(Commands.argument("targets", EntityArgument.players()).executes(c -> { request(c.getSource(), EntityArgument.getPlayers(c, "targets")); return 1; }))
            .then(Commands.literal("confirm").then(Commands.argument("token", StringArgumentType.word()).executes(c -> confirm(c.getSource(), StringArgumentType.getString(c, "token")))))
            .then(Commands.literal("cancel").then(Commands.argument("token", StringArgumentType.word()).executes(c -> cancel(c.getSource(), StringArgumentType.getString(c, "token")))));
    }
    public static String request(CommandSourceStack source, Collection<ServerPlayer> targets) {
        // Without permission it returns an empty string and stores nothing.
        if (!source.hasPermission(4)) return "";
        // Drops this server's expired entries and any earlier request by the same issuer. Each
        // issuer therefore has at most one open token per server, and a new request voids the old
        // one.
        PENDING.entrySet().removeIf(e -> e.getValue().server() == source.getServer() && (e.getValue().expires() < source.getServer().getTickCount() || e.getValue().issuer().equals(issuer(source))));
        String token = UUID.randomUUID().toString();
        // 1200 ticks is 60 seconds at 20 ticks per second, which matches the message. Example: a
        // request at tick 5000 expires at 6200; a confirm at tick 6200 still passes, but one at
        // 6201 fails.
        PENDING.put(token, new Pending(source.getServer(), issuer(source), targets.stream().map(Entity::getUUID).toList(), source.getServer().getTickCount() + 1200));
        String names = String.join(", ", targets.stream().map(ServerPlayer::getGameProfile).map(com.mojang.authlib.GameProfile::getName).toList());
        // `false` sends the prompt only to this source, without broadcasting it to other
        // operators.
        source.sendSuccess(() -> Component.literal("This resets everything in Block Clover for " + names + ". Confirm within 60 seconds. ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("[Confirm]").withStyle(s -> s.withColor(ChatFormatting.RED).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ixnetix reset player confirm " + token))))
            .append(" ")
            .append(Component.literal("[Cancel]").withStyle(s -> s.withColor(ChatFormatting.GREEN).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ixnetix reset player cancel " + token)))), false);
        return token;
    }
    /**
     * Every failed check gives the same message and a null result; callers treat null as "stop and
     * return 0".
     */
    private static Pending valid(CommandSourceStack source, String token) {
        Pending pending = PENDING.get(token);
        if (!source.hasPermission(4) || pending == null || pending.server() != source.getServer() || !pending.issuer().equals(issuer(source)) || source.getServer().getTickCount() > pending.expires()) {
            source.sendFailure(Component.literal("Reset confirmation is invalid or expired. Run the reset command again."));
            return null;
        }
        return pending;
    }
    public static int confirm(CommandSourceStack source, String token) {
        Pending pending = valid(source, token);
        if (pending == null) return 0;
        // `getPlayer` gives null for a UUID that is no longer online.
        List<ServerPlayer> targets = pending.targets().stream().map(id -> source.getServer().getPlayerList().getPlayer(id)).toList();
        // The token is used up even on failure, so the reset runs for either all targets or none
        // of them.
        if (targets.stream().anyMatch(Objects::isNull)) {
            PENDING.remove(token);
            source.sendFailure(Component.literal("A selected player disconnected. Run the reset command again."));
            return 0;
        }
        // The token is removed before any reset runs, so a second click cannot repeat the reset.
        PENDING.remove(token);
        targets.forEach(CloverPlayerReset::reset);
        // `true` broadcasts the result to operators. The command result is the number of players
        // reset.
        source.sendSuccess(() -> Component.literal("Reset everything in Block Clover for " + targets.size() + " player(s)."), true);
        return targets.size();
    }
    /**
     * Cancelling passes the same checks as confirming, so only the original issuer can withdraw a
     * request.
     */
    public static int cancel(CommandSourceStack source, String token) {
        if (valid(source, token) == null) return 0;
        PENDING.remove(token); source.sendSuccess(() -> Component.literal("Player reset cancelled."), false); return 1;
    }

    /**
     * Drops the pending entries of the stopped server only.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { PENDING.entrySet().removeIf(e -> e.getValue().server() == event.getServer()); }
}
