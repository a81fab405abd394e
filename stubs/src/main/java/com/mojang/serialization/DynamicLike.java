// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization;

import java.util.Optional;

public abstract class DynamicLike<T> {
    protected final DynamicOps<T> ops;

    protected DynamicLike(DynamicOps<T> ops) { this.ops = ops; }

    public DynamicOps<T> getOps() { return ops; }

    public abstract DataResult<Number> asNumber();
    public abstract DataResult<String> asString();
    public abstract OptionalDynamic<T> get(String key);

    public int asInt(int def) { return asNumber().result().map(Number::intValue).orElse(def); }
    public long asLong(long def) { return asNumber().result().map(Number::longValue).orElse(def); }
    public double asDouble(double def) { return asNumber().result().map(Number::doubleValue).orElse(def); }
    public float asFloat(float def) { return asNumber().result().map(Number::floatValue).orElse(def); }
    public boolean asBoolean(boolean def) { return asNumber().result().map(n -> n.intValue() != 0).orElse(def); }
    public String asString(String def) { return asString().result().orElse(def); }
    public Optional<String> asOptionalString() { return asString().result(); }
}
