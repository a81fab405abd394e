// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        return new AttributeModifier(id, tag.getDouble("amount"), Operation.byName(tag.getString("operation")));
    }

    public enum Operation {
        ADD_VALUE("add_value"), ADD_MULTIPLIED_BASE("add_multiplied_base"), ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getSerializedName() { return name; }

        public static Operation byName(String name) {
            for (Operation op : values()) if (op.name.equals(name)) return op;
            // An unknown name falls back to ADD_VALUE here; the game's codec rejects it, so its
            // load gives null for such a tag.
            return ADD_VALUE;
        }
    }
}
