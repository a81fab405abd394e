// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/** Attribute instances of one living entity; an attribute its supplier lacks is made on first use from its default. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new LinkedHashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onDirty(AttributeInstance instance) { dirty.add(instance); }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // The game's map returns null for an attribute its supplier lacks, so its callers must
        // check, while this stub always returns an instance.
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeInstance made = supplier == null ? null : supplier.createInstance(this::onDirty, a);
            return made != null ? made : new AttributeInstance(a, this::onDirty);
        });
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            // Since getInstance never gives null here, a saved attribute the supplier lacks is
            // loaded, where the game would skip it.
            BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(holder -> getInstance(holder).load(tag));
        }
    }
}
