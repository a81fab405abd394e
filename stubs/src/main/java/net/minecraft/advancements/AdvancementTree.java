// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Advancements by id, each under its parent; one whose parent is missing waits until the parent comes. */
public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();

    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> pending = new ArrayList<>(holders);
        while (!pending.isEmpty()) {
            if (!pending.removeIf(this::tryInsert)) break;
        }
    }

    private boolean tryInsert(AdvancementHolder holder) {
        AdvancementNode parent = holder.value().parent().map(nodes::get).orElse(null);
        if (parent == null && holder.value().parent().isPresent()) return false;
        AdvancementNode node = new AdvancementNode(holder, parent);
        if (parent != null) parent.addChild(node);
        nodes.put(holder.id(), node);
        return true;
    }

    public Collection<AdvancementNode> nodes() { return nodes.values(); }
    public AdvancementNode get(ResourceLocation id) { return nodes.get(id); }
}
