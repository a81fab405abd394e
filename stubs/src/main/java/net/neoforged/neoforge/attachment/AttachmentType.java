// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Data attached to a holder (an entity): a default made on first read and, if serializable, a
 * way to save and load it. The holder keeps the values; see Entity.getData / setData.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean serializable;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializable = builder.serializable;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue, false); }

    /** Values that save and load themselves through INBTSerializable. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) { return new Builder<>(defaultValue, true); }

    public T createDefault() { return defaultValue.get(); }
    public boolean isSerializable() { return serializable; }
    public boolean copyOnDeath() { return copyOnDeath; }

    /** The value as a tag, or null when this type is not saved. */
    public Tag write(T value, HolderLookup.Provider provider) {
        return serializable && value instanceof INBTSerializable<?> s ? s.serializeNBT(provider) : null;
    }

    /** A new default value filled from the tag. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T read(Tag tag, HolderLookup.Provider provider) {
        T value = createDefault();
        if (serializable && value instanceof INBTSerializable s) s.deserializeNBT(provider, tag);
        return value;
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private final boolean serializable;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue, boolean serializable) {
            this.defaultValue = defaultValue;
            this.serializable = serializable;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
