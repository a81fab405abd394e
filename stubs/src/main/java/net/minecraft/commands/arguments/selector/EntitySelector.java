// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Picks entities for a command: @s, @p, @r, @a, @e (with the options type, limit and sort), a player name or an entity UUID. */
public class EntitySelector {
    private final char kind;
    private final String playerName;
    private final UUID entityUUID;
    private final int maxResults;
    private final boolean includesEntities;
    private final EntityType<?> type;
    private final boolean excludeType;
    private final String sort;

    private EntitySelector(char kind, String playerName, UUID entityUUID, int maxResults, boolean includesEntities) {
        this(kind, playerName, entityUUID, maxResults, includesEntities, null, false, null);
    }

    private EntitySelector(char kind, String playerName, UUID entityUUID, int maxResults, boolean includesEntities, EntityType<?> type, boolean excludeType, String sort) {
        this.kind = kind;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.type = type;
        this.excludeType = excludeType;
        this.sort = sort;
    }

    /** This selector with a type filter (or its exclusion), a limit (-1 keeps the kind's own) and a sort (null keeps the kind's own). */
    public EntitySelector withOptions(EntityType<?> type, boolean excludeType, int limit, String sort) {
        boolean entities = includesEntities && !(type == EntityType.PLAYER && !excludeType);
        return new EntitySelector(kind, playerName, entityUUID, limit > 0 ? limit : maxResults, entities, type, excludeType, sort);
    }

    private boolean matches(Entity entity) {
        return type == null || (entity.getType() == type) != excludeType;
    }

    /** The type filter, the sort and the limit applied to what the kind found. */
    private <T extends Entity> List<T> select(List<T> found, CommandSourceStack source) {
        if (type == null && sort == null && found.size() <= maxResults) return found;
        List<T> out = new ArrayList<>();
        for (T entity : found) if (matches(entity)) out.add(entity);
        if ("nearest".equals(sort)) out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(source.getPosition())));
        else if ("furthest".equals(sort)) out.sort(Comparator.comparingDouble((T e) -> e.distanceToSqr(source.getPosition())).reversed());
        else if ("random".equals(sort)) Collections.shuffle(out);
        return out.size() > maxResults ? List.copyOf(out.subList(0, maxResults)) : out;
    }

    public static EntitySelector ofKind(char kind) {
        return switch (kind) {
            case 's', 'p', 'r' -> new EntitySelector(kind, null, null, 1, kind == 's');
            case 'a' -> new EntitySelector(kind, null, null, Integer.MAX_VALUE, false);
            default -> new EntitySelector('e', null, null, Integer.MAX_VALUE, true);
        };
    }

    public static EntitySelector ofName(String name) { return new EntitySelector('n', name, null, 1, false); }
    public static EntitySelector ofUUID(UUID id) { return new EntitySelector('u', null, id, 1, true); }

    public int getMaxResults() { return maxResults; }
    public boolean includesEntities() { return includesEntities; }
    public boolean isSelfSelector() { return kind == 's'; }
    public boolean usesSelector() { return kind != 'n' && kind != 'u'; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    private static List<ServerPlayer> players(CommandSourceStack source) { return new ArrayList<>(source.getServer().getPlayerList().getPlayers()); }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        return select(findAllEntities(source), source);
    }

    private List<? extends Entity> findAllEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        switch (kind) {
            case 's': return source.getEntity() == null ? List.of() : List.of(source.getEntity());
            case 'n': {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
                return p == null ? List.of() : List.of(p);
            }
            case 'u': {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    Entity e = level.getEntity(entityUUID);
                    if (e != null) return List.of(e);
                }
                return List.of();
            }
            case 'e': {
                List<Entity> out = new ArrayList<>();
                for (ServerLevel level : source.getServer().getAllLevels())
                    for (Entity e : level.getAllEntities()) if (e.isAlive()) out.add(e);
                // Minecraft's @e has an arbitrary order unless a sort option is given; here
                // entities from every level are sorted by distance to the source's position, so a
                // limit without a sort keeps the nearest ones.
                out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(source.getPosition())));
                return out;
            }
            default: return findAllPlayers(source);
        }
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        return select(findAllPlayers(source), source);
    }

    private List<ServerPlayer> findAllPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        switch (kind) {
            case 's': return source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            case 'n': {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
                return p == null ? List.of() : List.of(p);
            }
            case 'u': {
                for (ServerPlayer p : players(source)) if (p.getUUID().equals(entityUUID)) return List.of(p);
                return List.of();
            }
            case 'p': {
                List<ServerPlayer> all = players(source);
                all.removeIf(p -> !p.isAlive());
                all.sort(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())));
                // Minecraft lets a limit option raise @p and @r above one player, so @p[limit=3]
                // gives the three nearest; here they find at most one player whatever the limit.
                return all.isEmpty() ? List.of() : List.of(all.get(0));
            }
            case 'r': {
                List<ServerPlayer> all = players(source);
                all.removeIf(p -> !p.isAlive());
                Collections.shuffle(all);
                return all.isEmpty() ? List.of() : List.of(all.get(0));
            }
            default: {
                List<ServerPlayer> all = players(source);
                // Minecraft's @a also targets dead players; here players who are not alive are
                // dropped, as for @p and @r.
                all.removeIf(p -> !p.isAlive());
                return all;
            }
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
