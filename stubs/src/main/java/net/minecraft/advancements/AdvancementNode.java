// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    /**
     * Children keep insertion order and match by holder here; Minecraft holds them in an unordered
     * identity hash set.
     */
    private final Set<AdvancementNode> children = new LinkedHashSet<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }

    public Advancement advancement() { return holder.value(); }
    public AdvancementHolder holder() { return holder; }
    public AdvancementNode parent() { return parent; }
    public Iterable<AdvancementNode> children() { return children; }
    public void addChild(AdvancementNode child) { children.add(child); }

    public AdvancementNode root() {
        AdvancementNode node = this;
        while (node.parent != null) node = node.parent;
        return node;
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof AdvancementNode n && holder.equals(n.holder); }
    @Override public int hashCode() { return holder.hashCode(); }
    @Override public String toString() { return holder.id().toString(); }
}
