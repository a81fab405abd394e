// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> extends DynamicLike<T> {
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }

    public Dynamic(DynamicOps<T> ops, T value) {
        super(ops);
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() { return value; }

    @Override public DataResult<Number> asNumber() { return ops.getNumberValue(value); }
    @Override public DataResult<String> asString() { return ops.getStringValue(value); }

    @Override public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key).map(v -> new Dynamic<>(ops, v)));
    }

    public Dynamic<T> set(String key, Dynamic<?> other) { return new Dynamic<>(ops, ops.set(value, key, other.cast(ops))); }

    @SuppressWarnings("unchecked")
    public <V> V cast(DynamicOps<V> target) {
        return Objects.equals(ops, target) ? (V) value : ops.convertTo(target, value);
    }

    @Override public boolean equals(Object o) { return o instanceof Dynamic<?> d && Objects.equals(ops, d.ops) && Objects.equals(value, d.value); }
    @Override public int hashCode() { return Objects.hash(ops, value); }
    @Override public String toString() { return ops + " " + value; }
}
