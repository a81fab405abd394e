// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(Component.literal("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(Component.literal("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(Component.literal("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.literal("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.literal("No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(Component.literal("Selector not allowed"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(Component.literal("Unknown selector type"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(option -> Component.literal("Unknown option '" + option + "'"));
    public static final DynamicCommandExceptionType ERROR_INVALID_ENTITY_TYPE = new DynamicCommandExceptionType(type -> Component.literal("Invalid or unknown entity type '" + type + "'"));
    public static final SimpleCommandExceptionType ERROR_LIMIT_TOO_SMALL = new SimpleCommandExceptionType(Component.literal("Limit must be at least 1"));
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = getOptionalEntities(context, name);
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            char kind = reader.read();
            // Minecraft 1.21.1 also accepts @n for the nearest entity; here that selector fails as
            // an unknown type.
            if ("sparea".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            selector = EntitySelector.ofKind(kind);
            if (reader.canRead() && reader.peek() == '[') selector = parseOptions(reader, selector);
        } else {
            String text = reader.readString();
            UUID id = null;
            try {
                // Minecraft tries every name as a UUID and rejects a name that is not a UUID and
                // is longer than 16 characters; here only a 36-character text is tried as a UUID,
                // and a name of any length is kept.
                if (text.length() == 36) id = UUID.fromString(text);
            } catch (IllegalArgumentException ignored) {
            }
            if (text.isEmpty()) {
                reader.setCursor(start);
                throw NO_ENTITIES_FOUND.createWithContext(reader);
            }
            selector = id != null ? EntitySelector.ofUUID(id) : EntitySelector.ofName(text);
        }
        if (selector.getMaxResults() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (selector.includesEntities() && playersOnly && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    /** The options of a selector, "[type=ns:id,limit=N,sort=nearest]": type (with "!" to exclude), limit and sort. */
    private static EntitySelector parseOptions(StringReader reader, EntitySelector selector) throws CommandSyntaxException {
        reader.skip();
        EntityType<?> type = null;
        boolean excludeType = false;
        int limit = -1;
        String sort = null;
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int optionStart = reader.getCursor();
            String key = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            if (key.equals("type")) {
                excludeType = reader.canRead() && reader.peek() == '!';
                if (excludeType) reader.skip();
                int valueStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
                String id = reader.getString().substring(valueStart, reader.getCursor());
                // Minecraft also accepts an entity type tag such as #ns:id here; in this stub a
                // leading # does not parse as a location and fails as an invalid type.
                ResourceLocation location = ResourceLocation.tryParse(id);
                type = location == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(location).orElse(null);
                if (type == null) {
                    reader.setCursor(valueStart);
                    throw ERROR_INVALID_ENTITY_TYPE.createWithContext(reader, id);
                }
            } else if (key.equals("limit")) {
                int valueStart = reader.getCursor();
                limit = reader.readInt();
                if (limit < 1) {
                    reader.setCursor(valueStart);
                    throw ERROR_LIMIT_TOO_SMALL.createWithContext(reader);
                }
            } else if (key.equals("sort")) {
                // Minecraft accepts only nearest, furthest, random and arbitrary and rejects any
                // other sort name; here any word is kept, and an unknown one leaves the order
                // unchanged.
                sort = reader.readUnquotedString();
            } else {
                reader.setCursor(optionStart);
                // Minecraft's selectors also take options such as distance, x, y, z, name, tag,
                // scores and gamemode; here every key other than type, limit and sort fails as
                // unknown.
                throw ERROR_UNKNOWN_OPTION.createWithContext(reader, key);
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            }
        }
        reader.expect(']');
        return selector.withOptions(type, excludeType, limit, sort);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Minecraft offers the @ selectors only to a source with permission level 2, suggests
        // nothing to a source that is not a suggestion provider, and also completes selector
        // options; here the selectors are always offered.
        List<String> options = new ArrayList<>(List.of("@s", "@p", "@r", "@a"));
        if (!playersOnly) options.add("@e");
        if (context.getSource() instanceof SharedSuggestionProvider provider) options.addAll(provider.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(options, builder);
    }
}
