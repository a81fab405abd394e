// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the spawn rules of entity types; the last REPLACE wins, OR / AND combine with what is there. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    private static final Map<EntityType<?>, Placement<?>> PLACEMENTS = new LinkedHashMap<>();

    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {
    }

    public enum Operation { OR, AND, REPLACE }

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        synchronized (PLACEMENTS) {
            Placement<T> old = (Placement<T>) PLACEMENTS.get(entityType);
            SpawnPlacements.SpawnPredicate<T> combined = predicate;
            if (old != null && operation == Operation.OR) combined = (t, l, r, p, rnd) -> old.predicate().test(t, l, r, p, rnd) || predicate.test(t, l, r, p, rnd);
            else if (old != null && operation == Operation.AND) combined = (t, l, r, p, rnd) -> old.predicate().test(t, l, r, p, rnd) && predicate.test(t, l, r, p, rnd);
            PLACEMENTS.put(entityType, new Placement<>(placementType, heightmap, combined));
        }
    }

    /** The rule registered for that type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> Placement<T> placement(EntityType<T> type) {
        synchronized (PLACEMENTS) { return (Placement<T>) PLACEMENTS.get(type); }
    }
}
