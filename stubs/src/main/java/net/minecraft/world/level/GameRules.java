// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import com.mojang.serialization.DynamicLike;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

/**
 * Game rules: a static table of rule keys and their types, and per-instance values. Rules registered after an
 * instance was made get their default value on first read.
 */
public class GameRules {
    /**
     * Kept in registration order; Minecraft sorts rules by id, so visitors meet them in a
     * different order here.
     */
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
    }

    /** The rules of a saved world. */
    public GameRules(DynamicLike<?> tag) {
        loadFromTag(tag);
    }

    /** Registers a rule; a name registered again (the loader may run the mod twice in one process) keeps its key. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        // Minecraft throws IllegalStateException on a repeated name; the category argument is not
        // stored by this stub.
        for (Key<?> existing : GAME_RULE_TYPES.keySet()) {
            if (existing.getId().equals(name)) {
                GAME_RULE_TYPES.put(existing, type);
                return (Key<T>) existing;
            }
        }
        Key<T> key = new Key<>(name);
        GAME_RULE_TYPES.put(key, type);
        return key;
    }

    public static synchronized void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        for (Map.Entry<Key<?>, Type<?>> entry : new LinkedHashMap<>(GAME_RULE_TYPES).entrySet()) callVisitorCap(visitor, entry.getKey(), entry.getValue());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Value<T>> void callVisitorCap(GameRuleTypeVisitor visitor, Key<?> key, Type<?> type) {
        Key<T> k = (Key<T>) key;
        Type<T> t = (Type<T>) type;
        visitor.visit(k, t);
        t.visitorCaller.call(visitor, k, t);
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rule(key); }

    private synchronized Value<?> rule(Key<?> key) {
        return rules.computeIfAbsent(key, k -> {
            Type<?> type = GAME_RULE_TYPES.get(k);
            // Minecraft makes every rule's value when the rules are built and gives null for a key
            // it lacks, rather than throwing.
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k.getId());
            return type.createRule();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    /** Rules read from saved data: each rule stored under its id as a string; the rest keep their defaults. */
    private void loadFromTag(DynamicLike<?> dynamic) {
        for (Key<?> key : GAME_RULE_TYPES.keySet()) dynamic.get(key.getId()).asString().result().ifPresent(value -> rule(key).deserialize(value));
    }

    public GameRules copy() {
        GameRules copy = new GameRules();
        for (Key<?> key : GAME_RULE_TYPES.keySet()) copy.rule(key).deserialize(rule(key).serialize());
        return copy;
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC;
    }

    /**
     * Keys compare by identity here, whereas Minecraft's compare and hash by id.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;

        public Key(String id) {
            this.id = id;
        }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        final VisitorCaller<T> visitorCaller;

        Type(Function<Type<T>, T> constructor, VisitorCaller<T> visitorCaller) {
            this.constructor = constructor;
            this.visitorCaller = visitorCaller;
        }

        public T createRule() { return constructor.apply(this); }
    }

    interface VisitorCaller<T extends Value<T>> {
        void call(GameRuleTypeVisitor visitor, Key<T> key, Type<T> type);
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) { this.type = type; }

        protected abstract void deserialize(String text);
        public abstract String serialize();
        protected abstract void onChanged(MinecraftServer server);

        @Override
        public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private final BiConsumer<MinecraftServer, BooleanValue> callback;
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            super(type);
            this.value = value;
            this.callback = callback;
        }

        public static Type<BooleanValue> create(boolean initial) { return create(initial, (server, value) -> { }); }

        public static Type<BooleanValue> create(boolean initial, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(type -> new BooleanValue(type, initial, callback), GameRuleTypeVisitor::visitBoolean);
        }

        public boolean get() { return value; }

        public void set(boolean value, MinecraftServer server) {
            this.value = value;
            onChanged(server);
        }

        @Override protected void deserialize(String text) { value = Boolean.parseBoolean(text); }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override protected void onChanged(MinecraftServer server) { callback.accept(server, this); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private final BiConsumer<MinecraftServer, IntegerValue> callback;
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            super(type);
            this.value = value;
            this.callback = callback;
        }

        public static Type<IntegerValue> create(int initial) { return create(initial, (server, value) -> { }); }

        public static Type<IntegerValue> create(int initial, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(type -> new IntegerValue(type, initial, callback), GameRuleTypeVisitor::visitInteger);
        }

        public int get() { return value; }

        public void set(int value, MinecraftServer server) {
            this.value = value;
            onChanged(server);
        }

        public boolean tryDeserialize(String text) {
            try {
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override protected void deserialize(String text) { tryDeserialize(text); }
        @Override public String serialize() { return Integer.toString(value); }
        @Override protected void onChanged(MinecraftServer server) { callback.accept(server, this); }
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {
        }

        default void visitBoolean(Key<BooleanValue> key, Type<BooleanValue> type) {
        }

        default void visitInteger(Key<IntegerValue> key, Type<IntegerValue> type) {
        }
    }
}
