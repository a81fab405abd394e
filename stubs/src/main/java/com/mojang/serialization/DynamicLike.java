// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization;

public abstract class DynamicLike<T> {
    protected final DynamicOps<T> ops;

    protected DynamicLike(DynamicOps<T> ops) { this.ops = ops; }

    public DynamicOps<T> getOps() { return ops; }

    public abstract DataResult<Number> asNumber();
    public abstract DataResult<String> asString();
    public abstract OptionalDynamic<T> get(String key);
}
