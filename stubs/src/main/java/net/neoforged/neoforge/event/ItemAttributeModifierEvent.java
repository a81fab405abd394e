// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted when a stack's attribute modifiers are gathered; added modifiers join the stack's own. */
public class ItemAttributeModifierEvent extends Event {
    public record ModifierEntry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }

    private final ItemStack stack;
    private final List<ModifierEntry> modifiers = new ArrayList<>();

    public ItemAttributeModifierEvent(ItemStack stack) { this.stack = stack; }

    public ItemStack getItemStack() { return stack; }

    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        for (ModifierEntry e : modifiers) if (e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id())) return false;
        modifiers.add(new ModifierEntry(attribute, modifier, slot));
        return true;
    }

    public List<ModifierEntry> getModifiers() { return modifiers; }
}
