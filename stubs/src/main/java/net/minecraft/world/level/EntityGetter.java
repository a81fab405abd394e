// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Something that holds entities: lookups by box, class and predicate. */
public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);
    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getEntities(null, box, e -> type.isInstance(e))) {
            T cast = type.cast(entity);
            if (predicate.test(cast)) out.add(cast);
        }
        return out;
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> !e.isSpectator()); }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSqr = -1.0D;
        for (Player player : players()) {
            if (predicate != null && !predicate.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0D || d < maxDistance * maxDistance) && (bestSqr == -1.0D || d < bestSqr)) {
                bestSqr = d;
                best = player;
            }
        }
        return best;
    }

    default Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) {
        // The flag is inverted against Minecraft, where true leaves creative players out and false
        // keeps them. As a result, getNearestPlayer(Entity, double) skips creative players here,
        // where Minecraft would find them.
        Predicate<Entity> predicate = creativePlayers ? e -> !e.isSpectator() : e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative());
        return getNearestPlayer(x, y, z, maxDistance, predicate);
    }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (uuid.equals(player.getUUID())) return player;
        return null;
    }

    /** Whether no other live, non-spectator entity's box meets the shape. */
    default boolean isUnobstructed(Entity entity, net.minecraft.world.phys.shapes.VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (AABB box : shape.toAabbs()) {
            for (Entity other : getEntities(entity, box)) {
                // Minecraft counts only entities that block building and skips one riding the same
                // vehicle as the given entity; this stub counts any live one.
                if (!other.isRemoved() && other.isAlive()) return false;
            }
        }
        return true;
    }
}
