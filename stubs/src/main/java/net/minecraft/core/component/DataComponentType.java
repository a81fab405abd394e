// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The key of one kind of item data (custom data, damage, name...); items and stacks map these keys to values. */
public class DataComponentType<T> {
    private final boolean persistent;

    public DataComponentType(boolean persistent) { this.persistent = persistent; }

    public static <T> Builder<T> builder() { return new Builder<>(); }
    public boolean isTransient() { return !persistent; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "[unregistered component]" : id.toString();
    }

    public static class Builder<T> {
        private boolean persistent;

        public Builder<T> persistent(Object codec) {
            this.persistent = true;
            return this;
        }

        public DataComponentType<T> build() { return new DataComponentType<>(persistent); }
    }
}
