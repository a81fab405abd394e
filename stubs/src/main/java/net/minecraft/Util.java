// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class Util {
    public static long getMillis() { return getNanos() / 1000000L; }
    public static long getNanos() { return System.nanoTime(); }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> function) {
        Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>();
        return (a, b) -> cache.computeIfAbsent(java.util.Arrays.asList(a, b), k -> function.apply(a, b));
    }

    public static <T> T make(Supplier<T> supplier) { return supplier.get(); }

    public static <T> T make(T object, java.util.function.Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }
}
