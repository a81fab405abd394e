// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;

/** One tab of the advancements screen: a root and the widgets of the advancements under it. */
public class AdvancementTab {
    private final Minecraft minecraft;
    private final AdvancementsScreen screen;
    private final AdvancementTabType type;
    private final int index;
    private final int page;
    private final AdvancementNode rootNode;
    private final DisplayInfo display;
    private final Map<AdvancementHolder, AdvancementWidget> widgets = new LinkedHashMap<>();

    public AdvancementTab(Minecraft minecraft, AdvancementsScreen screen, AdvancementTabType type, int index, int page, AdvancementNode rootNode, DisplayInfo display) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.type = type;
        this.index = index;
        this.page = page;
        this.rootNode = rootNode;
        this.display = display;
        widgets.put(rootNode.holder(), new AdvancementWidget(this, minecraft, rootNode, display));
    }

    public AdvancementTabType getType() { return type; }
    public int getIndex() { return index; }
    public int getPage() { return page; }

    public void addAdvancement(AdvancementNode node) {
        node.advancement().display().ifPresent(display -> widgets.put(node.holder(), new AdvancementWidget(this, minecraft, node, display)));
    }

    public AdvancementWidget getWidget(AdvancementHolder holder) { return widgets.get(holder); }
}
