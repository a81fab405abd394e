// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization;

public final class OptionalDynamic<T> extends DynamicLike<T> {
    private final DataResult<Dynamic<T>> delegate;

    public OptionalDynamic(DynamicOps<T> ops, DataResult<Dynamic<T>> delegate) {
        super(ops);
        this.delegate = delegate;
    }

    public DataResult<Dynamic<T>> get() { return delegate; }
    public java.util.Optional<Dynamic<T>> result() { return delegate.result(); }

    @Override public DataResult<Number> asNumber() { return delegate.flatMap(DynamicLike::asNumber); }
    @Override public DataResult<String> asString() { return delegate.flatMap(DynamicLike::asString); }
    @Override public OptionalDynamic<T> get(String key) { return new OptionalDynamic<>(ops, delegate.flatMap(d -> d.get(key).get())); }
}
