// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** How values of one data format (JSON, tags...) are built and read. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createBoolean(boolean value);
    T createList(Stream<T> values);
    T createMap(Stream<Pair<T, T>> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createByte(byte value) { return createNumeric(value); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> {
            for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries::iterator)
                if (getStringValue(e.getFirst()).result().map(key::equals).orElse(false)) return DataResult.success(e.getSecond());
            return DataResult.error(() -> "No key " + key + " in " + input);
        });
    }

    /**
     * Input that is not a map yields a map holding only the new key, where DataFixerUpper's set
     * goes through mergeToMap and returns the input unchanged in that case.
     */
    default T set(T input, String key, T value) {
        Map<T, T> map = new LinkedHashMap<>();
        getMapValues(input).result().ifPresent(entries -> entries.forEach(e -> {
            if (!getStringValue(e.getFirst()).result().map(key::equals).orElse(false)) map.put(e.getFirst(), e.getSecond());
        }));
        map.put(createString(key), value);
        return createMap(map);
    }

    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> out = new LinkedHashMap<>();
        if (!map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> entries = getMapValues(map);
            if (entries.isError()) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
            entries.result().get().forEach(e -> out.put(e.getFirst(), e.getSecond()));
        }
        out.put(key, value);
        return DataResult.success(createMap(out));
    }

    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (getMapValues(input).isSuccess())
            return outOps.createMap(getMapValues(input).result().get().map(e -> Pair.of(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
        if (getStream(input).isSuccess()) return outOps.createList(getStream(input).result().get().map(v -> convertTo(outOps, v)));
        // Strings are checked before numbers, so with JsonOps, whose getStringValue also takes
        // numbers, the number 5 converts to the string "5"; DataFixerUpper's JsonOps keeps it a
        // number.
        if (getStringValue(input).isSuccess()) return outOps.createString(getStringValue(input).result().get());
        if (getNumberValue(input).isSuccess()) return outOps.createNumeric(getNumberValue(input).result().get());
        return outOps.empty();
    }
}
