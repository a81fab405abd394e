// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;

/** Lays a tree out left to right: each node one column right of its parent, leaves one row apart, parents centred on their children. */
public class TreeNodePosition {
    public static void run(AdvancementNode root) {
        if (root.advancement().display().isEmpty()) throw new IllegalArgumentException("Can't position children of an invisible root!");
        place(root, 0, new float[] {0.0F});
    }

    private static float place(AdvancementNode node, int column, float[] nextRow) {
        List<Float> rows = new ArrayList<>();
        for (AdvancementNode child : node.children())
            if (child.advancement().display().isPresent()) rows.add(place(child, column + 1, nextRow));
        float row;
        if (rows.isEmpty()) row = nextRow[0]++;
        else row = (rows.get(0) + rows.get(rows.size() - 1)) / 2.0F;
        float at = row;
        node.advancement().display().ifPresent(d -> d.setLocation(column, at));
        return row;
    }
}
