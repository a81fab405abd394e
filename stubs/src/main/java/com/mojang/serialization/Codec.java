// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Turns values into a data format and back, through its DynamicOps. */
public interface Codec<A> {
    Codec<Byte> BYTE = new PrimitiveCodec<>() {
        @Override public <T> T write(DynamicOps<T> ops, Byte v) { return ops.createByte(v); }
        @Override public <T> DataResult<Byte> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::byteValue); }
    };
    Codec<Integer> INT = new PrimitiveCodec<>() {
        @Override public <T> T write(DynamicOps<T> ops, Integer v) { return ops.createInt(v); }
        @Override public <T> DataResult<Integer> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::intValue); }
    };
    Codec<Long> LONG = new PrimitiveCodec<>() {
        @Override public <T> T write(DynamicOps<T> ops, Long v) { return ops.createLong(v); }
        @Override public <T> DataResult<Long> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::longValue); }
    };
    Codec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override public <T> T write(DynamicOps<T> ops, Float v) { return ops.createFloat(v); }
        @Override public <T> DataResult<Float> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::floatValue); }
    };
    Codec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override public <T> T write(DynamicOps<T> ops, Double v) { return ops.createDouble(v); }
        @Override public <T> DataResult<Double> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::doubleValue); }
    };
    Codec<String> STRING = new PrimitiveCodec<>() {
        @Override public <T> T write(DynamicOps<T> ops, String v) { return ops.createString(v); }
        @Override public <T> DataResult<String> read(DynamicOps<T> ops, T t) { return ops.getStringValue(t); }
    };

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default Codec<List<A>> listOf() { return list(this); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond())); }
        };
    }

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            // Ignores the prefix and stops at the first element that fails, where DataFixerUpper's
            // list codec adds the list onto the prefix.
            @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.result().orElse(ops.empty()));
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        // Returns only the first failure's message with no partial list, and below
                        // returns the whole input as the remainder; DataFixerUpper keeps the
                        // elements that decoded and returns the failed ones as the remainder.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.result().orElse(null));
                    }
                    return DataResult.success(Pair.of(out, input));
                });
            }
        };
    }

    interface PrimitiveCodec<A> extends Codec<A> {
        <T> T write(DynamicOps<T> ops, A value);
        <T> DataResult<A> read(DynamicOps<T> ops, T input);

        /**
         * Ignores the prefix, where DataFixerUpper merges the value into it with mergeToPrimitive,
         * which fails unless the prefix is empty.
         */
        @Override default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(write(ops, input)); }
        @Override default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(a -> Pair.of(a, input)); }
    }
}
