// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry held in memory: ids in order of registration, holders, and tags bound by hand or from the data packs. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
        @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return getTag(tag); }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }


    private final String[] bootstrapClasses;
    private volatile boolean bootstrapped;

    /** A registry whose vanilla entries are held as static fields of the named classes, loaded on the first look-up. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey, String... bootstrapClasses) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.bootstrapClasses = bootstrapClasses;
        this.bootstrapped = bootstrapClasses.length == 0;
    }

    /**
     * Loads each named class once, on the first look-up, so that its static registrations run; a
     * class that cannot be found is skipped without error.
     */
    private void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String name : bootstrapClasses) {
            try {
                Class.forName(name, true, MappedRegistry.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    /**
     * Registering the same value again under a taken key returns the existing holder, whereas
     * Minecraft throws for every duplicate key. A value already held under another key is not
     * refused, and byValue then points at the newer holder. There is no frozen-registry check.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> old = byLocation.get(entryKey.location());
        if (old != null) {
            if (old.value() == value) return old;
            throw new IllegalStateException("Duplicate registration in " + key.location() + ": " + entryKey.location());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    private Holder.Reference<T> defaultRef() { return defaultKey == null ? null : byLocation.get(defaultKey); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        if (ref == null) ref = defaultRef();
        return ref == null ? null : ref.value();
    }

    @Override public T get(ResourceKey<T> k) { return k == null ? get((ResourceLocation) null) : get(k.location()); }

    @Override public ResourceLocation getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        bootstrap();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    /**
     * With a default key set, an unregistered value still gives -1 here, whereas Minecraft's
     * defaulted registry returns the default entry's id.
     */
    @Override public int getId(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byId.indexOf(ref);
    }

    @Override public T byId(int id) {
        bootstrap();
        if (id >= 0 && id < byId.size()) return byId.get(id).value();
        Holder.Reference<T> d = defaultRef();
        return d == null ? null : d.value();
    }

    @Override public int size() { bootstrap(); return byId.size(); }
    @Override public boolean containsKey(ResourceLocation id) { bootstrap(); return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { bootstrap(); return byLocation.containsKey(k.location()); }
    @Override public Set<ResourceLocation> keySet() { bootstrap(); return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        bootstrap();
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId) map.put(ref.key(), ref.value());
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { bootstrap(); return Optional.ofNullable(byLocation.get(k.location())); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { bootstrap(); return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(int id) {
        bootstrap();
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override public Stream<Holder.Reference<T>> holders() { bootstrap(); return new ArrayList<>(byId).stream(); }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { bootstrap(); return Optional.ofNullable(tags.get(tag)); }
    @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @Override public void addToTag(TagKey<T> tag, T value) {
        Holder<T> holder = wrapAsHolder(value);
        getOrCreateTag(tag).add(holder);
        if (holder instanceof Holder.Reference<T> ref) ref.addTag(tag);
    }

    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
