// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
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

    public static <O, F> RecordCodecBuilder<O, F> point(F value) { return new RecordCodecBuilder<>(o -> value, MapCodec.unit(value)); }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }

    public static <O> MapCodec<O> build(RecordCodecBuilder<O, O> builder) { return builder.codec; }

    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> factory) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, T map) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, map);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    values[i] = r.result().orElse(null);
                }
                return DataResult.success(factory.apply(values));
            }

            @Override public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                DataResult<T> result = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) result = result.flatMap(map -> field.encodeField(input, ops, map));
                return result;
            }
        };
        return new RecordCodecBuilder<>(o -> o, codec);
    }

    private <T> DataResult<T> encodeField(O input, DynamicOps<T> ops, T map) { return codec.encode(getter.apply(input), ops, map); }

    public static final class Instance<O> {
        Instance() {}

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(List.of(f1)); }
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) { return new P2<>(List.of(f1, f2)); }
        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) { return new P3<>(List.of(f1, f2, f3)); }
        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) { return new P4<>(List.of(f1, f2, f3, f4)); }
        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) { return new P5<>(List.of(f1, f2, f3, f4, f5)); }
        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) { return new P6<>(List.of(f1, f2, f3, f4, f5, f6)); }
    }

    public static final class P1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P1(List<? extends RecordCodecBuilder<O, ?>> fields) { this.fields = List.copyOf(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<? super F1, ? extends O> function) {
            return build(fields, v -> function.apply((F1) v[0]));
        }

        public <F2> P2<O, F1, F2> and(RecordCodecBuilder<O, F2> next) {
            List<RecordCodecBuilder<O, ?>> all = new ArrayList<>(fields);
            all.add(next);
            return new P2<>(all);
        }
    }

    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P2(List<? extends RecordCodecBuilder<O, ?>> fields) { this.fields = List.copyOf(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<? super F1, ? super F2, ? extends O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1]));
        }

        public <F3> P3<O, F1, F2, F3> and(RecordCodecBuilder<O, F3> next) {
            List<RecordCodecBuilder<O, ?>> all = new ArrayList<>(fields);
            all.add(next);
            return new P3<>(all);
        }
    }

    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P3(List<? extends RecordCodecBuilder<O, ?>> fields) { this.fields = List.copyOf(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<? super F1, ? super F2, ? super F3, ? extends O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }

        public <F4> P4<O, F1, F2, F3, F4> and(RecordCodecBuilder<O, F4> next) {
            List<RecordCodecBuilder<O, ?>> all = new ArrayList<>(fields);
            all.add(next);
            return new P4<>(all);
        }
    }

    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P4(List<? extends RecordCodecBuilder<O, ?>> fields) { this.fields = List.copyOf(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<? super F1, ? super F2, ? super F3, ? super F4, ? extends O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }

        public <F5> P5<O, F1, F2, F3, F4, F5> and(RecordCodecBuilder<O, F5> next) {
            List<RecordCodecBuilder<O, ?>> all = new ArrayList<>(fields);
            all.add(next);
            return new P5<>(all);
        }
    }

    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P5(List<? extends RecordCodecBuilder<O, ?>> fields) { this.fields = List.copyOf(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<? super F1, ? super F2, ? super F3, ? super F4, ? super F5, ? extends O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }

        public <F6> P6<O, F1, F2, F3, F4, F5, F6> and(RecordCodecBuilder<O, F6> next) {
            List<RecordCodecBuilder<O, ?>> all = new ArrayList<>(fields);
            all.add(next);
            return new P6<>(all);
        }
    }

    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P6(List<? extends RecordCodecBuilder<O, ?>> fields) { this.fields = List.copyOf(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<? super F1, ? super F2, ? super F3, ? super F4, ? super F5, ? super F6, ? extends O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }
}
