package net.ixnetix.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.neoforged.fml.loading.Console;

/**
 * Runs a command line as the console's player, as its chat box sends it, at a given permission
 * level, and keeps the feedback the command source receives (with its click events).
 */
final class CommandFeedback {
	final List<Component> messages = new ArrayList<>();
	final int result;

	private CommandFeedback(Console console, String line, int permission) {
		ServerPlayer player = console.player();
		CommandSource source = new CommandSource() {
			@Override public void sendSystemMessage(Component message) { messages.add(message); }
			@Override public boolean acceptsSuccess() { return true; }
			@Override public boolean acceptsFailure() { return true; }
			@Override public boolean shouldInformAdmins() { return true; }
		};
		CommandSourceStack stack = new CommandSourceStack(source, player.position(), new Vec2(player.getXRot(), player.getYRot()), player.serverLevel(),
				permission, player.getGameProfile().getName(), player.getDisplayName(), console.server(), player);
		result = console.server().getCommands().performPrefixedCommand(stack, line);
	}

	static CommandFeedback run(Console console, String line) {
		return new CommandFeedback(console, line, console.server().getProfilePermissions(console.player().getGameProfile()));
	}

	static CommandFeedback runWithPermission(Console console, String line, int permission) {
		return new CommandFeedback(console, line, permission);
	}

	String text() {
		StringBuilder text = new StringBuilder();
		for (Component message : messages) text.append(message.getString()).append('\n');
		return text.toString();
	}

	/** The command behind the first clickable part of the last message whose command contains the word. */
	String clickCommand(String word) {
		for (Component part : messages.get(messages.size() - 1).getSiblings()) {
			var click = part.getStyle().getClickEvent();
			if (click != null && click.getValue().contains(word)) return click.getValue();
		}
		throw new AssertionError("no clickable " + word + " in " + text());
	}
}
