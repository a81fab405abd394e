// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization.codecs;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/** A field of a record codec: how to get it from the whole value, and the map codec that reads and writes it. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    private <T> DataResult<T> encodeField(O input, DynamicOps<T> ops, T map) { return codec.encode(getter.apply(input), ops, map); }

    public static final class Instance<O> {
        Instance() {}

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(f1); }
    }

    /** The record's one field, and apply(...) turning it into the record's codec. */
    public static final class P1<O, F1> {
        private final RecordCodecBuilder<O, F1> field;

        P1(RecordCodecBuilder<O, F1> field) { this.field = field; }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<? super F1, ? extends O> function) {
            MapCodec<O> codec = new MapCodec<>() {
                @Override public <T> DataResult<O> decode(DynamicOps<T> ops, T map) { return field.codec.decode(ops, map).map(function); }
                @Override public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) { return field.encodeField(input, ops, prefix); }
            };
            return new RecordCodecBuilder<>(o -> o, codec);
        }
    }
}
